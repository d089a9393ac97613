/*
 * Runs the map-side turn interface for the selected unit as a state machine held in the state
 * field: a cursor that follows or walks with the unit, an action menu, item and learned-entry
 * lists, target selection over a grid of cells, and a direction pick for some effects. Each frame,
 * update() advances walking and delays, handleInput() reads keys for the current state, and
 * renderLayer() draws what that state shows on one of two layers. setState() builds the menus,
 * grids and paths a state needs on entry, so the current state decides which shared fields are
 * valid. Tile and pixel positions are kept side by side, and reachable, selectedX and selectedY
 * together describe the grid that targeting moves over.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every pixel position here is a tile position times 16. Each grid stored in reachable is square,
 * and drawReachable and handleTargetInput treat its center as the unit's tile, so a cell index
 * minus the center gives a tile offset.
 */
public final class MapScene
{
    /**
     * Update logic for the map scene.
     * Delegates to state-specific handler methods for movement, selection, and movement animation.
     */
    protected final void update()
    {
        if (GameScreen.debugFlag)
            System.out.println("mouseStatus = " + this.state);

        // Called once per frame. States with an empty case do nothing here and change only through
        // handleInput or another caller of setState.
        switch (this.state)
        {
        case 0:
            break;

        case 1:
            if (this.game.selectedUnit != null)
            {
                // The cursor tracks the unit: its pixel position is the unit's minus 8, while its
                // tile comes from the unit's unshifted pixel position. For a unit at pixel (40,
                // 72) the cursor gets pixel (32, 64) and tile (2, 4).
                this.pixelX = this.game.selectedUnit.pixelX - 8;
                this.pixelY = this.game.selectedUnit.pixelY - 8;
                this.tileX = this.game.selectedUnit.pixelX / 16;
                this.tileY = this.game.selectedUnit.pixelY / 16;
                this.game.centerOn(this.pixelX, this.pixelY);
            }

            break;

        case 2:
            handleSelection();
            break;

        case 3:
            break;

        case 4:
            break;

        case 5:
            updateWaiting();
            break;

        case 11:
            // stepAlongPath reports true once the path is used up or absent, and only then does
            // faceTarget start counting toward the turn that moves the scene to state 10.
            if (stepAlongPath())
            {
                faceTarget();
            }

            break;

        case 12:
            // A one-tile walk; the call past the end of the path sets state 10, which update
            // leaves alone.
            stepAlongPath();
            break;

        case 7:
            break;

        case 8:
            break;
        }
    }

    /**
     * List opened from the action menu: the inventory in state 8 or learned entries in state 9,
     * rebuilt on each entry to those states.
     */
    MenuPanel itemMenu;
    /**
     * True when targeting began from an inventory entry in state 8, so confirming the effect
     * decrements that item's counter; set false for learned entries from state 9, which cost
     * nothing on use.
     */
    private boolean itemMode;
    /**
     * Pixel positions for the cursor, one entry per frame, filled by computePath and consumed by
     * stepAlongPath; null means there is nothing to walk.
     */
    int[][] path;
    /**
     * Next entry of path to apply; reaching path.length ends the walk.
     */
    int pathIndex;
    /**
     * Direction chosen in state 6: 0 for none, 1 to 4 for the four direction key groups, which
     * also picks one of sprite frames 4 to 7 in drawEffect.
     */
    byte effectDirection = 0;

    /**
     * Cell in reachable under the targeting marker, indexed [x][y]; the center cell stands for the
     * unit itself and confirming on it cancels.
     */
    private int selectedX, selectedY;
    /**
     * Fills drawn into each marked cell; both are 12 by 12, so part of each 16-pixel tile stays
     * uncovered.
     */
    private Image plainImage;
    private Image highlightImage;

    /**State of map scene */
    int state;
    /**
     * Three-by-three action menu built in setState(7); states 8 and 9 still render it under their
     * list, so it must exist while in those states.
     */
    MenuPanel actionMenu;
    /**
     * Learning confirmation shown over the item list in state 8; while it is non-null, handleMenu
     * sends input only to it.
     */
    MenuPanel confirmDialog;
    LevelEngine game;
    /**
     * Targeting grid indexed [x][y]; true marks a cell the marker may land on.
     */
    boolean[][] reachable;
    /**
     * Cursor tile. It is the origin for grids and paths, so it must be set before setState(11),
     * computeEmptyNeighbors or tryStepTo.
     */
    int tileX;
    int tileY;
    /**
     * Cursor pixel position at the top-left of its tile; drawing adds 8 and subtracts the camera
     * offset.
     */
    int pixelX;
    int pixelY;
    /**
     * Frame counter for the delays in states 5 and 11; setState zeroes it on entering either.
     */
    int ticks;
    /**
     * Cursor tile saved on entering state 11, before walking moves the cursor; faceTarget compares
     * the target against it.
     */
    private int anchorX;
    private int anchorY;



