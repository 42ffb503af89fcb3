/*
 * Checks the play rules on the board: where a throw sticks, what clears and falls, how chained
 * clears multiply points, the colour pick, the game menu, pausing, and progress across stages and
 * Mission goals. Each test overwrites the board with Stage.board and sets heldColor directly
 * before throwing. continueAfter sets a mode's furthest level by hand and chooses Continue, which
 * starts the level after it, so any level can be reached without playing the ones before.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class StageRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(Phone.RIGHT_SOFT);
    }

    @After
    public void home() throws Exception {
        Stage.home();
    }

    private static void classic() throws Exception {
        Stage.open(0, 0);
        Stage.play();
    }

    /** Continue in a mode whose furthest level is (stage, sub): it plays the level after. */
    private static void continueAfter(int mode, int stage, int sub) throws Exception {
        // Stage.home first leaves any level still running, so the helper can be called in the
        // middle of a test.
        Stage.home();
        GameFlow.stageCounts[mode] = (byte) stage;
        GameFlow.stageMaxIndex[mode] = (byte) sub;
        Stage.open(mode, 1);
        Stage.play();
    }

    @Test
    public void throwsStickToTheBarOrABoxAndOtherwiseMiss() throws Exception {
        classic();
        Stage.board(2, "1");
        // (3, 4) touches neither the bar row nor a box, so the throw misses; throwing at the
        // occupied (0, 0) is a second miss.
        Stage.throwAt(3, 4);
        assertEquals(0, StageData.board[3][4]);
        Stage.throwAt(0, 0);
        assertEquals(1, StageData.board[0][0]);
        assertEquals(2, StageData.misses);
        StageData.heldColor = 2;
        // Row 0 hangs from the bar, so the throw sticks, and (1, 5) then sticks under that box;
        // (2, 6) is only diagonal to a box, so it misses.
        Stage.throwAt(0, 5);
        assertEquals(2, StageData.board[0][5]);
        StageData.heldColor = 3;
        Stage.throwAt(1, 5);
        assertEquals(3, StageData.board[1][5]);
        StageData.heldColor = 3;
        Stage.throwAt(2, 6);
        assertEquals(0, StageData.board[2][6]);
        assertEquals(3, StageData.misses);
    }

    @Test
    public void matchesClearWhatNoLongerHangsFallsAndChainsMultiply() throws Exception {
        classic();
        // stones never match; the one under the cleared 1s falls, the one on the bar stays
        Stage.board(1, "S11.2", ".S..2");
        // Three 1s at (0, 1) to (0, 3) clear for 3 × 10, and the stone at (1, 1) loses its hold
        // and falls for 20: 50 points at combo 1.
        Stage.throwAt(0, 3);
        assertEquals(0, StageData.board[0][1] + StageData.board[0][2] + StageData.board[0][3]);
        assertEquals(0, StageData.board[1][1]);
        assertEquals(StageData.STONE, StageData.board[0][0]);
        assertEquals((3 * 10 + 1 * 20) * 1, StageData.score);
        assertEquals(1, StageData.combo);
        // a second clearing throw in a row doubles its points
        StageData.heldColor = 2;
        // The 2s at (0, 4), (1, 4) and (0, 5) clear as the second clearing throw in a row, so 3 ×
        // 10 is doubled: 50 + 60 = 110.
        Stage.throwAt(0, 5);
        assertEquals(50 + 3 * 10 * 2, StageData.score);
        assertEquals(2, StageData.bestCombo);
        // two of a colour stay, and the chain is broken
        Stage.board(3, "3");
        Stage.throwAt(0, 1);
        assertEquals(3, StageData.board[0][1]);
        assertEquals(0, StageData.combo);
        assertEquals(110, StageData.score);
    }

    @Test
    public void leftSoftKeyTakesTheNextColourOnTheBoard() throws Exception {
        classic();
        Stage.board(2, "25S");
        // The left soft key is expected to take the next colour on the board after the held one,
        // skip the stone, and wrap from 5 back to 2.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, StageData.heldColor);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, StageData.heldColor);
    }

    @Test
    public void gameMenuResumesRestartsAndQuits() throws Exception {
        classic();
        // The right soft key opens the game menu at state 3; fire on its first row resumes play
        // and resets resumeTime, so the 500 ms spent in the menu is not counted.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, StageData.state);
        Thread.sleep(500);
        Phone.fire();
        assertEquals(1, StageData.state);
        assertTrue(System.currentTimeMillis() - StageData.resumeTime < 400);
        Stage.board(1, "11.2");
        Stage.throwAt(0, 2);
        assertEquals(30, StageData.score);
        Phone.press(Phone.RIGHT_SOFT);
        // The second row restarts the level at its goal screen with the score at 0; the third row,
        // below, quits to scene 4.
        Phone.pressAction(Canvas.DOWN);
        Phone.fire();
        assertEquals(0, StageData.state);
        assertEquals(0, StageData.score);
        Stage.play();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.DOWN);
        Phone.fire();
        Phone.waitScene(4);
    }

    @Test
    public void pausingCountsNeitherPlayTimeNorTheBarAndResumesTheMusic() throws Exception {
        classic();
        Stage.board(1, "1");
        // With a 1000 ms drop interval, a 1500 ms freeze that was counted would lower the bar;
        // barDrop at 0 and under 500 ms of added playTime show it was not counted.
        StageData.dropInterval = 1000;
        StageData.resumeTime = System.currentTimeMillis();
        MusicPlayer.enabled = true;
        GameCanvas.instance.hideNotify();
        Phone.waitFor("the freeze", () -> Main.frozen);
        assertEquals(Long.MAX_VALUE, Phone.field(MusicPlayer.class, "startTime"));
        long played = StageData.playTime;
        Thread.sleep(1500);
        GameCanvas.instance.showNotify();
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Main.frozen);
        assertNotEquals(Long.MAX_VALUE, Phone.field(MusicPlayer.class, "startTime"));
        MusicPlayer.enabled = false;
        assertEquals(0, StageData.barDrop);
        assertTrue(StageData.playTime - played < 500);
        Phone.waitFor("the bar", () -> StageData.barDrop == 1);
    }

    @Test
    public void continueCrossesToTheNextStageWhereStonesAppear() throws Exception {
        // With stage 1, sub 3 as the furthest level, Continue plays sub-stage 4, and winning it
        // moves progress to stage 2 with stageMaxIndex back at -1.
        continueAfter(0, 1, 3);
        assertEquals(1, GameFlow.stageIndex);
        assertEquals(4, GameFlow.subIndex);
        boolean stones = false;
        for (byte[] row : StageData.board) {
            for (byte cell : row) {
                stones |= cell == StageData.STONE;
            }
        }
        assertTrue(stones);
        // winning the last sub-stage opens the next stage
        Stage.board(4, "44");
        Stage.throwAt(0, 2);
        assertEquals(2, StageData.state);
        assertEquals(2, GameFlow.stageCounts[0]);
        assertEquals(-1, GameFlow.stageMaxIndex[0]);
        Phone.fire();
        assertEquals(2, GameFlow.stageIndex);
        assertEquals(0, GameFlow.subIndex);
        // a later, lower result keeps the best score
        GameFlow.stageValues[0][1][4] = 500;
        continueAfter(0, 1, 3);
        Stage.board(4, "44");
        Stage.throwAt(0, 2);
        assertEquals(500, GameFlow.stageValues[0][1][4]);
        assertEquals(2, GameFlow.stageCounts[0]);
    }

    @Test
    public void missionGoalsChainPointsStonesAndColour() throws Exception {
        // Goal type 1 with value 3 is met by three clearing throws in a row (1s, 2s, then 3s);
        // after only two, the level goes on.
        continueAfter(4, 0, 0);
        assertEquals(1, StageData.goalType);
        assertEquals(3, StageData.goalValue);
        Stage.board(1, "11.22.33.4");
        Stage.throwAt(0, 2);
        StageData.heldColor = 2;
        Stage.throwAt(0, 5);
        assertEquals(1, StageData.state);
        StageData.heldColor = 3;
        Stage.throwAt(0, 8);
        assertEquals(2, StageData.state);

        continueAfter(4, 0, 1);
        // The first throw clears seven 1s, 70 points and short of 300; the second clears 32
        // connected 1s, at least 320 points.
        assertEquals(300, StageData.goalValue);
        Stage.board(1, "11.4", "1111");
        Stage.throwAt(0, 2);
        assertEquals(1, StageData.state);
        Stage.board(1, "1111111.4", "11111111", "11111111", "11111111");
        Stage.throwAt(0, 7);
        assertEquals(2, StageData.state);

        continueAfter(4, 0, 2);
        // The level is expected to go on after the stone under the 1s falls, and to be won once
        // the stone under the 4s falls too.
        assertEquals(3, StageData.goalType);
        Stage.board(1, "11.44", "S...S");
        Stage.throwAt(0, 2);
        assertEquals(1, StageData.state);
        StageData.heldColor = 4;
        Stage.throwAt(0, 5);
        assertEquals(2, StageData.state);

        continueAfter(4, 0, 3);
        assertEquals(4, StageData.goalType);
        int keep = StageData.goalValue;
        // The board holds the goalValue colour beside two boxes of another colour (for example 3
        // when the goal colour is 2, 1 when it is 7); clearing those three while the goal colour
        // stays wins.
        int other = keep % 7 + 1;
        Stage.board(other, "" + keep + other + other);
        Stage.throwAt(0, 3);
        assertEquals(2, StageData.state);
    }
}
