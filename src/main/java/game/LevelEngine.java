/*
 * Runs one battle level of a turn-based tactics game: it loads the level's map layers, texts and
 * sprite resources in three calls, then drives a status machine through update, paint and
 * handleInput every frame. The map sits in three grids: layer 0 terrain (drawn once into a
 * background image), layer 1 decorations and layer 2 battle units. The unit that is acting is
 * lifted out of layer 2 into selectedUnit. Player and computer phases alternate; when a unit
 * finishes, onUnitFinished checks whether its side is done, and status 5 rolls the turn over
 * through endTurn once nothing is active. Two RuleSets read from the level text decide defeat or
 * victory, which lead to the result screen, the closing text and the next level. Static fields
 * (sprite tables, saved data of special units) carry over from level to level.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Statuses kept in engineStatus: 0 opening text, 8 briefing text, 9 menu screen, 6 phase banner, 1
 * player phase, 2 computer phase, 4 map cursor, 5 waiting for turn rollover, 10 victory countdown,
 * 3 result screen, 7 closing text.
 */
public final class LevelEngine {
    /**
     * Created in initLevel; it draws its layers and takes input only in statuses 1, 2 and 9.
     */
    protected MapScene mapScene;
    /**
     * The unit currently acting. selectUnitAt moves it out of layers[2], so while it is set its
     * tile in layer 2 is null. getUnitAt, isSideFinished, paintMap and saveProgress therefore
     * check this field as well as the grid.
     */
    protected BattleUnit selectedUnit;
    /**
     * Created on the first entry to status 4 at mapScene's tile. Nothing here clears it, so later
     * entries reuse the old cursor and its position.
     */
    protected MapCursor mapCursor;
    protected PathFinder pathFinder;
    /**
     * Text box for statuses 0, 7 and 8; each open*Message call replaces it, and advanceLevel(7)
     * drops it.
     */
    protected DialogBox messageBox;
    /**
     * Static, so the same menu screen serves every level; the first menu method that needs it
     * creates it.
     */
    protected static MenuScreen menuScreen;

    /**
     * Checked by checkLevelEnd after playerDefeatRule; when it holds, beginVictory runs. Without level
     * data it is built from "[D(E)]".
     */
    protected RuleSet enemyDefeatRule;// 电脑失败条件
    /**
     * Checked first in checkLevelEnd; when it holds, the level is lost through showResult(false).
     * Without level data it is built from "[D(O)]".
     */
    protected RuleSet playerDefeatRule;// 玩家失败条件
    /**
     * Filled through addPending and replaced with an empty Vector at load step 0.
     */
    protected Vector pendingUnits;
    /**
     * Assigned only inside setStatus, which also resets idleTicks and the overlay.
     */
    protected int engineStatus;
    /**
     * Status that handleInput enters when the menu screen in status 9 reports it is done: 5 after
     * the briefing and 1 after hints and unit info.
     */
    protected int nextState;

    /**
     * Per unit type, pairs of (group, variant) for each motion, built once by buildUnitSpriteTable and
     * shared by every level.
     */
    public static int[][] unitSpriteTable;
    /**
     * Per decoration kind, one (group, variant) pair, built once by buildDecoSpriteTable and shared by
     * every level.
     */
    public static int[][] decoSpriteTable;

    /**
     * Zero-based level number. Texts and the map object are requested under this id, while titles
     * and saves use levelIndex + 1; levels 24, 55, 59 and 60 get special handling below.
     */
    protected static byte levelIndex;
    /**
     * Selects which break list in GameData advanceLevel checks to decide whether the world ends
     * after this level.
     */
    protected static byte worldIndex;
    protected static byte chapterIndex;
    protected static byte highestLevel;
    /**
     * Both copied from the world size in setupMap; viewHeight also bounds the clip used for the
     * map.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Starts at -1 in initLevel, so the first rollover makes it 0; the HUD shows turn + 1, and 1
     * while turn is still negative.
     */
    protected byte turn;
    /**
     * 敌我 控制权 转移的标志 true--控制权在电脑一方 false--控制权在玩家一方
     */
    private boolean enemyPhase;
    /**
     * Pixel position of the screen's top-left corner over the map. It can go negative, which
     * leaves a margin, because everything is drawn at map position minus camera.
     */
    protected int cameraX;
    protected int cameraY;
    /**
     * Extra columns and rows drawn after the first visible one, from visibleCols and visibleRows.
     */
    private int tileOffsetX;
    private int tileOffsetY;
    /**
     * leftMargin is half of GameCanvas.sideOffset; topMargin starts at 21, the height clipped for
     * the top band, and setupMap raises it to centre a short map.
     */
    protected int leftMargin;
    protected int topMargin;
    /**
     * Screen space the map may use; centerOn compares these with the map's pixel size to decide
     * whether to scroll at all.
     */
    protected int viewportWidth;
    protected int mapAreaHeight;
    /**
     * Map size at 16 pixels per tile.
     */
    protected int mapPixelWidth;
    protected int mapPixelHeight;
    /**
     * Taken from layer 0's dimensions; layers 1 and 2 are indexed [col][row] within the same
     * bounds.
     */
    protected int mapCols;
    protected int mapRows;
    /**
     * Indexed [layer][col][row]: 0 holds MoveState terrain, 1 Decoration objects, 2 BattleUnit
     * objects.
     */
    protected Object[][][] layers;
    /**
     * Created on the first buildMapImage call and reused afterwards; only its contents are
     * redrawn.
     */
    private Image background;
    /**
     * Frames counted in status 6 before moving on; setStatus resets it.
     */
    private int idleTicks = 0;
    /**
     * Set by showResult; picks the sound, sprite and text of the result screen.
     */
    private boolean isDefeat;
    /**
     * Frame counter shared by the result screen (paintResult adds one per frame, advanceResult
     * waits for 10) and by the victory countdown (which runs to 20). setStatus(3) and beginVictory
     * reset it.
     */
    private int animStep;
    /**
     * Sixty slots in three bands: slots 0 to 19 can be tied to a tile through otherSlotMap and are
     * drawn in the map pass, 20 to 39 are drawn over the scene by paintEffects, and 40 onwards are
     * drawn before decorations by paintBackSprites.
     */
    private Enemy[] otherSprites;
    /**
     * Per tile, the slot in otherSprites drawn at that tile, or -1; it is built at the map's size
     * by the first addOther.
     */
    private byte[][] otherSlotMap;
    /**
     * Objects still busy. While it holds anything, hasActive is true, which holds back the turn
     * rollover, side checks and level end. It is dropped at load step 0.
     */
    private Vector activeObjects;
    // 关卡消息
    protected String[] levelMessages;
    /**
     * Tip texts from text 66 (entries 0 to 2 are used). levelMessages holds, by index: 0 the
     * opening text, 1 the closing text, 2 the briefing, 3 the enemy defeat rule and 4 the player
     * defeat rule; the text "NULL" means no message.
     */
    protected String[] tipTexts;
    // 箭头
    private byte[] overlayState;
    // 记录顺序
    private Vector enemyQueue;
    /**
     * Player units, sorted the same way as enemyQueue.
     */
    protected Vector readyQueue;

    /**
     * Reset to 0 by resetSavedData.
     */
    protected static byte skillPoints;
    // 需要跨关存储保留的特殊人物数据
    public static final int[] specialUnitIds = {4, 7, 0};
    /**
     * Slot i of this array and of savedLearnedIds belongs to the unit type at position i in
     * specialUnitIds. resetSavedData and saveUnitState create them again when they are null.
     */
    protected static Object[] savedCounters = new Object[LevelEngine.specialUnitIds.length];
    protected static Object[] savedLearnedIds = new Object[LevelEngine.specialUnitIds.length];
    /**
     * Unit types placed on the map followed by the stage extras, built by collectUnitIds; a type
     * may appear more than once.
     */
    private int[] activeUnitIds;
    /**
     * Indexed by unit type, so it must hold at least as many entries as there are unit types (19
     * here, matching buildUnitSpriteTable).
     */
    protected boolean[] loadedFlags;
    /**
     * Reset to off at load step 0 and flipped by toggleGrid.
     */
    private boolean gridVisible;
    private boolean drawBackground;

    // --------------------------------[ region : loading ]--------------------------------
    protected final void loadStage(int state) {
        // Loading is split over three calls that must come in the order 0, 1, 2. Step 0 resets
        // level state, locks every resource index, then requests and reads the level data. Step 1
        // unlocks what this level needs and reloads sprites. Step 2 builds the scene. Any other
        // value does nothing.
        switch (state) {
            case 0 -> {
                setDrawBackground(true);
                // 19 entries, one per unit type, the same count buildUnitSpriteTable uses.
                loadedFlags = new boolean[19];
                gridVisible = false;
                pendingUnits = new Vector();
                // The previous level's object and pending requests are cleared;
                // lockAllExcept(null) then locks every index, so only what later steps unlock
                // stays in use.
                SpriteBank.getInstance().clearObject(levelIndex);
                SpriteBank.getInstance().clearRequested();
                lockAllExcept(null);
                selectedUnit = null;
                // Dropping the active list keeps objects from an earlier level from holding back
                // hasActive.
                clearActive();
                System.gc();
                setOverlay(23, -1, -1);
                // Fills layers, the map size fields and activeUnitIds, which step 1 reads.
                loadLevelData();
            }
            case 1 -> {
                // clearTile unlocks every index except 1, 23, the low set, every unit sprite set,
                // and either the pair or the high set. The loops below then unlock the sprite sets
                // of unit types that are actually present, and the low set.
                int length = SpriteBank.getInstance().getFrameTable().length;
                for (int i = 0; i < length; i++) {
                    clearTile(i);
                }
                for (int i = 0; i < activeUnitIds.length; i++) {
                    int unitId = activeUnitIds[i];
                    loadedFlags[unitId] = true;
                    markAllQuiet(GameData.unitSpriteIds[unitId]);
                }
                // Level 60 also needs the sprite sets of types 7, 4, 9, 0 and 10 even when they
                // are not placed; types already flagged are skipped, and index 87 is locked.
                if (levelIndex == 60) {
                    int[] ids = {7, 4, 9, 0, 10};
                    for (int i = 0; i < ids.length; i++) {
                        int unitId = ids[i];
                        if (!loadedFlags[unitId]) {
                            loadedFlags[unitId] = true;
                            markAllQuiet(GameData.unitSpriteIds[unitId]);
                        }
                    }
                    GameScreen.lock(87);
                }
                markAllQuiet(GameData.lowIds);
                // markAllQuiet does not reload, so the single reload here applies every unlock
                // made in this step.
                SpriteBank.getInstance().reloadSprites();
            }
            case 2 -> initLevel();
        }
    }

