/*
 * Drives the message screen on the running game through the Phone helpers and checks what it
 * wraps, draws and records. Each test shows a 30-line text, waits until a MessageCanvas is current
 * and shown, presses keys on it, then waits for the game canvas to come back, which happens once
 * running clears. Pixel checks paint the canvas into an off-screen image, so they read the drawing
 * itself rather than the phone's display. The tests share GameCanvas.instance.menuScreen, except
 * the swapped-keys test, which builds its own screen.
 */
package app.core;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Main;
import unnamed.Phone;

public class MessageScreenTest {

    /**
     * Thirty lines, each ending in a newline; the first test expects exactly 30 wrapped lines, so
     * the trailing newline must not start an empty line.
     */
    private static final String TEXT;

    static {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= 30; i++) {
            text.append("Line ").append(i).append('\n');
        }
        TEXT = text.toString();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Leaves the game canvas current, so it is the displayable each message keeps and
        // waitForTheGame expects back.
        Phone.toMainMenu(Phone.RIGHT_SOFT);
    }

    private static MessageCanvas show(MenuScreen screen, int state) throws Exception {
        screen.show(Main.instance, state, "Title", TEXT, "OK", "Back");
        Phone.waitFor("the message", () -> Phone.current() instanceof MessageCanvas && Phone.current().isShown());
        return (MessageCanvas) Phone.current();
    }

    private static void waitForTheGame(MenuScreen screen) throws Exception {
        Phone.waitFor("the game canvas", () -> Phone.current() == GameCanvas.instance);
        // The display switches back only after running is cleared, so the choice read after this
        // is final.
        assertFalse(MenuScreen.isRunning(screen));
    }

    private static int pixel(MessageCanvas canvas, int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare against plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void longTextScrollsLineByLineAndAcceptEndsWithChoiceTwo() throws Exception {
        MenuScreen screen = GameCanvas.instance.menuScreen;
        MessageCanvas canvas = show(screen, 0);
        assertEquals(30, MenuScreen.getLineCount(screen));
        assertEquals("Line 1", MenuScreen.getLines(screen)[0]);
        int visible = MenuScreen.getVisibleLines(screen);
        assertTrue(visible > 0 && visible < 30);
        // the down arrow at the right edge of the body, and no up arrow
        int width = canvas.getWidth();
        // drawArrow puts the down arrow's tip 24 pixels above the bottom and its base 6 above
        // that, so height - 27 lies inside it; y 31 lies inside the up arrow, between 28 and 34.
        int bottomArrow = canvas.getHeight() - 27;
        assertEquals(0xFFFFFF, pixel(canvas, width - 8, bottomArrow));
        assertEquals(0, pixel(canvas, width - 8, 31));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, MenuScreen.getTopLine(screen));
        // Forty presses are more than the 30 lines, so topLine must stop at 30 - visible rather
        // than keep growing.
        for (int i = 0; i < 40; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(30 - visible, MenuScreen.getTopLine(screen));
        assertEquals(0, pixel(canvas, width - 8, bottomArrow));
        assertEquals(0xFFFFFF, pixel(canvas, width - 8, 31));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(29 - visible, MenuScreen.getTopLine(screen));
        // In state 0 fire ends the message with choice 2.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitForTheGame(screen);
        assertEquals(2, MenuScreen.getChoice(screen));
    }

    @Test
    public void eachStateSendsAcceptAndCancelItsOwnWay() throws Exception {
        MenuScreen screen = GameCanvas.instance.menuScreen;
        show(screen, 1).keyPressed(Phone.LEFT_SOFT);
        waitForTheGame(screen);
        assertEquals(3, MenuScreen.getChoice(screen));
        show(screen, 0).keyPressed(Phone.RIGHT_SOFT);
        waitForTheGame(screen);
        assertEquals(0, MenuScreen.getChoice(screen));
        MessageCanvas canvas = show(screen, 4);
        canvas.keyPressed(Phone.RIGHT_SOFT);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitForTheGame(screen);
        assertEquals(1, MenuScreen.getChoice(screen));
        canvas = show(screen, 7);
        // State 7 ends on key code -21 with choice 1.
        canvas.keyPressed(-21);
        waitForTheGame(screen);
        assertEquals(1, MenuScreen.getChoice(screen));
        // In state 2 neither soft key ends the message; it still runs after 300 ms, so dismiss
        // ends it directly.
        canvas = show(screen, 2);
        canvas.keyPressed(Phone.LEFT_SOFT);
        canvas.keyPressed(Phone.RIGHT_SOFT);
        Thread.sleep(300);
        assertTrue(MenuScreen.isRunning(screen));
        MenuScreen.dismiss(screen, false);
        waitForTheGame(screen);
    }

    @Test
    public void swappedSoftKeysExchangeLabelsAndKeys() throws Exception {
        MenuScreen screen = new MenuScreen(true);
        MessageCanvas canvas = show(screen, 0);
        // the left corner shows the cancel label "Back", wider than "OK"
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
        int backWidth = MenuScreen.getTextFont(screen).stringWidth("Back");
        int okWidth = MenuScreen.getTextFont(screen).stringWidth("OK");
        int[] row = new int[canvas.getWidth()];
        int inked = 0;
        // Scans the bottom 16 rows between the right edge of OK and the right edge of Back; black
        // ink there means the wider cancel label sits in the left corner.
        for (int y = canvas.getHeight() - 18; y < canvas.getHeight() - 2; y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = okWidth + 4; x < backWidth + 2; x++) {
                if ((row[x] & 0xFFFFFF) == 0) {
                    inked++;
                }
            }
        }
        assertTrue(inked > 0);
        // With swapped keys, the left soft key cancels with choice 0 and the right one accepts
        // with 2.
        canvas.keyPressed(Phone.LEFT_SOFT);
        waitForTheGame(screen);
        assertEquals(0, MenuScreen.getChoice(screen));
        show(screen, 0).keyPressed(Phone.RIGHT_SOFT);
        waitForTheGame(screen);
        assertEquals(2, MenuScreen.getChoice(screen));
    }
}
