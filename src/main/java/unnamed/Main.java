/*
 * Runs a MIDlet's life cycle and one game thread that executes queued commands, ticks the active
 * game module and the music, and repaints at a fixed frame rate. startApp shows the canvas, queues
 * command 1 with argument 2 and starts the thread. On each pass, run first executes the start step
 * of every queued command, then calls that command's per-frame update until another command is
 * queued. Platform pause and resume set flags that run reads on its next pass. The class also
 * fills the shared texts table from built-in string sections, saves and loads progress and
 * settings in record stores, and maps game actions to keys.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable {
   /**
    * Incremented once per pass of run, but only while not frozen.
    */
   public static int frameCount;
   /**
    * Whole frame slots that elapsed since lastFrameTime, never below 1; run advances lastFrameTime
    * by this many slots.
    */
   private static int frameSteps;
   private static long frameNow;
   private static long lastFrameTime;
   /**
    * frameMillis is derived from fps: 1000 / 20 = 50 ms per frame. setFps updates both together so
    * they stay consistent.
    */
   private static byte fps = 20; private static int frameMillis = 1000 / fps;
   static Display display;
   public static boolean paused;
   /**
    * Set by run when it sees a pause request. While true, run skips updates, music and frameCount
    * but still repaints.
    */
   public static boolean frozen;
   /**
    * Hands a pause from pauseGame to the game thread, which turns it into frozen between frames.
    */
   private static boolean pauseRequested;
   private static boolean resumeRequested;
   private static boolean started;
   private static boolean ready;
   private static boolean busy;
   static boolean dirty;
   /**
    * Language id passed to the most recent loadStrings call; configure compares it with
    * GameFlow.lastMenuChoice to decide whether to reload.
    */
   private static int loadedLanguage;
   /**
    * texts is split into four consecutive sections of these sizes, with sectionOffsets holding
    * their start indexes. Each offset must equal the sum of the sizes before it.
    */
   private static int[] sectionSizes;
   private static int totalStrings;
   private static int[] sectionOffsets;
   /**
    * -1 matches no mode, so the first configure call always loads.
    */
   private static byte currentMode;
   static String[] texts;
   /**
    * Command ids waiting for their start step; filled by queueCommand and emptied by run, up to
    * four at a time.
    */
   private static int[] commandQueue;
   /**
    * Last command queued or executed; run uses it to pick the per-frame update.
    */
   static int currentCommand;
   static int commandArg;
   private static byte queueSize;
   static boolean commandDone;
   public static Main instance;
   private static String[] urls;
   static int gameMode;
   private static int urlType;
   static int location;
   /**
    * Guards commandQueue, queueSize and commandDone between queueCommand callers and the game
    * thread.
    */
   private static Object lock;
   public static String errorLog;
   private static int dataSize;
   /**
    * saveState serializes progress into this buffer before writing it as a single record.
    */
   private static byte[] saveBuffer;
   private static byte[] altBuffer;
   /**
    * Shared by all store helpers; each helper reopens it by name before use.
    */
   private static RecordStore recordStore;

   static {
      ready = false;
      busy = false;
      dirty = false;
      loadedLanguage = 0;
      String[] languagePaths = new String[]{"/lng"};
      int[] sizes = new int[]{37, 25, 81, 60};
      sectionSizes = sizes;
      // 37 + 25 + 81 + 60 = 203 slots in total.
      totalStrings = sizes[0] + sectionSizes[1] + sectionSizes[2] + sectionSizes[3];
      // Running sums of sectionSizes: 0, 37, 37+25 = 62, 62+81 = 143.
      sectionOffsets = new int[]{0, 37, 62, 143};
      currentMode = -1;
      texts = new String[totalStrings];
      commandQueue = new int[4];
      commandArg = 0;
      queueSize = 0;
      String[] languageCodes = new String[]{"en", "fr", "it", "de", "es", "pt", "br"};
      lock = new Object();
      errorLog = "";
      // four bytes per grid cell, plus a fixed header area
      int gridBytes = (GameFlow.gridRows[0] * GameFlow.gridCols[0] + GameFlow.gridRows[0] * GameFlow.gridCols[0] + GameFlow.gridRows[1] * GameFlow.gridCols[1] + GameFlow.gridRows[2] * GameFlow.gridCols[2] + GameFlow.gridRows[3] * GameFlow.gridCols[3] + GameFlow.gridRows[4] * GameFlow.gridCols[4] << 2) + 40 + 1;
      // Adds one byte per entry of stageCounts and of stageMaxIndex to the grid byte count.
      dataSize = GameFlow.stageCounts.length + GameFlow.stageMaxIndex.length + gridBytes;
      saveBuffer = new byte[dataSize];
      altBuffer = new byte[2];
      recordStore = null;
   }

   /**
    * Publishes the instance and resets the frame and pause state. Any exception while creating the
    * canvas is swallowed, and the constructor still returns.
    */
   public Main() {
      try {
         instance = this;
         frozen = false;
         pauseRequested = false;
         frameCount = 0;
         Sprites.reversed = false;
         started = false;
         new GameCanvas();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * On the first call, binds the display, shows the canvas, queues command 1 and starts the game
    * thread. Later calls, after pauseApp, resume only for the same scenes that pauseApp pauses.
    */
   public void startApp() {
      if (!started) {
         started = true;
         display = Display.getDisplay(this);
         display.setCurrent(GameCanvas.instance);
         queueCommand(1, 2);
         new Thread(this).start();
      } else {
         // True for scene 1 and for every scene from 2 up; scene 0 and negative scenes are left
         // alone.
         if (GameFlow.currentScene >= 2 || GameFlow.currentScene == 1) {
            resumeGame();
         }

      }
   }

   public void pauseApp() {
      if (GameFlow.currentScene >= 2 || GameFlow.currentScene == 1) {
         pauseGame();
      }

   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * Stops the music before notifyDestroyed and clears instance. Errors are ignored so that
    * shutdown always runs to the end.
    */
   final void shutdown() {
      try {
         MusicPlayer.stop();
         destroyApp(true);
         this.notifyDestroyed();
         instance = null;
      } catch (Exception e) {
      }
   }

   /**
    * Sets currentCommand and commandArg right away, outside the lock. It then appends the command
    * and clears commandDone under the lock, so run skips the per-frame update until it has run
    * that command's start step. The queue holds four entries.
    */
   public static void queueCommand(int command, int arg) {
      currentCommand = command;
      commandArg = arg;
      synchronized(lock) {
         commandDone = false;
         commandQueue[queueSize] = currentCommand;
         ++queueSize;
      }

   }

   public void run() {
      try {
         frameSteps = 1;
         lastFrameTime = System.currentTimeMillis();

         while(true) {
            // The game thread converts the request into frozen here, so the freeze starts cleanly
            // between frames.
            if (pauseRequested) {
               frozen = true;
               pauseRequested = false;
            }

            if (resumeRequested) {
               resumeRequested = false;
            }

            // run the start-up step of every queued command
            synchronized(lock) {
               if (queueSize > 0) {
                  int index = 0;

                  while(true) {
                     if (index >= queueSize) {
                        queueSize = 0;
                        commandDone = true;
                        break;
                     }

                     currentCommand = commandQueue[index];
                     switch(currentCommand) {
                     case 1:
                        GameFlow.startGame();
                        break;
                     case 2:
                        StageData.start();
                     }

                     ++index;
                  }
               }
            }

            if (!frozen) {
               // Waiting for commandDone ensures startGame or StageData.start has run before the
               // first update. Exceptions from an update are swallowed, so a failing frame does
               // not end the loop.
               if (currentCommand > 0 && commandDone) {
                  try {
                     switch(currentCommand) {
                     case 1:
                        GameFlow.updateScene();
                        break;
                     case 2:
                        StageData.update();
                     }
                  } catch (Exception e) {
                  }
               }

               try {
                  MusicPlayer.update();
               } catch (Exception e) {
                  // Music errors are appended to errorLog, and the loop keeps running.
                  errorLog = errorLog + e.getMessage();
               }

               ++frameCount;
            }

            GameCanvas.instance.repaint();
            // serviceRepaints blocks until paint has finished, so drawing never overlaps the next
            // update.
            GameCanvas.instance.serviceRepaints();
            // count elapsed frame slots; wait out the slot if none has passed yet
            frameNow = System.currentTimeMillis();
            // Example: with frameMillis at 50 and 130 ms elapsed, frameSteps is 2 and
            // lastFrameTime later moves on by 100 ms, which carries the leftover 30 ms into the
            // next frame. With under 50 ms elapsed, frameSteps is 0, so the loop below busy-waits
            // until the slot ends and counts it as 1.
            frameSteps = (int)((frameNow - lastFrameTime) / frameMillis);
            if (frameSteps <= 0) {
               frameSteps = 1;

               do {
               } while(System.currentTimeMillis() - lastFrameTime < frameMillis);
            }

            try {
               // A fixed extra 20 ms pause each frame, on top of the pacing above, leaves time for
               // other threads.
               Thread.sleep(20L);
            } catch (InterruptedException e) {
            }

            // Advancing by whole slots instead of setting the value to now keeps frames on a
            // steady 50 ms grid.
            lastFrameTime += frameSteps * frameMillis;
         }
      } catch (Exception e) {
         // Any exception outside the guarded calls ends the loop, prints the trace and shuts the
         // MIDlet down.
         e.printStackTrace();
         instance.shutdown();
      }
   }

   /**
    * paused takes effect immediately; frozen is only set on the next pass of run.
    */
   static void pauseGame() {
      paused = true;
      pauseRequested = true;
      MusicPlayer.stop();
   }

   /**
    * newFps must not be 0, or the division throws ArithmeticException. For example, 25 gives 40 ms
    * per frame.
    */
   static void setFps(byte newFps) {
      fps = newFps;
      frameMillis = 1000 / newFps;
   }

   /**
    * Clears paused and flags the resume for run. When a command's update is active, resets
    * GameFlow.paintCount. frozen is cleared here only when the scene is below 2 and not 1;
    * otherwise it stays set.
    */
   static void resumeGame() {
      paused = false;
      resumeRequested = true;
      if (currentCommand > 0 && commandDone) {
         if (currentCommand == 1) {
            GameFlow.paintCount = 0;
            if (GameFlow.currentScene < 2 && GameFlow.currentScene != 1) {
               frozen = false;
            }
         } else if (currentCommand == 2) {
            GameFlow.paintCount = 0;
         }
      }

   }

   /**
    * Loads the text sections a mode needs: mode 0 loads section 0, mode 1 loads sections 1 and 2
    * and reads the GMG application properties, and mode 2 loads section 3. Nothing is done when
    * the mode and the language both match the last load.
    */
   static void configure(byte mode) {
      if (mode == currentMode && GameFlow.lastMenuChoice == loadedLanguage) {
         return;
      }

      // Cleared each time configure goes on to reload texts.
      Sprites.lastText = null;
      switch(mode) {
      case 0:
         if (texts[0] == null) {
            // Section 0 is loaded once, detected by a non-null texts[0]. The call records 9999 as
            // loadedLanguage, so the next configure call with the same mode still reloads.
            loadStrings(9999, 0, new short[][]{{0, 37}});
         }
         break;
      case 1:
         loadStrings(GameFlow.lastMenuChoice, 1, new short[][]{{0, (short)sectionSizes[1]}});
         loadStrings(GameFlow.lastMenuChoice, 2, new short[][]{{0, (short)sectionSizes[2]}});
         // 113 = offset 62 + menu entry 51. The version text overwrites whatever the load put
         // there.
         texts[113] = "v" + instance.getAppProperty("MIDlet-Version");
         gameMode = 0;
         // GMG-Modes takes priority over GMG-Mode. Values other than Off, On or Slideshow leave
         // gameMode at 0.
         String modeProperty = instance.getAppProperty("GMG-Modes");
         if (modeProperty == null) {
            modeProperty = instance.getAppProperty("GMG-Mode");
         }

         if (modeProperty != null) {
            if (modeProperty.equals("Off")) {
               gameMode = 0;
            } else if (modeProperty.equals("On")) {
               gameMode = 1;
            } else if (modeProperty.equals("Slideshow")) {
               gameMode = 2;
            }
         }

         if (gameMode != 0) {
            String appState = instance.getAppProperty("GMG-AppState");
            if (appState != null && !appState.equals("Open") && appState.equals("Close")) {
            }

            String type = instance.getAppProperty("GMG-Type");
            // A missing value or WAP gives type 0, and Static gives type 1. Any other value leaves
            // urlType as it was.
            if (type == null || type.equals("WAP")) {
               urlType = 0;
            } else if (type.equals("Static")) {
               urlType = 1;
            }

            urls = new String[4];
            urls[0] = instance.getAppProperty("GMG-URL1");
            urls[1] = instance.getAppProperty("GMG-URL2");
            urls[2] = instance.getAppProperty("GMG-URL3");
            urls[3] = instance.getAppProperty("GMG-URLT");
            if (urls[3] != null) {
               // 86 = offset 62 + menu entry 24.
               texts[86] = urls[3];
            }

            // Falls back to mode 0 when WAP lacks any of the three URLs, or when On with Static
            // lacks GMG-URLT. The break skips the location setup, but currentMode is still
            // recorded below.
            if (urlType == 0 && (urls[0] == null || urls[1] == null || urls[2] == null) || gameMode == 1 && urlType == 1 && urls[3] == null) {
               gameMode = 0;
               break;
            }

            // Exit, Menu and Boot map to 2, 1 and 0; any other value leaves location unchanged.
            // Only a missing property reaches the default of 1 below.
            String locationProperty = instance.getAppProperty("GMG-Location");
            if (locationProperty != null) {
               if (locationProperty.equals("Exit")) {
                  location = 2;
               } else if (locationProperty.equals("Menu")) {
                  location = 1;
               } else if (locationProperty.equals("Boot")) {
                  location = 0;
               }

               try {
                  // Opens the image resource and closes it at once. A missing resource makes
                  // getResourceAsStream return null, and the resulting exception is ignored.
                  GameCanvas.instance.getClass().getResourceAsStream("/GMG/imgt.png").close();
               } catch (Exception e) {
               }

               break;
            }

            location = 1;
         }
         break;
      case 2:
         loadStrings(GameFlow.lastMenuChoice, 3, new short[][]{{0, (short)sectionSizes[3]}});
      }

      // Recorded for every mode value, including values with no case.
      currentMode = mode;
   }

   /**
    * Chooses one built-in string array by section and copies into texts only the entries whose
    * index lies in some half-open range [start, end). The language argument is only recorded.
    * System.gc runs at the end because the local arrays become garbage once the method returns.
    */
   private static void loadStrings(int language, int section, short[][] ranges) {
      String[] source = null;
      String[] aboutTexts = new String[]{"", "\u75af\u72c2\u673a\u5668\u4eba2", "\u6b7b\u4ea1\u821e\u6b65(\u6b63\u7248)",
            "\u7248\u672c\u53f7\uff1a1.0.0", "\u53d1\u884c\u5546\uff1aSample Publishing",
            "\u63d0\u4f9b\u5546\uff1aStudio Nine", "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55500000",
            "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@publisher.example"};
      String[] commonTexts = new String[]{"\u8bfb\u53d6\u4e2d", "\u6e38\u620f\u6682\u505c", "\u662f", "\u5426", "\u632f\u52a8:\u5f00",
            "\u632f\u52a8:\u5173", "\u58f0\u97f3:\u5f00", "\u58f0\u97f3:\u5173", "\u97f3\u91cf:\u4f4e",
            "\u97f3\u91cf:\u4e2d", "\u97f3\u91cf:\u9ad8", "\u5206", "\u7ea7\u522b", "\u5173\u5361\u5f97\u5206:",
            "\u6700\u9ad8\u5f97\u5206:", "\u5173\u5361\u65f6\u95f4:", "\u6700\u5feb\u65f6\u95f4:", "\u79ef\u5206:",
            "\u65f6\u95f4:", "\u6700\u597d\u6210\u7ee9:", "\u6700\u5feb\u65f6\u95f4:", "\u7b49", "\u7b49", "\u7b49",
            "\u7b49"};
      String[] menuTexts = new String[]{"\u4e3b\u83dc\u5355", "\u7ecf\u5178\u6a21\u5f0f", "\u7279\u6b8a\u6a21\u5f0f", "\u9009\u9879",
            "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u66f4\u591a\u6e38\u620f", "\u65b0\u6e38\u620f",
            "\u7ee7\u7eed", "\u8bed\u8a00", "\u9000\u51fa\u6e38\u620f\uff1f", "\u76ca\u667a\u6a21\u5f0f",
            "\u8ba1\u65f6\u6a21\u5f0f", "\u4e00\u51fb\u5fc5\u6740", "\u4efb\u52a1\u6a21\u5f0f",
            "\u9009\u62e9\u7b49\u7ea7", "30\u79d2", "60\u79d2", "\u65e0\u9650\u65f6\u95f4",
            "10 \u4e2a\u6761\u677f\u7bb1", "20 \u4e2a\u6761\u677f\u7bb1", "30 \u4e2a\u6761\u677f\u7bb1",
            "\u8b66\u544a\uff1a\u6b64\u64cd\u4f5c\u5c06\u8986\u76d6\u60a8\u4ee5\u524d\u7684\u6e38\u620f\u8bb0\u5f55\u3002",
            "", "",
            "\u4e09\u4e2a\u6216\u8005\u66f4\u591a\u76f8\u540c\u989c\u8272\u7684\u7bb1\u5b50\u5c31\u53ef\u4ee5\u6d88\u53bb\u7bb1\u5b50\u3002",
            "\u7ecf\u5178\u6a21\u5f0f",
            "\u5728\u4e16\u754c\u4e0d\u540c\u5730\u533a\u5e2e\u52a9\u5766\u679c\u6536\u56de\u6311\u9009\u96f6\u4ef6\u8fd0\u5230\u73a9\u5177\u5546\u5e97\uff0c\u5728\u5c4f\u5e55\u7684\u5e95\u90e8\u663e\u793a\u51fa\u4f60\u7684\u8fdb\u5ea6\u3002",
            "\u5766\u679c\u9762\u4e34\u7740\u4e00\u573a\u4e0e\u65f6\u95f4\u7684\u7ade\u8d5b\uff0c\u4e3a\u4e86\u5b8c\u6210\u4ed6\u7684\u4f7f\u547d\uff0c\u5728\u94a9\u5b50\u5230\u8fbe\u5730\u9762\u524d\u6467\u6bc1\u6240\u6709\u7684\u7bb1\u5b50\u3002",
            "\u76ca\u667a\u6a21\u5f0f",
            "\u6295\u63b7\u6700\u5c11\u7684\u7bb1\u5b50\uff0c\u628a\u5c3d\u53ef\u80fd\u591a\u7684\u7bb1\u5b50\u6d88\u9664\u6389\u3002",
            "\u5982\u4f55\u6295\u63b7\u7bb1\u5b50\u5c06\u662f\u53d6\u80dc\u7684\u5173\u952e\u3002\u6295\u63b7\u7528\u7684\u7bb1\u5b50\u5728\u5c4f\u5e55\u7684\u4e0b\u9762\u3002",
            "\u8ba1\u65f6\u6a21\u5f0f",
            "\u5728\u89c4\u5b9a\u7684\u65f6\u95f4\u5185\u83b7\u5f97\u6700\u9ad8\u79ef\u5206\u3002\u6709\u4e09\u4e2a\u7ea7\u522b\uff1a30\u79d2\uff0c60\u79d2\u548c\u4e0d\u9650\u65f6\u3002",
            "\u4e00\u51fb\u5fc5\u6740",
            "\u4f7f\u7528\u6570\u91cf\u6709\u9650\u7684\u7bb1\u5b50\u800c\u83b7\u5f97\u6700\u9ad8\u79ef\u5206\u3002\u6709\u4e09\u4e2a\u7ea7\u522b\uff1a10\u7bb1\uff0c20\u7bb1\uff0c30\u7bb1\u3002",
            "\u4efb\u52a1\u6a21\u5f0f",
            "\u7279\u59ae\u4e1d\u4f1a\u5728\u6bcf\u4e2a\u7ea7\u522b\u4e4b\u521d\u7ed9\u4f60\u6307\u4ee4\uff0c\u6765\u5b8c\u6210\u6bcf\u4e2a\u7ea7\u522b\u7684\u4e0d\u540c\u4efb\u52a1\u3002",
            "\u64cd\u4f5c", "\u754c\u9762", "\u4e0a/\u4e0b/\u5de6/\u53f3\uff1a\u9009\u62e9\u9009\u9879",
            "\u786e\u5b9a\u952e/\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4\u9009\u62e9",
            "\u53f3\u8f6f\u952e\uff1a\u56de\u5230\u4e0a\u4e00\u7ea7\u83dc\u5355", "\u8fdb\u5165\u6e38\u620f",
            "\u4e0a/\u4e0b/\u5de6/\u53f3:\u79fb\u52a8\u6307\u9488",
            "\u5de6\u8f6f\u952e\uff1a\u63a7\u5236\u63b7\u51fa\u7bb1\u5b50\u7684\u989c\u8272",
            "\u786e\u5b9a\u952e\uff1a\u63a7\u5236\u6295\u63b7\u7bb1\u5b50",
            "\u53f3\u8f6f\u952e\uff1a\u8fdb\u5165\u6e38\u620f\u83dc\u5355", "", "", "\u7248\u672c",
            "-\u51fa\u7248\u5546-", "\u5f00\u53d1\u5546-", "Studio Nine", "-\u4ea7\u54c1-", "Harbor Games Crew", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      String[] gameTexts = new String[]{"\u9000\u51fa\u6e38\u620f", "\u8fd4\u56de", "\u8fc7\u5173!", "\u6e38\u620f\u7ed3\u675f!",
            "\u4e16\u754c\u73a9\u5177\u5546\u5e97", "\u5347\u7ea7", "\u6e38\u620f\u5956\u52b1!",
            "\u62fe\u53d6\u7bb1\u5b50", "\u518d\u6765\u4e00\u6b21\uff1f", "\u76ee\u6807:",
            "\u6700\u9ad8\u5931\u8bef", "\u6700\u9ad8\u8fde\u51fb", "\u6ce8\u610f:",
            "\u5728\u94a9\u5b50\u5230\u8fbe\u5730\u9762\u4e4b\u524d\u6d88\u53bb\u6240\u6709\u7bb1\u5b50\u3002",
            "\u4f7f\u7528\u6570\u91cf\u6709\u9650\u7684\u7bb1\u5b50\u6765\u6295\u63b7\u5e76\u6d88\u53bb\u6240\u6709\u7bb1\u5b50\u3002",
            "\u5728\u89c4\u5b9a\u7684\u65f6\u95f4\u5185\u53d6\u5f97\u5c3d\u53ef\u80fd\u9ad8\u7684\u79ef\u5206\u3002",
            "\u5728\u65e0\u9650\u7684\u7b49\u7ea7\u91cc\u5c3d\u53ef\u80fd\u53bb\u53d6\u5f97\u6700\u9ad8\u7684\u79ef\u5206\u3002",
            "\u6d88\u9664\u4e00\u6392X\u7bb1\u5b50\u3002", "\u4e00\u8fde\u4e32X\u7ec4\u5408\u3002",
            "\u5728X\u70b9\u4e4b\u524d\u5230\u8fbe\u3002", "\u6d88\u9664\u5168\u90e8\u77f3\u7bb1\u5b50\u3002",
            "\u6d88\u9664\u5168\u90e8\u6ca1\u6709X\u989c\u8272\u7684\u7bb1\u5b50\u3002", "\u89c4\u5219",
            "\u7ea2\u8272", "\u7eff\u8272", "\u84dd\u8272", "\u9ec4\u8272", "\u6d45\u7eff\u8272", "\u7d2b\u8272",
            "\u767d\u8272", "\u7279\u59ae\u4e1d\uff1a", "\u5766\u679c:",
            "\u5728\u8d5e\u679c\u51fa\u8272\u5b8c\u6210\u4efb\u52a1\u4e4b\u540e\uff0c\u7531\u4e8e\u8fc7\u5ea6\u78e8\u635f\u5bfc\u81f4\u673a\u68b0\u6545\u969c\uff0c\u9700\u8981\u5f88\u957f\u7684\u65f6\u95f4\u6765\u7ef4\u4fee\uff0c\u8fd9\u53ef\u6025\u574f\u4e86\u7279\u59ae\u4e1d\u3002",
            "\u5979\u65e5\u4ee5\u7ee7\u591c\u5730\u4e0d\u65ad\u8d76\u5de5\uff0c\u5e0c\u671b\u80fd\u591f\u505a\u51fa\u4e00\u4e2a\u53ef\u4ee5\u66ff\u4ee3\u8d5e\u679c\u5de5\u4f5c\u7684\u673a\u5668\u4eba\u3002",
            "\u67d0\u65e5...",
            "\u5b8c\u6210\u4e86\uff0c\u6211\u7ec8\u4e8e\u5b8c\u6210\u4e86\uff01\u8fd9\u5c31\u662f\u6700\u65b0\u7684\u75af\u72c2\u673a\u5668\u4eba-\u5766\u679c\uff01",
            "\u81ea\u68c0\u4e2d...   \u8bfb\u53d6\u5df2\u5b58\u8d44\u6599... \u7a0b\u5e8f\u5df2\u6b63\u786e\u542f\u52a8...",
            "\u4f60\u53ef\u4ee5\u8ba4\u51fa\u6211\u5417\uff1f\u6211\u5df2\u7ecf\u5c06\u8d5e\u679c\u7684\u5347\u7ea7\u540e\u7a0b\u5e8f\u8f93\u5165\u5230\u4e86\u4f60\u7684\u7535\u8111\u4e2d\u3002",
            "\u55ef...\u4f60\u662f\u7279\u59ae\u4e1d\u5bf9\u5427\uff1f\u4f60\u597d\uff0c\u6211\u662f\u75af\u72c2-\u5766\u679c\u3002",
            "\u592a\u597d\u4e86\uff0c\u7a0b\u5e8f\u5df2\u7ecf\u5f00\u59cb\u6b63\u5e38\u8fd0\u884c\uff0c\u6211\u4eec\u53ef\u4ee5\u5f00\u59cb\u5de5\u4f5c\u4e86\uff01",
            "\u6211\u4eec\u5f00\u59cb\u5427\uff01\u770b\u4f60\u7684\u4e86!",
            "\u5f53\u5766\u679c\u5b8c\u6210\u4e86\u6240\u6709\u7684\u4efb\u52a1\u540e\uff0c\u8d5e\u679c\u7684\u7ef4\u4fee\u4e5f\u8fdb\u884c\u7684\u5dee\u4e0d\u591a\u4e86\u3002",
            "\u67d0\u65e5\uff0c\u8d5e\u679c\u9010\u6e10\u82cf\u9192\uff0c\u89c1\u5230\u4e86\u5766\u679c\u548c\u7279\u59ae\u4e1d\u7ad9\u5728\u8eab\u8fb9\u3002",
            "\u8d5e\u679c\uff0c\u8fd9\u662f\u4f60\u7684\u65b0\u4f19\u4f34\u5766\u679c\uff0c\u4ed6\u5df2\u7ecf\u5e2e\u4f60\u5b8c\u6210\u4e86\u6240\u6709\u7684\u5de5\u4f5c\uff0c\u4ee5\u540e\u4f60\u4eec\u5c31\u662f\u642d\u6863\u4e86\uff01",
            "\u592a\u597d\u4e86\uff0c\u4e00\u4e2a\u65b0\u670b\u53cb\uff0c\u8c22\u8c22\u4f60\uff0c\u7279\u59ae\u4e1d\uff01",
            "\u611f\u8c22\u4f60\u7684\u53c2\u4e0e\uff01", "\u91cd\u65b0\u5f00\u59cb",
            "\u9000\u51fa\u6e38\u620f\uff1f", "\u8bf4\u660e",
            "- \u901a\u8fc7\u5de6\u952e\u53d8\u6362\u7bb1\u5b50\u989c\u8272",
            "- \u901a\u8fc7\u786e\u5b9a\u952e\u6216\u80055\u952e\u6295\u51fa\u7bb1\u5b50",
            "- \u901a\u8fc7\u65b9\u5411\u952e\u6765\u9009\u62e9\u4e00\u4e2a\u7bb1\u5b50", "\u77f3\u5934\uff1a",
            "\u60a8\u5df2\u7ecf\u8d62\u5f97\u4e86\u4e00\u4e2a\u65b0\u7684\u63d0\u5347\uff01", "\u6ed1\u51b0\u978b",
            "Magna pull", "\u53ef\u4f38\u5c55\u624b\u81c2", "\u4e3b\u6301\u4eba\u535a\u58eb",
            "\u6da1\u8f6e\u589e\u538b\u6ed1\u677f", "\u706b\u7bad\u673a\u7ffc"};

      switch(section) {
      case 0:
         source = aboutTexts;
         break;
      case 1:
         source = commonTexts;
         break;
      case 2:
         source = menuTexts;
         break;
      case 3:
         source = gameTexts;
      }

      // copy the entries that fall inside one of the requested ranges
      for(int index = 0; index < source.length; ++index) {
         for(int range = 0; range < ranges.length; ++range) {
            if (index >= ranges[range][0] && index < ranges[range][1]) {
               // Example: section 2 with range {0, 81} copies menu entry 5 into texts[62 + 5] =
               // texts[67].
               texts[index + sectionOffsets[section]] = source[index];
            }
         }
      }

      loadedLanguage = language;
      System.gc();
   }

   private static int readInt(byte[] data, int offset) {
      // Big-endian: masking each byte with 255 prevents sign extension. For example, bytes 0, 0,
      // 1, 44 give 256 + 44 = 300.
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   /**
    * Writes value big-endian, the inverse of readInt; 300 becomes 0, 0, 1, 44. Returns 4 so that
    * callers can write offset += writeInt(...).
    */
   private static int writeInt(int value, byte[] data, int offset) {
      data[offset++] = (byte)(value >>> 24);
      data[offset++] = (byte)(value >> 16);
      data[offset++] = (byte)(value >> 8);
      data[offset] = (byte)value;
      return 4;
   }

   /**
    * Opens the store with create set, so there is always a store to delete. Returns true on
    * success and on any RecordStoreException; returns false only for other exceptions. saveState
    * writes only when this returns true.
    */
   private static boolean deleteStore(String name) {
      recordStore = null;

      try {
         recordStore = RecordStore.openRecordStore(name, true);
         if (recordStore == null) {
            return true;
         }

         recordStore.closeRecordStore();
         RecordStore.deleteRecordStore(name);
         recordStore = null;
         return true;
      } catch (RecordStoreException e) {
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns the store's record bytes, or null when the store is missing or has no records. An
    * empty store is deleted. A store that fails to open or read is closed if possible and then
    * deleted.
    */
   private static byte[] readStore(String name) {
      byte[] data = null;
      recordStore = null;

      try {
         recordStore = RecordStore.openRecordStore(name, false);
         int numRecords = recordStore.getNumRecords();
         if (numRecords == 0) {
            recordStore.closeRecordStore();
            deleteStore(name);
            return null;
         }

         // keeps the last record
         for(int index = 0; index < numRecords; ++index) {
            // saveState deletes the store before adding its single record, so that record's id is
            // 1.
            data = recordStore.getRecord(index + 1);
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception closeFailed) {
         }

         deleteStore(name);
      }

      return data;
   }

   /**
    * kind 1 restores progress from TVR in exactly the order saveState writes it; kind 0 reads the
    * music setting from the first byte of SYS, where 1 means on. Returns false when the store is
    * missing or empty. Other kind values read nothing and return true.
    */
   static boolean loadState(int kind) {
      int offset = 0;
      byte[] data = null;
      if (kind == 1) {
         data = readStore("TVR");
         if (data == null) {
            return false;
         }

         int i;
         int j;
         for(i = 0; i < GameFlow.stageCounts.length; ++i) {
            // Two bytes per stage: the count, then the max index.
            GameFlow.stageCounts[i] = data[offset++];
            GameFlow.stageMaxIndex[i] = data[offset++];
         }

         for(i = 0; i < GameFlow.showValueFlags.length; ++i) {
            // Only stages with their value flag set have values stored, so the flags must match
            // the ones used when the data was saved, or every later offset shifts.
            if (GameFlow.showValueFlags[i]) {
               for(j = 0; j < GameFlow.stageValues[i].length; ++j) {
                  for(int k = 0; k < GameFlow.stageValues[i][j].length; ++k) {
                     GameFlow.stageValues[i][j][k] = readInt(data, offset);
                     offset += 4;
                  }
               }
            }
         }

         for(i = 0; i < GameFlow.showTimeFlags.length; ++i) {
            if (GameFlow.showTimeFlags[i]) {
               for(j = 0; j < GameFlow.stageTimes[i].length; ++j) {
                  for(int k = 0; k < GameFlow.stageTimes[i][j].length; ++k) {
                     GameFlow.stageTimes[i][j][k] = readInt(data, offset);
                     offset += 4;
                  }
               }
            }
         }

         for(i = 0; i < GameFlow.showValueFlags.length; ++i) {
            if (GameFlow.showValueFlags[i]) {
               GameFlow.stageIndexes[i] = readInt(data, offset);
               offset += 4;
               GameFlow.stageCounters[i] = readInt(data, offset);
               offset += 4;
            }
         }

         for(i = 0; i < GameFlow.showTimeFlags.length; ++i) {
            if (GameFlow.showTimeFlags[i]) {
               // Rebuilds a 16-bit value from a high byte and a low byte, which saveState writes
               // in that order.
               GameFlow.stageLocked[i] = (short)(((data[offset] & 255) << 8) + (data[offset + 1] & 255));
               offset += 2;
            }
         }
      }

      if (kind == 0) {
         data = readStore("SYS");
         if (data == null) {
            return false;
         }

         if (data[offset] == 1) {
            MusicPlayer.enabled = true;
         } else {
            MusicPlayer.enabled = false;
         }
      }

      return true;
   }

   /**
    * Serializes progress into saveBuffer in the layout loadState reads: two bytes per stage, then
    * 4-byte values and times for flagged stages, then an index and a counter per value-flagged
    * stage, then a 2-byte locked value per time-flagged stage. It then replaces the TVR store with
    * one record holding the used bytes.
    */
   static void saveState(int kind) {
      int offset = 0;

      int i;
      int j;
      int k;
      for(i = 0; i < GameFlow.stageCounts.length; ++i) {
         saveBuffer[offset++] = GameFlow.stageCounts[i];
         saveBuffer[offset++] = GameFlow.stageMaxIndex[i];
      }

      for(i = 0; i < GameFlow.showValueFlags.length; ++i) {
         if (GameFlow.showValueFlags[i]) {
            for(j = 0; j < GameFlow.stageValues[i].length; ++j) {
               for(k = 0; k < GameFlow.stageValues[i][j].length; ++k) {
                  offset += writeInt(GameFlow.stageValues[i][j][k], saveBuffer, offset);
               }
            }
         }
      }

      for(i = 0; i < GameFlow.showTimeFlags.length; ++i) {
         if (GameFlow.showTimeFlags[i]) {
            for(j = 0; j < GameFlow.stageTimes[i].length; ++j) {
               for(k = 0; k < GameFlow.stageTimes[i][j].length; ++k) {
                  offset += writeInt(GameFlow.stageTimes[i][j][k], saveBuffer, offset);
               }
            }
         }
      }

      for(i = 0; i < GameFlow.showValueFlags.length; ++i) {
         if (GameFlow.showValueFlags[i]) {
            offset += writeInt(GameFlow.stageIndexes[i], saveBuffer, offset);
            offset += writeInt(GameFlow.stageCounters[i], saveBuffer, offset);
         }
      }

      for(i = 0; i < GameFlow.showTimeFlags.length; ++i) {
         if (GameFlow.showTimeFlags[i]) {
            short locked = GameFlow.stageLocked[i];
            // High byte first, then the low byte.
            saveBuffer[offset++] = (byte)(locked >> 8);
            saveBuffer[offset++] = (byte)locked;
         }
      }

      int storeKind = 1;
      // Only the filled part of saveBuffer is stored, not its full dataSize.
      int length = offset;
      String storeName = "TVR";
      // replace the old store with a fresh one holding the new record
      if (deleteStore("TVR")) {
         recordStore = null;

         try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // If the space check fails, the method closes the store and returns with the old data
            // already deleted.
            if (length > recordStore.getSizeAvailable()) {
               recordStore.closeRecordStore();
               return;
            }

            if (storeKind == 1) {
               recordStore.addRecord(saveBuffer, 0, length);
            } else if (storeKind == 0) {
               recordStore.addRecord(altBuffer, 0, length);
            }

            recordStore.closeRecordStore();
         } catch (Exception e) {
            // On any failure, the half-written store is deleted, so the next loadState finds
            // nothing and returns false.
            deleteStore(storeName);
         }
      }

   }

   /**
    * Maps action ids to keys. Actions 0 to 3 are number keys 2, 8, 4 and 6 or the held direction
    * keys. Action 4 is soft key 0, FIRE or key 5. Action 6 is FIRE or key 5. Actions 7 to 10 are
    * keys 7, 9, 1 and 3. Actions 5 and 11 are soft key 1. Unknown ids return false.
    */
   static boolean checkKey(int action, boolean consume) {
      boolean result = false;
      switch(action) {
      case 0:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM2, consume) || GameCanvas.isKeyHeld(GameCanvas.UP, consume);
         break;
      case 1:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM8, consume) || GameCanvas.isKeyHeld(GameCanvas.DOWN, consume);
         break;
      case 2:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM4, consume) || GameCanvas.isKeyHeld(GameCanvas.LEFT, consume);
         break;
      case 3:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM6, consume) || GameCanvas.isKeyHeld(GameCanvas.RIGHT, consume);
         break;
      case 4:
         // The checks short-circuit: once soft key 0 matches, FIRE and key 5 are not tested, so
         // they are not consumed either.
         result = GameCanvas.consumeSoftKey(0) || GameCanvas.isKeyHeld(GameCanvas.FIRE, consume) || GameCanvas.isKeyPressed(GameCanvas.KEY_NUM5, consume);
         break;
      case 5:
         result = GameCanvas.consumeSoftKey(1);
         break;
      case 6:
         result = GameCanvas.isKeyHeld(GameCanvas.FIRE, consume) || GameCanvas.isKeyPressed(GameCanvas.KEY_NUM5, consume);
         break;
      case 7:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM7, consume);
         break;
      case 8:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM9, consume);
         break;
      case 9:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM1, consume);
         break;
      case 10:
         result = GameCanvas.isKeyPressed(GameCanvas.KEY_NUM3, consume);
         break;
      case 11:
         result = GameCanvas.consumeSoftKey(1);
      }

      return result;
   }
}
