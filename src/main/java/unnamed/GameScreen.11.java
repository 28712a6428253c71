/*
 * Runs a yes/no dialog that confirms choices, writes save records and moves the game to its next
 * state, and it also handles key and sound events. Key handlers set one-shot requests in
 * stick_move_y. updateFrame uses them to toggle selection, handleKeys turns confirm into a menu
 * opening through sendAction, and updateMode applies a decision according to phase. The decision
 * writes records through writeSmsRecord or writeMapRecord and then sets gameState. restoreChunk
 * reads saved blocks back into the tables, and resetAll clears the tables, queues and most images.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Игровой экран: диалоги выбора и сохранения, обработка клавиш и передача данных для отрисовки.
 */
public final class GameScreen extends Level {
    /**
     * Menu that sendAction opens with a save variant; decision paths and cancels call its reset.
     */
    public MenuScreen menu;
    /**
     * Read by drawScore; setLevel stores it after truncating to 16 bits.
     */
    public int level;
    /**
     * Index into statLimits and into record 2 when a phase 1 dialog is accepted with the first
     * option.
     */
    public int skillLevel = 2;
    public Hud input;
    public BattleCanvas canvas;

    public SoundManager soundManager;
    /**
     * Track passed to soundManager.start together with player in confirm.
     */
    public int midiTrack = -1;
    public Player player;
    /**
     * Passed unchanged to canvas.drawOptions; nothing in this class writes it.
     */
    public int[] counts = new int[3];
    public int currentItem = -1;
    /**
     * Only element 0 is used: the decision latched by updateMode, 1 for confirm, -1 for cancel, 0
     * once handled.
     */
    private int[] stick_dir = {0, 0};
    private byte[] stick_prev = {0, 0};
    private Messenger eventBufferA = new Messenger();
    private Messenger eventBusA = new Messenger();
    private Messenger actionQueueA;
    private Image[] images = new Image[56];
    private byte[] p10bit1;
    private byte[] prev;
    private int saveSlot;
    private Animation anim1;
    private Animation anim2;
    /**
     * Dialog type from 0 to 4; it selects the branch in updateMode, sendAction and currentChoice.
     */
    private int phase;
    /**
     * Returned by currentChoice for phase 1.
     */
    private int currentCoin = 2;
    /**
     * Variant chosen by sendAction; writeAction uses it again, so it must run after sendAction.
     */
    private int savePhase;
    /**
     * Slot 0 holds the pending decision from setHorizontal or handleKeys, slot 2 holds a one-shot
     * toggle request read by updateFrame, and slot 1 is only ever zeroed on confirm.
     */
    private short[] stick_move_y = {0, 0, 0};
    /**
     * Highlighted option: 1 or -1. updateFrame flips between these two values, and a confirm with
     * 1 or -1 picks different records and amounts.
     */
    private int selection = 1;
    /**
     * 0 while the options are shown, 1 after the first confirm, so choosing takes two confirm
     * presses.
     */
    public int mode;
    /**
     * Six flags; a phase 1 dialog sets one of them to 1 (index skillLevel) or all of them.
     */
    private byte[] statLimits = {0, 0, 1, 0, 0, 0};
    private byte[] p10bit2;
    private byte[] blinkTimers;
    private short[][] store;
    private int gameState;
    private short[][] player_itemOrder;
    private int playerIndex;
    private short[][] player_itemDbl;
    private short[][] player_monsterDbl;
    private short[][] p11Players;
    private short[][] player_monsterDBx;
    private short[][] player_monsterSpr;
    private short[][] player_monsterDBy;
    private short[][] player_magicSize;
    private short[][] player_BasicItems;
    private short[][] p11Monsters;
    private short[][] p11Bgs;
    private short[][] p11Items;
    private Messenger queueC;
    private int[][] playerMonsters;
    public int[] items;

