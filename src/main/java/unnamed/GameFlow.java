/*
 * Runs the game's menu-side scene machine. The number in currentScene chooses what updateScene,
 * paintScene and handleInput do each frame, and all three share the static state below. A scene
 * change is requested by writing nextScene, through requestScene, which may instead hand
 * stage-group scenes to a transition. The next updateScene call then runs enterScene, which builds
 * that scene's rows and targets from the per-scene tables, passes them to MenuScreen and sets the
 * soft keys. A selected row's entry in currentTargets becomes the next request, and stage scenes
 * browse a per-group row/column grid bounded by stageCounts and stageMaxIndex.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Game;

/**
 * 场景流程控制：负责启动画面、声音询问、主菜单、帮助、设置、关卡信息等场景的
 * 切换、每帧更新、绘制与按键处理。
 */
public final class GameFlow {

    /** 当前场景 */
    static int currentScene = 0;
    /** 上一个场景 */
    static int previousScene = 0;
    /** 请求切换到的场景，下一次 updateScene() 时生效 */
    public static int nextScene = 0;

    /**
     * Set to 0 by enterScene and raised once per updateScene, so it counts updates since the
     * current scene was entered.
     */
    private static int stepCount = 0;
    /**
     * Raised only at the end of paintScene, which scenes 0, 1 and 2 leave early, so those frames
     * are not counted.
     */
    static int paintCount = 0;
    /**
     * Clock time at which the current splash image began; the splash advances once more than 2000
     * ms have passed since it.
     */
    private static long sceneStartTime = 0;
    private static long nowMillis = 0;
    /**
     * Cursor row recorded when a row of scene 1 is selected.
     */
    static int lastMenuChoice = 0;

    /**
     * Index into splashImageIds; the splash finishes once it passes splashLastStep.
     */
    private static int splashStep = 0;
    private static int sceneCounter = 0;

    // 启动画面依次显示的图片
    private static int[] splashImageIds = new int[] {0, 9};
    /**
     * Its length sets splashLastStep: with two entries, splashLastStep is 1, so steps 0 and 1 are
     * shown.
     */
    private static int[] paletteColors = new int[] {0xFFFFFF, 0xFFFFFF};
    private static byte splashLastStep = (byte)(paletteColors.length - 1);

    // 每个场景的菜单项资源，按场景编号索引
    private static short[][][] sceneFrames = new short[][][] {
        null,
        new short[][] {{1}},
        new short[][] {{44}, {43}},
        new short[][] {{63},{64},{65},{66},{67},{68},{69}},
        new short[][] {{70},{71},{78}},
        new short[][] {{74},{75},{76},{77}},
        new short[][] {{44,43},{42,41}},
        null,
        null,
        new short[][] {{39},{40}},
        new short[][] {{39},{40}},
        new short[][] {{70},{71},{78}},
        new short[][] {{79},{80},{81}},
        new short[][] {{82},{83},{84}},
        new short[][] {{70},{71},{78}},
    };

    final static short[][] defaultFrames = new short[][] {{39},{40}};

    // 每个场景各菜单项选中后进入的场景（-1 表示无跳转）
    private static short[][] sceneTargets = new short[][] {
        null,
        new short[] {2, 2, 2, 2, 2, 2, 2},
        new short[] {3, 3, 3, 3},
        new short[] {4, 5, 6, 7, 8, 9, 10},
        new short[] {16, 16, 15},
        new short[] {11, 12, 13, 14},
        new short[] {-1, -1},
        null,
        null,
        new short[] {99, 3},
        new short[] {99, 3},
        new short[] {16, 16, 15},
        new short[] {16, 16, 16},
        new short[] {16, 16, 16},
        new short[] {16, 16, 15},
    };

    // 主菜单各行的标签资源
    private static short[][] cursorFrames = new short[][] {{155},{156},{157},{158},{159},{160},{161}};

    // 各场景按返回键时进入的场景（-1 表示不处理）
    private static short[] backScenes = new short[] {-1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 5};
    // 各场景标题的文本索引
    private static short[] sceneTitleKeys = new short[] {-1, 72, -1, -1, 63, 64, 65, 66, 67, 68, 69, 74, 75, 76, 77, 78};

    /**
     * Each inner array is one page of scene 8, and each entry is a Main.texts index drawn on its
     * own line. A 0 entry is skipped when drawing, so it leaves an empty line.
     */
    private static short[][] optionPages = new short[][] {
        {1, 2, 0, 3, 4, 5},
        {6, 7, 0, 8, 9},
    };
    /**
     * Two pages; used both to clamp optionPage and for the "n/2" footer.
     */
    private static int optionPageCount = optionPages.length;

    /**
     * Each inner array is one page of scene 7, passed whole to Sprites.drawWrappedText.
     */
    private static short[][] helpPages = new short[][] {
        {88},
        {89, 0, 90},
        {89, 0, 91},
        {92, 0, 93},
        {92, 0, 94},
        {95, 0, 96},
        {97, 0, 98},
        {99, 0, 100},
        {101, 102, 0, 103, 104, 105},
        {101, 106, 0, 107, 108, 109, 110},
    };
    /**
     * Ten pages, so helpPage runs from 0 to 9 and the footer reads "1/10" to "10/10".
     */
    private static int helpPageCount = helpPages.length;