    /**
     * Final loading step. Order matters: the map image and units need layers from step 0, and
     * setStatus(0) needs mapScene to exist.
     */
    private void initLevel() {
        // Dropping the slot arrays lets the next addOther build otherSlotMap at the new map size.
        clearOthers();
        cameraX = 0;
        cameraY = 21;
        // -1 so that the first turn rollover in status 5 lands on 0.
        turn = -1;
        buildMapImage();
        loadUnitsOnMap();
        mapScene = new MapScene();
        pathFinder = new PathFinder();
        // Built only once and kept static. buildUnitSpriteTable returns null when a unit's stat 5
        // is neither 0 nor 1, in which case the next level tries again.
        if (unitSpriteTable == null) {
            unitSpriteTable = buildUnitSpriteTable();
        }
        if (decoSpriteTable == null) {
            decoSpriteTable = buildDecoSpriteTable();
        }
        setStatus(0);
    }
    // --------------------------------[ end : loading ]-------------------------------

    /**
     * 游戏逻辑控制
     */
    protected final void update() {
        // Each status advances its own part of the level once per frame; a cheat request is
        // handled after the switch, whatever the status.
        if (GameScreen.debugFlag) {
            System.out.println("engineStatus:" + engineStatus);

            if (selectedUnit == null) System.out.println("optionUnit = null;");
            else System.out.println("optionUnit's status : " + selectedUnit.motion);
        }

        switch (engineStatus) {
            case 3:
                advanceResult();
                break;

            // Phase banner. In the computer phase it waits until idleTicks reaches 4 (more than 3)
            // and then hands over to status 2 if any queued enemy can still act; if none can, it
            // goes to the player phase at once. In the player phase it always waits the 4 frames.
            case 6:
                if (enemyPhase) {
                    if (hasReadyEnemies()) {
                        idleTicks++;
                        if (idleTicks > 3) setStatus(2);
                    } else {
                        setStatus(1);
                        // showUnitInfo may switch straight on to status 9 with nextState 1 if it
                        // has a menu to show.
                        showUnitInfo(selectedUnit);
                    }
                } else {
                    idleTicks++;
                    if (idleTicks > 3) {
                        setStatus(1);
                        showUnitInfo(selectedUnit);
                    }
                }
                break;

            // Computer phase: selectNextUnit picks the first enemy in queue order that can still
            // be selected, or updates the one already selected.
            case 2:
                selectNextUnit();
                mapScene.update();
                updateUnits();
                break;

            case 1:
                if (selectedUnit != null) selectedUnit.update();
                mapScene.update();
                updateUnits();
                break;

            // Waits here frame after frame until nothing is active.
            case 5:
                updateUnits();
                if (selectedUnit != null) selectedUnit.update();
                if (!hasActive()) {// 回合刷新
                    // Turn rollover: happens only once nothing is active. If checkLevelEnd ends the
                    // level instead, the count is taken back so the turn shown does not move.
                    turn = (byte) ((turn + 1 < 0) ? 0 : (turn + 1));
                    // endTurn rebuilds the queues and chooses which side moves next.
                    if (!checkLevelEnd()) endTurn();
                    else turn--;
                }
                break;

            // Victory countdown started by beginVictory.
            case 10:
                // The selected unit is updated too, since it is not in layers[2] and updateUnits
                // skips it.
                if (selectedUnit != null) selectedUnit.update();
                updateUnits();
                updateVictoryCountdown();
                break;

            // Cursor mode: the cursor moves each frame, and handleInput leaves this mode on key
            // 10.
            case 4:
                if (selectedUnit != null) selectedUnit.update();
                updateUnits();
                mapCursor.advance();
                break;

            case 0:
            case 7:
                // checkMessageDone may call advanceLevel, which can change the status or start
                // another level before the lines below run.
                checkMessageDone();
                // Units are updated behind the text only while the dialog box has an effect
                // running; a finished closing text has already dropped the box.
                if (messageBox != null && messageBox.effect != null) updateUnits();
                // A finished closing text has already set messageBox to null, hence the check.
                break;

            case 9:
                menuScreen.advanceFrame();
                break;
        }

        // The flag is cleared before use, so one trigger starts only one victory.
        if (GameScreen.cheatTriggered) {
            GameScreen.cheatTriggered = false;
            beginVictory();
        }
    }

    protected final void paint(Graphics graphics) {
        // The whole world area is cleared to black first, so anything the map does not cover stays
        // black.
        graphics.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);

        // The map, bottom band and arrows are drawn under every status; the switch then adds the
        // layer for the current one. Status 10 and any unlisted status draw nothing more.
        if (drawBackground) paintMap(graphics);
        MenuPanel.drawBottomBand(graphics);
        MenuPanel.drawArrows(graphics, overlayState);