    /**
     * Восстанавливает сохранённые блоки данных для указанного набора.
     *
     * @param frame индекс набора (0 или 1)
     */
    private void restoreChunk(int frame) {
        if (frame < 0 || frame > 1) return;
        int ptr = 2 + frame * 11;
        for (int idx = ptr; idx < ptr + 11; idx++) {
            int block = idx >= 13 ? idx + 1 - 12 : idx;
            byte[] data = new byte[anim1.get(idx).length];
            // The stream is rewound before and after the copy so that other readers of anim1 start
            // from the beginning.
            anim1.rewind();
            System.arraycopy(anim1.get(idx), 0, data, 0, data.length);
            anim1.rewind();

            switch (block) {
                case 2:
                    System.arraycopy(data, 0, tileData[0], 0, tileData[0].length);
                    break;
                case 3:
                    System.arraycopy(data, 0, tileData[1], 0, tileData[1].length);
                    break;
                case 4:
                    System.arraycopy(data, 0, tileData[2], 0, tileData[2].length);
                    break;
                case 5:
                    System.arraycopy(data, 0, tileData[3], 0, tileData[3].length);
                    break;
                case 6:
                    System.arraycopy(data, 0, tileData[4], 0, tileData[4].length);
                    break;
                case 7:
                    System.arraycopy(data, 0, tileData[5], 0, tileData[5].length);
                    break;
                case 8:
                    // Each value is rebuilt from two consecutive bytes, so data must hold at least
                    // twice store[0].length bytes; this is the reverse of the serialization in
                    // updateMode.
                    for (int i = 0; i < store[0].length; i++) {
                        byte[] buf = new byte[2];
                        System.arraycopy(data, i * 2, buf, 0, buf.length);
                        store[0][i] = Geometry.readShort(buf);
                    }
                    break;
                case 9:
                    // Only column 0 of each entry in the current slot's chain is restored, one
                    // signed byte per entry.
                    for (int i = 0; i < weaponChain[currentSlot].length; i++) {
                        weaponChain[currentSlot][i][0] = (short) data[i];
                    }
                    break;
                case 10:
                    System.arraycopy(data, 0, blinkTimers, 0, blinkTimers.length);
                    break;
                case 11:
                    System.arraycopy(data, 0, stick_prev, 0, stick_prev.length);
                    break;
                case 12:
                    System.arraycopy(data, 0, sp10bit2, 0, sp10bit2.length);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Сбрасывает таблицы, очереди, блоки данных и освобождает большую часть изображений.
     */
    private void resetAll() {
        playerMonsters = null;

        clearFlags(player_itemOrder);
        clearFlags(player_itemDbl);
        clearFlags(p11Items);
        clearFlags(player_monsterDBx);

        clearFlags(player_monsterDbl);
        clearFlags(p11Monsters);
        clearFlags(p11Bgs);
        clearFlags(player_monsterSpr);
        clearFlags(player_monsterDBy);
        clearFlags(player_magicSize);

        player_BasicItems = null;

        clearChunk(12);
        clearChunk(7);
        clearChunk(6);
        clearChunk(4);
        clearChunk(3);
        clearChunk(5);
        clearChunk(14);
        clearChunk(15);
        clearChunk(11);

        eventBufferA.clear();
        eventBusA.clear();
        queueC.clear();
        actionQueueA.clear();
        // Images at index 32 and 37 to 42 survive the reset; all other slots are released.
        for (int i = 0; i < images.length; i++) {
            if (i == 32 || i == 37 || i == 38 || i == 39 || i == 40 || i == 41 || i == 42)
                continue;
            images[i] = null;
        }
    }

    /**
     * Записывает -1 в элемент 11 каждой строки таблицы.
     *
     * @param v таблица
     */
    private static void clearFlags(short[][] v) {
        if (v == null)
            return;
        for (int i = 0; i < v.length; i++) {
            v[i][11] = (short) -1;

        }
    }

    /**
     * Создаёт Image из фрагмента ресурса с указанным индексом.
     */
    private Image loadImageAt(Image unused, String path, int index) {
        byte[][] result = Geometry.readChunks(null, path);
        return createImage(result[index], 0, result[index].length);
    }

    /**
     * Создаёт Image из первого фрагмента ресурса.
     */
    private Image loadImage(Image placeholder, String resourcePath) {
        byte[][] result = null;
        // Returns null without reading the resource while isLocked() holds.
        if (isLocked())
            return null;
        result = Geometry.readChunks(null, resourcePath);
        return createImage(result[0], 0, result[0].length);
    }

    /**
     * Создаёт несколько Images из фрагментов ресурса и раскладывает их по указанным индексам.
     */
    private Image[] loadImages(Image[] placeholders, String resourcePath, int[] frameIndices) {
        byte[][] ch = Geometry.readChunks(null, resourcePath);
        // Chunk i goes to placeholders[frameIndices[i]], so frameIndices needs an entry for each
        // chunk and the array given is filled in place and returned.
        for (int i = 0; i < ch.length; i++)
            placeholders[frameIndices[i]] = createImage(ch[i], 0, ch[i].length);
        return placeholders;
    }

    /**
     * Обёртка для создания Image из массива байтов.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Обрабатывает событие нажатия клавиши.
     *
     * @param key код нажатой клавиши
     */
    public final void onKeyDown(int key) {
        input.press(key);
    }

    /**
     * Обрабатывает событие отпускания клавиши.
     * <p>
     * Если счётчик клавиши от 1 до 4 и экран не ожидает продолжения, сбрасывает накопленный ввод.
     * </p>
     *
     * @param key код отпущенной клавиши
     */
    public final void onKeyUp(int key) {
        // The press count is read before release, which may reset it.
        int i = input.getCount(key);
        input.release(key);
        // A count of 1 to 4 flushes buffered input, except when gameState is 30 and the first
        // row's entry 19 is already -1.
        if (i >= 1 && i <= 4 && (gameState != 30 || player_itemOrder[0][19] != -1))
            input.flush();
    }

    /**
     * Освобождает проигрыватель; в состоянии 30 при первом вызове также сбрасывает флаги игрока
     * и состояние ввода. Затем сбрасывает ввод.
     */
    public final void onSelect() {
        // p10bit1[0] is set to 2, so this branch runs once until something else sets it back to 0.
        // This branch releases player without the null checks used below.
        if (gameState == 30 && p10bit1[0] == 0) {
            p10bit1[0] = 2;
            SoundManager.release(player);
            player_itemOrder[playerIndex][19] = (short) -1;
            player_itemOrder[playerIndex][28] = (short) -1;
            input.setState((byte) 0);
        } else {
            if (soundManager != null && player != null)
                SoundManager.release(player);
        }
        input.reset();
    }

    /**
     * Задаёт решение в диалоге: 1 — подтвердить, -1 — отменить.
     *
     * @param op код решения
     */
    public final void setHorizontal(int op) {
        if (isHalted())
            return;
        // Only stored here; updateMode picks it up and clears it.
        stick_move_y[0] = (short) op;
    }

    /**
     * Устанавливает текущий уровень.
     *
     * @param level новый уровень
     */
    public final void setLevel(int level) {
        // Truncates to 16 bits before widening back: 70000 becomes 4464.
        this.level = (short) level;
    }

    /**
     * Обновляет кадр диалога: пока меню не открыто, готовит спрайты и переключает выбор да/нет.
     */
    public final void updateFrame() {
        // Runs only while the options are shown (mode 0); after the first confirm the toggle
        // requests wait.
        if (mode == 0) {
            clearFlags(p11Players);
            // The row flags are cleared first so that the spawn starts from unmarked rows.
            EntityController.spawnShot(p11Players, 0, 0, 15, 174, 0, 0, 15, 1);
            int jt = stick_move_y[2];
            // Up and down have the same effect: each request flips 1 to -1 or -1 to 1 and is
            // consumed.
            if (jt == 1) {
                stick_move_y[2] = 0;

                if (selection == 1) {
                    selection = -1;
                } else if (selection == -1) {
                    selection = 1;
                }
            } else if (jt == -1) {
                stick_move_y[2] = 0;

                if (selection == 1) {
                    selection = -1;
                } else if (selection == -1) {
                    selection = 1;
                }
            }

        }
    }

    /**
     * Применяет решение, принятое в диалоге текущего типа: сохраняет данные и переходит
     * в следующее состояние игры.
     */
    public final void updateMode() {
        // In each phase the pending request is first latched into stick_dir[0], and confirm also
        // zeroes stick_move_y[1]. Every outcome zeroes stick_dir[0], so it is applied once, and
        // sets prev[0]=0 and prev[10]=5 before gameState changes.
        switch (phase) {
            case 0:
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    // The current slot's entry 3 is the byte marked in record 1; currentChoice
                    // returns the same value for phase 0.
                    short iscenario_ptr = slotData[currentSlot][3];

                    byte[] v = anim2.get(1);
                    v[iscenario_ptr] = (byte) 1;
                    writeSmsRecord(1, v);

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    gameState = 19;

                } else if (stick_dir[0] == 1 && selection == -1) {

                    // Declining overwrites record 1 with six ones, not only the current entry.
                    writeSmsRecord(1, new byte[]{1, 1, 1, 1, 1, 1});

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    gameState = 19;
                    return;
                } else if (stick_dir[0] == -1) {

                    // Cancel here, unlike the other phases, clears entry 2 of the slot and goes to
                    // state 17 instead of 19.
                    stick_dir[0] = 0;
                    stick_move_y[1] = 0;
                    slotData[currentSlot][2] = (short) 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    gameState = 17;


                }
                break;
            case 1:
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    // The same index is set in memory and in record 2, so statLimits stays in step
                    // with the saved record.
                    statLimits[skillLevel] = 1;
                    byte[] v = anim2.get(2);
                    v[skillLevel] = (byte) 1;
                    writeSmsRecord(2, v);

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    gameState = 19;

                } else if (stick_dir[0] == 1 && selection == -1) {

                    // Declining sets all six flags and the record together, and it clears
                    // items[0], as cancel does.
                    for (int t = 0; t <= 5; t++)
                        statLimits[t] = 1;
                    writeSmsRecord(2, new byte[]{1, 1, 1, 1, 1, 1});

                    stick_dir[0] = 0;
                    prev[0] = 0;
                    prev[10] = 5;
                    items[0] = -1;
                    gameState = 19;

                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    items[0] = -1;
                    menu.reset();
                    gameState = 19;


                }
                break;
            case 2:
                System.out.println("issave 0");
                if (stick_move_y[0] == 1) {
                    System.out.println("issave 1");

                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {

                    System.out.println("issave 2");

                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                // Phase 2 has no second option: any confirm takes this path whatever selection
                // holds.
                if (stick_dir[0] == 1) {
                    int totalPower = 0;
                    // Each of the first three entries is divided by 3 on its own before summing:
                    // {6,6,6} gives 2+2+2=6, so 7-6 adds 1, while {3,0,1} gives 1, adding 6.
                    for (int d = 0; d < 3; d++)
                        totalPower += tileData[sourceIndexes[2]][d] / 3;

                    totalPower = 7 - totalPower;
                    // Both counters are bytes, so the sum wraps past 127.
                    p10bit2[2] += (byte) totalPower;
                    p10bit2[3] += (byte) totalPower;

                    writeMapRecord(1, p10bit2);

                    stick_dir[0] = 0;
                    byte[] v0 = new byte[]{6, 6, 6};
                    // The copy takes the row's length from tileData, so it relies on the row
                    // holding at most three entries; the loop above needs at least three.
                    System.arraycopy(v0, 0, tileData[sourceIndexes[2]], 0, tileData[sourceIndexes[2]].length);

                    short tt = sourceIndexes[2];
                    byte[] v = anim2.get(4);
                    v[tt] = (byte) 1;
                    writeSmsRecord(4, v);

                    System.out.println("issave ");


                    prev[0] = 0;
                    prev[10] = 5;
                    currentItem = -1;
                    gameState = 31;


                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    gameState = 31;


                }
                break;
            case 3:
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    stick_dir[0] = 0;
                    final short val[] = new short[]{50, 50, 0, 0};
                    // Accepting adds {50,50,0,0} element-wise to store[0], which must not be
                    // longer than these four values.
                    for (int t = 0; t < store[0].length; t++)
                        store[0][t] += val[t];


                    // Each value becomes two bytes via Geometry.toBytes, the layout restoreChunk's
                    // block 8 reads back.
                    byte[] buf = new byte[store[0].length * 2];
                    for (int g = 0; g < store[0].length; g++) {
                        byte[] b = Geometry.toBytes(store[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    // Record saveSlot*11+8 follows restoreChunk's layout of 11 indexes per frame:
                    // slot 0 gives 8, slot 1 gives 19, and both map to block 8.
                    writeMapRecord(saveSlot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    gameState = 31;

                } else if (stick_dir[0] == 1 && selection == -1) {

                    stick_dir[0] = 0;
                    // Declining adds the larger bundle {200,100,2,1}.
                    final short val[] = new short[]{200, 100, 2, 1};
                    for (int t = 0; t < store[0].length; t++)
                        store[0][t] += val[t];


                    byte[] buf = new byte[store[0].length * 2];
                    for (int g = 0; g < store[0].length; g++) {
                        byte[] b = Geometry.toBytes(store[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    writeMapRecord(saveSlot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    gameState = 31;
                    return;
                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    gameState = 31;


                }
                break;
            case 4:
                // Phase 4 repeats phase 3's amounts and record, but every outcome goes to state 25
                // instead of 31.
                if (stick_move_y[0] == 1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = 1;
                    stick_move_y[1] = 0;
                } else if (stick_move_y[0] == -1) {
                    stick_move_y[0] = 0;
                    stick_dir[0] = -1;
                }
                if (stick_dir[0] == 1 && selection == 1) {

                    stick_dir[0] = 0;
                    final short val[] = new short[]{50, 50, 0, 0};
                    for (int t = 0; t < store[0].length; t++)
                        store[0][t] += val[t];


                    byte[] buf = new byte[store[0].length * 2];
                    for (int g = 0; g < store[0].length; g++) {
                        byte[] b = Geometry.toBytes(store[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    writeMapRecord(saveSlot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    gameState = 25;

                } else if (stick_dir[0] == 1 && selection == -1) {


                    stick_dir[0] = 0;
                    final short val[] = new short[]{200, 100, 2, 1};
                    for (int t = 0; t < store[0].length; t++)
                        store[0][t] += val[t];


                    byte[] buf = new byte[store[0].length * 2];
                    for (int g = 0; g < store[0].length; g++) {
                        byte[] b = Geometry.toBytes(store[0][g]);
                        System.arraycopy(b, 0, buf, g * 2, b.length);
                    }
                    writeMapRecord(saveSlot * 11 + 8, buf);


                    prev[0] = 0;
                    prev[10] = 5;
                    gameState = 25;
                } else if (stick_dir[0] == -1) {

                    stick_dir[0] = 0;

                    prev[0] = 0;
                    prev[10] = 5;
                    menu.reset();
                    gameState = 25;


                }
                break;

            default:
                break;
        }
    }

    /**
     * Передаёт полотну данные для отрисовки вариантов диалога.
     */
    public final void updateFrameView() {
        canvas.drawOptions(counts, selection, this.phase, this.mode);


    }

    /**
     * Передаёт полотну текущий уровень для отрисовки.
     */
    public final void drawScore() {
        // Only level is passed to drawYesNo.
        canvas.drawYesNo(level);
    }


    /**
     * Делегирует отрисовку панели полотну.
     */
    public final void drawPanel() {
        canvas.drawNotAdded();


    }

    /**
     * Обрабатывает нажатые клавиши в диалоге: подтверждение, отмену и переключение выбора.
     *
     * @param state состояние клавиш
     * @return {@code true}, если выбор подтверждён и открыто меню, {@code false} иначе
     */
    public final boolean handleKeys(int[] state) {
        // Returns false while locked, and none of the requests are changed.
        if (isLocked())
            return false;
        boolean result = false;

        // Masks are tested in the order confirm (6), cancel (7), up (1), down (2), and only the
        // first match is handled in a call.
        if ((state[0] & Hud.keyMasks[6]) != 0) {
            // Phase 2 opens the menu on the first confirm; the other phases need mode 1 first.
            if (phase == 2) {
                System.out.println("reconstruct");
                result = true;
                sendAction();
            } else if (mode == 1) {
                System.out.println(" no reconstruct");
                result = true;
                sendAction();
            } else if (mode == 0) {
                mode = 1;
                stick_move_y[2] = 0;
            }
        } else if ((state[0] & Hud.keyMasks[7]) != 0) {
            // Cancel applies at once through updateMode in phase 2 and in mode 0, but in mode 1 it
            // only returns to mode 0 and drops a pending toggle.
            if (phase == 2) {
                stick_move_y[0] = -1;
                updateMode();
            } else if (mode == 1) {
                mode = 0;
                stick_move_y[2] = 0;
            } else if (mode == 0) {
                stick_move_y[0] = -1;
                updateMode();
            }

        } else if ((state[0] & Hud.keyMasks[1]) != 0) {
            stick_move_y[2] = 1;
        } else if ((state[0] & Hud.keyMasks[2]) != 0) {
            stick_move_y[2] = -1;
        }
        return result;
    }

    /**
     * Определяет вариант сохранения по типу диалога и выбору и открывает меню с его данными.
     */
    private void sendAction() {
        if (phase == 0 && selection == 1) {
            savePhase = 0;
        } else if (phase == 0 && selection == -1) {
            savePhase = 1;
        } else if (phase == 1 && selection == 1) {
            savePhase = 4;
        } else if (phase == 1 && selection == -1) {
            savePhase = 5;
        } else if (phase == 2) {
            savePhase = 6;
        } else if ((phase == 3 || phase == 4) && selection == 1) {
            savePhase = 2;
        } else if ((phase == 3 || phase == 4) && selection == -1) {
            savePhase = 3;
        }
        // The record is 5+savePhase, so phase 1 with selection -1 reads record 10; its first two
        // bytes go to the menu.
        byte[] buf = anim2.get(5 + savePhase);
        menu.open(savePhase, 0, buf[0], buf[1]);
    }

    /**
     * Записывает значение в запись текущего варианта сохранения.
     *
     * @param ch записываемое значение
     */
    public final void writeAction(int ch) {
        byte[] aa = anim2.get(5 + savePhase);
        // Only byte 0 changes, the byte that sendAction passed to menu.open.
        aa[0] = (byte) ch;
        writeSmsRecord(5 + savePhase, aa);
    }

    /**
     * Возвращает индекс, выбранный для текущего типа диалога.
     *
     * @return 0 при остановке, иначе выбранный индекс
     */
    public final int currentChoice() {
        // Returns 0 while halted, and for phases 3 and 4.
        if (isHalted())
            return 0;
        int rttt = 0;
        switch (phase) {
            case 0:
                rttt = slotData[currentSlot][3];

                break;
            case 1:
                rttt = currentCoin;
                break;
            case 2:
                rttt = sourceIndexes[2];
                break;
            default:
                break;

        }

        return rttt;
    }

    /**
     * Запускает воспроизведение; в состоянии 30 предварительно сбрасывает флаги игрока.
     */
    public final void confirm() {
        // In state 30 the player's entries 19 and 28 are cleared and playback starts without the
        // null and pending checks; in other states the menu's pending count must be 0.
        if (gameState == 30) {
            player_itemOrder[playerIndex][19] = (short) -1;
            player_itemOrder[playerIndex][28] = (short) -1;
            soundManager.start(player, midiTrack);
        } else if (soundManager != null && player != null && menu.pending == 0) {
            soundManager.start(player, midiTrack);
        }
    }

}
