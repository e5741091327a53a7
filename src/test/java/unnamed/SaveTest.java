/*
 * Covers menu tab 4: saving to a slot, continuing from the title, sound options, scrolling help
 * and exit. Tests reach an option through toSystemOption and read GameState's slot, options and
 * help buttons, plus the private textMode through reflection. Several checks call the loaders
 * (loadSlots, loadOptions) or Player and WorldMap slot methods directly inside atFrame, to prove
 * what the record store kept.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// Saving, continuing, options, help and exit in menu tab 4.
public class SaveTest {

	@Before
	public void start() {
		newGame();
	}

	// Open the menu and put the cursor of tab 4 on an option.
	private static void toSystemOption(int option) {
		press(LEFT_SOFT);
		// Four RIGHTs move from tab 0 to tab 4; the first DOWN enters the list on option 0, and
		// each further DOWN moves one option.
		for (int i = 0; i < 4; i++) {
			press(RIGHT);
		}
		press(DOWN);
		for (int i = 0; i < option; i++) {
			press(DOWN);
		}
	}

	// Open the menu and choose an option of tab 4.
	private static void chooseSystemOption(int option) {
		toSystemOption(option);
		press(FIRE);
	}

	// The kind of popup shown (GameScreen's private textMode), 0 for none.
	private static int textMode() {
		try {
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("textMode");
			f.setAccessible(true);
			return f.getInt(GameState.screen);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// Back out of the menu to play.
	private static void leaveMenu() {
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		assertEquals(20, GameState.currentState);
	}

	@Test
	public void savingAsksThenStampsTheChosenSlotWhichThePopupShows() {
		atFrame(() -> GameScreen.player.moveTo(300, 200));
		chooseSystemOption(0);
		assertSame(Assets.findButton(10), GameState.slotButton);
		press(DOWN);
		// The first slot is 1, so one DOWN gives 2; the arrays index it as slot - 1, hence
		// slotWorlds[1].
		assertEquals(2, GameState.slot);
		press(FIRE);
		assertEquals("the overwrite question", 4, textMode());
		long before = System.currentTimeMillis();
		press(LEFT_SOFT);
		assertEquals(0, textMode());
		assertNotNull("the popup stays, showing the new time", GameState.slotButton);
		atFrame(() -> Assets.loadSlots());
		assertEquals(Assets.defaultWorld, Assets.slotWorlds[1]);
		// The stored time may be up to a minute earlier than the press and still pass.
		assertTrue(Assets.lastUsedTimes[1] >= before - 60000);
		assertEquals(TextUtil.formatTime(Assets.lastUsedTimes[1]), Assets.slotTimes[1]);
		int fh = GameData.fontHeight;
		// The swatch sits below the title row (fh + 8) and the first slot's two text lines (fh * 2
		// + 6).
		int top = GameState.slotButton.y + fh + 8 + (fh * 2 + 6);
		assertEquals("the world's colour swatch", 0x3a7a3a, pixel(screen(), GameState.slotButton.x + 18, top + 12));
		press(RIGHT_SOFT);
		assertNull(GameState.slotButton);
		leaveMenu();
	}

	@Test
	public void continueFromTheTitleRestoresTheSavedWorldPlayerAndBoughtDoubleExperience() {
		// A battlefield refuses option 0 (the save with the tutorial); option 1 saves.
		atFrame(() -> {
			// Swapping in world 2 makes option 0 refuse, with textMode 2; after FIRE closes it,
			// the test saves through option 1 instead.
			GameScreen.world.release();
			GameScreen.world = new WorldMap(2);
			GameScreen.world.enter(1);
			GameScreen.player.moveTo(500, 300);
			GameScreen.player.gold = 4321;
		});
		chooseSystemOption(0);
		assertNull(GameState.slotButton);
		assertEquals(2, textMode());
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(UP);
		assertEquals("up from the first slot wraps to the last", 3, GameState.slot);
		press(FIRE);
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		leaveMenu();
		atFrame(() -> {
			// flags[2] = 1 stands for bought double experience, and the finally block clears it
			// even when an assert fails.
			GameState.saveData.flags[2] = 1;
			GameState.setState(3);
			GameState.titleCursor = 0;
		});
		try {
			until("the title", 20, () -> GameState.screen == null);
			// DOWN and FIRE choose continue on the title; UP and FIRE then pick the slot to load.
			press(DOWN);
			press(FIRE);
			press(UP);
			press(FIRE);
			until("play", 60, () -> GameState.currentState == 20 && InputState.playHasKeys);
			assertEquals(2, GameScreen.world.id);
			assertTrue(GameScreen.tutorialSaveLocked);
			assertEquals(500, GameScreen.player.x);
			assertEquals(300, GameScreen.player.y);
			assertEquals(4321, GameScreen.player.gold);
			assertEquals(2, GameScreen.player.expMode);
		} finally {
			atFrame(() -> GameState.saveData.flags[2] = 0);
		}
	}

	@Test
	public void aSaveReadsBackAsItWasWritten() {
		atFrame(() -> {
			Player p = GameScreen.player;
			Hero h = p.hero;
			h.level = 4;
			h.exp = 33;
			h.extraStats[1] = 6;
			// Two level-ups of ability 2 and one of mounted ability 0 should read back as levels 2
			// and 1, with abilities[0] never learned.
			h.levelUpAbility(2, 0);
			h.levelUpAbility(2, 0);
			h.levelUpAbility(0, 1);
			h.slots[1] = Assets.getItem((short) 13);
			h.slots[1].durability = 7;
			h.armor = Assets.getEquipment((short) 21);
			h.refresh(true);
			h.currentCounts[2] = 40;
			p.spirit = 77;
			p.buy(2, 3, 5);
			p.buy(0, 11, 1);
			p.buy(3, 22, 1);
			GameScreen.flags[18] = 9;
			p.saveSlot(1);
			GameScreen.world.saveSlot(1);
			Player q = new Player();
			q.loadSlot(1);
			Hero k = q.hero;
			assertEquals(4, k.level);
			assertEquals(33, k.exp);
			assertArrayEquals(h.extraStats, k.extraStats);
			assertArrayEquals(h.currentCounts, k.currentCounts);
			assertEquals(2, k.abilities[2].level);
			assertEquals(1, k.mountedAbilities[0].level);
			assertNull(k.abilities[0]);
			assertEquals(13, k.slots[1].id);
			assertEquals(7, k.slots[1].durability);
			assertNull(k.slots[0]);
			assertEquals(21, k.armor.id);
			assertEquals(77, q.spirit);
			assertEquals(p.gold, q.gold);
			assertEquals(3, ((short[]) q.inventory.elementAt(0))[0]);
			assertEquals(5, ((short[]) q.inventory.elementAt(0))[1]);
			assertEquals(11, ((short[]) q.weapons.elementAt(0))[0]);
			assertEquals(22, ((short[]) q.mounts.elementAt(0))[0]);
			// Clearing the flag before WorldMap.loadSlot shows that the 9 comes back from the
			// record store.
			GameScreen.flags[18] = 0;
			GameScreen.player = q;
			WorldMap.loadSlot(1);
			assertEquals(9, GameScreen.flags[18]);
			assertEquals(p.x, q.x);
			GameScreen.flags[18] = 0;
		});
	}

	@Test
	public void aSlotNeverSavedIsEmptyAndTheSlotCursorWraps() throws Exception {
		atFrame(() -> {
			try {
				// The record store may not exist yet, so a failure to delete it is ignored.
				RecordStore.deleteRecordStore("save");
			} catch (Exception e) {
			}
			Assets.loadSlots();
			for (int i = 0; i < 3; i++) {
				assertEquals(0, Assets.slotWorlds[i]);
				assertEquals("", Assets.slotTimes[i]);
			}
			GameState.slot = 3;
			// chooseSlot(1) returns false and moves the slot to 1; chooseSlot(30) returns true.
			assertFalse(GameState.chooseSlot(1));
			assertEquals(1, GameState.slot);
			assertTrue(GameState.chooseSlot(30));
		});
	}

	@Test
	public void optionsTurnTheSoundOffAndOnAndKeepIt() {
		atFrame(() -> InputState.sound = 1);
		chooseSystemOption(2);
		assertSame(Assets.findButton(12), GameState.optionsButton);
		press(RIGHT);
		assertEquals(0, InputState.sound);
		atFrame(() -> {
			InputState.sound = 1;
			// Setting 1 and then reloading proves the 0 was written to the record store, not just
			// held in memory.
			Assets.loadOptions();
			assertEquals("kept in the record store", 0, InputState.sound);
		});
		press(FIRE);
		assertEquals(1, InputState.sound);
		press(RIGHT_SOFT);
		assertNull(GameState.optionsButton);
		leaveMenu();
	}

	@Test
	public void helpScrollsItsTextAndClosingRestoresTheSoundSetting() {
		chooseSystemOption(3);
		assertSame(Assets.findButton(11), GameState.helpButton);
		atFrame(() -> InputState.sound = 0);
		// last is the largest scroll offset, the line count minus the visible rows; the loop below
		// presses one DOWN more than that, to check the stop.
		int last = Button.helpLines().length - GameData.visibleRows;
		assertTrue("the text is longer than the panel", last > 0);
		press(UP);
		assertEquals(0, GameScreen.scrollOffset);
		for (int i = 0; i <= last; i++) {
			press(DOWN);
		}
		assertEquals("stops at the last row", last, GameScreen.scrollOffset);
		press(RIGHT_SOFT);
		assertNull(GameState.helpButton);
		// Closing help sets sound back to 1, even though it was set to 0 while help was open.
		assertEquals(1, InputState.sound);
		assertEquals(0, GameScreen.scrollOffset);
		leaveMenu();
	}

	@Test
	public void exitOptionSetsTheFlagOnWhichTheNextFrameEndsTheGame() {
		toSystemOption(4);
		// Catch the flag between the frame that sets it and the next, which would end the MIDlet
		// for every later test.
		canvas.keyPressed(FIRE);
		boolean caught = false;
		// The flag is read and cleared under the canvas lock, polling each millisecond for up to
		// about two seconds.
		for (int i = 0; (i < 2000) && !caught; i++) {
			synchronized (canvas) {
				caught = GameState.exiting;
				GameState.exiting = false;
			}
			sleep(1);
		}
		canvas.keyReleased(FIRE);
		assertTrue(caught);
		leaveMenu();
	}
}
