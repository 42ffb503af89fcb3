package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The stage being played (command 2): a grid of boxes hanging from the crane's bar, the player at
 * the bottom throwing the held box at the pointer. GameFlow.groupIndex is the mode: 0 Classic, 1
 * Puzzle, 2 Time attack, 3 One-shot, 4 Mission. States: 0 goal screen, 1 playing, 2 stage clear,
 * 3 game menu, 4 game over or the end of a round. Results go to GameFlow's stage arrays and are
 * saved with Main.saveState(1).
 */
public final class StageData {

    static int state = 0;

    /**
     * The bar lowers one row each dropInterval counted from resumeTime; play time adds the time
     * since lastTickTime on every frame of state 1. GameCanvas sets both to now when a pause ends.
     */
    static long resumeTime = 0;
    static long lastTickTime = 0;

    /**
     * Three shades per box colour, by colour set: the seven colours of texts 166..172, then stone.
     * Entry 0 of each row is the box's own colour.
     */
    static int[][] spawnChoices = {
        {0xFF0000, 0xFF6060, 0xA00000},
        {0x00C000, 0x60FF60, 0x006000},
        {0x0040FF, 0x6090FF, 0x002080},
        {0xFFFF00, 0xFFFF90, 0xA0A000},
        {0x80FF80, 0xC0FFC0, 0x40A040},
        {0xC000FF, 0xE080FF, 0x600080},
        {0xFFFFFF, 0xE0E0E0, 0xB0B0B0},
        {0x808080, 0xA0A0A0, 0x505050},
    };

    static final byte STONE = 8;

    // the board: ROWS rows of COLS cells under the bar; the player's row is row ROWS
    static final int ROWS = 10;
    static final int COLS = 9;
    private static final int CELL = 24;
    private static final int LEFT = 12;
    private static final int TOP = 30;

    // the scene each mode returns to
    private static final int[] menuScenes = {4, 11, 12, 13, 14};
    // the mode names on the goal screen
    private static final int[] modeTitles = {63, 74, 75, 76, 77};
    private static final short[] helpTexts = {191, 192, 193, 194};

    /** cell values: 0 empty, 1..7 the colours of texts 166..172, STONE */
    static byte[][] board = new byte[ROWS][COLS];
    private static boolean[][] marks = new boolean[ROWS][COLS];

    static int mode;
    static int barDrop;
    static int pointerRow;
    static int pointerCol;
    static byte heldColor;
    static int colours;
    static int dropInterval;
    static int score;
    static int combo;
    static int bestCombo;
    static int misses;
    // boxes cleared by the last throw
    static int cleared;
    static long playTime;
    static long timeLimit;
    static int boxesLeft;
    static int deals;
    static int goalType;
    static int goalValue;
    private static int irisRadius;
    private static int lightning;

    static void start() {
        mode = GameFlow.groupIndex;
        Main.configure((byte) 2);
        // New game and continue play the level after the one they name; a chosen level is played
        // as it is.
        if (GameFlow.menuMode != 2) {
            nextLevel();
        }
        restart();
    }

    private static void nextLevel() {
        if (++GameFlow.subIndex >= GameFlow.gridCols[mode]) {
            GameFlow.subIndex = 0;
            GameFlow.stageIndex++;
        }
        if (GameFlow.stageIndex >= GameFlow.gridRows[mode]) {
            GameFlow.stageIndex = GameFlow.gridRows[mode] - 1;
            GameFlow.subIndex = GameFlow.gridCols[mode] - 1;
        }
    }

