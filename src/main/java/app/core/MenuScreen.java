/*
 * State of the full-screen message that MessageCanvas shows and GameThread waits on: the MIDlet and
 * its display, the title, the wrapped lines and their scroll position, the two soft-key labels,
 * the colours and the choice the keys record. MessageCanvas and GameThread reach every field
 * through the static accessors below; the state is shared by all screens, so getState takes no
 * argument. show starts a message: it keeps the displayable that was current, wraps the text and
 * starts both threads. Accept and cancel end it with a choice: 2 or 3 as setChoice recorded it, 1
 * for accepted, 0 for cancelled. runLoop then makes the kept displayable current again.
 */
package app.core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {

    private static int state;

    private final boolean softKeysSwapped;

    private MIDlet midlet;

    private Display display;

    private Displayable previous;

    private volatile boolean running;

    private long showTime;

    private int delay = 300;

    private byte choice;

    private String title;

    private String acceptLabel;

    private String cancelLabel;

    private Image background;

    // x, y, width and height of the screen
    private int[] bounds = new int[4];

    private int screenWidth;

    private int screenHeight;

    private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private int lineHeight = textFont.getHeight() + 1;

    private String[] lines = new String[0];

    private int lineCount;

    private int topLine;

    private int visibleLines;

    private int titleColor = 0x000000;

    private int titleShadowColor = 0xAAAAAA;

    private int labelColor = 0x000000;

    private int labelShadowColor = 0xAAAAAA;

    private int textColor = 0xFFFFFF;

    private int textShadowColor = 0x404040;

    /**
     * With swapped soft keys the left key cancels and the right key accepts.
     */
    public MenuScreen(boolean softKeysSwapped) {
        this.softKeysSwapped = softKeysSwapped;
    }

    /**
     * Shows text under title on the MIDlet's display once the delay has passed, with the two
     * labels over the soft keys; state picks what accept and cancel do (see MessageCanvas).
     */
    public void show(MIDlet midlet, int state, String title, String text, String acceptLabel, String cancelLabel) {
        MenuScreen.state = state;
        this.midlet = midlet;
        this.display = null;
        this.previous = Display.getDisplay(midlet).getCurrent();
        this.title = title;
        this.acceptLabel = acceptLabel;
        this.cancelLabel = cancelLabel;
        this.choice = 0;
        // Each character ends at most one line, so the text never needs more than its length + 1.
        this.lines = new String[text.length() + 1];
        GameThread thread = new GameThread(this);
        MessageCanvas canvas = new MessageCanvas(this, thread);
        MessageCanvas.wrapText(canvas, text);
        this.showTime = System.currentTimeMillis();
        this.running = true;
        thread.start();
        new Thread(canvas).start();
    }

    /**
     * The choice the message ended with.
     */
    public static byte getChoice(MenuScreen screen) {
        return screen.choice;
    }

    static void runLoop(MenuScreen screen) {
        while (screen.running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        Display.getDisplay(screen.midlet).setCurrent(screen.previous);
    }

    private static void end(MenuScreen screen, byte choice) {
        screen.choice = choice;
        screen.running = false;
    }

    static void setChoice(MenuScreen screen, byte choice) {
        screen.choice = choice;
    }

    static void confirm(MenuScreen screen) {
        end(screen, screen.choice);
    }

    static void confirmAlternate(MenuScreen screen) {
        end(screen, screen.choice);
    }

    static void proceed(MenuScreen screen) {
        end(screen, (byte) 1);
    }

    static void dismiss(MenuScreen screen, boolean accepted) {
        end(screen, (byte) (accepted ? 1 : 0));
    }

    static int getState() {
        return state;
    }

    static boolean isRunning(MenuScreen screen) {
        return screen.running;
    }

    static boolean isSoftKeysSwapped(MenuScreen screen) {
        return screen.softKeysSwapped;
    }

    static MIDlet getMidlet(MenuScreen screen) {
        return screen.midlet;
    }

    static Display getDisplay(MenuScreen screen) {
        return screen.display;
    }

    static void setDisplay(MenuScreen screen, Display display) {
        screen.display = display;
    }

    static long getShowTime(MenuScreen screen) {
        return screen.showTime;
    }

    static int getDelay(MenuScreen screen) {
        return screen.delay;
    }

    static String getTitle(MenuScreen screen) {
        return screen.title;
    }

    static String getAcceptLabel(MenuScreen screen) {
        return screen.acceptLabel;
    }

    static String getCancelLabel(MenuScreen screen) {
        return screen.cancelLabel;
    }

    static Image getBackground(MenuScreen screen) {
        return screen.background;
    }

    static int[] getBounds(MenuScreen screen) {
        return screen.bounds;
    }

    static int getScreenWidth(MenuScreen screen) {
        return screen.screenWidth;
    }

    static void setScreenWidth(MenuScreen screen, int width) {
        screen.screenWidth = width;
    }

    static int getScreenHeight(MenuScreen screen) {
        return screen.screenHeight;
    }

    static void setScreenHeight(MenuScreen screen, int height) {
        screen.screenHeight = height;
    }

    static Font getTextFont(MenuScreen screen) {
        return screen.textFont;
    }

    static int getLineHeight(MenuScreen screen) {
        return screen.lineHeight;
    }

    static String[] getLines(MenuScreen screen) {
        return screen.lines;
    }

    static int getLineCount(MenuScreen screen) {
        return screen.lineCount;
    }

    static void setLineCount(MenuScreen screen, int count) {
        screen.lineCount = count;
    }

    static int getTopLine(MenuScreen screen) {
        return screen.topLine;
    }

    static int getVisibleLines(MenuScreen screen) {
        return screen.visibleLines;
    }

    static void setVisibleLines(MenuScreen screen, int count) {
        screen.visibleLines = count;
    }

    static void scrollUp(MenuScreen screen) {
        screen.topLine--;
    }

    static void scrollDown(MenuScreen screen) {
        screen.topLine++;
    }

    static void resetText(MenuScreen screen) {
        screen.topLine = 0;
        screen.lineCount = 0;
    }

    static int getTitleColor(MenuScreen screen) {
        return screen.titleColor;
    }

    static int getTitleShadowColor(MenuScreen screen) {
        return screen.titleShadowColor;
    }

    static int getLabelColor(MenuScreen screen) {
        return screen.labelColor;
    }

    static int getLabelShadowColor(MenuScreen screen) {
        return screen.labelShadowColor;
    }

    static int getTextColor(MenuScreen screen) {
        return screen.textColor;
    }

    static int getTextShadowColor(MenuScreen screen) {
        return screen.textShadowColor;
    }

    /**
     * Draws str at x, y with the anchor, over a shadow one pixel down and to the right.
     */
    static void drawText(MenuScreen screen, Graphics graphics, String str, int x, int y, int anchor, int color, int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(str, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Draws a small triangle at the right edge of the body, pointing up at its top or down at its
     * bottom, over a shadow one pixel down and to the right.
     */
    static void drawArrow(MenuScreen screen, Graphics graphics, boolean up, int color, int shadowColor) {
        int x = screen.screenWidth - 8;
        int tip = up ? 28 : screen.screenHeight - 24;
        int base = up ? tip + 6 : tip - 6;
        for (int shadow = 1; shadow >= 0; shadow--) {
            graphics.setColor(shadow == 1 ? shadowColor : color);
            graphics.fillTriangle(x + shadow, tip + shadow, x - 5 + shadow, base + shadow, x + 5 + shadow, base + shadow);
        }
    }
}