    // 当前场景实时数据（由 enterScene() 填充）
    private static short[][] currentFrames;
    /**
     * Parallel to currentFrames: handleInput reads currentTargets[MenuScreen.cursor], and -1 means
     * selecting that row requests no scene.
     */
    private static short[] currentTargets;
    /**
     * Label rows for the main menu only; other scenes use MenuScreen.initRows without labels.
     */
    private static short[][] rowCursorFrames;
    /**
     * Row count that enterScene built for scenes 3, 4, 11, 14 and 6. In scene 6, visibleItemCount
     * - 1 is taken as the vibration row.
     */
    private static byte visibleItemCount;
    /**
     * Set to true on entering scene 0. It adds row 2 to the main menu and makes scene 1 return to
     * scene 6 rather than 3.
     */
    private static boolean extraButtonEnabled;

    private static int helpPage = 0;
    private static int optionPage = 0;

    // 当前菜单选择索引
    static int menuMode = 0;
    /**
     * stageIndex is the row and subIndex the column of the selected stage in the grid of group
     * groupIndex. Scene 15 shows them 1-based as "row-column".
     */
    static int stageIndex = 0;
    static int subIndex = 0;
    static int groupIndex = 0;
    /**
     * Columns per row of the current group, copied from gridCols when scene 15 is entered;
     * left/right browsing wraps at it.
     */
    private static int currentStageMax = 0;

    // 关卡网格：行数 / 列数
    final static byte[] gridRows = { 6, 6, 1,  1,  6};
    final static byte[] gridCols = { 5, 5, 3,  3,  5};
    /**
     * Scene 15 browsing treats stageCounts[g] as the last reachable row and stageMaxIndex[g] as
     * the last reachable column in that row. A stageMaxIndex of -1 together with a stageCounts of
     * 0 counts as no progress in the group menus.
     */
    static byte[] stageCounts    = new byte[gridRows.length];
    static byte[] stageMaxIndex  = {-1, -1, -1, -1, -1, -1};

    private static int[][] stageValues0 = new int[gridRows[0]][gridCols[0]];
    private static int[][] stageTimes0  = new int[gridRows[0]][gridCols[0]];
    private static int[][] stageTimes1  = new int[gridRows[1]][gridCols[1]];
    private static int[][] stageValues2 = new int[gridRows[2]][gridCols[2]];
    private static int[][] stageValues3 = new int[gridRows[3]][gridCols[3]];
    private static int[][] stageTimes4  = new int[gridRows[4]][gridCols[4]];

    /**
     * True exactly for groups 0, 2 and 3, the groups whose stageValues entry is non-null, so scene
     * 15 reads a value grid only where one exists.
     */
    static boolean[]   showValueFlags = {true,  false, true,  true,  false};
    // [分组][页][子页]
    static int[][][]   stageValues    = {stageValues0, null, stageValues2, stageValues3, null};
    /**
     * True exactly for groups 0, 1 and 4, matching the non-null entries of stageTimes.
     */
    static boolean[]   showTimeFlags  = {true,  true,  false, false, true};
    static int[][][]   stageTimes     = {stageTimes0, stageTimes1, null, null, stageTimes4};

    static int[]   stageIndexes  = new int[gridRows.length];
    static short[] stageLocked = new short[gridRows.length];
    static int[]   stageCounters = new int[gridRows.length];

    // 主菜单标题上方轮播的动画精灵
    private static int[][] animSpriteGrid = {
        {162, 167, 162, 0,   0,   0,   0},
        {0,   163, 168, 163, 0,   0,   0},
        {0,   0,   164, 169, 164, 0,   0},
        {0,   0,   0,   165, 170, 165, 0},
        {0,   0,   0,   0,   166, 171, 166},
    };

    // 彩蛋按键序列
    private static int[] secretKeySequence = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    /**
     * How many entries of secretKeySequence have been matched by consecutive handleInput calls in
     * scene 8.
     */
    private static int secretIndex = 0;
    /**
     * Set once all twelve entries are matched in a row; nothing in this class clears it.
     */
    static boolean secretUnlocked = false;

    /**
     * Created with a 240 by 320 size when scene 2 is entered, run during scene 2 and painted in
     * scenes 0 and 2. It is released and set to null when the splash finishes.
     */
    private static SplashScreen view;

    private static int backgroundTick = 80;

    // 背景精灵位置
    private static int[] backgroundPos = new int[] {170, 187};

    /**
     * Gates the secret-sequence check in scene 8.
     */
    private static boolean secretEnabled = true;

    public static Image sharedImage = null;
    public static boolean stateFlag = false;

    static {
        new Random();
        // 未使用的颜色表
        short[][] gradientColors = {{150, 0, 80}, {150, 40, 40}, {150, 80, 0}, {80, 150, 0}, {40, 150, 40},
                {0, 150, 80}, {0, 80, 150}, {40, 40, 150}, {80, 0, 150}};
    }

