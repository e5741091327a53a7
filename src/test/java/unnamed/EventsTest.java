/*
 * Runs Window scripts through the running game and checks what each step leaves behind. Helpers
 * set a script as the world's event and wait until the screen's listener is set. They also wait
 * until the listener clears with play holding the keys, page conversations with FIRE, place the
 * player, and load the battlefield the way the loading state does. Tests read the flags that F
 * steps write, answers in flags[13], messages, notifications, screen pixels and state numbers: 20
 * is play, 3 the title, 22 loading.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

// Scripted events of the two worlds, run through the game.
public class EventsTest {

	@Before
	public void start() {
		newGame();
		// Clearing messages lets banner assertions count only the test's own banners.
		atFrame(() -> GameScreen.messages.removeAllElements());
	}

	static GameScreen s() {
		return GameState.screen;
	}

	static int[] f() {
		return GameScreen.flags;
	}

	// Start an event of the world now.
	static void run(String... steps) {
		atFrame(() -> GameScreen.world.event = new Window(steps));
		// Window.start sets the listener, so a non-null listener means the event has begun.
		until("the event", 5, () -> s().listener != null);
	}

	static void idle() {
		// An event is over only when the listener is null and play has the keys back, which
		// onClose restores after a transition.
		until("the event's end", 300, () -> s().listener == null && InputState.playHasKeys);
	}

	// Page the conversations with FIRE until none is shown.
	static void talk() {
		until("the talk's end", 100, () -> {
			press(FIRE);
			return !GameScreen.dialogOpen;
		});
	}

	static void place(int x, int y) {
		atFrame(() -> GameScreen.player.moveTo(x, y));
	}

	// Load the battlefield as the loading state does, coming from world from.
	static void battlefield(int from) {
		atFrame(() -> {
			// From world 1 the entry event is script 5. From world 0 there is none, since ENTRIES
			// has only {2, 1, 5}. Both start at x 48, because `from` is below id 2.
			s().previousWorld = from;
			GameScreen.world.release();
			GameScreen.world = new WorldMap(2);
			GameScreen.world.enter(from);
		});
	}

	static boolean shows(int color) {
		for (int p : screen()) {
			if (p == color) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void popupsOfEveryModeWaitForTheirEndAndTheEventBranchesOnTheAnswer() {
		// RIGHT_SOFT answers 2, so "J13,2,1" does not skip and F5,1 runs. In the choice, DOWN then
		// FIRE also gives 2, so F6,1 runs. F7 records each popup as it closes. R makes the last
		// key-closed popup return to the title.
		run("D1,1;{Ba} gi\u00e2y", "F7,1", "D4,1;H\u1ecfi?", "J13,2,1", "F5,1", "D7,1;Ch\u1ecdn&A&B", "J13,2,1", "F6,1",
				"F7,2", "D8,2;T\u00e1m", "F7,3", "D6,1;S\u00e1u", "F7,4", "R", "D2,1;Hai");
		assertTrue("the {…} part is coloured", shows(0x00ff00));
		frames(40);
		assertEquals("mode 1 waits 3 s", 0, f()[7]);
		until("mode 1 closed", 40, () -> f()[7] == 1);
		press(RIGHT_SOFT);
		assertEquals(2, f()[13]);
		assertEquals(1, f()[5]);
		int top = (240 - GameData.fontHeight) >> 1;
		assertEquals("the marker beside the first answer", 0xffff00,
				pixel(screen(), ((320 - GameData.popupWidth) >> 1) + GameData.charWidth + 4, top + 2 + GameData.fontHeight + 4));
		press(DOWN);
		press(FIRE);
		assertEquals("the second answer", 2, f()[13]);
		assertEquals(1, f()[6]);
		assertEquals(2, f()[7]);
		press(FIRE);
		assertEquals(3, f()[7]);
		press(FIRE);
		assertEquals(4, f()[7]);
		press(FIRE);
		until("the title", 5, () -> GameState.currentState == 3 && s() == null);
	}

	@Test
	public void theElderTalksWithPortraitsOnBothSidesAndAnAnswerOfNoSkipsTheQuest() {
		// The point 200, 190 stands below the unit at 200, 160, whose task is script 1, the elder.
		place(200, 190);
		press(FIRE);
		assertTrue(GameScreen.dialogOpen);
		assertEquals("the elder on the left", 0xc8aa8c, pixel(screen(), 5, 110));
		until("the line shown", 200, () -> {
			press(FIRE);
			return pixel(screen(), 310, 150) == 0xc82828;
		});
		talk();
		// Refusing makes J13,1,3 skip F4,100, the banner and K1. It lands on the elder's last
		// line, so flags[4] stays 0.
		press(RIGHT_SOFT);
		assertTrue("the elder's last line", GameScreen.dialogOpen);
		press(FIRE);
		press(FIRE);
		idle();
		assertEquals(0, f()[4]);
	}

	@Test
	public void theElderOpensTheMenuFeaturesAndTheRightSoftKeyThenOpensTab5() {
		press(RIGHT_SOFT);
		assertEquals(20, GameState.currentState);
		place(200, 190);
		press(FIRE);
		talk();
		press(LEFT_SOFT);
		// Accepting runs F4,100. After that the right soft key opens state 23 with menuCursor[0]
		// at 5, where before it left state 20 unchanged.
		assertEquals(100, f()[4]);
		idle();
		press(RIGHT_SOFT);
		assertEquals(23, GameState.currentState);
		assertEquals(5, GameScreen.menuCursor[0]);
		press(RIGHT_SOFT);
	}

	@Test
	public void enteringTheBattlefieldMovesTheCameraToTowersTheWolfAndThePlayer() {
		// Script 5 raises the bars to 40 with T1,0,40. Its M and queued Q steps then visit the
		// standing tower, the fallen tower, the player and the added wolf, in that order.
		battlefield(1);
		until("the bars at 40", 40, () -> InputState.barHeight == 40 && GameScreen.dialogOpen);
		talk();
		// Centring on the tower at x 700 gives an offsetX of 700 - 160 = 540.
		until("at the standing tower", 100, () -> GameScreen.world.offsetX > 520);
		Unit fallen = GameScreen.findUnit(GameScreen.buildings, 2, 1);
		until("at the fallen tower", 100, () -> fallen.arrived);
		until("back at the player", 100, () -> GameScreen.player.arrived);
		until("at the wolf", 100, () -> {
			Unit wolf = GameScreen.findUnit(GameScreen.enemies, 1, 2);
			return wolf != null && wolf.arrived;
		});
		until("the scout talks", 200, () -> GameScreen.units.size() == 1 && GameScreen.dialogOpen);
		talk();
		// Refusing the scout makes J13,1,4 go to his warning popup, and FIRE closes it. The world
		// event then goes on to its banner.
		press(RIGHT_SOFT);
		press(FIRE);
		idle();
		assertEquals("the entry event went on after the scout's", "Trinh s\u00e1t \u0111\u00e3 \u0111\u1ebfn.", GameScreen.messages.elementAt(0));
		frames(3);
		assertNull("and it does not start again", s().listener);
		assertNull(GameScreen.world.event);
		assertNull(GameScreen.world.cursorSprite);
		assertEquals(0, InputState.barHeight);
	}

	@Test
	public void aMissingMoveTargetFinishesAtOnceAndTheQueuedMovesStillRun() {
		// M2,99,0 has no target, so it finishes at once and nextMove takes the queue. The point
		// 300, 300 then waits with the cursor shown. The later M6,99,0 has no queue behind it and
		// goes straight on to F6,1.
		run("Q4,99,0", "Q0,300,300", "M2,99,0", "F5,1", "M6,99,0", "F6,1");
		frames(2);
		assertNotNull("the queued point is shown", GameScreen.world.cursorSprite);
		assertEquals(0, f()[5]);
		until("the point reached", 30, () -> f()[5] == 1 && f()[6] == 1);
		idle();
	}

	@Test
	public void aMoveToAWolfThatDiesOnTheWayStillFinishes() {
		battlefield(0);
		run("M3,1,0", "F5,1");
		atFrame(() -> {
			for (Object wolf : GameScreen.enemies) {
				((Enemy) wolf).destroy();
			}
		});
		// The wolves are destroyed while the move is under way, and the move must still end.
		until("the move's end", 40, () -> f()[5] == 1);
	}

	@Test
	public void theCampFadesToANightTextFillsTheScreenAndFadesBack() {
		battlefield(0);
		int[] life = GameScreen.player.hero.currentCounts;
		int max = GameScreen.player.hero.maxCounts[2];
		atFrame(() -> life[2] = max - 30);
		// Holding RIGHT from 100, 440 walks into the spot {120, 400, 80, 80}, which runs script 7,
		// the camp.
		place(100, 440);
		hold(RIGHT, 6);
		until("faded", 30, () -> s().blackout);
		frames(130);
		hold(FIRE, 3);
		until("showing", 20, () -> GameState.hideWorld && !s().blackout);
		frames(20);
		assertTrue("the 2 s timer", GameState.hideWorld);
		until("another fade", 60, () -> Touch.type == 2);
		idle();
		assertFalse(GameState.hideWorld);
		// The two P steps give the two notices. The repeated banner is skipped, which leaves one
		// message.
		assertEquals(2, GameScreen.notifications.size());
		assertEquals(1, GameScreen.messages.size());
		// The heal of 50 is capped at the maximum: max - 30 + 50 becomes max.
		assertEquals("healed 50 up to the maximum", max, life[2]);
		assertArrayEquals("two red potions found", new short[] {1, 2}, (short[]) GameScreen.player.inventory.elementAt(0));
	}

	@Test
	public void timersWaitTheirSecondsAndBannersSkipDuplicatesAndReplace() {
		run("C1", "F5,1", "B0;M\u1ed9t", "B0;M\u1ed9t", "B0;Hai", "B1;Ba", "P3,1,2");
		// Twelve frames are too few for C1, so F5,1 is still unset.
		frames(12);
		assertEquals(0, f()[5]);
		until("the timer", 20, () -> f()[5] == 1);
		// The duplicate "B0;Một" is skipped, and the list ends as [Ba, Hai], with the instant
		// banner first.
		assertEquals("[Ba, Hai]", GameScreen.messages.toString());
		frames(45);
		assertTrue("scrolls after 2 s", GameScreen.textScroll > 0);
		until("notices gone after 3 s", 40, () -> GameScreen.notifications.isEmpty());
	}

	@Test
	public void theScoutDrivesAnAddedWolfAwayAndLeaves() {
		battlefield(0);
		// E appends the wolf last, so X1 in the scout's script finds it first. A7 places the scout
		// at 200, 300 with script 6.
		run("E1,300,300", "A7,200,300,1,6", "S2,260,300");
		idle();
		Enemy wolf = (Enemy) GameScreen.enemies.lastElement();
		assertTrue(GameScreen.activeSprites.contains(wolf));
		assertEquals(0xe6c878, pixel(screen(), 200 - GameScreen.world.offsetX, 290 - GameScreen.world.offsetY));
		place(200, 320);
		press(FIRE);
		talk();
		// Answer 1 runs X1, which removes the wolf, then U6, which takes the scout away.
		press(LEFT_SOFT);
		assertTrue(wolf.dead);
		assertFalse(GameScreen.enemies.contains(wolf));
		until("the scout gone", 80, () -> GameScreen.units.isEmpty());
		idle();
	}

	@Test
	public void theEastGateLeadsThroughTheLoadingScreenIntoTheBattlefield() {
		// Walking right from 590, 240 enters the east gate spot {610, 40, 30, 440}. Answering 1
		// lets W2 run.
		place(590, 240);
		hold(RIGHT, 8);
		until("the question", 10, () -> s().listener != null);
		press(LEFT_SOFT);
		until("the loading screen on black", 40, () -> {
			synchronized (canvas) {
				return GameState.currentState == 22 && "Chi\u1ebfn tr\u01b0\u1eddng".equals(s().statusText) && pixel(screen(), 5, 5) == 0;
			}
		});
		until("play in the battlefield", 20, () -> GameState.currentState == 20 && GameScreen.world.id == 2);
		// World 1 is below id 2, so the player enters at x 48.
		assertEquals(48, GameScreen.player.x);
		until("its entry event", 40, () -> InputState.barHeight == 40);
	}

	@Test
	public void aDestinationPendingWithNoEventIsLoadedBehindTheBars() {
		// A pending destination with no event still loads the world.
		atFrame(() -> s().pendingDestination = 2);
		until("play in the battlefield", 80, () -> GameState.currentState == 20 && GameScreen.world.id == 2);
	}

	@Test
	public void theMerchantOpensTheGoodsPanelAndTheEventEndsWhenItCloses() {
		// The point 440, 190 stands below the merchant, task 3. The second choice sets flags[13]
		// to 2, so J13,2,2 reaches O14,2, which opens panel 14 with shopMode 2.
		place(440, 190);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertSame(Assets.findButton(14), s().activeDialog);
		assertEquals(2, GameScreen.shopMode);
		// Closing the panel lets poll end the O step, and K99 then ends the script.
		press(RIGHT_SOFT);
		idle();
		run("Y2,0", "Z11;Mua?");
		assertSame(Assets.findButton(44), s().activeButton);
		press(RIGHT_SOFT);
		until("the buying popup", 5, () -> s().dialogMode == 4);
		press(LEFT_SOFT);
		press(FIRE);
		idle();
		// The iron sword's price of 100 leaves 400 gold.
		assertEquals(400, GameScreen.player.gold);
		atFrame(() -> GameScreen.player.gold = 9);
		for (String step : new String[] {"Y2,0", "Z11;Mua?"}) {
			run(step);
			// With 9 gold, each buying step shows the refusal popup instead of opening button 44
			// or the buying popup.
			assertNull("9 gold does not cover one", s().activeButton);
			assertEquals("I\u0301t ti\u1ec1n h\u01a1n", popup());
			press(FIRE);
			idle();
		}
		assertEquals(9, GameScreen.player.gold);
	}
}
