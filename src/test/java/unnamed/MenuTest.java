/*
 * Drives the system menu's tabs through the Phone helpers. Each test calls open, which starts a
 * new game, applies its set-up between two frames, presses the left soft key and steps right to a
 * tab. The test then presses keys and asserts on player and hero fields, popup text and screen
 * pixels. shows checks a popup and closes it, so the next key press reaches the menu again. After
 * each test, leave clears leftover popups, resets save flag 2 and returns to state 20, so no test
 * depends on the one before.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;


import org.junit.After;
import org.junit.Test;

// The hero, abilities, bag, catalogue and exchange tabs of the system menu.
public class MenuTest {

	/**
	 * Reads GameScreen.player on every call instead of caching it, so each test sees whichever
	 * player object the game holds at that moment.
	 */
	static Player p() {
		return GameScreen.player;
	}

	static Hero h() {
		return GameScreen.player.hero;
	}

	// New game with the menu features open, the set-up run, the menu open on a tab.
	static void open(int tab, Runnable setUp) {
		// The set-up runs inside atFrame after newGame, so the game sees the changed fields on its
		// next frame, before the menu is drawn.
		newGame();
		atFrame(() -> {
			// Setting flags[4] to 100 opens the menu features; tab 5 in exchangeTabTradesSpirit
			// depends on it, while PlayTest, which leaves it unset, finds five tabs.
			GameScreen.flags[4] = 100;
			setUp.run();
		});
		press(LEFT_SOFT);
		// The menu opens on tab 0, so each RIGHT moves one tab along; open(5, ...) presses it five
		// times.
		for (int i = 0; i < tab; i++) {
			press(RIGHT);
		}
	}

	static void keys(int... codes) {
		for (int k : codes) {
			press(k);
		}
	}

	// Assert the popup shows the text, then dismiss it.
	static void shows(String text) {
		// The popup text is the failure message, so a wrong popup shows what was actually
		// displayed; shows("") passes for any open popup, because every string contains "".
		assertTrue(popup(), popup() != null && popup().contains(text));
		press(FIRE);
		assertNull(popup());
	}

	@After
	public void leave() {
		// At most three FIRE presses, so a popup that keeps reopening cannot stall the teardown.
		for (int i = 0; i < 3 && popup() != null; i++) {
			press(FIRE);
		}
		atFrame(() -> {
			// Clears flags[2], which the double-experience purchases set to 1, before handing the
			// flags to TextUtil.saveValue and switching to state 20.
			GameState.saveData.flags[2] = 0;
			TextUtil.saveValue(GameState.saveData.flags, "cheat", 1);
			GameState.setState(20);
		});
	}

	/**
	 * The highlight colour of a chosen row; PlayTest and ShopTest check the same 0x4060a0 for the
	 * current tab and for shop cursors.
	 */
	static final int FIELD = 0x4060a0;

	@Test
	public void heroTabBuysLevelsDoubleExperienceRepairsAndStats() {
		open(0, () -> {
			p().spirit = 1000;
			p().applyItem(0, Assets.getItem((short) 11));
			h().slots[0].durability = 20;
			h().armor = Assets.getEquipment((short) 21);
			h().armor.durability = 90;
		});
		press(DOWN);
		// Top of the option list: with a font height of 12 it is 24 + 8 + 72 + 4 = 108, and rows
		// are fontHeight + 3 = 15 pixels apart.
		int oy = 24 + 8 + 6 * GameData.fontHeight + 4;
		int[] shown = screen();
		assertEquals("option 0 is highlighted", FIELD, pixel(shown, 150, oy + 2));
		int rh = GameData.fontHeight + 3;
		assertEquals("the hero's pose on foot", 0xc82828, pixel(shown, 300, oy + 6 * rh - 10));
		// FIRE opens the level box, RIGHT raises the amount from 1 to 2 and FIRE buys, which takes
		// the hero to level 3 in this set-up.
		keys(FIRE, RIGHT, FIRE);
		assertEquals(3, h().level);
		shows("2");
		keys(DOWN, FIRE, FIRE);
		assertEquals(2, p().expMode);
		assertEquals(1, GameState.saveData.flags[2]);
		shows("");
		keys(UP, RIGHT, FIRE, LEFT_SOFT);
		assertEquals(50, h().slots[0].durability);
		keys(DOWN, DOWN, FIRE, LEFT_SOFT);
		assertEquals(100, h().armor.durability);
		// The amounts follow the order of the purchases: 222 for the levels, 666 for double
		// experience, 30 to repair the weapon from 20 to 50 (one per point) and 10 for the armour
		// from 90 to 100, which leaves 72.
		assertEquals(1000 - 222 - 666 - 30 - 10, p().spirit);
		int life = h().maxCounts[2];
		keys(DOWN, DOWN, FIRE, FIRE);
		assertEquals(life + 6, h().maxCounts[2]);
		// The stat purchase costs 72 - 60 = 12 spirit and raises maximum life by 6.
		assertEquals(60, p().spirit);
		shows("");
		assertEquals(1, GameScreen.menuDepth);
	}

	@Test
	public void abilitiesTabLearnsAnEmptySlotThenUpgradesIt() {
		open(1, () -> p().spirit = 100);
		keys(DOWN, RIGHT, RIGHT, FIRE, LEFT_SOFT);
		assertEquals(1, h().abilities[1].level);
		keys(FIRE, LEFT_SOFT);
		assertEquals(2, h().abilities[1].level);
		assertEquals(100 - 10 - 30, p().spirit);
		// Forcing the level to 5 between frames makes the next FIRE hit the refusal, which then
		// charges nothing, so spirit stays at 60.
		atFrame(() -> h().abilities[1].level = 5);
		press(FIRE);
		shows("K\u1ef9 n\u0103ng c\u00f3 c\u1ea5p");
		assertEquals(60, p().spirit);
	}

	@Test
	public void bagTabUsesSellsAndEquips() {
		open(2, () -> {
			p().buy(2, 1, 3);
			p().buy(0, 11, 1);
			h().currentCounts[2] = 10;
		});
		// Uses one of the three units bought at set-up: life is refilled to its maximum and the
		// stack drops from 3 to 2.
		keys(DOWN, RIGHT, FIRE, FIRE);
		assertEquals(h().maxCounts[2], h().currentCounts[2]);
		assertEquals(2, ((short[]) p().inventory.elementAt(0))[1]);
		shows("");
		keys(FIRE, DOWN, FIRE, RIGHT, FIRE);
		assertEquals(0, p().inventory.size());
		assertEquals(520, p().gold);
		keys(LEFT, DOWN, RIGHT, FIRE, FIRE);
		assertEquals(11, h().slots[0].id);
		assertEquals(0, p().weapons.size());
	}

	@Test
	public void catalogueTabStartsOnTheFirstMainHandWeapon() {
		open(3, () -> {
		});
		int first = 0;
		// The catalogue cursor is expected on the first shop slot whose category is 1; this loop
		// finds that index from Assets.
		while (Assets.shopSlots[first].category != 1) {
			first++;
		}
		assertEquals(first, GameScreen.menuCursor[1]);
		int row = first - GameScreen.scrollOffset;
		// The highlighted row must fall within the four rows drawn, counted from the current
		// scrollOffset.
		assertTrue(row >= 0 && row < 4);
		assertEquals(FIELD, pixel(screen(), 300, 24 + 8 + GameData.fontHeight + row * (GameData.fontHeight + 3) + 2));
	}

	@Test
	public void exchangeTabTradesSpirit() {
		open(5, () -> p().spirit = 2000);
		keys(DOWN, DOWN, FIRE, FIRE);
		assertEquals(2, p().expMode);
		shows("");
		keys(DOWN, FIRE);
		shows("20");
		assertEquals(20, ((short[]) p().inventory.elementAt(1))[1]);
		keys(DOWN, FIRE);
		shows("1000");
		assertEquals(1500, p().gold);
		keys(DOWN, FIRE);
		shows("Level-up");
		assertEquals(7, h().level);
		// 2000 - 666 - 50 - 100 - 666 = 518, in the order of the four exchanges above.
		assertEquals(2000 - 666 - 50 - 100 - 666, p().spirit);
	}

	@Test
	public void levelBoxIsCappedByLevelsLeftAndSpirit() {
		open(0, () -> {
			h().level = 10;
			h().maxLevel = 15;
			p().spirit = 250;
		});
		// With 5 levels left and only 250 spirit, the box stops at 2: two RIGHTs from 1 reach 2
		// and go no further.
		keys(DOWN, FIRE, RIGHT, RIGHT);
		assertEquals(2, GameData.levelsToBuy);
		// LEFT goes from 2 to 1, then wraps from 1 back to the cap of 2.
		keys(LEFT, LEFT);
		assertEquals("wraps to the cap", 2, GameData.levelsToBuy);
		// The right soft key closes the box without buying, so level and spirit are unchanged.
		press(RIGHT_SOFT);
		assertEquals(10, h().level);
		assertEquals(250, p().spirit);
	}

	@Test
	public void repairCostsOneSpiritPerPointMissing() {
		open(0, () -> {
			p().spirit = 29;
			p().applyItem(0, Assets.getItem((short) 11));
			h().slots[0].durability = 20;
		});
		keys(DOWN, RIGHT, FIRE);
		// 30 points are missing and only 29 spirit is held, so the repair is refused and the popup
		// names the price.
		shows("30");
		assertEquals(20, h().slots[0].durability);
		atFrame(() -> p().spirit = 30);
		keys(FIRE, LEFT_SOFT);
		assertEquals(0, p().spirit);
		assertEquals(50, h().slots[0].durability);
	}

	@Test
	public void equippingGivesTheReplacedPieceBack() {
		open(2, () -> {
			h().level = 8;
			p().applyItem(0, Assets.getItem((short) 11));
			h().slots[0].equipped = true;
			p().buy(0, 12, 1);
			p().buy(3, 22, 1);
			h().armor = Assets.getEquipment((short) 21);
		});
		// The spear (12) replaces weapon 11, which goes back to mainWeapons as the list's only
		// entry; the equipped flags swap over.
		keys(DOWN, DOWN, RIGHT, FIRE, FIRE);
		assertEquals(12, h().slots[0].id);
		assertEquals(11, ((short[]) p().mainWeapons.elementAt(0))[0]);
		assertEquals(1, p().mainWeapons.size());
		assertFalse(Assets.getItem((short) 11).equipped);
		assertTrue(Assets.getItem((short) 12).equipped);
		// A spear worn to 2, swapped out and back, is a new one: wear stays with the weapon worn.
		atFrame(() -> h().slots[0].durability = 2);
		keys(LEFT, RIGHT, FIRE, FIRE, LEFT, RIGHT, FIRE, FIRE);
		assertEquals(12, h().slots[0].id);
		assertEquals(h().slots[0].maxDurability, h().slots[0].durability);
		// Armour 22 replaces 21, and 21 returns to the mounts list.
		keys(LEFT, DOWN, RIGHT, FIRE, FIRE);
		assertEquals(22, h().armor.id);
		assertEquals(21, ((short[]) p().mounts.elementAt(0))[0]);
	}

	@Test
	public void sellQuantityWrapsFromOneToTheOwnedCount() {
		open(2, () -> p().buy(2, 2, 5));
		// FIRE, DOWN, FIRE opens the quantity box for selling; LEFT from 1 wraps to all 5 owned.
		keys(DOWN, RIGHT, FIRE, DOWN, FIRE, LEFT);
		assertEquals(5, GameScreen.bulkCount);
		press(RIGHT);
		assertEquals(5, GameScreen.bulkCount);
		// At 5 units the total is 50, which is 10 each; the right soft key then cancels, so all 5
		// stay and gold stays at 500.
		assertEquals(50, GameScreen.totalPrice);
		press(RIGHT_SOFT);
		assertEquals(5, ((short[]) p().inventory.elementAt(0))[1]);
		assertEquals(500, p().gold);
	}

	@Test
	public void refusalsShowTheirPopupAndChangeNothing() {
		open(0, () -> {
			p().buy(2, 2, 2);
			p().buy(2, 4, 1);
			p().buy(0, 12, 1);
			p().applyItem(1, Assets.getItem((short) 13));
			// A first extra stat of 9999, applied by refresh, makes the stat purchase later in
			// this test hit its upper-limit refusal.
			h().extraStats[0] = 9999;
			h().refresh(true);
		});
		keys(DOWN, FIRE);
		shows("Thi\u1ebfu tinh th\u1ea7n");
		atFrame(() -> h().level = h().maxLevel);
		press(FIRE);
		shows("Gi\u1edbi h\u1ea1n");
		keys(RIGHT, DOWN, FIRE);
		shows("t\u00ecnh tr\u1ea1ng t\u1ed1t");
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		shows("gi\u1edbi h\u1ea1n tr\u00ean");
		assertNull(GameState.screen.upgradeButton);
		// Closing the features and dropping to level 1 makes the next FIRE show the not-yet-open
		// refusal.
		atFrame(() -> {
			GameScreen.flags[4] = 0;
			h().level = 1;
		});
		press(FIRE);
		shows("ch\u01b0a m\u1edf");
		keys(RIGHT_SOFT, RIGHT, RIGHT, DOWN, RIGHT, FIRE, FIRE);
		shows("\u0111\u1ea7y \u0111\u1ee7");
		atFrame(() -> h().currentCounts[3] = 1);
		keys(FIRE, FIRE);
		shows("");
		// A second use straight after the first is refused by the cool-down, and the stack keeps
		// its last unit.
		atFrame(() -> h().currentCounts[3] = 1);
		keys(FIRE, FIRE);
		shows("l\u00e0m ngu\u1ed9i");
		assertEquals(1, ((short[]) p().inventory.elementAt(0))[1]);
		// After 60 frames the cool-down has run out, so using the last unit of item 2 succeeds and
		// only item 4's entry remains.
		frames(60);
		keys(FIRE, FIRE);
		shows("th\u00e0nh c\u00f4ng");
		assertEquals("the cool-down ended", 1, p().inventory.size());
		keys(DOWN, FIRE, DOWN, FIRE);
		shows("quest");
		// Equipping is refused: the spear stays in the list and slot 1 keeps weapon 13.
		keys(LEFT, DOWN, RIGHT, FIRE, FIRE);
		shows("kh\u00f4ng \u0111\u1ee7");
		assertEquals(1, p().mainWeapons.size());
		assertEquals(13, h().slots[1].id);
	}
}