    /**
     * Deals the level of (stageIndex, subIndex) and shows its goal screen.
     */
    private static void restart() {
        int stage = GameFlow.stageIndex;
        int sub = GameFlow.subIndex;
        score = combo = bestCombo = misses = deals = 0;
        playTime = 0;
        timeLimit = 0;
        boxesLeft = 0;
        goalType = sub % 5;
        goalValue = 0;
        if (mode == 2) {
            timeLimit = sub < 2 ? (sub + 1) * 30000 : 0;
        } else if (mode == 3) {
            boxesLeft = (sub + 1) * 10;
        } else if (mode == 4) {
            switch (goalType) {
                case 0:
                    goalValue = 5 + stage;
                    break;
                case 1:
                    goalValue = 3 + stage / 2;
                    break;
                case 2:
                    goalValue = 300 * (stage + 1);
                    break;
            }
        }
        fillBoard();
        heldColor = pickColour();
        if (mode == 1) {
            boxesLeft = count(0) / 2;
        }
        if (mode == 4 && goalType == 4) {
            goalValue = 1 + Math.abs(GameCanvas.random.nextInt() % colours);
        }
        pointerRow = 0;
        pointerCol = COLS / 2;
        Sprites.clearParticles();
        setState(0);
    }

    /**
     * Rows, colours, stones (from stage 2 on) and the crane's speed rise with the level; modes 2
     * and 3 stay at stage 0 and rise with each board dealt in the round.
     */
    private static void fillBoard() {
        int stage = GameFlow.stageIndex;
        int level = (mode == 2 || mode == 3) ? deals : stage * GameFlow.gridCols[mode] + GameFlow.subIndex;
        int rows = Math.min(6, 3 + level / 5);
        colours = Math.min(7, 3 + level / 6);
        int stones = Math.min(COLS, stage * 2);
        if (mode == 4 && goalType == 3) {
            stones = Math.max(stones, 3);
        }
        dropInterval = Math.max(2000, 8000 - level * 200);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                board[r][c] = (byte) (r < rows ? 1 + Math.abs(GameCanvas.random.nextInt() % colours) : 0);
            }
        }
        // Stones never hang in the top row, so clearing it always lets them fall.
        for (int i = 0; i < stones; i++) {
            board[1 + Math.abs(GameCanvas.random.nextInt() % (rows - 1))][Math.abs(GameCanvas.random.nextInt() % COLS)] = STONE;
        }
        barDrop = 0;
        deals++;
    }

    private static void setState(int newState) {
        state = newState;
        GameCanvas.leftSoftKey = 1;
        GameCanvas.rightSoftKey = 2;
        switch (newState) {
            case 0:
                GameCanvas.rightSoftKey = 0;
                MusicPlayer.play((byte) 3, true, 0);
                break;
            case 1:
                GameCanvas.leftSoftKey = 3;
                resumeTime = lastTickTime = System.currentTimeMillis();
                break;
            case 2:
                MusicPlayer.play((byte) 4, false, 0);
                break;
            case 3:
                GameCanvas.rightSoftKey = 0;
                MenuScreen.initRows(new short[][] {{144}, {189}, {143}}, 120, 176, 0, 0);
                MenuScreen.startSlideIn();
                break;
            case 4:
                MusicPlayer.play((byte) 1, false, 0);
                break;
        }
    }

    static synchronized void update() {
        long now = System.currentTimeMillis();
        if (state == 1) {
            playTime += now - lastTickTime;
            // The bar lowers in Classic, Time attack and Mission.
            if (!limitedBoxes() && now - resumeTime >= dropInterval) {
                resumeTime = now;
                barDrop++;
                lightning = 6;
                pointerRow = Math.max(0, Math.min(pointerRow, ROWS - 1 - barDrop));
                // the stack has reached the player's row
                if (count(ROWS - barDrop) > 0) {
                    finish(false);
                }
            }
            if (state == 1 && timeLimit > 0 && playTime >= timeLimit) {
                finish(false);
            }
        }
        lastTickTime = now;
    }

    static synchronized void handleInput() {
        switch (state) {
            case 0:
                if (Main.checkKey(4, true)) {
                    irisRadius = 0;
                    setState(1);
                }
                break;
            case 1:
                if (Main.checkKey(5, true)) {
                    setState(3);
                } else if (Main.checkKey(0, true)) {
                    pointerRow = Math.max(0, pointerRow - 1);
                } else if (Main.checkKey(1, true)) {
                    pointerRow = Math.min(ROWS - 1 - barDrop, pointerRow + 1);
                } else if (Main.checkKey(2, true)) {
                    pointerCol = Math.max(0, pointerCol - 1);
                } else if (Main.checkKey(3, true)) {
                    pointerCol = Math.min(COLS - 1, pointerCol + 1);
                } else if (Main.checkKey(6, true)) {
                    throwBox();
                } else if (Main.checkKey(4, true)) {
                    // The left soft key: fire was consumed above.
                    heldColor = nextColour(heldColor);
                }
                break;
            case 2:
            case 4:
                if (Main.checkKey(5, true)) {
                    Main.queueCommand(1, menuScenes[mode]);
                } else if (Main.checkKey(4, true)) {
                    if (state == 2) {
                        nextLevel();
                    }
                    restart();
                }
                break;
            case 3:
                MenuScreen.update();
                if (MenuScreen.selected) {
                    switch (MenuScreen.cursor) {
                        case 0:
                            setState(1);
                            break;
                        case 1:
                            restart();
                            break;
                        default:
                            Main.queueCommand(1, menuScenes[mode]);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * The held box sticks at the pointer if that cell is empty and touches a box or the bar;
     * otherwise it is a miss. Three or more of its colour joined to it clear, and then what no
     * longer hangs from the bar falls.
     */
    private static void throwBox() {
        int r = pointerRow;
        int c = pointerCol;
        cleared = 0;
        if (limitedBoxes()) {
            boxesLeft--;
        }
        if (board[r][c] == 0 && (r == 0 || count(r, c - 1) + count(r, c + 1) + count(r - 1, c) + count(r + 1, c) > 0)) {
            board[r][c] = heldColor;
            clearMarks();
            int matched = mark(r, c, heldColor);
            int fallen = 0;
            if (matched >= 3) {
                sweep(true);
                for (int col = 0; col < COLS; col++) {
                    mark(0, col, 0);
                }
                fallen = sweep(false);
                combo++;
                bestCombo = Math.max(bestCombo, combo);
                score += (matched * 10 + fallen * 20) * combo;
                cleared = matched + fallen;
            } else {
                combo = 0;
            }
        } else {
            misses++;
            combo = 0;
        }
        if (mode == 4 && goalMet()) {
            finish(true);
            return;
        }
        if (count(0) == 0) {
            if (mode < 2) {
                finish(true);
                return;
            }
            fillBoard();
        }
        heldColor = pickColour();
        if (boxesLeft <= 0 && limitedBoxes()) {
            finish(false);
        }
    }

    /**
     * Puzzle and One-shot give a count of boxes to throw.
     */
    private static boolean limitedBoxes() {
        return mode == 1 || mode == 3;
    }

    private static boolean goalMet() {
        switch (goalType) {
            case 0:
                return cleared >= goalValue;
            case 1:
                return combo >= goalValue;
            case 2:
                return score >= goalValue;
            case 3:
                return count(-STONE) == 0;
            default:
                return count(0) == count(-goalValue);
        }
    }

    /**
     * A win (and the end of a Time attack or One-shot round) keeps the best score and the fastest
     * time; a win past the furthest level moves it on.
     */
    private static void finish(boolean won) {
        if (won || mode == 2 || mode == 3) {
            int g = mode;
            int s = GameFlow.stageIndex;
            int u = GameFlow.subIndex;
            if (GameFlow.showValueFlags[g] && score > GameFlow.stageValues[g][s][u]) {
                GameFlow.stageValues[g][s][u] = score;
            }
            int seconds = (int) ((playTime + 999) / 1000);
            if (GameFlow.showTimeFlags[g] && (GameFlow.stageTimes[g][s][u] == 0 || seconds < GameFlow.stageTimes[g][s][u])) {
                GameFlow.stageTimes[g][s][u] = seconds;
            }
            if (won && (s > GameFlow.stageCounts[g] || s == GameFlow.stageCounts[g] && u > GameFlow.stageMaxIndex[g])) {
                GameFlow.stageMaxIndex[g] = (byte) u;
                if (u == GameFlow.gridCols[g] - 1 && s + 1 < GameFlow.gridRows[g]) {
                    GameFlow.stageCounts[g] = (byte) (s + 1);
                    GameFlow.stageMaxIndex[g] = -1;
                }
            }
            Main.saveState(1);
        }
        setState(won ? 2 : 4);
    }

    /**
     * Boxes on the board: from row first on when first >= 0, of colour -first when it is below 0.
     */
    private static int count(int first) {
        int n = 0;
        for (int r = Math.max(0, first); r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (board[r][c] != 0 && (first >= 0 || board[r][c] == -first)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * 1 when (r, c) holds a box; cells off the board are empty.
     */
    private static int count(int r, int c) {
        return r >= 0 && r < ROWS && c >= 0 && c < COLS && board[r][c] != 0 ? 1 : 0;
    }

    private static void clearMarks() {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                marks[r][c] = false;
            }
        }
    }

    /**
     * Marks and counts the boxes joined side by side to (r, c): of that colour, or any box when
     * colour is 0.
     */
    private static int mark(int r, int c, int colour) {
        if (count(r, c) == 0 || marks[r][c] || (colour != 0 && board[r][c] != colour)) {
            return 0;
        }
        marks[r][c] = true;
        return 1 + mark(r - 1, c, colour) + mark(r + 1, c, colour) + mark(r, c - 1, colour) + mark(r, c + 1, colour);
    }

    /**
     * Clears the boxes whose mark equals marked, each with a burst of particles, and clears the
     * marks.
     */
    private static int sweep(boolean marked) {
        int n = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (board[r][c] != 0 && marks[r][c] == marked) {
                    for (int i = 0; i < 4; i++) {
                        Sprites.spawnParticle(LEFT + c * CELL + CELL / 2, TOP + (barDrop + r) * CELL + CELL / 2,
                                (byte) (GameCanvas.random.nextInt() % 4), (byte) -6, (byte) 0, (byte) 1, (byte) 4, (byte) 4, (byte) 15, board[r][c] - 1);
                    }
                    board[r][c] = 0;
                    n++;
                }
                marks[r][c] = false;
            }
        }
        return n;
    }

    /**
     * The next colour after from that is on the board, or from itself when no other is.
     */
    private static byte nextColour(int from) {
        for (int i = 1; i <= 7; i++) {
            byte colour = (byte) ((from + i - 1) % 7 + 1);
            if (count(-colour) > 0) {
                return colour;
            }
        }
        return (byte) from;
    }

    private static byte pickColour() {
        return nextColour(1 + Math.abs(GameCanvas.random.nextInt() % colours));
    }

    private static String timeText(long millis) {
        int seconds = (int) (millis / 1000);
        return (seconds / 60 < 10 ? "0" : "") + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }

    /**
     * The goal text with its X replaced by the goal's number, or by the colour's name.
     */
    private static String goalText() {
        int id = 156 + mode;
        if (mode == 2 && timeLimit == 0) {
            id = 159;
        } else if (mode == 4) {
            id = 160 + goalType;
        }
        String text = Main.texts[id];
        int x = text.indexOf('X');
        if (x < 0) {
            return text;
        }
        return text.substring(0, x) + (goalType == 4 ? Main.texts[165 + goalValue] : String.valueOf(goalValue)) + text.substring(x + 1);
    }

    static void paint(Graphics g) {
        int h = Sprites.fontHeights[1];
        g.setColor(0x102040);
        g.fillRect(0, 0, 240, 320);
        int barY = TOP + barDrop * CELL;
        int right = LEFT + COLS * CELL;
        // the cable, and the bar the boxes hang from
        g.setColor(0xC0C0C0);
        g.drawLine(LEFT, 0, LEFT, barY);
        g.drawLine(right - 1, 0, right - 1, barY);
        if (lightning > 0) {
            lightning--;
            Sprites.drawLightning(g, LEFT, 0, LEFT, barY, 0);
            Sprites.drawLightning(g, right - 1, 0, right - 1, barY, 0);
        }
        g.setColor(0xE0A000);
        for (int i = 1; i <= 3; i++) {
            g.drawLine(LEFT - 4, barY - i, right + 3, barY - i);
        }
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (board[r][c] != 0) {
                    g.setColor(spawnChoices[board[r][c] - 1][0]);
                    g.fillRect(LEFT + c * CELL + 1, barY + r * CELL + 1, CELL - 2, CELL - 2);
                }
            }
        }
        // the ground, and the player's box
        int groundY = TOP + ROWS * CELL;
        g.setColor(0x806040);
        g.fillRect(0, groundY + CELL, 240, 2);
        g.setColor(spawnChoices[heldColor - 1][0]);
        g.fillRect(120 - CELL / 2 + 1, groundY + 1, CELL - 2, CELL - 2);
        Sprites.updateParticles(g, 0);
        String status = limitedBoxes() ? Main.texts[150] + boxesLeft
                : timeText(timeLimit > 0 ? Math.max(0, timeLimit - playTime) : playTime);
        Sprites.drawText(g, 0, Main.texts[54] + score, 4, 12, Graphics.VCENTER);
        Sprites.drawText(g, 0, status, 236, 12, Graphics.VCENTER | Graphics.RIGHT);
        switch (state) {
            case 0:
                Sprites.drawGradientPanel(g, 8, 40, 224, 248);
                Sprites.drawText(g, 0, Main.texts[modeTitles[mode]], 120, 56, Graphics.VCENTER | Graphics.HCENTER);
                Sprites.drawText(g, 1, Main.texts[49] + " " + (GameFlow.stageIndex + 1) + "-" + (GameFlow.subIndex + 1), 120, 56 + h, Graphics.VCENTER | Graphics.HCENTER);
                Sprites.drawText(g, 0, Main.texts[152], 120, 60 + 2 * h, Graphics.VCENTER | Graphics.HCENTER);
                String goal = goalText();
                // a goal wider than the panel takes two lines
                int half = Sprites.stringWidth(1, goal) > 210 ? goal.length() / 2 : goal.length();
                Sprites.drawText(g, 1, goal.substring(0, half), 120, 60 + 3 * h, Graphics.VCENTER | Graphics.HCENTER);
                Sprites.drawText(g, 1, goal.substring(half), 120, 60 + 4 * h, Graphics.VCENTER | Graphics.HCENTER);
                Sprites.drawWrappedText(g, 1, helpTexts, 20, 68 + 5 * h, 200, h, 6, 1000);
                if (count(-STONE) > 0) {
                    g.setColor(spawnChoices[STONE - 1][0]);
                    g.fillRect(20, 270 - h, h, h);
                    Sprites.drawText(g, 1, Main.texts[195], 24 + h, 270 - h / 2, Graphics.VCENTER);
                }
                break;
            case 1:
                g.setColor(0xFFFFFF);
                g.drawRect(LEFT + pointerCol * CELL, barY + pointerRow * CELL, CELL - 1, CELL - 1);
                Sprites.drawRoundBlob(g, LEFT + pointerCol * CELL + CELL / 2 - 2, barY + pointerRow * CELL + CELL / 2 - 2, 4, 7);
                // the board opens from the centre
                if (irisRadius < 200) {
                    Sprites.drawIrisMask(g, 120, 160, irisRadius, 0);
                    irisRadius += 10;
                }
                break;
            case 2:
            case 4:
                Sprites.drawGradientPanel(g, 20, 90, 200, 140);
                Sprites.drawText(g, 0, Main.texts[state == 2 ? 145 : 146], 120, 90 + h, Graphics.VCENTER | Graphics.HCENTER);
                Sprites.drawText(g, 1, Main.texts[54] + score, 120, 94 + 2 * h, Graphics.VCENTER | Graphics.HCENTER);
                if (state == 2) {
                    Sprites.drawText(g, 1, Main.texts[55] + timeText(playTime), 120, 94 + 3 * h, Graphics.VCENTER | Graphics.HCENTER);
                    Sprites.drawText(g, 1, Main.texts[154] + " " + bestCombo, 120, 94 + 4 * h, Graphics.VCENTER | Graphics.HCENTER);
                    Sprites.drawText(g, 1, Main.texts[153] + " " + misses, 120, 94 + 5 * h, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    Sprites.drawText(g, 1, Main.texts[151], 120, 94 + 4 * h, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 3:
                Sprites.drawText(g, 0, Main.texts[190], 120, 60, Graphics.VCENTER | Graphics.HCENTER);
                MenuScreen.paint(g);
                break;
        }
    }
}
