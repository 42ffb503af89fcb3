/*
 * Single shared full-screen canvas that shows an advert image for about three seconds and then
 * hands control back to the midlet. Instance creates it once; the constructor loads the image,
 * starts a background thread and records the screen size. run counts one tick per second. Once the
 * count passes 2, it calls startOriginApp on the midlet the first time (the start screen) or
 * destroyOriginApp otherwise, then ends. Pressing star while the canvas is shown asks the platform
 * to open the advertised page.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdvertTorpedoLi extends Canvas implements Runnable {

    private Image m_adv_img;

    private boolean m_notShown;
    private boolean m_isHide = false;
    private boolean m_isGameStart = true;
    private boolean m_isGameOver = false;
    private int m_paintCnt = 0;

    private ExtendTorpedoMidlet m_midlet;

    private static AdvertTorpedoLi canvas_Instance;
    private int m_screenWidth = 0, m_screenHeight = 0;

    /**
     * Only the first call creates the canvas; later calls return it and ignore their argument.
     */
    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        if (canvas_Instance == null) {
            canvas_Instance = new AdvertTorpedoLi(midlet);
        }
        return canvas_Instance;
    }

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        m_isHide = true;
        m_midlet = midlet;
        try {
            m_adv_img = Image.createImage("/torpedoAdv/adv.png");
        } catch (IOException exce) {
            exce.printStackTrace();
        }

        setFullScreenMode(true);

        repaint();
        new Thread(this).start();
        m_screenWidth = getWidth();
        m_screenHeight = getHeight();
    }

    protected void paint(Graphics gc) {
        gc.setColor(0xffffff);
        gc.fillRect(0, 0, getWidth(), getHeight());
        Font _font = gc.getFont();
        int _fontHeight = _font.getHeight();
        if (m_adv_img != null) {
            int _imgHeight = m_adv_img.getHeight();
            // The image is centred horizontally and lifted one font height above the vertical
            // centre, using the size recorded at construction.
            int _x = (m_screenWidth - m_adv_img.getWidth()) / 2, _y = (m_screenHeight - _imgHeight) / 2 - _fontHeight;
            gc.drawImage(m_adv_img, _x, _y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * m_notShown is true while the canvas is hidden, so key presses are ignored then.
     */
    protected void hideNotify() {
        m_notShown = true;
    }

    protected void showNotify() {
        m_notShown = false;
    }

    protected void keyPressed(int keyCode) {
        if (m_notShown) {
            return;
        }
        if ((keyCode == KEY_STAR)) {
            try {
                m_midlet.platformRequest("http://games.example");
            } catch (ConnectionNotFoundException exception) {
                exception.printStackTrace();
            }
        }
    }

    public boolean isHide() {
        return m_isHide;
    }

    public boolean isStartScreen() {
        return m_isGameStart;
    }

    public boolean isOverScreen() {
        return m_isGameOver;
    }

    public void setOverScreen() {
        m_isGameOver = true;
    }

    public void run() {
        while (true) {
            // The count goes 0, 1, 2, 3 with a one-second sleep before each increment, so the
            // hand-off happens on the fourth check, about three seconds after start. The thread
            // then returns, so it acts only once.
            if (m_paintCnt > 2) {
                m_paintCnt = 0;
                if (m_isGameStart) {
                    m_isGameStart = false;
                    m_midlet.startOriginApp();
                    return;
                } else {
                    m_isGameOver = true;
                    m_midlet.destroyOriginApp();
                    return;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exce) {
                exce.printStackTrace();
            }
            m_paintCnt++;
            repaint();
        }
    }
}
