import javax.microedition.lcdui.Graphics;

/** Shots and thrown weapons: fly from a point the way the shooter faces, hurt the first actor of the other side they meet, end on a hit or past the view. */
public final class BulletFactory
{
    // x, y (ground), height, dx, dHeight, gravity, extra damage, frames left
    public static int bullets[][] = new int[16][8];
    public static Actor owners[] = new Actor[16];

    /** A thrown weapon or grenade; a gravity above 0 throws it up in an arc. */
    public static final int create(String name, int angle, int sheet, int frames, int effect, int x, int y, int height, int dx, int dy, int gravity, int damage, Actor owner, int life)
    {
        for(int i = 0; i < owners.length; i++)
            if(owners[i] == null)
            {
                int b[] = bullets[i];
                b[0] = x;
                b[1] = y;
                b[2] = height;
                b[3] = dx;
                b[4] = gravity > 0 ? gravity : dy;
                b[5] = gravity > 0 ? 3 : 0;
                b[6] = damage > 0 ? damage : 0;
                b[7] = life;
                owners[i] = owner;
                return i;
            }
        return -1;
    }

    /** A weapon's shot. */
    public static final int createAt(String name, int bulletId, boolean facingRight, int x, int y, int height, Actor owner)
    {
        return create(name, 0, -1, 1, -1, x, y, height, facingRight ? 12 : -12, 0, 0, 0, owner, 100);
    }

    /** An enemy's shot. */
    public static final int fire(String name, int bulletId, boolean facingRight, int x, int y, int height, Actor owner)
    {
        return createAt(name, bulletId, facingRight, x, y, height, owner);
    }

    public static final void update()
    {
        for(int i = 0; i < owners.length; i++)
        {
            if(owners[i] == null)
                continue;
            int b[] = bullets[i];
            b[0] += b[3];
            b[2] += b[4];
            b[4] -= b[5];
            b[7]--;
            if(hitTarget(i) || b[2] < 0 || b[7] <= 0 || b[0] < Game.bounds[0] || b[0] > Game.bounds[2])
                owners[i] = null;
        }
    }

    private static boolean hitTarget(int i)
    {
        int b[] = bullets[i];
        Actor owner = owners[i];
        for(int j = 0; j < Game.actors.length; j++)
        {
            Actor a = Game.actors[j];
            if(a == null || a == owner || (a == Game.player) == (owner == Game.player) || !a.isPassable()
                    || Math.abs(a.attrs[9] - b[1]) >= 10 || !MathUtil.isInside(b[0], b[1] - b[2], a.getBodyRect()))
                continue;
            a.canCollideWith(owner, b[6]);
            return true;
        }
        return false;
    }

    public static final void paint(Graphics g)
    {
        g.setColor(0xffee00);
        for(int i = 0; i < owners.length; i++)
            if(owners[i] != null)
                g.fillRect(bullets[i][0] - Game.cameraX - 2, bullets[i][1] - bullets[i][2] - Game.cameraY - 2, 4, 4);
    }

    public static final void clear()
    {
        for(int i = 0; i < owners.length; i++)
            owners[i] = null;
    }
}
