/*
 * Key input: turns the phone's key codes into bits of keyMasks and keeps which keys were pressed
 * this tick, which are held, how long each is held, and a pending direction that menus read once
 * per tick (repeating while a direction key stays down). Bit indices: 1 up, 2 down, 3 left,
 * 4 right, 5 fire, 6 left soft key, 7 right soft key, 14 + d for digit key d, 24 '*', 25 '#'.
 */
package unnamed;

public final class Hud {

  public static int[] keyMasks = new int[32];

  static {
    for (int i = 0; i < keyMasks.length; i++) {
      keyMasks[i] = 1 << i;
    }
  }

  /** Ticks a direction key must be held before it repeats. */
  private static final int REPEAT_DELAY = 4;

  private int pressed = 0;
  private int held = 0;
  private int[] counts = new int[32];
  private byte pendingDirection = -1;
  private byte mode = 0;

  /** The name and number identify the key set; the game keeps one set. */
  public Hud(String name, int id) {
  }

  /** Bit index for a key code, or -1 for a key the game does not use. */
  private static int indexOf(int keyCode) {
    if (keyCode <= -1 && keyCode >= -7) {
      return -keyCode;
    }
    if (keyCode >= '0' && keyCode <= '9') {
      return 14 + (keyCode - '0');
    }
    if (keyCode == '*') {
      return 24;
    }
    if (keyCode == '#') {
      return 25;
    }
    return -1;
  }

  /** 0 up, 1 down, 2 left, 3 right for the arrows and the 2, 8, 4, 6 keys, else -1. */
  private static byte directionOf(int index) {
    switch (index) {
    case 1: case 16: return 0;
    case 2: case 22: return 1;
    case 3: case 18: return 2;
    case 4: case 20: return 3;
    default: return -1;
    }
  }

  private byte heldDirection() {
    for (int i = 0; i < counts.length; i++) {
      if ((held & keyMasks[i]) != 0 && directionOf(i) != -1) {
        return directionOf(i);
      }
    }
    return -1;
  }

  public void press(int keyCode) {
    int i = indexOf(keyCode);
    if (i < 0) {
      return;
    }
    pressed |= keyMasks[i];
    held |= keyMasks[i];
    counts[i] = 1;
    if (directionOf(i) != -1) {
      pendingDirection = directionOf(i);
    }
  }

  public void release(int keyCode) {
    int i = indexOf(keyCode);
    if (i < 0) {
      return;
    }
    held &= ~keyMasks[i];
    counts[i] = 0;
    // in play a direction counts only while its key is down, so a tap let go before the next
    // tick gives no move order that nothing would end
    if (mode == 4 && directionOf(i) == pendingDirection) {
      pendingDirection = -1;
    }
  }

  /** Ticks the key has been held, 0 when it is up. */
  public int getCount(int keyCode) {
    int i = indexOf(keyCode);
    return i < 0 ? 0 : counts[i];
  }

  public int getPressedKeys() {
    return pressed;
  }

  public int getHeldKeys() {
    return held;
  }

  public void clearKeys() {
    pressed = 0;
  }

  public void updateRepeat() {
    for (int i = 0; i < counts.length; i++) {
      if ((held & keyMasks[i]) != 0) {
        counts[i]++;
      }
    }
  }

  /** Consumes this tick's direction; a direction key held past the delay gives it again. */
  public void updateRelease() {
    pendingDirection = -1;
    for (int i = 0; i < counts.length; i++) {
      if ((held & keyMasks[i]) != 0 && directionOf(i) != -1 && counts[i] > REPEAT_DELAY) {
        pendingDirection = directionOf(i);
      }
    }
  }

  /** The direction picked this tick, or -1. */
  public byte getDirection() {
    return pendingDirection;
  }

  /** In play: the direction key held down, or -1. */
  public int direction() {
    if (mode != 4) {
      return pendingDirection;
    }
    byte d = heldDirection();
    return d != -1 ? d : pendingDirection;
  }

  public int altDirection() {
    return direction();
  }

  /** 0 while fire (or 5) is pressed or held, else -1. */
  public int actionKey() {
    int fire = keyMasks[5] | keyMasks[19];
    return ((pressed | held) & fire) != 0 ? 0 : -1;
  }

  /** 0 menus, 2 yes/no prompt, 4 play. */
  public void setMode(byte mode) {
    this.mode = mode;
  }

  /** After a short tap: drops the hold state so the tap does not repeat; the press stays. */
  public void flush() {
    held = 0;
    for (int i = 0; i < counts.length; i++) {
      counts[i] = 0;
    }
  }

  public void reset() {
    pressed = 0;
    held = 0;
    pendingDirection = -1;
    for (int i = 0; i < counts.length; i++) {
      counts[i] = 0;
    }
  }
}