    protected final void setState(int status) {
        // Re-entering the current state is ignored, so menus and grids built on entry are not
        // rebuilt and ticks is not reset.
        if (status == this.state) return;
        // Every change first restores sprite 101's scroll, the overlay and background drawing,
        // then the cases below set only what differs for the new state.
        MenuPanel.sprites[101].setScroll(0);
        GameScreen.getStage().setOverlay(23, Integer.MIN_VALUE, -1);
        GameScreen.getStage().setDrawBackground(true);
        switch (status) {
            case 1:
                MenuPanel.sprites[101].setScroll(1);
                GameScreen.getStage().setOverlay(23, -1, 24);
                break;
            case 5:
                ticks = 0;
                break;
            case 4:
                GameScreen.getStage().setOverlay(17, Integer.MIN_VALUE, 18);
                MenuPanel.sprites[100].setScroll(1);
                MenuPanel.sprites[101].setScroll(1);
                break;
            case 6:
                effectDirection = 0;
                GameScreen.getStage().setOverlay(-1, Integer.MIN_VALUE, 18);
                break;
            case 7: {
                // Null entries are empty positions in the three-by-three layout; the enabled flags
                // below are indexed the same way.
                MenuItem[][] menuItems = {
                    {null, MenuPanel.sprites[32], null},
                    {MenuPanel.sprites[34], null, MenuPanel.sprites[35]},
                    {null, MenuPanel.sprites[36], null}
                };
                boolean[][] menuEnabled = {
                    {true, true, true},
                    {true, true, true},
                    {true, true, true}
                };
                // The slot at [1][2] is turned off when the unit has no learned items, since
                // state 9 would otherwise open an empty list.
                if (game.selectedUnit.learnedIds.size() <= 0)
                    menuEnabled[1][2] = false;
                // Starts disabled for every unit, so only the loop below can turn it on.
                menuEnabled[1][0] = false;
                if (!game.selectedUnit.isComputerOrSpecial()) {
                    for (int i = 0; i < game.selectedUnit.counters.length; i++) {
                        // The slot at [1][0] is turned on by any positive counter other than index
                        // 18, or by positive skill points. Computer or special units never get
                        // it.
                        if ((game.selectedUnit.counters[i] > 0 && 18 != i) || LevelEngine.skillPoints > 0) {
                            menuEnabled[1][0] = true;
                            break;
                        }
                    }
                }
                // Slot [0][1] needs a flag other than -1 in column 3 of the unit's stats and a
                // positive counter 18; a flag of -2 turns it back on whatever the counter holds.
                if (GameData.unitStats[game.selectedUnit.type][3] == -1 || GameScreen.getStage().selectedUnit.counters[18] <= 0)
                    menuEnabled[0][1] = false;
                if (GameData.unitStats[game.selectedUnit.type][3] == -2)
                    menuEnabled[0][1] = true;
                // The menu spans the whole view of the stage.
                actionMenu = new MenuPanel(0, 0, GameScreen.getStage().viewWidth, GameScreen.getStage().viewHeight, menuItems, menuEnabled);
                actionMenu.setArrows(-1, -1, 19);
                break;
            }
            case 8: {
                GameScreen.getStage().setDrawBackground(false);
                // Both arrays use the same filter over counters, so names, ids and icons line up
                // index by index.
                String[] items = buildItemNames();
                int[] itemIds = buildItemIndices();
                MenuItem[] itemIcons = new MenuItem[itemIds.length];
                for (int i = 0; i < itemIcons.length; i++) {
                    // Column 1 of the item's rowFlags row picks the icon: 0 and 2 share sprite
                    // 102, 1 uses 103, 3 uses 105 and any other value 106.
                    if (GameData.rowFlags[itemIds[i]][1] == 3)
                        itemIcons[i] = MenuPanel.sprites[105];
                    else if (GameData.rowFlags[itemIds[i]][1] == 0)
                        itemIcons[i] = MenuPanel.sprites[102];
                    else if (GameData.rowFlags[itemIds[i]][1] == 1)
                        itemIcons[i] = MenuPanel.sprites[103];
                    else if (GameData.rowFlags[itemIds[i]][1] == 2)
                        itemIcons[i] = MenuPanel.sprites[102];
                    else
                        itemIcons[i] = MenuPanel.sprites[106];
                }
                itemMenu = new MenuPanel(5, items, itemIds, itemIcons);
                itemMenu.updateArrows();
                itemMenu.setIconId(81);
                // The list can be empty, because counter 17 and positive skill points can enable
                // the menu slot without listing anything, so the footer text is set only when
                // there is an entry.
                if (itemMenu.itemIds.length > 0) {
                    String itemName = GameData.descTable[itemMenu.itemIds[itemMenu.getSelected()]][1];
                    itemMenu.footerButton.setText(itemName);
                }
                break;
            }
            case 9: {
                GameScreen.getStage().setDrawBackground(false);
                // learnedIds holds item ids as decimal strings, parsed here back to table indexes.
                String[] itemNames = new String[game.selectedUnit.learnedIds.size()];
                int[] itemIds = new int[itemNames.length];
                for (int i = 0; i < game.selectedUnit.learnedIds.size(); i++) {
                    int itemIndex = Integer.parseInt((String) game.selectedUnit.learnedIds.elementAt(i));
                    itemNames[i] = GameData.descTable[itemIndex][0];
                    itemIds[i] = itemIndex;
                }
                itemMenu = new MenuPanel(6, itemNames, itemIds, null);
                itemMenu.setArrows(17, -1, 18);
                itemMenu.setIconId(82);
                // Unlike state 8, this has no empty check. It relies on the [1][2] menu slot being
                // disabled when the unit has learned nothing.
                String itemName = GameData.descTable[itemMenu.itemIds[itemMenu.getSelected()]][2];
                itemMenu.footerButton.setText(itemName);
                break;
            }
            case 11:
                // Column 2 of the unit's stats gives the range, and the grid is built around the
                // cursor tile.
                reachable = computeMoveRange(GameData.unitStats[GameScreen.getStage().selectedUnit.type][2]);
                MenuPanel.sprites[100].setScroll(1);
                // Saved before any walking so faceTarget measures from where the walk started.
                anchorX = tileX;
                anchorY = tileY;
                // Only unit types 1 and 2 walk to their target first; for any other type path is
                // null and stepAlongPath ends at once.
                if (GameScreen.getStage().selectedUnit.type == 1 || GameScreen.getStage().selectedUnit.type == 2)
                    computePath(GameScreen.getStage().selectedUnit.targetPos[0], GameScreen.getStage().selectedUnit.targetPos[1]);
                else
                    path = null;
                // Counts faceTarget's delay; after a walk stepAlongPath sets it to 10, so the turn
                // then happens in the same frame the walk ends.
                ticks = 0;
                break;
            case 12:
                MenuPanel.sprites[101].setScroll(0);
                break;
        }
        // The new state is stored only after the case work, so code reached from these cases still
        // sees the old state.
        this.state = status;
    }

    /**
     * Runs every frame in state 2 and picks the next state from the unit's skill mode and flag; a
     * flag or mode with no case here leaves the state at 2, so it is checked again next frame.
     */
    private final void handleSelection() {
        if (GameScreen.getStage().selectedUnit.skillMode == 0) {
            // Column 3 of the unit's stats is the flag: -1 has nothing to do, -4 and -12 start
            // motion 2 and wait in state 3, -2 and -3 also launch objects toward adjacent targets,
            // and -8 to -10 open target selection over the movement range.
            switch (GameData.unitStats[GameScreen.getStage().selectedUnit.type][3]) {
                case -1:
                    setState(1);
                    return;
                case -4:
                    GameScreen.getStage().selectedUnit.setMotionByDirection(2);
                    setState(3);
                    break;
                case -2:
                case -3:
                    int unitTileX = GameScreen.getStage().selectedUnit.tileX;
                    int unitTileY = GameScreen.getStage().selectedUnit.tileY;
                    int[] targets = GameScreen.getStage().selectedUnit.getAdjacentTargets();
                    Enemy[] arrows = null;
                    // Flag -2 launches objects of kind 0 and flag -3 objects of kind 1.
                    int kind = (GameData.unitStats[GameScreen.getStage().selectedUnit.type][3] == -2) ? 0 : 1;
                    // getAdjacentTargets gives two tile pairs, [0],[1] and [2],[3], with -1 in the
                    // first of a pair meaning no target; one object is made per present pair, and
                    // with neither the action ends in state 1.
                    if (targets[0] == -1 && targets[2] == -1) {
                        setState(1);
                        return;
                    } else if (targets[0] == -1) {
                        arrows = new Enemy[1];
                        arrows[0] = new Enemy(kind, unitTileX, unitTileY);
                        arrows[0].moveTowards(targets[2], targets[3], GameScreen.getStage().selectedUnit.direction);
                    } else if (targets[2] == -1) {
                        arrows = new Enemy[1];
                        arrows[0] = new Enemy(kind, unitTileX, unitTileY);
                        arrows[0].moveTowards(targets[0], targets[1], GameScreen.getStage().selectedUnit.direction);
                    } else {
                        arrows = new Enemy[2];
                        arrows[0] = new Enemy(kind, unitTileX, unitTileY);
                        arrows[0].moveTowards(targets[0], targets[1], GameScreen.getStage().selectedUnit.direction);
                        arrows[1] = new Enemy(kind, unitTileX, unitTileY);
                        arrows[1].moveTowards(targets[2], targets[3], GameScreen.getStage().selectedUnit.direction);
                    }
                    if (arrows != null)
                    {
                        for (int i = 0; i < arrows.length; i++)
                        {
                            GameScreen.getStage().addOther(arrows[i], 0);
                        }
                    }
                    GameScreen.getStage().selectedUnit.setMotionByDirection(2);
                    setState(3);
                    break;
                case -8:
                case -9:
                case -10:
                    // The grid is built around the cursor tile, which state 1 keeps on the unit.
                    reachable = computeMoveRange(GameData.unitStats[GameScreen.getStage().selectedUnit.type][2]);
                    setState(4);
                    break;
                case -12:
                    GameScreen.getStage().selectedUnit.setMotionByDirection(2);
                    setState(3);
                    break;
            }
        } else if (GameScreen.getStage().selectedUnit.skillMode == 1) {
            // Item and learned effects target one free neighbor tile; computeEmptyNeighbors fills
            // a 3 by 3 grid and picks the first free cell, or leaves selectedX at -1 when there is
            // none.
            computeEmptyNeighbors();
            if (selectedX == -1 || selectedY == -1)
            {
                setState(1);
                return;
            }
            setState(4);
        }
    }

