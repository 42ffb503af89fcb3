/*
 * Stand-in for the outside engine's lock state (a purchase check). No store is reached here, so it
 * answers locked, as an unpaid store would.
 */
package engine.core;

public final class Game {

    public static boolean isLocked() {
        return true;
    }
}
