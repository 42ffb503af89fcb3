/*
 * Runs the startup sequence through three phases: run() advances them from elapsed time, and
 * paint() draws the current one. In the logo phase the title is shown over black while run() loads
 * the animation images, moving on 2000 ms after construction. The title phase waits for
 * onSoundState with 100 (sound on, starting a MIDI jingle) or 101 (sound off). The animation then
 * steps through the frames table row by row, sets animationDone at the end and keeps showing the
 * last row. release() drops the images and closes the player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SplashScreen implements Runnable {

    /**
     * The player's answer to the sound prompt, readable by other classes.
     */
    public static boolean soundOn = false;

    private static boolean animating = true;

    private static boolean logoPhase = true;

    private static boolean titlePhase = false;

    public static boolean animationDone = false;

    private int screenWidth;

    private int screenHeight;

    private Image[] askImages;

    private Image[] aniImages;

    private Image[] titleImages;

    private long startTime;

    /**
     * Default duration of an animation row, in milliseconds.
     */
    private static int frameDelay = 40;

    private Player player;

    /**
     * Static, so the animation position carries over to any later instance.
     */
    private static int frameIndex = 0;

    /**
     * X centres of the three columns, relative to the background image's left edge.
     */
    private int[] columnX = { 35, 88, 140}; 

    /**
     * Vertical offsets for the image kinds. levels values also act as markers that pick a sprite
     * variant for kind 5.
     */
    private int[] offsets = { 16, 14, 5, 1, -3, -2, 2 }; 

    private int[] levels = new int[] { 18, 15, -2, 0 }; 

    /**
     * Each row holds a kind and a y value for each of three columns (entries 0 to 5), then its
     * duration in ms (entry 6). Kind -1 hides the column, and kind n draws aniImages[n+1]. The
     * first row lasts 500 ms and the last 1000 ms.
     */
    private int[][] frames = { 
        { 2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },
        { 2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay },
        { 2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay },
        { 2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay, 2 },
        { -1, levels[0], -1, levels[0], -1, levels[0], frameDelay },
        { -1, levels[0], 5, levels[0], -1, levels[0], frameDelay }, // 5,xx
        // ani5
        { -1, levels[0], 5, levels[1], -1, levels[0], frameDelay },
        { -1, levels[0], 5, levels[2], -1, levels[0], frameDelay },
        { -1, levels[0], 5, levels[3], -1, levels[0], frameDelay },
        { -1, levels[0], 5, levels[0], -1, levels[0], frameDelay },
        { -1, levels[0], 5, levels[1], 5, levels[0], frameDelay, 1 },
        { -1, levels[0], 5, levels[2], 5, levels[1], frameDelay },
        { 5, levels[0], 5, levels[3], 5, levels[2], frameDelay },
        { 5, levels[1], 5, levels[0], 5, levels[3], frameDelay },
        { 5, levels[2], 5, levels[1], 5, levels[0], frameDelay },
        { 5, levels[3], 5, levels[2], 5, levels[1], frameDelay },
        { 5, levels[0], 5, levels[3], 5, levels[2], frameDelay },
        { 5, levels[1], 5, levels[0], 5, levels[3], frameDelay },
        { 5, levels[2], 2, offsets[0], 5, levels[0], frameDelay },
        { 5, levels[3], 2, offsets[1], 5, levels[1], frameDelay },
        { 5, levels[0], 2, offsets[2], 5, levels[2], frameDelay },
        { 5, levels[1], 2, offsets[3], 5, levels[3], frameDelay },
        { 5, levels[2], 2, offsets[4], 5, levels[0], frameDelay },
        { 5, levels[3], 2, offsets[5], 5, levels[1], frameDelay },
        { 3, offsets[0], 2, offsets[6], 5, levels[2], frameDelay },
        { 3, offsets[1], 2, offsets[6], 5, levels[3], frameDelay },
        { 3, offsets[2], 2, offsets[6], 5, levels[0], frameDelay },
        { 3, offsets[3], 2, offsets[6], 5, levels[1], frameDelay },
        { 3, offsets[4], 2, offsets[6], 5, levels[2], frameDelay },
        { 3, offsets[5], 2, offsets[6], 5, levels[3], frameDelay },
        { 4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 } };

    private int starCount;

    /**
     * Width, height and count are ignored: the screen is taken as 240x320 with three stars lit.
     * startTime starts the 2000 ms logo timer.
     */
    public SplashScreen(int width, int height, int count) {
        starCount = 3;
        screenWidth = 240;
        screenHeight = 320;
        loadTitleImages();
        loadAskImages();
        startTime = System.currentTimeMillis();
    }

    /**
     * Ignored during the logo phase. In the title phase only 100 and 101 act, and each resets
     * startTime so the first row's timing begins at the choice. Sound errors are swallowed and the
     * animation runs silently.
     */
    public final void onSoundState(int button) {
        if (logoPhase)
            return;
        if (titlePhase) {
            if (button == 100) {
                soundOn = true;
                animating = true;
                titlePhase = false;
                startTime = System.currentTimeMillis();
                try {
                    loadSound();
                    if (player != null) {
                        player.start();
                    }
                } catch (Exception e) {
                }
            } else if (button == 101) {
                soundOn = false;
                animating = true;
                titlePhase = false;
                startTime = System.currentTimeMillis();
            }
            return;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (logoPhase) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            drawTitle(g);
        } else if (titlePhase) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            drawTitle(g);

            byte padding = 2;

            // The two prompts are pinned 2 px inside the lower corners.
            g.drawImage(askImages[2], padding, screenHeight - padding, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(askImages[3], screenWidth - padding, screenHeight
                    - padding, Graphics.RIGHT | Graphics.BOTTOM);

            // Tiles the strip image every 4 px across the width, 30 px above the bottom, with the
            // prompt centred just above it.
            for (int i = 0; i < screenWidth; i += 4) {
                g.drawImage(askImages[1], i, screenHeight - 30, 0);
            }

            g.drawImage(askImages[0], screenWidth >> 1, screenHeight - 33, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (animating) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());

            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

            // Centres the background: a 200 px wide image gives imageX = (240-200)>>1 = 20.
            int imageX = screenWidth - aniImages[0].getWidth() >> 1;
            int imageY = screenHeight - aniImages[0].getHeight() >> 1;

            g.drawImage(aniImages[0], imageX, imageY, 0);

            for (int k = 0; k < 3; k++) {
                // For column k, entry k<<1 is its kind and (k<<1)+1 its y value.
                if (frames[frameIndex][k << 1] != -1) {

                    int x = columnX[k];

                    // Kinds 3 and 4 ignore their slot and always draw at the left or right column.
                    // For example, kind 4 in slot 0 draws at x 140.
                    if (frames[frameIndex][k << 1] == 3) {
                        x = columnX[0];
                    } else if (frames[frameIndex][k << 1] == 4) {
                        x = columnX[2];
                    }

                    if (frames[frameIndex][k << 1] == 5) {

                        // Shifts columns 1 and 2 left by one pixel for the two top-anchored
                        // variants.
                        int[] columnShift = { 0, -1, -1 };

                        // Kind 5 with levels[3] (0) matches no branch, so that column is blank for
                        // the frame.
                        if (frames[frameIndex][(k << 1) + 1] == levels[0]) {
                            g.drawImage(aniImages[7], x + columnShift[k] + imageX, 73
                                    + imageY, Graphics.HCENTER | Graphics.TOP);
                        } else if (frames[frameIndex][(k << 1) + 1] == levels[1]) {
                            g.drawImage(aniImages[frames[frameIndex][k << 1] + 1],
                                    x + imageX, 100 + imageY, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (frames[frameIndex][(k << 1) + 1] == levels[2]) {
                            g.drawImage(aniImages[8], x + columnShift[k] + imageX, 72
                                    + imageY, Graphics.HCENTER | Graphics.TOP);
                        }

                    } else {
                        // Centred about y 100 plus the frame's offset.
                        g.drawImage(aniImages[frames[frameIndex][k << 1] + 1],
                                x + imageX, 100 + frames[frameIndex][(k << 1) + 1]
                                        + imageY, Graphics.HCENTER | Graphics.VCENTER);
                    }

                }
            }
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    public final void run() {

        // Each call during the logo phase loads the nine images ani0 to ani8. A failure prints a
        // message and leaves the later entries null.
        if (logoPhase) {
            loadAskImages();
            try {
                this.aniImages = new Image[9];

                for (int i = 0; i < 9; i++) {
                    this.aniImages[i] = Image.createImage("/logo/ani" + i + ".png");
                }
            }

            catch (Exception exception) {
                System.out.println("there is a error when loadLogo");
            }

            if (System.currentTimeMillis() - startTime >= 2000L) {
                logoPhase = false;
                titlePhase = true;
                return;
            }
            return;

        } else if (titlePhase) {
            return;
        } else if (animating) {
            // Compares the time since the row began with the row's duration; startTime is reset
            // as each row begins.
            if (System.currentTimeMillis() - startTime >= frames[frameIndex][6]) {
                frameIndex++;
                startTime = System.currentTimeMillis();
            }
            // Holds frameIndex on the last row, so paint() keeps showing it and animationDone
            // stays true.
            if (frameIndex >= frames.length) {
                animationDone = true;
                frameIndex--;
            }
            return;
        }
    }

    private void drawTitle(Graphics g) {
        // Title at the horizontal centre and a quarter of the height. Five stars follow, 20 px
        // apart starting 30 px left of centre, e.g. x 90 to 170 on a 240 px screen. The first
        // starCount stars use titleImages[2] and the rest titleImages[3].
        int x = screenWidth >> 1;
        int y = screenHeight >> 2;

        g.drawImage(titleImages[0], x, y, Graphics.HCENTER | Graphics.VCENTER);

        g.drawImage(titleImages[1], (screenWidth >> 1) - 75,
                (screenHeight >> 1) + 10, Graphics.VCENTER | Graphics.LEFT);

        Image star = null;
        for (int i = 0; i < 5; i++) {
            if (i < starCount) {
                star = titleImages[2];
            } else {
                star = titleImages[3];
            }

            g.drawImage(star, (screenWidth >> 1) - 30 + (i * 20),
                    (screenHeight >> 1) + 10, Graphics.VCENTER | Graphics.LEFT);
        }

    }

    /**
     * On failure, a message is printed and the entries not yet loaded stay null.
     */
    private void loadTitleImages() {
        try {
            titleImages = new Image[4];
            titleImages[0] = Image.createImage("/logo/gameTitle.png");

            for (int i = 0; i < 3; i++) {
                titleImages[i + 1] = Image.createImage("/logo/star" + i + ".png");

            }
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    private void loadAskImages() {

        // Returns once loaded, so later calls, including run()'s, reload nothing.
        if (askImages != null)
            return;
        try {
            askImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                askImages[i] = Image.createImage("/logo/ask" + i + ".png");
            }
        } catch (Exception exception) {
            System.out.println("there is a error when loadSoundAsk");
        }
    }

    private void loadSound() {

        try {
            player = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/logo/sound1.mid"), "audio/midi");
            // Realizing and prefetching here loads the MIDI data before start() is called. The
            // volume is set to 60 of 100 when a VolumeControl exists.
            player.realize();
            player.prefetch();

            VolumeControl vc;
            if ((vc = (VolumeControl) player
                    .getControl("VolumeControl")) != null) {
                int level = (int) (100 * 0.6f);
                vc.setLevel(level);
            }

        } catch (Exception exception) {
        }
    }

    public final void release() {
        titleImages = null;

        askImages = null;

        aniImages = null;

        // Nulls the animation tables as well, so paint() and run() must not be called after
        // release().
        columnX = null;
        offsets = null;
        levels = null;
        frames = null;

        if (player != null) {
            player.close();
        }
        player = null;

        System.gc();

    }

}