    /**
     * Runs each frame in state 5. In the ticked cases setState(5) has zeroed ticks, and since
     * tryPlace sits after the tick test it is first called on the sixth frame, then every frame
     * until it succeeds and returns to state 1.
     */
    private final void updateWaiting() {
        if (GameScreen.getStage().selectedUnit.skillMode == 0) {
            switch (GameData.unitStats[GameScreen.getStage().selectedUnit.type][3]) {
                case -2:
                case -3:
                    // For flags -2 and -3 the wait ends only once the unit is a computer unit and
                    // tryPlace succeeds, with no tick delay. Every other case waits more than 5
                    // frames first.
                    if (GameScreen.getStage().selectedUnit.isComputerUnit() &&
                        GameScreen.getStage().selectedUnit.tryPlace())
                            setState(1);
                    break;
                default:
                    if (++ticks > 5 && GameScreen.getStage().selectedUnit.tryPlace())
                    {
                        setState(1);
                    }
                    break;
            }
        } else if (GameScreen.getStage().selectedUnit.skillMode == 1) {
            if (++ticks > 5 && GameScreen.getStage().selectedUnit.tryPlace())
            {
                setState(1);
            }
        }
    }

    /**
     * Waits until ticks passes 5, then turns the unit toward its target and ends in state 10. With
     * no path ticks starts at 0, so the turn happens on the sixth frame; after a walk ticks is
     * already 10.
     */
    private final void faceTarget() {
        if (++ticks > 5) {
            int[] target = GameScreen.getStage().selectedUnit.targetPos;
            int absX = anchorX;
            int absY = anchorY;
            // Horizontal difference decides first; only a target in the same column chooses
            // between 17 for a larger y and 16 otherwise. For anchor (3, 3), target (3, 5) gives
            // motion 17 and target (1, 3) gives 18.
            if (target[0] == absX) {
                if (target[1] > absY) {
                    GameScreen.getStage().selectedUnit.setMotion(17);
                } else {
                    GameScreen.getStage().selectedUnit.setMotion(16);
                }
            } else if (target[0] > absX) {
                GameScreen.getStage().selectedUnit.setMotion(19);
            } else {
                GameScreen.getStage().selectedUnit.setMotion(18);
            }
            GameScreen.getStage().mapScene.setState(10);
        }
    }

    public MapScene()
    {
        int count;
        int[] pixels;

        this.game = GameScreen.getStage();
        // The cursor starts at tile (-10, -10), pixel (-160, -160), off the map until a unit is
        // selected.
        this.tileY = -10;
        this.tileX = -10;
        this.pixelX = tileX * 16;
        this.pixelY = tileY * 16;
        this.setState(0);
        // 144 pixels form one 12 by 12 image; the same buffer is refilled and reused for the
        // second image.
        pixels = new int[144];

        for (count = 0; count < pixels.length; ++count)
        {
            pixels[count] = 0x9911FBBE;
        }

        // With processAlpha true the alpha byte of each pixel is honored when drawing.
        this.plainImage = Image.createRGBImage(pixels, 12, 12, true);

        for (count = 0; count < pixels.length; ++count)
        {
            pixels[count] = 0x99FF0A41;
        }

        this.highlightImage = Image.createRGBImage(pixels, 12, 12, true);
        MenuPanel.sprites[101].setScroll(1);
    }

        /**
     * Layer-specific rendering of the cursor, overlays and menus.
     */
    protected final void renderLayer(Graphics g, int layerIndex)
    {
        // Layer 0 holds map-level marks such as cursor, range and effect; layer 1 holds menus and,
        // in state 1, the selected unit. States 3 and 5 draw nothing here.
        switch (layerIndex)
        {
        case 0:
            if (this.state == 0 || this.state == 1 || this.state == 2 ||
                this.state == 4 || this.state == 11 || this.state == 6 ||
                this.state == 12 || this.state == 10)
            {
                renderState(g);
            }

            break;

        case 1:
            if (this.state == 8 || this.state == 9 || this.state == 7)
            {
                renderState(g);
            }
            else if (this.state == 1 && GameScreen.getStage().selectedUnit != null)
            {
                // selectUnit removes the unit from map layer 2, so it is painted here instead,
                // above the map.
                GameScreen.getStage().selectedUnit.paint(g);
            }

            break;
        }
    }

        /**
     * State-specific rendering.
     * Draws cursor, move range, menus.
     */
    private final void renderState(Graphics g)
    {
        switch (this.state)
        {
        case 0:
            drawCursor(g);
            break;

        case 1:
            drawCursor(g);
            break;

        case 2:
            drawCursor(g);
            break;

        case 4:

            // Skill mode 0 uses the highlight fill with sprite 101 and border colour 1; item or
            // learned targeting uses the plain fill with sprite 100 and colour 0.
            if (GameScreen.getStage().selectedUnit.skillMode == 0)
            {
                drawReachable(g, this.highlightImage, MenuPanel.sprites[101], 1);
            }
            else
            {
                drawReachable(g, this.plainImage, MenuPanel.sprites[100], 0);
            }

            break;

        case 6:
            drawReachable(g, this.plainImage, MenuPanel.sprites[100], 0);
            drawEffect(g);
            break;

        case 7:
            drawCursor(g);
            this.actionMenu.render(g);
            break;

        // actionMenu is drawn under the list, so these states rely on state 7 having built it.
        case 8:
        case 9:
            drawCursor(g);
            this.actionMenu.render(g);
            this.itemMenu.render(g);

            if (this.confirmDialog != null)
                this.confirmDialog.render(g);

            break;

        // No break: state 11 draws the range and then falls through to the cursor drawn for states
        // 10 and 12.
        case 11:
            drawReachable(g, this.highlightImage, MenuPanel.sprites[101], 1);
        case 10:
        case 12:
            drawCursor(g);
        }
    }

