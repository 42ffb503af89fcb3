/*
 * Plays MIDI tracks from jar resources, keeping one lazily created Player per track. play() only
 * records a request: the track, a loop flag and a start time delayMs ahead. update(), polled by
 * the game, acts once that time passes. It closes the old player when switching, creates and
 * realizes the new one, and starts it. With looping, it restarts the current track whenever it
 * finds it not STARTED. Main.errorLog is set to a marker at each step, so its value shows the last
 * step update() reached; busy is true while update() runs.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    /**
     * The play() track numbers index this array, 0 to 5.
     */
    private static String[] trackPaths = { "/tangomenu.mid", "/tangogameover.mid",
            "/destroy.mid", "/tangodj.mid", "/tangowin.mid",
            "/tangoupgrade.mid" };

    // bit 0 set: the player is dropped once it has been closed
    private static int[] trackFlags = { 1, 1, 1, 1, 1, 1 };

    private static int trackCount;

    /**
     * -1 until the first request is handled.
     */
    private static byte currentTrack;

    private static boolean currentLoop;

    private static byte pendingTrack;

    private static boolean pendingLoop;

    private static long startTime;

    private static boolean pending;

    private static Player[] players;

    public static boolean enabled;

    static boolean busy;
    
    private static byte lastTrack;
    
    private static boolean lastLoop;
    
    private static int lastDelay;

    static {
        trackCount = trackPaths.length;

        currentTrack = pendingTrack = -1;
        // Long.MAX_VALUE keeps update() idle until play() sets a real time.
        startTime = Long.MAX_VALUE;

        players = new Player[trackCount];

        enabled = true;

    }

    static void update() {

        if (Main.frozen)
            return;

        Player p;
        Main.errorLog = "000";
        busy = true;
        if (System.currentTimeMillis() >= startTime) {
            Main.errorLog = "111";
            // Parsed as !enabled || (!pending && !currentLoop): it returns when sound is off or
            // there is neither a request nor a loop to keep alive.
            if (!enabled || !pending && !currentLoop) {
                Main.errorLog = "xxx";
                pending = false;
                busy = false;
                return;
            }

            Main.errorLog = "222";
            if (currentTrack != -1 && players[currentTrack] != null) {
                players[currentTrack].getState();
            }

            Main.errorLog = "333";
            // Acts only when nothing is playing. A request made while a track is still STARTED
            // stays pending until that track stops.
            if (currentTrack == -1 || players[currentTrack] == null
                    || players[currentTrack].getState() != Player.STARTED) {
                Main.errorLog = "444";
                // A request for the track already current just takes the new loop flag and
                // restarts the existing player without reloading.
                if (currentTrack != -1 && currentTrack == pendingTrack) {
                    // the requested track is already the current one
                    pending = false;
                    currentLoop = pendingLoop;
                }

                if (pending) {

                    Main.errorLog = "555  " + currentTrack + "/";
                    // The previous player is closed and dropped, so the next play of that track
                    // builds a fresh one.
                    if (currentTrack != -1 && players[currentTrack] != null
                            && (trackFlags[currentTrack] & 1) != 0) {
                        try {
                            players[currentTrack].close();

                        } catch (Exception exception) {
                        }

                        if ((trackFlags[currentTrack] & 1) != 0)
                            players[currentTrack] = null;

                    }

                    currentTrack = pendingTrack;
                    currentLoop = pendingLoop;
                    p = players[currentTrack];

                } else {

                    Main.errorLog = "666";
                    // No request pending here, so this path restarts a looping current track.
                    p = players[currentTrack];

                }

                Main.errorLog = "777";
                if (players[currentTrack] == null) {
                    try {
                        InputStream in = Main.instance.getClass()
                                .getResourceAsStream(trackPaths[currentTrack]);

                        p = players[currentTrack] = Manager.createPlayer(in,
                                "audio/midi");

                    } catch (Exception exception) {
                    }
                }

                Main.errorLog = "888";
                // If realize fails, the player is closed and rebuilt once from the same resource.
                if (p != null && p.getState() == Player.UNREALIZED) {
                    try {
                        p.realize();
                    } catch (Exception t) {
                        try {
                            p.close();
                            p = players[currentTrack] = Manager
                                    .createPlayer(
                                            Main.instance
                                                    .getClass()
                                                    .getResourceAsStream(
                                                            trackPaths[currentTrack]),
                                            "audio/midi");

                            p.realize();

                        } catch (Exception tt) {
                        }
                    }
                }

                Main.errorLog = "999";
                try {
                    // If no player could be made, p is null, and the resulting exception is caught
                    // like any start failure.
                    p.start();

                } catch (Exception exception1) {

                }
                // Cleared even when start failed, so a failed non-looping request is not retried.
                pending = false;
            }
            Main.errorLog = "xxx";
        }

        busy = false;
    }

    /**
     * When Main.currentCommand is 1, replays track 0 looping. Otherwise it replays the last track
     * without looping unless forceLoop is set, and plays nothing when the last track is 0 and
     * forceLoop is false. It reuses the last delay.
     */
    static void replayLast(boolean forceLoop) {
    	if (Main.currentCommand == 1) 
    	{
            lastTrack = 0;
            lastLoop=true;
    	}else{
    		
    	lastLoop=false;
    		
    	if(!forceLoop&&lastTrack==0){
    		return;
    	}
    		
        if(forceLoop)lastLoop=true;
    	}

        play(lastTrack, lastLoop, lastDelay);
    }

    /**
     * With loop set, update() restarts the track whenever it is found stopped.
     */
    static void play(byte track, boolean loop, int delayMs) {
        // Does nothing while disabled. A newer call overwrites an unhandled pending request.
        if (enabled) {

            pendingTrack = track;
            pendingLoop = loop;
            startTime = System.currentTimeMillis() + delayMs;
            pending = true;
            lastTrack= track;
            lastLoop= loop;
            lastDelay=delayMs;

        }
    }

    /**
     * Does nothing if no track was ever handled. A player left in REALIZED state is not closed.
     */
    static void stop() {
        if (currentTrack != -1) {
            pending = false;

            if (currentTrack != -1 && players[currentTrack] != null) {

                if (players[currentTrack].getState() != Player.REALIZED) {
                    try {
                        players[currentTrack].close();
                    } finally {
                        if ((trackFlags[currentTrack] & 1) != 0)
                            players[currentTrack] = null;
                    }
                }
            }

            pendingLoop = currentLoop = false;
            // Parks the start time so update() does nothing until the next play().
            startTime = Long.MAX_VALUE;
        }
    }
}
