/*
 * A HUD button or a panel of the system menu, one instance per id (action equals the id): 1 the
 * hero's life and mana, 3 the soft-key bar, 2, 30 and 31 the battle buttons, 4 the menu's tab bar,
 * 20 to 25 the tab panels, 10 to 15 the popups and shop panels, 40 to 44, 75 and 76 the choice
 * and quantity boxes. Panels draw their own content from GameScreen's public state.
 */
package unnamed;

import java.util.Vector;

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

	// Options of menu tab 4.
	private static final String[] SYSTEM = {"L\u01b0u v\u00e0 h\u01b0\u1edbng d\u1eabn", "L\u01b0u tr\u00f2 ch\u01a1i", "T\u00f9y ch\u1ecdn", "Tr\u1ee3 gi\u00fap", "Tho\u00e1t"};

	// The help text; '|' breaks a line.
	private static final String HELP = "PH\u00cdM|Ph\u00edm m\u0169i t\u00ean ho\u1eb7c 2, 4, 6, 8: \u0111i l\u1ea1i.|"
			+ "Ph\u00edm gi\u1eefa ho\u1eb7c 5: n\u00f3i chuy\u1ec7n, t\u1ea5n c\u00f4ng.|"
			+ "Ph\u00edm m\u1ec1m tr\u00e1i: m\u1edf tr\u00ecnh \u0111\u01a1n, \u0111\u1ed3ng \u00fd.|"
			+ "Ph\u00edm m\u1ec1m ph\u1ea3i: quay l\u1ea1i, \u0111\u00f3ng.||"
			+ "TR\u00ccNH \u0110\u01a0N|Anh h\u00f9ng: ch\u1ec9 s\u1ed1 v\u00e0 trang b\u1ecb.|"
			+ "K\u1ef9 n\u0103ng: h\u1ecdc v\u00e0 n\u00e2ng c\u1ea5p k\u1ef9 n\u0103ng.|"
			+ "T\u00fai: v\u1eadt ph\u1ea9m \u0111ang c\u00f3.|Kho: mua v\u0169 kh\u00ed.|"
			+ "H\u1ec7 th\u1ed1ng: l\u01b0u, t\u00f9y ch\u1ecdn, tr\u1ee3 gi\u00fap, tho\u00e1t.||"
			+ "L\u01afU TR\u00d2 CH\u01a0I|Ch\u1ecdn m\u1ed9t trong ba \u00f4 b\u1eb1ng ph\u00edm|"
			+ "l\u00ean, xu\u1ed1ng r\u1ed3i nh\u1ea5n ph\u00edm gi\u1eefa, sau \u0111\u00f3|"
			+ "nh\u1ea5n ph\u00edm m\u1ec1m tr\u00e1i \u0111\u1ec3 \u0111\u1ed3ng \u00fd.|"
			+ "Ch\u1ecdn Ti\u1ebfp t\u1ee5c \u1edf m\u00e0n h\u00ecnh \u0111\u1ea7u|"
			+ "\u0111\u1ec3 ch\u01a1i ti\u1ebfp t\u1eeb \u00f4 \u0111\u00e3 l\u01b0u.";

	private static String[] helpLines;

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
		drawBar(g, x + 30, y + 2, 80, hero.currentCounts[Player.LIFE], hero.maxCounts[Player.LIFE], 0xe02020);
		drawBar(g, x + 30, y + 10, 80, hero.currentCounts[Player.MANA], hero.maxCounts[Player.MANA], 0x2060e0);
	}

	// The soft-key bar at the bottom: the menu key on the left, gold and spirit on the right.
	private void drawSoftKeys(Graphics g) {
		Player player = GameScreen.player;
		TextUtil.drawText(g, "Menu", x + 4, y + 2, 0, 0xffffff);
		String money = "V\u00e0ng " + player.gold + "  Tinh th\u1ea7n " + player.spirit;
		TextUtil.drawText(g, money, x + 120, y + 2, 0, 0xffff00);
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
		Player p = GameScreen.player;
		Hero h = p.hero;
		int fh = GameData.fontHeight;
		int top = y + 8 + fh;
		g.setFont(GameData.font);
		String[] stats = {
			"C\u1ea5p " + h.level + "/" + h.maxLevel,
			"Sinh l\u1ef1c " + stat(h, 4, true) + "/" + stat(h, 4, false),
			"N\u1ed9i l\u1ef1c " + stat(h, 6, true) + "/" + stat(h, 6, false),
			"T\u1ea5n c\u00f4ng " + stat(h, 0, false),
			"Ph\u00f2ng th\u1ee7 " + stat(h, 1, false),
			"Tinh th\u1ea7n " + p.spirit,
			"V\u00e0ng " + p.gold,
			gear("Tay ph\u1ea3i ", h.slots[0]),
			gear("Tay tr\u00e1i ", h.slots[1]),
			(h.armor == null) ? "Ng\u1ef1a -" : "Ng\u1ef1a " + h.armor.label + " " + h.armor.durability + "/" + h.armor.maxDurability
		};
		for (int i = 0; i < stats.length; i++) {
			TextUtil.drawText(g, stats[i], x + 8 + (i / 5) * 156, top + (i % 5) * fh, 0, 0xffffff);
		}
		// Options in the grid that updateMenu walks: 0, 1, 6 to 9 on the left; 2, 3, 4 in a row
		// beside 0, and 5 below them beside 1 and 6 to 9.
		int oy = top + 5 * fh + 4;
		int rh = fh + 3;
		int cur = (GameScreen.menuDepth >= 1) ? GameScreen.menuCursor[1] : -1;
		int color = (GameScreen.flags[4] < 100) ? 0x808080 : 0xffffff;
		for (int i = 0; i < 6; i++) {
			int option = (i < 2) ? i : i + 4;
			cell(g, x + 8, oy + i * rh, 150, fh + 2, HERO_OPTIONS[option], cur == option, color);
		}
		for (int i = 0; i < 3; i++) {
			cell(g, x + 164 + i * 46, oy, (i < 2) ? 44 : 56, fh + 2, HERO_OPTIONS[2 + i], cur == 2 + i, color);
		}
		cell(g, x + 164, oy + rh, 148, 5 * rh - 1, HERO_OPTIONS[5], cur == 5, color);
		// The hero's pose with what he holds or rides, which updateMenu picks every frame.
		Selection pose = GameScreen.heroPose;
		if (pose != null) {
			pose.anim.draw(g, x + 308 - pose.anim.width, oy + 6 * rh - 6 - pose.anim.height);
		}
	}

	// Tab 1: the abilities on foot and mounted, and the selected one's text.
	private void drawAbilityTab(Graphics g) {
		Hero h = GameScreen.player.hero;
		int[] c = GameScreen.menuCursor;
		int depth = GameScreen.menuDepth;
		int fh = GameData.fontHeight;
		int top = y + 8 + fh;
		g.setFont(GameData.font);
		for (int l = 0; l < 2; l++) {
			Ability[] list = (l == 0) ? h.abilities : h.mountedAbilities;
			int ly = top + l * (fh + 6);
			cell(g, x + 8, ly, 92, fh + 2, (l == 0) ? "\u0110i b\u1ed9" : "C\u01b0\u1ee1i ng\u1ef1a", (depth == 1) && (c[1] == l), 0xffffff);
			for (int s = 0; s < 4; s++) {
				String text = (list[s] == null) ? "Ch\u01b0a h\u1ecdc" : "C\u1ea5p " + list[s].level;
				cell(g, x + 104 + s * 52, ly, 50, fh + 2, text, (depth == 2) && (c[1] == l) && (c[2] == s), 0xffffff);
			}
		}
		if (depth == 2) {
			// The cost of learning or the next level, then the slot's text scrolling by.
			Ability a = ((c[1] == 0) ? h.abilities : h.mountedAbilities)[c[2]];
			String cost = (a == null) ? "H\u1ecdc: " + GameData.thresholds[0] + " tinh th\u1ea7n"
					: Perks.canUpgrade(a.id) ? "N\u00e2ng c\u1ea5p: " + GameData.thresholds[a.level] + " tinh th\u1ea7n" : "C\u1ea5p t\u1ed1i \u0111a";
			TextUtil.drawText(g, cost, x + 8, top + 2 * (fh + 6) + 4, 0, 0xffff00);
			scroll(g, GameData.skillDescriptions[c[1]][c[2]], x + 8, top + 3 * (fh + 6), 304);
		}
	}

	// Tab 2: the three lists of the bag.
	private void drawBagTab(Graphics g) {
		Player p = GameScreen.player;
		int[] c = GameScreen.menuCursor;
		int depth = GameScreen.menuDepth;
		int fh = GameData.fontHeight;
		int top = y + 8 + fh;
		g.setFont(GameData.font);
		Vector[] lists = {p.inventory, p.weapons, p.mounts};
		for (int i = 0; i < 3; i++) {
			cell(g, x + 8 + i * 102, top, 100, fh + 2, BAG_LISTS[i] + " (" + lists[i].size() + ")", (depth >= 1) && (c[1] == i), 0xffffff);
		}
		Vector list = lists[c[1]];
		if (list.size() == 0) {
			TextUtil.drawText(g, "Tr\u1ed1ng", x + 12, top + fh + 8, 0, 0x808080);
		}
		// Three rows from scrollOffset; the row under the cursor also tells level, power and price.
		for (int r = 0; r < 3; r++) {
			int index = GameScreen.scrollOffset + r;
			if (index >= list.size()) {
				break;
			}
			short[] entry = (short[]) list.elementAt(index);
			int ry = top + fh + 8 + r * (fh + 3);
			cell(g, x + 8, ry, 304, fh + 2, nameOf(entryKind(c[1], entry[0])) + " x" + entry[1], (depth == 2) && (c[2] == index), 0xffffff);
		}
		if ((depth == 2) && (c[2] < list.size())) {
			Object kind = entryKind(c[1], ((short[]) list.elementAt(c[2]))[0]);
			String info;
			if (kind instanceof Skill) {
				Skill skill = (Skill) kind;
				info = (skill.type == 4) ? "Kh\u00f4ng th\u1ec3 b\u00e1n" : "Gi\u00e1 b\u00e1n " + skill.sellPrice;
			} else if (kind instanceof Item) {
				Item item = (Item) kind;
				info = "C\u1ea5p " + item.level + "  C\u00f4ng +" + item.power + "  Gi\u00e1 b\u00e1n " + item.sellPrice;
			} else {
				Equipment mount = (Equipment) kind;
				info = "C\u1ea5p " + mount.level + "  Th\u1ee7 +" + mount.power + "  Gi\u00e1 b\u00e1n " + mount.sellPrice;
			}
			TextUtil.drawText(g, info, x + 8, top + 4 * fh + 20, 0, 0xffff00);
		}
	}

	// Tab 3: the catalogue, four rows at a time.
	private void drawCatalogTab(Graphics g) {
		Item[] slots = Assets.shopSlots;
		if (slots == null) {
			return;
		}
		int fh = GameData.fontHeight;
		int top = y + 8 + fh;
		g.setFont(GameData.font);
		// With fewer than four slots updateMenu's window starts above the first one.
		for (int r = 0; r < 4; r++) {
			int index = GameScreen.scrollOffset + r;
			if ((index < 0) || (index >= slots.length)) {
				continue;
			}
			Item item = slots[index];
			int ry = top + r * (fh + 3);
			cell(g, x + 8, ry, 304, fh + 2, item.name, GameScreen.menuCursor[1] == index, 0xffffff);
			TextUtil.drawText(g, (item.category == 1) ? "Tay ph\u1ea3i" : "Tay tr\u00e1i", x + 110, ry + 1, 0, 0xc0c0ff);
			TextUtil.drawText(g, "C\u1ea5p " + item.level, x + 170, ry + 1, 0, 0xc0c0ff);
			TextUtil.drawText(g, "+" + item.power, x + 220, ry + 1, 0, 0xc0c0ff);
			TextUtil.drawText(g, String.valueOf(item.price), x + 260, ry + 1, 0, 0xffff00);
		}
	}

	// Tab 4: the five system options, the chosen one highlighted at depth 1.
	private void drawSystemTab(Graphics g) {
		for (int i = 0; i < SYSTEM.length; i++) {
			boolean current = (GameScreen.menuDepth >= 1) && (GameScreen.menuCursor[1] == i);
			drawRow(g, SYSTEM[i], x + 16, y + 30 + i * (GameData.fontHeight + 8), 288, GameData.fontHeight + 4, current);
		}
	}

	// Tab 5: the five exchange options and the chosen one's text.
	private void drawExchangeTab(Graphics g) {
		int fh = GameData.fontHeight;
		int top = y + 8 + fh;
		int option = GameScreen.menuCursor[1];
		g.setFont(GameData.font);
		for (int i = 0; i < 5; i++) {
			String text = EXCHANGE[i];
			// Option 0 unlocks save flag 3, option 1 sets flag 2.
			if ((i < 2) && (GameState.saveData.flags[3 - i] == 1)) {
				text += " (\u0111\u00e3 m\u1edf)";
			}
			cell(g, x + 8, top + i * (fh + 3), 304, fh + 2, text, (GameScreen.menuDepth >= 1) && (option == i), 0xffffff);
		}
		String[] lines = TextUtil.wrap(GameData.font, GameData.heroDescriptions[option], 300);
		for (int i = 0; i < lines.length; i++) {
			TextUtil.drawText(g, lines[i], x + 10, top + 5 * (fh + 3) + 4 + i * fh, 0, 0xc0c0c0);
		}
	}

	// Buttons 2, 30 and 31 of the battle HUD: the strike with the weapon's wear, the stance on foot and mounted with the mount's.
	private void drawBattleButton(Graphics g) {
		Hero hero = GameScreen.player.hero;
		int w = (action == 2) ? 40 : 32;
		// The button of the current stance is lit.
		boolean lit = (action == 2) || ((action == 31) == hero.mounted);
		InputState.drawBox(g, x, y, w, 24);
		TextUtil.drawText(g, BATTLE_LABELS[(action == 2) ? 0 : action - 29], x + w / 2, y + 3, Graphics.TOP | Graphics.HCENTER,
				lit ? 0xffff00 : 0x808080);
		if ((action == 2) && (hero.slots[0] != null)) {
			drawBar(g, x + 2, y + 16, w - 6, hero.slots[0].durability, hero.slots[0].maxDurability, 0xc0c0c0);
		} else if ((action == 31) && (hero.armor != null)) {
			drawBar(g, x + 2, y + 16, w - 6, hero.armor.durability, hero.armor.maxDurability, 0xc0c0c0);
		}
	}

	// Popup 10: the save slots, each with its world's colour, name and time saved, the chosen one
	// highlighted; with the tutorial, a line on the keys below them.
	private void drawSlots(Graphics g) {
		int fh = GameData.fontHeight;
		int rowH = fh * 2 + 6;
		InputState.drawBox(g, x, y, 240, rowH * 3 + fh * 3 + 8);
		TextUtil.drawText(g, "Ch\u1ecdn \u00f4 l\u01b0u", x + 8, y + 4, 0, 0xffff00);
		for (int i = 0; i < 3; i++) {
			int top = y + fh + 8 + i * rowH;
			drawRow(g, null, x + 4, top, 232, rowH - 2, i == GameState.slot - 1);
			if (Assets.slotWorlds[i] == 0) {
				TextUtil.drawText(g, (i + 1) + ". Tr\u1ed1ng", x + 32, top + 2, 0, 0xffffff);
				continue;
			}
			g.setColor(Assets.slotIcons[i]);
			g.fillRect(x + 10, top + 4, 16, 16);
			TextUtil.drawText(g, (i + 1) + ". " + Assets.getWorldName((short) Assets.slotWorlds[i]), x + 32, top + 2, 0, 0xffffff);
			TextUtil.drawText(g, Assets.slotTimes[i], x + 32, top + 2 + fh, 0, 0xc0c0c0);
		}
		if (GameState.showTutorial) {
			TextUtil.drawText(g, "L\u00ean/xu\u1ed1ng: ch\u1ecdn, gi\u1eefa: l\u01b0u, ph\u1ea3i: \u0111\u00f3ng", x + 8, y + fh + 12 + rowH * 3, 0, 0xc0c0ff);
		}
	}

	// Panel 11: the help text, GameData.visibleRows rows of it from GameScreen.scrollOffset.
	private void drawHelp(Graphics g) {
		InputState.drawBox(g, x, y, 280, 208);
		TextUtil.drawText(g, "Tr\u1ee3 gi\u00fap", x + 8, y + 2, 0, 0xffff00);
		String[] lines = helpLines();
		for (int i = 0; i < GameData.visibleRows; i++) {
			int line = GameScreen.scrollOffset + i;
			if (line < lines.length) {
				TextUtil.drawText(g, lines[line], x + 8, y + 2 + (i + 1) * GameData.fontHeight, 0, 0xffffff);
			}
		}
	}

	// Panel 12: the sound setting, on or off.
	private void drawOptions(Graphics g) {
		int fh = GameData.fontHeight;
		InputState.drawBox(g, x, y, 200, fh * 3 + 24);
		TextUtil.drawText(g, "T\u00f9y ch\u1ecdn", x + 8, y + 4, 0, 0xffff00);
		drawRow(g, "\u00c2m thanh: " + ((InputState.sound > 0) ? "B\u1eadt" : "T\u1eaft"), x + 8, y + fh + 10, 184, fh + 4, true);
		TextUtil.drawText(g, "Tr\u00e1i/ph\u1ea3i: \u0111\u1ed5i", x + 8, y + fh * 2 + 16, 0, 0xc0c0ff);
	}

	// A list row of w by h: highlighted when current, with its text if any.
	private static void drawRow(Graphics g, String text, int x, int y, int w, int h, boolean current) {
		if (current) {
			g.setColor(0x4060a0);
			g.fillRect(x, y, w, h);
		}
		if (text != null) {
			TextUtil.drawText(g, text, x + 6, y + 2, 0, current ? 0xffff00 : 0xffffff);
		}
	}

	// The help text wrapped to the help panel, once.
	static String[] helpLines() {
		if (helpLines == null) {
			helpLines = TextUtil.wrap(GameData.font, HELP, 240);
		}
		return helpLines;
	}

	// Panels 13, 14 and 15 of the shops: 13 the refill for spirit, 14 the list of goods, 15 the exchange.
	private void drawShop(Graphics g) {
		Player player = GameScreen.player;
		int rowH = GameData.fontHeight + 8;
		if (action == 14) {
			// 260 x 150 from (30, 30): title, three rows from scrollOffset, gold and soft keys.
			InputState.drawBox(g, x, y, 260, 150);
			TextUtil.drawText(g, (GameScreen.shopMode == 2) ? "Ti\u1ec7m thu\u1ed1c" : "C\u1eeda h\u00e0ng", x + 8, y + 6, 0, 0xffff00);
			int size = GameScreen.shopList.size();
			if (size > 0) {
				TextUtil.drawText(g, (GameScreen.scrollIndex + 1) + "/" + size, x + 252, y + 6, Graphics.TOP | Graphics.RIGHT, 0xc0c0ff);
			}
			for (int row = GameScreen.scrollOffset; (row < GameScreen.scrollOffset + 3) && (row < size); row++) {
				Object entry = GameScreen.shopList.elementAt(row);
				int rowY = y + 30 + (row - GameScreen.scrollOffset) * rowH;
				drawShopRow(g, nameOf(entry), shopPrice(entry) + " v\u00e0ng", rowY, 244, row == GameScreen.scrollIndex);
			}
			drawShopFooter(g, "V\u00e0ng " + player.gold, "Mua", 260, 150);
		} else {
			// 200 x 140 from (60, 60): title, three lines or two options, money and soft keys.
			InputState.drawBox(g, x, y, 200, 140);
			if (action == 13) {
				Hero hero = player.hero;
				TextUtil.drawText(g, "H\u1ed3i ph\u1ee5c", x + 8, y + 6, 0, 0xffff00);
				TextUtil.drawText(g, "Sinh l\u1ef1c " + hero.currentCounts[Player.LIFE] + "/" + hero.maxCounts[Player.LIFE], x + 8, y + 30, 0, 0xffffff);
				TextUtil.drawText(g, "N\u1ed9i l\u1ef1c " + hero.currentCounts[Player.MANA] + "/" + hero.maxCounts[Player.MANA], x + 8, y + 30 + rowH, 0, 0xffffff);
				TextUtil.drawText(g, "Gi\u00e1: 20 tinh th\u1ea7n", x + 8, y + 30 + 2 * rowH, 0, 0xffffff);
				drawShopFooter(g, "Tinh th\u1ea7n " + player.spirit, "\u0110\u1ed3ng \u00fd", 200, 140);
			} else {
				TextUtil.drawText(g, "Trao \u0111\u1ed5i", x + 8, y + 6, 0, 0xffff00);
				drawShopRow(g, "100 v\u00e0ng \u0111\u1ed5i 10 tinh th\u1ea7n", "", y + 30, 184, GameScreen.scrollIndex == 0);
				// Option 1 is the feature bought by SMS, save flag 1.
				drawShopRow(g, "M\u1edf t\u00ednh n\u0103ng (SMS)", (GameState.saveData.flags[1] == 1) ? "\u0111\u00e3 m\u1edf" : "",
						y + 30 + rowH, 184, GameScreen.scrollIndex == 1);
				drawShopFooter(g, "V\u00e0ng " + player.gold + "  Tinh th\u1ea7n " + player.spirit, "\u0110\u1ed3ng \u00fd", 200, 140);
			}
		}
	}

	// One row of a shop panel, w wide from x + 8: the text on the left, the note on the right, the cursor behind it.
	private void drawShopRow(Graphics g, String text, String note, int rowY, int w, boolean current) {
		if (current) {
			g.setColor(0x4060a0);
			g.fillRect(x + 8, rowY - 3, w, GameData.fontHeight + 6);
		}
		TextUtil.drawText(g, text, x + 12, rowY, 0, 0xffffff);
		TextUtil.drawText(g, note, x + 4 + w, rowY, Graphics.TOP | Graphics.RIGHT, 0xffff00);
	}

	// The last lines of a shop panel of size w x h: the money, then the soft keys (confirm, back).
	private void drawShopFooter(Graphics g, String money, String confirm, int w, int h) {
		int lineY = y + h - 2 * GameData.fontHeight - 10;
		TextUtil.drawText(g, money, x + 8, lineY, 0, 0xffff00);
		lineY += GameData.fontHeight + 4;
		TextUtil.drawText(g, confirm, x + 8, lineY, 0, 0xffffff);
		TextUtil.drawText(g, "Tr\u1edf v\u1ec1", x + w - 8, lineY, Graphics.TOP | Graphics.RIGHT, 0xffffff);
	}

	// The price panel 14 asks for an entry: price for items and equipment, buyPrice for skills.
	private static int shopPrice(Object entry) {
		if (entry instanceof Item) {
			return ((Item) entry).price;
		}
		return (entry instanceof Equipment) ? ((Equipment) entry).price : ((Skill) entry).buyPrice;
	}

	// Box 40: the sizes of a stat upgrade.
	private void drawUpgrade(Graphics g) {
		int fh = GameData.fontHeight;
		int option = GameScreen.menuCursor[1];
		InputState.drawBox(g, x, y, 160, 4 * fh + 24);
		g.setFont(GameData.font);
		TextUtil.drawText(g, HERO_OPTIONS[option], x + 6, y + 4, 0, 0xffff00);
		// Life and mana (6, 7) cost twice levelCosts, attack and defence (8, 9) five times amounts.
		for (int i = 0; i < 4; i++) {
			int gain = (option < 8) ? GameData.levelCosts[i] : GameData.amounts[i];
			int cost = gain * ((option < 8) ? 2 : 5);
			cell(g, x + 4, y + fh + 8 + i * (fh + 3), 152, fh + 2, "+" + gain + "   " + cost + " tinh th\u1ea7n",
					GameScreen.menuCursor[GameScreen.menuDepth] == i, 0xffffff);
		}
	}

	// Boxes 41, 44 and 76: a quantity and its price.
	private void drawQuantity(Graphics g) {
		int fh = GameData.fontHeight;
		Button shop = GameState.screen.activeDialog;
		Object kind;
		if (action == 44) {
			int i = GameScreen.scrollIndex;
			kind = (i < GameScreen.shopList.size()) ? GameScreen.shopList.elementAt(i) : null;
		} else if ((shop != null) && (shop.action == 14)) {
			kind = GameState.screen.selectedEntry;
		} else {
			short[] e = GameScreen.pendingEntry;
			kind = (e == null) ? null : entryKind(GameScreen.menuCursor[1], e[0]);
		}
		boolean buying = (action == 44) || ((shop != null) && (shop.action == 14));
		InputState.drawBox(g, x, y, 160, 3 * fh + 16);
		g.setFont(GameData.font);
		TextUtil.drawText(g, (buying ? "Mua " : "B\u00e1n ") + nameOf(kind), x + 6, y + 4, 0, 0xffff00);
		TextUtil.drawText(g, "S\u1ed1 l\u01b0\u1ee3ng  < " + GameScreen.bulkCount + " >", x + 6, y + 8 + fh, 0, 0xffffff);
		TextUtil.drawText(g, "Gi\u00e1  " + GameScreen.totalPrice + " v\u00e0ng", x + 6, y + 12 + 2 * fh, 0, 0xffffff);
	}

	// Boxes 42 and 43: use or equip, or sell.
	private void drawChoice(Graphics g) {
		int fh = GameData.fontHeight;
		short[] e = GameScreen.pendingEntry;
		InputState.drawBox(g, x, y, 120, 3 * fh + 16);
		g.setFont(GameData.font);
		TextUtil.drawText(g, (e == null) ? "" : nameOf(entryKind(GameScreen.menuCursor[1], e[0])), x + 6, y + 4, 0, 0xffff00);
		String[] options = {(action == 42) ? "D\u00f9ng" : "Trang b\u1ecb", "B\u00e1n"};
		for (int i = 0; i < 2; i++) {
			cell(g, x + 4, y + fh + 8 + i * (fh + 3), 112, fh + 2, options[i], GameScreen.scrollIndex == i, 0xffffff);
		}
	}

	// Box 75: how many levels to buy.
	private void drawLevels(Graphics g) {
		int fh = GameData.fontHeight;
		int count = GameData.levelsToBuy;
		int level = GameScreen.player.hero.level;
		InputState.drawBox(g, x, y, 160, 3 * fh + 16);
		g.setFont(GameData.font);
		TextUtil.drawText(g, "Mua c\u1ea5p  < " + count + " >", x + 6, y + 4, 0, 0xffff00);
		TextUtil.drawText(g, "C\u1ea5p " + level + " -> " + (level + count), x + 6, y + 8 + fh, 0, 0xffffff);
		TextUtil.drawText(g, "Gi\u00e1  " + count * 111 + " tinh th\u1ea7n", x + 6, y + 12 + 2 * fh, 0, 0xffffff);
	}

	// Labels of the hero tab's options 0 to 9.
	private static final String[] HERO_OPTIONS = {"Mua c\u1ea5p", "Kinh nghi\u1ec7m x2", "S\u1eeda 1", "S\u1eeda 2",
		"S\u1eeda ng\u1ef1a", "M\u1edf kh\u00f3a (SMS)", "+ Sinh l\u1ef1c", "+ N\u1ed9i l\u1ef1c", "+ T\u1ea5n c\u00f4ng", "+ Ph\u00f2ng th\u1ee7"};

	// Names of the bag's three lists.
	private static final String[] BAG_LISTS = {"V\u1eadt ph\u1ea9m", "V\u0169 kh\u00ed", "Ng\u1ef1a"};

	// The exchange tab's options and their prices in spirit.
	private static final String[] EXCHANGE = {"M\u1edf kh\u00f3a (SMS)", "Kinh nghi\u1ec7m g\u1ea5p \u0111\u00f4i - 666 tinh th\u1ea7n",
		"20 b\u00ecnh \u0111\u1ecf + 20 b\u00ecnh xanh - 50 tinh th\u1ea7n", "1000 v\u00e0ng - 100 tinh th\u1ea7n", "T\u0103ng 6 c\u1ea5p - 666 tinh th\u1ea7n"};

	// A row or option box with its text; the selected one is filled.
	private static void cell(Graphics g, int x, int y, int w, int h, String text, boolean selected, int color) {
		g.setColor(selected ? 0x4060a0 : 0x183058);
		g.fillRect(x, y, w, h);
		g.setColor(0x6080c0);
		g.drawRect(x, y, w - 1, h - 1);
		TextUtil.drawText(g, text, x + 4, y + 1, 0, color);
	}

	// A life/mana value (current) or a stat's maximum, by its Assets.statKeys key.
	private static int stat(Hero h, int key, boolean current) {
		int i = Assets.indexOf(Assets.statKeys, (byte) key);
		return current ? h.currentCounts[i] : h.maxCounts[i];
	}

	// A weapon in hand with its durability.
	private static String gear(String label, Item item) {
		return (item == null) ? label + "-" : label + item.name + " " + item.durability + "/" + item.maxDurability;
	}

	// The kind of a bag entry by list: 0 loot (Skill), 1 weapon (Item), 2 mount (Equipment).
	private static Object entryKind(int list, short id) {
		return (list == 0) ? Assets.getSkill(id) : (list == 1) ? Assets.getItem(id) : Assets.getEquipment(id);
	}

	// The name of an item, mount or loot kind.
	private static String nameOf(Object kind) {
		if (kind instanceof Item) {
			return ((Item) kind).name;
		}
		if (kind instanceof Equipment) {
			return ((Equipment) kind).label;
		}
		return (kind instanceof Skill) ? ((Skill) kind).name : "";
	}

	// One line of text in a strip of width w that waits a second, then scrolls left with
	// GameScreen.textScroll (reset by the menu's moves) and starts over once it has gone by.
	private static void scroll(Graphics g, String text, int x, int y, int w) {
		int shift = Math.max(0, GameScreen.textScroll - 20);
		if (shift > GameData.font.stringWidth(text)) {
			GameScreen.textScroll = 0;
			shift = 0;
		}
		g.setClip(x, y, w, GameData.fontHeight);
		TextUtil.drawText(g, text, x - shift, y, 0, 0xc0c0c0);
		g.setClip(0, 0, 320, 240);
		GameScreen.textScroll += 2;
	}
}