    /**
     * 请求切换场景。进入关卡相关场景（4、11–14）时，若存在过场动画且未锁定，
     * 则先播放过场动画并直接返回。
     */
    private static void requestScene(int scene) {
        // With a transition present and Game not locked, stage-group scenes are passed to the
        // transition, wrapped in a ValueHolder together with its colours and icon. This path
        // returns without writing nextScene.
        if (GameCanvas.instance.transition != null && !Game.isLocked()
                && (scene == 4 || scene == 11 || scene == 12 || scene == 13 || scene == 14)) {
            GameCanvas.instance.transition.setPrimaryColors(0x41EFFF, 0x603000);
            GameCanvas.instance.transition.setSecondaryColors(0x41EFFF, 0x603000);
            GameCanvas.instance.transition.setTertiaryColors(0x41EFFF, 0x603000);
            GameCanvas.instance.transition.setIcon(Sprites.getFirstImage(9, 0));
            GameCanvas.instance.transition.start(GameCanvas.instance, Main.instance, 0L, new ValueHolder(scene));
            return;
        }
        // When Game is locked, a group-scene request drops the transition, so later requests for
        // these scenes also go straight to nextScene.
        if ((scene == 4 || scene == 11 || scene == 12 || scene == 13 || scene == 14)
                && GameCanvas.instance.transition != null) {
            GameCanvas.instance.transition = null;
        }
        // Takes effect only on the next updateScene, which compares nextScene with currentScene.
        nextScene = scene;
    }

    static void startGame() {
        // Frames per second for the whole flow.
        Main.setFps((byte) 20);

        // A non-zero start scene skips the scene-1 entry that normally loads sprites, so the
        // needed sprites are marked and unneeded ones released here first.
        if (Main.commandArg != 0) {
            // 直接跳转场景：先加载所需精灵
            Sprites.progressVisible = true;
            Sprites.markNeeded(new short[] {6, 8, 9, 11, 12, 35, 36, 37});
            Sprites.releaseUnused();
        }

        // Both are set to the start scene so updateScene sees no pending change and does not enter
        // it a second time. enterScene then copies currentScene into previousScene, so for a start
        // scene of 1, previousScene is 1 and scene 1's loading branch is skipped.
        currentScene = Main.commandArg;
        nextScene = Main.commandArg;

        enterScene(Main.commandArg);

        MenuScreen.slidingOut = false;
    }

    // ================================================================
    //  场景切换
    // ================================================================

