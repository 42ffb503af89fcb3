/*
 * Plays one level in each of the five modes through Stage, from a main menu reached once for the
 * class; after each test Stage.home returns to scene 3. Each test opens a mode, starts play,
 * overwrites the board, throws, and reads StageData.state, where the waits use 0 for the goal
 * screen, 1 for playing, 2 for won and 4 for lost. The results are read from GameFlow arrays
 * indexed by mode, stage and sub-stage.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class StageModesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(Phone.RIGHT_SOFT);
    }

    @After
    public void home() throws Exception {
        Stage.home();
    }

    @Test
    public void classicIsWonByClearingTheBoardAndLostAtTheGround() throws Exception {
        Stage.open(0, 0);
        assertEquals(0, StageData.mode);
        assertEquals(0, GameFlow.stageIndex);
        assertEquals(0, GameFlow.subIndex);
        Stage.play();
        Stage.board(1, "11");
        Thread.sleep(1100);
        // Colour 1 at (0, 2) makes three 1s in a row, and clearing the whole board wins: 3 × 10 =
        // 30 points.
        Stage.throwAt(0, 2);
        assertEquals(2, StageData.state);
        assertEquals(30, GameFlow.stageValues[0][0][0]);
        assertEquals(2, GameFlow.stageTimes[0][0][0]);
        assertEquals(0, GameFlow.stageMaxIndex[0]);
        // the result is in the record store that the start reads
        GameFlow.stageValues[0][0][0] = 0;
        GameFlow.stageMaxIndex[0] = -1;
        assertTrue(Main.loadState(1));
        assertEquals(30, GameFlow.stageValues[0][0][0]);
        assertEquals(0, GameFlow.stageMaxIndex[0]);
        // fire plays the next level, which is lost at the ground
        Phone.fire();
        assertEquals(1, GameFlow.subIndex);
        Stage.play();
        // Ten boxes stacked in column 0 reach the ground after a single bar drop, which the 100 ms
        // interval makes happen almost at once.
        Stage.board(1, "1", "1", "1", "1", "1", "1", "1", "1", "1", "1");
        StageData.dropInterval = 100;
        Phone.waitFor("the ground", () -> StageData.state == 4);
        assertEquals(1, StageData.barDrop);
        assertEquals(0, GameFlow.stageMaxIndex[0]);
        assertEquals(0, GameFlow.stageValues[0][0][1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(4);
        // Continue now plays the level after 1-1
        Phone.pressAction(Canvas.DOWN);
        Phone.fire();
        Phone.waitFor("the goal screen", () -> Stage.running() && StageData.state == 0);
        assertEquals(1, GameFlow.subIndex);
    }

    @Test
    public void puzzleDoesNotLowerAndIsLostWhenItsBoxesRunOut() throws Exception {
        Stage.open(1, 0);
        // The Puzzle deal is expected to give half as many boxes to throw as there are on the
        // board.
        assertEquals(StageData.boxesLeft, countBoxes() / 2);
        Stage.play();
        Stage.board(1, "12");
        // Puzzle ignores the short drop interval, so barDrop stays 0; with two boxes left, the
        // second miss ends the level at state 4 with no time recorded.
        StageData.dropInterval = 100;
        StageData.boxesLeft = 2;
        Stage.throwAt(5, 5);
        assertEquals(1, StageData.state);
        Stage.throwAt(5, 6);
        assertEquals(4, StageData.state);
        assertEquals(2, StageData.misses);
        assertEquals(0, StageData.barDrop);
        assertEquals(0, GameFlow.stageTimes[1][0][0]);
    }

    @Test
    public void timeAttackEndsWhenItsTimeIsUpAndDealsClearedBoardsAgain() throws Exception {
        Stage.open(2, 1);
        assertEquals(60000, StageData.timeLimit);
        Stage.play();
        Stage.board(3, "33");
        Stage.throwAt(0, 2);
        assertEquals(1, StageData.state);
        // In Time attack, clearing the board deals a new one, counted in deals, instead of
        // winning.
        assertEquals(2, StageData.deals);
        assertTrue(countBoxes() > 0);
        // playTime 100 ms short of the limit ends the round within a few frames, and the 30 points
        // become sub-stage 1's best.
        StageData.playTime = 59900;
        Phone.waitFor("the end of the round", () -> StageData.state == 4);
        assertEquals(30, GameFlow.stageValues[2][0][1]);
    }

    @Test
    public void oneShotEndsWhenItsBoxesAreUsed() throws Exception {
        Stage.open(3, 0);
        // Of the ten boxes, one goes on the clearing throw and nine on throws at the bottom row;
        // the level stays at state 1 until the last throw ends it at 4.
        assertEquals(10, StageData.boxesLeft);
        Stage.play();
        Stage.board(2, "22");
        Stage.throwAt(0, 2);
        assertEquals(2, StageData.deals);
        for (int i = 0; i < 9; i++) {
            assertEquals(1, StageData.state);
            Stage.throwAt(9, i % 2);
        }
        assertEquals(4, StageData.state);
        assertEquals(30, GameFlow.stageValues[3][0][0]);
    }

    @Test
    public void missionIsWonByItsGoalOnly() throws Exception {
        Stage.open(4, 0);
        // sub-stage 1: clear 5 boxes with one throw
        assertEquals(0, StageData.goalType);
        assertEquals(5, StageData.goalValue);
        Stage.play();
        Stage.board(1, "11.3", "2");
        Stage.throwAt(0, 2);
        assertEquals(1, StageData.state);
        Stage.board(1, "11.3", "2", "2");
        Stage.throwAt(0, 2);
        assertEquals(2, StageData.state);
        assertTrue(GameFlow.stageTimes[4][0][0] > 0);
        assertEquals(0, GameFlow.stageMaxIndex[4]);
    }

    private static int countBoxes() {
        int n = 0;
        for (byte[] row : StageData.board) {
            for (byte cell : row) {
                n += cell != 0 ? 1 : 0;
            }
        }
        return n;
    }
}
