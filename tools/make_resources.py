#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: blank placeholder PNGs packed in
chunk containers, sprite-data records, MIDI tracks, the map records and the npc object list.

Container (read by Geometry.readChunks): u16 count, then count x {u32 length, bytes}.
Sprite-data record (read by GameScreen.loadData): u16 R, R x {u8 n, n x s16} regions;
u16 F, F x {u8 P, P x 4 x s16} frames; u16 A, A x {u8 S, S x 2 x s16} animations.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgba=(0, 0, 0, 0)):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def container(chunks):
    return struct.pack('>H', len(chunks)) + b''.join(struct.pack('>I', len(c)) + c for c in chunks)


def sprite_record(regions=64, frames=64, anims=64):
    d = struct.pack('>H', regions) + b''.join(struct.pack('>B5h', 5, 0, 0, 0, 24, 24) for _ in range(regions))
    d += struct.pack('>H', frames) + b''.join(struct.pack('>B4h', 1, 0, 0, 0, 0) for _ in range(frames))
    d += struct.pack('>H', anims) + b''.join(struct.pack('>B2h', 1, 1, 0) for _ in range(anims))
    return d


SMF = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')


def map_record(w=10, h=10, walls=()):
    """Two layers: a w x h floor (tile kind 0), and layer 1 of the same size holding walls
    {(x, y): kind} (2 brick, 3 steel), drawn with tile frames 1 and 2."""
    d = bytes([w, h, 2, w, h])
    d += bytes([0, 0, w, h, 24, 24, 1, 0, 0, 0, 0]) + bytes([0]) * (w * h)
    cells = bytearray([0xFF]) * (w * h)
    for (x, y), kind in walls.items() if walls else ():
        cells[y * w + x] = kind - 2
    d += bytes([0, 0, w, h, 24, 24, 2, 2, 1, 0, 0, 3, 2, 0, 0]) + bytes(cells)
    return d


def walls(rows, open=()):
    """Wall cells {(x, y): kind} from rows of text: b brick, s steel; cells in open stay floor."""
    return {(x, y): 'bs'.index(c) + 2 for y, row in enumerate(rows) for x, c in enumerate(row)
            if c in 'bs' and (x, y) not in open}


def npc_block(objects=(), map_objects=()):
    body = struct.pack('>b', len(objects))
    for x, y, t in objects:
        body += struct.pack('>BbbBBBbbb', 0, x, y, 0, 0, 0, t, 0, 0)
    body += struct.pack('>h', len(map_objects))
    for x, y, t, strength in map_objects:
        body += struct.pack('>bbbBBBbBB', x, y, t + 1, 0, 0, 0, strength, 0, 0)
    return struct.pack('>h', len(body)) + body


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for i in range(4):
        write('logo%d.png' % i, png(120, 40, (255, 255, 255, 255)))
    tile = png(24, 24)
    counts = {'start_animation': 23, 'self_animation': 6, 'enemy_animation': 4, 'image_data': 7,
              'vision_animation': 4, 'ocean_boss_animation': 4}
    for name in ('start_animation', 'materials_animation', 'item_animation', 'reconstruct_animation',
                 'big_arrow_animation', 'self_animation', 'enemy_animation', 'image_data',
                 'game_menu_animation', 'vision_animation', 'halo_animation', 'trap_animation',
                 'desert_boss_animation', 'ocean_boss_animation', 'npc_1_animation', 'npc_2_animation',
                 'npc_3_animation', 'npc_4_animation', 'npc_5_animation'):
        write(name, container([tile] * counts.get(name, 1)))
    records = {'self_data': 6, 'enemy_data': 4, 'boss_data': 2}
    for name in ('start_data', 'materials_data', 'item_data', 'reconstruct_data', 'self_data',
                 'enemy_data', 'boss_data', 'game_menu_data', 'vision_data', 'trap_data'):
        write(name, container([sprite_record()] * records.get(name, 1)))
    write('sound', container([SMF] * 8))
    # map records in the order of GameBase.levelIndices: stages 0-6, 16, 27. The stage maps
    # have 30 to 34 bricks each, in blocks with open lanes (rows 0, 4, 5, 9; columns 0, 3, 6, 9
    # except on map 1); a cell is left open where a stage object stands (a tank at row y stands
    # in cell row y - 1). Map 5's last block row is full, in place of the opened cells.
    bricks = ('..........', '.bb.bb.bb.', '.bb.bb.bb.', '.bb.bb.bb.', '..........',
              '..........', '.bb.bb.bb.', '.bb.bb.bb.', '.bb....bb.', '..........')
    write('map', container([
        map_record(walls=walls(bricks)),
        map_record(walls=walls(('..........', '.bbbb..bb.', '.bbbb..b..', '..s.......', '..s.......',
                                '..........', '.bb.bb.bb.', '.bb.bbbbb.', '..b.bbbbb.', '..........'))),
        map_record(walls=walls(bricks, open=[(7, 2)])),
        map_record(walls=walls(bricks)),
        map_record(walls=walls(bricks)),
        map_record(walls=walls(bricks, open=[(5, 1), (7, 1), (7, 7)])),
        map_record(walls=walls(bricks[:8] + ('.bb.bb.bb.',),
                               open=[(2, 1), (2, 2), (2, 3), (7, 6), (7, 7), (8, 1)])),
        map_record(12, 12), map_record(12, 12)]))
    # npc blocks by stage id. Object types: 12 enemy tank, 27 wave spawn point, 0 turret,
    # 9 + 33 door pair, 10 teleporter, 25 goal, 26 exit. Map objects: (x, y, facing, strength)
    # triggers and entry points.
    blocks = [npc_block() for _ in range(28)]
    blocks[0] = npc_block(objects=[(6, 4, 12), (9, 0, 27)])
    blocks[1] = npc_block(objects=[(8, 2, 12), (1, 8, 13), (9, 9, 0), (5, 0, 9), (6, 0, 33), (0, 0, 27)])
    blocks[2] = npc_block(objects=[(7, 2, 12)], map_objects=[(9, 5, 3, 0)])
    blocks[3] = npc_block(objects=[(6, 4, 12)], map_objects=[(1, 5, 3, 0)])
    blocks[4] = npc_block(objects=[(8, 4, 25)])
    blocks[5] = npc_block(objects=[(5, 1, 12), (5, 4, 14), (7, 1, 13), (7, 7, 15), (9, 4, 26), (0, 0, 27)])
    blocks[6] = npc_block(objects=[(2, 2, 10), (7, 7, 10), (8, 1, 12)])
    write('npc', b'\0' + b''.join(blocks))


if __name__ == '__main__':
    main()