    private static void enterScene(int newScene) {

        // Default soft keys for every scene; most cases below override them.
        GameCanvas.leftSoftKey = 1;
        GameCanvas.rightSoftKey = 2;

        // Saved before being overwritten; scene 1 uses it to tell whether it came straight from
        // the splash.
        previousScene = currentScene;
        currentScene = newScene;
        stepCount = 0;

        // Music starts again on each entry to any scene above 2, unless the game is paused.
        if (newScene > 2 && !Main.paused) {
            MusicPlayer.play((byte)0, true, 0);
        }

        switch (newScene) {
            case 0: // 启动画面
                sceneCounter = 0;
                GameCanvas.canVibrate = false;
                extraButtonEnabled = true;
                Main.loadState(1);
                Main.loadState(0);
                // Starts the 2-second timer for the first splash image.
                sceneStartTime = System.currentTimeMillis();
                // Neither soft key is shown on the splash.
                GameCanvas.leftSoftKey = 0;
                GameCanvas.rightSoftKey = 0;
                break;

            case 1:
                // Only the splash's own exit reaches here with previousScene 0, because it calls
                // enterScene(1) directly.
                if (previousScene == 0) {
                    // 从启动画面进入：加载文字与精灵
                    Main.configure((byte) 0);
                    Main.configure((byte) 1);
                    Sprites.progressVisible = true;
                    Sprites.markNeeded(new short[] {6, 8, 9, 11, 12, 35, 37});
                    Sprites.releaseUnused();
                }
                currentFrames = sceneFrames[newScene];
                currentTargets = sceneTargets[newScene];
                MenuScreen.initRows(currentFrames, 120, 176, 0, 0);
                GameCanvas.rightSoftKey = 0;
                GameCanvas.leftSoftKey = 0;
                break;

            case 2: // 声音开关询问
                currentFrames = sceneFrames[newScene];
                currentTargets = sceneTargets[newScene];
                MenuScreen.initRows(currentFrames, 120, 176, 0, 0);
                GameCanvas.leftSoftKey = 0;
                GameCanvas.rightSoftKey = 0;
                // Same 240 by 320 area that paintScene clears to white before painting the view.
                view = new SplashScreen(240, 320, 3);
                Sprites.progressVisible = false;
                Sprites.firstLoad = false;
                break;

            case 3: // 主菜单，项数根据条件动态决定
                Sprites.markNeeded(new short[] {6, 8, 9, 11, 12, 35, 36, 37});
                Sprites.releaseUnused();
                // Scene 3 has 7 frame entries, so this base count is 5. Each true condition below
                // adds one row. With only extraButtonEnabled set, the count is 6 and rows 0..5 are
                // filled. The source entries are 0,1,(2),3,4,5,(6).
                visibleItemCount = (byte) (sceneFrames[newScene].length - 2);
                // The same condition later adds source row 6, so this count and the row copying
                // must stay in step.
                if (Main.gameMode != 0 && Main.location == 1) {
                    visibleItemCount++;
                }
                if (extraButtonEnabled) {
                    visibleItemCount++;
                }
                // Rows are copied into three parallel arrays, with mi as the next free slot. For
                // example, with neither condition true the count is 5, and source rows 0, 1, 3, 4
                // and 5 land in slots 0 to 4. With both true the count is 7 and every source row
                // is used.
                currentFrames = new short[visibleItemCount][];
                currentTargets = new short[visibleItemCount];
                rowCursorFrames = new short[visibleItemCount][];
                int mi = 0;
                currentFrames[0] = sceneFrames[newScene][0];
                currentTargets[0] = sceneTargets[newScene][0];
                rowCursorFrames[0] = cursorFrames[0];
                mi++;
                currentFrames[1] = sceneFrames[newScene][1];
                currentTargets[1] = sceneTargets[newScene][1];
                rowCursorFrames[1] = cursorFrames[1];
                if (extraButtonEnabled) {
                    mi++;
                    currentFrames[2] = sceneFrames[newScene][2];
                    currentTargets[2] = sceneTargets[newScene][2];
                    rowCursorFrames[2] = cursorFrames[2];
                }
                mi++;
                currentFrames[mi] = sceneFrames[newScene][3];
                currentTargets[mi] = sceneTargets[newScene][3];
                rowCursorFrames[mi] = cursorFrames[3];
                mi++;
                currentFrames[mi] = sceneFrames[newScene][4];
                currentTargets[mi] = sceneTargets[newScene][4];
                rowCursorFrames[mi] = cursorFrames[4];
                mi++;
                currentFrames[mi] = sceneFrames[newScene][5];
                currentTargets[mi] = sceneTargets[newScene][5];
                rowCursorFrames[mi] = cursorFrames[5];
                if (Main.gameMode != 0 && Main.location == 1) {
                    mi++;
                    currentFrames[mi] = sceneFrames[newScene][6];
                    currentTargets[mi] = sceneTargets[newScene][6];
                    rowCursorFrames[mi] = cursorFrames[6];
                }
                // Each row is shown with its label from cursorFrames.
                MenuScreen.initRowsWithLabels(currentFrames, rowCursorFrames, 0);
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 0;
                break;

            case 4:
            case 11:
            case 12:
            case 13:
            case 14: // 各分组的菜单
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                // currentScene already holds newScene here, so it selects the group: scenes 4, 11,
                // 12, 13 and 14 map to groups 0 to 4.
                if (currentScene == 4) {
                    groupIndex = 0;
                } else if (currentScene == 11) {
                    groupIndex = 1;
                } else if (currentScene == 12) {
                    groupIndex = 2;
                    // Moves the menu up by half of spriteDefs[22][4]. paintScene uses that same
                    // value as the offset for stacking sprite 23 below sprite 22.
                    MenuScreen.menuY -= Sprites.spriteDefs[22][4] / 2;
                } else if (currentScene == 13) {
                    groupIndex = 3;
                    MenuScreen.menuY -= Sprites.spriteDefs[22][4] / 2;
                } else if (currentScene == 14) {
                    groupIndex = 4;
                }
                // menuMode is read when scene 16 is entered. 0 starts from the first stage, 1
                // resumes at the furthest stage, and 2 keeps the browsed stage. Scenes 12 and 13
                // always use 2.
                menuMode = 0;
                if (currentScene == 12 || currentScene == 13) {
                    menuMode = 2;
                }
                // For scenes 4, 11 and 14 the source has 3 rows, so the count is 1 with no
                // progress and 3 with progress. With no progress, only row 0 (target 16) is
                // offered. With progress, row 1 (resume, target 16) and row 2 (stage info, target
                // 15) are added.
                if (currentScene != 12 && currentScene != 13) {
                    // 已有进度时额外显示两项
                    visibleItemCount = (byte) (sceneFrames[newScene].length - 2);
                    if (stageCounts[groupIndex] > 0 || stageMaxIndex[groupIndex] > -1) {
                        visibleItemCount += 2;
                    }
                    currentFrames = new short[visibleItemCount][];
                    currentTargets = new short[visibleItemCount];
                    currentFrames[0] = sceneFrames[newScene][0];
                    currentTargets[0] = sceneTargets[newScene][0];
                    if (stageCounts[groupIndex] > 0 || stageMaxIndex[groupIndex] > -1) {
                        currentFrames[1] = sceneFrames[newScene][1];
                        currentTargets[1] = sceneTargets[newScene][1];
                        currentFrames[2] = sceneFrames[newScene][2];
                        currentTargets[2] = sceneTargets[newScene][2];
                    }
                } else {
                    currentFrames = sceneFrames[newScene];
                    currentTargets = sceneTargets[newScene];
                }
                subIndex = 0;
                stageIndex = 0;
                MenuScreen.initRows(currentFrames, 120, 176, 0, 0);
                break;

            case 5:
                currentFrames = sceneFrames[newScene];
                currentTargets = sceneTargets[newScene];
                MenuScreen.initRows(currentFrames, 120, 176, 0, 0);
                break;

            case 6: // 设置：声音，及可选的振动
                // One row for sound, plus a second row when vibration is available. The vibration
                // row is always the last, index visibleItemCount - 1.
                visibleItemCount = 0;
                visibleItemCount++;
                if (GameCanvas.canVibrate) {
                    visibleItemCount++;
                }
                currentFrames = new short[visibleItemCount][];
                currentTargets = new short[visibleItemCount];
                currentFrames[0] = sceneFrames[newScene][0];
                currentTargets[0] = sceneTargets[newScene][0];
                if (GameCanvas.canVibrate) {
                    currentFrames[visibleItemCount - 1] = sceneFrames[newScene][1];
                    currentTargets[visibleItemCount - 1] = sceneTargets[newScene][1];
                }
                MenuScreen.initRows(currentFrames, 120, 176, 0, 0);
                // Seeds each toggle from the current setting, so the menu opens showing the real
                // state.
                MenuScreen.setSelection(0, MusicPlayer.enabled ? 1 : 0);
                if (GameCanvas.canVibrate) {
                    MenuScreen.setSelection(visibleItemCount - 1, GameCanvas.vibrationOn ? 1 : 0);
                }
                break;

            case 7: // 帮助
                helpPage = 0;
                break;

            case 8:
                optionPage = 0;
                break;

            case 9:
            case 10:
                currentFrames = sceneFrames[newScene];
                currentTargets = sceneTargets[newScene];
                MenuScreen.initRows(currentFrames, 120, 176, 0, 0);
                // Preselects the second row, whose target is scene 3, rather than the first, whose
                // target 99 shuts down.
                MenuScreen.cursor = 1;
                break;

            case 15: // 关卡信息
                // Groups 2 and 3 have 3 columns and the rest have 5.
                currentStageMax = gridCols[groupIndex];
                // subIndex is left at -1 when scene 16 was entered with menuMode 0, so it is
                // clamped to the first column.
                if (subIndex < 0) {
                    subIndex = 0;
                }
                // Makes a later entry to scene 16 keep the stage chosen here.
                menuMode = 2;
                break;

            case 16:
                // menuMode 0 starts at row 0 with column -1; menuMode 1 resumes at the furthest
                // reachable stage. Any other mode keeps stageIndex and subIndex as they are.
                if (menuMode == 0) {
                    stageIndex = 0;
                    subIndex = -1;
                } else if (menuMode == 1) {
                    stageIndex = stageCounts[groupIndex];
                    subIndex = stageMaxIndex[groupIndex];
                }
                Main.queueCommand(2, 0);
                break;

            case 99: // 退出
                // Selecting a row whose target is 99 (scenes 9 and 10) ends the program.
                Main.instance.shutdown();
                break;

            default:
                break;
        }

        stepCount = 0;
    }


