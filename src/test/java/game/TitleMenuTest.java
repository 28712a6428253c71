package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title menu's items, pages and settings, and exit. */
public class TitleMenuTest {

  @Test
  public void titleMenuWorksAsAPlayerUsesIt() throws Exception {
    GameHarness h = GameHarness.atTitle();
    byte[] menu = (byte[]) h.field("titleMenu");

    // left/right move over the five items and wrap
    h.key(GameHarness.LEFT);
    assertEquals(5, menu[0]);
    h.key(GameHarness.RIGHT);
    h.key(GameHarness.RIGHT);
    assertEquals(2, menu[0]);

    // item 2: paged text; down pages, back returns to the list
    h.key(GameHarness.LEFT_SOFT);
    assertEquals(2, menu[2]);
    String[][] pages = (String[][]) h.field("optionLabels");
    assertNotNull(pages);
    assertTrue("the text has more than one page", pages.length > 1);
    assertEquals(0, menu[3]);
    h.key(GameHarness.DOWN);
    assertEquals("down shows page 2", 1, menu[3]);
    h.key(GameHarness.RIGHT_SOFT);
    assertEquals(0, menu[2]);

    // item 3: volume up and hints on, select applies and writes the hint record
    h.key(GameHarness.RIGHT);
    h.key(GameHarness.LEFT_SOFT);
    assertEquals(3, menu[2]);
    h.key(GameHarness.RIGHT);
    assertEquals(2, h.intField("musicFlag"));
    h.key(GameHarness.DOWN);
    h.key(GameHarness.RIGHT);
    assertEquals(1, h.intField("difficulty"));
    h.key(GameHarness.LEFT_SOFT);
    assertEquals(0, menu[2]);
    assertEquals(2, h.intField("midiTrack"));
    byte[] hints = h.record("tank3", 10);
    assertEquals(0, hints[0]);
    assertEquals(-2, hints[12]);

    // item 3 again: back discards the edit
    h.key(GameHarness.LEFT_SOFT);
    h.key(GameHarness.LEFT);
    h.key(GameHarness.RIGHT_SOFT);
    assertEquals(2, h.intField("midiTrack"));
    assertEquals(2, h.intField("musicFlag"));

    // item 5 ends the MIDlet: the canvas's run loop finishes and the emulator drops the MIDlet
    MIDlet midlet = (MIDlet) GameHarness.get(h.canvas, "midlet");
    assertNotNull(MIDletBridge.getMIDletContext(midlet));
    h.key(GameHarness.RIGHT);
    h.key(GameHarness.RIGHT);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(500);
    assertTrue(((Boolean) GameHarness.get(h.canvas, "finished")).booleanValue());
    assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(midlet));
  }
}
