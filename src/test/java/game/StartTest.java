package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts, shows its logos, takes the sound prompt and reaches the title. */
public class StartTest {

  @Test
  public void soundPromptLeadsToTitleWithMusic() throws Exception {
    GameHarness h = GameHarness.start();
    h.waitForState(8, 20000);
    h.key(-6);
    h.waitForState(12, 10000);
    assertEquals(1, ((Integer) h.field("midiTrack")).intValue());
    assertNotNull("title music player", h.field("player"));
  }
}
