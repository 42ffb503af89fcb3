/*
 * Checks the exit question from the main menu: rows 6 and 5 open scenes 10 and 9, where fire alone
 * returns to scene 3 without a destroy notice, while UP and then fire ends the MIDlet and clears
 * Main.instance.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {

    @Test
    public void noReturnsToTheMainMenuAndYesEndsTheMidlet() throws Exception {
        // a JAD with a More games link adds the seventh row, which asks the same question
        Phone.jad = "src/test/resources/MoreGames.jad";
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.menuRows());
        Phone.open(6);
        Phone.waitScene(10);
        Phone.fire();
        Phone.waitScene(3);
        Phone.open(5);
        Phone.waitScene(9);
        Phone.fire();
        Phone.waitScene(3);
        assertFalse(Phone.calls.contains("notifyDestroyed"));
        Phone.open(5);
        Phone.waitScene(9);
        Phone.pressAction(Canvas.UP);
        Phone.fire();
        // Phone records the destroy notice instead of carrying it out, so the test polls the call
        // list.
        Phone.waitFor("the MIDlet's end", () -> Phone.calls.contains("notifyDestroyed"));
        assertNull(Main.instance);
    }
}
