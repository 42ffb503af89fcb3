/*
 * Launches the MIDlet and checks the advert that comes before the game. While the advert is up,
 * the test pauses and resumes the MIDlet, and the star key records a platform request. The test
 * then expects the game canvas to take over after two to five seconds, with a running, unfrozen
 * game thread in scene 2.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LaunchTest {

    @Test
    public void advertForAboutThreeSecondsThenTheGameAndStarOpensThePage() throws Exception {
        Phone.start();
        AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(null);
        Phone.waitFor("the advert", () -> Phone.current() == advert && advert.isShown());
        long shown = System.currentTimeMillis();
        // the phone pauses and resumes the MIDlet while the advert is up
        MIDletAccess access = MIDletBridge.getMIDletAccess(Main.instance);
        access.pauseApp();
        access.startApp();
        advert.keyPressed(Canvas.KEY_STAR);
        assertEquals("platformRequest http://games.example", Phone.calls.get(0));
        Phone.waitFor("the game canvas", () -> Phone.current() == GameCanvas.instance);
        long waited = System.currentTimeMillis() - shown;
        assertTrue("advert shown " + waited + " ms", waited > 2000 && waited < 5000);
        assertFalse(advert.isStartScreen());
        // the game thread runs frames, unpaused
        int frames = Main.frameCount;
        Thread.sleep(500);
        assertTrue(Main.frameCount > frames);
        assertFalse(Main.frozen);
        assertEquals(2, GameFlow.currentScene);
    }
}
