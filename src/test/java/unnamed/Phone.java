package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator inside the test's JVM (headless, in-memory record
 * stores, the system class loader, so the tests see the game's static state) and presses keys on
 * its canvas as the phone would.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = Canvas.KEY_STAR;

    static void start() throws Exception {
        Headless.main(new String[] {"--propertiesjad", "target/ExtendTorpedo.jad", "--usesystemclassloader",
                "unnamed.ExtendTorpedoMidlet"});
        waitFor("the MIDlet", () -> Main.instance != null && GameCanvas.instance != null);
    }

    /** Starts the MIDlet and plays the intro through to the main menu, sound off. */
    static void toMainMenu() throws Exception {
        start();
        waitFor("the game canvas", () -> current() == GameCanvas.instance);
        waitFor("the sound question", () -> GameFlow.currentScene == 2 && SplashScreen.animationDone == false
                && sceneReady());
        Thread.sleep(2200);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> GameFlow.currentScene == 3 && sceneReady());
    }

    static boolean sceneReady() {
        return Main.currentCommand == 1 && Main.commandDone;
    }

    static Displayable current() {
        return Display.getDisplay(Main.instance).getCurrent();
    }

    static int key(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    /** Presses and releases one key, then gives the game thread two frames. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void pressAction(int gameAction) throws InterruptedException {
        press(key(gameAction));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