    /**
     * Only acts while the stage's engineStatus is 1 or 5.
     */
    protected final void moveToNextUnitOrAll()
    {
        byte count;

        if (GameScreen.getStage().engineStatus == 1 || GameScreen.getStage().engineStatus == 5)
        {
            count = 0;

            // At most 5 attempts are made, so a queue where selection keeps failing cannot spin
            // forever.
            while (!moveToNextUnit())
            {
                ++count;

                if (count > 4)
                {
                    break;
                }
            }
        }
    }

    /**
     * Input handling, dispatched on the current state.
     */
    protected final void handleInput()
    {
        // States 0, 2, 3 and 5 ignore keys.
        switch (this.state)
        {
        case 0:
            break;

        case 1:
            handleCursorInput();
            break;

        case 2:

        case 3:
            break;

        case 4:
            handleTargetInput();
            break;

        case 5:
            break;

        case 6:
            handleDirectionInput();
            break;

        case 7:
            // consumeAction returns the code of the chosen entry; codes not listed here leave the
            // menu open.
            switch (this.actionMenu.consumeAction())
            {
            case 1:

                // A unit whose flag is -1 stays in the menu.
                if (GameData.unitStats[this.game.selectedUnit.type][3] != -1)
                {
                    this.game.selectedUnit.setSkillMode(0, -1);
                    setState(2);
                }

                break;

            case 10:
                GameScreen.getStage().showMenuTip(true);
                setState(8);
                break;

            case 11:
                setState(1);
                // Keys are cleared so the same confirming press is not read again by state 1.
                GameCanvas.getWorld().clearKeys();
                break;

            case 12:
                GameScreen.getStage().showMenuTip(false);
                setState(9);
                break;

            case 21:
                setState(1);
                GameScreen.getStage().selectedUnit.tryPlace();
            }

            break;

        case 8:
            handleMenu();
            break;

        case 9:
        {
            int item;

            // -1 means the highlight moved and Integer.MAX_VALUE means back; any other value is an
            // entry index, and values of 100 or more are reduced by 100 so they pick the same
            // entry as the plain index.
            switch (item = this.itemMenu.consumeAction())
            {
            case -1:
                if (this.itemMenu.itemIds.length > 0)
                {
                    String itemName = GameData.descTable[this.itemMenu.itemIds[this.itemMenu.getSelected()]][2];
                    this.itemMenu.footerButton.setText(itemName);
                }

                break;

            case Integer.MAX_VALUE:
                setState(7);
                break;

            default:
                if (item >= 100)
                    item -= 100;

                int itemId = this.itemMenu.itemIds[item];
                // Learned entries are not consumed, so the effect confirmed later leaves counters
                // alone.
                this.itemMode = false;
                this.game.selectedUnit.setSkillMode(1, itemId);
                setState(2);
                // State 2 and the states after it do not draw the action menu; re-entering state 7
                // builds a new one.
                this.actionMenu = null;
            }
        }
        }
    }

    /**
     * Finds the next player unit that is not done, searching readyQueue from just after the
     * selected unit and wrapping to the start; its tile goes into tileX and tileY.
     */
    private final void findNextUnit()
    {
        if (GameScreen.getStage().readyQueue == null)
        {
            this.tileX = -1;
            this.tileY = -1;
        }
        else
        {
            int unitIdx = 0;

            if (GameScreen.getStage().selectedUnit != null)
            {
                // indexOf gives -1 if the unit is not queued, making the start 0 so the whole
                // queue is scanned in order.
                unitIdx = GameScreen.getStage().readyQueue.indexOf(GameScreen.getStage().selectedUnit) + 1;
                // The unit goes back onto map layer 2 at the cursor tile before losing selection,
                // which relies on the cursor sitting on the unit's tile as state 1 keeps it.
                GameScreen.getStage().layers[2][this.tileX][this.tileY] = GameScreen.getStage().selectedUnit;
                GameScreen.getStage().selectedUnit = null;
            }

            int i;
            BattleUnit unit;

            for (i = unitIdx; i < GameScreen.getStage().readyQueue.size(); ++i)
            {
                unit = (BattleUnit)GameScreen.getStage().readyQueue.elementAt(i);

                if (!unit.isComputerUnit() && !unit.isDone())
                {
                    this.tileX = unit.tileX;
                    this.tileY = unit.tileY;
                    return;
                }
            }

            // The wrap covers indexes below the start, including the unit just released, so a lone
            // ready unit is found again.
            for (i = 0; i < unitIdx; ++i)
            {
                unit = (BattleUnit)GameScreen.getStage().readyQueue.elementAt(i);

                if (!unit.isComputerUnit() && !unit.isDone())
                {
                    this.tileX = unit.tileX;
                    this.tileY = unit.tileY;
                    return;
                }
            }

            // -1 means no player unit is ready; moveToNextUnit checks for it.
            this.tileX = -1;
            this.tileY = -1;
        }
    }

    private final boolean moveToNextUnit()
    {
        findNextUnit();
        // findNextUnit leaves -1 when no unit qualifies.
        if (this.tileX == -1) return false;

        this.pixelX = this.tileX * 16;
        this.pixelY = this.tileY * 16;

        // selectUnitAt decides whether the tile can be selected; only then does the scene enter
        // state 1.
        if (this.game.selectUnitAt(this.tileX, this.tileY, true))
        {
            setState(1);
            return true;
        }

        return false;
    }

    protected final void selectUnit(BattleUnit unit)
    {
        this.tileX = unit.tileX;
        this.tileY = unit.tileY;
        this.pixelX = this.tileX * 16;
        this.pixelY = this.tileY * 16;
        this.game.selectedUnit = unit;
        // While selected the unit is held out of map layer 2 and painted in renderLayer's layer 1;
        // findNextUnit puts it back.
        this.game.layers[2][this.tileX][this.tileY] = null;
        setState(1);
    }

