/*
 * BattleCanvas's renderer: its drawing methods draw only while one is set. It holds no state.
 */
package unnamed;

public class Painter {
}
