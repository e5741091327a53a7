/*
 * The loading step of a journey: loads the world GameState.screen.destinationId, puts the player
 * at its entry from the world left behind and returns to play.
 */
package unnamed;

public final class Menu {

	// Load the destination world and resume play there.
	public void load() {
		GameScreen screen = GameState.screen;
		GameScreen.world.release();
		GameScreen.world = new WorldMap(screen.destinationId);
		GameScreen.world.enter(screen.previousWorld);
		GameState.setState(20);
		screen.startTransition(null, 1, 1, 0);
	}
}