    /**
     * Marks the free tiles among the eight around the cursor tile in a 3 by 3 grid indexed [x][y],
     * with the cursor at [1][1]. Cells are checked column by column from the left, so the first
     * free one in that order becomes the selection and the cursor moves onto it.
     */
    private void computeEmptyNeighbors()
    {
        this.selectedX = -1;
        this.reachable = new boolean[3][3];
        System.gc();
        this.reachable[1][1] = false;

        for (int i = 0; i < this.reachable.length; ++i)
        {
            for (int j = 0; j < this.reachable[i].length; ++j)
            {
                if (i != 1 || j != 1)
                {
                    // Indexing past the map edge, or a cell that fails a cast, throws; the
                    // exception is swallowed and that cell simply stays false.
                    try
                    {
                        BattleUnit unit = (BattleUnit)GameScreen.getStage().layers[2][this.tileX - 1 + i][this.tileY - 1 + j];
                        Decoration deco = (Decoration)GameScreen.getStage().layers[1][this.tileX - 1 + i][this.tileY - 1 + j];
                        MoveState terrain = (MoveState)GameScreen.getStage().layers[0][this.tileX - 1 + i][this.tileY - 1 + j];

                        // A tile is free only when it holds no unit and no decoration and its
                        // terrain reports isFree.
                        if (unit == null && deco == null && terrain.isFree())
                        {
                            this.reachable[i][j] = true;
                            if (this.selectedX == -1)
                            {
                                this.selectedX = i;
                                this.selectedY = j;
                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                        ;
                    }
                }
            }
        }

        // With no free neighbor the cursor stays where it was and the caller falls back to state
        // 1.
        if (this.selectedX == -1 || this.selectedY == -1)
            return;

        // Cell offsets are applied to the unit's tile: a unit at (5, 5) with first free cell
        // [0][1] puts the cursor on (4, 5).
        this.tileX = this.game.selectedUnit.tileX - 1 + this.selectedX;
        this.tileY = this.game.selectedUnit.tileY - 1 + this.selectedY;
        this.pixelX = this.tileX * 16;
        this.pixelY = this.tileY * 16;
    }

    /**
     * Builds a (2 * range + 1)-square grid centered on the cursor tile that marks only the
     * straight row and column through it, up to range tiles each way, leaving out tiles
     * isOutsideMap rejects. Occupancy is not checked, and the selection is reset to the center.
     */
    protected final boolean[][] computeMoveRange(int range)
    {
        // For range 2 the grid is 5 by 5, and cell [i][2] is tile (tileX - 2 + i, tileY).
        boolean[][] mask = new boolean[range * 2 + 1][range * 2 + 1];
        System.gc();
        int gridSize = mask.length;

        int i;

        for (i = 0; i < gridSize; ++i)
        {
            if (!GameScreen.getStage().isOutsideMap(this.tileX - range + i, this.tileY))
            {
                mask[i][range] = true;
            }
        }

        for (i = 0; i < gridSize; ++i)
        {
            if (!GameScreen.getStage().isOutsideMap(this.tileX, this.tileY - range + i))
            {
                mask[range][i] = true;
            }
        }

        // The center is the unit's own tile; it stays false so it is never drawn, though
        // handleTargetInput still treats the center as cancel.
        mask[range][range] = false;
        this.selectedX = range;
        this.selectedY = range;
        int unitType = GameScreen.getStage().selectedUnit.type;

        // Flag -7 also allows the four diagonal neighbors.
        if (GameData.unitStats[unitType][3] == -7)
        {
            if (!GameScreen.getStage().isOutsideMap(this.tileX - 1, this.tileY - 1))
            {
                mask[range - 1][range - 1] = true;
            }

            if (!GameScreen.getStage().isOutsideMap(this.tileX - 1, this.tileY + 1))
            {
                mask[range - 1][range + 1] = true;
            }

            if (!GameScreen.getStage().isOutsideMap(this.tileX + 1, this.tileY - 1))
            {
                mask[range + 1][range - 1] = true;
            }

            if (!GameScreen.getStage().isOutsideMap(this.tileX + 1, this.tileY + 1))
            {
                mask[range + 1][range + 1] = true;
            }
        }

        return mask;
    }

    private final void drawReachable(Graphics g, Image boxImg, MenuItem spr, int colorIdx)
    {
        // len >> 1 is the center index, 2 for a 5 by 5 grid. Cells are placed relative to the
        // unit's tile, so cell [0][2] of that grid sits two tiles left of the unit.
        int len = this.reachable.length;
        int center = len >> 1;

        for (int j = 0; j < len; ++j)
        {
            for (int k = 0; k < len; ++k)
            {
                if ((j != center || k != center) && this.reachable[j][k])
                {
                    g.setColor(16776960);
                    drawHighlightBox(g,
                                     (GameScreen.getStage().selectedUnit.tileX + j - center) * 16 - this.game.cameraX,
                                     (GameScreen.getStage().selectedUnit.tileY + k - center) * 16 - this.game.cameraY,
                                     boxImg, colorIdx);
                }
            }
        }

        // The marker sprite is drawn at the cursor, 8 pixels into the tile, after the boxes so it
        // sits on top.
        MenuPanel.drawSprite(g, spr, this.pixelX - this.game.cameraX + 8, this.pixelY - this.game.cameraY + 8, 0);
    }

    private final void drawEffect(Graphics g)
    {
        // Frames 0 to 3 are always drawn, and at most one of frames 4 to 7 is added for the chosen
        // direction. effectDirection 0 adds none.
        int[] frameData = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
        // The 8-pixel shift centers the frames in the tile, as with the cursor.
        int drawX = this.pixelX - this.game.cameraX + 8;
        int drawY = this.pixelY - this.game.cameraY + 8;
        SpriteBank.getInstance().drawSprite(g, 0, frameData[0], 0, drawX, drawY);
        SpriteBank.getInstance().drawSprite(g, 0, frameData[1], 0, drawX, drawY);
        SpriteBank.getInstance().drawSprite(g, 0, frameData[2], 0, drawX, drawY);
        SpriteBank.getInstance().drawSprite(g, 0, frameData[3], 0, drawX, drawY);

        if (this.effectDirection == 1)
        {
            SpriteBank.getInstance().drawSprite(g, 0, frameData[4], 0, drawX, drawY);
        }
        else if (this.effectDirection == 2)
        {
            SpriteBank.getInstance().drawSprite(g, 0, frameData[5], 0, drawX, drawY);
        }
        else if (this.effectDirection == 3)
        {
            SpriteBank.getInstance().drawSprite(g, 0, frameData[6], 0, drawX, drawY);
        }
        else if (this.effectDirection == 4)
        {
            SpriteBank.getInstance().drawSprite(g, 0, frameData[7], 0, drawX, drawY);
        }
    }

    /**
     * Labels for inventory entries with a positive counter, skipping counters 17 and 18; each
     * joins the name from descTable column 0, a label from GameData and the count. For counters[3]
     * = 2 the entry is row 3's name, the label and 2.
     */
    private final String[] buildItemNames()
    {
        int count = 0;

        int idx;

        for (idx = 0; idx < this.game.selectedUnit.counters.length; ++idx)
        {
            // Counted first so the array is exactly sized; the second pass must use the same test
            // or entries would be missing or out of order.
            if (idx != 17 && idx != 18 && this.game.selectedUnit.counters[idx] > 0)
            {
                ++count;
            }
        }

        String[] items = new String[count];
        int idx2 = 0;

        for (idx = 0; idx < this.game.selectedUnit.counters.length; ++idx)
        {
            if (idx != 17 && idx != 18 && this.game.selectedUnit.counters[idx] > 0)
            {
                items[idx2++] = GameData.descTable[idx][0] + GameData.labels[GameData.thirtyFirstSlot]
                                + this.game.selectedUnit.counters[idx];
            }
        }

        return items;
    }

    /**
     * Table indexes matching buildItemNames entry for entry; the filter must stay identical in
     * both methods so itemIds[k] names items[k].
     */
    private final int[] buildItemIndices()
    {
        int count = 0;

        int idx;

        for (idx = 0; idx < this.game.selectedUnit.counters.length; ++idx)
        {
            if (idx != 17 && idx != 18 && this.game.selectedUnit.counters[idx] > 0)
            {
                ++count;
            }
        }

        int[] indices = new int[count];
        int idx2 = 0;

        for (idx = 0; idx < this.game.selectedUnit.counters.length; ++idx)
        {
            if (idx != 17 && idx != 18 && this.game.selectedUnit.counters[idx] > 0)
            {
                indices[idx2++] = idx;
            }
        }

        return indices;
    }

    /**
     * Runs in state 4. Direction keys move the marker to a reachable cell, confirm acts on the
     * marked cell and key 2 cancels to state 1; afterwards the cursor is placed on the marked
     * cell's tile.
     */
    private final void handleTargetInput()
    {
        switch (GameCanvas.getWorld().pressedKey)
        {
        case 1:
        case 7:
        case 15:
            // Confirming on the center, the unit's own tile, cancels.
            if (this.selectedX == this.reachable.length / 2 && this.selectedY == this.reachable.length / 2)
            {
                setState(1);
            }
            else
            {
                if (GameScreen.getStage().selectedUnit.skillMode == 0)
                {
                    // x decides before y, so a diagonal cell from flag -7 faces sideways: with
                    // center 2 and selection (3, 1) the motion is 19.
                    if (this.selectedX > this.reachable.length / 2)
                    {
                        GameScreen.getStage().selectedUnit.setMotion(19);
                    }
                    else if (this.selectedX < this.reachable.length / 2)
                    {
                        GameScreen.getStage().selectedUnit.setMotion(18);
                    }
                    else if (this.selectedY > this.reachable.length / 2)
                    {
                        GameScreen.getStage().selectedUnit.setMotion(17);
                    }
                    else if (this.selectedY < this.reachable.length / 2)
                    {
                        GameScreen.getStage().selectedUnit.setMotion(16);
                    }

                    // For a 5 by 5 grid around a unit at (7, 4), selection (3, 2) gives target
                    // tile (8, 4).
                    int targetX = GameScreen.getStage().selectedUnit.tileX - this.reachable.length / 2 + this.selectedX;
                    int targetY = GameScreen.getStage().selectedUnit.tileY - this.reachable.length / 2 + this.selectedY;
                    GameScreen.getStage().selectedUnit.setTargetPos(targetX, targetY);
                    GameScreen.getStage().selectedUnit.spendSkillCharge();
                    setState(3);
                }
                else if (this.game.selectedUnit.itemKind == 4)
                {
                    // itemKind 4 needs a direction first, chosen in state 6.
                    setState(6);
                }
                else
                {
                    setState(3);
                    // The effect object starts on the marked tile, takes the unit's itemKind as
                    // its object kind and is added with second argument 0, where the direction
                    // case passes 1.
                    Enemy skillEffect = new Enemy(13, this.tileX, this.tileY);
                    skillEffect.setObjectKind(this.game.selectedUnit.itemKind);

                    if (this.itemMode)
                    {
                        GameScreen.getStage().selectedUnit.decCounter(this.game.selectedUnit.itemKind);
                    }

                    GameScreen.getStage().addOther(skillEffect, 0);
                    GameScreen.getStage().selectedUnit.setMotion(106);
                }
            }

            break;

        case 2:
            setState(1);
            break;

        case 3:
        case 12:
            int[] result;

            // Key groups 3/12, 4/18, 5/14 and 6/16 search up, down, left and right; with no
            // reachable cell that way the selection stays put.
            if ((result = findNearestReachable(this.reachable, this.selectedX, this.selectedY, 0)) != null)
            {
                this.selectedX = result[0];
                this.selectedY = result[1];
            }

            break;

        case 4:
        case 18:
            if ((result = findNearestReachable(this.reachable, this.selectedX, this.selectedY, 1)) != null)
            {
                this.selectedX = result[0];
                this.selectedY = result[1];
            }

            break;

        case 5:
        case 14:
            if ((result = findNearestReachable(this.reachable, this.selectedX, this.selectedY, 2)) != null)
            {
                this.selectedX = result[0];
                this.selectedY = result[1];
            }

            break;

        case 6:
        case 16:
            if ((result = findNearestReachable(this.reachable, this.selectedX, this.selectedY, 3)) != null)
            {
                this.selectedX = result[0];
                this.selectedY = result[1];
            }
        }

        // Runs after every key, including none, so the cursor always matches the selection. Grid
        // length 5, unit at (7, 4) and selection (2, 0) give tile (7, 2) and pixel (112, 32).
        this.tileX = this.game.selectedUnit.tileX - this.reachable.length / 2 + this.selectedX;
        this.tileY = this.game.selectedUnit.tileY - this.reachable.length / 2 + this.selectedY;
        this.pixelX = this.tileX * 16;
        this.pixelY = this.tileY * 16;
        GameCanvas.getWorld().clearKeys();
    }

        /**
     * Handle directional input during item/skill targeting.
     */
    private final void handleDirectionInput()
    {
        // Runs in state 6, which setState enters with effectDirection 0. Key 2 goes back to target
        // selection, the direction groups set 1 to 4 in the same up, down, left, right order as
        // targeting, and confirm launches the effect.
        switch (GameCanvas.getWorld().pressedKey)
        {
        case 2:
            setState(4);
            break;

        case 3:
        case 12:
            this.effectDirection = 1;
            break;

        case 4:
        case 18:
            this.effectDirection = 2;
            break;

        case 5:
        case 14:
            this.effectDirection = 3;
            break;

        case 6:
        case 16:
            this.effectDirection = 4;
            break;

        case 7:
        case 15:
            // Confirming without a direction returns to state 4 instead of launching.
            if (this.effectDirection == 0)
            {
                setState(4);
            }
            else
            {
                setState(3);
                Enemy skillEffect = new Enemy(13, this.tileX, this.tileY);
                skillEffect.setObjectKind(this.game.selectedUnit.itemKind);

                if (this.itemMode)
                {
                    GameScreen.getStage().selectedUnit.decCounter(this.game.selectedUnit.itemKind);
                }

                // Passes 1 to addOther where plain targeting passes 0.
                GameScreen.getStage().addOther(skillEffect, 1);
                GameScreen.getStage().selectedUnit.setMotion(106);
            }

            break;
        }

        GameCanvas.getWorld().clearKeys();
    }

    private final void handleMenu()
    {
        int i;
        int itemId;

        // While the confirmation is open, only it receives input.
        if (this.confirmDialog != null)
        {
            switch (this.confirmDialog.consumeAction())
            {
            // Integer.MIN_VALUE confirms learning: decGlobal is called once per point of cost in
            // rowFlags column 2, so a cost of 3 calls it three times; then the item's counter
            // drops, the id is learned and both lists are rebuilt.
            case Integer.MIN_VALUE:
                itemId = this.itemMenu.itemIds[this.itemMenu.getSelected()];

                for (i = 0; i < GameData.rowFlags[itemId][2]; ++i)
                {
                    BattleUnit.decGlobal();
                }

                this.game.selectedUnit.decCounter(itemId);
                this.game.selectedUnit.addLearned(itemId);
                String[] menuItems = buildItemNames();
                int[] itemIds = buildItemIndices();
                this.itemMenu.setItems(menuItems, itemIds);
                this.itemMenu.showDialog(GameData.labels[GameData.twentySeventhSlot], false);
            // Confirm falls through to here, so both confirm and cancel close the dialog; any
            // other result keeps it open.
            case Integer.MAX_VALUE:
                this.confirmDialog = null;
            }

            GameCanvas.getWorld().clearKeys();
        }
        else
        {
            String itemName;
            int itemIndex;

            // Same return codes as the learned list; indexes of 100 or more mean use the item,
            // smaller ones mean learn it.
            switch (itemIndex = this.itemMenu.consumeAction())
            {
            case -1:
                if (this.itemMenu.itemIds.length > 0)
                {
                    itemName = GameData.descTable[this.itemMenu.itemIds[this.itemMenu.getSelected()]][1];
                    this.itemMenu.footerButton.setText(itemName);
                }

                break;

            case Integer.MAX_VALUE:
                setState(7);
                break;

            default:
                if (itemIndex >= 100)
                {
                    itemIndex -= 100;
                    itemId = this.itemMenu.itemIds[itemIndex];

                    if (GameData.rowFlags[itemId][1] == 0 || GameData.rowFlags[itemId][1] == 1 ||
                        GameData.rowFlags[itemId][1] == 2)
                    {
                        // Only rows whose column 1 is 0, 1 or 2 can be used; others are ignored.
                        // itemMode marks that using the effect costs one of this item.
                        this.itemMode = true;
                        this.game.selectedUnit.setSkillMode(1, itemId);
                        setState(2);
                        this.actionMenu = null;
                    }

                    return;
                }

                itemId = this.itemMenu.itemIds[itemIndex];

                if (GameData.rowFlags[itemId][1] != 0 && GameData.rowFlags[itemId][1] != 1 &&
                    GameData.rowFlags[itemId][1] != 2)
                {
                    return;
                }

                // Learning needs skillPoints at least the cost in column 2; an id already in
                // learnedIds, looked up as a string, gets a notice instead of the confirmation.
                if (LevelEngine.skillPoints >= GameData.rowFlags[itemId][2])
                {
                    if (this.game.selectedUnit.learnedIds.contains(itemId + ""))
                    {
                        this.itemMenu.showDialog(GameData.labels[GameData.twentyNinthSlot], false);
                        return;
                    }

                    // The confirmation is answered on later frames through the dialog branch at
                    // the top of this method.
                    this.confirmDialog = GameScreen.createDialogMenu(GameData.labels[GameData.thirtySixthSlot],
                                       17, 18);
                    return;
                }

                // Reached only when skillPoints is below the cost.
                this.itemMenu.showDialog(GameData.labels[GameData.twentyEighthSlot], false);
            }
        }
    }

        /**
     * Draw selection cursor at current position.
     */
    private final void drawCursor(Graphics g)
    {
        // 8 pixels are added to the tile's top-left, the same anchor drawReachable uses for its
        // marker.
        MenuPanel.drawSprite(g, MenuPanel.sprites[101], this.pixelX - this.game.cameraX + 8,
                             this.pixelY - this.game.cameraY + 8, 0);
    }

    /**
     * Draw a highlighted tile box with colored border.
     */
    private static void drawHighlightBox(Graphics g, int x, int y, Image img, int colorIdx)
    {
        // The fill is drawn first, then two rectangles offset by one pixel give a border two
        // pixels thick; colorIdx picks one of two colours and must be 0 or 1.
        g.drawImage(img, x, y, 0);
        int[] colors = new int[] {1869277, 16267264};
        g.setColor(colors[colorIdx]);
        g.drawRect(x, y, 12, 12);
        g.drawRect(x + 1, y + 1, 12, 12);
    }

    /**
     * Runs in state 1. Direction keys try to walk the cursor one tile, confirm opens the action
     * menu or starts the unit's own skill, and other keys toggle the grid, jump to the next unit
     * or change the stage's status.
     */
    private final void handleCursorInput()
    {

        boolean moved = false;

        switch (GameCanvas.getWorld().pressedKey)
        {
        case 2:
            GameScreen.getStage().toggleGrid();
            break;

        case 3:
        case 12:
            // tryStepTo already starts the move and changes state, so moved only decides whether
            // the encounter check runs.
            moved = this.tryStepTo(this.tileX, this.tileY - 1);
            break;

        case 4:
        case 18:
            moved = this.tryStepTo(this.tileX, this.tileY + 1);
            break;

        case 5:
        case 14:
            moved = this.tryStepTo(this.tileX - 1, this.tileY);
            break;

        case 6:
        case 16:
            moved = this.tryStepTo(this.tileX + 1, this.tileY);
            break;

        case 7:
        case 15:
            // A unit that GameData.isUnitFree accepts opens the action menu; otherwise a flag
            // other than -1 starts skill mode 0 through state 2.
            if (GameData.isUnitFree(GameScreen.getStage().selectedUnit))
            {
                setState(7);
            }
            else if (GameData.unitStats[this.game.selectedUnit.type][3] != -1)
            {
                this.game.selectedUnit.setSkillMode(0, -1);
                setState(2);
            }

            break;

        case 9:
            moveToNextUnitOrAll();
            break;

        case 10:
            if (GameScreen.getStage().fitsVertically())
            {
                GameScreen.getStage().setStatus(4);
            }

            break;

        // Diagonal steps are allowed only for a selected unit that isUnitFree rejects.
        case 11:
            if (GameScreen.getStage().selectedUnit != null &&
                !GameData.isUnitFree(GameScreen.getStage().selectedUnit))
                {
                    moved = this.tryStepTo(this.tileX - 1, this.tileY - 1);
                }

            break;

        case 13:
            if (GameScreen.getStage().selectedUnit != null &&
                !GameData.isUnitFree(GameScreen.getStage().selectedUnit))
                {
                    moved = this.tryStepTo(this.tileX + 1, this.tileY - 1);
                }

            break;

        case 17:
            if (GameScreen.getStage().selectedUnit != null &&
                !GameData.isUnitFree(GameScreen.getStage().selectedUnit))
                {
                    moved = this.tryStepTo(this.tileX - 1, this.tileY + 1);
                }

            break;

        case 19:
            if (GameScreen.getStage().selectedUnit != null &&
                !GameData.isUnitFree(GameScreen.getStage().selectedUnit))
                {
                    moved = this.tryStepTo(this.tileX + 1, this.tileY + 1);
                }
        }

        // startWalkFromKey runs after a successful step and, for a free unit, after any key at
        // all, even a failed step.
        if (GameScreen.getStage().selectedUnit != null)
        {
            if (moved)
            {
                GameScreen.getStage().selectedUnit.startWalkFromKey();
            }
            else if (GameData.isUnitFree(GameScreen.getStage().selectedUnit))
            {
                GameScreen.getStage().selectedUnit.startWalkFromKey();
            }
        }
    }

    /**
     * Builds the cursor's walk from the current tile toward (endX, endY) as four frames per tile,
     * each 4 pixels further than the last. Every axis that differs moves by the same distance per
     * frame. From (5, 5) to (5, 4) the path is (80, 76), (80, 72), (80, 68), (80, 64).
     */
    private void computePath(int endX, int endY)
    {
        // The tile count is the larger of the two distances; equal start and end give an empty
        // path, which stepAlongPath ends on its first call.
        int tileSteps = Math.max(Math.abs(endX - this.tileX), Math.abs(endY - this.tileY));
        int[] subStepOffsets = new int[] {4, 8, 12, 16};
        int subStepsPerTile = subStepOffsets.length;
        int[] stepDistances = new int[tileSteps * subStepsPerTile];

        int i;

        for (i = 0; i < tileSteps * subStepsPerTile; ++i)
        {
            // Distance for frame i is 16 per whole tile already passed plus 4, 8, 12 or 16, so
            // frames 0 to 7 give 4, 8, 12, 16, 20, 24, 28, 32.
            stepDistances[i] = i / subStepsPerTile * 16 + subStepOffsets[i % subStepsPerTile];
        }

        this.path = new int[stepDistances.length][2];
        this.pathIndex = 0;

        for (i = 0; i < stepDistances.length; ++i)
        {
            int offsetX = 0;
            int offsetY = 0;

            if (this.tileX < endX)
            {
                offsetX = stepDistances[i];
            }
            else if (this.tileX > endX)
            {
                offsetX = -stepDistances[i];
            }

            if (this.tileY < endY)
            {
                offsetY = stepDistances[i];
            }
            else if (this.tileY > endY)
            {
                offsetY = -stepDistances[i];
            }

            // For a straight step the last entry lands exactly on the end tile's top-left, which
            // stepAlongPath turns back into tileX and tileY.
            this.path[i][0] = this.tileX * 16 + offsetX;
            this.path[i][1] = this.tileY * 16 + offsetY;
        }
    }

        /**
     * Step along the computed path one frame at a time.
     */
    private final boolean stepAlongPath()
    {
        // With no path there is nothing to walk and the walk counts as finished without changing
        // state.
        if (this.path == null)
        {
            return true;
        }
        else if (this.pathIndex >= this.path.length)
        {
            // The tile is rebuilt from the final pixel position, and ticks is set past
            // faceTarget's delay so a walk in state 11 turns the unit at once.
            this.tileX = this.pixelX / 16;
            this.tileY = this.pixelY / 16;
            this.ticks = 10;
            setState(10);
            return true;
        }
        else
        {
            // One path entry is applied per call, that is per frame in states 11 and 12.
            this.pixelX = this.path[this.pathIndex][0];
            this.pixelY = this.path[this.pathIndex][1];
            ++this.pathIndex;
            return false;
        }
    }

    /**
     * Starts a one-tile walk of the cursor when the unit's tileBlockType for (x, y) is anything
     * other than 1; a result of 1 returns to state 1 with no move, and with no selected unit
     * nothing happens. Returns true only when a walk started.
     */
    protected final boolean tryStepTo(int x, int y)
    {
        if (GameScreen.getStage().selectedUnit != null)
        {
            if (GameScreen.getStage().selectedUnit.tileBlockType(x, y) != 1)
            {
                computePath(x, y);
                setState(12);
                return true;
            }
            else
            {
                setState(1);
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Finds the next selectable cell from (unitX, unitY) in the given direction
     * (0 up, 1 down, 2 left, 3 right), first straight ahead, then in the rows or columns beyond.
     */
    private final int[] findNearestReachable(boolean[][] reachable, int unitX, int unitY, int dir)
    {
        int x;
        int y;
        int[] result;

        // Within the beyond scan, rows or columns are taken nearest first and, within each, the
        // nearest offset first, trying the plus side before the minus side. In a 5 by 5 cross with
        // the selection at (2, 2), moving up finds (2, 1).
        switch (dir)
        {
        case 0:
            x = unitX;
            y = unitY;

            while (--y >= 0)
            {
                if ((result = reachableCell(reachable, x, y)) != null)
                {
                    return result;
                }
            }

            // The scan restarts from the selection's row, trying offsets 1 to length - 1 on each
            // row above before moving one row further.
            for (y = unitY; --y >= 0;)
            {
                for (int xOffset = 1; xOffset < reachable.length; ++xOffset)
                {
                    if ((result = reachableCell(reachable, unitX + xOffset, y)) != null)
                    {
                        return result;
                    }

                    if ((result = reachableCell(reachable, unitX - xOffset, y)) != null)
                    {
                        return result;
                    }
                }
            }

            return null;

        case 1:
            x = unitX;
            y = unitY;

            // The other directions repeat the same two-phase order, mirrored.
            while (++y < reachable[0].length)
            {
                result = reachableCell(reachable, x, y);

                if (result != null)
                {
                    return result;
                }
            }

            for (y = unitY; ++y < reachable[0].length;)
            {
                for (x = 1; x < reachable.length; ++x)
                {
                    result = reachableCell(reachable, unitX + x, y);

                    if (result != null)
                    {
                        return result;
                    }

                    result = reachableCell(reachable, unitX - x, y);

                    if (result != null)
                    {
                        return result;
                    }
                }
            }

            return null;

        case 2:
            x = unitX;
            y = unitY;

            while (--x >= 0)
            {
                result = reachableCell(reachable, x, y);

                if (result != null)
                {
                    return result;
                }
            }

            for (x = unitX; --x >= 0;)
            {
                for (y = 1; y < reachable.length; ++y)
                {
                    result = reachableCell(reachable, x, unitY + y);

                    if (result != null)
                    {
                        return result;
                    }

                    result = reachableCell(reachable, x, unitY - y);

                    if (result != null)
                    {
                        return result;
                    }
                }
            }

            return null;

        case 3:
            x = unitX;
            y = unitY;

            while (++x < reachable.length)
            {
                result = reachableCell(reachable, x, y);

                if (result != null)
                {
                    return result;
                }
            }

            for (x = unitX; ++x < reachable.length;)
            {
                for (y = 1; y < reachable.length; ++y)
                {
                    result = reachableCell(reachable, x, unitY + y);

                    if (result != null)
                    {
                        return result;
                    }

                    result = reachableCell(reachable, x, unitY - y);

                    if (result != null)
                    {
                        return result;
                    }
                }
            }

            return null;

        default:
            return null;
        }
    }

    private static int[] reachableCell(boolean[][] reachable, int x, int y)
    {
        // Bounds are checked first, so indexes outside the grid return null instead of throwing; a
        // hit returns a new {x, y} pair.
        return x >= 0 && y >= 0 && x < reachable.length && y < reachable[0].length && reachable[x][y]
               ? new int[] {x, y} : null;
    }
}
