/*
 * Runs short-lived animated effects on the tile map. Each instance's type picks a per-frame
 * behavior in update that moves its pixel position, damages and sets motion on BattleUnit objects
 * it reaches through GameScreen.getStage(), and finally sets dead, after which draw and update do
 * nothing. Setup methods such as moveTowards, turnToward, startWalk, startPath and aimAt fill in
 * step vectors, goal tiles or a waypoint path and pick a mode through setMode. setMode sets frame
 * to -1 so the next advanceFrame lands on frame 0. Tiles are pixels divided by 16, and a tile's
 * center is tile*16+8.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Enemy {

    /**
     * Spawn tile; updateWait, updateStrike and updatePlaceObject act on this tile, and startWalk
     * copies it into targetX/targetY.
     */
    int startX;
    int startY;
    /**
     * Current pixel position, whose tile is pixelX/16 and pixelY/16; the constructor puts it at
     * the spawn tile's center.
     */
    int pixelX;
    int pixelY;
    /**
     * Reference tile that goals are measured from; it starts at the spawn tile.
     */
    int targetX;
    int targetY;
    /**
     * Tile that updateChase checks for arrival; aimAt and turnToward also derive it from the
     * target tile.
     */
    int goalX;
    int goalY;
    int stateTimer;
    /**
     * Pixels added to the position on each moving update: 8 from moveTowards, 4 from turnToward,
     * 16 from startWalk.
     */
    int stepX;
    int stepY;
    int frame;
    boolean dead;

    public int type;
    /**
     * Behavior phase. Values 3 to 10 are directions of travel, and 0 and 1 mostly mean play the
     * animation once and then finish.
     */
    public int mode;
    /**
     * Only updateWait uses this, to advance the animation on every second update.
     */
    private int counter;
    /**
     * Rows of {pixelX, pixelY} waypoints from buildPath; it may be null.
     */
    private int[][] path;
    private int pathIndex;
    private int objectKind;

    public Enemy() {
        this.stateTimer = 0;
        this.counter = 0;
    }

    public Enemy(int type, int x, int y) {
        this.type = type;
        this.startX = x;
        this.startY = y;
        // Tile to pixel center, e.g. tile (2, 3) gives pixel (40, 56).
        this.pixelX = x * 16 + 8;
        this.pixelY = y * 16 + 8;
        this.frame = 0;
        this.targetX = x;
        this.targetY = y;
        this.dead = false;
        setMode(0);
        this.stateTimer = 0;
        this.counter = 0;
    }

    protected final void draw(Graphics g) {
        if (this.dead) return;
        // Uses sprite bank module 3 and subtracts the stage camera to turn map pixels into screen
        // pixels.
        LevelEngine.drawSprite(g, 3, this, this.frame,
                this.pixelX - GameScreen.getStage().cameraX,
                this.pixelY - GameScreen.getStage().cameraY);
    }

    protected final void update() {
        if (this.dead) return;

        // Types not listed here do nothing on update.
        switch (this.type) {
            case 0:
            case 1:
                updateChase();
                return;
            case 2:
                updateWalk();
                return;
            case 3:
                advanceFrame(true);
                return;
            case 4:
                updateProjectile();
                return;

            case 5:
                endWithEffect(-6);
                return;

            case 6:
            case 8:
            case 15:
                advanceFrame(true);
                return;

            case 7:
            case 9:
                updateWait();
                return;
            case 10:
                endWithEffect(-9);
                return;
            case 11:
                endWithEffect(-8);
                return;
            case 12:
                endWithEffect(-10);
                return;
            case 13:
                this.updatePlaceObject();
                return;
            case 14:
                updateStep();
                return;
            case 16:
                updateStrike();
                return;
            case 17:
                stepAlongPath(-12);
                return;
            case 18:
                endWithEffect(-7);
                return;
        }
    }

    /**
     * Returns true on the update where the animation runs past its last part. Looping wraps to 0,
     * otherwise it holds the last frame. E.g. with 4 parts, frame 3 becomes 4, so it resets and
     * returns true.
     */
    private final boolean advanceFrame(boolean loop) {
        int frameCount = SpriteBank.getInstance().countParts(3, this);
        this.frame += 1;
        if (this.frame >= frameCount) {
            if (loop) {
                this.frame = 0;
            } else {
                this.frame = frameCount - 1;
            }
            return true;
        }
        // Keeps the frame from going negative.
        if (this.frame < 0) {
            this.frame = 0;
        }
        return false;
    }

    private void setMode(int mode) {
        this.stateTimer = 0;
        this.mode = mode;
        this.frame = -1;
    }

    protected final void moveTowards(int x, int y, int orient) {
        this.goalX = x;
        this.goalY = y;

        // Orients pair up by axis. The sign of targetX - goalX or targetY - goalY picks the
        // direction. The position is nudged 1 pixel, and the step is 8 pixels per update with the
        // matching mode.
        switch (orient) {
            case 0:
            case 1:
                if (this.targetX - this.goalX > 0) {
                    this.pixelX -= 1;
                    this.stepX = -8;
                    this.stepY = 0;
                    setMode(5);
                    return;
                }
                this.pixelX += 1;
                this.stepX = 8;
                this.stepY = 0;
                setMode(6);
                return;

            case 2:
            case 3:
                if (this.targetY - this.goalY > 0) {
                    this.pixelY -= 1;
                    this.stepX = 0;
                    stepY = -8;
                    setMode(3);
                    return;
                }
                this.pixelY += 1;
                this.stepX = 0;
                this.stepY = 8;
                this.setMode(4);
                return;

            // Diagonal cases: with the goal to the left, orients 4/7 move down-left in mode 9 and
            // orients 5/6 move up-left in mode 7.
            case 4:
            case 7:
                if (this.targetX - this.goalX > 0) {
                    this.pixelX -= 1;
                    this.pixelY += 1;
                    this.stepX = -8;
                    this.stepY = 8;
                    this.setMode(9);
                    return;
                }
                this.pixelX += 1;
                this.pixelY -= 1;
                this.stepX = 8;
                this.stepY = -8;
                this.setMode(8);
                return;

            case 5:
            case 6:
                if (this.targetX - this.goalX > 0) {
                    this.pixelX -= 1;
                    this.pixelY -= 1;
                    this.stepX = -8;
                    this.stepY = -8;
                    this.setMode(7);
                    return;
                }
                this.pixelX += 1;
                this.pixelY += 1;
                this.stepX = 8;
                this.stepY = 8;
                this.setMode(10);
                return;

            // Goal is already stored but mode and step are left as they were.
            default:
                return;
        }
    }

    /**
     * For orients 3 to 6, sets a 4-pixel step, places the goal 3 tiles from the target and jumps
     * half a tile (8 pixels) that way.
     */
    protected final void turnToward(int orient) {
        switch (orient) {
            case 3:
                this.stepX = 0;
                this.stepY = -4;
                this.goalX = this.targetX;
                this.goalY = this.targetY + -3;
                this.pixelY -= 8;
                break;

            case 4:
                this.stepX = 0;
                this.stepY = 4;
                this.goalX = this.targetX;
                this.goalY = this.targetY + 3;
                this.pixelY += 8;
                break;

            case 5:
                this.stepX = -4;
                this.stepY = 0;
                this.goalX = this.targetX - 3;
                this.goalY = this.targetY;
                this.pixelX -= 8;
                break;

            case 6:
                this.stepX = 4;
                this.stepY = 0;
                this.goalX = this.targetX + 3;
                this.goalY = this.targetY;
                this.pixelX += 8;
                break;

            default:
                break;
        }

        // Mode equals the orient, so any value, including ones with no case above, becomes the
        // mode.
        this.setMode(orient);
    }

    /**
     * Maps orient 0 to 3 onto modes 3 to 6 (up, down, left, right), moving one full tile per
     * update. Other orients keep the current mode and step.
     */
    protected final void startWalk(int orient) {
        this.targetX = this.startX;
        this.targetY = this.startY;

        switch (orient) {
            case 0:
                this.stepX = 0;
                this.stepY = -16;
                this.setMode(3);
                return;
            case 1:
                this.stepX = 0;
                this.stepY = 16;
                this.setMode(4);
                return;
            case 2:
                this.stepX = -16;
                this.stepY = 0;
                this.setMode(5);
                return;
            case 3:
                this.stepX = 16;
                this.stepY = 0;
                this.setMode(6);
                return;
        }
    }

    protected final void setObjectKind(int kind) {
        this.objectKind = kind;
    }

    private final void updateWalk() {
        // Moving modes: each update loops the animation and steps one tile. A mode change ends the
        // walk, and the remaining animation then plays once before dead.
        if ((this.mode == 3) || (this.mode == 4) ||
            (this.mode == 5) || (this.mode == 6)) {
            advanceFrame(true);
            this.stateTimer += 1;
            // setMode sets stateTimer back to 0, so the %4 check below also passes on this update.
            // Hits therefore happen at timer 4, at timer 8 and on the 12th update.
            if (this.stateTimer >= 12) {
                setMode(1);
            }
            if (this.stateTimer % 4 == 0) {
                try {
                    // Uses the tile before this update's step is applied.
                    int tx = this.pixelX / 16;
                    int ty = this.pixelY / 16;

                    BattleUnit target;
                    if ((target = GameScreen.getStage().getUnitAt(tx, ty)) != null) {
                        // Damage comes from row type of tierStats, column 0.
                        target.takeDamage(GameData.tierStats[this.type][0]);
                        target.setMotion(25);
                        GameScreen.getStage().addToActive(target);
                    }

                    Decoration deco;
                    if ((deco = ((Decoration)GameScreen
                        .getStage().layers[1][tx][ty])) != null) {
                        // Only decorations whose tierStats column 3 is 2 or 3 react to being
                        // walked over.
                        if ((GameData.tierStats[deco.kind][3] == 3) ||
                            (GameData.tierStats[deco.kind][3] == 2)) {
                            deco.onStepOn(tx, ty);
                        }
                    }
                } catch (Exception ee) {}
            }
            this.pixelX += this.stepX;
            this.pixelY += this.stepY;
        } else if (advanceFrame(false)) {
            this.dead = true;
        }
    }

    private final void updateChase() {
        // Modes 0 and 1 play out the animation once and then set dead.
        if ((this.mode == 1) || (this.mode == 0)) {
            if (advanceFrame(false)) {
                this.dead = true;
                return;
            }
        } else {
            advanceFrame(true);
            // Arrival is tested by the tile the pixel position falls in. With 8-pixel steps that
            // is reached within two updates of crossing into the goal tile.
            if ((this.pixelX / 16 == this.goalX) &&
                (this.pixelY / 16 == this.goalY)) {
                Decoration deco;
                if ((deco = ((Decoration)GameScreen
                    .getStage().layers[1][this.goalX][this.goalY]))
                    != null) {
                    // Mode 1 when a decoration sits on the goal tile, mode 0 otherwise. Either one
                    // ends the movement on later updates.
                    setMode(1);
                } else {
                    setMode(0);
                }

                BattleUnit unit;
                if ((unit = ((BattleUnit)GameScreen.getStage().layers[2][this.goalX][this.goalY])) !=
                    null) {
                    // A unit on the goal ends the effect at once and only sets its motion to 40,
                    // without calling takeDamage.
                    this.dead = true;
                    GameScreen.getStage().addToActive(unit);
                    unit.setMotion(40);
                }
            }
            // The step is still applied on the arrival update.
            this.pixelX += this.stepX;
            this.pixelY += this.stepY;
        }
    }

    private final void updateProjectile() {
        if (this.mode == 0) {
            if (advanceFrame(false)) {
                this.dead = true;
                return;
            }
        } else {
            // Moves first, then tests the new tile.
            advanceFrame(true);
            this.pixelX += this.stepX;
            this.pixelY += this.stepY;
            int tx = this.pixelX / 16;
            int ty = this.pixelY / 16;

            BattleUnit unit;
            if ((unit = GameScreen.getStage().getUnitAt(tx, ty)) != null) {
                // Damage comes from effectDamage index 5, then mode 0 plays the finish animation.
                unit.takeDamage(GameData.effectDamage[Math.abs(-5)]);
                unit.setMotion(30);
                GameScreen.getStage().addToActive(unit);
                setMode(0);
                return;
            }

            Decoration deco;
            if (
                (deco = GameScreen.getStage().getObjectAt(tx, ty))
                 != null) {
                // Sets wasHit only on objects whose tierStats column 2 is 1, but any object stops
                // the enemy.
                if (GameData.tierStats[deco.kind][2] == 1) {
                    deco.wasHit = true;
                }
                setMode(0);
                return;
            }
            // Dies once 3 or more tiles from the target tile on either axis, e.g. target x 5 and
            // tile x 8.
            if ((Math.abs(tx - this.targetX) >= 3) ||
                (Math.abs(ty - this.targetY) >= 3)) {
                this.dead = true;
                return;
            }
        }
    }

    private final void updateWait() {
        switch (this.mode) {
            case 0:
                this.counter += 1;
                // Advances the animation on every second update, so this phase runs at half speed.
                if (this.counter % 2 == 0) {
                    if (advanceFrame(false)) {
                        setMode(1);
                    }
                }
                return;
            case 1:
                // Second phase: when the animation finishes, damages the unit on the spawn tile
                // with tierStats[7][0] and leaves the active list.
                if (advanceFrame(false)) {
                    BattleUnit target;
                    if ((target = ((BattleUnit)GameScreen
                        .getStage().layers[2]
                        [this.startX][this.startY]))
                        != null) {
                        target.takeDamage(GameData.tierStats[7][0]);
                        target.setMotion(30);
                        GameScreen.getStage().addToActive(target);
                    }

                    GameScreen.getStage().removeFromActive(this);
                    setMode(3);
                    this.dead = true;
                }
                return;
        }
    }

    // Builds pixel waypoints from tile (x, y) to tile (x2, y2); arc bends a horizontal path into an arc.
    private int[][] buildPath(int x, int y, int x2, int y2, boolean arc, int stepSize) {
        int s = 0;
        this.pathIndex = 0;
        int[][] newPath = null;

        if (x != x2) {
            boolean flag = x2 < x;
            // Distance in pixels minus 8. E.g. x 2 to 5 with step 8 gives s = 40, then 40/8+1 = 6
            // points, and remainder 0 is under half a step, so 6.
            s = Math.abs(x - x2) * 16 - 8;
            int roundedDown = s / stepSize + 1;
            int roundedUp = s / stepSize + 1 + 1;

            // A remainder of half a step or more adds one more point, rounding the count up.
            if (s % stepSize < stepSize >> 1) {
                roundedUp = roundedDown;
            }
            int n = roundedUp;

            // Short horizontal hops of at most one step become a plain two-point path from start
            // to end.
            if (s <= stepSize) {
                n = 2;
            }

            // Every point starts on the start tile's center, so only the coordinates set below
            // change.
            int[][] toReturn = new int[n][2];
            for (int b = 0; b < toReturn.length; b++) {
                toReturn[b][0] = x * 16 + 8;
                toReturn[b][1] = y * 16 + 8;
            }

            int stepUp = 0;
            int up = 0;

            if (arc) {
                up = 5;
            }
            // Example 2 to 5: x goes 40, 48, 56, 64, 72, 80; the last is then snapped to 88. With
            // arc the y offsets for 6 points are -5, -10, -15, -10, -5, 0.
            for (int b = 0; b < toReturn.length; b++) {
                if (flag) {
                    toReturn[b][0] = -b * stepSize +
                                    x * 16 + 8;
                } else {
                    toReturn[b][0] = b * stepSize +
                                    x * 16 + 8;
                }

                // With arc the points rise 5 pixels each through the first half and fall back
                // through the second, giving an arc.
                if (b < toReturn.length >> 1) {
                    stepUp -= up;
                    toReturn[b][1] += stepUp;
                } else {
                    stepUp += up;
                    toReturn[b][1] += stepUp;
                }
            }
            // Snaps the final x to the destination tile's center, whatever the stepping reached.
            toReturn[(toReturn.length - 1)][0] =
                x2 * 16 + 8;

            newPath = toReturn;
        }

        if (y != y2) {
            boolean flag = y2 < y;
            // A vertical path is sized the same way only when there was no horizontal move.
            // Otherwise the existing point count is reused and its y values, arc included, are
            // overwritten.
            if (newPath == null) {
                s = Math.abs(y - y2) * 16 - 8;
                int roundedDown = s / stepSize + 1;
                int roundedUp = s / stepSize + 1 + 1;

                if (s % stepSize < stepSize >>
                    1) {
                    roundedUp = roundedDown;
                }

                int n = roundedUp;

                if (s < stepSize) {
                    n = 2;
                }

                newPath = new int[n][2];
                for (int m = 0; m < newPath.length; m++) {
                    newPath[m][0] = x * 16 + 8;
                    newPath[m][1] = y * 16 + 8;
                }
            }
            for (int m = 0; m < newPath.length; m++) {
                if (flag) {
                    newPath[m][1] =
                        -m * stepSize +
                        y * 16 + 8;
                } else {
                    newPath[m][1] = m * stepSize +
                                y * 16 + 8;
                }
            }
            // Snaps the final y to the destination center.
            newPath[(newPath.length - 1)][1] =
                y2 * 16 + 8;
        }

        // Null when start and destination tiles are equal.
        return newPath;
    }

    protected final void startPath(int toX, int toY) {
        // 8-pixel waypoints from the spawn tile; stepAlongPath walks them from index 0.
        this.path = buildPath(this.startX, this.startY, toX, toY, false, 8);
        this.pathIndex = 0;

        if (this.startX == toX) {
            if (this.startY > toY) {
                this.setMode(3);
                return;
            }
            if (this.startY < toY) {
                this.setMode(4);
                return;
            }
        } else {
            // Any horizontal difference picks left or right; up or down is used only for a purely
            // vertical move.
            if (this.startX > toX) {
                this.setMode(5);
                return;
            }

            this.setMode(6);
        }
    }

    private void stepAlongPath(int skillType) {
        // Past the last waypoint the position stays put. The tile is checked for a unit on each
        // update until one is found, damaged, and the effect removed.
        if (this.pathIndex >= this.path.length) {
            int tx = this.pixelX / 16;
            int ty = this.pixelY / 16;

            BattleUnit target = GameScreen
                .getStage().getUnitAt(tx, ty);

            if (target != null) {
                // The skill type is negative. Its absolute value indexes effectDamage.
                target.takeDamage(GameData.effectDamage[
                    Math.abs(skillType)]);
                target.setMotion(30);
                GameScreen.getStage().addToActive(target);
                this.dead = true;
                GameScreen.getStage().removeFromActive(this);
            }
            return;
        }
        // Jumps straight to the next waypoint, one per update.
        this.pixelX = this.path[this.pathIndex][0];
        this.pixelY = this.path[this.pathIndex][1];

        this.pathIndex += 1;
    }
    /**
     * Plays the animation once. The unit on the current tile, if any, is damaged by
     * effectDamage[|skillType|], and the effect then ends either way.
     */
    private void endWithEffect(int skillType) {
        if (advanceFrame(false)) {
            int tx = this.pixelX / 16;
            int ty = this.pixelY / 16;

            BattleUnit unit;
            if ((unit = GameScreen.getStage().getUnitAt(tx, ty)) != null) {
                unit.takeDamage(GameData.effectDamage[
                    Math.abs(skillType)]);
                unit.setMotion(30);
                GameScreen.getStage().addToActive(unit);
            }
            this.dead = true;
            GameScreen.getStage().removeFromActive(this);
        }
    }

    private final void updatePlaceObject() {
        if (advanceFrame(false)) {
            // Places an object with id objectKind on the spawn tile. An object with id 4 also gets the
            // current player as owner and sets an environment flag.
            Decoration deco = GameScreen.getStage().placeObject(this.objectKind, this.startX, this.startY, 0);

            if (this.objectKind == 4) {
                deco.setFacing(GameScreen.getStage().mapScene.effectDirection);
                GameScreen.getStage().setEnvironmentFlag(this.startX, this.startY, true);
            }
            this.dead = true;
        }
    }

    /**
     * Goal is the target tile offset by unitStats[10][2] tiles in direction 0 to 3 (up, down,
     * left, right), with modes 3 to 6. Example: size 3, target (4,4), orient 2 gives goal (1,4)
     * and path x 72, 56, 40, 24.
     */
    protected final void aimAt(int orient) {
        goalX = targetX;
        goalY = targetY;
        short size = GameData.unitStats[10][2];

        switch (orient) {
            case 0:
                goalY -= size;
                setMode(3);
                break;
            case 1:
                goalY += size;
                setMode(4);
                break;
            case 2:
                goalX -= size;
                setMode(5);
                break;
            case 3:
                goalX += size;
                setMode(6);
                break;
        }

        path = buildPath(targetX, targetY, goalX, goalY, false, 16);
        // Starts at 1 to skip the point on the target tile itself.
        pathIndex = 1;
    }

    private final void updateStep() {
        if ((mode == 3) || (mode == 4) || (mode == 5) || (mode == 6)) {
            // Sits on the current waypoint and runs the hit checks on every update spent there, so
            // a unit can be damaged several times per point.
            pixelX = path[pathIndex][0];
            pixelY = path[pathIndex][1];

            BattleUnit unit;
            if ((unit = GameScreen
                .getStage().getUnitAt(this.pixelX / 16,
                this.pixelY / 16))
                != null) {
                GameScreen.getStage().addToActive(unit);
                unit.takeDamage(GameData.effectDamage[Math.abs(-11)]);
                unit.setMotion(30);
            }
            Decoration deco;
            if ((deco = GameScreen
                .getStage().getObjectAt(this.pixelX / 16,
                this.pixelY / 16))
                != null) {
                if (GameData.tierStats[deco.kind][2] == 1) {
                    deco.setState(12);
                }
            }

            // Moves to the next waypoint only when the animation wraps.
            if (advanceFrame(true)) {
                this.pathIndex += 1;
            }
            // After the last point, mode 0; the next update falls to the else branch and sets
            // dead.
            if (this.pathIndex >= this.path.length) {
                setMode(0);
            }
        } else {
            this.dead = true;
        }
    }
    private final void updateStrike() {
        // When the animation finishes, the unit on the spawn tile takes tierStats[7][0] damage and
        // motion 30, and the effect leaves the active list.
        if (advanceFrame(false)) {
            BattleUnit unit;
            if ((unit = ((BattleUnit)GameScreen
                .getStage().layers[2]
                [this.startX][this.startY]))
                != null) {
                unit.takeDamage(GameData.tierStats[7][0]);
                unit.setMotion(30);
                GameScreen.getStage().addToActive(unit);
            }
            GameScreen.getStage().removeFromActive(this);
            setMode(3);
            this.dead = true;
        }
    }

    protected final int tileX() {
        return this.pixelX / 16;
    }

    protected final int tileY() {
        return this.pixelY / 16;
    }

    protected final int getTargetX() {
        return this.targetX;
    }

    protected final int getTargetY() {
        return this.targetY;
    }
}
