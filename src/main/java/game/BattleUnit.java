/*
 * Runs one unit on a tile battle board as a state machine keyed by the motion code. Each tick,
 * update() dispatches on motion to the walking, skill, hurt, death and exit handlers, and paint()
 * draws the matching sprite, an HP bar and rising damage text. setMotion is the single place
 * motion changes: it derives facing from the code, rewinds the frame and step counters, and picks
 * a walk overlay. Walking moves 4 pixels per tick and commits the tile with setTile after four
 * steps. Computer turns go through updateAi, which either fires a skill or follows the stage path
 * finder, spending movesLeft until tryPlace or placeSummons ends the turn.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends GameData {

    /**
     * Row index into GameData.unitStats. Column 0 is max hp, 1 speed, 2 range, 3 skill code (-1
     * means none), 4 path finder mode, and 5 movement class (0 orthogonal only, 1 also diagonal).
     */
    public int type;
    /**
     * Codes 0–7 stand, 8–15 walk, 16–23 use a skill, each in facing order 0–7. 31–38 are the
     * fourth row of setMotionByDirection. 39 is the goal or victory motion, 40 dying, and 99–106
     * the step-on and end-of-action wait states.
     */
    public int motion;
    /**
     * 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right, with up
     * meaning decreasing tile y.
     */
    public int direction;
    protected boolean showHpBar;
    /**
     * Kept at or above 0 by takeDamage; the HP bar divides it by the max hp in unitStats column 0.
     */
    private  short hp;
    /**
     * Type ids that isComputerUnit, isComputerOrSpecial and isComputerType treat as computer-side.
     */
    private static final int[] computerTypes = new int[]{1, 2, 3, 5, 6, 10, 11, 12, 13};

    /**
     * Set to -1 by setMotion so the first advanceFrame call shows frame 0.
     */
    protected int frame;
    protected int tileX;
    protected int tileY;

    /**
     * Vertical offset read from the sprite bounds at spawn; drawHpBar uses it to place the bar
     * above the sprite.
     */
    private  int spriteOffset;
    protected int pixelX;
    protected int pixelY;
    protected boolean dead;
    protected boolean finished;
    protected Vector learnedIds = new Vector();
    /**
     * One byte per GameData.rowFlags row; index 18 serves as the skill charge used by
     * rechargeSkill, spendSkillCharge and drawStatus.
     */
    protected byte[] counters = new byte[GameData.rowFlags.length];
    private boolean acted;
    public int speed;
    /**
     * Moves remaining this turn. countdownMove lowers it and ends the turn at 0.
     */
    private int movesLeft;
    /**
     * Shared tick counter. It counts walk steps inside a tile, wait ticks in motions 102 and 105,
     * and damage text rise. setMotion resets it.
     */
    private int stepCount =0;
    /**
     * Stage turn number recorded by holdBy.
     */
    protected int heldSinceTurn;
    protected boolean isHeld;
    protected  Enemy holdEffect;
    /**
     * Object kind placed by skill mode 1, taken from rowFlags[itemId][0]; -1 while skillMode is 0.
     */
    protected int itemKind = -1;
    protected int skillMode;
    /**
     * Flat x,y pairs returned by findTargets for skill code -7, appended by collectSkillTargets.
     */
    private int[] targetTiles;
    /**
     * Tile used by summonAt, filled by tryUseSkillTarget or setTargetPos.
     */
    protected int[] targetPos;
    /**
     * reset seeds it with 0..79 (nextInt % 80 lies in -79..79 before abs). Motions 31–38 use it to
     * advance the animation every second tick.
     */
    private int waitTimer;
    public static final Random random = new Random();
    private boolean visible;
    /**
     * Counts blinkAndDie calls; the unit is removed once it reaches 7.
     */
    private int dyingTicks;
    private boolean victoryPose;
    /**
     * -1 at turn start, 0 once the skill check failed and pathing began, 1 after a skill was
     * started; any other value makes updateAi do nothing.
     */
    private byte aiState;
    /**
     * Drawn behind the unit in motions 31–38. For movement class 1 units, its wrap ends that
     * motion.
     */
    private MenuItem effectSprite;
    /**
     * Overlay chosen by setMotion (sprites[128] for 8–10, sprites[129] for 11, otherwise null),
     * painted only for movement class 0.
     */
    private  MenuItem walkSprite;
    /**
     * Holds value, x and y. drawDamageText lifts it 3 px per stepCount tick, and tickDamageText
     * clears it after 5 ticks.
     */
    private int[] damageText;

    /**
     * speed is still 0 here, so movesLeft stays 0 until reset copies the real speed after spawn.
     */
    public BattleUnit() {
        this.movesLeft = this.speed;
        this.frame = -1;
        this.heldSinceTurn = 0;
        this.acted = false;
        this.isHeld = false;
        this.dead = false;
        this.showHpBar = true;
    }

    /**
     * type must already be set, because hp, speed and the sprite offset all come from that type's
     * stats row; setTile also recenters the camera on the unit.
     */
    protected final void spawn(int tx, int ty) {
        this.setTile(tx, ty);
        this.hp = GameData.unitStats[this.type][0];
        this.speed = GameData.unitStats[this.type][1];
        this.visible = true;
        this.finished = false;
        this.spriteOffset = SpriteBank.getInstance().boundsValue(2, this, 0, 1);
    }

    /**
     * Prepares a new turn. setDirection keeps the current motion as facing only when it is a
     * standing code below 8. aiState -1 makes the next updateAi try a skill before pathing.
     */
    protected final void reset() {
        this.movesLeft = this.speed;
        this.acted = false;
        this.waitTimer = (byte)Math.abs(random.nextInt() % 80);
        this.setDirection(this.motion);
        this.aiState = -1;
    }

    protected final void paint(Graphics graphics) {
        if (this.visible && !this.dead) {
            // Converts world pixels to screen pixels by subtracting the stage camera.
            int screenX = this.pixelX - GameScreen.getStage().cameraX;
            int screenY = this.pixelY - GameScreen.getStage().cameraY;
            switch(this.motion) {
                default:
                    LevelEngine.drawSprite(graphics, 2, this, this.frame, screenX, screenY);
                    this.drawHpBar(graphics);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    LevelEngine.drawSprite(graphics, 2, this, this.frame, screenX, screenY);
                    // The walk overlay is painted only for movement class 0 units.
                    if (this.getStat(5) == 0 && this.walkSprite != null) {
                        this.walkSprite.paintAligned(graphics, this.frame, screenX, screenY);
                    }

                    this.drawHpBar(graphics);
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    if (this.effectSprite != null) {
                        this.effectSprite.paint(graphics, screenX, screenY);
                    }

                    LevelEngine.drawSprite(graphics, 2, this, this.frame, screenX, screenY);
                    this.drawHpBar(graphics);
                    break;
                case 39:
                    // In the goal motion, computer units other than type 10 are not drawn.
                    if (this.isComputerUnit() && this.type != 10) {
                        break;
                    }

                    LevelEngine.drawSprite(graphics, 2, this, this.frame, screenX, screenY);
                    this.drawHpBar(graphics);
                    break;
                // Motions 99 and 101 draw nothing, though damage text still shows.
                case 99:
                case 101:
                    break;
                case 100:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                    // The sprite table stores two values per facing at direction*2 and
                    // direction*2+1; facing 3 uses entries 6 and 7.
                    SpriteBank.getInstance().drawSprite(graphics, LevelEngine.unitSpriteTable[this.type][this.direction << 1], LevelEngine.unitSpriteTable[this.type][(this.direction << 1) + 1], 0, screenX, screenY);
                    this.drawHpBar(graphics);
                    break;
            }

            if (this.damageText != null) {
                this.drawDamageText(graphics);
            }

        }
    }

    protected final void update() {
        if (GameScreen.debugFlag) {
            System.out.println("" + this.type + " motion = " + this.motion + " ");
        }

        // Finished units are hidden and skip all motion logic and damage text ticking.
        if (this.finished) {
            this.visible = false;
        } else {
            this.visible = true;
            switch(this.motion) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Standing animations loop. A held unit keeps calling tryPlace each tick,
                    // which succeeds only once the stage is idle and this unit is selected.
                    this.advanceFrame(true);
                    if (this.isHeld) {
                        this.tryPlace();
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 27:
                case 41:
                default:
                    // Walking codes, 27, 41 and any code not listed fall through to autoMove.
                    this.autoMove();
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    this.useSkill();
                    break;
                case 24:
                case 25:
                case 30:
                    this.finishHurt();
                    break;
                case 26:
                    this.handleKill();
                    break;
                case 28:
                    // Each time the animation wraps and placement succeeds, the motion restarts at
                    // frame -1.
                    if (this.advanceFrame(true) && this.tryPlace()) {
                        this.setMotion(28);
                    }
                    break;
                case 29:
                    this.triggerObjectUnder();
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    // Movement class 1 units with an effect sprite end this motion when the sprite
                    // wraps. Others advance a frame every second tick and stand once the animation
                    // ends.
                    if (this.getStat(5) == 1 && this.effectSprite != null) {
                        if (this.effectSprite.hasWrapped()) {
                            this.waitTimer = 0;
                            this.setMotionByDirection(0);
                        }

                        break;
                    }
                    ++this.waitTimer;
                    if (this.waitTimer % 2 == 0 && this.advanceFrame(false)) {
                        this.waitTimer = 0;
                        this.setMotionByDirection(0);
                    }
                    break;
                case 39:
                    // A victory pose loops forever. Otherwise player units wait for the goal
                    // animation to end, while computer units try placing on every tick.
                    if (this.victoryPose) {
                        this.advanceFrame(true);
                        break;
                    }

                    if (!this.advanceFrame(false) && !this.isComputerUnit()) {
                        break;
                    }

                    if (this.tryPlace()) {
                        this.exitAtGoal();
                    }
                    break;
                case 40:
                    if (this.advanceFrame(false)) {
                        // Seeding 100 pushes blinkAndDie past its 7-call threshold at once, so the
                        // unit is removed on the tick the dying animation ends.
                        this.dyingTicks = 100;
                        this.blinkAndDie();
                    }
                    break;
                case 101:
                case 106:
                    // Wait states: a dead unit leaves the board, a living one retries tryPlace
                    // until it is its turn to finish.
                    if (this.hp <= 0) {
                        this.leaveBoard();
                    } else {
                        this.tryPlace();
                    }
                    break;
                case 102:
                    // setMotion zeroed stepCount, so this waits four ticks (1,2,3,4) before dying
                    // or moving on to 106.
                    ++this.stepCount;
                    if (this.stepCount > 3) {
                        if (this.hp <= 0) {
                            this.setMotion(40);
                        } else {
                            this.setMotion(106);
                        }
                    }
                    break;
                case 103:
                    // Ends the action: a dead unit starts dying, a living one leaves the stage
                    // active list and stands.
                    if (this.hp <= 0) {
                        this.setMotion(40);
                    } else {
                        GameScreen.getStage().removeFromActive(this);
                        this.setMotionByDirection(0);
                    }
                    break;
                case 104:
                    // Holds still; update never leaves 104 on its own.
                    break;
                case 105:
                    ++this.stepCount;
                    // Waits six ticks before entering 106.
                    if (this.stepCount > 5) {
                        this.setMotion(106);
                    }
            }

            if (this.damageText != null) {
                // Shares stepCount, so motions 102 and 105 count two per tick while text is
                // showing.
                this.tickDamageText();
            }

        }
    }

    /**
     * Returns true when the frame passes the last part reported by SpriteBank. A looping animation
     * wraps to 0 and a one-shot clamps on the last frame, so with 4 frames, frame 3 becomes 0 or
     * stays 3. Because a clamped one-shot reports true again on every later call, handlers that
     * poll it keep firing each tick.
     */
    protected final boolean advanceFrame(boolean loop) {
        int totalFrames = SpriteBank.getInstance().countParts(2, this);
        ++this.frame;
        if (this.frame >= totalFrames) {
            if (loop) {
                this.frame = 0;
            } else {
                this.frame = totalFrames - 1;
            }

            return true;
        } else {
            if (this.frame < 0) {
                this.frame = 0;
            }

            return false;
        }
    }

    protected final void setTile(int tx, int ty) {
        this.tileX = tx;
        this.tileY = ty;
        // Tile centre in pixels on a 16-pixel grid: tile 3 maps to 56.
        this.pixelX = tx * 16 + 8;
        this.pixelY = ty * 16 + 8;
        GameScreen.getStage().centerOn(this.pixelX, this.pixelY);
    }

    protected final void startWalkFromKey() {
        // Keys start a walk only from standing or from motions 31–38. Two key codes map to each
        // orthogonal walk, e.g. 3 or 12 starts motion 8.
        if (this.motion == 0 || this.motion == 1 || this.motion == 2 || this.motion == 3 || this.motion == 4 || this.motion == 6 || this.motion == 5 || this.motion == 7 || this.motion == 31 || this.motion == 32 || this.motion == 33 || this.motion == 34 || this.motion == 35 || this.motion == 36 || this.motion == 37 || this.motion == 38) {
            switch(GameCanvas.getWorld().pressedKey) {
            case 3:
            case 12:
                this.setMotion(8);
                return;
            case 4:
            case 18:
                this.setMotion(9);
                return;
            case 5:
            case 14:
                this.setMotion(10);
                return;
            case 6:
            case 16:
                this.setMotion(11);
                return;
            }
        }

        // Diagonal walks 12–15 are allowed only for movement class 1.
        if (GameData.unitStats[this.type][5] == 1 && (this.motion == 0 || this.motion == 1 || this.motion == 2 || this.motion == 3 || this.motion == 4 || this.motion == 6 || this.motion == 5 || this.motion == 7 || this.motion == 31 || this.motion == 32 || this.motion == 33 || this.motion == 34 || this.motion == 35 || this.motion == 36 || this.motion == 37 || this.motion == 38)) {
            switch(GameCanvas.getWorld().pressedKey) {
            case 11:
                this.setMotion(12);
                return;
            case 13:
                this.setMotion(13);
                return;
            case 17:
                this.setMotion(14);
                return;
            case 19:
                this.setMotion(15);
            }
        }

    }

    protected final void setMotion(int m) {
        // Resets step and blink counters so a new motion always starts its timers at 0.
        this.stepCount = 0;
        this.dyingTicks = 0;
        // Codes 0–23 set facing to code mod 8; every other code keeps the current facing.
        switch(m) {
        case 0:
        case 8:
        case 16:
            this.direction = 0;
            break;
        case 1:
        case 9:
        case 17:
            this.direction = 1;
            break;
        case 2:
        case 10:
        case 18:
            this.direction = 2;
            break;
        case 3:
        case 11:
        case 19:
            this.direction = 3;
            break;
        case 4:
        case 12:
        case 20:
            this.direction = 4;
            break;
        case 5:
        case 13:
        case 21:
            this.direction = 5;
            break;
        case 6:
        case 14:
        case 22:
            this.direction = 6;
            break;
        case 7:
        case 15:
        case 23:
            this.direction = 7;
        }

        this.walkSprite = null;
        if (m != 8 && m != 9 && m != 10) {
            if (m == 11) {
                this.walkSprite = MenuPanel.sprites[129];
            }
        } else {
            this.walkSprite = MenuPanel.sprites[128];
        }

        this.frame = -1;
        this.motion = m;
    }

    private void stepForward(boolean computerTurn) {
        boolean advanced = false;
        // Picks the neighbour tile for the walk code, matching the facing that setMotion assigned.
        switch(this.motion) {
        case 8:
            advanced = this.tryMoveTo(this.tileX, this.tileY - 1, computerTurn);
            break;
        case 9:
            advanced = this.tryMoveTo(this.tileX, this.tileY + 1, computerTurn);
            break;
        case 10:
            advanced = this.tryMoveTo(this.tileX - 1, this.tileY, computerTurn);
            break;
        case 11:
            advanced = this.tryMoveTo(this.tileX + 1, this.tileY, computerTurn);
            break;
        case 12:
            advanced = this.tryMoveTo(this.tileX - 1, this.tileY - 1, computerTurn);
            break;
        case 13:
            advanced = this.tryMoveTo(this.tileX + 1, this.tileY - 1, computerTurn);
            break;
        case 14:
            advanced = this.tryMoveTo(this.tileX - 1, this.tileY + 1, computerTurn);
            break;
        case 15:
            advanced = this.tryMoveTo(this.tileX + 1, this.tileY + 1, computerTurn);
        }

        // The animation advances only when tryMoveTo acted on the tick.
        if (advanced) {
            this.advanceFrame(true);
        }

    }

    private void countdownMove() {
        --this.movesLeft;
        // With no moves left, skill codes -2 and -3 end the turn by placing summons, and every
        // other unit ends it with tryPlace. Otherwise the AI runs again for the next move.
        if (this.movesLeft <= 0) {
            if (GameData.unitStats[this.type][3] != -2 && GameData.unitStats[this.type][3] != -3) {
                this.tryPlace();
            } else {
                this.placeSummons();
            }
        } else {
            this.updateAi();
        }

    }

    // 0 passable, 1 blocked, 2 occupied by a unit, 4 decoration that reacts when stepped on
    protected final int tileBlockType(int tx, int ty) {
        // Checks run in order: bounds, then the unit layer 2, then decoration layer 1, then
        // terrain layer 0. Each blocking result also sets the map scene to state 1.
        if (GameScreen.getStage().isOutOfBounds(tx, ty)) {
            GameScreen.getStage().mapScene.setState(1);
            return 1;
        }
        if (GameScreen.getStage().layers[2][tx][ty] != null) {
            return 2;
        }
        if (GameScreen.getStage().layers[1][tx][ty] != null) {
            Decoration topObj = (Decoration)GameScreen.getStage().layers[1][tx][ty];
            // Decoration kind 22 is passable and skips the terrain check entirely.
            if (topObj.kind == 22) {
                return 0;
            }
            if (topObj.kind == 17) {
                // Kind 17 triggers a step-on only for non-computer units, and kinds 16, 18 and 20
                // only for units that are neither computer types nor types 8 or 9.
                return this.isComputerUnit() ? 0 : 4;
            }
            if (topObj.kind == 16 || topObj.kind == 18 || topObj.kind == 20) {
                return !this.isComputerUnit() && !this.isComputerOrSpecial() ? 4 : 0;
            }
            // Column 4 of tierStats: -1 blocks, 0 means step-on; any other value falls through to
            // the terrain check.
            if (GameData.tierStats[topObj.kind][4] == -1) {
                GameScreen.getStage().mapScene.setState(1);
                return 1;
            }
            if (GameData.tierStats[topObj.kind][4] == 0) {
                return 4;
            }
        }
        if (GameScreen.getStage().layers[0][tx][ty] != null) {
            MoveState state = (MoveState)GameScreen.getStage().layers[0][tx][ty];
            // Terrain decides passage from the unit's movement class.
            if (!state.allows(GameData.unitStats[this.type][5])) {
                GameScreen.getStage().mapScene.setState(1);
                return 1;
            }
        }
        return 0;
    }

    protected final void updateAi() {
        // In state 0, finding a skill target now makes countdownMove spend a move. countdownMove
        // calls back here, so the remaining moves burn off until movesLeft reaches 0 and the turn
        // ends.
        switch(this.aiState) {
        case -1:
            if (this.tryUseSkillTarget()) {
                this.aiState = 1;
                return;
            }

            this.aiState = 0;
            break;
        case 0:
            if (this.hasSkillTarget()) {
                this.countdownMove();
                return;
            }
            break;
        default:
            return;
        }

        this.findPath();
    }

    /**
     * Same search as hasSkillTarget, but on success it stores the target, sets scene state 11 and
     * parks the unit in motion 104. For skill -7 the raw result, null included, is kept in
     * targetTiles.
     */
    private final boolean tryUseSkillTarget() {
        if (GameData.unitStats[this.type][3] == -1) {
            return false;
        } else {
            int[] targetPos = GameScreen.getStage().findTargets(this.tileX, this.tileY, GameData.unitStats[this.type][3]);
            if (GameData.unitStats[this.type][3] == -7) {
                this.targetTiles = targetPos;
            }

            if (targetPos == null) {
                return false;
            } else {
                this.targetPos = targetPos;
                GameScreen.getStage().mapScene.setState(11);
                this.setMotion(104);
                return true;
            }
        }
    }

    private final void findPath() {
        int[] goal;
        int[][] path;
        int[] target;
        // Path mode 6 first tries a mode 2 path. If none exists it takes a mode 6 path and attacks
        // an attackable decoration on the next tile; without an attack it walks that path.
        if (GameData.unitStats[this.type][4] == 6) {
            goal = GameScreen.getStage().findNearestTarget(this.tileX, this.tileY);
            if ((path = GameScreen.getStage().pathFinder.findMove(2, this.tileX, this.tileY, goal[0], goal[1])) == null) {
                path = GameScreen.getStage().pathFinder.findMove(6, this.tileX, this.tileY, goal[0], goal[1]);
                if (path != null && this.tryStartAttack(path[1][0], path[1][1])) {
                    return;
                }
            }
        } else {
            goal = GameScreen.getStage().findNearestTarget(this.tileX, this.tileY);
            path = GameScreen.getStage().pathFinder.findMove(GameData.unitStats[this.type][4], this.tileX, this.tileY, goal[0], goal[1]);
        }

        // With no path, a move is spent standing still.
        if (path == null) {
            this.countdownMove();
        } else {
            // path[1] is taken as the next tile to enter.
            target = path[1];
            int tx = target[0];
            int ty = target[1];
            GameScreen.getStage().mapScene.tryStepTo(tx, ty);
            // Class 0 prefers horizontal steps; class 1 combines both axes. From (4,3) to (5,2),
            // class 0 picks 11 (right) and class 1 picks 13 (up-right).
            switch(GameData.unitStats[this.type][5]) {
            case 0:
                if (tx > this.tileX) {
                    this.setMotion(11);
                } else if (tx < this.tileX) {
                    this.setMotion(10);
                } else if (ty > this.tileY) {
                    this.setMotion(9);
                } else if (ty < this.tileY) {
                    this.setMotion(8);
                }
                break;
            case 1:
                if (tx > this.tileX) {
                    if (ty > this.tileY) {
                        this.setMotion(15);
                    } else if (ty < this.tileY) {
                        this.setMotion(13);
                    } else {
                        this.setMotion(11);
                    }
                } else if (tx < this.tileX) {
                    if (ty > this.tileY) {
                        this.setMotion(14);
                    } else if (ty < this.tileY) {
                        this.setMotion(12);
                    } else {
                        this.setMotion(10);
                    }
                } else if (ty > this.tileY) {
                    this.setMotion(9);
                } else if (ty < this.tileY) {
                    this.setMotion(8);
                }
            }

        }
    }

    private final boolean tryStartAttack(int tx, int ty) {
        if (GameData.unitStats[this.type][3] == -1) {
            return false;
        } else {
            Decoration deco = (Decoration)GameScreen.getStage().layers[1][tx][ty];
            // Attackable means tierStats column 2 is neither -1 nor 0. The attack faces only
            // orthogonally: down or up when in the same column, otherwise right or left.
            if (deco != null && GameData.tierStats[deco.kind][2] != -1 && GameData.tierStats[deco.kind][2] != 0) {
                int[] targetPos = new int[]{tx, ty};
                if (targetPos[0] == this.tileX) {
                    if (targetPos[1] > this.tileY) {
                        this.setMotion(17);
                    } else {
                        this.setMotion(16);
                    }
                } else if (targetPos[0] > this.tileX) {
                    this.setMotion(19);
                } else {
                    this.setMotion(18);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unlike tryUseSkillTarget it starts nothing, only reports whether the stage finds targets.
     */
    private final boolean hasSkillTarget() {
        if (GameData.unitStats[this.type][3] == -1) {
            return false;
        } else {
            int[] targetPos = GameScreen.getStage().findTargets(this.tileX, this.tileY, GameData.unitStats[this.type][3]);
            if (GameData.unitStats[this.type][3] == -7) {
                this.targetTiles = targetPos;
            }

            if (targetPos == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    protected final boolean isComputerUnit() {
        for(int i = 0; i < computerTypes.length; ++i) {
            if (computerTypes[i] == this.type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Also true for types 8 and 9, which are not in computerTypes.
     */
    protected final boolean isComputerOrSpecial() {
        if (this.type != 9 && this.type != 8) {
            for(int i = 0; i < computerTypes.length; ++i) {
                if (computerTypes[i] == this.type) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    protected static final boolean isComputerType(int unitType) {
        for(int i = 0; i < computerTypes.length; ++i) {
            if (computerTypes[i] == unitType) {
                return true;
            }
        }

        return false;
    }

    protected final void markActed() {
        this.acted = true;
    }

    /**
     * Scans up to the unit's range along both sides perpendicular to its facing: x-1 and x+1 when
     * facing up or down, y for left or right, and the two cross diagonals for diagonal facings.
     * The result is [x1,y1,x2,y2]. Each side stops at the first unit-layer tile (returned), or at
     * the edge or range end (last free tile); -1,-1 means no tile was free. Facing up at (5,5)
     * with range 3 and a unit at (3,5) gives (3,5) and (8,5).
     */
    protected final int[] getAdjacentTargets() {
        int gx1 = this.tileX;
        int gy1 = this.tileY;
        int gx2 = this.tileX;
        int gy2 = this.tileY;
        int[] neighbors = new int[4];

        for(int i = 0; i < neighbors.length; ++i) {
            neighbors[i] = -100;
        }

        int[] lastValid = new int[]{-1, -1};

        for(int dist = 1; dist <= GameData.unitStats[this.type][2]; ++dist) {
            switch(this.direction) {
            case 0:
            case 1:
                --gx1;
                break;
            case 2:
            case 3:
                --gy1;
                break;
            case 4:
            case 7:
                --gx1;
                ++gy1;
                break;
            case 5:
            case 6:
                --gx1;
                --gy1;
            }

            if (gx1 < 0 || gy1 < 0 || gx1 >= GameScreen.getStage().layers[2].length || gy1 >= GameScreen.getStage().layers[2][0].length) {
                neighbors[0] = lastValid[0];
                neighbors[1] = lastValid[1];
                break;
            }

            if (GameScreen.getStage().layers[2][gx1][gy1] != null) {
                neighbors[0] = gx1;
                neighbors[1] = gy1;
                break;
            }

            lastValid[0] = gx1;
            lastValid[1] = gy1;
        }

        // -100 marks a side whose loop ran to full range without breaking.
        if (neighbors[0] == -100) {
            neighbors[0] = lastValid[0];
            neighbors[1] = lastValid[1];
        }

        lastValid = new int[]{-1, -1};

        for(int dist = 1; dist <= GameData.unitStats[this.type][2]; ++dist) {
            switch(this.direction) {
            case 0:
            case 1:
                ++gx2;
                break;
            case 2:
            case 3:
                ++gy2;
                break;
            case 4:
            case 7:
                ++gx2;
                --gy2;
                break;
            case 5:
            case 6:
                ++gx2;
                ++gy2;
            }

            if (gx2 < 0 || gy2 < 0 || gx2 >= GameScreen.getStage().layers[2].length || gy2 >= GameScreen.getStage().layers[2][0].length) {
                neighbors[2] = lastValid[0];
                neighbors[3] = lastValid[1];
                break;
            }

            if (GameScreen.getStage().layers[2][gx2][gy2] != null) {
                neighbors[2] = gx2;
                neighbors[3] = gy2;
                break;
            }

            lastValid[0] = gx2;
            lastValid[1] = gy2;
        }

        if (neighbors[2] == -100) {
            neighbors[2] = lastValid[0];
            neighbors[3] = lastValid[1];
        }

        return neighbors;
    }

    /**
     * Casts a ray along the facing up to the range. It returns the first tile holding a unit, else
     * the last tile checked, or null when the range is below 1.
     */
    private int[] findNearestTarget() {
        int[] targetPos = null;

        for(int dist = 1; dist <= GameData.unitStats[this.type][2]; ++dist) {
            int targetX = this.tileX;
            int targetY = this.tileY;
            switch(this.direction) {
            case 0:
                targetY = this.tileY - dist;
                break;
            case 1:
                targetY = this.tileY + dist;
                break;
            case 2:
                targetX = this.tileX - dist;
                break;
            case 3:
                targetX = this.tileX + dist;
                break;
            case 4:
                targetY = this.tileY - dist;
                targetX = this.tileX - dist;
                break;
            case 5:
                targetY = this.tileY - dist;
                targetX = this.tileX + dist;
                break;
            case 6:
                targetY = this.tileY + dist;
                targetX = this.tileX - dist;
                break;
            case 7:
                targetY = this.tileY + dist;
                targetX = this.tileX + dist;
            }

            targetPos = new int[]{targetX, targetY};
            if (GameScreen.getStage().getUnitAt(targetX, targetY) != null) {
                return targetPos;
            }
        }

        return targetPos;
    }

    protected final void setMotionByDirection(int column) {
        // Rows are standing, walking, skill and the 31–38 set; column 1 facing 3 gives motion 11.
        int[][] motions = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23}, {31, 32, 33, 34, 35, 36, 37, 38}};
        this.setMotion(motions[column][this.direction]);
    }

    private final void useSkill() {
        // In skill mode 0 the unit's skill code picks the effect. Most branches wait for the
        // one-shot animation to end, spawn an Enemy and enter wait motion 106. -4 does nothing; -2
        // and -3 only animate because placeSummons spawns their summons.
        if (this.skillMode == 0) {
            short skillType = GameData.unitStats[this.type][3];
            if (GameScreen.debugFlag) {
                System.out.println("skill = " + skillType);
            }

            int[] targetPos;
            switch(skillType) {
            case -12:
                if (this.advanceFrame(false)) {
                    // The projectile travels from the unit to the first unit along its facing, or
                    // to the end of its range.
                    targetPos = this.findNearestTarget();
                    Enemy bullet = new Enemy(17, this.tileX, this.tileY);
                    bullet.startPath(targetPos[0], targetPos[1]);
                    GameScreen.getStage().addOther(bullet, 0);
                    this.setMotion(106);
                }
                break;
            case -11:
                this.castPlacement();
                break;
            case -10:
                this.summonAt(12);
                break;
            case -9:
                this.summonAt(10);
                break;
            case -8:
                this.summonAt(11);
                break;
            case -7:
                if (this.advanceFrame(false)) {
                    // Spawns one effect on every free tile inside the move range and on every
                    // stored target tile.
                    int[][] skillTargets = this.collectSkillTargets();

                    for(int i = 0; i < skillTargets.length; ++i) {
                        int targetX = skillTargets[i][0];
                        int targetY = skillTargets[i][1];
                        Enemy bullet = new Enemy(18, targetX, targetY);
                        GameScreen.getStage().addOther(bullet, 1);
                    }

                    this.setMotion(106);
                }
                break;
            case -6:
                this.summonAt(5);
                break;
            case -5:
                if (this.advanceFrame(false)) {
                    Enemy unit = null;
                    if (skillType == -5) {
                        unit = new Enemy(4, this.tileX, this.tileY);
                    } else if (skillType == -6) {
                        unit = new Enemy(5, this.tileX, this.tileY);
                    }

                    unit.startWalk(this.direction);
                    GameScreen.getStage().addOther(unit, 1);
                    this.setMotion(106);
                }
                break;
            case -4:
                return;
            case -3:
            case -2:
                if (this.advanceFrame(false)) {
                    this.setMotion(106);
                }
                break;
            default:
                System.out.println("unknow type!");
                return;
            }

        } else if (this.skillMode == 1) {
            if (this.advanceFrame(false)) {
                int targetX = GameScreen.getStage().mapScene.tileX;
                int targetY = GameScreen.getStage().mapScene.tileY;
                Decoration obj = GameScreen.getStage().placeObject(this.itemKind, targetX, targetY, 0);
                GameScreen.getStage().mapScene.setState(5);
                this.setMotionByDirection(0);
                this.markActed();
                if (this.itemKind == 4) {
                    obj.setFacing(GameScreen.getStage().mapScene.effectDirection);
                }

            }
        }
    }

    private final void leaveBoard() {
        // Waits until the stage reports nothing active, then removes the unit and passes play to
        // the next unit.
        if (!GameScreen.getStage().hasActive()) {
            GameScreen.getStage().destroyUnit(this);
            GameScreen.getStage().onUnitFinished(this);
            GameScreen.getStage().mapScene.moveToNextUnitOrAll();
        }

    }

    protected final boolean tryPlace() {
        // Succeeds only when the stage is idle, the world can proceed and this unit is selected.
        // It writes the unit back into layer 2 at its tile, clears the selection and advances.
        // Callers that get false retry on a later tick.
        if (!GameScreen.getStage().hasActive() && GameCanvas.getWorld().canProceed()) {
            if (GameScreen.getStage().selectedUnit == this) {
                this.markActed();
                this.setMotionByDirection(0);
                GameScreen.getStage().layers[2][this.tileX][this.tileY] = this;
                GameScreen.getStage().selectedUnit = null;
                GameScreen.getStage().onUnitFinished(this);
                GameScreen.getStage().mapScene.moveToNextUnitOrAll();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private final void drawHpBar(Graphics graphics) {
        if (this.showHpBar) {
            // RGB red fill.
            graphics.setColor(16711680);
            int barX = this.pixelX - GameScreen.getStage().cameraX - 8;
            int barY = this.pixelY - GameScreen.getStage().cameraY + this.spriteOffset - 4 - 3;
            // Fill width scales 23 px by hp over max hp: 15 of 30 gives 11 px.
            int fillW = this.hp * 23 / GameData.unitStats[this.type][0];
            graphics.fillRect(barX, barY, fillW, 4);
            // RGB yellow outline drawn over the fill.
            graphics.setColor(16776960);
            graphics.drawRect(barX, barY, 23, 4);
        }
    }

    private final void placeSummons() {
        int[] adjacent = this.getAdjacentTargets();
        // Skill -2 summons type 0, and -3 type 1.
        int summonType = GameData.unitStats[this.type][3] == -2 ? 0 : 1;
        Enemy[] summons = null;
        // One summon per side that getAdjacentTargets found; with neither side available the turn
        // just ends. Summons head toward their tiles using the selected unit's facing.
        if (adjacent[0] == -1 && adjacent[2] == -1) {
            this.tryPlace();
            return;
        } else if (adjacent[0] == -1) {
            summons = new Enemy[1];
            summons[0] = new Enemy(summonType, this.tileX, this.tileY);
            summons[0].moveTowards(adjacent[2], adjacent[3], GameScreen.getStage().selectedUnit.direction);
        } else if (adjacent[2] == -1) {
            summons = new Enemy[1];
            summons[0] = new Enemy(summonType, this.tileX, this.tileY);
            summons[0].moveTowards(adjacent[0], adjacent[1], GameScreen.getStage().selectedUnit.direction);
        } else {
            summons = new Enemy[2];
            summons[0] = new Enemy(summonType, this.tileX, this.tileY);
            summons[0].moveTowards(adjacent[0], adjacent[1], GameScreen.getStage().selectedUnit.direction);
            summons[1] = new Enemy(summonType, this.tileX, this.tileY);
            summons[1].moveTowards(adjacent[2], adjacent[3], GameScreen.getStage().selectedUnit.direction);
        }

        if (summons != null) {
            for(int i = 0; i < summons.length; ++i) {
                GameScreen.getStage().addOther(summons[i], 0);
            }
        }

        // Switches to the skill row for the current facing and sets scene state 3.
        this.setMotionByDirection(2);
        GameScreen.getStage().mapScene.setState(3);
    }

    protected final void incCounter(int idx) {
        ++this.counters[idx];
    }

    protected final void decCounter(int idx) {
        --this.counters[idx];
    }

    protected static void incGlobal() {
        // skillPoints is a single static counter shared by all units.
        ++LevelEngine.skillPoints;
    }

    protected final void rechargeSkill() {
        // Raises the charge by one only when it is at or below 0: -1 becomes 0, 0 becomes 1, and 1
        // stays 1.
        if (this.counters[18] <= 0) {
            ++this.counters[18];
        }

    }

    protected static void decGlobal() {
        --LevelEngine.skillPoints;
    }

    protected final void spendSkillCharge() {
        this.counters[18] = 0;
    }

    protected final void takeDamage(int amount) {
        // The result is narrowed back to short, then floored at 0.
        this.hp -= amount;
        if (this.hp < 0) {
            this.hp = 0;
        }

    }

    protected final void addLearned(int value) {
        // Ids are stored as strings in the learned vector.
        this.learnedIds.addElement(value + "");
    }

    protected final void setSkillMode(int mode, int itemId) {
        this.skillMode = mode;
        // Mode 0 uses the unit's own skill; any other mode places the object kind from that
        // rowFlags row.
        if (mode == 0) {
            this.itemKind = -1;
        } else {
            this.itemKind = GameData.rowFlags[itemId][0];
        }

    }

    protected final void holdBy(Enemy hold) {
        // Records the current stage turn and keeps the hold effect so releaseHold can mark it
        // dead.
        this.heldSinceTurn = GameScreen.getStage().turn;
        this.isHeld = true;
        this.holdEffect = hold;
    }

    protected final void releaseHold() {
        if (this.holdEffect != null) {
            this.holdEffect.dead = true;
            this.holdEffect = null;
        }

        this.isHeld = false;
    }

    private final void finishHurt() {
        // After the hurt animation, a dead unit blinks; the clamped animation keeps this branch
        // firing so blinking continues on later ticks. A living selected unit waits in 106, and
        // others leave the active list and stand.
        if (this.advanceFrame(false)) {
            if (this.hp <= 0) {
                this.blinkAndDie();
                return;
            }

            if (this == GameScreen.getStage().selectedUnit) {
                this.setMotion(106);
            } else {
                GameScreen.getStage().removeFromActive(this);
                this.setMotionByDirection(0);
            }
        }

    }

    private final void handleKill() {
        if (this.advanceFrame(false)) {
            // A selected unit waits in 101 for leaveBoard; any other unit is removed now. A
            // decoration with sub 1 under it is set to state 2.
            if (this == GameScreen.getStage().selectedUnit) {
                this.setMotion(101);
            } else {
                GameScreen.getStage().destroyUnit(this);
                GameScreen.getStage().onUnitFinished(this);
            }

            Decoration obj = (Decoration)GameScreen.getStage().layers[1][this.tileX][this.tileY];
            if (obj != null && obj.sub == 1) {
                obj.setState(2);
            }

            this.hp = 0;
        }

    }

    private final void summonAt(int summonType) {
        if (this.advanceFrame(false)) {
            // Relies on targetPos already holding the target tile.
            int[] targetPos = this.targetPos;
            Enemy summon = new Enemy(summonType, targetPos[0], targetPos[1]);
            GameScreen.getStage().addOther(summon, 0);
            this.setMotion(106);
        }

    }

    private boolean tryMoveTo(int tx, int ty, boolean computerTurn) {
        // Slides 4 px per tick, so four ticks cover one 16-px tile before the tile is committed.
        int blockType = this.tileBlockType(tx, ty);
        int dx = 0;
        int dy = 0;
        switch(this.direction) {
        case 0:
            dy = -4;
            break;
        case 1:
            dy = 4;
            break;
        case 2:
            dx = -4;
            break;
        case 3:
            dx = 4;
            break;
        case 4:
            dx = -4;
            dy = -4;
            break;
        case 5:
            dx = 4;
            dy = -4;
            break;
        case 6:
            dx = -4;
            dy = 4;
            break;
        case 7:
            dx = 4;
            dy = 4;
        }

        // Returns false without moving unless the tile is blocked or the map scene, in state 10,
        // has its tile on the target.
        if (blockType != 1 && !isCursorAt(tx, ty)) {
            return false;
        } else {
            if (blockType == 0) {
                this.pixelX += dx;
                this.pixelY += dy;
                ++this.stepCount;
                // On arrival the unit stands and checks the defeat rule. Computer moves use
                // playerDefeatRule, others enemyDefeatRule; a hit enters goal motion 39, otherwise
                // the AI continues or the turn ends.
                if (this.stepCount >= 4) {
                    this.setTile(tx, ty);
                    this.setMotionByDirection(0);
                    if (computerTurn) {
                        if (GameScreen.getStage().playerDefeatRule.evaluateFor(this)) {
                            this.setMotion(39);
                        } else {
                            this.countdownMove();
                        }
                    } else if (GameScreen.getStage().enemyDefeatRule.evaluateFor(this)) {
                        this.setMotion(39);
                    } else {
                        this.tryPlace();
                    }
                }
            } else if (blockType != 1) {
                // Walking onto an occupied tile kills the unit there, takes its tile and sends
                // this unit into dying motion 40.
                if (blockType == 2) {
                    this.pixelX += dx;
                    this.pixelY += dy;
                    ++this.stepCount;
                    if (this.stepCount >= 4) {
                        GameScreen.getStage().killUnitAt(tx, ty);
                        this.setTile(tx, ty);
                        this.setMotion(40);
                    }
                } else {
                    this.pixelX += dx;
                    this.pixelY += dy;
                    ++this.stepCount;
                    if (this.stepCount >= 4) {
                        this.setTile(tx, ty);
                        // Step-on tiles switch to a wait motion and then fire the decoration's
                        // onStepOn.
                        if (blockType == 3) {
                            this.setMotion(99);
                        } else if (blockType == 4) {
                            this.setMotion(100);
                        }

                        ((Decoration)GameScreen.getStage().layers[1][tx][ty]).onStepOn(tx, ty);
                    }
                }
            } else {
                // A blocked tile makes the unit stand facing it.
                this.setMotionByDirection(0);
            }

            return true;
        }
    }

    private final void castPlacement() {
        if (this.advanceFrame(false)) {
            Enemy fx;
            (fx = new Enemy(14, this.tileX, this.tileY)).aimAt(this.direction);
            GameScreen.getStage().addOther(fx, 0);
            this.setMotion(106);
        }

    }

    protected final void clearHold() {
        if (this.holdEffect != null) {
            this.holdEffect.dead = true;
            this.holdEffect = null;
        }

        this.releaseHold();
    }

    private final void autoMove() {
        // Status 1 walks as a player move and status 2 as a computer move; any other status leaves
        // the unit still.
        if (GameScreen.getStage().engineStatus == 1) {
            this.stepForward(false);
        } else if (GameScreen.getStage().engineStatus == 2) {
            this.stepForward(true);
        }

    }

    private final void triggerObjectUnder() {
        // After the animation it triggers the object under the unit, then dies, waits in 106 if
        // selected, or stands.
        if (this.advanceFrame(false)) {
            Decoration obj = GameScreen.getStage().getObjectAt(this.tileX, this.tileY);
            if (obj != null) {
                obj.trigger();
            }

            if (this.hp <= 0) {
                this.setMotion(40);
                return;
            }

            if (this == GameScreen.getStage().selectedUnit) {
                this.setMotion(106);
                return;
            }

            GameScreen.getStage().removeFromActive(this);
            this.setMotionByDirection(0);
        }

    }

    /**
     * Unlike tryMoveTo, the pixel step comes from the target tile, and free tiles finish when the
     * pixel falls inside the target tile. From (2,2), pixel 40,40, moving right arrives at 48
     * after two ticks; moving left needs three ticks to reach 28. It returns true when arrived or
     * blocked.
     */
    protected final boolean moveAlongPath(int tx, int ty) {
        int blockType = this.tileBlockType(tx, ty);
        int dx = 0;
        int dy = 0;
        if (tx > this.tileX) {
            dx = 4;
        } else if (tx < this.tileX) {
            dx = -4;
        }

        if (ty > this.tileY) {
            dy = 4;
        } else if (ty < this.tileY) {
            dy = -4;
        }

        if (blockType == 0) {
            this.pixelX += dx;
            this.pixelY += dy;
            if (this.pixelX / 16 == tx && this.pixelY / 16 == ty) {
                this.setTile(tx, ty);
                return true;
            } else {
                return false;
            }
        } else if (blockType == 1) {
            this.setMotionByDirection(0);
            return true;
        } else if (blockType == 2) {
            this.pixelX += dx;
            this.pixelY += dy;
            ++this.stepCount;
            if (this.stepCount >= 4) {
                GameScreen.getStage().killUnitAt(tx, ty);
                this.setTile(tx, ty);
                this.setMotion(40);
                return true;
            } else {
                return false;
            }
        } else {
            this.pixelX += dx;
            this.pixelY += dy;
            ++this.stepCount;
            if (this.stepCount >= 4) {
                // Here onStepOn fires before the tile is committed, and the method still returns
                // false.
                if (blockType == 3) {
                    this.setMotion(99);
                } else if (blockType == 4) {
                    this.setMotion(100);
                }

                ((Decoration)GameScreen.getStage().layers[1][tx][ty]).onStepOn(tx, ty);
                this.setTile(tx, ty);
            }

            return false;
        }
    }

    protected final void setTargetPos(int tx, int ty) {
        // The array is allocated once and then reused.
        if (this.targetPos == null) {
            this.targetPos = new int[2];
        }

        this.targetPos[0] = tx;
        this.targetPos[1] = ty;
    }

    private static boolean isCursorAt(int tx, int ty) {
        return GameScreen.getStage().mapScene.state == 10 && GameScreen.getStage().mapScene.tileX == tx && GameScreen.getStage().mapScene.tileY == ty;
    }

    private final void setDirection(int dir) {
        // Codes of 8 and above are ignored, so reset keeps facing when motion is not a standing
        // code.
        if (dir < 8) {
            this.direction = dir;
        }
    }

    protected final short getStat(int idx) {
        return GameData.unitStats[this.type][idx];
    }

    private final void blinkAndDie() {
        ++this.dyingTicks;
        // update sets visible back to true each tick, so hiding on even calls makes the unit
        // flicker. After 7 calls it is removed, or waits in 101 if selected.
        if (this.dyingTicks % 2 == 0) {
            this.visible = false;
        }

        if (this.dyingTicks < 7) {
            return;
        }

        this.hp = 0;
        if (this == GameScreen.getStage().selectedUnit) {
            this.setMotion(101);
        } else {
            GameScreen.getStage().destroyUnit(this);
            GameScreen.getStage().onUnitFinished(this);
        }
    }

    private final void exitAtGoal() {
        // Marks the unit done and hands it to the stage's pending list while removing its board
        // object.
        this.finished = true;
        this.acted = true;
        GameScreen.getStage().addPending(this);
        GameScreen.getStage().removeUnitObject(this);
    }

    protected final boolean isDone() {
        // True once the unit has acted, finished or died.
        if (!this.acted && !this.finished && !this.dead) {
            return false;
        }
        return true;
    }

    private final void tickDamageText() {
        ++this.stepCount;
        // The text disappears once stepCount passes 5.
        if (this.stepCount > 5) {
            this.damageText = null;
        }

    }

    protected final void drawStatus(Graphics graphics) {
        // Drawn only for non-computer units.
        if (this.counters != null && !this.isComputerUnit()) {
            if (this.counters[18] > 0) {
                MenuPanel.drawArrows(graphics, new byte[]{});
            } else {
                MenuPanel.drawArrows(graphics, new byte[]{});
            }

        }
    }

    private void drawDamageText(Graphics graphics) {
        graphics.setColor(16776960);
        graphics.setFont(GameCanvas.getWorld().font);
        // The y coordinate rises 3 px per stepCount tick.
        BitmapFont.drawText(graphics, this.damageText[0] + "", this.damageText[1], this.damageText[2] - this.stepCount * 3, 33, -1);
    }

    private int[][] collectSkillTargets() {
        Vector targets = new Vector();
        short range = GameData.unitStats[this.type][2];
        // The mask is centred on the unit, with offsets taken as centre minus index. For a 7-wide
        // mask, index 1 maps to tileX+2.
        boolean[][] mask = GameScreen.getStage().mapScene.computeMoveRange(range);

        int i;
        for(i = 0; i < mask.length; ++i) {
            for(int j = 0; j < mask[i].length; ++j) {
                if (mask[i][j]) {
                    int tx = this.tileX + (mask.length / 2 - i);
                    int ty = this.tileY + (mask[i].length / 2 - j);
                    if (GameScreen.getStage().isTileFree(tx, ty)) {
                        targets.addElement(new int[]{tx, ty});
                    }
                }
            }
        }

        // Relies on targetTiles holding the pairs stored when the -7 search found targets.
        for(i = 0; i < this.targetTiles.length / 2; ++i) {
            targets.addElement(new int[]{this.targetTiles[i * 2], this.targetTiles[i * 2 + 1]});
        }

        int[][] result = new int[targets.size()][];

        for(i = 0; i < targets.size(); ++i) {
            result[i] = (int[])targets.elementAt(i);
        }

        return result;
    }

    protected final void resetLearned() {
        // Fresh containers; counters are resized to the current rowFlags length.
        this.learnedIds = new Vector();
        this.counters = new byte[GameData.rowFlags.length];
    }

    protected final void startVictoryPose() {
        // With victoryPose set, motion 39 loops its animation and never exits.
        this.victoryPose = true;
        this.setMotion(39);
    }
}
