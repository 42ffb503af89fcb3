/*
 * Holds a single static menu that the game drives once per frame: update() reads keys and changes
 * the cursor or a row's chosen entry, then paint(Graphics) draws the result. The init call picks
 * the mode. initRows gives a vertical list where each row is an array of text indices that left
 * and right cycle through. initRowsWithLabels gives a carousel that shows one row at a time, with
 * a label sprite sliding in from the side. Callers read selected and changed after update().
 * startSlideIn and startSlideOut animate the list panel, and a finished slide-out starts a
 * slide-in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    static short menuX;

    static short menuY;

    /**
     * Per row, the index into that row's array of the entry now shown; every row starts at 0.
     */
    static byte[] selections;

    private static byte rowCount;

    /**
     * Current row, kept in 0..rowCount-1 by modular stepping in update().
     */
    static byte cursor;

    /**
     * Set when fire is pressed on a one-entry row; update() then handles no keys until the next
     * init call.
     */
    public static boolean selected;

    /**
     * True only for the update() call in which an entry changed, because each call clears it
     * first.
     */
    static boolean changed;

    /**
     * Counted up by paint() and reset to 0 by every handled key.
     */
    private static int tick = 0;

    private static byte fontIndex;

    private static boolean hasOptions;

    /**
     * Each row is an array of indices into Main.texts; selections picks which one is displayed.
     */
    private static short[][] rows;

    /**
     * Entry 4 of sprite 24's definition, which this code uses as a height, plus one, so rows sit
     * one pixel apart.
     */
    private static short rowHeight = (short) (Sprites.spriteDefs[24][4] + 1);

    public static short menuHeight;

    /**
     * Per row, element 0 is the sprite id drawn as that row's carousel label.
     */
    private static short[][] labels;

    /**
     * Horizontal jitter of the idle carousel label; it swings between -4 and 4.
     */
    private static short wobble = 0;

    private static boolean wobbleDown = true;

    /**
     * True while a carousel label is moving; left and right are ignored meanwhile.
     */
    private static boolean sliding = false;

    private static boolean slidingDown = true;

    /**
     * X of the incoming label during a slide; it starts 30 px off either screen edge and moves 18
     * px per frame.
     */
    private static int slideX = 120;

    static boolean slidingIn = false;

    static boolean slidingOut = false;

    /**
     * Animated panel edges; outside a slide, paint() sets them to the menu's rectangle.
     */
    static int panelX;

    private static int panelY;

    static int panelBottom;

    /**
     * Cursor copied at the end of update() in carousel mode; paint() restores cursor from it.
     */
    private static byte savedCursor;

    /**
     * The x, itemWidth and itemHeight arguments are unused. The menu is centred at x 120 and
     * vertically on y.
     */
    public static void initRows(short[][] rows, int x, int y, int itemWidth,
            int itemHeight) {
        hasOptions = false;
        MenuScreen.rows = rows;
        MenuScreen.rowCount = (byte) rows.length;

        // Example: rowHeight 20 with 4 rows gives menuHeight 80, so y 160 places menuY at 120.
        menuHeight = (short) (rowHeight * rowCount);

        menuX = (short) (120);
        menuY = (short) (y - (menuHeight / 2));

        cursor = 0;
        selected = false;
        changed = false;
        MenuScreen.fontIndex = 1;
        // A fresh array is all zeros, so every row starts on its first entry.
        selections = new byte[rows.length];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                selections[i] = 0;
            }
        }
    }

    /**
     * Does not set menuX or menuY; carousel mode draws at fixed coordinates.
     */
    public static void initRowsWithLabels(short[][] rows, short[][] labels,
            int y) {
        hasOptions = true;

        MenuScreen.labels = labels;

        MenuScreen.rows = rows;
        MenuScreen.rowCount = (byte) rows.length;

        menuHeight = (short) (rowHeight * rowCount);

        cursor = 0;
        selected = false;
        changed = false;
        MenuScreen.fontIndex = 1;
        selections = new byte[rows.length];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                selections[i] = 0;
            }
        }
    }

    /**
     * Acts on the first key among up, down, left, right and fire for which Main.checkKey returns
     * true. Once selected is set, no key is handled.
     */
    public static void update() {
        changed = false;
        if (!selected) {
        if (!hasOptions) {

            // up 0
            if (Main.checkKey(0, true)) {
                // Adding rowCount keeps the operand non-negative before the modulo, e.g. rowCount
                // 4 and cursor 0 give (4+0-1)%4 = 3.
                cursor = (byte) ((rowCount + cursor - 1) % rowCount);
                tick = 0;
            } // down 1
            else if (Main.checkKey(1, true)) {
                cursor = (byte) ((rowCount + cursor + 1) % rowCount);

                tick = 0;
            } // left 2
            else if (Main.checkKey(2, true)) {
                // The left side reads the old value before the assignment stores the new one, so
                // changed is set only on a real change. A one-entry row stays at 0. With 3
                // entries, 0 becomes (3+0-1)%3 = 2.
                if (selections[cursor] != (selections[cursor] = (byte) ((rows[cursor].length
                        + selections[cursor] - 1) % rows[cursor].length))) {
                    changed = true;
                }
                tick = 0;
            } // right 3
            else if (Main.checkKey(3, true)) {
                if (selections[cursor] != (selections[cursor] = (byte) ((rows[cursor].length
                        + selections[cursor] + 1) % rows[cursor].length))) {
                    changed = true;
                }
                tick = 0;
            }

            // 4 fire
            else if (Main.checkKey(4, true)) {
                // A one-entry row acts as a button. Otherwise fire cycles forward like right, but
                // sets changed even when the value is unchanged.
                if (rows[cursor].length == 1) {
                    selected = true;

                } else {
                    selections[cursor] = (byte) ((rows[cursor].length
                            + selections[cursor] + 1) % rows[cursor].length);
                    changed = true;
                }

            }

        } else {

            // up 0
            if (Main.checkKey(0, true)) {
                // In carousel mode, up and down only reset tick; left and right switch rows.
                tick = 0;
            } // down 1
            else if (Main.checkKey(1, true)) {
                tick = 0;
            } // left 2
            else if (Main.checkKey(2, true)) {

                // Ignored while a slide runs, so a new switch cannot start before the previous
                // label arrives.
                if (!sliding) {
                    cursor = (byte) ((rowCount + cursor - 1) % rowCount);

                    // Moving left brings the new label in from x -30, and paint() moves it right.
                    slideX = 0 - 30;
                    sliding = true;
                    slidingDown = false;
                    tick = 0;

                }
            } // right 3
            else if (Main.checkKey(3, true)) {

                if (!sliding) {
                    cursor = (byte) ((rowCount + cursor + 1) % rowCount);

                    // Moving right brings the new label in from x 270, 30 px past the 240 px
                    // screen edge.
                    slideX = 240 + 30;
                    sliding = true;
                    slidingDown = true;
                    tick = 0;

                }
            }

            // 4 fire
            else if (Main.checkKey(4, true)) {

                if (rows[cursor].length == 1) {
                    selected = true;
                } else {
                    selections[cursor] = (byte) ((rows[cursor].length
                            + selections[cursor] + 1) % rows[cursor].length);
                    changed = true;

                }

            }
        }
        }

        if (hasOptions) {
            MenuScreen.savedCursor = cursor;
        }

        if (changed) {
            tick = 0;
        }
    }

    public static void paint(Graphics g) {
        tick++;

        // During a panel slide the animation owns the panel coordinates; otherwise they snap to
        // the menu rectangle.
        if (slidingIn || slidingOut) {
            // skip
        } else {
            panelX = menuX;
            panelY = menuY;
            panelBottom = menuY + menuHeight;
        }

        if (!hasOptions) {

            if (slidingIn || slidingOut) {
                // animate
                if (slidingIn) {
                    // The panel first travels left with its bottom collapsed onto its top. Each
                    // step is a quarter of the gap plus one, e.g. 240 toward 120 moves to 209. The
                    // step never exceeds the gap, so it lands exactly on menuX.
                    if (panelX != menuX) {
                        panelBottom = panelY;

                        panelX = panelX - ((panelX - menuX) / 4 + 1);
                    } else {

                        // With x in place, the bottom grows toward the menu's bottom by half the
                        // gap plus one, e.g. a gap of 80 moves it 41.
                        panelBottom = panelBottom
                                + (((menuY + menuHeight) - panelBottom) / 2
                                        + (menuY + menuHeight < panelBottom ? -1 : 1));

                        if (panelY != menuY) {
                            panelY = panelY - ((panelY - menuY) / 2 + 1);
                        }

                        // Tiles sprite 22 upward from the bottom at its own height, then one tile
                        // at panelY covers any remainder at the top.
                        for (int y = panelBottom
                                - Sprites.spriteDefs[22][4] + 1; y >= panelY; y -= Sprites.spriteDefs[22][4]) {
                            Sprites.drawSprite(22, menuX, y, 0, 0);
                        }
                        Sprites.drawSprite(22, menuX, panelY, 0, 0);
                    }

                    Sprites.drawSprite(21, panelX, panelY, 0, 0);

                    Sprites.drawSprite(23, panelX, panelBottom, 0, 0);

                    // The slide-in ends on the frame when both x and bottom reach the menu
                    // rectangle.
                    if (panelX == menuX
                            && panelBottom == menuY + (menuHeight)) {
                        slidingIn = false;
                    }
                } else {

                    // A slide-out first closes the panel toward y 160, e.g. a bottom at 200 moves
                    // to 179. Only then does it move left.
                    if (panelBottom != 160) {
                        panelBottom = panelBottom - ((panelBottom - 160) / 2 + (panelBottom < 160 ? -1 : 1));

                        if (panelY != 160) {
                            panelY = panelY + ((160 - panelY) / 2 + 1);

                            Sprites.drawSprite(22, menuX, panelY, 0, 0);
                        }

                        for (int y = panelBottom
                                - Sprites.spriteDefs[22][4] + 1; y >= panelY; y -= Sprites.spriteDefs[22][4]) {
                            Sprites.drawSprite(22, menuX, y, 0, 0);
                        }

                    } else {
                        // Eases toward the negative width of sprite 21, so the panel heads fully
                        // off the left edge.
                        panelX = panelX
                                - ((panelX - (-Sprites.spriteDefs[21][3])) / 4 + 1);
                    }

                    Sprites.drawSprite(21, panelX, panelY, 0, 0);

                    Sprites.drawSprite(23, panelX, panelBottom, 0, 0);

                    // Once past -20 the slide-out ends and a slide-in begins from the right, and
                    // this frame draws nothing more.
                    if (panelX <= -20) {
                        slidingOut = false;
                        startSlideIn();
                        return;
                    }

                }

            } else {
                Sprites.drawSprite(21, menuX, menuY, 0, 0);

                for (int i = 0; i < menuHeight; i += Sprites.spriteDefs[22][4]) {
                    // The last body tile is aligned to the bottom so it does not spill past
                    // menuHeight. Example: height 80 with 12 px tiles draws at 0..60, then at 68
                    // instead of 72.
                    if (i < menuHeight - Sprites.spriteDefs[22][4]) {
                        Sprites.drawSprite(22, menuX, menuY + i, 0, 0);
                    } else {
                        Sprites.drawSprite(22, menuX, menuY + menuHeight -
                            Sprites.spriteDefs[22][4], 0, 0);
                    }
                }
                Sprites.drawSprite(23, menuX, menuY + menuHeight, 0, 0);

                for (int i = 0; i < rowCount; i++) {
                    if (rows[i] != null) {
                        // The cursor row gets sprite 25 and the other rows sprite 24. Each row's
                        // text comes from its selected entry.
                        Sprites.drawSprite(i == cursor ? 25 : 24, menuX,
                                menuY + (i * rowHeight), 0, 0);
                    }
                    Sprites.drawText(g, fontIndex, Main.texts[rows[i][selections[i]]], menuX,
                    menuY + (i * rowHeight), Graphics.VCENTER | Graphics.HCENTER);
                }
            }

        } else {

            // Restores the cursor from the copy taken in update().
            cursor = savedCursor;
            Sprites.drawSprite(24, 120, 267, 0, 0);
            Sprites.drawText(g, fontIndex, Main.texts[rows[cursor][selections[cursor]]], 120,
                    267, Graphics.VCENTER | Graphics.HCENTER);

            if (sliding) {
                if (!slidingDown) {
                    // After a left move, the new label enters from the left. The label being left,
                    // at slideX+150, starts at the centre 120 and moves right with it.
                    slideX += 18;

                    Sprites.drawSprite(labels[cursor][0], slideX, 186, 0, 0);
                    Sprites.drawSprite(labels[(rowCount + cursor + 1) %
                        rowCount][0], 120 + (slideX - ((-30))), 186, 0, 0);

                } else {
                    slideX -= 18;

                    Sprites.drawSprite(labels[cursor][0], slideX, 186, 0, 0);
                    // After a right move, the row left behind is drawn at slideX-150, starting at
                    // the centre and moving left.
                    Sprites.drawSprite(labels[(rowCount + cursor - 1) %
                        rowCount][0], 120 + (slideX - ((240 + 30))), 186, 0, 0);

                }

                // Ends within one 18 px step of the centre. Starting at -30 or 270, this happens
                // after 8 frames, at 114 or 126.
                if (slideX >= 120 - 18 && slideX <= 120 + 18) {
                    sliding = false;
                }

            } else {

                if (wobbleDown) {
                    --wobble;
                } else {
                    ++wobble;
                }

                if (wobble < -3) {
                    wobbleDown = false;
                } else if (wobble > 3) {
                    wobbleDown = true;
                }

                Sprites.drawSprite(labels[cursor][0], 120 + wobble, 186, 0, 0);

                // Arrows sit 30 px in from each edge and shift 0 to 2 px, changing every 4 frames.
                Sprites.drawSprite(173, 30 - ((Main.frameCount / 4) % 3),
                        186 - Sprites.spriteDefs[174][4] / 2, 0, 0);

                Sprites.drawSprite(174, 240
                        - Sprites.spriteDefs[174][3] - 30
                        + ((Main.frameCount / 4) % 3), 186
                        - Sprites.spriteDefs[174][4] / 2, 0, 0);

            }

        }

    }

    /**
     * Not range-checked. The index must be within the row's length, because paint() reads
     * rows[i][selections[i]].
     */
    public static void setSelection(int row, int selIndex) {
        selections[row] = (byte) selIndex;
    }

    /**
     * The panel enters from x 240. It starts at y 160 when the menu's top is above 160, otherwise
     * at menuY, so paint() only ever moves panelY upward.
     */
    public static void startSlideIn() {
        slidingIn = true;
        slidingOut = false;

        panelX = 240;

        if (MenuScreen.menuY < 160) {
            panelY = 160;

        } else {
            panelY = menuY;
        }
    }

    /**
     * The slide-out starts from the menu's resting position.
     */
    public static void startSlideOut() {
        slidingIn = false;
        slidingOut = true;

        panelX = menuX;
        panelY = menuY;

    }

}
