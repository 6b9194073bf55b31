/**
 * Defines an actor whose state, in attrs[3], picks its frame from table. A hit in canCollideWith
 * costs health and moves it to state 6, and onHit then picks state 8 once stats[4] is zero or
 * below. At frames that carry an event, onDeath strikes the player and every enemy slot whose body
 * overlaps its attack rectangle. At frame range 1 with no health left, it may also spawn a
 * ShooterEntity copy of the actor id stored in stats[19]. Flag 4096 is set when that animation
 * ends.
 */
public final class Companion extends Actor
{
    /**
     * Only rows 0, 6 and 8 hold a value (frames 0, 1 and 2), and applyFrame reads element 0 of the
     * row for the current state.
     */
    public static final short table[][] = {
        new short[1], new short[0], new short[0], new short[0], new short[0], new short[0], {
            1
        }, new short[0], {
            2
        }
    };

    public final void initStats()
    {
        // stats[4] and stats[5] both start at attrs[22], and stats[4] is the value tested against
        // zero. attrs[20] and attrs[21] become the spawn id and the spawn chance that onDeath
        // uses.
        stats = new short[21];
        stats[5] = stats[4] = attrs[22];
        stats[19] = attrs[20];
        stats[20] = attrs[21];
        setState((short)0);
    }

    public final boolean update()
    {
        if(isBlocked())
            return false;
        super.update();
        return false;
    }

    public final void applyFrame()
    {
        super.setFrame(table[attrs[3]][0]);
    }

    public final boolean canCollideWith(Actor other, int damageBase)
    {
        // In states 6 and 8 hits are ignored, so a companion that is already reacting or dying
        // takes no more damage.
        if(attrs[3] == 6 || attrs[3] == 8)
        {
            return false;
        } else
        {
            // Damage is the attacker's range plus damageBase; for example, range 30 with base 200
            // changes health by -230.
            changeHealth(-(other.getRange() + damageBase));
            setState((short)6);
            return true;
        }
    }

    public final boolean isPassable()
    {
        // Returning false makes findTargets skip this actor; flag 4096 is set at the end of
        // onDeath.
        if(attrs[3] == 6 || attrs[3] == 8 || hasFlag(4096))
            return false;
        else
            return true;
    }

    public final byte[][] getBoxes()
    {
        return null;
    }

    public final boolean isFlying()
    {
        return false;
    }

    public final void onSpawn()
    {
    }

    public final void onHit()
    {
        // Nothing happens until the hit animation ends. Then it picks state 8 if stats[4] is zero
        // or below, and state 0 otherwise.
        if(isAnimFinished())
            if(stats[4] <= 0)
            {
                setState((short)8);
                return;
            } else
            {
                setState((short)0);
                return;
            }
    }

    /**
     * Returns true if at least one target was struck. Each target is turned by comparing its x
     * (attrs[8]) with this actor's x. The player goes to state 29 and enemies to state 19, while
     * other companions only take damage. Every strike passes base 200 to canCollideWith.
     */
    private boolean findTargets()
    {
        boolean found = false;
        short atkRect[] = getAttackRect();
        if(Game.player != null && !Game.player.hasFlag(4096) && Game.player.isPassable() && isSameRow(Game.player) && MathUtil.intersects(atkRect, Game.player.getBodyRect()))
        {
            Game.player.defaultDirection = isGreater(Game.player.attrs[8], attrs[8]);
            Game.player.setState((short)29);
            Game.player.canCollideWith(this, 200);
            found = true;
        }
        for(int slot = 0; slot < Game.enemyCount; slot++)
        {
            Actor actor = Game.getActor(Game.enemies[slot]);
            if(actor == null || actor.hasFlag(4096) || !actor.isPassable() || !isSameRow(actor) || !MathUtil.intersects(atkRect, actor.getBodyRect()))
                continue;
            if(actor instanceof Enemy)
            {
                actor.defaultDirection = isGreater(actor.attrs[8], attrs[8]);
                actor.setState((short)19);
                actor.canCollideWith(this, 200);
                found = true;
            }
            if(actor instanceof Companion)
            {
                actor.defaultDirection = isGreater(actor.attrs[8], attrs[8]);
                actor.canCollideWith(this, 200);
                found = true;
            }
        }

        return found;
    }

    public final void onDeath()
    {
        if(isFrameReached() && hasFrameEvent())
            findTargets();
        // The spawn needs the frame marker to be reached, a frame range of exactly 1, and health
        // at zero or below; then it rolls chance stats[20]. The copy is placed at this x, with
        // attrs[9] plus 3.
        if(isFrameReached() && getFrameRange() == 1 && stats[4] <= 0 && MathUtil.chance(stats[20]))
        {
            Actor target = Game.getActor(stats[19]);
            if(target instanceof ShooterEntity)
            {
                ShooterEntity eff = (ShooterEntity)Game.createActor(target, false);
                eff.setPosition(attrs[8], (short)(attrs[9] + 3));
            }
        }
        if(isAnimFinished())
        {
            // Setting 4096 takes the actor out of targeting, because both findTargets and
            // isPassable reject that flag.
            clearFlag(16);
            clearFlag(8);
            setFlag(4096);
        }
    }

}
