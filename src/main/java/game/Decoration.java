package game;

/**
 * Map object of layer 1: a trap, hazard, pickup or piece of scenery. StateTable draws it from kind
 * and sub, and GameData.tierStats[kind] holds its damage (column 0) and how it reacts (columns 2 to
 * 4). While an animation plays once it is in the stage's active list; sub 12 is the vanishing
 * animation, after which the object is removed.
 */
public final class Decoration {

    int kind;
    int sub;
    int frame;
    /**
     * Facing of a kind-4 object, 0 to 3. The stage locks and later unlocks the terrain tile it
     * names, so it must not change while the object stands.
     */
    int direction;
    boolean removed;
    boolean wasHit;

    /**
     * True while the current sub plays once; otherwise its animation loops.
     */
    private boolean playing;
    /**
     * The unit that stepped on this object; trigger acts on it at the end of its motion 29.
     */
    private BattleUnit unit;
    private Enemy strike;

    Decoration() {
    }

    Decoration(short kind, int sub) {
        this.kind = kind;
        setVariant(sub);
    }

    /**
     * Tall scenery (kinds 21 to 25) is drawn after the unit of its row, everything else before.
     */
    final int layer() {
        return kind >= 21 && kind <= 25 ? 1 : 0;
    }

    final void update(int x, int y) {
        LevelEngine stage = GameScreen.getStage();
        // A hit is played on the next update as the vanishing animation.
        if (wasHit) {
            wasHit = false;
            setState(12);
        }
        // Passable hazards strike a unit left standing on them when the turn rolls over (status 5),
        // which waits for the strike.
        if ((kind == 7 || kind == 8 || kind == 14 || kind == 15) && stage.engineStatus == 5
                && stage.layers[2][x][y] != null && (strike == null || strike.dead)) {
            // A new strike is made only when none is pending, so one object never stacks strikes
            // on a unit.
            strike = new Enemy(7, x, y);
            stage.addOther(strike, 1);
        }
        if (++frame < SpriteBank.getInstance().countParts(1, this)) {
            return;
        }
        frame = 0;
        if (playing) {
            playing = false;
            stage.removeFromActive(this);
            // Only the vanishing animation ends in removal. Kind 5 keeps its last pose on the map,
            // and every other kind moves on to vanishing.
            if (sub == 12) {
                removed = true;
            } else if (kind != 5) {
                setState(12);
            }
        }
    }

    /**
     * Sets off the object on tile (x, y). A unit that stepped on it (motion 100) is handed motion
     * 29, which calls trigger when it ends, or motion 26 on a kill trap. Any other unit on the tile
     * is hit at once.
     */
    final void onStepOn(int x, int y) {
        BattleUnit target = GameScreen.getStage().getUnitAt(x, y);
        if (kind == 5) {
            setState(1);
            if (target != null) {
                target.setMotion(26);
            }
        } else if (target != null && target.motion == 100) {
            unit = target;
            target.setMotion(29);
        } else {
            if (target != null) {
                target.takeDamage(GameData.tierStats[kind][0]);
                target.setMotion(30);
                GameScreen.getStage().addToActive(target);
            }
            setOff(x, y, target);
        }
    }

    /**
     * Applies the object to the unit that stepped on it: a pickup is taken and removed, anything
     * else deals its damage and is set off.
     */
    final void trigger() {
        switch (kind) {
            case 16:
                unit.incCounter(GameData.kindIds[sub]);
                GameScreen.getStage().checkTrap(sub);
                break;
            case 17:
                BattleUnit.incGlobal();
                break;
            case 18:
                unit.rechargeSkill();
                break;
            default:
                unit.takeDamage(GameData.tierStats[kind][0]);
                setOff(unit.tileX, unit.tileY, unit);
                // Returns so that only pickups are marked removed here. setOff decides the fate of
                // everything else.
                return;
        }
        removed = true;
    }

    /**
     * A blast trap sends a projectile three tiles each way and a holding trap holds the unit on it
     * until dispose. Kinds with a set-off pose play it before they vanish.
     */
    private void setOff(int x, int y, BattleUnit target) {
        LevelEngine stage = GameScreen.getStage();
        switch (kind) {
            case 2:
                for (int orient = 3; orient <= 6; orient++) {
                    Enemy blast = new Enemy(2, x, y);
                    blast.turnToward(orient);
                    stage.addOther(blast, 0);
                }
                setState(1);
                return;
            case 4:
                // The set-off pose keeps the facing in the low two bits and sets bit 2. For
                // example, sub 2 becomes 6.
                setState(sub | 4);
                return;
            case 6:
                if (target != null) {
                    Enemy hold = new Enemy(6, x, y);
                    stage.addOther(hold, 1);
                    // It loops until the unit is let go, so it must not hold up the turn.
                    stage.removeFromActive(hold);
                    target.holdBy(hold);
                    return;
                }
                break;
            case 9:
                setState(1);
                return;
        }
        setState(12);
    }

    /**
     * Plays sub once; the same sub again changes nothing.
     */
    final void setState(int sub) {
        if (this.sub == sub) {
            return;
        }
        this.sub = sub;
        // Starts at -1 because update increments before drawing, so the first frame shown is 0.
        frame = -1;
        playing = true;
        GameScreen.getStage().addToActive(this);
    }

    final void setVariant(int sub) {
        this.sub = sub;
        // The facing is the low two bits of sub. For example, sub 6 gives direction 2.
        direction = sub & 3;
    }

    /**
     * dir is the chosen direction, 1 to 4, as MapScene.effectDirection holds it.
     */
    final void setFacing(int dir) {
        setVariant(dir - 1);
    }

    final void dispose() {
        GameScreen.getStage().removeFromActive(this);
        removed = true;
    }
}