    // ================================================================
    //  updateScene — 每帧逻辑
    // ================================================================

    static void updateScene() {
        // A pending request is entered before the scene logic, so the new scene gets its first
        // update in this same call.
        if (nextScene != currentScene) {
            enterScene(nextScene);
        }

        switch (currentScene) {

            case 0: {
                // With splashLastStep 1, each of steps 0 and 1 lasts just over 2 seconds. Once
                // splashStep reaches 2, the next update ends the splash.
                if (splashStep > splashLastStep) {

                    Sprites.progressVisible = true;
                    Sprites.firstLoad = true;

                    view.release();
                    view = null;

                    // Enters scene 1 at once with previousScene 0, which loads texts and sprites.
                    // It then requests scene 3, which the following update enters.
                    enterScene(1);
                    requestScene(3);
                    return;
                }
                nowMillis = System.currentTimeMillis();

                // 每 2 秒切换一张启动图片
                if (nowMillis - sceneStartTime > 2000L) {
                    splashStep++;
                    if (splashStep <= splashLastStep) {
                        ((Image) Sprites.resources[splashImageIds[splashStep]][0]).getWidth();
                        ((Image) Sprites.resources[splashImageIds[splashStep]][0]).getHeight();
                    }

                    // Restarts the timer for the next image, so each step lasts its own 2 seconds.
                    sceneStartTime = System.currentTimeMillis();
                }
                break;
            }

            case 2:
                // The view is advanced every update until it reports its animation done, and then
                // the splash scene 0 is requested.
                view.run();
                if (SplashScreen.animationDone) {
                    requestScene(0);
                }
                break;

            case 12:
            case 13:
                // These groups have a single row of stages, so the menu cursor picks the column
                // directly. paintScene uses it to show that stage's value.
                stageIndex = 0;
                subIndex = MenuScreen.cursor;
                break;

            default:
                break;
        }

        stepCount++;
    }

    // ================================================================
    //  paintScene — 每帧渲染
    // ================================================================

