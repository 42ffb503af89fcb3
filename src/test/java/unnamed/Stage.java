package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Opens a mode's stage from the main menu, lays out boxes on its board and throws at a cell with
 * the arrow keys and fire, as a player would.
 */
final class Stage {

    static boolean running() {
        return Main.currentCommand == 2 && Main.commandDone;
    }

    /** From the main menu: the mode's menu, then its row (New game, Continue; the sub-stage in Time attack and One-shot). */
    static void open(int mode, int row) throws Exception {
        if (mode == 0) {
            Phone.open(0);
            Phone.waitScene(4);
        } else {
            Phone.open(1);
            Phone.waitScene(5);
            for (int i = 1; i < mode; i++) {
                Phone.pressAction(Canvas.DOWN);
            }
            Phone.fire();
            Phone.waitScene(10 + mode);
        }
        for (int i = 0; i < row; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        Phone.fire();
        Phone.waitFor("the goal screen", () -> running() && StageData.state == 0);
    }

    /** Starts play from the goal screen. */
    static void play() throws Exception {
        Phone.fire();
        Phone.waitFor("play", () -> StageData.state == 1);
    }

    /** Back to the main menu with the right soft key, through the game menu's quit row while playing. */
    static void home() throws Exception {
        for (int i = 0; i < 20 && !(Phone.sceneReady() && GameFlow.currentScene == 3); i++) {
            if (running() && StageData.state == 3) {
                Phone.pressAction(Canvas.DOWN);
                Phone.pressAction(Canvas.DOWN);
                Phone.fire();
            } else if (running() && StageData.state == 0) {
                Phone.fire();
            } else {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Thread.sleep(300);
        }
        Phone.waitScene(3);
    }

    /** Lays out the board from the top: '.' empty, 1..7 a colour, S stone; the bar stops lowering. */
    static void board(int held, String... rows) {
        synchronized (StageData.class) {
            StageData.dropInterval = 3600000;
            StageData.barDrop = 0;
            for (int r = 0; r < StageData.ROWS; r++) {
                for (int c = 0; c < StageData.COLS; c++) {
                    char cell = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : '.';
                    StageData.board[r][c] = (byte) (cell == '.' ? 0 : cell == 'S' ? StageData.STONE : cell - '0');
                }
            }
            StageData.heldColor = (byte) held;
        }
    }

    static void throwAt(int row, int col) throws Exception {
        while (StageData.pointerRow != row) {
            Phone.pressAction(StageData.pointerRow > row ? Canvas.UP : Canvas.DOWN);
        }
        while (StageData.pointerCol != col) {
            Phone.pressAction(StageData.pointerCol > col ? Canvas.LEFT : Canvas.RIGHT);
        }
        Phone.fire();
    }
}
