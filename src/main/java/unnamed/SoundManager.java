// SoundManager: loads MIDI chunks from a packed resource and drives javax.microedition.media players.
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    /** Highest volume level the game uses (levels are 0..4, 0 = off). */
    public static final int MAX_LEVEL = 4;

    private String profile;
    private Object[] slots = new Object[8];

    public SoundManager(String profile) {
        this.profile = profile;
    }

    /** Reads chunk index of the packed class-path resource and keeps it in slot index. */
    public void load(int index, String resource) {
        if (index < 0) {
            return;
        }
        if (index >= slots.length) {
            Object[] bigger = new Object[index + 1];
            System.arraycopy(slots, 0, bigger, 0, slots.length);
            slots = bigger;
        }
        slots[index] = null;
        try {
            byte[][] chunks = Geometry.readChunks(null, resource);
            if (chunks != null && index < chunks.length) {
                slots[index] = chunks[index];
            } else {
                System.out.println("SoundManager: no chunk " + index + " in " + resource);
            }
        } catch (Exception e) {
            System.out.println("SoundManager.load " + resource + ": " + e);
        }
    }

    /** The data loaded for slot index (a byte[]), or null. */
    public Object getResource(int index) {
        if (index < 0 || index >= slots.length) {
            return null;
        }
        return slots[index];
    }

    /** Builds a realized, prefetched player; loops -1 repeats forever. Returns null on failure. */
    public Player createPlayer(Object data, String type, int loops) {
        if (!(data instanceof byte[])) {
            return null;
        }
        String mime = "mid".equals(type) ? "audio/midi" : type;
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream((byte[]) data), mime);
            if (p == null) {
                System.out.println("SoundManager.createPlayer: unsupported type " + type);
                return null;
            }
            p.realize();
            p.prefetch();
            if (loops != 0) {
                p.setLoopCount(loops);
            }
            return p;
        } catch (Exception e) {
            System.out.println("SoundManager.createPlayer: " + e);
            e.printStackTrace();
            release(p);
            return null;
        }
    }

    /**
     * Applies volume level 0..4. Level 0 stops the player; a higher level also starts it
     * if it is not already playing (the title music is started only through this call).
     * MicroEmulator's VolumeControl ignores the level, so 0 = off is done by stopping.
     */
    public void setVolume(Player p, int level) {
        if (p == null) {
            return;
        }
        applyLevel(p, level);
        if (level <= 0) {
            stop(p);
        } else {
            startPlayer(p);
        }
    }

    /** Starts playback at volume level (0..4); level 0 means sound off, so it only stops. */
    public void play(Player p, int level) {
        setVolume(p, level);
    }

    /** Stops playback; safe on null or closed players. */
    public static void stop(Player p) {
        if (p == null) {
            return;
        }
        try {
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
        } catch (MediaException e) {
            System.out.println("SoundManager.stop: " + e);
        } catch (RuntimeException e) {
            System.out.println("SoundManager.stop: " + e);
        }
    }

    /** Stops and closes the player; safe on null. */
    public static void release(Player p) {
        if (p == null) {
            return;
        }
        stop(p);
        try {
            p.close();
        } catch (RuntimeException e) {
            System.out.println("SoundManager.release: " + e);
        }
    }

    private static void applyLevel(Player p, int level) {
        if (level < 0) {
            level = 0;
        } else if (level > MAX_LEVEL) {
            level = MAX_LEVEL;
        }
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level * 100 / MAX_LEVEL);
            }
        } catch (RuntimeException e) {
            System.out.println("SoundManager.setVolume: " + e);
        }
    }

    private static void startPlayer(Player p) {
        try {
            int state = p.getState();
            if (state != Player.CLOSED && state != Player.STARTED) {
                p.start();
            }
        } catch (MediaException e) {
            System.out.println("SoundManager.play: " + e);
        } catch (RuntimeException e) {
            System.out.println("SoundManager.play: " + e);
        }
    }
}
