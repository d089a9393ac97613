/*
 * Shows a queue of info pages one at a time, each a text with an optional animated sprite icon
 * above it. Each build method empties the list and adds String[3] entries of icon id, sub id and
 * text for things not yet marked in the static seen flags (buildUnitMenu can ignore them). It then
 * calls advance to open the first entry. The default constructor uses DialogBox pages stepped
 * forward by updateMenu, while the bounded constructor uses TextPager views that stepForward and
 * stepBack page in both directions. processInput and handleEvent turn key presses into steps, and
 * render and advanceFrame draw the open page and animate its icon.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	private int originX;
	private int originY;
	private int width;
	private int height;
	private boolean fullScreen;
	/**
	 * Count of entries opened so far, so the entry on screen is items.elementAt(index - 1);
	 * stepBack lowers it.
	 */
	private int index;
	private Vector items;
	private DialogBox page;
	private TextPager pageView;
	/**
	 * Icon sprite id and sub id parsed from the open entry; a negative itemId means a text-only
	 * page with no icon drawn.
	 */
	private int itemId;
	private int subId;
	private String label;
	private int frame;
	private int iconY;
	/**
	 * Static, so shared by every MenuScreen and kept between lists: unit flags are indexed by type
	 * (19 flags), decoration flags by kind (26 flags).
	 */
	public static boolean seenUnits[] = {
     false, false, false, false, false, false, false, false, false, false, 
     false, false, false, false, false, false, false, false, false
    };
	public static boolean seenDecorations[] = {
     false, false, false, false, false, false, false, false, false, false, 
     false, false, false, false, false, false, false, false, false, false, 
     false, false, false, false, false, false
    };
	/**
	 * Indexed by kindIndex, the position in GameData.kindIds, not by the id it maps to.
	 */
	public static boolean seenKinds[] = new boolean[GameData.kindIds.length];
	public static boolean seenSlots[] = {
     false, false
    };
	/**
	 * A single flag, so buildItemMenu accepts only itemType 0.
	 */
	public static boolean seenFlags[] = {
     false
    };

	public MenuScreen() {

		originX = 0;
		// Insets top and bottom by an eighth of the canvas height: a 320-high canvas gives originY
		// 40 and height 240. Width stays full because originX is 0.
		originY = GameCanvas.getWorld().height >> 3;
		width = GameCanvas.getWorld().width - (originX << 1);
		height = GameCanvas.getWorld().height - (originY << 1);
		fullScreen = false;
	}

	public MenuScreen(int x1, int y, int w, int h) {

		originX = x1;
		originY = y;
		width = w;
		height = h;
		fullScreen = true;
	}

	public final void reset() {

		index = 0;
		page = null;
		pageView = null;
		advance();
	}

	/**
	 * Needs an open entry: page in dialog mode, or pageView in full-screen mode, stays null until
	 * advance opens one.
	 */
	protected final void render(Graphics gfx) {

		MenuPanel.saveClip(gfx);
		if (!fullScreen) {
			page.paint(gfx);
			final int section[] = page.panel.getClipBounds();
			gfx.setClip(section[GameData.firstSlot], section[GameData.secondSlot], section[GameData.thirdSlot], section[GameData.fourthSlot]);
		}
		else {
			pageView.paint(gfx);
		}
		if (itemId >= 0) {
			SpriteBank.getInstance().drawSprite(gfx, itemId, subId, frame, originX + (width >> 1), iconY);
		}
		MenuPanel.restoreClip(gfx);
	}

	protected final void advanceFrame() {

		final int length = SpriteBank.getInstance().countPartsAt(itemId, subId);
		// Cycles frame through the part count: with 3 parts it goes 0, 1, 2, 0. A negative frame
		// restarts at 0 without being incremented.
		if (frame < 0 || ++frame >= length) {
			frame = 0;
		}
	}

	protected final boolean processInput() {

		// Key 4 or fire steps forward; true means the list is used up.
		if (GameCanvas.getWorld().pressedKey == 4 || GameCanvas.getWorld().isFirePressed()) {
			return advance();
		}
		if (GameCanvas.getWorld().pressedKey == 1) {
			// Key 1 is consumed by clearing pressedKey so it is not handled twice, and true is
			// returned at once.
			GameCanvas.getWorld().pressedKey = -1;
			return true;
		}
		else {
			return false;
		}
	}

	protected final void handleEvent() {

		if (GameCanvas.getWorld().pressedKey == 4) {
			advance();
		}
		else if (GameCanvas.getWorld().pressedKey == 3) {
			stepBack();
		}
	}

	private void updateArrows() {

		// The up arrow shows once a second entry is open; the down arrow shows while any entry
		// lies beyond the open one.
		if (index > GameData.secondSlot) {
			pageView.setUpArrow(true);
		}
		else {
			pageView.setUpArrow(false);
		}
		if (index >= items.size()) {
			pageView.setDownArrow(false);
		}
		else {
			pageView.setDownArrow(true);
		}
	}

	/**
	 * Lists each unit type in layer 2 and each decoration type in layer 1 once; with ignoreSeen set,
	 * seen flags are neither checked nor updated.
	 */
	protected final boolean buildUnitMenu(boolean ignoreSeen) {

		page = null;
		pageView = null;
		index = 0;
		items = new Vector();
		final boolean classFound[] = new boolean[GameData.unitStats.length];
		// Layer 2 cells hold units and layer 1 cells hold decorations. Cells are scanned row by
		// row, so the list follows the first cell found of each type.
		final Object layer[][] = GameScreen.getStage().layers[GameData.thirdSlot];
		for (int i = GameData.firstSlot; i < layer.length; i++) {
			for (int j = GameData.firstSlot; j < layer[i].length; j++) {
				BattleUnit unit;
				// Skips empty cells, units whose isComputerOrSpecial is false, types already
				// listed in this call and, unless ignoreSeen is set, types already seen.
				if (layer[i][j] == null || !(unit = (BattleUnit) layer[i][j]).isComputerOrSpecial() || classFound[unit.type] || !ignoreSeen && seenUnits[unit.type]) {
					continue;
				}
				classFound[unit.type] = true;
				if (!ignoreSeen) {
					seenUnits[unit.type] = true;
				}
				final int iconId = LevelEngine.unitSpriteTable[unit.type][GameData.thirdSlot];
				final int frameIdx = LevelEngine.unitSpriteTable[unit.type][GameData.fourthSlot];
				final String text = GameData.nameTable[unit.type][GameData.secondSlot];
				items.addElement((new String[] {
                 (new StringBuffer()).append("").append(iconId).toString(), (new StringBuffer()).append("").append(frameIdx).toString(), text
                }));
			}
		}

		final boolean decorationListed[] = new boolean[GameData.tierStats.length];
		final Object decoLayer[][] = GameScreen.getStage().layers[GameData.secondSlot];
		for (int fi = GameData.firstSlot; fi < decoLayer.length; fi++) {
			for (int fj = GameData.firstSlot; fj < decoLayer[fi].length; fj++) {
				Decoration deco;
				if (decoLayer[fi][fj] == null || !isNotBlocked((deco = (Decoration) decoLayer[fi][fj]).kind) || decorationListed[deco.kind] || seenDecorations[deco.kind] && !ignoreSeen) {
					continue;
				}
				decorationListed[deco.kind] = true;
				if (!ignoreSeen) {
					seenDecorations[deco.kind] = true;
				}
				final int dIconId = LevelEngine.decoSpriteTable[deco.kind][GameData.firstSlot];
				final int dFrameIdx = LevelEngine.decoSpriteTable[deco.kind][GameData.secondSlot];
				// Text joins description column 0, label 34 and description column 2.
				final String dText = (new StringBuffer()).append(GameData.descTable[deco.kind][GameData.firstSlot]).append(GameData.labels[GameData.thirtyFourthSlot]).append(GameData.descTable[deco.kind][GameData.thirdSlot]).toString();
				items.addElement((new String[] {
                 (new StringBuffer()).append("").append(dIconId).toString(), (new StringBuffer()).append("").append(dFrameIdx).toString(), dText
                }));
			}
		}

		return advance();
	}

	protected final boolean buildKindMenu(int kindIndex) {

		page = null;
		index = 0;
		items = new Vector();
		// A kind already seen leaves the list empty.
		if (!seenKinds[kindIndex]) {
			seenKinds[kindIndex] = true;
			// Every kind uses the icon of decoration row 16. The text reads descTable row
			// kindIds[kindIndex], so kindIndex 8 reads row 15, joined with labels 33 and 34.
			final int iconId = LevelEngine.decoSpriteTable[16][GameData.firstSlot];
			final int frameIdx = LevelEngine.decoSpriteTable[16][GameData.secondSlot];
			final int id = GameData.kindIds[kindIndex];
			final String text = (new StringBuffer()).append(GameData.descTable[id][GameData.firstSlot]).append(GameData.labels[GameData.thirtyThirdSlot]).append(GameData.labels[GameData.thirtyFourthSlot]).append(GameData.descTable[id][GameData.secondSlot]).toString();
			items.addElement((new String[] {
             (new StringBuffer()).append("").append(iconId).toString(), (new StringBuffer()).append("").append(frameIdx).toString(), text
            }));
		}
		return advance();
	}

	protected final boolean buildItemMenu(int itemType, String LabelText) {

		page = null;
		index = 0;
		items = new Vector();
		if (!seenFlags[itemType]) {
			seenFlags[itemType] = true;
			items.addElement((new String[] {
             (new StringBuffer()).append("").append(-1).toString(), (new StringBuffer()).append("").append(-1).toString(), LabelText
            }));
		}
		return advance();
	}

	/**
	 * Computer units and already-seen types yield an empty list.
	 */
	protected final boolean buildUnitInfo(BattleUnit unit) {

		page = null;
		index = 0;
		items = new Vector();
		if (!unit.isComputerUnit() && !seenUnits[unit.type]) {
			final int icon = LevelEngine.unitSpriteTable[unit.type][GameData.thirdSlot];
			final int frame = LevelEngine.unitSpriteTable[unit.type][GameData.fourthSlot];
			String text;
			// Free-group units share one text, so every player free type is marked seen at
			// once.
			if (GameData.unitStats[unit.type][5] == 0) {
				text = GameData.nameTable[4][GameData.secondSlot];
				for (int i = GameData.firstSlot; i < seenUnits.length; i++) {
					if (!seenUnits[i] && !BattleUnit.isComputerType(i) && GameData.unitStats[i][5] == 0) {
						seenUnits[i] = true;
					}
				}
			}
			else {
				seenUnits[unit.type] = true;
				text = GameData.nameTable[15][GameData.secondSlot];
			}
			items.addElement((new String[] {
             (new StringBuffer()).append("").append(icon).toString(), (new StringBuffer()).append("").append(frame).toString(), text
            }));
		}
		return advance();
	}

	protected final boolean buildTextMenu(boolean first, String pageText) {

		page = null;
		index = 0;
		items = new Vector();
		// first picks flag 0 and otherwise flag 1, so each of the two pages opens at most once
		// while its flag stays set.
		final int slot = first ? GameData.firstSlot : GameData.secondSlot;
		if (!seenSlots[slot]) {
			seenSlots[slot] = true;
			this.label = pageText;
			items.addElement((new String[] {
             (new StringBuffer()).append("").append(-1).toString(), (new StringBuffer()).append("").append(-1).toString(), this.label
            }));
		}
		return advance();
	}

	private boolean advance() {

		// Dispatches on fullScreen; true means no further entry remains to open or the next one
		// could not be parsed.
		return fullScreen ? stepForward() : updateMenu();
	}

	private final boolean updateMenu() {

		// Opens the next entry only when no page exists yet, or when the panel is done and
		// nextPage(1) returns true. The && keeps nextPage from being called on an unfinished
		// panel; otherwise the current page stays.
		if (page == null || page.panel.isDone() && page.nextPage(GameData.secondSlot)) {
			if (index >= items.size()) {
				return true;
			}
			try {
				final String descr[] = (String[]) items.elementAt(index);
				itemId = Integer.parseInt(descr[GameData.firstSlot]);
				subId = Integer.parseInt(descr[GameData.secondSlot]);
				label = descr[GameData.thirdSlot];
			} catch (final Exception e) {
				return true;
			}
			if (itemId >= 0) {
				final int narrow = 0;
				// w is bounds value 3 and h is bounds value 1 of part 0; the larger of w and |h|
				// sets the band reserved for the icon.
				final int w = SpriteBank.getInstance().boundsValueAt(itemId, subId, GameData.firstSlot, GameData.fourthSlot);
				final int yOffset = 0;
				final int h = SpriteBank.getInstance().boundsValueAt(itemId, subId, GameData.firstSlot, GameData.secondSlot);
				// Space above the text for the icon: w=20, h=-30 gives reserve 30 and iconY
				// originY+48.
				final int reserve = Math.max(w, Math.abs(h)) + yOffset;
				final int by = originY + reserve;
				iconY = originY + yOffset - h + 18;
				// The text box starts below that band and is shorter by it; setBounds is then
				// given the whole area.
				page = new DialogBox(label, -1, originX + narrow, by, width, height - reserve);
				page.setBounds(originX, originY, width, height);
			}
			else {
				page = new DialogBox(label, -1, originX, originY, width, height);
			}
			// index rises only after the page is built, so the count covers only entries that
			// opened.
			page.startPanelScroll((byte) GameData.secondSlot);
			index++;
			frame = 0;
		}
		if (index > GameData.secondSlot) {
			page.setPanelShown((byte) GameData.secondSlot, true);
		}
		return false;
	}

	private boolean stepBack() {

		// Moves back an entry only when no view exists or pageUp returns true; with the first
		// entry open (index 1) it returns true and stays put.
		if (pageView == null || pageView.pageUp()) {
			if (index <= GameData.secondSlot) {
				return true;
			}
			index--;
			try {
				final String descr[] = (String[]) items.elementAt(index - 1);
				itemId = Integer.parseInt(descr[GameData.firstSlot]);
				subId = Integer.parseInt(descr[GameData.secondSlot]);
				label = descr[GameData.thirdSlot];
			} catch (final Exception e) {
				return true;
			}
			if (itemId >= 0) {
				final int narrow = 0;
				final int w = SpriteBank.getInstance().boundsValueAt(itemId, subId, GameData.firstSlot, GameData.fourthSlot);
				final int yOffset = 0;
				final int h = SpriteBank.getInstance().boundsValueAt(itemId, subId, GameData.firstSlot, GameData.secondSlot);
				// Full-screen layout adds 18 to the band and places the icon 9 below originY - h:
				// w 20 and h -30 give reserve 48, text top originY + 48 and iconY originY + 39.
				final int reserve = Math.max(w, Math.abs(h)) + yOffset + 18;
				final int by = originY + reserve;
				iconY = originY + yOffset - h + 9;
				// The text height is capped so the view ends at 36 + MenuPanel.innerHeight: with
				// by 88 and innerHeight 200 the cap is 148, which is used when height - reserve is
				// larger.
				pageView = new TextPager(label, originX + narrow, by, width, height - reserve > (36 + MenuPanel.innerHeight) - by ? (36 + MenuPanel.innerHeight) - by : height - reserve, GameCanvas.getWorld().font);
			}
			else {
				pageView = new TextPager(label, originX, originY, width, height, GameCanvas.getWorld().font);
			}
			frame = 0;
		}
		updateArrows();
		return false;
	}

	private boolean stepForward() {

		// Mirrors stepBack in the forward direction: it opens items.elementAt(index), then raises
		// index, and returns true once past the last entry.
		if (pageView == null || pageView.pageDown()) {
			if (index >= items.size()) {
				return true;
			}
			try {
				final String descr[] = (String[]) items.elementAt(index);
				itemId = Integer.parseInt(descr[GameData.firstSlot]);
				subId = Integer.parseInt(descr[GameData.secondSlot]);
				label = descr[GameData.thirdSlot];
			} catch (final Exception e) {
				return true;
			}
			if (itemId >= 0) {
				final int narrow = 0;
				final int w = SpriteBank.getInstance().boundsValueAt(itemId, subId, GameData.firstSlot, GameData.fourthSlot);
				final int yOffset = 0;
				final int h = SpriteBank.getInstance().boundsValueAt(itemId, subId, GameData.firstSlot, GameData.secondSlot);
				final int reserve = Math.max(w, Math.abs(h)) + yOffset + 18;
				final int by = originY + reserve;
				iconY = originY + yOffset - h + 9;
				pageView = new TextPager(label, originX + narrow, by, width, height - reserve > (36 + MenuPanel.innerHeight) - by ? (36 + MenuPanel.innerHeight) - by : height - reserve, GameCanvas.getWorld().font);
			}
			else {
				pageView = new TextPager(label, originX, originY, width, height, GameCanvas.getWorld().font);
			}
			index++;
			frame = 0;
		}
		updateArrows();
		return false;
	}

	/**
	 * Rebuilds the list from the current stage without reading or setting seen flags, and drops
	 * advance's result.
	 */
	protected final void refresh() {

		buildUnitMenu(true);
	}

	private static boolean isNotBlocked(int id) {

		// Linear scan of GameData.blockedIds: kind 20 is rejected, 17 passes.
		for (int i = GameData.firstSlot; i < GameData.blockedIds.length; i++) {
			if (id == GameData.blockedIds[i]) {
				return false;
			}
		}

		return true;
	}
}
