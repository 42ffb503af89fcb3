package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {

    @Test
    public void logoSoundQuestionAnimationSplashLoadingThenMainMenu() throws Exception {
        Phone.start();
        Phone.waitScene(2);
        // the logo ignores the answer for its first two seconds
        Phone.fire();
        assertFalse(SplashScreen.soundOn);
        Thread.sleep(2300);
        Phone.fire();
        assertTrue(SplashScreen.soundOn);
        assertTrue(MusicPlayer.enabled);
        Phone.waitFor("the animation", () -> SplashScreen.animationDone);
        Phone.waitScene(0);
        Phone.waitScene(3);
        // the loading pass of scene 1 ran with its bar and loaded the menu texts and sprites
        assertFalse(Sprites.progressVisible);
        assertFalse(Sprites.firstLoad);
        assertEquals("v1.0.0", Main.texts[113]);
        assertNotNull(Sprites.resources[9]);
        assertNotNull(Sprites.resources[11]);
    }
}
