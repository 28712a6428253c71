/*
 * The purchase (SMS) yes/no dialog overlay. While visible, GameScreen hands it the keys, the update
 * and the draw of every state. The offer itself (yes/no toggle, two-step confirm, grant or cancel)
 * is GameScreen's own dialog code, driven from here; the SMS goes to SmsBilling.
 */
package unnamed;

public class MenuScreen {
    // Phases: the offer is on screen, a request is out, the answer is on screen.
    private static final int IDLE = 0;
    private static final int OFFER = 1;
    private static final int REQUEST = 2;
    private static final int RESULT = 3;

    /** Ticks the answer stays on screen (100 ms ticks) unless a key is pressed first. */
    static final int RESULT_TICKS = 15;

    /** True while the dialog owns keys, update and draw. */
    public boolean visible = false;
    /** Non-zero while a purchase request is out; GameScreen.confirm() then leaves the music off. */
    public int pending = 0;

    private GameScreen game;
    private int phase = IDLE;
    private int timer = 0;
    private boolean paid = false;

    // What open() was given: the purchase (record 5+savePhase of tank3_sms) and that record's
    // bytes 0 and 1 (default {0,1}; by their use, messages sent so far and messages needed).
    private int savePhase = 0;
    private byte sent = 0;
    private byte needed = 0;

    public MenuScreen(GameScreen game) {
        this.game = game;
    }

    /** Shows the offer. The dialog type is already in GameScreen.exitCode. */
    public void refresh() {
        show();
    }

    /** Same as refresh(); used for dialog type 4 (retry without enough gold). */
    public void openMenu() {
        show();
    }

    private void show() {
        visible = true;
        phase = OFFER;
        timer = 0;
        paid = false;
        pending = 0;
        // GameScreen.mode is the dialog's confirm step (0 choosing, 1 confirming) and nothing else
        // uses it; only the callers of types 1 and 3 clear it, so a finished dialog left it at 1.
        game.mode = 0;
        game.setLevel(0);
    }

    /**
     * Called by GameScreen.sendAction after the final confirm: sends the purchase request.
     * The second argument is always 0 and is not used.
     */
    public void open(int savePhase, int zero, byte b0, byte b1) {
        this.savePhase = savePhase;
        this.sent = b0;
        this.needed = b1;
        visible = true;
        phase = REQUEST;
        timer = 0;
        paid = false;
        pending = 1;
    }

    /** Hides the dialog; GameScreen.updateMode calls it on its cancel paths. */
    public void reset() {
        visible = false;
        phase = IDLE;
        timer = 0;
        pending = 0;
    }

    public void handleKeys(int[] keys) {
        switch (phase) {
        case OFFER:
            // Toggle, confirm (may call open() through sendAction) and back (cancels).
            game.handleKeys(keys);
            break;
        case RESULT:
            // Any key skips the rest of the wait.
            if (keys[0] != 0) {
                finish();
            }
            break;
        default:
            // While the request is out keys are dropped.
            break;
        }
    }

    public void update() {
        switch (phase) {
        case OFFER:
            game.updateFrame();
            break;
        case REQUEST:
            paid = SmsBilling.send(savePhase, sent, needed);
            pending = 0;
            if (paid) {
                // The purchase is complete, so the sent-message count starts over.
                game.writeAction(0);
                game.setLevel(-1); // drawScore: "Готово"
            } else {
                game.setLevel(1); // drawScore: "Нет"; drawPanel is drawn instead
            }
            phase = RESULT;
            timer = 0;
            break;
        case RESULT:
            timer++;
            if (timer >= RESULT_TICKS) {
                finish();
            }
            break;
        default:
            break;
        }
    }

    public void draw() {
        switch (phase) {
        case OFFER:
        case REQUEST:
            game.updateFrameView();
            break;
        case RESULT:
            if (paid) {
                game.drawScore();
            } else {
                game.drawPanel(); // "Не добавлено"
            }
            break;
        default:
            break;
        }
    }

    // Applies the answer: 1 grants, -1 takes updateMode's cancel path. Each path picks the next
    // game state. Several grant paths do not call reset(), so the dialog is hidden here.
    private void finish() {
        game.setHorizontal(paid ? 1 : -1);
        game.updateMode();
        reset();
    }
}