    static void paintScene(Graphics g) {

        switch (currentScene) {

            case 0:
            case 2:
                // Clears the full 240 by 320 screen to white before the view paints.
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                view.paint(g);
                return;

            case 1:
                return;

            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                {
                drawBackground();
                // The title animation runs only for the first 28 of every 112 frames. Its column
                // moves every 4 frames, and zero cells are skipped. For example, at frameCount 8
                // the column is 2, and rows 0, 1 and 2 draw sprites 162, 168 and 164.
                if (currentScene == 3 && Main.frameCount % 112 < 28) {
                    for (int row = 0; row < 5; row++) {
                        if (animSpriteGrid[row][(Main.frameCount / 4) % 7] != 0) {
                            Sprites.drawSprite(animSpriteGrid[row][(Main.frameCount / 4) % 7], 120, 17, 0, 0);
                        }
                    }
                }
                MenuScreen.paint(g);

                // Sprite 23 sits directly below sprite 22. The stage value is drawn only while the
                // menu is not sliding in or out.
                if (currentScene == 12 || currentScene == 13) {
                    Sprites.drawSprite(22,
                            MenuScreen.panelX,
                            MenuScreen.panelBottom,
                            0, 0);
                    Sprites.drawSprite(23,
                            MenuScreen.panelX,
                            MenuScreen.panelBottom + Sprites.spriteDefs[22][4],
                            0, 0);
                    if (!MenuScreen.slidingIn && !MenuScreen.slidingOut) {
                        Sprites.drawText(g, 1, Main.texts[54] + stageValues[groupIndex][stageIndex][subIndex],
                                MenuScreen.menuX - Sprites.spriteDefs[24][5] + 1,
                                MenuScreen.menuY + MenuScreen.menuHeight, 0);
                    }
                }

                // Painting also sets menuMode: scenes 4, 11 and 14 copy the cursor row, and scenes
                // 12 and 13 force 2. This is the value enterScene reads when scene 16 is entered.
                if (currentScene != 4 && currentScene != 11 && currentScene != 12
                        && currentScene != 13 && currentScene != 14) {
                    break;
                }
                menuMode = MenuScreen.cursor;
                if (currentScene != 12 && currentScene != 13) {
                    break;
                }
                menuMode = 2;
                break;
                }

            case 6:
                drawBackground();
                MenuScreen.paint(g);
                break;

            case 7: // 帮助页
                {
                drawBackground();
                Sprites.drawSprite(24, 120, 16, 0, 0);
                Sprites.drawText(g, 1, Main.texts[sceneTitleKeys[currentScene]].toUpperCase(), 120, 16, Graphics.VCENTER | Graphics.HCENTER);
                // The panel starts below the title sprite, and its height leaves room for the page
                // footer at the bottom.
                int top = 16 + Sprites.spriteDefs[24][4];
                Sprites.drawGradientPanel(g, -2, top, 244, 320 - Sprites.spriteDefs[24][4] - Sprites.fontHeights[1] - top);
                int textY = top + Sprites.fontHeights[1];
                Sprites.drawWrappedText(g, 1, helpPages[helpPage], 24, textY, 192, Sprites.fontHeights[1] - 1, 6, 1000);
                // Page footer such as "3/10", drawn on the baseline near the screen's bottom edge.
                Sprites.drawText(g, 1, (helpPage + 1) + "/" + helpPageCount, 120, 318, Graphics.BASELINE | Graphics.HCENTER);
                // The left soft key is hidden on the last page and shown as key 4 on the other
                // pages.
                if (helpPage == helpPageCount - 1) {
                    GameCanvas.leftSoftKey = 0;
                    break;
                }
                if (helpPage < helpPageCount) {
                    GameCanvas.leftSoftKey = 4;
                    break;
                }
                GameCanvas.leftSoftKey = 1;
                break;
                }

            case 8:
                {
                drawBackground();
                Sprites.drawSprite(24, 120, 16, 0, 0);
                Sprites.drawText(g, 1, Main.texts[sceneTitleKeys[currentScene]].toUpperCase(), 120, 16, Graphics.VCENTER | Graphics.HCENTER);
                int top = 16 + Sprites.spriteDefs[24][4];
                Sprites.drawGradientPanel(g, -2, top, 244, 320 - Sprites.spriteDefs[24][4] - Sprites.fontHeights[1] - top);
                int lineHeight = Sprites.fontHeights[1] - 2;
                // 文本行在屏幕中部垂直居中
                int startY = 160 - optionPages[optionPage].length * lineHeight / 2;
                for (int line = 0; line < optionPages[optionPage].length; line++) {
                    if (optionPages[optionPage][line] != 0) {
                        Sprites.drawText(g, 1, Main.texts[optionPages[optionPage][line]], 120, startY + line * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                Sprites.drawText(g, 1, (optionPage + 1) + "/" + optionPageCount, 120, 318, Graphics.BASELINE | Graphics.HCENTER);
                if (optionPage == optionPageCount - 1) {
                    GameCanvas.leftSoftKey = 0;
                    break;
                }
                if (optionPage < optionPageCount) {
                    GameCanvas.leftSoftKey = 4;
                    break;
                }
                GameCanvas.leftSoftKey = 1;
                break;
                }

            case 15: // 关卡信息
                {
                drawBackground();
                // The title sits two font heights down, since this scene draws no title sprite.
                Sprites.drawText(g, 1, Main.texts[sceneTitleKeys[currentScene]].toUpperCase(), 120, Sprites.fontHeights[1] << 1, Graphics.VCENTER | Graphics.HCENTER);
                // Shown 1-based: stageIndex 1 with subIndex 3 reads as the Main.texts[49] prefix
                // followed by "2-4".
                String stageText = Main.texts[49] + " " + (stageIndex + 1) + "-" + (subIndex + 1);
                int w = Sprites.stringWidth(1, stageText);
                Sprites.drawSprite(24, 120, 106, 0, 0);
                Sprites.drawText(g, 1, stageText, 120, 106, Graphics.VCENTER | Graphics.HCENTER);
                // Arrows appear only when more than stage 1-1 can be reached, that is, when a
                // later row or a column above 0 is available.
                if (stageMaxIndex[groupIndex] > 0 || stageCounts[groupIndex] > 0) {
                    // 左右箭头随帧数来回移动
                    int dx = w / 2 + Sprites.spriteDefs[14][3] * ((Main.frameCount / 2) % 10) / 10;
                    Sprites.drawSprite(14, 120 - dx, 105, 0, 0);
                    Sprites.drawSprite(15, dx + 120, 105, 0, 0);
                }
                // One base line plus one line for each row shown. Group 0 shows both rows, so the
                // panel is 3 lines high; group 1 shows only the time, so it is 2.
                int infoHeight = Sprites.fontHeights[1];
                if (showValueFlags[groupIndex]) {
                    infoHeight += Sprites.fontHeights[1];
                }
                if (showTimeFlags[groupIndex]) {
                    infoHeight += Sprites.fontHeights[1];
                }
                Sprites.drawGradientPanel(g, -2, 160, 244, infoHeight);
                int infoY = 160 + Sprites.fontHeights[1];
                if (showValueFlags[groupIndex]) {
                    Sprites.drawText(g, 1, Main.texts[54], MenuScreen.menuX - Sprites.spriteDefs[24][5] - 10, infoY, Graphics.VCENTER);
                    Sprites.drawText(g, 1, stageValues[groupIndex][stageIndex][subIndex] + "", MenuScreen.menuX + Sprites.spriteDefs[24][5] + 10, infoY, Graphics.VCENTER | Graphics.RIGHT);
                    infoY += Sprites.fontHeights[1];
                }
                if (showTimeFlags[groupIndex]) {
                    // The stored time is whole seconds, formatted as zero-padded mm:ss. For
                    // example, 125 gives min 2 and sec 5, so "02:05"; minutes above 99 simply
                    // print more digits.
                    int sec = stageTimes[groupIndex][stageIndex][subIndex] % 60;
                    int min = stageTimes[groupIndex][stageIndex][subIndex] / 60;
                    String timeStr;
                    if (min < 10) timeStr = "0" + min + ":";
                    else timeStr = min + ":";
                    if (sec < 10) timeStr += "0" + sec;
                    else timeStr += String.valueOf(sec);
                    Sprites.drawText(g, 1, Main.texts[53], MenuScreen.menuX - Sprites.spriteDefs[24][5] - 10, infoY, Graphics.VCENTER);
                    Sprites.drawText(g, 1, timeStr, MenuScreen.menuX + Sprites.spriteDefs[24][5] + 10, infoY, Graphics.VCENTER | Graphics.RIGHT);
                }
                break;
                }

            default:
                break;
        }

        paintCount++;
    }

    /** 绘制背景及其动画精灵 */
    private static void drawBackground() {
        backgroundTick++;

        // Sprite 9 is drawn first at the origin as the backdrop. The second sprite steps through
        // ids 16 to 20, one step every 5 frames.
        Sprites.drawSprite(9, 0, 0, 0, 0);
        Sprites.drawSprite(16 + (Main.frameCount / 5) % 5, backgroundPos[0], backgroundPos[1], 0, 0);
    }

    static void handleInput() {
        // 返回键：跳回当前场景的上级场景
        if (currentScene != 1 && currentScene != 15 && currentScene != 2 && currentScene != 17 && Main.checkKey(5, true) && backScenes[currentScene] != -1) {
            if (currentScene != 3)
                MenuScreen.startSlideOut();
            requestScene(backScenes[currentScene]);
            return;
        }
        switch (currentScene) {
            case 0:
                return;

            case 1:
                if (previousScene != 0
                        && Main.checkKey(5, true)) {
                    // Outside the splash path, key 5 leaves scene 1 for settings or the main menu,
                    // using the same choice as a selection does.
                    requestScene(extraButtonEnabled ? 6 : 3);
                }
                MenuScreen.update();
                if (MenuScreen.selected) {
                    lastMenuChoice = MenuScreen.cursor;

                    Main.configure((byte) 1);

                    if (previousScene == 0) {
                        // Coming from the splash, a selection goes to the sound prompt when
                        // GameCanvas.showSoundPrompt is set, and otherwise straight to the main
                        // menu.
                        requestScene(GameCanvas.showSoundPrompt ? 2 : 3);
                        return;
                    }
                    requestScene(extraButtonEnabled ? 6 : 3);
                    return;
                }
                break;

            case 2: // 声音开关询问
                // Key 4 answers yes, and key 11 or 5 answers no. Each answer sets the cursor, the
                // music flag and the view's state together. The scene itself is left through
                // updateScene once the view's animation is done.
                if (Main.checkKey(4, true)) {
                    view.onSoundState(100);
                    MenuScreen.cursor = 1;
                    MusicPlayer.enabled = true;
                } else if (Main.checkKey(11, true) || Main.checkKey(5, true)) {
                    view.onSoundState(101);
                    MenuScreen.cursor = 0;
                    MusicPlayer.enabled = false;
                }
                MenuScreen.update();
                if (MenuScreen.selected) {
                    // A confirmed selection overrides the music flag with the cursor row: row 0
                    // means off, any other row means on.
                    MusicPlayer.enabled = (MenuScreen.cursor != 0);
                    return;
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                MenuScreen.update();
                if (MenuScreen.selected) {
                    // A -1 target ignores the selection, which is how the scene 6 toggle rows stay
                    // put. Leaving the main menu slides the menu in, and leaving any other menu
                    // slides it out.
                    if (currentTargets[MenuScreen.cursor] != -1) {
                        if (currentScene == 3)
                            MenuScreen.startSlideIn();
                        else
                            MenuScreen.startSlideOut();
                        requestScene(currentTargets[MenuScreen.cursor]);
                        return;
                    }
                    break;
                }
                // Runs only in settings when a toggle changed. The vibration flag is re-read from
                // the last row every time.
                if (MenuScreen.changed && currentScene == 6) { // 设置项被切换
                    if (GameCanvas.canVibrate) {
                        GameCanvas.vibrationOn = (MenuScreen.selections[visibleItemCount - 1] != 0);
                    }

                    // 打开振动时振动一下作为提示
                    if (GameCanvas.vibrationOn && MenuScreen.cursor == 1) {
                        GameCanvas.vibrate(150);
                    }
                    // Row 0 is sound. Switching it on plays track 2 once, without looping;
                    // switching it off stops playback.
                    if (MenuScreen.cursor == 0) {
                        MusicPlayer.enabled = (MenuScreen.selections[0] != 0);
                        if (MusicPlayer.enabled) {
                            MusicPlayer.play((byte)2, false, 0);
                            return;
                        }
                        MusicPlayer.stop();
                        return;
                    }
                }
                break;

            case 7: // 帮助翻页
                if (Main.checkKey(2, true)) {
                    System.out.println("ms_iHelpPage = " + helpPage);
                    // Key 2 pages back and key 3 or 4 pages forward, clamped to pages 0 through 9.
                    helpPage = Math.max(0, helpPage - 1);
                } else if (Main.checkKey(3, true) || Main.checkKey(4, true)) {
                    helpPage = Math.min(helpPageCount - 1, helpPage + 1);
                } else if (Main.checkKey(5, true)) {
                    if (helpPage == helpPageCount - 1) {
                        requestScene(3);
                    }
                }
                break;

            case 8:
                // 检测彩蛋按键序列
                if (secretEnabled) {
                    // Each call advances secretIndex only when the key expected at that position
                    // is reported. Any call without it restarts the sequence from the beginning,
                    // so the twelve entries must match on consecutive calls.
                    if ((Main.checkKey(0, true) && secretKeySequence[secretIndex] == 0) ||
                        (Main.checkKey(1, true) && secretKeySequence[secretIndex] == 1) ||
                        (Main.checkKey(2, false) && secretKeySequence[secretIndex] == 2) ||
                        (Main.checkKey(3, false) && secretKeySequence[secretIndex] == 3)) {
                        secretIndex++;
                    } else {
                        secretIndex = 0;
                    }
                    // After a full match the flag is set and matching restarts, so the sequence
                    // can be entered again.
                    if (secretIndex == secretKeySequence.length) {
                        secretUnlocked = true;
                        secretIndex = 0;
                    }
                }

                if (Main.checkKey(2, true)) {
                    optionPage = Math.max(0, optionPage - 1);
                } else if (Main.checkKey(3, true) || Main.checkKey(4, true)) {
                    optionPage = Math.min(optionPageCount - 1, optionPage + 1);
                } else if (Main.checkKey(5, true)) {
                    if (optionPage == optionPageCount - 1) {
                        requestScene(3);
                    }
                }
                break;

            case 15: // 关卡信息：切换关卡或进入
                // Left moves back one column and wraps to the last column of the previous row.
                // Stepping back past row 0 jumps to the furthest reachable stage. For example,
                // group 0 with stageCounts 1 and stageMaxIndex 2 goes from (0,0) to (1,2), shown
                // as "2-3".
                if (Main.checkKey(2, true)) {
                    if (--subIndex < 0) {
                        subIndex = currentStageMax - 1;
                        if (--stageIndex < 0) {
                            subIndex = stageMaxIndex[groupIndex];
                            stageIndex = stageCounts[groupIndex];
                        }
                    }
                } else if (Main.checkKey(3, true)) {
                    subIndex++;
                    if (stageIndex < stageCounts[groupIndex]) {
                        if (subIndex > currentStageMax - 1) {
                            subIndex = 0;
                            stageIndex++;
                            if (stageIndex > stageCounts[groupIndex]) {
                                stageIndex = 0;
                            }
                        }
                    } else if (stageIndex == stageCounts[groupIndex]) {
                        if (subIndex > stageMaxIndex[groupIndex]) {
                            subIndex = 0;
                            stageIndex++;
                            if (stageIndex > stageCounts[groupIndex]) {
                                stageIndex = 0;
                            }
                        }
                    }
                } else if (Main.checkKey(5, true)) {
                    // Key 5 returns to the group menu matching groupIndex, the reverse of the
                    // mapping made in enterScene.
                    if (groupIndex == 0) {
                        requestScene(4);
                    } else if (groupIndex == 1) {
                        requestScene(11);
                    } else if (groupIndex == 2) {
                        requestScene(12);
                    } else if (groupIndex == 3) {
                        requestScene(13);
                    } else if (groupIndex == 4) {
                        requestScene(14);
                    }
                } else if (Main.checkKey(4, true)) {
                    requestScene(16);
                }
                break;

            default:
                break;
        }
    }
}
