/*
 * Renders every screen of a 240x320 tank game into an offscreen back buffer and drives the game
 * from its own thread. The constructor builds a GameScreen, the back buffer and its Graphics, then
 * starts run, which calls GameScreen.tick about every 100 ms and repaints, while paint copies the
 * buffer to the display. The public draw methods each repaint one screen (logo, menus, shop,
 * upgrades, HUD, tile map, sprites) into backGraphics, and many of them return early while
 * backGraphics or renderer is null. Sprites are short arrays read by drawFrameParts, which
 * advances their animation timer through pickFrame and blits each frame part through
 * drawRegionSprite. Key and visibility events go to the GameScreen, and gridPhase is shared state
 * advanced by each drawGrid call.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as its own Runnable so the game loop lives on a thread separate from the one delivering
 * paint and key events; paint only copies the back buffer, so drawing into it and showing it are
 * separate steps.
 */
public final class BattleCanvas extends BaseCanvas implements Runnable {
    /**
     * Shop texts, read by position in drawShopScreen both at fixed indexes (12 to 19, 27 to 30,
     * 37) and at selectedItem plus an offset (1, 6, 21, 31), so the order of the array is part of
     * the shop layout.
     */
    public String[] messages;
    /**
     * Once set, the run loop stops and calls midlet.destroyApp(true), and paint no longer copies
     * the back buffer.
     */
    public boolean finished = false;
    public GameMIDlet midlet = null;
    public GameScreen game = null;
    /**
     * While set, run keeps looping but neither ticks the game nor repaints.
     */
    public boolean paused = false;
    /**
     * 240x320 offscreen buffer that all draw methods write into; paint copies it to the screen at
     * the top left.
     */
    public Image backImage = null;
    public Graphics backGraphics = null;
    public Font font = null;
    /**
     * Within this class it is only tested for null: the guarded draw methods draw nothing until
     * the constructor has set it.
     */
    public Painter renderer = null;
    /**
     * Map-sized 240x240 buffer and its Graphics, created when loading completes in updateLoading
     * and dropped again by releaseImages.
     */
    public Image tileImage = null;
    public Graphics tileGraphics = null;
    /**
     * Second 240x240 buffer, created and released together with tileImage.
     */
    public Image overlayImage;
    public Graphics overlayGraphics;
    /**
     * Refreshed from game.getTiles in drawHud whenever alerts[0] is non-zero; the first value of
     * the row at levelIndex decides the alert text colour.
     */
    private short[][] levelData;
    private int levelIndex;
    /**
     * Grid scroll phase: 36 (0x24) at start, lowered by 4 per drawGrid call down to 0, then reset
     * to 36, so the grid lines shift by phase/2 from 18 px to 0 over ten calls.
     */
    private int gridPhase = 0x24;
    /**
     * Cached from game.currentChoice() at each drawShopScreen call and used as the base offset
     * into messages.
     */
    private int selectedItem;

