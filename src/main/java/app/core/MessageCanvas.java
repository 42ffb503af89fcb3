/*
 * Full-screen canvas that shows a MenuScreen's wrapped message text with a title, two soft-key
 * labels and scroll arrows, and turns keys and taps into accept, cancel or scroll actions. All
 * message state lives in the shared MenuScreen and is read and written through its static
 * accessors, so the canvas itself holds only the screen and one key flag. wrapText must fill the
 * screen's line array and counts before paint can show any text. run waits until the screen's
 * delay has passed since its show time, then makes the canvas current and repaints it about ten
 * times a second while the screen reports running. keyPressed sends accept and cancel to different
 * MenuScreen calls depending on MenuScreen.getState.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class MessageCanvas extends Canvas implements Runnable {

    private final MenuScreen menuScreen;

    // set when the left soft key reports the DOWN game action
    private boolean leftSoftIsDown;

    private MessageCanvas(MenuScreen menuScreen) {
        this.menuScreen = menuScreen;
        setFullScreenMode(true);
        try {
            // getGameAction may throw for a key code the device does not define; the exception is
            // swallowed and the flag then stays false.
            if (getGameAction(-6) == DOWN) {
                this.leftSoftIsDown = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The GameThread argument is never read; this overload only delegates to the private
     * constructor.
     */
    MessageCanvas(MenuScreen menuScreen, GameThread unused) {
        this(menuScreen);
    }

    protected final void pointerPressed(int x, int y) {
        int width = getWidth();
        int height = getHeight();
        // Only taps in the bottom 20 pixels count: the left third becomes key -21 and the right
        // third -22, and the middle third does nothing. On a 240-wide screen x from 1 to 79 is
        // left and 161 to 239 is right.
        if (y > height - 20) {
            if (x > 0 && x < width / 3) {
                keyPressed(-21);
            } else if (x > (width << 1) / 3 && x < width) {
                keyPressed(-22);
            }
        }
    }

    // 126 selects the accept action, 127 the cancel action
    protected final void keyPressed(int keyCode) {
        // Key codes are first folded into one action: 126 or 127 for the two soft positions
        // (exchanged when MenuScreen reports soft keys swapped), -11 and -8 always cancel, and any
        // other key uses its game action, with FIRE counting as accept.
        int action;
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
            case 127:
                if (MenuScreen.isSoftKeysSwapped(this.menuScreen)) {
                    action = 126;
                    break;
                }
                action = 127;
                break;
            case -21:
            case 21:
            case 126:
                if (MenuScreen.isSoftKeysSwapped(this.menuScreen)) {
                    action = 127;
                    break;
                }
                action = 126;
                break;
            case -11:
            case -8:
                action = 127;
                break;
            case -6:
                // When key -6 reports DOWN on this device it scrolls instead of acting as a soft
                // key.
                if (this.leftSoftIsDown) {
                    action = DOWN;
                    break;
                } else if (MenuScreen.isSoftKeysSwapped(this.menuScreen)) {
                    action = 127;
                    break;
                } else {
                    action = 126;
                    break;
                }
            default:
                action = getGameAction(keyCode) == FIRE ? 126 : super.getGameAction(keyCode);
                break;
        }
        // Scrolling moves one line per press and stops at the ends: down only while lines remain
        // below the window (top + visible < count), up only while top > 0. With 20 lines and 13
        // visible, the top line ranges from 0 to 7.
        if (action == DOWN) {
            if (MenuScreen.getTopLine(this.menuScreen) + MenuScreen.getVisibleLines(this.menuScreen) < MenuScreen.getLineCount(this.menuScreen)) {
                MenuScreen.scrollDown(this.menuScreen);
            }
        } else if (action == UP && MenuScreen.getTopLine(this.menuScreen) > 0) {
            MenuScreen.scrollUp(this.menuScreen);
        }
        // The same action means different things per state: in 0 and 5 accept records choice 2 and
        // confirms, in 1 and 6 it records choice 3 and calls confirmAlternate, and cancel
        // dismisses with false in those four states. In 4 only accept acts (dismiss with true), in
        // 7 only accept acts (proceed), and 2, 3 and other states ignore keys. Scrolling above has
        // already happened regardless of state.
        switch (MenuScreen.getState()) {
            case 0:
            case 5:
                if (action == 126) {
                    MenuScreen.setChoice(this.menuScreen, (byte) 2);
                    MenuScreen.confirm(this.menuScreen);
                    return;
                } else if (action == 127) {
                    MenuScreen.dismiss(this.menuScreen, false);
                    return;
                } else {
                    return;
                }
            case 1:
            case 6:
                if (action == 126) {
                    MenuScreen.setChoice(this.menuScreen, (byte) 3);
                    MenuScreen.confirmAlternate(this.menuScreen);
                    return;
                } else if (action == 127) {
                    MenuScreen.dismiss(this.menuScreen, false);
                    return;
                } else {
                    return;
                }
            case 4:
                if (action == 126) {
                    MenuScreen.dismiss(this.menuScreen, true);
                    return;
                }
                return;
            case 7:
                if (action == 126) {
                    MenuScreen.proceed(this.menuScreen);
                    return;
                }
                return;
            case 2:
            case 3:
            default:
                return;
        }
    }

    protected final void paint(Graphics graphics) {
        // Screen size is refreshed on every paint and copied into bounds entries 2 and 3, so
        // MenuScreen code reading them sees the current canvas size.
        MenuScreen.setScreenWidth(this.menuScreen, getWidth());
        MenuScreen.setScreenHeight(this.menuScreen, getHeight());
        MenuScreen.getBounds(this.menuScreen)[2] = MenuScreen.getScreenWidth(this.menuScreen);
        MenuScreen.getBounds(this.menuScreen)[3] = MenuScreen.getScreenHeight(this.menuScreen);
        graphics.setFont(MenuScreen.getTextFont(this.menuScreen));
        graphics.setColor(16777215);
        // Layout: a white 24-pixel band at the top for the title, a black body from y 24 to height
        // - 20, and a white 20-pixel band at the bottom for the soft-key labels.
        graphics.fillRect(0, 0, MenuScreen.getScreenWidth(this.menuScreen), MenuScreen.getScreenHeight(this.menuScreen));
        graphics.setColor(0);
        graphics.fillRect(0, 24, MenuScreen.getScreenWidth(this.menuScreen), (MenuScreen.getScreenHeight(this.menuScreen) - 24) - 20);
        if (MenuScreen.getBackground(this.menuScreen) != null) {
            graphics.drawImage(MenuScreen.getBackground(this.menuScreen), MenuScreen.getScreenWidth(this.menuScreen) >> 1, MenuScreen.getScreenHeight(this.menuScreen) >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (MenuScreen.getTitle(this.menuScreen) != null) {
            MenuScreen.drawText(this.menuScreen, graphics, MenuScreen.getTitle(this.menuScreen), MenuScreen.getScreenWidth(this.menuScreen) >> 1, 22, Graphics.HCENTER | Graphics.BOTTOM,
                    MenuScreen.getTitleColor(this.menuScreen), MenuScreen.getTitleShadowColor(this.menuScreen));
        }
        // The left label is the accept label normally and the cancel label when swapped, matching
        // the key mapping in keyPressed. Each label is drawn only when it is not null.
        if ((MenuScreen.isSoftKeysSwapped(this.menuScreen) ? MenuScreen.getCancelLabel(this.menuScreen) : MenuScreen.getAcceptLabel(this.menuScreen)) != null) {
            MenuScreen.drawText(this.menuScreen, graphics,
                    MenuScreen.isSoftKeysSwapped(this.menuScreen) ? MenuScreen.getCancelLabel(this.menuScreen) : MenuScreen.getAcceptLabel(this.menuScreen),
                    2, MenuScreen.getScreenHeight(this.menuScreen) - 2, Graphics.LEFT | Graphics.BOTTOM,
                    MenuScreen.getLabelColor(this.menuScreen), MenuScreen.getLabelShadowColor(this.menuScreen));
        }
        if ((MenuScreen.isSoftKeysSwapped(this.menuScreen) ? MenuScreen.getAcceptLabel(this.menuScreen) : MenuScreen.getCancelLabel(this.menuScreen)) != null) {
            MenuScreen.drawText(this.menuScreen, graphics,
                    MenuScreen.isSoftKeysSwapped(this.menuScreen) ? MenuScreen.getAcceptLabel(this.menuScreen) : MenuScreen.getCancelLabel(this.menuScreen),
                    MenuScreen.getScreenWidth(this.menuScreen) - 2, MenuScreen.getScreenHeight(this.menuScreen) - 2, Graphics.RIGHT | Graphics.BOTTOM,
                    MenuScreen.getLabelColor(this.menuScreen), MenuScreen.getLabelShadowColor(this.menuScreen));
        }
        graphics.setColor(16777215);
        int y = 26;
        // Lines are drawn from topLine downward, starting at y 26 and one line height apart, for
        // at most the visible count. Drawing stops early at the first null entry.
        for (int line = MenuScreen.getTopLine(this.menuScreen); line < MenuScreen.getLineCount(this.menuScreen)
                && line < MenuScreen.getTopLine(this.menuScreen) + MenuScreen.getVisibleLines(this.menuScreen)
                && MenuScreen.getLines(this.menuScreen)[line] != null; line++) {
            MenuScreen.drawText(this.menuScreen, graphics, MenuScreen.getLines(this.menuScreen)[line], MenuScreen.getScreenWidth(this.menuScreen) >> 1, y, Graphics.HCENTER | Graphics.TOP,
                    MenuScreen.getTextColor(this.menuScreen), MenuScreen.getTextShadowColor(this.menuScreen));
            y += MenuScreen.getLineHeight(this.menuScreen);
        }
        // An up arrow shows when lines are hidden above and a down arrow when lines remain below,
        // using the same tests as scrolling.
        if (MenuScreen.getTopLine(this.menuScreen) > 0) {
            MenuScreen.drawArrow(this.menuScreen, graphics, true, MenuScreen.getTextColor(this.menuScreen), MenuScreen.getTextShadowColor(this.menuScreen));
        }
        if (MenuScreen.getTopLine(this.menuScreen) + MenuScreen.getVisibleLines(this.menuScreen) < MenuScreen.getLineCount(this.menuScreen)) {
            MenuScreen.drawArrow(this.menuScreen, graphics, false, MenuScreen.getTextColor(this.menuScreen), MenuScreen.getTextShadowColor(this.menuScreen));
        }
    }

    public final void run() {
        while (MenuScreen.isRunning(this.menuScreen)) {
            // Nothing is shown until the delay has elapsed since the show time. The display is
            // looked up and the canvas made current only once, on the first pass.
            if (MenuScreen.getShowTime(this.menuScreen) < System.currentTimeMillis() - MenuScreen.getDelay(this.menuScreen)) {
                if (MenuScreen.getDisplay(this.menuScreen) == null) {
                    MenuScreen.setDisplay(this.menuScreen, Display.getDisplay(MenuScreen.getMidlet(this.menuScreen)));
                    MenuScreen.getDisplay(this.menuScreen).setCurrent(this);
                }
                repaint();
                serviceRepaints();
                try {
                    // The 100 ms sleep paces repaints at about ten per second; an interrupt only
                    // shortens one wait.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    static void wrapText(MessageCanvas canvas, String str) {
        MenuScreen.resetText(canvas.menuScreen);
        // Visible lines is the body height divided by line height, rounded down: on a 320-high
        // canvas with 20-pixel lines, (320 - 24 - 20) / 20 = 13.
        MenuScreen.setVisibleLines(canvas.menuScreen, (canvas.getHeight() - 24 - 20) / MenuScreen.getLineHeight(canvas.menuScreen));
        // Every entry is cleared so that text from an earlier message cannot show after the new
        // last line, since paint stops at the first null.
        for (int i = 0; i < MenuScreen.getLines(canvas.menuScreen).length; i++) {
            MenuScreen.getLines(canvas.menuScreen)[i] = null;
        }
        // Lines wrap character by character, not at word boundaries, within the canvas width less
        // 12 pixels.
        int width = canvas.getWidth() - 12;
        int lineWidth = 0;
        int lineCount = 0;
        int length = str.length();
        char[] charArray = str.toCharArray();
        StringBuffer stringBuffer = new StringBuffer();
        for (int index = 0; index < length; index++) {
            char c = charArray[index];
            // Character 10 ends the current line even when that line is empty.
            if (c == 10) {
                lineWidth = 0;
                MenuScreen.getLines(canvas.menuScreen)[lineCount] = stringBuffer.toString();
                stringBuffer.setLength(0);
                lineCount++;
            } else {
                int charWidth = MenuScreen.getTextFont(canvas.menuScreen).charWidth(c);
                lineWidth += charWidth;
                // The character that overflows starts the next line, so its width becomes the new
                // running width. With a 228-pixel limit and 8-pixel characters, 28 fit on a line
                // (224) and the 29th begins line two.
                if (lineWidth > width) {
                    lineWidth = charWidth;
                    MenuScreen.getLines(canvas.menuScreen)[lineCount] = stringBuffer.toString();
                    stringBuffer.setLength(0);
                    stringBuffer.append(c);
                    lineCount++;
                } else {
                    stringBuffer.append(c);
                }
            }
        }
        // A trailing partial line is stored here; a text ending in a newline adds no extra line.
        // The lines array must have room for every produced line or the store throws.
        if (stringBuffer.length() > 0) {
            MenuScreen.getLines(canvas.menuScreen)[lineCount] = stringBuffer.toString();
            stringBuffer.setLength(0);
            lineCount++;
        }
        MenuScreen.setLineCount(canvas.menuScreen, lineCount);
    }
}
