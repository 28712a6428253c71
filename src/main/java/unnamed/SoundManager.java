/*
 * Loads MIDI chunks from a packed resource and drives javax.microedition.media players.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    /** Highest volume level the game uses (levels are 0..4, 0 = off). */
    public static final int MAX_LEVEL = 4;

    private Object[] slots = new Object[8];

    public SoundManager(String profile) {
    }

    /** Reads chunk index of the packed class-path resource and keeps it in slot index. */
    public void load(int index, String resource) {
        slots[index] = Geometry.readChunks(null, resource)[index];
    }

    /** The data loaded for slot index (a byte[]), or null. */
    public Object getResource(int index) {
        return slots[index];
    }

    /** Builds a realized, prefetched player; loops -1 repeats forever. Returns null on failure. */
    public Player createPlayer(Object data, String type, int loops) {
        String mime = "mid".equals(type) ? "audio/midi" : type;
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream((byte[]) data), mime);
            p.realize();
            p.prefetch();
            if (loops != 0) {
                p.setLoopCount(loops);
            }
            return p;
        } catch (MediaException e) {
            System.out.println("SoundManager.createPlayer: " + e);
        } catch (IOException e) {
            System.out.println("SoundManager.createPlayer: " + e);
        }
        // A player that could not be made ready is never handed out, so it is closed here.
        if (p != null) {
            p.close();
        }
        return null;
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

    /** Stops playback; safe on null. */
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
        }
    }

    /**
     * Stops the player and frees its resources (Player.deallocate), leaving it open, so a later
     * setVolume or play starts it again; safe on null.
     */
    public static void release(Player p) {
        if (p == null) {
            return;
        }
        stop(p);
        p.deallocate();
    }

    private static void applyLevel(Player p, int level) {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(level * 100 / MAX_LEVEL);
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
        }
    }
}
