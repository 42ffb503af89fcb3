/*
 * Thread that runs MenuScreen.runLoop for the menu screen it was built with.
 */
package app.core;

final class GameThread extends Thread {

    private final MenuScreen menuScreen;

    GameThread(MenuScreen menuScreen) {
        this.menuScreen = menuScreen;
    }

    public final void run() {
        MenuScreen.runLoop(this.menuScreen);
    }
}