        switch (engineStatus) {
            case 3:
                paintResult(graphics);
                return;

            case 1:
            case 2:
                // paintEffects reads otherSprites without a null check, so every call here is
                // guarded.
                if (otherSprites != null) paintEffects(graphics);
                paintMapScene(graphics, 1);
                return;

            case 4:
                if (otherSprites != null) paintEffects(graphics);
                paintMapScene(graphics, 1);
                mapCursor.draw(graphics);
                return;

            case 6:
                if (otherSprites != null) paintEffects(graphics);
                paintMapScene(graphics, 1);
                paintTitle(graphics);
                return;

            // During the rollover wait only effects are drawn over the map.
            case 5:
                if (otherSprites != null) paintEffects(graphics);
                return;

            case 9:
                paintMapScene(graphics, 1);
                menuScreen.render(graphics);
                return;

            case 0:
            case 7:
                // After the closing text finishes messageBox can be null, so it is checked.
                if (messageBox != null) messageBox.paint(graphics);
                return;

            case 8:
                // Status 8 only remains when openThirdMessage built a box; without briefing text
                // it moves on to 9 inside setStatus.
                messageBox.paint(graphics);
                return;
        }
    }

    /**
     * Status 1 hands input to mapScene and then falls through to flush it. Every other status
     * except the text screens, 4 and 9 simply throws input away.
     */
    protected final void handleInput() {
        switch (engineStatus) {
            case 0:
            case 7:
                // update returns true once the text is finished; advanceLevel then moves on from
                // the opening (0) or closing (7) text.
                if (messageBox.update()) advanceLevel(engineStatus);
                return;

            case 1:
                mapScene.handleInput();
            default:
                GameCanvas.getWorld().onEscape();
                return;

            case 8:
                // When the briefing ends, the menu screen opens with nextState 5, so the turn
                // rollover starts after it.
                if (messageBox.update()) {
                    nextState = 5;
                    setStatus(9);
                }
                return;

            case 2:
                GameCanvas.getWorld().onEscape();
                return;

            case 4:
                GameCanvas.getWorld().onEscape();
                // Keys are cleared after leaving cursor mode so the same press is not handled
                // again in status 1.
                if (GameCanvas.getWorld().pressedKey == 10) {
                    setStatus(1);
                    GameCanvas.getWorld().clearKeys();
                }
                return;

            case 9:
                // processInput returning true closes the menu and enters the status stored in
                // nextState.
                if (menuScreen.processInput()) setStatus(nextState);
                return;

            // Input is ignored on the result screen; advanceResult clears keys there every frame.
            case 3:
                return;
        }
    }

    protected final void setStatus(int status) {
        // idleTicks and the overlay are reset on every change, so each status starts from the same
        // base before its own setup below.
        idleTicks = 0;
        engineStatus = status;
        setOverlay(23, -1, -1);

        switch (status) {
            case 0:
                // May call advanceLevel at once when there is no text or no save mode, so
                // engineStatus can change again before this returns.
                openFirstMessage();
                setOverlay(-1, -1, -1);
                break;

            case 7:
                openSecondMessage();
                setOverlay(-1, -1, -1);
                break;

            case 1:
                // Integer.MIN_VALUE leaves overlay slot 1 as it was, while slots 0 and 2 are set.
                setOverlay(23, Integer.MIN_VALUE, 24);
                break;

            case 8:
                openThirdMessage();
                setOverlay(-1, -1, -1);
                break;

            case 3:
                setOverlay(-1, -1, -1);
                // animStep 0 restarts the result animation in paintResult and the 10-frame wait in
                // advanceResult.
                MenuPanel.sprites[31].setScroll(-1);
                animStep = 0;
                if (GameCanvas.getWorld().isSoundOn()) {
                    if (isDefeat) GameCanvas.getWorld().playSound(3);
                    else GameCanvas.getWorld().playSound(2);
                }
                break;

            case 4:
                if (mapCursor == null) {
                    // Placed at mapScene's current tile so the cursor starts where the player was
                    // looking.
                    mapCursor = new MapCursor(mapScene.tileX, mapScene.tileY);
                }
                break;

            case 9:
                // showLevelInfo may call setStatus(nextState) at once, so engineStatus may already
                // be 5 when this returns.
                showLevelInfo();
                setOverlay(-1, -1, -1);
                break;
        }
    }

    /**
     * Scrolls so the target pixel is centred, clamped to the map. A map that fits on screen stays
     * pinned at -leftMargin horizontally or -topMargin vertically.
     */
    final void centerOn(int targetX, int targetY) {
        // Example: viewWidth 240, map 400 wide, target 380: 380 - 120 = 260, capped at 400 - 240 =
        // 160, then max(-leftMargin, 160) = 160.
        if (mapPixelWidth > viewportWidth) {
            cameraX = targetX - (viewWidth >> 1);
            // Clamp on the right first, then on the left, so a map narrower than the view still
            // ends up at -leftMargin.
            cameraX = Math.min(cameraX, mapPixelWidth - viewWidth);
            cameraX = Math.max(-leftMargin, cameraX);
        } else cameraX = -leftMargin;

        if (mapPixelHeight > mapAreaHeight) {
            // Example: viewHeight 320, map 480 high, topMargin 21. Target 450 gives 290, kept by
            // the max; min(290 + 320, 480 + 23) - 320 = 183, so 23 pixels below the map stay in
            // view. Target 100 gives -60, raised to -21.
            int desiredY = targetY - (viewHeight >> 1);
            int maxY = Math.max(-topMargin, desiredY);
            int newY = Math.min(maxY + viewHeight, mapPixelHeight + 23) - viewHeight;
            // Moves under 16 pixels (one tile) are ignored, unless the new position is above -14,
            // so the view steps by tiles and does not creep. Example: cameraY 40 and newY 50 keeps
            // 40.
            if (Math.abs(newY - cameraY) >= 16 || newY < -14) cameraY = newY;
        } else cameraY = -topMargin;
    }

    private final void paintMap(Graphics graphics) {
        // The prebuilt terrain image is drawn offset by the camera, so terrain costs one draw per
        // frame.
        graphics.drawImage(background, -cameraX, -cameraY, 0);
        if (gridVisible) MapCursor.drawGrid(graphics, -cameraX, -cameraY, 16, 16,
                mapPixelWidth, mapPixelHeight);

        // The top band and HUD are clipped to the top 21 pixels, and the clip is then opened to
        // the full view for the map content.
        graphics.setClip(0, 0, viewWidth, 21);
        MenuPanel.drawTopBand(graphics);
        paintHud(graphics);

        graphics.setClip(0, 0, viewWidth, viewHeight);
        paintBackSprites(graphics);

        // Visible columns: for example, cameraX 40 gives firstCol 2, and with tileOffsetX 17
        // lastColRaw is 19; both ends are then clamped into 0..mapCols-1.
        int firstCol = cameraX / 16;
        int lastColRaw = firstCol + tileOffsetX;
        int startCol = (firstCol < 0) ? 0 : firstCol;
        int endCol = (lastColRaw >= mapCols) ? mapCols - 1 : lastColRaw;

        int firstRow = MenuPanel.divideCeil(cameraY + topMargin, 16);
        int lastRowRaw = firstRow + tileOffsetY;
        int startRow = (firstRow < 0) ? 0 : firstRow;
        int endRow = (lastRowRaw >= mapRows) ? mapRows - 1 : lastRowRaw;

        int row;
        int col;

        // First pass: decorations whose layer() is 0 go under mapScene's layer 0 and under units.
        for (row = startRow; row <= endRow; ++row) {
            for (col = startCol; col <= endCol; ++col) {
                Decoration deco;

                if (layers[1][col][row] != null) {
                    if ((deco = (Decoration) layers[1][col][row]).layer() == 0) {
                        // Tiles are 16 pixels and sprites are drawn at the tile centre, hence col
                        // * 16 + 8 minus the camera.
                        drawSprite(graphics, 1, deco, deco.frame, col * 16 - cameraX + 8, row * 16 - cameraY + 8);
                    }
                }
            }
        }

        paintMapScene(graphics, 0);

        // Second pass, row by row, so things on lower rows are drawn later and overlap the rows
        // above. Each tile draws its unit, the selected unit if it stands there, decorations with
        // layer() 1, then its slotted other sprite.
        for (row = startRow; row <= endRow; ++row) {
            for (col = startCol; col <= endCol; ++col) {
                BattleUnit battleUnit;

                if (layers[2][col][row] != null) {
                    (battleUnit = (BattleUnit) layers[2][col][row]).paint(graphics);
                }

                if (selectedUnit != null && col == selectedUnit.tileX && row == selectedUnit.tileY) {
                    selectedUnit.paint(graphics);
                }

                Decoration deco;

                if (layers[1][col][row] != null) {
                    if ((deco = (Decoration) layers[1][col][row]).layer() == 1) {
                        drawSprite(graphics, 1, deco, deco.frame, col * 16 - cameraX + 8, row * 16 - cameraY + 8);
                    }
                }

                byte code;

                // Only slot codes 0 to 19 are drawn here; -1 marks an empty tile.
                if (otherSlotMap != null && (code = otherSlotMap[col][row]) >= 0 && code < 20 && otherSprites[code] != null) {
                    otherSprites[code].draw(graphics);
                }
            }
        }

    }

    private final void updateUnits() {
        // Every decoration and unit in the grid is updated once. Decorations flagged removed are
        // taken out, and a kind 4 decoration first unlocks the terrain tile it locked; dead units
        // are taken out too. The selected unit is not in the grid and is skipped.
        for (int x = 0; x < mapCols; ++x) {
            for (int y = 0; y < mapRows; ++y) {
                if (layers[1][x][y] != null) {
                    Decoration deco;
                    (deco = (Decoration) layers[1][x][y]).update(x, y);
                    if (deco.removed) {
                        if (deco.kind == 4)
                            setEnvironmentFlag(x, y, false);
                        layers[1][x][y] = null;
                    }
                }

                if (layers[2][x][y] != null) {
                    BattleUnit battleUnit;
                    (battleUnit = (BattleUnit) layers[2][x][y]).update();
                    if (battleUnit.dead) {
                        layers[2][x][y] = null;
                    }
                }
            }
        }

        if (otherSprites != null) updateOthers();
    }

    /**
     * 绘制并建立由地图层0组成的背景图象
     */
    private final void buildMapImage() {
        // Terrain is drawn into an offscreen image, so paintMap can blit the whole map in one
        // call.
        if (background == null) background = Image.createImage(mapPixelWidth, mapPixelHeight);

        Graphics graphics = background.getGraphics();
        int cols = mapCols;
        int rows = mapRows;

        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                // A tile that throws while drawing is skipped, so the rest of the image is still
                // built.
                try {
                    if (layers[0][i][j] != null) {
                        drawSprite(graphics, 0, layers[0][i][j], 0, i * 16 + 8, j * 16 + 8);
                    }
                } catch (Exception ex) {
                }
            }
        }
        System.gc();
    }

    private final void loadUnitsOnMap() {
        // Each unit placed in the level data is spawned at its tile and given its saved state.
        // Kind 4 decorations take their variant from sub and lock the terrain tile they face
        // through setEnvironmentFlag.
        for (int x = 0; x < mapCols; ++x) {
            for (int y = 0; y < mapRows; ++y) {
                if (layers[2][x][y] != null) {
                    BattleUnit battleUnit;
                    (battleUnit = (BattleUnit) layers[2][x][y]).spawn(x, y);
                    restoreUnitState(battleUnit);
                }
                Decoration deco;
                if (layers[1][x][y] != null && (deco = (Decoration) layers[1][x][y]).kind == 4) {
                    deco.setVariant(deco.sub);
                    setEnvironmentFlag(x, y, true);
                }
            }
        }
        if (!GameCanvas.getWorld().saveMode) {
            return;
        }
    }

    // 动画管理
    public static final void drawSprite(Graphics graphics, int type, Object object, int frame, int x, int y) {
        // Object types 1, 2, 4, 5 and 6 have a negative stored frame raised to 0, and a negative
        // frame argument is raised to 0 as well, before SpriteBank draws the object.
        switch (type) {
            case 1:
                if (((Decoration) object).frame < 0) ((Decoration) object).frame = 0;
                break;
            case 5:
                if (((City) object).frame < 0) ((City) object).frame = 0;
                break;
            case 2:
                if (((BattleUnit) object).frame < 0) ((BattleUnit) object).frame = 0;
                break;
            case 6:
                if (((Indicator) object).frame < 0) ((Indicator) object).frame = 0;
                break;
            case 4:
                if (((MenuItem) object).frame < 0) ((MenuItem) object).frame = 0;
                break;
        }

        if (frame < 0) frame = 0;
        SpriteBank.getInstance().drawObject(graphics, type, object, frame, x, y);
    }

    /**
     * Columns to draw past the first visible one. Example: a width of 240 gives (240 + 16) / 17 +
     * 2 = 15 + 2 = 17.
     */
    private static int visibleCols(int cells) {
        int abs;
        return ((abs = Math.abs(cells)) + 16) / 17 + 2;
    }

    /**
     * Rows to draw past the first visible one. Example: viewHeight 320 gives a map area of 276 and
     * 276 / 16 = 17.
     */
    private static int visibleRows(int pixels) {
        int abs;
        return (abs = Math.abs(pixels)) / 16;
    }

    /**
     * 选中指定格子上的单位
     */
    protected final boolean selectUnitAt(int targetX, int targetY, boolean playerUnit) {
        // playerUnit true selects only a player unit and false only a computer unit, because the
        // test is playerUnit != isComputerUnit(). Units that are done are never selected.
        BattleUnit battleUnit;
        if ((battleUnit = (BattleUnit) layers[2][targetX][targetY]) != null && !battleUnit.isDone()) {
            if (playerUnit != battleUnit.isComputerUnit()) {
                this.selectedUnit = battleUnit;
                // After this the unit lives only in selectedUnit until it is put back; getUnitAt
                // still finds it through its tile.
                layers[2][targetX][targetY] = null;
                this.selectedUnit.setTile(targetX, targetY);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Walks enemyQueue in queue order (lowest stat 6 first) and selects the first unit found at
     * its recorded tile. updateAi starts its decision, and later frames only update it.
     */
    private final void selectNextUnit() {
        if (selectedUnit == null) {
            BattleUnit battleUnit;

            for (int i = 0; i < enemyQueue.size(); ++i) {
                if (selectUnitAt((battleUnit = (BattleUnit) enemyQueue.elementAt(i)).tileX, battleUnit.tileY, false)) {
                    mapScene.selectUnit(selectedUnit);
                    selectedUnit.updateAi();
                    return;
                }
            }
            return;
        }

        selectedUnit.update();
    }

    /**
     * Closest player unit, by Manhattan distance, searching up to a distance of 99.
     * Returns {0,0} when there is none. Levels 24 and 55 always return fixed tables.
     */
    protected final int[] findNearestTarget(int startX, int startY) {
        // Example of a tie: start (5,5) with player units at (3,5) and (7,5), both at distance 2;
        // columns are scanned from 0 and the test is strict, so (3,5) is kept.
        if (levelIndex == 24) {
            return GameData.level24Target;
        } else if (levelIndex == 55) {
            return GameData.level55Target;
        }

        int bestDist = 100;
        int[] nearest = new int[2];
        int col;

        for (col = 0; col < mapCols; ++col) {
            int row;

            for (row = 0; row < mapRows; ++row) {
                if (layers[2][col][row] != null) {
                    BattleUnit battleUnit;
                    if (!(battleUnit = (BattleUnit) layers[2][col][row]).isComputerUnit()) {
                        int distX;
                        if (bestDist > (distX = Math.abs(col - startX)) + (Math.abs(row - startY))) {
                            bestDist = distX + Math.abs(row - startY);
                            nearest[0] = col;
                            nearest[1] = row;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * direction picks the search shape. -7 is a cross of the unit-type-3 reach plus the four
     * diagonals, returning flat x,y pairs, but only if at least one of those tiles holds a unit
     * that is a player unit. -6 is the first such unit up to 2 tiles away. -5, -11 and -12 are lines
     * up to 3 tiles that stop at blocking tiles. Returns null when nothing is found.
     */
    protected final int[] findTargets(int baseX, int baseY, int direction) {
        // -7 example: a reach of 2 checks x±1, x±2, y±1 and y±2 plus the four diagonals, at most
        // 12 tiles. The result lists every occupied tile, whichever side its unit is on.
        int distance;
        int col;
        int row;
        if (direction == -7) {
            Vector found = new Vector<>();
            for (int d = -(distance = GameData.unitStats[3][2]); d <= distance; ++d) {
                if (d != 0) {
                    if (isOccupied(baseX + d, baseY)) found.addElement(new int[]{baseX + d, baseY});
                    if (isOccupied(baseX, baseY + d)) found.addElement(new int[]{baseX, baseY + d});
                }
            }
            col = baseX - 1;
            row = baseY - 1;
            if (isOccupied(col, row)) found.addElement(new int[]{col, row});
            col = baseX + 1;
            row = baseY - 1;
            if (isOccupied(col, row)) found.addElement(new int[]{col, row});
            col = baseX - 1;
            row = baseY + 1;
            if (isOccupied(col, row)) found.addElement(new int[]{col, row});
            col = baseX + 1;
            row = baseY + 1;
            if (isOccupied(col, row)) found.addElement(new int[]{col, row});
            if (found.size() == 0) return null;

            // Flattened as x0, y0, x1, y1, …; for example, two hits give an array of length 4.
            int[] tiles = new int[found.size() * 2];
            boolean hasEnemy = false;
            for (int k = 0; k < found.size(); k++) {
                int[] pos = (int[]) found.elementAt(k);
                tiles[k * 2] = pos[0];
                tiles[k * 2 + 1] = pos[1];
                BattleUnit battleUnit = (BattleUnit) layers[2][pos[0]][pos[1]];
                if (!hasEnemy && battleUnit != null && !battleUnit.isComputerUnit()) hasEnemy = true;
            }
            if (hasEnemy) return tiles;
            return null;
        }

        int blockedUp;
        int blockedDown;
        int blockedLeft;
        int blockedRight;
        int step;

        if (direction == -6) {
            // Nearer distances come first, and at each distance the order is up, down, left,
            // right, so ties favour the upward tile.
            for (int d = 1; d <= 2; ++d) {
                if (hasPlayerUnitAt(baseX, baseY - d)) return new int[]{baseX, baseY - d};
                if (hasPlayerUnitAt(baseX, baseY + d)) return new int[]{baseX, baseY + d};
                if (hasPlayerUnitAt(baseX - d, baseY)) return new int[]{baseX - d, baseY};
                if (hasPlayerUnitAt(baseX + d, baseY)) return new int[]{baseX + d, baseY};
            }
        } else if (direction == -5 || direction == -11 || direction == -12) {
            blockedUp = 0;
            blockedDown = 0;
            blockedLeft = 0;
            blockedRight = 0;

            // The block test in each step runs before the unit test, so a blocking tile cuts off
            // its direction from that tile on. Example: blocked at step 2 upward means a player
            // unit at step 2 or 3 up is never returned.
            for (step = 1; step <= 3; ++step) {
                if (blockedUp == 0 && isBlocked(baseX, baseY - step)) {
                    blockedUp = 1;
                }

                if (blockedDown == 0 && isBlocked(baseX, baseY + step)) {
                    blockedDown = 1;
                }

                if (blockedLeft == 0 && isBlocked(baseX - step, baseY)) {
                    blockedLeft = 1;
                }

                if (blockedRight == 0 && isBlocked(baseX + step, baseY)) {
                    blockedRight = 1;
                }

                if (blockedUp == 0 && hasPlayerUnitAt(baseX, baseY - step)) {
                    return new int[]{baseX, baseY - step};
                }

                if (blockedDown == 0 && hasPlayerUnitAt(baseX, baseY + step)) {
                    return new int[]{baseX, baseY + step};
                }

                if (blockedLeft == 0 && hasPlayerUnitAt(baseX - step, baseY)) {
                    return new int[]{baseX - step, baseY};
                }

                if (blockedRight == 0 && hasPlayerUnitAt(baseX + step, baseY)) {
                    return new int[]{baseX + step, baseY};
                }
            }
        }

        return null;
    }

    /**
     * 是否包含敌人id
     *
     * @param col 列
     * @param row 行
     */
    private final boolean hasPlayerUnitAt(int col, int row) {
        // Tiles outside the map report false instead of raising an index error.
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            BattleUnit battleUnit;
            return layers[2][col][row] != null && !(battleUnit = (BattleUnit) layers[2][col][row]).isComputerUnit();
        } else return false;
    }

    /**
     * 是否有单位
     *
     * @param col 列
     * @param row 行
     */
    private final boolean isOccupied(int col, int row) {
        // Counts units of either side; the selected unit is not in the grid, so its tile reads as
        // empty.
        return (col >= 0 && row >= 0 && col < mapCols && row < mapRows) && (layers[2][col][row] != null);
    }

    /**
     * Outside the map counts as blocked. Inside it, a tile blocks only through its decoration,
     * when that kind's tierStats entry 2 is -1; terrain is not considered.
     */
    final boolean isBlocked(int col, int row) {
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            if (layers[1][col][row] != null) {
                Decoration deco = (Decoration) layers[1][col][row];
                return GameData.tierStats[deco.kind][2] == -1;
            }
            return false;
        } else return true;
    }

    /**
     * New turn: rebuilds both queues from the units still on the map, ends holds older than
     * one turn, then picks which side starts.
     */
    private final void endTurn() {
        // Queues start empty and are rebuilt in grid order through the sorted enqueue methods.
        clearQueues();
        for (int col = 0; col < mapCols; ++col) {
            for (int row = 0; row < mapRows; ++row) {
                BattleUnit battleUnit;
                if (layers[2][col][row] != null) {
                    (battleUnit = (BattleUnit) layers[2][col][row]).reset();
                    if (battleUnit.isHeld) {
                        // Holds last one full turn. For example, a hold set on turn 2 is released
                        // at turn 4.
                        if (turn - battleUnit.heldSinceTurn > 1) {
                            Decoration deco;
                            if ((deco = GameScreen.getStage().getObjectAt(battleUnit.tileX, battleUnit.tileY)) != null) {
                                deco.dispose();
                            }
                            battleUnit.releaseHold();
                            battleUnit.setMotionByDirection(0);
                        } else {
                            // A held unit still within its hold is marked as acted instead of
                            // being released.
                            battleUnit.markActed();
                        }
                    }
                    if (!battleUnit.isDone()) {
                        if (battleUnit.isComputerUnit()) {
                            enqueueEnemy(battleUnit);
                        } else {
                            enqueueReady(battleUnit);
                        }
                    }
                }
            }
        }

        // checkPhaseEnd(false) tests the player side. If no player unit can act: with the computer
        // side also finished, the next rollover comes at once (status 5), otherwise the computer
        // phase starts. If a player unit can act, the player phase starts after the cursor moves
        // to the next unit.
        if (checkPhaseEnd(false)) {
            if (checkPhaseEnd(true)) {
                setStatus(5);
            } else {
                enemyPhase = true;
                setStatus(6);
            }
        } else {
            mapScene.moveToNextUnitOrAll();
            enemyPhase = false;
            setStatus(6);
        }
    }

    /**
     * True when no unit on the given side can still act and nothing is active. playerSide true checks
     * player units; playerSide false checks computer units.
     */
    private boolean isSideFinished(boolean playerSide) {
        // Anything active makes both sides count as not finished, so no phase change happens while
        // animations run.
        if (hasActive()) {
            return false;
        }
        // The selected unit is outside the grid, so it is checked on its own first.
        if ((selectedUnit != null) && (!selectedUnit.isComputerUnit() == playerSide) && !selectedUnit.isDone()) {
            return false;
        }
        for (int col = 0; col < mapCols; ++col) {
            for (int row = 0; row < mapRows; ++row) {
                if (layers[2][col][row] != null) {
                    BattleUnit battleUnit = (BattleUnit) layers[2][col][row];
                    if (playerSide == !battleUnit.isComputerUnit() && !battleUnit.isDone()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected final Decoration placeObject(int kind, int tileX, int tileY, int variant) {
        // Replaces any decoration already on that tile and returns the new one so the caller can
        // adjust it.
        Decoration deco = new Decoration((short) kind, variant);
        layers[1][tileX][tileY] = deco;
        return deco;
    }

    protected final void onUnitFinished(BattleUnit battleUnit) {
        // Only counts while the status matches the unit's side: 2 for a computer unit, 1 for a
        // player unit. Example: the last player unit finishes in status 1 while computer units can
        // still act, so enemyPhase is set and status 6 shows the banner.
        if (battleUnit.isComputerUnit()) {
            if (engineStatus == 2) {
                if (isSideFinished(false))
                    setStatus(5);
            }
        } else {
            if (engineStatus == 1) {
                if (isSideFinished(true)) {
                    if (isSideFinished(false))
                        setStatus(5);
                    else {
                        enemyPhase = true;
                        setStatus(6);
                    }
                }
            }
        }
        // Runs whatever happened above, so a win or loss takes over from the phase change just
        // made.
        checkLevelEnd();
    }

    private boolean checkPhaseEnd(boolean computerSide) {
        // computerSide true tests computer units and false tests player units. checkLevelEnd also
        // runs, and its result is ignored here.
        boolean result = false;
        if (computerSide) {
            if (isSideFinished(false))
                result = true;
        } else {
            if (isSideFinished(true))
                result = true;
        }
        checkLevelEnd();
        return result;
    }

    private final boolean checkLevelEnd() {
        // Nothing is decided while objects are active. Player defeat is tested before enemy
        // defeat, so when both rules hold the level is lost.
        if (hasActive()) {
            return false;
        } else if (playerDefeatRule.evaluate()) {
            showResult(false);
            return true;
        } else if (enemyDefeatRule.evaluate()) {
            beginVictory();
            return true;
        } else return false;
    }

    private void showResult(boolean win) {
        // Stores the outcome before setStatus(3), which uses isDefeat to choose the sound.
        isDefeat = !win;
        setStatus(3);
    }

    protected final void addOther(Enemy sprite, int kind) {
        // kind 0 takes the first free slot from 20 upward, kind 1 the first free slot from 0 and
        // records it at the sprite's tile, and any other kind the first free slot from 40. With no
        // free slot only a message is printed.
        addToActive(sprite);
        if (otherSprites == null) {
            otherSprites = new Enemy[60];
        }
        if (otherSlotMap == null) {
            // Every tile starts at -1, meaning no slotted sprite.
            otherSlotMap = new byte[mapCols][mapRows];
            for (int x = 0; x < mapCols; ++x) {
                for (int y = 0; y < mapRows; ++y) {
                    otherSlotMap[x][y] = -1;
                }
            }
        }
        for (int i = 0; i < otherSprites.length; ++i) {
            if (kind == 0) {
                if (i >= 20 && otherSprites[i] == null) {
                    otherSprites[i] = sprite;
                    return;
                }
            } else if (kind == 1) {
                if (otherSprites[i] == null) {
                    otherSprites[i] = sprite;
                    otherSlotMap[sprite.tileX()][sprite.tileY()] = (byte) i;
                    return;
                }
            } else {
                if (i >= 40 && otherSprites[i] == null) {
                    otherSprites[i] = sprite;
                    return;
                }
            }
        }

        System.out.println("addOther is Erro:others is full!");
    }

    private final void clearOthers() {
        otherSprites = null;
        otherSlotMap = null;
    }

    private void updateOthers() {
        // Dead sprites leave the active list, their tile entry and their slot; any others are
        // updated. An out-of-range tile index while clearing the map is ignored.
        int length = otherSprites.length;

        for (int i = 0; i < length; ++i) {
            if (otherSprites[i] != null) {
                if (otherSprites[i].dead) {
                    removeFromActive((Object) otherSprites[i]);
                    try {
                        otherSlotMap[otherSprites[i].getTargetX()][otherSprites[i].getTargetY()] = -1;
                    } catch (Exception ex) {
                    }
                    otherSprites[i] = null;
                } else {
                    otherSprites[i].update();
                }
            }
        }
    }

    private final void paintEffects(Graphics graphics) {
        // Slots 20 to 39 are drawn over the scene in statuses 1, 2, 4, 5 and 6.
        for (int i = 20; i < 40; i++) {
            if (otherSprites[i] != null) {
                otherSprites[i].draw(graphics);
            }
        }
    }

    private final void paintBackSprites(Graphics graphics) {
        // Slots 40 onwards are drawn before any decoration, so they appear beneath the map
        // content.
        if (otherSprites == null) {
            return;
        }
        int length = otherSprites.length;
        for (int i = 40; i < length; i++) {
            if (otherSprites[i] != null) {
                otherSprites[i].draw(graphics);
            }
        }
    }

    protected final void killUnitAt(int col, int row) {
        // Goes through getUnitAt, so the selected unit is found too; a null result does nothing.
        killUnit(getUnitAt(col, row), false);
    }

    protected final void destroyUnit(BattleUnit battleUnit) {
        // The hurt path may leave a decoration where the unit stood.
        killUnit(battleUnit, true);
    }

    private final void killUnit(BattleUnit battleUnit, boolean isHurt) {
        if (battleUnit == null) return;

        if (isHurt) {
            Decoration deco;
            // A unit whose stat 5 is 1 leaves a kind 12 decoration with variant 1, but only on a
            // tile that has no decoration.
            if (GameData.unitStats[battleUnit.type][5] == 1 && (deco =
                    (Decoration) GameScreen.getStage().layers[1][battleUnit.tileX][battleUnit.tileY]) == null)
                placeObject(12, battleUnit.tileX, battleUnit.tileY, 1);
        }

        battleUnit.dead = true;
        removeUnitObject(battleUnit);
        // pruneQueues takes out every queued unit that is dead or finished, not only this one.
        pruneQueues();//从队列中去除
        System.gc();
    }

    protected final void removeUnitObject(BattleUnit battleUnit) {
        // Clears layer 2 at the unit's own tile, drops it from the active list, and clears the
        // selection if it was selected.
        if (battleUnit == null) return;

        removeFromActive((Object) battleUnit);
        battleUnit.clearHold();
        if (battleUnit == selectedUnit) selectedUnit = null;
        layers[2][battleUnit.tileX][battleUnit.tileY] = null;
        System.gc();
    }

    protected final void addToActive(Object object) {
        // The list is created on first use. The selected unit is never added and an object already
        // listed is not added twice.
        if (activeObjects == null) activeObjects = new Vector();

        if (object != selectedUnit) {
            if (!activeObjects.contains(object)) activeObjects.addElement(object);
        }
    }

    private void clearActive() {
        activeObjects = null;
    }

    protected final void removeFromActive(Object object) {
        if (activeObjects != null) activeObjects.removeElement(object);
    }

    protected final boolean hasActive() {
        if (activeObjects == null) return false;
        // True while the list holds anything, or while the world reports it cannot proceed; with
        // no list at all it is false.
        if (activeObjects.size() > 0 || !GameCanvas.getWorld().canProceed()) {
            String name;
            int kind;
            // Debug output names each active object, adding the kind for decoration entries.
            if (GameScreen.debugFlag) {
                for (int i = 0; i < activeObjects.size(); i++) {
                    if ((name = activeObjects.elementAt(i).getClass().getName()).equals("x.Traps")) {
                        kind = ((Decoration) activeObjects.elementAt(i)).kind;
                        System.out.println(name + kind);
                    } else System.out.println(name);
                }
            }
            return true;
        } else return false;
    }

    public final BattleUnit getUnitAt(int col, int row) {
        BattleUnit battleUnit;
        // Bounds come from layer 2's own arrays. On an empty tile it returns the selected unit if
        // that unit stands there, so callers see it as if it were still on the grid.
        if (col < layers[2].length && col >= 0 && row < layers[2][col].length && row >= 0) {
            if ((battleUnit = (BattleUnit) layers[2][col][row]) != null) {
                return battleUnit;
            } else {
                return (selectedUnit == null || selectedUnit.tileX != col || selectedUnit.tileY != row) ? null :
                        selectedUnit;
            }
        } else return null;
    }

    public final boolean isOutOfBounds(int col, int row) {
        return !((col < mapCols) && (col >= 0)) || !((row < mapRows) && (row >= 0));
    }

    public final Decoration getObjectAt(int col, int row) {
        Decoration deco;
        return (col < layers[1].length && col >= 0 && row < layers[2][col].length && row >= 0) ? (deco =
                (Decoration) layers[1][col][row]) : null;
    }

    private static int[][] buildUnitSpriteTable() {
        // Per unit type, stat 5 of 0 gives 4 motions (8 ints) and 1 gives 8 motions (16 ints); any
        // other value makes the whole table null. Each motion is resolved through StateTable into
        // a group and variant stored side by side, for example [g0, v0, g1, v1, …].
        int[][] ranges = new int[19][];

        StateTable table = new StateTable();
        BattleUnit unit = new BattleUnit();

        for (int i = 0; i < ranges.length; i++) {
            int index = i;
            if (GameData.unitStats[index][5] == 0) {
                ranges[i] = new int[8];
            } else if (GameData.unitStats[index][5] == 1) {
                ranges[i] = new int[16];
            } else return null;
            unit.type = i;
            for (int part = 0; part < ranges[i].length / 2; part++) {
                unit.motion = part;
                table.resolve(2, unit);
                ranges[i][part * 2] = table.group;
                ranges[i][part * 2 + 1] = table.variant;
            }
        }
        return ranges;
    }

    private static int[][] buildDecoSpriteTable() {
        // One pair per decoration kind, 26 kinds, resolved with sub 0; kind 4 is resolved again
        // with sub 3 and that result replaces its pair.
        int[][] costs = new int[26][2];
        StateTable table = new StateTable();
        Decoration deco = new Decoration();
        for (int i = 0; i < costs.length; ++i) {
            deco.kind = i;
            deco.sub = 0;
            table.resolve(1, deco);
            costs[i][0] = table.group;
            costs[i][1] = table.variant;
            if (deco.kind == 4) {
                deco.sub = 3;
                table.resolve(1, deco);
                costs[i][0] = table.group;
                costs[i][1] = table.variant;
            }
        }

        return costs;
    }

    public final boolean isOutsideMap(int col, int row) {
        return isOutOfBounds(col, row);
    }

    private final void paintMapScene(Graphics graphics, int layer) {
        // mapScene draws only in statuses 1, 2 and 9; paint calls this in other statuses too and
        // nothing is drawn there.
        switch (engineStatus) {
            case 1:
            case 2:
            case 9:
                mapScene.renderLayer(graphics, layer);
                break;
            default:
                break;
        }
    }

    private final void paintResult(Graphics graphics) {
        // The y position steps through posY and then stays on the last entry. Example: viewHeight
        // 320 gives 0, 161, 159, 161, a small bounce to the middle.
        int height = this.viewHeight;
        int[] posY = {0, (height >> 1) + 1, (height >> 1) - 1, (height >> 1) + 1};
        int step = Math.min(animStep, posY.length - 1);
        if (isDefeat) {
            MenuPanel.drawSprite(graphics, MenuPanel.sprites[31], GameCanvas.getWorld().width >> 1, posY[step], 0);
        } else {
            MenuPanel.drawSprite(graphics, MenuPanel.sprites[30], GameCanvas.getWorld().width >> 1, posY[step], 0);
        }
        String text;
        if (isDefeat) {
            text = GameData.labels[GameData.defeatText];
        } else {
            text = GameData.labels[GameData.victoryText];
        }
        MenuItem.drawCentered(graphics, 91, text, GameCanvas.getWorld().width >> 1, posY[step]);
        // True only at the first frame (animStep 0), so the scroll reset happens once per result
        // screen.
        if (animStep < posY.length - 1 && animStep <= 0) {
            MenuPanel.sprites[31].setScroll(-1);
        }
        animStep++;
    }

    public static final void markResource(int index) {
        // Indices already unlocked or beyond the frame table are ignored; any other index is
        // unlocked and sprites are reloaded at once.
        if (GameScreen.unlocked[index]) {
            return;
        }
        if (index >= SpriteBank.getInstance().getFrameTable().length) {
            return;
        }
        GameScreen.unlock(index);
        SpriteBank.getInstance().reloadSprites();
    }

    public static final boolean contains(int[] ids, int value) {
        // Linear search from the end; an empty array gives false.
        for (int i = ids.length - 1; i >= 0; i--) {
            if (value == ids[i]) {
                return true;
            }
        }
        return false;
    }

    private final void advanceLevel(int status) {
        // Called when the opening (0) or closing (7) text is done. Level 60's opening releases
        // resources and starts the intro, and other levels go on to the briefing; startLevel runs
        // in both cases.
        switch (status) {
            case 0:
                if (levelIndex == 60) {
                    releaseResources();
                    GameCanvas.getWorld().startIntro();
                } else {
                    setStatus(8);
                }
                GameCanvas.getWorld().startLevel();
                return;
            case 7: {
                boolean lastInWorld = false;
                for (int i = 0; i < GameData.breakLists[worldIndex].length; i++) {
                    // The level ends its world when its index is one less than an entry of the
                    // break list; for example, an entry 10 matches levelIndex 9.
                    if (GameData.breakLists[worldIndex][i] - 1 == levelIndex) {
                        lastInWorld = true;
                        break;
                    }
                }
                messageBox = null;
                releaseResources();
                if (lastInWorld) {
                    GameCanvas.getWorld().startIntro();
                    return;
                }
                GameCanvas.getWorld().goToLevel(levelIndex + 1);
                break;
            }
            default:
                break;
        }
    }

    private final void enqueueEnemy(BattleUnit battleUnit) {
        // Insertion sort on stat 6 in ascending order. A unit equal to one already queued goes
        // after it, so ties keep grid order. Example: queued 3, 5 and a new 5 gives 3, 5, new 5.
        if (enemyQueue == null) {
            enemyQueue = new Vector();
        }
        if (enemyQueue.size() <= 0) {
            enemyQueue.addElement(battleUnit);
            return;
        }
        for (int i = 0; i < enemyQueue.size(); i++) {
            BattleUnit other = (BattleUnit) enemyQueue.elementAt(i);
            if (battleUnit.getStat(6) < other.getStat(6)) {
                enemyQueue.insertElementAt(battleUnit, i);
                return;
            }
        }
        enemyQueue.addElement(battleUnit);
    }

    private final void enqueueReady(BattleUnit battleUnit) {
        // Same ordering as enqueueEnemy, applied to player units.
        if (readyQueue == null) {
            readyQueue = new Vector();
        }
        if (readyQueue.size() <= 0) {
            readyQueue.addElement(battleUnit);
            return;
        }
        for (int i = 0; i < readyQueue.size(); i++) {
            BattleUnit other = (BattleUnit) readyQueue.elementAt(i);
            if (battleUnit.getStat(6) < other.getStat(6)) {
                readyQueue.insertElementAt(battleUnit, i);
                return;
            }
        }
        readyQueue.addElement(battleUnit);
    }

    private final void clearQueues() {
        // endTurn calls this first, so each turn's queues hold only units rebuilt for that turn.
        readyQueue = null;
        enemyQueue = null;
        System.gc();
    }

    /**
     * If the type's resources are not loaded yet, they are marked and loaded now. Restored state
     * is applied only to player units.
     */
    protected final void createUnit(int type, int tileX, int tileY) {
        // loadedFlags is indexed by type, so type must be below 19. Loading here reloads sprites
        // mid-level.
        if (!loadedFlags[type]) {
            System.out.println("Loading resource during createUnit()");
            markUnit(type);
        }
        BattleUnit battleUnit;
        (battleUnit = new BattleUnit()).type = type;
        // Units made at run time start in motion 1; any unit already on that tile is replaced.
        battleUnit.setMotion(1);
        battleUnit.spawn(tileX, tileY);
        if (!battleUnit.isComputerUnit()) {
            restoreUnitState(battleUnit);
        }
        layers[2][tileX][tileY] = battleUnit;
    }

    private static void restoreUnitState(BattleUnit battleUnit) {
        // Learned data is reset first, so a non-special type ends up with reset data. The stored
        // Vector and byte array are assigned as they are, so the unit and the saved slot share the
        // same objects.
        battleUnit.resetLearned();
        if (savedLearnedIds == null) {
            return;
        }
        for (int i = 0; i < specialUnitIds.length; i++) {
            if (battleUnit.type == specialUnitIds[i]) {
                if (savedLearnedIds[i] != null) {
                    battleUnit.learnedIds = (Vector) savedLearnedIds[i];
                }
                if (savedCounters[i] != null) {
                    battleUnit.counters = (byte[]) savedCounters[i];
                }
            }
        }
    }

    private static void saveUnitState(BattleUnit battleUnit) {
        // Stores references, not copies, for the first matching special type; the arrays are
        // created again if resetSavedData left them null.
        for (int i = 0; i < specialUnitIds.length; i++) {
            if (battleUnit.type == specialUnitIds[i]) {
                if (savedLearnedIds == null) {
                    savedLearnedIds = new Object[specialUnitIds.length];
                }
                savedLearnedIds[i] = battleUnit.learnedIds;
                if (savedCounters == null) {
                    savedCounters = new Object[specialUnitIds.length];
                }
                savedCounters[i] = battleUnit.counters;
                return;
            }
        }
    }

    private final void openFirstMessage() {
        if (levelMessages != null && levelMessages.length >= 1 && levelMessages[0] != null && !levelMessages[0].equals("NULL")) {
            // The + runs before <<, so the height is the sum doubled; for example, 12 + 8 + 6 = 26
            // gives 52. The box sits at the bottom above the bottom padding.
            int boxHeight = GameCanvas.getWorld().lineHeight + MenuPanel.sprites[42].height + MenuPanel.sprites[84].height << 1;
            int boxY = GameCanvas.getWorld().height - boxHeight - MenuPanel.getBottomPadding();
            messageBox = new DialogBox(levelMessages[0], 2, 0, boxY, GameCanvas.getWorld().width, boxHeight);
            if (levelIndex == 60) {
                messageBox.initArrows(false);
            }
            // Without save mode (level select), the box is closed and the level moves on straight
            // away.
            if (skipMessage()) {
                advanceLevel(0);
            }
            return;
        }
        advanceLevel(0);
    }

    private final void openSecondMessage() {
        // Same box as the opening text, used for the closing text; with no text the level moves on
        // through advanceLevel(7).
        if (levelMessages != null && levelMessages.length > 1 && levelMessages[1] != null && !levelMessages[1].equals("NULL")) {
            int boxHeight = GameCanvas.getWorld().lineHeight + MenuPanel.sprites[42].height + MenuPanel.sprites[84].height << 1;
            int boxY = GameCanvas.getWorld().height - boxHeight - MenuPanel.getBottomPadding();
            messageBox = new DialogBox(levelMessages[1], 2, 0, boxY, GameCanvas.getWorld().width, boxHeight);
            if (skipMessage()) {
                advanceLevel(7);
            }
            return;
        }
        advanceLevel(7);
    }

    private final void openThirdMessage() {
        // The briefing fills the height between top and bottom padding, with a title built from
        // the two label texts around levelIndex + 1. With no briefing it goes straight to the menu
        // screen, returning to status 5.
        if (levelMessages != null && levelMessages.length > 2 && levelMessages[2] != null && !levelMessages[2].equals("NULL")) {
            int boxHeight = viewHeight - MenuPanel.getTopPadding() - MenuPanel.getBottomPadding();
            int boxY = MenuPanel.getTopPadding();
            int width = this.viewWidth;
            String title = GameData.labels[GameData.levelPrefixText] + " " + (levelIndex + 1) + " "
                    + GameData.labels[GameData.levelSuffixText];
            messageBox = new DialogBox(levelMessages[2], -1, 0, boxY, width, boxHeight, title);
            messageBox.startPanelScroll((byte) 1);
            return;
        }
        nextState = 5;
        setStatus(9);
    }

    private final void paintTitle(Graphics graphics) {
        String text;
        if (enemyPhase) {
            text = GameData.labels[GameData.enemyPhaseText];
        } else {
            text = GameData.labels[GameData.playerPhaseText];
        }
        // Width is the text plus 20 pixels; the shifts apply after the subtraction, so the bar is
        // centred on the screen.
        int boxWidth = BitmapFont.textWidth(text) + 20;
        int boxHeight = GameCanvas.getWorld().lineHeight + 6;
        MenuPanel.drawTitleBar(graphics, text, GameCanvas.getWorld().width - boxWidth >> 1,
                GameCanvas.getWorld().height - boxHeight >> 1, boxWidth);
    }

    private final void paintHud(Graphics graphics) {
        graphics.setColor(16776960);
        // The shift applies to the difference, so the text is centred in the top padding.
        int textY = MenuPanel.getTopPadding() - GameCanvas.getWorld().lineHeight >> 1;
        if (selectedUnit != null) {
            BitmapFont.drawText(graphics, GameData.nameTable[selectedUnit.type][0], 5, textY, 0, -1);
        }
        // Shows the turn counting from 1, and 1 before the first rollover.
        int turnNumber = turn + 1;
        if (turn < 0) {
            turnNumber = 1;
        }
        BitmapFont.drawText(graphics, GameData.labels[GameData.turnText] + " " + turnNumber, viewWidth - 5, textY, 24, -1);
    }

    private final void showLevelInfo() {
        // Other statuses reach this with a nextState other than 5 and do not take the shortcut
        // below.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
        }
        // Only for the level opening: if buildUnitMenu(false) returns true, the screen is skipped and
        // the turn rollover starts at once.
        if (nextState == 5 && menuScreen.buildUnitMenu(false)) {
            setStatus(nextState);
        }
    }

    protected final boolean checkTrap(int id) {
        // When buildKindMenu returns false, the menu screen opens and returns to status 1, and
        // true is reported; otherwise nothing changes.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
        }
        if (!menuScreen.buildKindMenu(id)) {
            nextState = 1;
            setStatus(9);
            return true;
        }
        return false;
    }

    private boolean showUnitInfo(BattleUnit battleUnit) {
        // Same pattern: a false build result means there is a menu to show first.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
        }
        if (!menuScreen.buildUnitInfo(battleUnit)) {
            nextState = 1;
            setStatus(9);
            return true;
        }
        return false;
    }

    protected final boolean showMenuTip(boolean forItemMenu) {
        // The forItemMenu argument picks tip 0 or tip 1 for the menu text.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
        }
        // Tips need at least 3 entries: 0 for the item menu, 1 for the learned list, 2 for the grid hint.
        if (tipTexts != null && tipTexts.length >= 3) {
            if (!menuScreen.buildTextMenu(forItemMenu, forItemMenu ? tipTexts[0] : tipTexts[1])) {
                nextState = 1;
                setStatus(9);
                return true;
            }
            return false;
        }
        return false;
    }

    private final boolean checkHint() {
        // The grid hint shows only while seenFlags[0] is false and tips exist; every other path
        // goes straight to status 1.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
        }
        if (!MenuScreen.seenFlags[0] && tipTexts != null) {
            String[] texts;
            if ((texts = tipTexts) != null && texts[0] != null) {
                if (!menuScreen.buildItemMenu(0, texts[2])) {
                    nextState = 1;
                    setStatus(9);
                    return true;
                }
                setStatus(1);
                return false;
            }
            setStatus(1);
            return false;
        }
        setStatus(1);
        return false;
    }

    protected final void setOverlay(int first, int second, int third) {
        // Integer.MIN_VALUE leaves a slot unchanged; other values are cast to byte.
        if (overlayState == null) {
            overlayState = new byte[3];
        }
        if (first != Integer.MIN_VALUE) {
            overlayState[0] = (byte) first;
        }
        if (second != Integer.MIN_VALUE) {
            overlayState[1] = (byte) second;
        }
        if (third != Integer.MIN_VALUE) {
            overlayState[2] = (byte) third;
        }
    }

    public static final void markUnit(int type) {
        // Unlocks the type's sprite set and reloads at once.
        markAll(GameData.unitSpriteIds[type]);
    }

    static void markAll(int[] ids) {
        // Unlocks each id, then reloads once.
        for (int i = ids.length - 1; i >= 0; i--) {
            GameScreen.unlock(ids[i]);
        }
        SpriteBank.getInstance().reloadSprites();
    }

    private static void markAllQuiet(int[] ids) {
        // Unlocks without reloading; the caller reloads once after a batch.
        for (int i = ids.length - 1; i >= 0; i--) {
            GameScreen.unlock(ids[i]);
        }
    }

    public static final void lockAll(int[] ids) {
        // Locks each id and does not reload.
        for (int i = 0; i < ids.length; i++) {
            GameScreen.lock(ids[i]);
        }
    }

    private static void lockAllExcept(int[] ids) {
        // With null every resource index is locked; otherwise indices in ids are left as they are.
        boolean filter = true;
        if (ids == null) {
            filter = false;
        }
        int length = SpriteBank.getInstance().getFrameTable().length;
        for (int i = 0; i < length; i++) {
            if (!filter || !contains(ids, i)) {
                GameScreen.lock(i);
            }
        }
    }

    /**
     * Text 66 holds the tips, loaded once. Levels past 59, or levels with fewer than 5
     * strings, get the default rules.
     */
    private final void loadLevelText() {
        // Levels 60 and above always use the default rules, even when they have five texts.
        if (tipTexts == null) {
            tipTexts = SpriteBank.getInstance().getTexts(66);
        }
        levelMessages = SpriteBank.getInstance().getTexts(levelIndex);
        if (levelMessages != null && levelMessages.length > 4 && levelIndex <= 59) {
            enemyDefeatRule = new RuleSet(levelMessages[3]);
            playerDefeatRule = new RuleSet(levelMessages[4]);
            return;
        }
        enemyDefeatRule = new RuleSet("[D(E)]");
        playerDefeatRule = new RuleSet("[D(O)]");
    }

    private final void loadLevelData() {
        // Text and object requests come before the one reloadSprites call, and every read (tables,
        // level texts, map layers) comes after it.
        if (GameData.descTable == null) {
            GameData.requestDescTexts();
        }
        if (GameData.nameTable == null) {
            GameData.requestNameTexts();
        }
        if (tipTexts == null) {
            SpriteBank.getInstance().requestText(66);
        }
        SpriteBank.getInstance().requestText(levelIndex);
        SpriteBank.getInstance().requestObject(levelIndex);
        SpriteBank.getInstance().reloadSprites();
        if (GameData.descTable == null) {
            GameData.descTable = GameData.buildDescTable();
        }
        if (GameData.nameTable == null) {
            GameData.nameTable = GameData.buildNameTable();
        }
        loadLevelText();
        setupMap();
    }

    private final void setupMap() {
        // Fills the map geometry from the level's layers; the visible tile counts and unit id list
        // depend on the values set here.
        layers = SpriteBank.getInstance().getObject(levelIndex);
        viewWidth = GameCanvas.getWorld().width;
        viewHeight = GameCanvas.getWorld().height;
        mapCols = layers[0].length;
        mapRows = layers[0][0].length;
        leftMargin = GameCanvas.sideOffset / 2;
        topMargin = 21;
        viewportWidth = viewWidth;
        mapAreaHeight = viewHeight - 21 - 23;
        mapPixelWidth = layers[0].length * 16;
        mapPixelHeight = layers[0][0].length * 16;
        // A map shorter than the view is centred vertically. Example: viewHeight 320 and a 10-row
        // map (160 pixels) give (320 - 160) >> 1 = 80, which is more than 21, so topMargin becomes
        // 80.
        if (viewHeight - mapPixelHeight >> 1 > topMargin) {
            topMargin = viewHeight - mapPixelHeight >> 1;
        }
        tileOffsetX = visibleCols(viewportWidth);
        tileOffsetY = visibleRows(mapAreaHeight);
        activeUnitIds = collectUnitIds();
    }

    private final int[] collectUnitIds() {
        // The first pass counts and the second fills, so the array is sized exactly; stage extras
        // go at the end.
        int[] extras;
        boolean hasExtras = (extras = getStageExtras()) != null;
        int count = 0;
        if (hasExtras) {
            count = extras.length;
        }
        for (int col = 0; col < mapCols; col++) {
            for (int row = 0; row < mapRows; row++) {
                BattleUnit battleUnit;
                if ((battleUnit = (BattleUnit) layers[2][col][row]) != null) {
                    count++;
                }
            }
        }
        int[] ids = new int[count];
        int index = 0;
        for (int col = 0; col < mapCols; col++) {
            for (int row = 0; row < mapRows; row++) {
                BattleUnit battleUnit;
                if ((battleUnit = (BattleUnit) layers[2][col][row]) != null) {
                    ids[index++] = battleUnit.type;
                }
            }
        }
        if (hasExtras) {
            System.arraycopy(extras, 0, ids, index, extras.length);
        }
        return ids;
    }

    private final void clearTile(int index) {
        // Leaves index 1, index 23, the low set, every unit sprite set and, judged by the first
        // active unit's stat 5, the pair set (stat 0) or the high set as they are; any other index
        // is unlocked.
        if (index == 1) {
            return;
        }
        if (contains(new int[]{23}, index)) {
            return;
        }
        if (contains(GameData.lowIds, index)) {
            return;
        }
        for (int i = GameData.unitSpriteIds.length - 1; i >= 0; i--) {
            if (contains(GameData.unitSpriteIds[i], index)) {
                return;
            }
        }
        if (activeUnitIds != null && activeUnitIds.length > 0) {
            int unitType = activeUnitIds[0];
            if (GameData.unitStats[unitType][5] == 0) {
                if (contains(GameData.pairIds, index)) {
                    return;
                }
            } else if (contains(GameData.highIds, index)) {
                return;
            }
        }
        GameScreen.unlock(index);
    }

    protected static void releaseResources() {
        // Locks the low set, every unit sprite set, the pair and high sets, and indices 23 and 31;
        // other indices are not touched.
        int length = SpriteBank.getInstance().getFrameTable().length;
        for (int i = 0; i < length; i++) {
            if (contains(GameData.lowIds, i)) {
                GameScreen.lock(i);
            } else {
                for (int j = GameData.unitSpriteIds.length - 1; j >= 0; j--) {
                    if (contains(GameData.unitSpriteIds[j], i)) {
                        GameScreen.lock(i);
                    }
                }
                if (contains(GameData.pairIds, i)) {
                    GameScreen.lock(i);
                } else if (contains(GameData.highIds, i)) {
                    GameScreen.lock(i);
                } else if (contains(new int[]{23, 31}, i)) {
                    GameScreen.lock(i);
                }
            }
        }
    }

    protected final void addPending(BattleUnit battleUnit) {
        // Created here if load step 0 has not run yet.
        if (pendingUnits == null) {
            pendingUnits = new Vector();
        }
        pendingUnits.addElement(battleUnit);
    }

    private final void pruneQueues() {
        // Walks backwards so removing an element does not shift any not yet visited.
        if (readyQueue != null) {
            for (int i = readyQueue.size() - 1; i >= 0; i--) {
                BattleUnit battleUnit;
                if ((battleUnit = (BattleUnit) readyQueue.elementAt(i)).dead || battleUnit.finished) {
                    readyQueue.removeElementAt(i);
                }
            }
        }
        if (enemyQueue != null) {
            for (int i = enemyQueue.size() - 1; i >= 0; i--) {
                BattleUnit battleUnit;
                if ((battleUnit = (BattleUnit) enemyQueue.elementAt(i)).dead || battleUnit.finished) {
                    enemyQueue.removeElementAt(i);
                }
            }
        }
    }

    private final boolean hasReadyEnemies() {
        // True when any queued computer unit is not yet done.
        for (int i = enemyQueue.size() - 1; i >= 0; i--) {
            BattleUnit battleUnit;
            if (!(battleUnit = (BattleUnit) enemyQueue.elementAt(i)).isDone()) {
                return true;
            }
        }
        return false;
    }

    private final boolean skipMessage() {
        // In save mode the box waits for input. Without it the box's script runs at once and true
        // tells the caller to move on.
        if (GameCanvas.getWorld().saveMode) {
            return false;
        }
        messageBox.runScript();
        return true;
    }

    /**
     * Waits 10 frames. After that, in save mode, a loss goes to state 5 and a win saves and
     * shows the closing text; if not, it goes to state 7. This runs every frame from then on.
     */
    private final void advanceResult() {
        // animStep is never advanced here; paintResult raises it each frame.
        if (animStep >= 10) {
            if (GameCanvas.getWorld().saveMode) {
                if (isDefeat) {
                    GameCanvas.getWorld().setState(5);
                } else {
                    saveProgress();
                    setStatus(7);
                }
            } else {
                GameCanvas.getWorld().setState(7);
            }
        }
        GameCanvas.getWorld().clearKeys();
    }

    private final void checkMessageDone() {
        // Short-circuit order: stepCommand, then nextCommand, then nextPage(1); the level moves on
        // only when all three return true in the same frame.
        if (messageBox.stepCommand() && messageBox.nextCommand() && messageBox.nextPage(1)) {
            advanceLevel(engineStatus);
        }
    }

    /**
     * Free means on the map, with no unit, no decoration, and terrain that is missing or free.
     */
    protected final boolean isTileFree(int col, int row) {
        // Terrain that is missing (null) counts as free.
        if (isOutOfBounds(col, row)) return false;

        Object unitObject;
        if ((unitObject = layers[2][col][row]) != null) return false;

        Object decoObject;
        if ((decoObject = layers[1][col][row]) != null) return false;

        MoveState moveState;
        if ((moveState = (MoveState) layers[0][col][row]) != null && !moveState.isFree()) return false;

        return true;
    }

    protected final void toggleGrid() {
        // Turning the grid on may open the first-time grid hint.
        gridVisible = !gridVisible;
        if (gridVisible) checkHint();
    }

    protected static final void resetSavedData() {
        // Leaves fresh empty arrays, so the next restoreUnitState finds nothing saved.
        savedCounters = null;
        savedLearnedIds = null;
        System.gc();
        savedCounters = new Object[LevelEngine.specialUnitIds.length];
        savedLearnedIds = new Object[LevelEngine.specialUnitIds.length];
        skillPoints = 0;
    }

    private final void beginVictory() {
        // Every player unit with stat 5 of 0, the selected one included through getUnitAt, starts
        // its victory pose. If any did, a countdown runs in status 10; otherwise the result shows
        // at once.
        animStep = 0;

        int ready = 0;
        int acted = 0;

        Object[][] grid = layers[2];
        for (int x = 0; x < grid.length; ++x) {
            for (int y = 0; y < grid[x].length; ++y) {
                BattleUnit battleUnit;

                if ((battleUnit = getUnitAt(x, y)) != null && !battleUnit.isComputerUnit()) {
                    if (battleUnit.getStat(5) == 0) {
                        acted = 1;
                        ready = 1;

                        battleUnit.startVictoryPose();
                    }
                }
            }
        }

        if (ready != 0 && acted != 0) {
            setStatus(10);
        } else {
            showResult(true);
        }

    }

    // 倒计时动画更新
    private final void updateVictoryCountdown() {
        // Example: animStep is 0 after beginVictory; the 20th update makes it 20, and showResult
        // then resets it to 0 for the result screen. Player units go back to motion 1.
        if (++animStep < 20) return;

        showResult(true);
        Object[][] grid = layers[2];
        for (int x = 0; x < grid.length; ++x) {
            for (int y = 0; y < grid[x].length; ++y) {
                BattleUnit battleUnit;
                if ((battleUnit = getUnitAt(x, y)) != null && !battleUnit.isComputerUnit()) {
                    battleUnit.setMotion(1);
                }
            }
        }
    }

    private static void clearSavedCounters() {
        // Entry 18 of each saved counter array is set to 0. The arrays are shared with the units
        // that stored them, so those units see the change too.
        if (savedCounters == null) return;

        for (int i = 0; i < specialUnitIds.length; i++) {
            if (savedCounters[i] != null) {
                byte[] bytes;
                (bytes = (byte[]) savedCounters[i])[18] = 0;

            }
        }
    }

    protected final boolean fitsVertically() {
        // True when the map plus both bands fits with at least 16 pixels to spare. Example: with
        // viewHeight 320 a map up to 260 pixels high fits.
        return mapPixelHeight + 23 + 21 <= viewHeight && viewHeight - mapPixelHeight - 23 - 21 >= 16;
    }

    private static int[] getStageExtras() {
        // Finds the row whose first entry equals levelIndex + 1 and returns a copy of the rest; no
        // match gives null.
        int[][] extras = GameData.stageSlots;
        int found = -1;
        for (int i = 0; i < extras.length; i++) {
            if (extras[i][0] == levelIndex + 1) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            int[] ids = new int[extras[found].length - 1];
            System.arraycopy(extras[found], 1, ids, 0, ids.length);
            return ids;
        } else return null;
    }

    protected final boolean isInteractive() {
        // False only on the result screen and during the closing text.
        return engineStatus != 3 && engineStatus != 7;
    }

    private final void saveProgress() {
        // Saves the special units in the grid and the selected unit; a later unit of the same type
        // overwrites the earlier one. Entry 18 of the counters is cleared before the game is saved
        // under levelIndex + 1.
        for (int x = 0; x < layers[2].length; x++) {
            for (int y = 0; y < layers[2][x].length; y++) {
                if (layers[2][x][y] != null) saveUnitState((BattleUnit) layers[2][x][y]);
            }
        }

        if (selectedUnit != null) saveUnitState(selectedUnit);
        clearSavedCounters();
        GameCanvas.getWorld().saveGame((byte) (levelIndex + 1));
    }

    protected final void setDrawBackground(boolean enabled) {
        // When false, paint skips the map and only the bands and status layers are drawn.
        drawBackground = enabled;
    }

    protected final void setEnvironmentFlag(int col, int row, boolean lock) {
        // The neighbour is picked from the decoration's direction: 0 the row below, 1 the row
        // above, 2 the column to the right, 3 the column to the left; any other direction uses the
        // decoration's own tile. A neighbour off the map is left alone; otherwise its terrain's
        // locked flag is set to lock.
        int nx = col;
        int ny = row;

        Decoration deco;
        if ((deco = getObjectAt(col, row)) == null) return;

        switch (deco.direction) {
            case 0:
                ny++;
                break;
            case 1:
                ny--;
                break;
            case 2:
                nx++;
                break;
            case 3:
                nx--;
                break;
        }
        if (isOutOfBounds(nx, ny)) return;

        MoveState moveState;
        (moveState = (MoveState) layers[0][nx][ny]).locked = lock;
    }

}
