package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the game's MIDlet in MicroEmulator inside the test's JVM (headless, in-memory record
 * stores, the system class loader, so the tests see the game's static state) and presses keys on
 * its canvas as the phone would. The emulator's platform requests and destroy notices are recorded
 * in calls instead of being carried out.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static final List<String> calls = new Vector<String>();

    /** The JAD whose properties the MIDlet reads. */
    public static String jad = "target/ExtendTorpedo.jad";

    public static void start() throws Exception {
        Headless.main(new String[] {"--propertiesjad", jad, "--usesystemclassloader",
                "unnamed.ExtendTorpedoMidlet"});
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest") || method.getName().equals("notifyDestroyed")) {
                        calls.add(method.getName() + (method.getName().equals("platformRequest") ? " " + args[0] : ""));
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                    return method.invoke(emulator, args);
                }));
        waitFor("the MIDlet", () -> Main.instance != null && GameCanvas.instance != null);
    }

    /** Starts the MIDlet and plays the intro through to the main menu, answering the sound question with key. */
    public static void toMainMenu(int key) throws Exception {
        start();
        waitFor("the sound question", () -> GameFlow.currentScene == 2 && sceneReady());
        while (GameFlow.currentScene == 2 && !SplashScreen.animationDone) {
            press(key);
            Thread.sleep(300);
        }
        waitScene(3);
    }

    public static boolean sceneReady() {
        return Main.currentCommand == 1 && Main.commandDone;
    }

    /** The rows of the current menu, as MenuScreen counts them. */
    public static int menuRows() throws Exception {
        return (Byte) field(MenuScreen.class, "rowCount");
    }

    public static Displayable current() {
        return Display.getDisplay(Main.instance).getCurrent();
    }

    public static int key(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    /**
     * Presses and releases one key on the emulator's event thread, as its keypad does, so the key
     * never meets a paint half way; then gives the game thread a few frames.
     */
    public static void press(int keyCode) throws Exception {
        Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
        dispatcher.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((EventDispatcher) dispatcher.get(Display.getDisplay(Main.instance))).put(() -> {
            GameCanvas.instance.keyPressed(keyCode);
            GameCanvas.instance.keyReleased(keyCode);
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        Thread.sleep(150);
    }

    public static void pressAction(int gameAction) throws Exception {
        press(key(gameAction));
    }

    public static void fire() throws Exception {
        pressAction(Canvas.FIRE);
    }

    /** Slides the main menu carousel by steps (negative: to the left), waiting out each slide. */
    public static void slide(int steps) throws Exception {
        for (int i = 0; i < Math.abs(steps); i++) {
            pressAction(steps > 0 ? Canvas.RIGHT : Canvas.LEFT);
            waitFor("the slide", () -> !((Boolean) field(MenuScreen.class, "sliding")));
        }
    }

    /** Slides the main menu carousel to row and opens it. */
    public static void open(int row) throws Exception {
        slide(row - MenuScreen.cursor);
        fire();
    }

    /** Waits until the game has entered scene and runs it. */
    public static void waitScene(int scene) throws Exception {
        // stepCount counts the frames run since the scene was entered
        waitFor("scene " + scene, () -> GameFlow.currentScene == scene && sceneReady()
                && (Integer) field(GameFlow.class, "stepCount") > 1);
    }

    public static Object field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
