/*
 * A HUD button or a panel of the system menu, one instance per id (action equals the id): 1 the
 * hero's life and mana, 3 the soft-key bar, 2, 30 and 31 the battle buttons, 4 the menu's tab bar,
 * 20 to 25 the tab panels, 10 to 15 the popups and shop panels, 40 to 44, 75 and 76 the choice
 * and quantity boxes. Panels draw their own content from GameScreen's public state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Button {

	public int x;

	public int y;

	public int baseX;

	public int baseY;

	public boolean enabled = true;

	public int action;

	// Frames left of the highlight set by setDelay.
	private int delay;

	// Names of the menu tabs.
	private static final String[] TABS = {"Anh h\u00f9ng", "K\u1ef9 n\u0103ng", "T\u00fai", "Kho", "H\u1ec7 th\u1ed1ng", "Trao \u0111\u1ed5i"};

	// Labels of the battle buttons 2, 30 and 31: strike, on foot, mounted.
	private static final String[] BATTLE_LABELS = {"\u0110\u00e1nh", "B\u1ed9", "Ng\u1ef1a"};

	public Button(int action, int x, int y) {
		this.action = action;
		this.x = x;
		this.y = y;
		baseX = x;
		baseY = y;
	}

	// Highlight the button for some frames.
	public void setDelay(int frames) {
		delay = frames;
	}

	// Count the highlight down.
	public void update() {
		if (delay > 0) {
			delay--;
		}
	}

	// Draw the button or panel.
	public void draw(Graphics g) {
		g.setClip(0, 0, 320, 240);
		switch (action) {
		case 1:
			drawStatus(g);
			break;
		case 3:
			drawSoftKeys(g);
			break;
		case 4:
			drawTabs(g);
			break;
		case 2:
		case 30:
		case 31:
			drawBattleButton(g);
			break;
		case 10:
			drawSlots(g);
			break;
		case 11:
			drawHelp(g);
			break;
		case 12:
			drawOptions(g);
			break;
		case 13:
		case 14:
		case 15:
			drawShop(g);
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			InputState.drawBox(g, x, y, 320, 216);
			TextUtil.drawText(g, TABS[action - 20], x + 8, y + 6, 0, 0xffff00);
			drawTab(g, action - 20);
			break;
		case 40:
			drawUpgrade(g);
			break;
		case 41:
		case 44:
		case 76:
			drawQuantity(g);
			break;
		case 42:
		case 43:
			drawChoice(g);
			break;
		case 75:
			drawLevels(g);
			break;
		}
	}

	// Draw a bar of value out of max in a colour.
	private static void drawBar(Graphics g, int x, int y, int w, int value, int max, int color) {
		g.setColor(0);
		g.fillRect(x, y, w + 2, 6);
		g.setColor(color);
		g.fillRect(x + 1, y + 1, (max > 0) ? w * Math.max(0, value) / max : 0, 4);
	}

	// The hero's level, life and mana in the top left corner.
	private void drawStatus(Graphics g) {
		Hero hero = GameScreen.player.hero;
		TextUtil.drawText(g, "Lv" + hero.level, x, y, 0, 0xffffff);
		drawBar(g, x + 30, y + 2, 80, hero.currentCounts[2], hero.maxCounts[2], 0xe02020);
		drawBar(g, x + 30, y + 10, 80, hero.currentCounts[3], hero.maxCounts[3], 0x2060e0);
	}

	// The soft-key bar at the bottom: the menu key on the left, gold and spirit on the right.
	private void drawSoftKeys(Graphics g) {
		Player player = GameScreen.player;
		TextUtil.drawText(g, "Menu", x + 4, y + 2, 0, 0xffffff);
		String money = "V\u00e0ng " + player.gold + "  Tinh th\u1ea7n " + player.spirit;
		TextUtil.drawText(g, money, 316 - GameData.font.stringWidth(money), y + 2, 0, 0xffff00);
	}

	// The menu's tab bar with the current tab highlighted; tab 5 shows once menu features are open.
	private void drawTabs(Graphics g) {
		int count = (GameScreen.flags[4] < 100) ? 5 : 6;
		int w = 320 / count;
		for (int i = 0; i < count; i++) {
			boolean current = (GameScreen.menuCursor != null) && (GameScreen.menuCursor[0] == i);
			g.setColor(current ? 0x4060a0 : 0x102040);
			g.fillRect(x + i * w, y, w, 24);
			g.setColor(0xc0c0ff);
			g.drawRect(x + i * w, y, w - 1, 23);
			TextUtil.drawText(g, TABS[i], x + i * w + w / 2, y + 4, Graphics.TOP | Graphics.HCENTER, 0xffffff);
		}
	}

	// The content of a tab panel.
	private void drawTab(Graphics g, int tab) {
		switch (tab) {
		case 0:
			drawHeroTab(g);
			break;
		case 1:
			drawAbilityTab(g);
			break;
		case 2:
			drawBagTab(g);
			break;
		case 3:
			drawCatalogTab(g);
			break;
		case 4:
			drawSystemTab(g);
			break;
		case 5:
			drawExchangeTab(g);
			break;
		}
	}

	// Tab 0: the hero's stats, gear and options 0 to 9.
	private void drawHeroTab(Graphics g) {
	}

	// Tab 1: the abilities on foot and mounted, and the selected one's text.
	private void drawAbilityTab(Graphics g) {
	}

	// Tab 2: the three lists of the bag.
	private void drawBagTab(Graphics g) {
	}

	// Tab 3: the catalogue, four rows at a time.
	private void drawCatalogTab(Graphics g) {
	}

	// Tab 4: the five system options.
	private void drawSystemTab(Graphics g) {
	}

	// Tab 5: the five exchange options and the chosen one's text.
	private void drawExchangeTab(Graphics g) {
	}

	// Buttons 2, 30 and 31 of the battle HUD: the strike with the weapon's wear, the stance on foot and mounted with the mount's.
	private void drawBattleButton(Graphics g) {
		Hero hero = GameScreen.player.hero;
		int w = (action == 2) ? 40 : 32;
		// The button of the current stance is lit.
		boolean lit = (action == 2) || ((action == 31) == hero.flipped);
		InputState.drawBox(g, x, y, w, 24);
		TextUtil.drawText(g, BATTLE_LABELS[(action == 2) ? 0 : action - 29], x + w / 2, y + 3, Graphics.TOP | Graphics.HCENTER,
				lit ? 0xffff00 : 0x808080);
		if ((action == 2) && (hero.slots[0] != null)) {
			drawBar(g, x + 2, y + 16, w - 6, hero.slots[0].durability, hero.slots[0].maxDurability, 0xc0c0c0);
		} else if ((action == 31) && (hero.armor != null)) {
			drawBar(g, x + 2, y + 16, w - 6, hero.armor.durability, hero.armor.maxDurability, 0xc0c0c0);
		}
	}

	// Popup 10: the save slots.
	private void drawSlots(Graphics g) {
	}

	// Panel 11: the help text.
	private void drawHelp(Graphics g) {
	}

	// Panel 12: the settings.
	private void drawOptions(Graphics g) {
	}

	// Panels 13, 14 and 15 of the shops.
	private void drawShop(Graphics g) {
	}

	// Box 40: the sizes of a stat upgrade.
	private void drawUpgrade(Graphics g) {
	}

	// Boxes 41, 44 and 76: a quantity and its price.
	private void drawQuantity(Graphics g) {
	}

	// Boxes 42 and 43: use or equip, or sell.
	private void drawChoice(Graphics g) {
	}

	// Box 75: how many levels to buy.
	private void drawLevels(Graphics g) {
	}
}
