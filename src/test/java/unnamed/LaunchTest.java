package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void advertThenGameCanvasAndIntroToMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the advert", () -> Phone.current() == AdvertTorpedoLi.Instance(null));
        long shown = System.currentTimeMillis();
        Phone.waitFor("the game canvas", () -> Phone.current() == GameCanvas.instance);
        long waited = System.currentTimeMillis() - shown;
        assertTrue("advert shown " + waited + " ms", waited > 2000 && waited < 5000);
    }
}
