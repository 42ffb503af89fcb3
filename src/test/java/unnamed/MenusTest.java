/*
 * Exercises the main-menu screens on one MIDlet, started once for the class with the sound
 * question answered by the right soft key, so music starts off. Most tests open a carousel row
 * with Phone.open, check the scene entered and the game's static state, then leave with the right
 * soft key. Each test must end at the main menu or on its way back, because the @After hook waits
 * for scene 3. The tests share the game's static fields and its record store.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        assertFalse(SplashScreen.soundOn);
        assertFalse(MusicPlayer.enabled);
    }

    @After
    public void backAtTheMainMenu() throws Exception {
        Phone.waitScene(3);
    }

    @Test
    public void carouselSlidesBothWaysAndFireOpensEachEntry() throws Exception {
        int first = MenuScreen.cursor;
        Phone.slide(-1);
        // The carousel has six entries, so one step left from cursor 0 is expected to wrap to 5;
        // (first + 5) % 6 holds for any start.
        assertEquals((first + 5) % 6, MenuScreen.cursor);
        Phone.slide(1);
        assertEquals(first, MenuScreen.cursor);
        // Rows 0 to 2 open scenes 4, 5 and 6, and each must be back at scene 3 before the next row
        // is opened.
        int[] scenes = {4, 5, 6};
        for (int row = 0; row < scenes.length; row++) {
            Phone.open(row);
            Phone.waitScene(scenes[row]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitScene(3);
        }
    }

    @Test
    public void optionsSoundRowSwitchesTheMusic() throws Exception {
        Phone.open(2);
        Phone.waitScene(6);
        Phone.fire();
        assertTrue(MusicPlayer.enabled);
        Phone.waitFor("track 2", () -> ((Byte) Phone.field(MusicPlayer.class, "currentTrack")) == 2);
        Phone.fire();
        assertFalse(MusicPlayer.enabled);
        // The test treats startTime set to Long.MAX_VALUE as stopped music.
        assertEquals(Long.MAX_VALUE, Phone.field(MusicPlayer.class, "startTime"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void musicPlayersAreCreatedRealizedAndStarted() throws Exception {
        Phone.open(2);
        Phone.waitScene(6);
        Phone.fire();
        // The array is fetched once; the lambdas read its slots on each poll, so they also see a
        // player created later.
        Player[] players = (Player[]) Phone.field(MusicPlayer.class, "players");
        Phone.waitFor("the player of track 2", () -> players[2] != null && players[2].getState() == Player.STARTED);
        // the main menu asks for track 0 while track 2 plays; it starts once track 2 ends
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(3);
        assertEquals(2, (byte) (Byte) Phone.field(MusicPlayer.class, "currentTrack"));
        // Stopping player 2 directly ends that track, which lets the pending track 0 start.
        players[2].stop();
        Phone.waitFor("track 0", () -> players[0] != null && players[0].getState() == Player.STARTED);
        Phone.open(2);
        Phone.waitScene(6);
        // Turning music off again restores the state the class started with.
        Phone.fire();
        assertFalse(MusicPlayer.enabled);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void helpPagesStopAtBothEndsAndTheRightSoftKeyLeaves() throws Exception {
        Phone.open(3);
        Phone.waitScene(7);
        // On the first help page LEFT must not go back, and the left soft label is expected to
        // read 4.
        Phone.pressAction(Canvas.LEFT);
        assertEquals(4, GameCanvas.leftSoftKey);
        // Twelve presses are more than the ten pages, so the last two must stop at the end; LEFT
        // then RIGHT lands on the last page again, where the left label is 0.
        for (int i = 0; i < 12; i++) {
            Phone.pressAction(Canvas.RIGHT);
        }
        Phone.pressAction(Canvas.LEFT);
        Phone.pressAction(Canvas.RIGHT);
        // the last of the ten pages shows no left label
        assertEquals(0, GameCanvas.leftSoftKey);
        assertEquals(7, GameFlow.currentScene);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void aboutPagesAndItsKeySequence() throws Exception {
        Phone.open(4);
        Phone.waitScene(8);
        // The unlock sequence is UP, DOWN, LEFT, RIGHT three times; eleven presses (i = 0 to 10)
        // end one RIGHT short, so the twelfth unlocks it.
        int[] sequence = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        for (int i = 0; i < 11; i++) {
            Phone.pressAction(sequence[i % 4]);
        }
        assertFalse(GameFlow.secretUnlocked);
        Phone.pressAction(Canvas.RIGHT);
        assertTrue(GameFlow.secretUnlocked);
        // the arrows still turn the pages afterwards
        Phone.pressAction(Canvas.LEFT);
        assertEquals(0, Phone.field(GameFlow.class, "optionPage"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void specialModeMenusOfferContinueAndLevelsOnceProgressExists() throws Exception {
        Phone.open(1);
        Phone.waitScene(5);
        // Row i of the special-mode menu is reached with i DOWN presses and opens scene 11 + i,
        // and rows holds its size with no progress; for example, row 1 opens scene 12 with three
        // rows.
        int[] scenes = {11, 12, 13, 14};
        int[] rows = {1, 3, 3, 1};
        for (int i = 0; i < 4; i++) {
            for (int down = 0; down < i; down++) {
                Phone.pressAction(Canvas.DOWN);
            }
            Phone.fire();
            Phone.waitScene(scenes[i]);
            assertEquals(rows[i], Phone.menuRows());
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitScene(5);
        }
        // Puzzle with levels 1-1 and 1-2 reached: New game, Continue, Select level
        GameFlow.stageMaxIndex[1] = 1;
        GameFlow.stageTimes[1][0][1] = 75;
        Phone.fire();
        Phone.waitScene(11);
        assertEquals(3, Phone.menuRows());
        // Two DOWN presses reach the third row, which opens level selection in scene 15.
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.DOWN);
        Phone.fire();
        Phone.waitScene(15);
        assertEquals(0, GameFlow.subIndex);
        // With two levels reached, RIGHT steps subIndex from 0 to 1 and then wraps back to 0,
        // while stageIndex stays 0.
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(1, GameFlow.subIndex);
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(0, GameFlow.subIndex);
        assertEquals(0, GameFlow.stageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(5);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void hiddenCanvasFreezesUntilTheRightSoftKey() throws Exception {
        GameCanvas.instance.hideNotify();
        Phone.waitFor("the freeze", () -> Main.frozen);
        // showNotify alone does not unfreeze: frameCount stays put for 300 ms and fire is ignored,
        // and only then does the right soft key resume the game thread.
        GameCanvas.instance.showNotify();
        int frames = Main.frameCount;
        Thread.sleep(300);
        assertTrue(Main.frozen);
        assertEquals(frames, Main.frameCount);
        Phone.fire();
        assertTrue(Main.frozen);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Main.frozen);
        Thread.sleep(200);
        assertTrue(Main.frameCount > frames);
    }

    @Test
    public void progressRoundTripsThroughTheRecordStore() throws Exception {
        // The indices span several modes, stages and sub-stages, so the round trip checks more
        // than the first entries.
        GameFlow.stageCounts[0] = 2;
        GameFlow.stageMaxIndex[0] = 3;
        GameFlow.stageValues[3][0][2] = 4321;
        GameFlow.stageTimes[4][5][4] = 99;
        Main.saveState(1);
        Main.saveState(1);
        // each save replaces the store, which then holds one record
        RecordStore store = RecordStore.openRecordStore("TVR", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Clearing the fields before loadState means the checks below pass only if the values were
        // read back; -1 is what stageMaxIndex holds with no level reached.
        GameFlow.stageCounts[0] = 0;
        GameFlow.stageMaxIndex[0] = -1;
        GameFlow.stageValues[3][0][2] = 0;
        GameFlow.stageTimes[4][5][4] = 0;
        assertTrue(Main.loadState(1));
        assertEquals(2, GameFlow.stageCounts[0]);
        assertEquals(3, GameFlow.stageMaxIndex[0]);
        assertEquals(4321, GameFlow.stageValues[3][0][2]);
        assertEquals(99, GameFlow.stageTimes[4][5][4]);
        // Puts mode 0's progress back to none for the tests that follow.
        GameFlow.stageCounts[0] = 0;
        GameFlow.stageMaxIndex[0] = -1;
    }
}
