/*
 * Opens the shop panels directly, as a shopkeeper's event does: open sets the shop mode, gold and
 * spirit, and assigns the panel as the screen's active dialog. Tests press keys and check money,
 * the player's lists, GameScreen's scroll and quantity fields, popups and pixels. buy strings the
 * steps together to buy one unit by row and close the panel. Mode 0 lists goods and mode 2 lists
 * skills; listed reports the ids of what the panel shows.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;


import org.junit.Before;
import org.junit.Test;

// The shop panels 13, 14 and 15, Button 44 and the buying popup, opened as an event opens them.
public class ShopTest {

	/**
	 * Panels 14 and 15 give this exact popup when gold falls short.
	 */
	static final String POOR = "I\u0301t ti\u1ec1n h\u01a1n";

	static Player p() {
		return GameScreen.player;
	}

	@Before
	public void start() {
		newGame();
	}

	// Open a panel (13, 14, 15) with a shop mode and money, as a shopkeeper's event does.
	static void open(int id, int mode, int gold, int spirit) {
		atFrame(() -> {
			GameScreen.shopMode = mode;
			p().gold = gold;
			p().spirit = spirit;
			GameState.screen.activeDialog = Assets.findButton(id);
		});
		// Two frames give the game time to take the dialog up before the test presses keys.
		frames(2);
	}

	static void dismiss() throws Exception {
		press(FIRE);
		assertNull(popup());
	}

	// The ids of panel 14's list.
	static String listed() {
		StringBuilder sb = new StringBuilder();
		for (Object o : GameScreen.shopList) {
			// Each entry is an Item, an Equipment or, otherwise, a Skill, and the id is read from
			// whichever type it is.
			sb.append(o instanceof Item ? ((Item) o).id : o instanceof Equipment ? ((Equipment) o).id : ((Skill) o).id).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void panel13RefillsLifeAndManaForTwentySpirit() {
		atFrame(() -> p().hero.currentCounts[2] = 10);
		open(13, 0, 0, 30);
		assertEquals("the panel draws over play", 0x102040, pixel(screen(), 256, 190));
		press(FIRE);
		assertNull(GameState.screen.activeDialog);
		assertEquals(p().hero.maxCounts[2], p().hero.currentCounts[2]);
		assertEquals(10, p().spirit);
	}

	@Test
	public void panel13ChargesOnlyForAChangeAndWithoutSpiritShowsItsNotice() throws Exception {
		open(13, 0, 0, 30);
		// With life and mana already full, the left soft key charges nothing.
		press(LEFT_SOFT);
		assertEquals("nothing to refill, nothing charged", 30, p().spirit);
		atFrame(() -> p().hero.currentCounts[3] = 1);
		// 19 spirit is one short of the refill's 20, so it is refused and the mana of 1 is
		// unchanged.
		open(13, 0, 0, 19);
		press(FIRE);
		assertTrue(popup().startsWith("Thi\u1ebfu tinh th\u1ea7n"));
		assertEquals(1, p().hero.currentCounts[3]);
		assertEquals(19, p().spirit);
		dismiss();
		open(13, 0, 0, 19);
		press(RIGHT_SOFT);
		assertNull(GameState.screen.activeDialog);
		assertFalse(GameState.screen.purchaseMade);
	}

	@Test
	public void panel14PagesItsListAndBuysTheChosenGoods() throws Exception {
		open(14, 0, 500, 0);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		assertEquals(3, GameScreen.scrollIndex);
		// Three rows are shown: index 3 pushes the window one row down, so the third visible row
		// holds the cursor.
		assertEquals("three rows: the window moved one down", 1, GameScreen.scrollOffset);
		int rowH = GameData.fontHeight + 8;
		int[] shown = screen();
		assertEquals("cursor on the third shown row", 0x4060a0, pixel(shown, 40, 60 + 2 * rowH));
		assertEquals(0x102040, pixel(shown, 40, 60 + rowH));
		press(UP);
		press(FIRE);
		// After UP the cursor is on index 2, which is item 13, and FIRE asks for confirmation
		// through Button 76.
		assertSame(Assets.getItem((short) 13), GameState.screen.selectedEntry);
		assertSame(Assets.findButton(76), GameState.screen.activeButton);
		press(FIRE);
		// 500 - 300 shows item 13 costs 200; it lands in secondWeapons.
		assertEquals(300, p().gold);
		assertEquals(13, ((short[]) p().secondWeapons.elementAt(0))[0]);
		assertNull(GameState.screen.activeButton);
		dismiss();
		atFrame(() -> GameScreen.scrollIndex = 0);
		// Index 0 is item 11, which 99 gold cannot buy.
		atFrame(() -> p().gold = 99);
		press(FIRE);
		assertEquals(POOR, popup());
		assertNull(GameState.screen.activeButton);
		dismiss();
		press(RIGHT_SOFT);
		assertNull(GameState.screen.activeDialog);
		// Closing the panel empties shopList.
		assertEquals(0, GameScreen.shopList.size());
	}

	@Test
	public void panel14ListsFreeCleanItemsThenCleanEquipmentOrSkillsOfTypesOneAndThree() {
		atFrame(() -> {
			Assets.getItem((short) 12).equipped = true;
			Assets.getItem((short) 13).count = 1;
			Assets.getEquipment((short) 22).equipped = true;
		});
		open(14, 0, 0, 0);
		// Items 12 and 13 are left out once 12 is equipped and 13 has a count, and so is equipment
		// 22 once equipped; mode 2 lists skills 1 to 3.
		assertEquals("11 14 21", listed());
		press(RIGHT_SOFT);
		open(14, 2, 0, 0);
		assertEquals("1 2 3", listed());
		press(RIGHT_SOFT);
	}

	// Buy the entry at row of panel 14 in a mode, one unit.
	static void buy(int mode, int row) throws Exception {
		open(14, mode, 2000, 0);
		atFrame(() -> GameScreen.scrollIndex = row);
		press(FIRE);
		press(FIRE);
		dismiss();
		press(RIGHT_SOFT);
	}

	@Test
	public void eachPurchaseLandsInTheListOfItsKind() throws Exception {
		// Row 0 and row 4 of mode 0 are weapon 11 and mount 21, and row 2 of mode 2 is entry 3 in
		// inventory.
		buy(0, 0);
		buy(0, 4);
		buy(2, 2);
		assertEquals(11, ((short[]) p().mainWeapons.elementAt(0))[0]);
		assertEquals(21, ((short[]) p().mounts.elementAt(0))[0]);
		assertEquals(3, ((short[]) p().inventory.elementAt(0))[0]);
		assertEquals(0, p().secondWeapons.size());
	}

	@Test
	public void quantitiesStayAtOneForGoodsAndAreCappedByGoldForSkills() {
		open(14, 0, 500, 0);
		press(FIRE);
		press(RIGHT);
		press(LEFT);
		assertEquals(1, GameScreen.bulkCount);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		open(14, 2, 250, 0);
		atFrame(() -> GameScreen.scrollIndex = 2);
		press(FIRE);
		assertSame(Assets.findButton(41), GameState.screen.activeButton);
		press(LEFT);
		// At 60 each, 250 gold buys 4 (240), so LEFT from 1 wraps to 4 and RIGHT stays there.
		assertEquals("wraps from 1 to what 250 gold buys at 60", 4, GameScreen.bulkCount);
		press(RIGHT);
		assertEquals(4, GameScreen.bulkCount);
		assertEquals(240, GameScreen.totalPrice);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
	}

	@Test
	public void panel15TradesGoldForSpiritAndItsSmsUnlockIsRefused() throws Exception {
		open(15, 0, 150, 0);
		press(FIRE);
		// 100 gold becomes 10 spirit, leaving 50 of 150; a second trade with 50 gold is refused.
		assertEquals(50, p().gold);
		assertEquals(10, p().spirit);
		assertNull(GameState.screen.activeDialog);
		dismiss();
		open(15, 0, 50, 0);
		press(FIRE);
		assertEquals(POOR, popup());
		dismiss();
		open(15, 0, 50, 0);
		press(DOWN);
		assertEquals(1, GameScreen.scrollIndex);
		assertEquals(0x4060a0, pixel(screen(), 70, 90 + GameData.fontHeight + 8));
		press(FIRE);
		assertTrue("the request is built, the SMS refused", popup().startsWith(PurchaseTest.REFUSED));
		assertEquals(0, GameState.saveData.flags[1]);
		assertNotNull("the panel stays", GameState.screen.activeDialog);
		dismiss();
		press(RIGHT_SOFT);
		assertNull(GameState.screen.activeDialog);
		assertEquals(0, GameScreen.scrollIndex);
	}

	@Test
	public void button44BuysAQuantityOfTheChosenEntryCappedByGold() {
		atFrame(() -> {
			GameScreen.shopMode = 2;
			GameScreen.shopList.removeAllElements();
			GameScreen.shopList.addElement(Assets.getSkill((short) 1));
			GameScreen.shopList.addElement(Assets.getSkill((short) 3));
			GameScreen.scrollIndex = 1;
			GameScreen.bulkCount = 1;
			GameScreen.totalPrice = 30;
			p().gold = 100;
			GameState.screen.activeButton = Assets.findButton(44);
		});
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		// At 30 each, 3 units cost 90 and 4 would cost 120, over the 100 held, so the third RIGHT
		// leaves 3.
		assertEquals("the total stays below 100 gold at 30 each", 3, GameScreen.bulkCount);
		press(FIRE);
		assertNotNull("only the left soft key confirms", GameState.screen.activeButton);
		press(LEFT_SOFT);
		assertNull(GameState.screen.activeButton);
		assertEquals(10, p().gold);
		// 100 - 90 = 10 gold; skill 3 enters the inventory as {id 3, count 3}.
		assertArrayEquals(new short[] {3, 3}, (short[]) p().inventory.elementAt(0));
	}

	@Test
	public void popupMode4BuysOneItemForItsPrice() throws Exception {
		Runnable ask = () -> {
			GameScreen.shopMode = 0;
			p().gold = 150;
			GameState.screen.selectedEntry = Assets.getItem((short) 11);
			GameState.screen.dialogMode = 4;
			// The dialog's mode 4 makes the soft keys answer the buying question: the right soft
			// key declines and the left soft key buys item 11 for 100.
			GameState.screen.showDialog("Mua?", 4, 2, null);
		};
		atFrame(ask);
		press(RIGHT_SOFT);
		assertNull(popup());
		assertEquals(150, p().gold);
		atFrame(ask);
		press(LEFT_SOFT);
		assertEquals(50, p().gold);
		assertArrayEquals(new short[] {11, 1}, (short[]) p().mainWeapons.elementAt(0));
		assertTrue(popup().startsWith("Th\u00e0nh c\u00f4ng mua"));
		dismiss();
	}
}
