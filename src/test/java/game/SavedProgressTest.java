/*
 * Writes slot records, exits the game, and starts it again with the record stores kept. It then
 * enters slot 0 and expects the records to be loaded back into levelCounts and unlocked.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What a slot holds is still there after the game is closed and started again. */
public class SavedProgressTest {

  @Test
  public void recordsSurviveANewStart() throws Exception {
    GameHarness h = GameHarness.atTitle();
    h.writeRecord("tank3", 2, new byte[] {4, 5, 6});
    h.writeRecord("tank3_sms", 2, new byte[] {1, 0, 1, 0, 0, 0});
    // exit through title item 5
    h.key(GameHarness.LEFT);
    h.key(GameHarness.LEFT_SOFT);
    // The pause lets this MIDlet end; startKeepingStores then waits for an instance other than
    // this one.
    Thread.sleep(500);

    GameHarness again = GameHarness.startKeepingStores();
    again.waitForState(8, 20000);
    // Right soft declines the sound prompt, so the title is expected with midiTrack 0.
    again.key(GameHarness.RIGHT_SOFT);
    again.waitForState(12, 10000);
    assertEquals(0, again.intField("midiTrack"));
    again.key(GameHarness.LEFT_SOFT);
    again.waitForState(16, 5000);
    again.key(GameHarness.LEFT_SOFT);
    again.waitForState(18, 5000);
    assertArrayEquals(new byte[] {4, 5, 6}, ((byte[][]) again.field("levelCounts"))[0]);
    assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0}, (byte[]) again.field("unlocked"));
  }
}
