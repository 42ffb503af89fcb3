/*
 * Midlet that shows the advert canvas before the game from Main. startApp shows the advert while
 * it is still the start screen and otherwise defers to Main.startApp. When the advert finishes, it
 * calls startOriginApp, which starts Main if needed, waits until the current displayable is no
 * longer the advert, then remembers that displayable and makes it current.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends Main {

    AdvertTorpedoLi advSlip;
    Displayable originCanvas;

    public ExtendTorpedoMidlet() {
        advSlip = AdvertTorpedoLi.Instance(this);
        originCanvas = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable _canvas = Display.getDisplay(this).getCurrent();
        if (originCanvas == advSlip) {
            super.startApp();
            return;
        }
        if (_canvas != null && _canvas != advSlip && originCanvas == null) {
            originCanvas = _canvas;
        }
        if (advSlip.isStartScreen()) {
            Display.getDisplay(this).setCurrent(advSlip);
        } else {
            super.startApp();
        }
    }

    public void startOriginApp() {
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            while (originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        // If the remembered displayable is still not shown after being made current, Main.startApp
        // runs again. Setting the displayable that is already current again would hide and show
        // it, and hiding pauses the game.
        if (Display.getDisplay(this).getCurrent() != originCanvas) {
            Display.getDisplay(this).setCurrent(originCanvas);
        }
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
