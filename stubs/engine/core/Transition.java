/*
 * Stand-in for the outside engine's scene transition: only the five calls GameFlow.requestScene
 * makes. The game never creates one, so nothing here draws.
 */
package engine.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Transition {

    public void setPrimaryColors(int first, int second) {
    }

    public void setSecondaryColors(int first, int second) {
    }

    public void setTertiaryColors(int first, int second) {
    }

    public void setIcon(Image icon) {
    }

    public void start(Canvas canvas, MIDlet midlet, long delay, Object target) {
    }
}
