/*
 * Main game canvas: it turns device keys and taps into shared key state that game code polls, and
 * paints either a loading bar or the current mode's scene with soft-key labels and a pause
 * overlay. keyPressed and keyReleased map raw codes through mapKey, then set or clear static
 * soft-key flags and two bit sets. While a mode is running, each press is also passed to
 * GameFlow.handleInput or StageData.handleInput, chosen by Main.currentCommand. Game code reads the
 * key state through consumeSoftKey, isKeyPressed and isKeyHeld, which can clear what they read.
 * Drawing coordinates assume a 240 by 320 screen.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.MenuScreen;
import engine.core.Transition;

public final class GameCanvas extends Canvas {

    public static GameCanvas instance = null;

    /**
     * Entries 0 and 1 track mapped keys 100 and 101 and are cleared on release or by
     * consumeSoftKey.
     */
    private static boolean[] softKeys = new boolean[5];

    /**
     * Seeded with 0, so the sequence is the same on every run.
     */
    public static Random random = new Random(0);

    static boolean canVibrate = true;

    static boolean vibrationOn = true;

    private static int[] progressSteps = {0, 30, 60, 100};

    // sine of 0..90 degrees in 5 degree steps, scaled by 10000
    private static short[] sineTable = {0, 872, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000};

    /**
     * leftSoftKey and rightSoftKey index this table; an index of 0 means no label is drawn.
     */
    private static int[] softKeySprites = {0, 10, 11, 12, 13, 207, 208};

    public static byte leftSoftKey = 0;

    public static byte rightSoftKey = 0;

    static boolean active = true;

    private static byte mode = 2;

    static Image starsImage;

    static boolean hasStarsImage;

    // bit sets of key codes: pressed keys stay set until consumed or released, held keys until released
    private static long[] pressedKeys = {0, 0};

    private static long[] heldKeys = {0, 0, 0, 0};

    /**
     * The sound question already ran as scene 2 at start, so scene 1 does not ask again.
     */
    static boolean showSoundPrompt = false;

    public MenuScreen menuScreen;

    /**
     * Nothing creates one, so GameFlow.requestScene takes its direct path.
     */
    Transition transition;

    private boolean leftSoftIsDown;

    /**
     * Reads and clears in one step, so each press is reported once.
     */
    public static final boolean consumeSoftKey(int index) {
        boolean pressed = softKeys[index];
        softKeys[index] = false;
        return pressed;
    }

    public static final boolean isKeyPressed(int key, boolean consume) {
        // key >> 6 picks the word and key % 64 the bit, so key 6 is bit 6 of word 0. Consuming
        // clears the bit, so the press is seen only once.
        boolean pressed = (pressedKeys[key >> 6] & (1L << (key % 64))) != 0;
        if (consume) {
            pressedKeys[key >> 6] &= ~(1L << (key % 64));
        }
        return pressed;
    }

    public static final boolean isKeyHeld(int key, boolean consume) {
        // Uses the same bit layout as isKeyPressed. Consuming clears the held bit, so this reports
        // false until the key is pressed again, even while it is still down.
        boolean held = (heldKeys[key >> 6] & (1L << (key % 64))) != 0;
        if (consume) {
            heldKeys[key >> 6] &= ~(1L << (key % 64));
        }
        return held;
    }

    /**
     * The value argument is not read; the device vibrates for 150 ms. Both flags are cleared only
     * when the device fails to vibrate, so later calls do nothing.
     */
    static void vibrate(int value) {
        try {
            if (vibrationOn && canVibrate) {
                Main.display.vibrate(150);
            }
        } catch (Exception e) {
            canVibrate = false;
            vibrationOn = false;
        }
    }

    /**
     * Folds raw codes into the game's codes: 101 and 100 for the two soft positions, 102 for -11
     * and -8, digit, star and pound codes unchanged, and every other key its MIDP game action. Key
     * -6 becomes DOWN (6) where the device reports it as DOWN, and 100 otherwise.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
            case 101:
                return 101;
            case -21:
            case 21:
            case 100:
                return 100;
            case -11:
            case -8:
                return 102;
            case -6:
                return this.leftSoftIsDown ? DOWN : 100;
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return keyCode;
            default:
                return super.getGameAction(keyCode);
        }
    }

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        Sprites.loadTables();
        hasStarsImage = false;
        // hasStarsImage records whether starsImage can be used; a failed load leaves it false.
        try {
            starsImage = Image.createImage("/Xango_stars.png");
            hasStarsImage = true;
        } catch (Exception e) {
            hasStarsImage = false;
        }
        // getGameAction may throw for an undefined key code; leftSoftIsDown then keeps its default
        // of false.
        try {
            this.leftSoftIsDown = getGameAction(-6) == DOWN;
        } catch (Exception e) {
        }
        this.menuScreen = new MenuScreen(false);
    }

    public final void paint(Graphics graphics) {
        try {
            // Sprites draws through the Graphics set here, so it must be set before any drawing
            // below.
            Sprites.setGraphics(graphics);
            try {
                if (!Sprites.progressVisible) {
                    // Scenes are drawn only once Main reports the command done. An exception from
                    // a scene is printed, and painting continues with the overlay.
                    if (Main.currentCommand > 0 && Main.commandDone) {
                        switch (Main.currentCommand) {
                            case 1:
                                try {
                                    GameFlow.paintScene(graphics);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            case 2:
                                try {
                                    StageData.paint(graphics);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                        }
                        // While frozen, a band two font heights tall, centred on y 160 and edged
                        // with one-pixel lines, shows text 38 over the scene. The soft-key labels
                        // are skipped.
                        if (Main.frozen) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 160 - Sprites.fontHeights[0], 240, Sprites.fontHeights[0] << 1);
                            graphics.setColor(15663104);
                            graphics.fillRect(0, 160 - Sprites.fontHeights[0], 240, 1);
                            graphics.fillRect(0, 160 + Sprites.fontHeights[0], 240, 1);
                            Sprites.drawText(graphics, 0, Main.texts[38], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                            Sprites.drawSprite(softKeySprites[2], 239, 319, 0, 0);
                            return;
                        }
                        // Each side draws sprite 24 as a backing, offset a quarter of
                        // spriteDefs[24][3] past the screen edge, then draws the label sprite at
                        // the corner (1, 319) or (239, 319).
                        byte left = leftSoftKey;
                        byte right = rightSoftKey;
                        if (left != 0) {
                            Sprites.drawSprite(24, -(Sprites.spriteDefs[24][3] / 4), 320 - (Sprites.spriteDefs[24][4] / 2) + 1, 0, 0);
                            Sprites.drawSprite(softKeySprites[left], 1, 319, 0, 0);
                        }
                        if (right != 0) {
                            Sprites.drawSprite(24, 240 + (Sprites.spriteDefs[24][3] / 4), (320 - (Sprites.spriteDefs[24][4] / 2)) + 1, 0, 0);
                            Sprites.drawSprite(softKeySprites[right], 239, 319, 0, 0);
                            return;
                        }
                        return;
                    }
                    return;
                }
                int barY;
                int barWidth;
                // While loading, barWidth scales the loaded count to at most 120 pixels: 30 of 60
                // loaded gives 30 * 120 / 60 = 60. A visibleCount of 0 throws, and the catch swallows
                // it, so no bar is drawn. firstLoad puts the bar at y 288 with no panel or
                // text.
                if (Sprites.firstLoad) {
                    barY = 288;
                    barWidth = Sprites.loadProgress * 120 / Sprites.visibleCount;
                } else {
                    barY = 160 + Sprites.fontHeights[1];
                    barWidth = Sprites.loadProgress * 120 / Sprites.visibleCount;
                    Sprites.drawGradientPanel(graphics, -2, 107, 244, 106);
                    Sprites.drawText(graphics, 0, Main.texts[37], 120, barY - Sprites.fontHeights[0], Graphics.VCENTER | Graphics.HCENTER);
                }
                graphics.setColor(16777215);
                graphics.drawRect(57, barY - 2, 125, 13);
                int offset = 0;
                while (true) {
                    if (offset < barWidth) {
                        // The bar is drawn as 2-pixel strips from x 60. Green and blue rise by 3
                        // per pixel of offset, so the strip at offset 0 is pure red and strips
                        // from offset 86 onward are white.
                        graphics.setColor(255, Math.min(255, offset * 3), Math.min(255, offset * 3));
                        graphics.fillRect(offset + 60, barY, 2, 10);
                        offset += 2;
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        // Taps in the bottom corners act as the soft keys: below y 293, x under 30 gives mapped
        // key 100 and x over 210 gives 101. pointerReleased matches them so the soft flags clear.
        if (x < 30 && y > 293) {
            keyPressed(100);
        }
        if (x > 210 && y > 293) {
            keyPressed(101);
        }
    }

    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        if (x < 30 && y > 293) {
            keyReleased(100);
        }
        if (x > 210 && y > 293) {
            keyReleased(101);
        }
    }

    public final void keyPressed(int keyCode) {
        // Soft keys 100 and 101 only set their flag; every other mapped key is marked held and
        // also pressed.
        boolean softKey = false;
        int key = mapKey(keyCode);
        if (key < 0) {
            switch (key) {
                case 100:
                    softKeys[0] = true;
                    softKey = true;
                    break;
                case 101:
                    softKeys[1] = true;
                    softKey = true;
                    break;
                case 102:
                    softKeys[2] = true;
                    softKey = true;
                    break;
            }
        } else if (key == 100) {
            softKeys[0] = true;
            softKey = true;
        } else if (key == 101) {
            softKeys[1] = true;
            softKey = true;
        } else {
            heldKeys[key >> 6] |= 1L << (key % 64);
        }
        if (!softKey) {
            pressedKeys[key >> 6] |= 1L << (key % 64);
        }
        try {
            // Input is forwarded only once Main reports the command done. While frozen, presses do
            // not reach the game, and only a key for which Main.checkKey(5, true) is true
            // unfreezes.
            if (Main.currentCommand > 0 && Main.commandDone) {
                if (!Main.frozen) {
                    switch (Main.currentCommand) {
                        case 1:
                            GameFlow.handleInput();
                            return;
                        case 2:
                            StageData.handleInput();
                            return;
                        default:
                            return;
                    }
                } else if (Main.checkKey(5, true)) {
                    // Both StageData times are reset to now before unfreezing. Music then resumes
                    // with replayLast: in mode 1 with false after paintCount is reset, and in mode
                    // 2 with true for StageData states 0, 1 and 3 and false otherwise.
                    StageData.resumeTime = StageData.lastTickTime = System.currentTimeMillis();
                    Main.frozen = false;
                    switch (Main.currentCommand) {
                        case 1:
                            GameFlow.paintCount = 0;
                            MusicPlayer.replayLast(false);
                            return;
                        case 2:
                            if (StageData.state == 0 || StageData.state == 3 || StageData.state == 1) {
                                MusicPlayer.replayLast(true);
                                return;
                            }
                            MusicPlayer.replayLast(false);
                            return;
                        default:
                            return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing always clears the pressed bit, so a press not read before release is lost.
        // Soft keys clear their flag and other keys clear their held bit.
        int key = mapKey(keyCode);
        if (key < 0) {
            switch (key) {
                case 100:
                    softKeys[0] = false;
                    break;
                case 101:
                    softKeys[1] = false;
                    break;
                case 102:
                    softKeys[2] = false;
                    break;
            }
        } else if (key == 100) {
            softKeys[0] = false;
        } else if (key == 101) {
            softKeys[1] = false;
        } else {
            heldKeys[key >> 6] &= ~(1L << (key % 64));
        }
        pressedKeys[key >> 6] &= ~(1L << (key % 64));
    }

    /**
     * Leaving the screen pauses the game through Main, and returning resumes it.
     */
    protected final void hideNotify() {
        Main.pauseGame();
    }

    protected final void showNotify() {
        Main.resumeGame();
    }
}
