/*
 * A scripted event of the world or of a unit. GameScreen's popups, conversations, camera moves,
 * transitions and timers report that a step has finished by setting open to false.
 */
package unnamed;

public class Window {

	// Task id of a unit's event.
	public int id;

	// True while a step waits for GameScreen.
	public boolean open;

	// True while a finished step has a next one to run.
	public boolean pendingUpdate;

	// True once the last step has run.
	public boolean closed;

	// Run steps until one waits or the script ends.
	public void refresh() {
	}

	// Called once after the event has closed.
	public void onClose() {
	}

	// End the event at once.
	public void release() {
		closed = true;
		open = false;
		pendingUpdate = false;
	}
}
