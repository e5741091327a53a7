/*
 * Checks play itself: entering the default world from the title, moving and the camera, pausing,
 * and the menu's tabs. Each test starts from a fresh game through newGame in @Before, then drives
 * keys and reads GameState and GameScreen fields.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

// The game starts, plays, pauses and opens its system menu.
public class PlayTest {

	@Before
	public void start() {
		newGame();
	}

	@Test
	public void newGameFromTitleEntersTheDefaultWorldThroughItsTransition() {
		assertEquals(20, GameState.currentState);
		assertEquals(Assets.defaultWorld, GameScreen.world.id);
		assertNotNull(GameScreen.player.hero);
		assertTrue("the player is among the sorted sprites", GameScreen.activeSprites.contains(GameScreen.player));
		assertTrue("and so are the town's houses", GameScreen.activeSprites.contains(GameScreen.pendingSprites.elementAt(0)));
		// The opening transition's bars must have shrunk to 0 before newGame returns; it waits for
		// transitionDone.
		assertEquals("the bars are gone once the opening transition ended", 0, InputState.barHeight);
		assertNotNull(Assets.findButton(1));
	}

	@Test
	public void directionKeysMoveThePlayerInsideTheWorldAndTheCameraFollows() {
		int x = GameScreen.player.x;
		hold(RIGHT, 40);
		assertTrue("moved right", GameScreen.player.x > x + 100);
		// The camera keeps the player 160 pixels from the left edge, half of the 320-pixel screen.
		assertEquals(GameScreen.player.x - 160, GameScreen.world.offsetX);
		hold(LEFT, 200);
		// Two hundred frames of LEFT are enough to reach the edge, where x stops at 16 and the
		// camera at 0.
		assertEquals("stopped at the west edge", 16, GameScreen.player.x);
		assertEquals(0, GameScreen.world.offsetX);
		hold(DOWN, 10);
		assertSorted();
		hold(UP, 80);
		assertSorted();
	}

	/**
	 * Sprites must stay ordered by non-decreasing depth after vertical moves; the order is read
	 * inside atFrame so the game cannot re-sort it mid-check.
	 */
	private static void assertSorted() {
		atFrame(() -> {
			for (int i = 1; i < GameScreen.activeSprites.size(); i++) {
				assertTrue(((Sprite) GameScreen.activeSprites.elementAt(i - 1)).depth <= ((Sprite) GameScreen.activeSprites.elementAt(i)).depth);
			}
		});
	}

	@Test
	public void hidingTheGamePausesPlayAndTheRightSoftKeyResumes() {
		// Showing another Displayable hides the canvas, which the game answers with pause, state
		// 21.
		Display.getDisplay(midlet).setCurrent(new Form("x"));
		until("pause", 40, () -> GameState.currentState == 21);
		Display.getDisplay(midlet).setCurrent(canvas);
		frames(3);
		int x = GameScreen.player.x;
		hold(RIGHT, 10);
		assertEquals("paused play does not move", x, GameScreen.player.x);
		press(RIGHT_SOFT);
		assertEquals(20, GameState.currentState);
	}

	@Test
	public void leftSoftKeyOpensTheMenuWhoseTabsChangeAndRightSoftKeyLeavesIt() {
		press(LEFT_SOFT);
		assertEquals(23, GameState.currentState);
		assertEquals(0, GameScreen.menuCursor[0]);
		int[] shown = screen();
		assertEquals("the current tab is highlighted", 0x4060a0, pixel(shown, 10, 20));
		press(RIGHT);
		assertEquals(1, GameScreen.menuCursor[0]);
		press(LEFT);
		press(LEFT);
		// From tab 1, two LEFTs go to 0 and then wrap to 4, so five tabs.
		assertEquals("five tabs wrap while the features are closed", 4, GameScreen.menuCursor[0]);
		press(RIGHT_SOFT);
		assertEquals(20, GameState.currentState);
	}
}