    /**
     * Order matters: game is created with this canvas before the back buffer exists, and the
     * thread starts last, so the first tick in run sees midlet, game, backGraphics, font and
     * renderer already set.
     */
    public BattleCanvas(final GameMIDlet midlet) {
        // Entries are addressed by position in drawShopScreen, so inserting or removing one shifts
        // the text shown on every shop page that uses a later index.
        this.messages = new String[]{"В общем 5 сцен", "Были свободны из сцен из грязи", "Открыть сцену 1", "Открыть пустынную сцену.", "Открыть сцену вулкан", "Открыть космо сцену", "Открыть танк \"magic\"", "Все 6 баллов 13 карт", "Все 5 пунктов 12 карт", "Все 9 карт 29 центров", "Все 9 карт 31 центров", "Все 8 баллов 28 карт", "Золотые медали", "Все 6 баллов 13 карт", "43 крупных 130 точек", "Вы набрали золота и железа:", "Все 6 основных персонажей и абсолютно разные.", "За 100\u201cбаллов\u201d", "За 200\u201cбаллов\u201d", "За 400\u201cбаллов\u201d", "", "Усиление танка: усиление жизни и эффектов.", "Укрепление танка: постоянная жизнь.", "Укрепление танка: жизнь и питание лучшее.", "Укрепление танка: преобразование возможностей.", "Укрепление танка: постоянный щит.", "Усиление танка: постоянная жизнь.", "50 железа, 50 монет", "Купить 1 титановый сплав", "2 сплава", "100 железа 200 монет", "Открыть танк \"огонь\"", "Открыть сцену", "Открыть танк \"тень\"", "Открыть танк \"рен\"", "Открыть танк \"щит\"", "Открыть танк \"копье\"", "Данная игра с помощью @example_user взломана от отправки смс, и вы можете открыть любой пункт меню при желании одним нажатием."};
        this.midlet = midlet;
        this.game = new GameScreen(this);
        try {
            this.backImage = Image.createImage(240, 320);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("err ").append(ex).append(" at : MainCanvas").toString());
        }
        this.backGraphics = this.backImage.getGraphics();
        // Small plain system font (face 0, style 0, size 8); paint applies it to backGraphics each
        // time, so text drawn in later frames uses it.
        this.font = Font.getFont(0, 0, 8);
        this.renderer = PainterFactory.create(this.backGraphics);
        this.startThread();
    }

    private void startThread() {
        final Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Copies the back buffer at (0,0) with anchor 20 (TOP|LEFT); nothing is copied once finished
     * is set or if the buffer was never created.
     */
    public final void paint(final Graphics graphics) {
        if (!this.finished && this.backImage != null) {
            this.backGraphics.setFont(this.font);
            graphics.drawImage(this.backImage, 0, 0, 20);
        }
    }

    /**
     * Fixed-rate loop: only the tick is timed, then the frame is repainted, serviceRepaints waits
     * for the pending paint, and the thread sleeps for what is left of 100 ms. A 30 ms tick sleeps
     * 70 ms; a tick of 100 ms or more does not sleep, and painting time is added to each frame on
     * top of the budget.
     */
    public final void run() {
        while (!this.finished) {
            if (!this.paused) {
                final long start = GameBase.time();
                this.game.tick();
                final long end = GameBase.time();
                this.repaint();
                this.serviceRepaints();
                if (end - start < 100L) {
                    try {
                        Thread.sleep(100L - (end - start));
                    }
                    catch (InterruptedException ex) {
                        System.out.println(new StringBuffer().append("MainCanvas err at run() : ").append(ex).toString());
                    }
                }
            }
        }
        // Reached after finished becomes true; the MIDlet is destroyed from this game thread.
        this.midlet.destroyApp(true);
    }

    /**
     * Called once per loading step; each call redraws the percentage bar, and the final step (step
     * equal to total) also creates the 240x240 tile and overlay buffers and fills the tile buffer
     * with one background colour.
     */
    public final void updateLoading(final int step, final int total) {
        this.drawLoadingBar(step, total);
        if (step == total) {
            try {
                this.tileImage = Image.createImage(240, 240);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("err ").append(ex).append(" at : paintInitRun").toString());
            }
            this.tileGraphics = this.tileImage.getGraphics();
            PainterFactory.create(this.tileGraphics);
            this.tileGraphics.setColor(857897);
            this.tileGraphics.fillRect(0, 0, 240, 240);
            this.overlayImage = Image.createImage(240, 240);
            this.overlayGraphics = this.overlayImage.getGraphics();
        }
    }

    /**
     * Lets the two 240x240 buffers be collected; does nothing while GameBase reports suspended,
     * and a later final loading step creates them again.
     */
    public final void releaseImages() {
        if (GameBase.isSuspended()) {
            return;
        }
        this.tileImage = null;
        this.overlayImage = null;
        this.tileGraphics = null;
        this.overlayGraphics = null;
    }

    /**
     * Decoration units first, then a frame box at (10,80) 220x100 with descriptions[index] wrapped
     * 10 characters per line inside a 200x100 area, softkey labels at y 298, and a hint line whose
     * colour changes when mode is above 1. Returns without drawing while GameBase reports halted
     * or before the back buffer exists.
     */
    public final void drawTankFunctions(final Image[] images, final int[][] sheetMaps, final short[][] regions, final short[][][] frames, final short[][][] animations, final short[][] units, final int[] scroll, final String[] descriptions, final int index, final int number, final int mode) {
        if (GameBase.isHalted()) {
            return;
        }
        if (null == this.backGraphics) {
            return;
        }
        fillScreen(1385038, this.backGraphics);
        this.backGraphics.setColor(16777215);
        // number is shown 1-based, so number 0 prints 1.
        this.backGraphics.drawString(new StringBuffer().append("Секунды").append(number + 1).append("Нет").toString(), 120, 17, 17);
        for (int i = 0; i < units.length; ++i) {
            // A null camera makes drawFrameParts use the unit's own coordinates without scrolling,
            // as on the menu screens.
            this.drawFrameParts(images, sheetMaps[18], regions, frames, animations, units[i], (short[][])null, this.backGraphics);
        }
        this.backGraphics.setColor(1007774);
        this.backGraphics.drawRect(10, 80, 220, 100);
        this.backGraphics.setColor(16777215);
        final int[] textPos = {16, 80};
        this.drawWrappedText(descriptions[index], textPos[0], textPos[1], 200, 100, 10, 0, scroll);
        this.backGraphics.drawString("Выбрать", 3, 298, 0);
        this.backGraphics.drawString("Назад", 197, 298, 0);
        if (mode > 1) {
            this.backGraphics.setColor(12171452);
        }
        this.backGraphics.drawString("0- функции танка", 120, 276, 17);
    }

    /**
     * Same layout as drawTankFunctions, but the player's tank (tanks[0], sheet map 0) is drawn
     * first and the description is chosen by that tank's type in field 23.
     */
    public final void drawBattleResult(final Image[] images, final int[][] sheetMaps, final short[][] tankRegions, final short[][][] tankFrames, final short[][][] tankAnimations, final short[][] tanks, final short[][] decorRegions, final short[][][] decorFrames, final short[][][] decorAnimations, final short[][] decorUnits, final String[] descriptions, final int[] scroll, final int mode, final short[][][] partFrames, final short[][] partRegions, final byte[] flags, final int slot) {
        if (GameBase.isHalted()) {
            return;
        }
        if (null == this.backGraphics) {
            return;
        }
        fillScreen(1385038, this.backGraphics);
        this.drawFrameParts(images, sheetMaps[0], tankRegions, tankFrames, tankAnimations, tanks[0], (short[][])null, this.backGraphics);
        for (int i = 0; i < decorUnits.length; ++i) {
            this.drawFrameParts(images, sheetMaps[18], decorRegions, decorFrames, decorAnimations, decorUnits[i], (short[][])null, this.backGraphics);
        }
        // Frame 61 of partFrames is overlaid unless flags[slot] equals 1; each part's offsets are
        // added to a fixed point, so a part at (10,-5) lands at (132,65), that is 120+10+2 and
        // 160-5-90, with anchor 20.
        if (flags[slot] != 1) {
            for (int i = 0; i < partFrames[61].length; ++i) {
                drawRegionSprite(images, sheetMaps[20], partRegions, partFrames[61][i][0], Geometry.transforms[partFrames[61][i][3]], 120 + partFrames[61][i][1] + 2, 160 + partFrames[61][i][2] - 90, 20, this.backGraphics);
            }
        }
        this.backGraphics.setColor(1007774);
        this.backGraphics.drawRect(10, 80, 220, 100);
        this.backGraphics.setColor(16777215);
        final int[] textPos = {16, 80};
        this.drawWrappedText(descriptions[tanks[0][23]], textPos[0], textPos[1], 200, 100, 10, 0, scroll);
        this.backGraphics.drawString("Выбрать", 3, 298, 0);
        this.backGraphics.drawString("Назад", 197, 298, 0);
        if (mode > 1) {
            this.backGraphics.setColor(12171452);
        }
        this.backGraphics.drawString("0- функции танка", 120, 276, 17);
    }

    /**
     * total must not be 0. Percentage and bar width both use integer division, with 220/total
     * taken before multiplying: total 10, step 3 gives "30%" and a 66 px bar, while total 7 at its
     * last step gives 31*7 = 217 px rather than 220.
     */
    private void drawLoadingBar(final int step, final int total) {
        fillScreen(0, this.backGraphics);
        this.backGraphics.setColor(1177599);
        this.backGraphics.drawString(new StringBuffer().append(step * 100 / total).append("%").toString(), 120, 267, 17);
        this.backGraphics.fillRect(10, 287, 220 / total * step, 5);
    }

    /**
     * Draws two framed panels, a highlight box placed by state[2] (row) and state[3] (column), and
     * then optional overlays from state[0] that are painted last and so cover what came before.
     */
    public final void drawProgressScreen(final Image[] images, final int[][] sheetMaps, final short[][] regions, final short[][][] frames, final short[][][] animations, final short[][] units, final int[] state, final byte[] percents) {
        if (null != this.backGraphics && null != this.renderer) {
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(0, 0, 240, 320);
            for (int i = 0; i < units.length; ++i) {
                this.drawFrameParts(images, sheetMaps[18], regions, frames, animations, units[i], (short[][])null, this.backGraphics);
            }
            int x = 0;
            int y = 0;
            this.backGraphics.setColor(1007774);
            this.backGraphics.drawRect(50, 50, 160, 44);
            this.backGraphics.drawRect(50, 156, 160, 44);
            this.backGraphics.setColor(16777215);
            this.backGraphics.drawString(new StringBuffer().append("Прогресс ").append(percents[2]).append("%").toString(), 53, 61, 0);
            this.backGraphics.drawString(new StringBuffer().append("Архив 2").append(percents[3]).append("%").toString(), 53, 167, 0);
            // state[2] of 0 places the label row at y 99 and 1 at y 205, the stored y minus 30.
            if (state[2] == 0) {
                x = 40;
                y = 129;
            }
            else if (state[2] == 1) {
                x = 40;
                y = 235;
            }
            final int[] offset = {0, 0};
            this.backGraphics.setColor(16776960);
            // The 82x24 highlight sits 2 px up and left of the first label for state[3] 0, and 98
            // px further right, around the second label at x+100, for state[3] 1.
            if (state[3] == 0) {
                offset[0] = -2;
                offset[1] = -2;
            }
            else if (state[3] == 1) {
                offset[0] = 98;
                offset[1] = -2;
            }
            this.backGraphics.drawRect(x + offset[0], y + offset[1] - 30, 82, 24);
            this.backGraphics.setColor(16777215);
            this.backGraphics.drawString("Играть", x, y - 30, 0);
            this.backGraphics.drawString("Пусто", x + 100, y - 30, 0);
            this.backGraphics.setColor(16777215);
            this.backGraphics.drawString("Выбрать", 3, 298, 0);
            this.backGraphics.drawString("Назад", 197, 298, 0);
            // state[0] 1 paints a dialog over the top 290 px; state[0] 2 clears the whole screen
            // to black with a single line, hiding everything drawn above.
            if (state[0] == 1) {
                this.backGraphics.setColor(1385038);
                this.backGraphics.fillRect(0, 0, 240, 290);
                this.backGraphics.setColor(1007774);
                this.backGraphics.drawRect(0, 0, 239, 290);
                this.backGraphics.setColor(16777215);
                this.backGraphics.drawString("Определить преобразование", 120, 30, 17);
                this.backGraphics.drawString("Да", 5, 265, 0);
                this.backGraphics.drawString("Выбор танка ", 218, 265, 0);
            }
            if (state[0] == 2) {
                fillScreen(0, this.backGraphics);
                this.backGraphics.setColor(1177599);
                this.backGraphics.drawString("Продолжить", 120, 267, 17);
            }
        }
    }

    /**
     * While flags[0] differs from flags[10] only the closing fade bars are drawn, with flags[0] as
     * step and flags[10] as total; once they match, the text, the icons and the final prompt
     * appear in stages driven by flags[1] and flags[11].
     */
    public final void drawOutcome(final Image[] images, final int[][] sheetMaps, final short[][] regions, final short[][] units, final short[][][] frames, final short[][][] animations, final short[][] scores, final byte[] flags) {
        if (flags[0] != flags[10]) {
            this.drawFadeBars(flags[0], flags[10], 0);
            return;
        }
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 240, 320);
        drawOutlinedText(this.backGraphics, "Плохо! Вы захватили корабль. Вам не хватает золота чтобы оплатить стоимость корабля,он доставит вас вначало", 105, 50, 16777215, 16711680);
        drawOutlinedText(this.backGraphics, " Регион: ", 130, 50, 16777215, 16711680);
        if (flags[1] != 0) {
            this.backGraphics.setColor(16777215);
            for (int i = 0; i < units.length; ++i) {
                // The large-icon tables are passed as null, so each units[i][18] must be 3 or less
                // for drawUnitByHealth to take the small-icon branch; each score is printed 28 px
                // right of and 20 px above the icon's pixel offset.
                this.drawUnitByHealth(images, sheetMaps, regions, (short[][])null, i, units, (short[][])null, (short[][][])null, (short[][][])null, frames, animations);
                this.backGraphics.drawString(new StringBuffer().append("").append(scores[0][i]).toString(), units[i][14] + 28, units[i][15] - 20, 0);
            }
            this.backGraphics.setColor(16777215);
            this.backGraphics.drawString("Оценка: ", 6, 110, 20);
        }
        // The bottom line appears once flags[1] reaches flags[11].
        if (flags[1] == flags[11]) {
            this.backGraphics.setColor(16777215);
            this.backGraphics.drawString("Секунд после окончания", 5, 294, 0);
        }
    }

    /**
     * The screen is cleared before the flag test, so during the transition (flags[0] not equal to
     * flags[10]) it stays black; the text then wraps 8 characters per line in a 160x320 column
     * starting at x 80.
     */
    public final void drawCleanGreeting(final byte[] flags, final int[] scroll) {
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 240, 320);
        if (flags[0] != flags[10]) {
            return;
        }
        final int[] textPos = {80, 0};
        this.backGraphics.setColor(16777215);
        this.drawWrappedText("Поздравляю с очисткой!", textPos[0], textPos[1], 160, 320, 8, 0, scroll);
    }

    /**
     * Same staged reveal as drawOutcome: fade bars until flags[0] equals flags[10], body text once
     * flags[1] is non-zero, and the closing text with its softkeys when flags[1] equals flags[11].
     */
    public final void drawNewTankScreen(final byte[] flags, final short[][] progress, final int[] scroll, final int[] state) {
        if (flags[0] != flags[10]) {
            this.drawFadeBars(flags[0], flags[10], 0);
            return;
        }
        fillScreen(0, this.backGraphics);
        drawOutlinedText(this.backGraphics, "?", 105, 50, 16777215, 16711680);
        drawOutlinedText(this.backGraphics, "Получен новый танк", 130, 50, 16777215, 16711680);
        if (flags[1] != 0) {
            this.backGraphics.setColor(16777215);
            String text;
            // Even state[3] selects the first text, odd the second.
            if (state[3] % 2 == 0) {
                text = "Вы должны получить информацию.";
            }
            else {
                text = "Вы должны идти на пункт.";
            }
            this.drawWrappedText(text, 9, 80, 220, 80, 11, 0, scroll);
        }
        if (flags[1] == flags[11]) {
            final int[] textPos = {20, 200};
            this.backGraphics.setColor(16777215);
            // From progress[0][0] 5 upward the alternative text and softkey label are shown and
            // the method returns before the default text.
            if (progress[0][0] >= 5) {
                this.drawWrappedText("Повтор будет вычитаться", textPos[0], textPos[1], 220, 60, 11, 0, scroll);
                this.backGraphics.drawString("Повтор", 3, 298, 0);
                this.backGraphics.drawString("Назад", 197, 298, 0);
                return;
            }
            this.drawWrappedText("Вы набрали бонус:", textPos[0], textPos[1], 220, 60, 11, 0, scroll);
            this.backGraphics.drawString("Настройка", 3, 298, 0);
            this.backGraphics.drawString("Назад", 197, 298, 0);
        }
    }

    /**
     * Two bars close in from top and bottom; height = 160/total*step, so total 10 and step 4 give
     * 64 px bars, and at step 10 both reach 160 px and cover all 320 px. total must not be 0, and
     * if it does not divide 160 the bars stop short of the middle.
     */
    private void drawFadeBars(final int step, final int total, final int color) {
        if (null != this.backGraphics && null != this.renderer) {
            this.backGraphics.setColor(color);
            final int height = 160 / total * step;
            this.backGraphics.fillRect(0, 0, 240, height);
            this.backGraphics.fillRect(0, 320 - height, 240, height);
        }
    }

    /**
     * Text with a one-pixel outline: drawn four times shifted left, right, up and down in
     * outlineColor, then once unshifted in textColor on top. Anchor 33 is BOTTOM|HCENTER, so (x,y)
     * is the centre of the text's bottom edge.
     */
    private static void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y, final int outlineColor, final int textColor) {
        final int[][] offsets = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        graphics.setColor(outlineColor);
        for (int i = 0; i < 4; ++i) {
            graphics.drawString(s, x + offsets[i][0], y + offsets[i][1], 33);
        }
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, 33);
    }

    /**
     * links[layer][row] is a flat list of triples whose first byte is a unit index and second a
     * linked row; a list of length 1 means nothing to draw. For each unit whose field 19 is 1, an
     * arrow is drawn at its cell position scaled by the tile size in mapInfo[0][4] and
     * mapInfo[0][5], minus the camera.
     */
    public final void drawUnitMarkers(final short[][] units, final byte[][][] links, final int layer, final int row, final byte[][] mapInfo, final short[][] camera) {
        if (null != this.backGraphics && null != this.renderer) {
            if (links[layer][row].length == 1) {
                return;
            }
            for (int i = 0; i < links[layer][row].length; i += 3) {
                if (units[links[layer][row][i]][19] == 1) {
                    int direction = -1;
                    // A link to the row above reverses the unit's facing (field 18) through
                    // Geometry.reverseFacing and a link to the row below keeps it; drawArrow
                    // indexes its tables with the direction, so the linked row must be row-1 or
                    // row+1 to replace the initial -1.
                    if (links[layer][row][i + 1] == row - 1) {
                        direction = Geometry.reverseFacing(units[links[layer][row][i]][18]);
                    }
                    else if (links[layer][row][i + 1] == row + 1) {
                        direction = units[links[layer][row][i]][18];
                    }
                    this.drawArrow(units[links[layer][row][i]][12] * mapInfo[0][4] - camera[0][0], units[links[layer][row][i]][13] * mapInfo[0][5] - camera[0][1], direction, 16711935);
                }
            }
        }
    }

    /**
     * Draws the cursor arrow when arrow[3] is 1, at (arrow[0]+arrow[4], arrow[1]+arrow[5])
     * pointing in direction arrow[2]; types 21 to 31 get a different colour from the rest, the
     * same range drawHud tests for its alert colour. Returns while GameBase reports halted.
     */
    public final void drawSelector(final int[] arrow, final int type) {
        if (GameBase.isHalted()) {
            return;
        }
        if (null != this.backGraphics && null != this.renderer) {
            if (arrow[3] == 1) {
                int color;
                if (type >= 21 && type <= 31) {
                    color = 16711680;
                }
                else {
                    color = 65526;
                }
                this.drawArrow(arrow[0] + arrow[4], arrow[1] + arrow[5], arrow[2], color);
            }
        }
    }

    /**
     * Draws a triangle in a 26x26 box: each row of outline holds three points (x0,y0,x1,y1,x2,y2)
     * for one direction, 0 pointing up with (12,0),(0,26),(24,26), 1 down, 2 left and 3 right. A
     * smaller triangle from inner is then drawn in colour 0 just inside it as a dark inner edge.
     * direction must be 0 to 3.
     */
    private void drawArrow(final int x, final int y, final int direction, final int color) {
        final int[][] outline = {{12, 0, 0, 26, 24, 26}, {0, 0, 12, 26, 24, 0}, {0, 12, 26, 0, 26, 24}, {0, 0, 0, 24, 26, 12}};
        this.backGraphics.setColor(color);
        this.backGraphics.drawLine(x + outline[direction][0], y + outline[direction][1], x + outline[direction][2], y + outline[direction][3]);
        this.backGraphics.drawLine(x + outline[direction][0], y + outline[direction][1], x + outline[direction][4], y + outline[direction][5]);
        this.backGraphics.drawLine(x + outline[direction][2], y + outline[direction][3], x + outline[direction][4], y + outline[direction][5]);
        final int[][] inner = {{12, 1, 1, 24, 22, 24}, {1, 1, 12, 24, 22, 1}, {1, 12, 24, 2, 24, 22}, {0, 1, 1, 22, 24, 12}};
        this.backGraphics.setColor(0);
        this.backGraphics.drawLine(x + inner[direction][0] + 1, y + inner[direction][1], x + inner[direction][2], y + inner[direction][3]);
        this.backGraphics.drawLine(x + inner[direction][0], y + inner[direction][1], x + inner[direction][4], y + inner[direction][5]);
        this.backGraphics.drawLine(x + inner[direction][2], y + inner[direction][3], x + inner[direction][4], y + inner[direction][5]);
    }

    /**
     * The same four triangle shapes at about half size (13x13) in one colour, without the inner
     * edge; drawSelectionList uses directions 0 and 1 for its up and down page arrows.
     */
    private void drawSmallArrow(final int x, final int y, final int direction, final int color) {
        final int[][] outline = {{5, 0, 0, 13, 10, 13}, {0, 0, 5, 13, 10, 0}, {0, 5, 13, 0, 13, 10}, {0, 0, 0, 10, 13, 5}};
        this.backGraphics.setColor(color);
        this.backGraphics.drawLine(x + outline[direction][0], y + outline[direction][1], x + outline[direction][2], y + outline[direction][3]);
        this.backGraphics.drawLine(x + outline[direction][0], y + outline[direction][1], x + outline[direction][4], y + outline[direction][5]);
        this.backGraphics.drawLine(x + outline[direction][2], y + outline[direction][3], x + outline[direction][4], y + outline[direction][5]);
    }

    /**
     * Draws units[index] through sheet map 12 with the given camera; unlike the guarded variants
     * it does not check renderer.
     */
    public final void drawUnitSprite(final Image[] images, final int[][] sheetMaps, final short[][] regions, final int index, final short[][] units, final short[][][] frames, final short[][][] animations, final short[][] camera) {
        this.drawFrameParts(images, sheetMaps[12], regions, frames, animations, units[index], camera, this.backGraphics);
    }

    /**
     * Same as drawUnitSprite but through sheet map 0.
     */
    public final void drawUnitSpriteAlt(final Image[] images, final int[][] sheetMaps, final short[][] regions, final int index, final short[][] units, final short[][][] frames, final short[][][] animations, final short[][] camera) {
        this.drawFrameParts(images, sheetMaps[0], regions, frames, animations, units[index], camera, this.backGraphics);
    }

    // drawList entries are {kind, index}
    public final void drawEntities(final Image[] images, final int[][] sheetMaps, final short[][] tankRegions, final short[][][] enemyRegionSets, final short[][] bulletRegions, final short[][] itemRegions, final short[][] buildingRegions, final short[][] tanks, final short[][] enemies, final short[][] bullets, final short[][] items, final short[][] buildings, final short[][] buildingParts, final short[][][] tankFrames, final short[][][] tankAnimations, final short[][][][] enemyFrameSets, final short[][][][] enemyAnimationSets, final short[][][] bulletFrames, final short[][][] bulletAnimations, final short[][][] itemFrames, final short[][][] itemAnimations, final short[][][] buildingFrames, final short[][][] buildingAnimations, final int[][] drawList, final short[][] camera) {
        if (drawList != null) {
            for (int i = 0; i < drawList.length; ++i) {
                switch (drawList[i][0]) {
                    case 0:
                        this.drawPlainUnit(images, sheetMaps, tankRegions, drawList[i][1], tanks, camera, tankFrames, tankAnimations);
                        break;
                    case 1:
                        this.drawUnitRegion(images, sheetMaps, enemyRegionSets, drawList[i][1], enemies, camera, enemyFrameSets, enemyAnimationSets);
                        break;
                    case 2:
                        this.drawUnitAt(images, sheetMaps, bulletRegions, drawList[i][1], bullets, bulletFrames, bulletAnimations, camera);
                        break;
                    case 3:
                        this.drawUnitByHealthHelper(images, sheetMaps, tankRegions, itemRegions, drawList[i][1], items, camera, tankFrames, tankAnimations, itemFrames, itemAnimations);
                        break;
                    case 4:
                        this.drawStructure(images, sheetMaps, buildingRegions, drawList[i][1], buildings, buildingParts, camera, buildingFrames, buildingAnimations);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Field 20 of the building picks its sheet map: 0 uses map 2, 1 uses map 3, any other value
     * map 0. The extra parts are drawn afterwards with the same sheet and tables, so they cover
     * the body.
     */
    private void drawStructure(final Image[] images, final int[][] sheetMaps, final short[][] regions, final int index, final short[][] buildings, final short[][] parts, final short[][] camera, final short[][][] frames, final short[][][] animations) {
        if (null != this.backGraphics && null != this.renderer) {
            int sheet = 0;
            if (buildings[index][20] == 0) {
                sheet = 2;
            }
            else if (buildings[index][20] == 1) {
                sheet = 3;
            }
            this.drawFrameParts(images, sheetMaps[sheet], regions, frames, animations, buildings[index], camera, this.backGraphics);
            if (parts != null) {
                for (int i = 0; i < parts.length; ++i) {
                    this.drawFrameParts(images, sheetMaps[sheet], regions, frames, animations, parts[i], camera, this.backGraphics);
                }
            }
        }
    }

    /**
     * Draws units[index] through sheet map 0 once renderer and backGraphics exist.
     */
    private void drawPlainUnit(final Image[] images, final int[][] sheetMaps, final short[][] regions, final int index, final short[][] units, final short[][] camera, final short[][][] frames, final short[][][] animations) {
        if (null != this.backGraphics && null != this.renderer) {
            this.drawFrameParts(images, sheetMaps[0], regions, frames, animations, units[index], camera, this.backGraphics);
        }
    }

    /**
     * A unit whose field 20 is 3 is drawn with the tank tables through sheet map 0; any other
     * value uses the alternate tables through sheet map 14.
     */
    private void drawUnitByHealthHelper(final Image[] images, final int[][] sheetMaps, final short[][] regions, final short[][] altRegions, final int index, final short[][] units, final short[][] camera, final short[][][] frames, final short[][][] animations, final short[][][] altFrames, final short[][][] altAnimations) {
        if (null != this.backGraphics && null != this.renderer) {
            if (units[index][20] == 3) {
                this.drawFrameParts(images, sheetMaps[0], regions, frames, animations, units[index], camera, this.backGraphics);
            }
            else {
                this.drawFrameParts(images, sheetMaps[14], altRegions, altFrames, altAnimations, units[index], camera, this.backGraphics);
            }
        }
    }

    /**
     * Same sheet map (12) as drawUnitSprite, but drawn only once renderer and backGraphics exist.
     */
    public final void drawUnitAt(final Image[] images, final int[][] sheetMaps, final short[][] regions, final int index, final short[][] units, final short[][][] frames, final short[][][] animations, final short[][] camera) {
        if (null != this.backGraphics && null != this.renderer) {
            this.drawFrameParts(images, sheetMaps[12], regions, frames, animations, units[index], camera, this.backGraphics);
        }
    }

    // the unit's type (field 23) selects its region, frame and animation set
    private void drawUnitRegion(final Image[] images, final int[][] sheetMaps, final short[][][] regionSets, final int index, final short[][] units, final short[][] camera, final short[][][][] frameSets, final short[][][][] animationSets) {
        // Every type shares sheet map 1; type must be a valid index into all three set arrays.
        if (null != this.backGraphics && null != this.renderer) {
            final short type = units[index][23];
            this.drawFrameParts(images, sheetMaps[1], regionSets[type], frameSets[type], animationSets[type], units[index], camera, this.backGraphics);
        }
    }

    /**
     * Field 18 chooses the layers: 5 draws the effect tables through sheet map 3 and then, because
     * 5 is neither 3 nor 4, also the body through sheet map 14 on top; 3 or 4 draw only the heavy
     * tables through sheet map 20; other values draw only the body.
     */
    public final void drawSpecialUnit(final Image[] images, final int[][] sheetMaps, final short[][] bodyRegions, final short[][] heavyRegions, final short[][] effectRegions, final int index, final short[][] units, final short[][][] bodyFrames, final short[][][] bodyAnimations, final short[][][] heavyFrames, final short[][][] heavyAnimations, final short[][][] effectFrames, final short[][][] effectAnimations, final short[][] camera) {
        if (null != this.backGraphics && null != this.renderer) {
            if (units[index][18] == 5) {
                this.drawFrameParts(images, sheetMaps[3], effectRegions, effectFrames, effectAnimations, units[index], camera, this.backGraphics);
            }
            if (units[index][18] == 4 || units[index][18] == 3) {
                this.drawFrameParts(images, sheetMaps[20], heavyRegions, heavyFrames, heavyAnimations, units[index], camera, this.backGraphics);
            }
            else {
                this.drawFrameParts(images, sheetMaps[14], bodyRegions, bodyFrames, bodyAnimations, units[index], camera, this.backGraphics);
            }
        }
    }

    /**
     * Field 18 up to 3 selects the small tables and sheet map 19, above 3 the large tables and
     * sheet map 20; callers that pass null large tables depend on field 18 staying at 3 or below.
     */
    public final void drawUnitByHealth(final Image[] images, final int[][] sheetMaps, final short[][] smallRegions, final short[][] largeRegions, final int index, final short[][] units, final short[][] camera, final short[][][] largeFrames, final short[][][] largeAnimations, final short[][][] smallFrames, final short[][][] smallAnimations) {
        if (null != this.backGraphics && null != this.renderer) {
            if (units[index][18] <= 3) {
                this.drawFrameParts(images, sheetMaps[19], smallRegions, smallFrames, smallAnimations, units[index], camera, this.backGraphics);
            }
            else {
                this.drawFrameParts(images, sheetMaps[20], largeRegions, largeFrames, largeAnimations, units[index], camera, this.backGraphics);
            }
        }
    }

    // advances the unit's animation timer (field 8) and returns the current frame of the animation
    private static int pickFrame(final short[][][] animations, final int animationIndex, final short[] unit) {
        final int animation = animationIndex;
        final int length = animations[animation].length;
        int total = 0;
        for (int i = 0; i < length; ++i) {
            total += animations[animation][i][0];
        }
        if (unit[8] > total) {
            // The byte cast keeps only the low 8 bits, so the timer holds totals of 0 to 127
            // unchanged; a zero or negative timer, as on first use, is reset to total so the cycle
            // starts at elapsed 0.
            unit[8] = (short)(byte)total;
        }
        if (unit[8] > 0) {
            --unit[8];
            if (unit[8] == 0) {
                unit[8] = (short)(byte)total;
            }
        }
        else {
            unit[8] = (short)(byte)total;
        }
        int elapsed = Geometry.abs(unit[8] - total);
        unit[1] = (short)elapsed;
        unit[2] = (short)total;
        int sum = 0;
        // Returns the first step whose running sum of durations exceeds elapsed.
        for (int i = 0; i < length; ++i) {
            sum += animations[animation][i][0];
            if (elapsed + 1 <= sum) {
                elapsed = i;
                break;
            }
        }
        return elapsed;
    }

    /**
     * A unit with field 11 set to -1 is skipped. Each part of the current frame is {region, dx,
     * dy, transform index}, placed at cell*24 + pixel offset + part offset + extra offset -
     * camera; with field 12 = 2, field 14 = 5, dx = -3, field 6 = 0 and camera x 30, x is
     * 48+5-3+0-30 = 20.
     */
    private void drawFrameParts(final Image[] images, final int[] sheetMap, final short[][] regions, final short[][][] frames, final short[][][] animations, final short[] unit, final short[][] camera, final Graphics graphics) {
        if (unit[11] == -1) {
            return;
        }
        short cameraX;
        short cameraY;
        if (camera == null) {
            cameraX = 0;
            cameraY = 0;
        }
        else {
            cameraX = camera[0][0];
            cameraY = camera[0][1];
        }
        // pickFrame advances the unit's timer on each call, so a unit drawn twice in one tick
        // animates twice as fast.
        final int frame = pickFrame(animations, unit[5], unit);
        for (int i = 0; i < frames[animations[unit[5]][frame][1]].length; ++i) {
            // Cell size is fixed at 24 here, whereas drawUnitMarkers and drawUnitBars scale by the
            // tile size in mapInfo.
            drawRegionSprite(images, sheetMap, regions, frames[animations[unit[5]][frame][1]][i][0], Geometry.transforms[frames[animations[unit[5]][frame][1]][i][3]], unit[12] * 24 + unit[14] + frames[animations[unit[5]][frame][1]][i][1] - cameraX + unit[6], unit[13] * 24 + unit[15] + frames[animations[unit[5]][frame][1]][i][2] - cameraY + unit[7], 20, graphics);
        }
    }

    /**
     * mode 0 draws through sheet map 14, mode 1 through sheet map 3; other values draw nothing.
     */
    public final void drawUnitMode(final Image[] images, final int[][] sheetMaps, final short[][] regions, final int index, final short[][] units, final short[][][] frames, final short[][][] animations, final short[][] camera, final int mode) {
        if (null != this.backGraphics && null != this.renderer) {
            if (mode == 0) {
                this.drawFrameParts(images, sheetMaps[14], regions, frames, animations, units[index], camera, this.backGraphics);
            }
            else if (mode == 1) {
                this.drawFrameParts(images, sheetMaps[3], regions, frames, animations, units[index], camera, this.backGraphics);
            }
        }
    }

    /**
     * logoState[0] is a frame counter: up to 10 the lower image is revealed left to right through
     * a clip logoState[0]*10 px wide, from 11 to 19 both images are shown, and from 20 images[2]
     * is drawn centred. The two images are stacked with a 10 px gap and centred vertically; with
     * heights 40 and 20 the top one sits at (320-70)/2 = 125 and the lower one at 175. Returns
     * while GameBase reports suspended.
     */
    public final void drawLogo(final Image[] images, final byte[] logoState) {
        if (GameBase.isSuspended()) {
            return;
        }
        if (null == this.backGraphics) {
            return;
        }
        fillScreen(16777215, this.backGraphics);
        if (logoState[0] < 20) {
            if (logoState[0] <= 10) {
                // The clip starts at the lower image's left edge and takes its height from
                // images[0].
                this.backGraphics.setClip(120 - (images[1].getWidth() >> 1), 0 + (320 - images[0].getHeight() - images[1].getHeight() - 10 >> 1) + images[0].getHeight() + 10, logoState[0] * 10, images[0].getHeight());
                this.backGraphics.drawImage(images[1], 120, 0 + (320 - images[0].getHeight() - images[1].getHeight() - 10 >> 1) + images[0].getHeight() + 10, 17);
            }
            else {
                // The shift binds after the addition, so this is the same centred top position
                // used to offset images[1].
                this.backGraphics.drawImage(images[0], 120, 0 + (320 - images[0].getHeight() - images[1].getHeight() - 10) >> 1, 17);
                this.backGraphics.drawImage(images[1], 120, 0 + (320 - images[0].getHeight() - images[1].getHeight() - 10 >> 1) + images[0].getHeight() + 10, 17);
            }
        }
        else {
            // Anchor 3 (VCENTER|HCENTER) centres the image on (120,160).
            this.backGraphics.drawImage(images[2], 120, 160, 3);
        }
        // restore the full-screen clip
        this.backGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Black screen with the prompt centred and yes/no softkey labels at the bottom corners; draws
     * nothing until renderer and backGraphics exist.
     */
    public final void drawSoundPrompt() {
        if (null != this.backGraphics && null != this.renderer) {
            fillScreen(0, this.backGraphics);
            this.backGraphics.setColor(16777215);
            this.backGraphics.setColor(16777215);
            this.backGraphics.drawString("Включить звук?", 120, 160, 17);
            this.backGraphics.drawString("Да", 3, 298, 0);
            this.backGraphics.drawString("Нет", 217, 298, 0);
        }
    }

    /**
     * The menu units are drawn first as a backdrop through sheet map 17; the page selected by
     * menu[2] is drawn only when menu[4] is 1. Page 0 shows the current item, 2 and 4 the paged
     * list in layouts 0 and 1, 3 the music screen; pages 2 to 4 clear the screen first, covering
     * the backdrop, and page 1 adds nothing.
     */
    public final void drawMainMenu(final Image[] images, final int[][] sheetMaps, final short[][] menuRegions, final short[][] largeRegions, final short[][] smallRegions, final short[][] menuUnits, final short[][] listUnits, final short[][][] menuFrames, final short[][][] menuAnimations, final short[][][] largeFrames, final short[][][] largeAnimations, final short[][][] smallFrames, final short[][][] smallAnimations, final byte[] menu, final int volume, final int choice, final String[][] pages, final int[][] pageUnits) {
        if (null != this.backGraphics && null != this.renderer) {
            fillScreen(0, this.backGraphics);
            for (int i = 0; i < menuUnits.length; ++i) {
                this.drawFrameParts(images, sheetMaps[17], menuRegions, menuFrames, menuAnimations, menuUnits[i], (short[][])null, this.backGraphics);
            }
            if (menu[4] == 1) {
                switch (menu[2]) {
                    case 0: {
                        final int[] itemPos = {86, 296};
                        final String[] items = {"Играть", "Помощь", "Плохо! Вы попали на космический корабль,он доставит вас в начало, чтобы спастись заплатите 50 монет.", "О игре", "Выход"};
                        this.backGraphics.setColor(16777215);
                        // menu[0] is 1-based, so values 1 to 5 pick the five labels; the text is
                        // centred at x 118 (86+32).
                        this.backGraphics.drawString(items[menu[0] - 1], itemPos[0] + 32, itemPos[1], 17);
                        return;
                    }
                    case 2:
                        fillScreen(1385038, this.backGraphics);
                        this.drawSelectionList(images, sheetMaps, largeRegions, smallRegions, listUnits, largeFrames, largeAnimations, smallFrames, smallAnimations, pages, menu, pageUnits, 0);
                        return;
                    case 3:
                        fillScreen(1385038, this.backGraphics);
                        this.drawMusicScreen(volume, choice, menu);
                        return;
                    case 4:
                        fillScreen(1385038, this.backGraphics);
                        this.drawSelectionList(images, sheetMaps, largeRegions, smallRegions, listUnits, largeFrames, largeAnimations, smallFrames, smallAnimations, pages, menu, pageUnits, 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The player's tank and decoration units are drawn first; selection[0] -1 stops there, 0 lists
     * price icons with amounts, and 1 shows an upgrade of stat selection[3] (0 to 2, named by
     * statNames) for tank selection[2]. status 1 and -1 select alternative texts and greyed costs;
     * other values show the numeric change.
     */
    public final void drawUpgradeScreen(final Image[] images, final int[][] sheetMaps, final short[][] tankRegions, final short[][] smallRegions, final short[][] decorRegions, final short[][][] tankFrames, final short[][][] tankAnimations, final short[][][] smallFrames, final short[][][] smallAnimations, final short[][][] decorFrames, final short[][][] decorAnimations, final short[][] tanks, final short[][] prices, final short[][] statIcons, final short[][] priceIcons, final short[][] decorUnits, final short[][][][] upgradePrices, final byte[][] upgradeLevels, final short[][][] statValues, final int[] scroll, final int status, final short[] selection, final String[][] upgradeTexts) {
        if (null != this.backGraphics && null != this.renderer) {
            final String[] statNames = {"Жизнь", "Сила", "Стунт"};
            fillScreen(986895, this.backGraphics);
            this.drawFrameParts(images, sheetMaps[0], tankRegions, tankFrames, tankAnimations, tanks[0], (short[][])null, this.backGraphics);
            for (int i = 0; i < decorUnits.length; ++i) {
                this.drawFrameParts(images, sheetMaps[18], decorRegions, decorFrames, decorAnimations, decorUnits[i], (short[][])null, this.backGraphics);
            }
            this.backGraphics.setColor(16777215);
            this.backGraphics.setColor(65535);
            switch (selection[0]) {
                case -1:
                    return;
                case 0:
                    this.backGraphics.setColor(16777215);
                    for (int i = 0; i < priceIcons.length; ++i) {
                        this.drawUnitByHealth(images, sheetMaps, smallRegions, (short[][])null, i, priceIcons, (short[][])null, (short[][][])null, (short[][][])null, smallFrames, smallAnimations);
                        this.backGraphics.drawString(new StringBuffer().append("").append(prices[0][i]).toString(), priceIcons[i][14] + 28, priceIcons[i][15] - 20, 20);
                    }
                    this.backGraphics.setColor(16777215);
                    this.backGraphics.drawString("5- далее", 3, 298, 0);
                    this.backGraphics.drawString("Назад", 197, 298, 0);
                    return;
                case 1: {
                    this.backGraphics.setColor(1385038);
                    this.backGraphics.fillRect(0, 0, 240, 290);
                    this.backGraphics.setColor(1007774);
                    this.backGraphics.drawRect(0, 0, 239, 290);
                    this.backGraphics.setColor(16777215);
                    final int[] textPos = {20, 10};
                    if (status == 1) {
                        this.drawWrappedText("Извините: ", textPos[0], textPos[1], 200, 132, 10, 0, scroll);
                        this.backGraphics.setColor(16777215);
                        this.backGraphics.drawString("Настройка", 3, 298, 0);
                        this.backGraphics.drawString("Назад", 197, 298, 0);
                    }
                    else if (status == -1) {
                        this.drawWrappedText("У вас есть возможность превратиться.", textPos[0], textPos[1], 200, 132, 10, 0, scroll);
                        this.backGraphics.setColor(16777215);
                        this.backGraphics.drawString("Назад", 197, 298, 0);
                    }
                    else {
                        // current and next read the stat table at the current upgrade level and
                        // one above, so this branch needs a level+1 entry; level 0 with values
                        // {100, 120, ...} prints "name:100->120".
                        final short current = statValues[selection[2]][selection[3]][upgradeLevels[selection[2]][selection[3]]];
                        final short next = statValues[selection[2]][selection[3]][upgradeLevels[selection[2]][selection[3]] + 1];
                        // Stat 2 shows the level's text from upgradeTexts instead of numbers.
                        if (selection[3] == 2) {
                            this.drawWrappedText(upgradeTexts[selection[2]][upgradeLevels[selection[2]][selection[3]]], textPos[0], textPos[1], 200, 132, 10, 0, scroll);
                        }
                        else {
                            this.backGraphics.drawString(new StringBuffer().append(statNames[selection[3]]).append(":").append(current).append("->").append(next).toString(), 120, 120, 17);
                        }
                        this.backGraphics.setColor(16777215);
                        this.backGraphics.drawString("5- далее", 3, 298, 0);
                        this.backGraphics.drawString("Назад", 197, 298, 0);
                    }
                    // One cost per icon: icon i shows upgradePrices[tank][stat][level][i], greyed
                    // when status is 1 and replaced by "---" when status is -1.
                    for (int i = 0; i < statIcons.length; ++i) {
                        this.drawUnitByHealth(images, sheetMaps, smallRegions, (short[][])null, i, statIcons, (short[][])null, (short[][][])null, (short[][][])null, smallFrames, smallAnimations);
                        String label;
                        if (status == -1) {
                            this.backGraphics.setColor(8421504);
                            label = "---";
                        }
                        else if (status == 1) {
                            this.backGraphics.setColor(8421504);
                            label = new StringBuffer().append("").append(upgradePrices[selection[2]][selection[3]][upgradeLevels[selection[2]][selection[3]]][i]).toString();
                        }
                        else {
                            this.backGraphics.setColor(16777215);
                            label = new StringBuffer().append("").append(upgradePrices[selection[2]][selection[3]][upgradeLevels[selection[2]][selection[3]]][i]).toString();
                        }
                        this.backGraphics.drawString(label, statIcons[i][14] + 24, statIcons[i][15] - 18, 20);
                    }
                    this.backGraphics.drawString("Звезды", 120, 160, 17);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * messageIndex -1 draws nothing. The 170x122 box at (35,80) gets three one-pixel frame rings
     * from outside in, then its fill. Indexes up to 9 also draw icon 0 and start the text lower (y
     * 105, 75 px tall); higher indexes have no icon and use y 85, 95 px tall, so both text areas
     * end at y 180.
     */
    public final void drawMessageBox(final Image[] images, final int[][] sheetMaps, final short[][] largeRegions, final short[][] smallRegions, final short[][] icons, final short[][][] largeFrames, final short[][][] largeAnimations, final short[][][] smallFrames, final short[][][] smallAnimations, final int messageIndex, final String text, final byte[] flags, final int[] scroll) {
        if (null != this.backGraphics && null != this.renderer) {
            if (messageIndex != -1) {
                final int[] box = {35, 80, 170, 122};
                this.backGraphics.setColor(6052185);
                this.backGraphics.fillRect(box[0] - 3, box[1] - 3, box[2] + 6, box[3] + 6);
                this.backGraphics.setColor(16316664);
                this.backGraphics.fillRect(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4);
                this.backGraphics.setColor(9079177);
                this.backGraphics.fillRect(box[0] - 1, box[1] - 1, box[2] + 2, box[3] + 2);
                this.backGraphics.setColor(1385038);
                this.backGraphics.fillRect(box[0], box[1], box[2], box[3]);
                if (messageIndex <= 9) {
                    this.drawUnitByHealth(images, sheetMaps, smallRegions, largeRegions, 0, icons, (short[][])null, largeFrames, largeAnimations, smallFrames, smallAnimations);
                }
                final int[] textPos = {41, 105};
                int textHeight = 75;
                if (messageIndex > 9) {
                    textPos[1] = 85;
                    textHeight = 95;
                }
                this.backGraphics.setColor(16777215);
                this.drawWrappedText(text, textPos[0], textPos[1], 160, textHeight, 8, 0, scroll);
                // The continue prompt appears once flags[2] reaches flags[12].
                if (flags[2] == flags[12]) {
                    this.backGraphics.drawString("0 - Далее", 120, 180, 17);
                }
            }
        }
    }

    /**
     * Rounded 220x6 bar at (10,230): filled = 220*value/max with negative values drawn as 0, so 50
     * of 200 fills 55 px. max must not be 0.
     */
    public final void drawProgressBar(final int value, final int max) {
        final int[] pos = {10, 230};
        final int[] size = {220, 6};
        final int[] colors = {14163968, 15784211};
        this.backGraphics.setColor(0);
        this.backGraphics.fillRoundRect(pos[0] - 1, pos[1] - 1, size[0] + 2, size[1] + 2, 5, 10);
        this.backGraphics.setColor(colors[0]);
        this.backGraphics.fillRoundRect(pos[0], pos[1], size[0], size[1], 5, 10);
        this.backGraphics.setColor(colors[1]);
        final int filled = size[0] * (value < 0 ? 0 : value) / max;
        this.backGraphics.fillRoundRect(pos[0], pos[1], filled, size[1], 5, 10);
        // While at least 10 px remain unfilled and more than 5 px are filled, a plain rectangle
        // from x+10 to the end of the fill squares off its rounded right end.
        if (size[0] - filled >= 10 && filled > 5) {
            this.backGraphics.fillRect(pos[0] + 10, pos[1], filled - 10, size[1]);
        }
        this.backGraphics.setColor(0);
        // Nine tick marks 22 px apart divide the bar into ten segments.
        for (int i = 1; i < 10; ++i) {
            this.backGraphics.drawLine(pos[0] + i * 22, pos[1], pos[0] + i * 22, pos[1] + 3);
        }
    }

    /**
     * Each queued entry is a byte record: [0] unit index, [1] and [2] the maximum as
     * [1]+([2]-1)*100, [4] and [5] the current value in the same form. Entries are copied into a
     * buffer sized from the head entry, so each must be at least that long.
     */
    public final void drawUnitBars(final Messenger queue, final short[][] units, final byte[][] mapInfo, final short[][] camera) {
        if (null != this.backGraphics && null != this.renderer) {
            if (queue.size != 0) {
                final byte[] entry = new byte[queue.peek().length];
                for (int i = 0; i < queue.size; ++i) {
                    System.arraycopy(queue.get(i), 0, entry, 0, entry.length);
                    final byte unitIndex = entry[0];
                    byte level;
                    int width;
                    int filled;
                    // A maximum below 100 gives a bar of maximum*10/16 px filled by
                    // (entry[4]%100)*10/16, with entry[5] as colour level; maximum 80 and current
                    // 40 give a 50 px bar with 25 filled. Larger maxima use a fixed 62 px bar at
                    // level 1: maximum 250 (50,3) and current 125 (25,2) give 125*1000/250/16 = 31
                    // px.
                    if (entry[1] + (entry[2] - 1) * 100 < 100) {
                        final byte maximum = entry[1];
                        final int current = entry[4] % 100;
                        level = entry[5];
                        width = maximum * 10 / 16;
                        filled = current * 10 / 16;
                    }
                    else {
                        final int current = entry[4] + (entry[5] - 1) * 100;
                        level = 1;
                        width = 62;
                        filled = current * 1000 / (entry[1] + (entry[2] - 1) * 100) / 16;
                    }
                    final int unitX = units[unitIndex][12] * mapInfo[0][4] + units[unitIndex][14];
                    final int unitY = units[unitIndex][13] * mapInfo[0][5] + units[unitIndex][15];
                    // The bar is centred over the unit's tile and placed 36 px above it; if that
                    // would fall within one tile height of the view's top, it is moved to 5 px
                    // below the unit's position instead.
                    final int barX = unitX + mapInfo[0][4] / 2 - width / 2;
                    int barY = unitY - 36;
                    final int[] colors = {14163968, 16308256, 63488, 15229160, 51448};
                    if (barY - camera[0][1] <= mapInfo[0][5]) {
                        barY = units[unitIndex][13] * mapInfo[0][5] + units[unitIndex][15] + 5;
                    }
                    // Level 1 draws on colour 0; a level n above 1 fills colour n over colour n-1,
                    // so level must stay between 1 and 4 to index the five colours.
                    if (level == 1) {
                        this.backGraphics.setColor(colors[0]);
                        this.backGraphics.fillRect(barX - camera[0][0], barY - camera[0][1], width, 3);
                    }
                    else {
                        this.backGraphics.setColor(colors[level - 1]);
                        this.backGraphics.fillRect(barX - camera[0][0], barY - camera[0][1], width, 3);
                    }
                    this.backGraphics.setColor(colors[level]);
                    this.backGraphics.fillRect(barX - camera[0][0], barY - camera[0][1], filled, 3);
                    this.backGraphics.setColor(0);
                    this.backGraphics.drawRect(barX - camera[0][0], barY - camera[0][1], width, 3);
                }
            }
        }
    }

    /**
     * Repaints the 240x80 panel below the map: a moving grid, a framed health bar, a framed energy
     * bar, icon units through sheet map 16, the health numbers, and optional alert, message and
     * timer overlays.
     */
    public final void drawHud(final short[][] units, final int index, final short[][][] statTables, final byte[][] levels, final int blink, final short[][] energy, final int[] timer, final int[] alerts, final Image[] images, final int[][] sheetMaps, final short[][] icons, final short[][] iconRegions, final short[][][] iconFrames, final short[][][] iconAnimations) {
        this.backGraphics.setColor(1385038);
        this.backGraphics.fillRect(0, 240, 240, 80);
        this.drawGrid(240, 80, 20, 20, 0, 240);
        final int[] healthBar = {107, 255, 140, 10};
        this.backGraphics.setColor(16777215);
        this.backGraphics.setColor(6052185);
        this.backGraphics.fillRect(healthBar[0] - 3, healthBar[1] - 3, healthBar[2] + 6, healthBar[3] + 6);
        this.backGraphics.setColor(16316664);
        this.backGraphics.fillRect(healthBar[0] - 2, healthBar[1] - 2, healthBar[2] + 4, healthBar[3] + 4);
        this.backGraphics.setColor(9079177);
        this.backGraphics.fillRect(healthBar[0] - 1, healthBar[1] - 1, healthBar[2] + 2, healthBar[3] + 2);
        this.backGraphics.setColor(9905702);
        this.backGraphics.fillRect(healthBar[0], healthBar[1], healthBar[2], healthBar[3]);
        this.backGraphics.setColor(16725578);
        // Health fill = 140*hp/max, capped at 140 px; hp is units[index][25] and max comes from
        // statTables for the unit's type (field 23) at its level of stat 0. Health 30 of 60 fills
        // 70 px.
        this.backGraphics.fillRect(healthBar[0], healthBar[1],
                healthBar[2] * units[index][25] / statTables[units[index][23]][0][levels[units[index][23]][0]] > healthBar[2] ? healthBar[2]
                : healthBar[2] * units[index][25] / statTables[units[index][23]][0][levels[units[index][23]][0]], healthBar[3]);
        final int[] glow = {16, 132, 30, 255};
        final int[] energyBar = {117, 270, 123, 10};
        this.backGraphics.setColor(16777215);
        this.backGraphics.setColor(6052185);
        this.backGraphics.fillRect(energyBar[0] - 3, energyBar[1] - 3, energyBar[2] + 6, energyBar[3] + 6);
        this.backGraphics.setColor(16316664);
        this.backGraphics.fillRect(energyBar[0] - 2, energyBar[1] - 2, energyBar[2] + 4, energyBar[3] + 4);
        this.backGraphics.setColor(9079177);
        this.backGraphics.fillRect(energyBar[0] - 1, energyBar[1] - 1, energyBar[2] + 2, energyBar[3] + 2);
        this.backGraphics.setColor(2387994);
        this.backGraphics.fillRect(energyBar[0], energyBar[1], energyBar[2], energyBar[3]);
        // A full energy bar pulses: blink 0 to 9 raises the colour from (16,132,0) to (25,249,0),
        // and from 10 upward lowers it starting at (29,242,0); a partial bar uses a fixed colour
        // and a width of 123*current/max.
        if (energy[index][4] == energy[index][0]) {
            if (blink <= 9) {
                this.backGraphics.setColor(glow[0] + 1 * blink, glow[1] + 13 * blink, 0);
            }
            else {
                this.backGraphics.setColor(glow[2] - 1 * (blink - 9), glow[3] - 13 * (blink - 9), 0);
            }
            this.backGraphics.fillRect(energyBar[0], energyBar[1], energyBar[2] * energy[index][4] / Geometry.abs(energy[index][0]), energyBar[3]);
        }
        else {
            this.backGraphics.setColor(2031360);
            this.backGraphics.fillRect(energyBar[0], energyBar[1], energyBar[2] * energy[index][4] / energy[index][0], energyBar[3]);
        }
        for (int i = 0; i < icons.length; ++i) {
            this.drawFrameParts(images, sheetMaps[16], iconRegions, iconFrames, iconAnimations, icons[i], (short[][])null, this.backGraphics);
        }
        this.backGraphics.setColor(16241679);
        this.backGraphics.drawLine(191, 255, 187, 263);
        this.backGraphics.drawLine(190, 255, 186, 263);
        // The current value is right-aligned at x 180 (anchor 24, TOP|RIGHT) and the maximum
        // left-aligned at x 200, with the two short lines between them forming a slash.
        this.backGraphics.drawString(new StringBuffer().append("").append(units[index][25]).toString(), 180, 250, 24);
        this.backGraphics.drawString(new StringBuffer().append("").append(statTables[units[index][23]][0][levels[units[index][23]][0]]).toString(), 200, 250, 20);
        // alerts[0] is shown as alerts[0]/10+1, so 25 shows 3 and 1 to 9 show 1; the text colour
        // depends on whether the first value of the game's current tile row is between 21 and 31.
        if (alerts[0] != 0) {
            final int[] alertPos = {9, 180};
            this.levelData = this.game.getTiles();
            this.levelIndex = this.game.getLives();
            if (this.levelData[this.levelIndex][0] >= 21 && this.levelData[this.levelIndex][0] <= 31) {
                this.backGraphics.setColor(15);
            }
            else {
                this.backGraphics.setColor(65526);
            }
            this.backGraphics.drawString(new StringBuffer().append(alerts[0] / 10 + 1).append("Сбросить?").toString(), 120, alertPos[1], 17);
        }
        if (alerts[1] != 0) {
            drawOutlinedText(this.backGraphics, "Плохо! Вы захватили корабль. Вам не хватает золота чтобы оплатить стоимость корабля,он доставит вас вначало", 105, 50, 16777215, 16711680);
            drawOutlinedText(this.backGraphics, " Регион: ", 130, 50, 16777215, 16711680);
        }
        // When timer[1] is non-zero, the top-right corner is blanked and timer[0] drawn as three
        // digits.
        if (timer[1] != 0) {
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(202, 1, 37, 20);
            this.drawNumber(timer[0], 207, 20);
        }
    }

    /**
     * Draws value zero-padded to three digits, 9 px per digit, with anchor 36 (BOTTOM|LEFT);
     * negatives show as 000 and values above 999 get no padding. For 45 one "0" is drawn at x,
     * then 4 at x+9 and 5 at x+18.
     */
    private void drawNumber(int value, final int x, final int y) {
        if (null != this.backGraphics && null != this.renderer) {
            if (value < 0) {
                value = 0;
            }
            int rest = value;
            final int[] digits = new int[new Integer(value).toString().length()];
            int padding = 0;
            this.backGraphics.setColor(16777215);
            for (int i = 0; i < 3 - digits.length; ++i) {
                this.backGraphics.drawString("0", x + padding * 9, y, 36);
                ++padding;
            }
            for (int i = 0; i < digits.length; ++i) {
                int divisor = 1;
                for (int k = 0; k < digits.length - i - 1; ++k) {
                    divisor *= 10;
                }
                // Each digit is the quotient by the next power of ten; rest is taken from value
                // rather than the previous rest, which leaves the same lower digits.
                digits[i] = rest / divisor;
                rest = value % divisor;
                this.backGraphics.drawString(new StringBuffer().append("").append(digits[i]).toString(), x + padding * 9 + i * 9, y, 36);
            }
        }
    }

    /**
     * menuIndex 0 shows the menu page chosen by menu[2] (0 the item list, 2 the paged list, 3 the
     * music screen); menuIndex 1 shows the task text for selectedIndex and a status line with the
     * 1-based part, the 1-based stage and the number of stages in the current part.
     */
    public final void drawMissionScreen(final Image[] images, final int[][] sheetMaps, final short[][] largeRegions, final short[][] smallRegions, final short[][] listUnits, final byte[] menu, final short[][][] largeFrames, final short[][][] largeAnimations, final short[][][] smallFrames, final short[][][] smallAnimations, final int menuIndex, final int volume, final int choice, final String[][] pages, final short[][] progress, final byte[][] stages, final byte stage, final int[][] pageUnits, final String[] tasks, final int selectedIndex, final int[] scroll) {
        if (null != this.backGraphics && null != this.renderer) {
            fillScreen(1385038, this.backGraphics);
            this.drawGrid(240, 320, 20, 20, 0, 0);
            final int[] offset = {60, -23};
            final String[] items = {"Часть ", "Помощь", "Плохо! Вы попали на космический корабль,он доставит вас в начало, чтобы спастись заплатите 50 монет.", "В меню"};
            if (menuIndex == 0) {
                switch (menu[2]) {
                    case 0:
                        // Four items 25 px apart from y 52; menu[0] is 1-based and its item is
                        // highlighted.
                        for (int i = 0; i < 4; ++i) {
                            int color;
                            if (menu[0] == i + 1) {
                                color = 16760832;
                            }
                            else {
                                color = 9474193;
                            }
                            this.backGraphics.setColor(color);
                            this.backGraphics.drawString(items[i], 120, 75 + i * 25 + offset[1], 17);
                        }
                        this.backGraphics.setColor(16777215);
                        this.backGraphics.drawString("Выбрать", 3, 298, 0);
                        this.backGraphics.drawString("Назад", 197, 298, 0);
                        return;
                    case 2:
                        this.drawSelectionList(images, sheetMaps, largeRegions, smallRegions, listUnits, largeFrames, largeAnimations, smallFrames, smallAnimations, pages, menu, pageUnits, 0);
                        return;
                    case 3:
                        this.drawMusicScreen(volume, choice, menu);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menuIndex == 1) {
                final int[] textPos = {12, 85};
                this.backGraphics.setColor(16777215);
                this.backGraphics.drawString("Задачи", 120, 10, 17);
                // Both wrapped texts share scroll, so when both overflow their boxes scroll[1]
                // advances twice per frame.
                this.drawWrappedText(tasks[selectedIndex], textPos[0], textPos[1], 220, 66, 11, 0, scroll);
                this.drawWrappedText(new StringBuffer()
                        .append("Золотые запасы вы не можете позволить себе дополнительные расходы.")
                        .append(progress[0][0] + 1)
                        .append("Нужно добраться до конца пути. ")
                        .append(stage + 1).append("(").append(stages[progress[0][0]].length).append(")")
                        .append("Местный").toString(), textPos[0], textPos[1] + 60, 220, 66, 11, 0, scroll);
                this.backGraphics.setColor(16777215);
                this.backGraphics.drawString("Назад", 197, 298, 0);
            }
        }
    }

    // moving background grid; gridPhase scrolls the lines every call
    private void drawGrid(final int width, final int height, final int stepX, final int stepY, final int originX, final int originY) {
        for (int i = 1; i <= width / stepX; ++i) {
            this.backGraphics.setColor(799596);
            this.backGraphics.drawLine(i * stepX - this.gridPhase / 2, originY, i * stepX - this.gridPhase / 2, originY + height);
        }
        for (int i = 1; i <= height / stepY; ++i) {
            this.backGraphics.setColor(1394557);
            this.backGraphics.drawLine(originX, i * stepY + originY - this.gridPhase / 2, originX + width, i * stepY + originY - this.gridPhase / 2);
        }
        if (this.gridPhase <= 0) {
            this.gridPhase = 36;
            return;
        }
        this.gridPhase -= 4;
    }

    /**
     * category picks the product group (0, 1, 2, or 3 and 4 together); stage 0 shows two choices
     * with a highlight box and stage 1 the details of the choice in cursor. Texts come from
     * messages, some offset by the game's current choice.
     */
    public final void drawShopScreen(final int[] scroll, final int cursor, final int category, final int stage) {
        this.backGraphics.setColor(1385038);
        this.backGraphics.fillRect(0, 0, 240, 320);
        this.drawGrid(240, 320, 20, 20, 0, 0);
        final int[] box = {3, 10, 0, 0};
        this.backGraphics.setColor(16777215);
        final int[] textPos = {30, 74};
        // cursor 1 boxes the upper choice at (58,68), cursor -1 the lower one at (58,134), both
        // 125x30; any other cursor leaves a zero-size box.
        if (cursor == 1) {
            box[0] = -28;
            box[1] = -6;
            box[2] = 125;
            box[3] = 30;
        }
        else if (cursor == -1) {
            box[0] = -28;
            box[1] = 60;
            box[2] = 125;
            box[3] = 30;
        }
        this.selectedItem = this.game.currentChoice();
        switch (category) {
            case 0:
                this.backGraphics.setColor(65535);
                if (stage == 0) {
                    this.backGraphics.drawString("Открыть текущие сцены", 120, textPos[1], 17);
                    this.backGraphics.drawString("Открыть все сцены", 120, textPos[1] + 66, 17);
                    this.backGraphics.drawRect(textPos[0] - box[0], textPos[1] + box[1], box[2], box[3]);
                    break;
                }
                if (stage == 1 && cursor == 1) {
                    // With selectedItem 0 this shows entries 1 and 6; the offset steps through
                    // each group of entries in the same order.
                    this.backGraphics.drawString(this.messages[this.selectedItem + 1], 120, textPos[1], 17);
                    this.backGraphics.drawString(this.messages[this.selectedItem + 6], 120, textPos[1] + 22, 17);
                    this.backGraphics.drawString(this.messages[18], 120, textPos[1] + 44, 17);
                    this.drawWrappedText(this.messages[37], textPos[0] - 30 + 22, textPos[1] + 44, 200, 132, 10, 0, scroll);
                    break;
                }
                if (stage == 1 && cursor == -1) {
                    this.backGraphics.drawString(this.messages[12], 120, textPos[1] - 22, 17);
                    this.backGraphics.drawString(this.messages[13], 120, textPos[1], 17);
                    this.backGraphics.drawString(this.messages[14], 120, textPos[1] + 22, 17);
                    this.backGraphics.drawString(this.messages[19], 120, textPos[1] + 44, 17);
                    this.drawWrappedText(this.messages[37], textPos[0] - 30 + 22, textPos[1] + 44, 200, 132, 10, 0, scroll);
                }
                break;
            case 1:
                if (stage == 0) {
                    this.backGraphics.setColor(65535);
                    this.backGraphics.drawString("Открыть танк", 120, textPos[1], 17);
                    this.backGraphics.drawString("Открыть всех", 120, textPos[1] + 66, 17);
                    this.backGraphics.drawRect(textPos[0] - box[0], textPos[1] + box[1], box[2], box[3]);
                    break;
                }
                if (stage == 1 && cursor == 1) {
                    this.backGraphics.drawString(this.messages[this.selectedItem + 31], 120, textPos[1] - 12, 17);
                    this.backGraphics.drawString(this.messages[17], 120, textPos[1] - 10 + 22, 17);
                    this.drawWrappedText(this.messages[37], textPos[0] - 30 + 22, textPos[1] - 10 + 22, 200, 132, 10, 0, scroll);
                    break;
                }
                if (stage == 1 && cursor == -1) {
                    this.backGraphics.drawString(this.messages[15], 120, textPos[1] - 22, 17);
                    this.backGraphics.drawString(this.messages[16], 120, textPos[1], 17);
                    this.backGraphics.drawString(this.messages[19], 120, textPos[1] + 22, 17);
                    this.drawWrappedText(this.messages[37], textPos[0] - 30 + 22, textPos[1] + 22, 200, 132, 10, 0, scroll);
                }
                break;
            // Category 2 ignores stage and cursor and shows entry selectedItem+21 above a fixed
            // price line.
            case 2:
                this.backGraphics.setColor(65535);
                this.drawWrappedText(this.messages[this.selectedItem + 21], textPos[0] - 30 + 22, textPos[1] - 66, 200, 132, 10, 0, scroll);
                this.backGraphics.drawString(this.messages[19], 120, textPos[1] + 44, 17);
                this.drawWrappedText(this.messages[37], textPos[0] - 30 + 22, textPos[1] + 44, 200, 132, 10, 0, scroll);
                break;
            case 3:
            case 4:
                if (stage == 0) {
                    this.backGraphics.setColor(65535);
                    this.backGraphics.drawString("Много материала", 120, textPos[1], 17);
                    this.backGraphics.drawString("Купить не много", 120, textPos[1] + 66, 17);
                    this.backGraphics.drawRect(textPos[0] - box[0], textPos[1] + box[1], box[2], box[3]);
                    break;
                }
                if (stage == 1 && cursor == 1) {
                    this.backGraphics.drawString(this.messages[27], 120, textPos[1] - 12, 17);
                    this.backGraphics.drawString(this.messages[17], 120, textPos[1] - 10 + 22, 17);
                    this.drawWrappedText(this.messages[37], textPos[0] - 30 + 22, textPos[1] - 10 + 22, 200, 132, 10, 0, scroll);
                    break;
                }
                if (stage == 1 && cursor == -1) {
                    this.backGraphics.drawString(this.messages[28], 120, textPos[1] - 22, 17);
                    this.backGraphics.drawString(this.messages[29], 120, textPos[1], 17);
                    this.backGraphics.drawString(this.messages[30], 120, textPos[1] + 22, 17);
                    this.backGraphics.drawString(this.messages[18], 120, textPos[1] + 44, 17);
                    this.drawWrappedText(this.messages[37], textPos[0] - 30 + 22, textPos[1] + 44, 200, 132, 10, 0, scroll);
                }
                break;
            default:
                break;
        }
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString("Настройка", 3, 298, 0);
        this.backGraphics.drawString("Назад", 197, 298, 0);
    }

    /**
     * result 1 and -1 each show a different line; any other value shows only the grid and the back
     * label.
     */
    public final void drawPurchaseResult(final int result) {
        this.backGraphics.setColor(1385038);
        this.backGraphics.fillRect(0, 0, 240, 320);
        this.drawGrid(240, 320, 20, 20, 0, 0);
        this.backGraphics.setColor(16777215);
        if (result == 1) {
            this.backGraphics.drawString("Нет", 120, 160, 17);
        }
        else if (result == -1) {
            this.backGraphics.drawString("Готово", 120, 160, 17);
        }
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString("Назад", 197, 298, 0);
    }

    public final void drawNotAdded() {
        this.backGraphics.setColor(1385038);
        this.backGraphics.fillRect(0, 0, 240, 320);
        this.drawGrid(240, 320, 20, 20, 0, 0);
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString("Не добавлено", 120, 160, 17);
    }

    /**
     * Draws page arrows, a current/total page counter with menu[3] as the 0-based page, the units
     * listed for that page and the page's lines.
     */
    private void drawSelectionList(final Image[] images, final int[][] sheetMaps, final short[][] largeRegions, final short[][] smallRegions, final short[][] units, final short[][][] largeFrames, final short[][][] largeAnimations, final short[][][] smallFrames, final short[][][] smallAnimations, final String[][] pages, final byte[] menu, final int[][] pageUnits, final int layout) {
        this.drawSmallArrow(225, 40, 0, 4813227);
        this.drawSmallArrow(225, 260, 1, 4813227);
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString("Назад", 197, 298, 0);
        this.backGraphics.setColor(16421632);
        this.backGraphics.drawString(new StringBuffer().append("").append(menu[3] + 1).toString(), 98, 303, 0);
        this.backGraphics.drawLine(120, 308, 116, 314);
        this.backGraphics.drawLine(119, 308, 115, 314);
        this.backGraphics.drawString(new StringBuffer().append("").append(pages.length).toString(), 123, 303, 0);
        this.backGraphics.setColor(16777215);
        int found = -1;
        // A pageUnits row holds the page number, a count, then unit indexes at every second
        // position from 2; the first row whose page equals menu[3] supplies the units drawn.
        for (int i = 0; i < pageUnits.length; ++i) {
            if (pageUnits[i][0] == menu[3]) {
                found = i;
                break;
            }
        }
        if (found != -1) {
            for (int i = 0; i < pageUnits[found][1]; ++i) {
                this.drawUnitByHealth(images, sheetMaps, smallRegions, largeRegions, pageUnits[found][2 + i * 2], units, (short[][])null, largeFrames, largeAnimations, smallFrames, smallAnimations);
            }
        }
        for (int i = 0; i < pages[menu[3]].length; ++i) {
            // A null line ends the page early, so pages can be padded with nulls.
            if (pages[menu[3]][i] == null) {
                return;
            }
            // layout 0 starts lines at (25,5), layout 1 at (35,80), each 24 px apart.
            if (layout == 0) {
                this.backGraphics.drawString(pages[menu[3]][i], 25, 5 + i * 24, 0);
            }
            else if (layout == 1) {
                this.backGraphics.drawString(pages[menu[3]][i], 35, 80 + i * 24, 0);
            }
        }
    }

    /**
     * Highlights the music row when menu[3] is 0 and the second row when it is 1, draws five
     * volume bars and a yes/no choice framed according to choice.
     */
    private void drawMusicScreen(final int volume, final int choice, final byte[] menu) {
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString("Выбрать", 3, 298, 0);
        this.backGraphics.drawString("Назад", 197, 298, 0);
        int musicColor;
        if (menu[3] == 0) {
            musicColor = 16760832;
        }
        else {
            musicColor = 9474193;
        }
        this.backGraphics.setColor(musicColor);
        this.backGraphics.drawString("Музыка", 120, 77, 17);
        this.backGraphics.setColor(65280);
        // Bar i is 10 px wide at x 85+15i and 8i px tall, growing upward from y 130, so bar 0 has
        // no height; bars 0 through volume are filled, so volume 2 fills the first three.
        for (int i = 0; i < 5; ++i) {
            this.backGraphics.drawRect(85 + 15 * i, 130 + -8 * i, 10, 8 * i);
        }
        for (int i = 0; i <= volume; ++i) {
            this.backGraphics.fillRect(85 + 15 * i, 130 + -8 * i, 10, 8 * i);
        }
        int tutorialColor;
        if (menu[3] == 1) {
            tutorialColor = 16760832;
        }
        else {
            tutorialColor = 9474193;
        }
        this.backGraphics.setColor(tutorialColor);
        this.backGraphics.drawString("Обучение:", 120, 147, 17);
        final int[] offset = {0, 0};
        this.backGraphics.setColor(16776960);
        // choice 1 frames the first label (box at x 89 around the text at 90), any other value the
        // second (x 129 around 130).
        if (choice == 1) {
            offset[0] = 9;
            offset[1] = -2;
        }
        else {
            offset[0] = 49;
            offset[1] = -2;
        }
        this.backGraphics.drawRect(80 + offset[0], 180 + offset[1], 22, 24);
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString("Да", 90, 180, 0);
        this.backGraphics.drawString("Выбор танка ", 130, 180, 0);
    }
    
    /**
     * Fills the full 240x320 area but does not reset the clip, so a caller that narrowed it, as
     * drawTileMap does, gets only the clipped area filled.
     */
    private static void fillScreen(final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws images[3] centred on a white screen; returns before the back buffer exists.
     */
    public final void drawCenteredImage(final Image[] images) {
        if (null == this.backGraphics) {
            return;
        }
        fillScreen(16777215, this.backGraphics);
        this.backGraphics.drawImage(images[3], 120 - images[3].getWidth() / 2, 160 - images[3].getHeight() / 2, 20);
    }

    // a sheet map starting with -1 uses a single image; otherwise the region's first value picks the image
    private static void drawRegionSprite(final Image[] images, final int[] sheetMap, final short[][] regions, final int region, final int transform, final int x, final int y, final int anchor, final Graphics graphics) {
        if (sheetMap[0] == -1) {
            graphics.drawRegion(images[sheetMap[1]], regions[region][0], regions[region][1], regions[region][2], regions[region][3], transform, x, y, anchor);
        }
        else {
            graphics.drawRegion(images[sheetMap[regions[region][0]]], regions[region][1], regions[region][2], regions[region][3], regions[region][4], transform, x, y, anchor);
        }
    }

    // splits text into fixed-size chunks; text taller than the box scrolls using scroll[1] and scroll[2]
    private void drawWrappedText(final String s, final int x, final int y, final int width, final int height, final int chunkLength, final int spacing, final int[] scroll) {
        final String[] lines = new String[(s.length() % chunkLength == 0) ? (s.length() / chunkLength) : (s.length() / chunkLength + 1)];
        int position = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (chunkLength > s.length() - position) {
                lines[i] = s.substring(position, s.length());
            }
            else {
                lines[i] = s.substring(position, position + chunkLength);
            }
            position += chunkLength;
        }
        int textHeight;
        // The reset is tested before drawing: three lines (66 px) in a 60 px box scroll until
        // scroll[1] reaches 126, when the last line has left the top, and then restart from 0.
        if ((textHeight = lines.length * 22) >= height && scroll[1] >= textHeight + height) {
            scroll[1] = 0;
        }
        // The clip keeps lines inside the box and is restored to the full screen afterwards;
        // spacing adds to each line's step but not to textHeight.
        this.backGraphics.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; ++i) {
            if (textHeight < height) {
                this.backGraphics.drawString(lines[i], x, y + (height - lines.length * 22) / 2 + i * (22 + spacing), 0);
            }
            else {
                this.backGraphics.drawString(lines[i], x, y + height - scroll[1] + i * (22 + spacing), 0);
            }
        }
        this.backGraphics.setClip(0, 0, 240, 320);
        if (textHeight < height) {
            return;
        }
        scroll[1] += 2 + scroll[2];
    }

    /**
     * Presses are dropped while GameBase reports suspended, releases while it reports halted, so
     * the two handlers use different checks.
     */
    public final void keyPressed(final int keyCode) {
        if (GameBase.isSuspended()) {
            return;
        }
        this.game.onKeyDown(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        if (GameBase.isHalted()) {
            return;
        }
        this.game.onKeyUp(keyCode);
    }

    /**
     * Forwards to game.onSelect unless GameBase reports suspended; showNotify forwards to
     * game.confirm without any check.
     */
    public final void hideNotify() {
        if (GameBase.isSuspended()) {
            return;
        }
        this.game.onSelect();
    }

    public final void showNotify() {
        this.game.confirm();
    }

    // draws the two tile layers of the map in the 240x240 view; a cell holds a tile index and
    // byte 1 of that tile's four bytes is its frame on the tile sheet (image 13), 24x24 each
    public final void drawTileMap(final Image[] images, final int[][] sheetMaps, final short[][][] layers, final short[][] camera, final byte[][] mapInfo, final byte[][] tiles, final byte[][] cells, final byte[] mode, final Messenger queue) {
        if (null == this.backGraphics) {
            return;
        }
        this.backGraphics.setClip(0, 0, 240, 240);
        fillScreen(0, this.backGraphics);
        final Image sheet = images[13];
        for (int layer = 0; layer < cells.length; ++layer) {
            final int width = mapInfo[layer][2];
            for (int i = 0; i < cells[layer].length; ++i) {
                final int tile = cells[layer][i];
                if (tile < 0) {
                    continue;
                }
                // Origin (2,0), width 10 and cell 13 give column 5, row 1, so x = 120 - camera x
                // and y = 24 - camera y.
                final int x = (mapInfo[layer][0] + i % width) * 24 - camera[0][0];
                final int y = (mapInfo[layer][1] + i / width) * 24 - camera[0][1];
                if (x <= -24 || y <= -24 || x >= 240 || y >= 240) {
                    continue;
                }
                final int frame = tiles[layer][tile * 4 + 1];
                // The sheet is read row by row in 24 px cells: a 96 px wide sheet has 4 columns,
                // so frame 6 comes from (48,24).
                final int columns = sheet.getWidth() / 24;
                final int sx = frame % columns * 24;
                final int sy = frame / columns * 24;
                // a frame below the end of the sheet has no picture and is not drawn
                if (sy + 24 <= sheet.getHeight()) {
                    this.backGraphics.drawRegion(sheet, sx, sy, 24, 24, 0, x, y, 20);
                }
            }
        }
        // Restores the full-screen clip so later drawing, such as the HUD, is not cut off.
        this.backGraphics.setClip(0, 0, 240, 320);
    }
}
