/*
 * Models one interactive level object (spring, trap, box, TNT, board, key, detonator, stone, coin,
 * Billy, cage with Flaxy, or bird) whose behaviour is chosen by its type constant. Positions and
 * sizes are fixed-point, where dividing by PlatformGameEngine.BIT_MOVE_VALUE gives a cell index,
 * and Y grows upward. The game calls collideConfirm to refine a hit, then activate or
 * activateFromCollision to trigger the object. It calls update each frame with the elapsed delta
 * and paint to draw. Solid objects write their own flags into the shared engine collision grid, so
 * every move or removal must clear the cells it set before setting new ones.
 */
import javax.microedition.lcdui.Graphics;

public class Special
{
    public static final int TYPE_SPRING_LEFT = 0;
    public static final int TYPE_SPRING_UP = 1;
    public static final int TYPE_SPRING_MEGA_UP = 2;
    public static final int TYPE_SPRING_RIGHT = 3;
    public static final int TYPE_TRAP = 4;
    public static final int TYPE_BOX = 5;
    public static final int TYPE_BOX_TNT = 6;
    public static final int TYPE_WOODEN_BOARD = 7;
    public static final int TYPE_KEY = 8;
    public static final int TYPE_DETONATOR = 9;
    public static final int TYPE_STONE = 10;
    public static final int TYPE_COIN = 11;
    public static final int TYPE_BILLY = 12;
    public static final int TYPE_CAGE_AND_FLAXY = 13;
    public static final int TYPE_BIRD = 14;
    public static final int TYPE_SPRING_SMALL_UP = 15;
    public static final int TYPE_NUM = 16;
    
    /**
     * One of the TYPE_ constants, fixed at construction; it selects every branch in update,
     * activate, collideConfirm and paint.
     */
    private int type;
    /**
     * Fixed-point position of the object's lower-left corner; cellX and cellY track the cell it
     * owns in the collision grid.
     */
    private int fPosX, fPosY;
    private int cellX, cellY;
    /**
     * Kept as 0 or 1 rather than a boolean because paint adds it straight to an animation row
     * number.
     */
    private int isActive;
    /**
     * Milliseconds since the last activation, advanced in update; drives animation frames and the
     * detonator and bird timers.
     */
    private int stateTime;
    private boolean isAlive = true;
    private GameAnimation anim;
    
    /**
     * Sprite size in pixels, used by paint for culling and for the screen-space Y flip.
     */
    private int specialWidthInPixels;
    private int specialHeightInPixels;
    /**
     * Sprite size converted to fixed-point units, used for hit boxes and physics.
     */
    private int specialHeight;
    private int specialWidth;

    /**
     * Only a key with this set runs the falling and bouncing physics in update.
     */
    private boolean isKeyMovable;
   
    private static int FALLING_LEFT = 1;
    private static int FALLING_RIGHT = 2;
    /**
     * Direction of a sliding stone, FALLING_LEFT or FALLING_RIGHT; it has meaning only while
     * isActive is 1.
     */
    private int fallingDir;
    /**
     * Stone drop delay in ms: positive while counting down, -1 once it has run out, and 0 when no
     * delay is pending.
     */
    private int fallingDelay;
    
    /**
     * Fixed-point vertical speed, negative when moving down; shared by the stone, board and key
     * physics.
     */
    private int fVY;
    
    private boolean isFalling;
    /**
     * Previous-frame copies of the stone's sliding and falling state, read by wasMoving and by the
     * drop-delay rule.
     */
    private int isStonePrevActive;
    private boolean isStonePrevFalling;
    /**
     * Number of bounces a movable key still has left.
     */
    private int bouncingNum;
    
    private int flaxyWidthInPixels;
    private int flaxyHeightInPixels;
    private int flaxyWidth;
    private int flaxyHeight;
    /**
     * Flaxy's own fixed-point position, which moves apart from the cage once it is released.
     */
    private int fFlaxyPosX, fFlaxyPosY;
    private boolean isLanding;
    private int fLandingPosX, fLandingPosY;
    /**
     * The Billy object Flaxy flies to; it is set when Billy is found near Flaxy and activated on
     * landing.
     */
    private Special billy;
    private boolean isLanded;
    /**
     * Set once Game.detonate reports there is nothing more to blow up, so the detonator stops
     * firing.
     */
    private boolean isDisarmed;
    
    /**
     * Bird facing and flight direction, drawn from MainCanvas.getRandom(-1, 1); paint uses dir + 1
     * as the idle animation row.
     */
    private int dir;
    
    /**
     * Remaining ms for the speech bubble drawn in paint; it counts down in update and is clamped
     * at 0.
     */
    private int bubbleTime;
    
    public Special(int _type, int _cellX, int _cellY, int _fPosX, int _fPosY, GameAnimation _anim)
    {
        type = _type;
        cellX = _cellX;
        cellY = _cellY;
        fPosX = _fPosX;
        fPosY = _fPosY;
        anim = _anim;
        
        specialWidthInPixels = anim.getWidth();
        specialHeightInPixels = anim.getHeight();
        // Converts pixel size to fixed-point cell units: with a sprite as wide as one sector,
        // specialWidth equals BIT_MOVE_VALUE, which is exactly one cell.
        specialWidth = (specialWidthInPixels * PlatformGameEngine.BIT_MOVE_VALUE) / PlatformGameEngine.sectorWidth;
        specialHeight = (specialHeightInPixels * PlatformGameEngine.BIT_MOVE_VALUE) / PlatformGameEngine.sectorHeight;
        
        // Solid objects block their home cell on all four collision sides (indices 0 to 3), so the
        // player and stones treat them as walls.
        if ((_type == TYPE_BOX) || (_type == TYPE_STONE) || (_type == TYPE_BOX_TNT) || (_type == TYPE_DETONATOR))
        {
            for (int i = 0; i < 4; i++)
                PlatformGameEngine.setCollision(_cellX, _cellY, i, true);
        }
        // A board only blocks from above, so it can be stood on but passed through from the sides
        // and from below.
        if (_type == TYPE_WOODEN_BOARD)
            PlatformGameEngine.setCollision(_cellX, _cellY, PlatformGameEngine.COLLIDE_TYPE_UP, true);
        
        if (_type == TYPE_CAGE_AND_FLAXY)
        {
            flaxyWidthInPixels = Game.flaxyAnim.getWidth();
            flaxyHeightInPixels = Game.flaxyAnim.getHeight();
            flaxyWidth = (flaxyWidthInPixels * PlatformGameEngine.BIT_MOVE_VALUE) / PlatformGameEngine.sectorWidth;
            flaxyHeight = (flaxyHeightInPixels * PlatformGameEngine.BIT_MOVE_VALUE) / PlatformGameEngine.sectorHeight;
        }
        
        if (_type == TYPE_BIRD)
            dir = MainCanvas.getRandom(-1, 1);
            
        if (_type == TYPE_KEY)            
            bouncingNum = 3;
            
        // A coin's stored Y is raised by 256 fixed units, which shifts both its hit box and the
        // place it is drawn.
        if (_type == TYPE_COIN)
            fPosY += 256;
    }

    /**
     * Releases the collision cells a stone holds before it is discarded; every other type leaves
     * the grid untouched here. A sliding stone straddles its cell and the next one, so both
     * columns under fPosX are cleared whenever fPosX is not on a cell boundary.
     */
    public void close()
    {
        if (type == TYPE_STONE)
        {
            if (isFalling)
                setFallingCollisionOff();
            if (isActive == 1)
            {
                int x = fPosX / PlatformGameEngine.BIT_MOVE_VALUE;
                for (int i = 0; i < 4; i++)
                {
                    PlatformGameEngine.setCollision(x, cellY, i, false);
                    if ((x << PlatformGameEngine.BIT_MOVE) != fPosX)
                        PlatformGameEngine.setCollision(x + 1, cellY, i, false);
                }
            }
            for (int i = 0; i < 4; i++)
                PlatformGameEngine.setCollision(cellX, cellY, i, false);
        }
    }

    /**
     * Moves the object and derives its cell by integer division, so any position inside a cell
     * maps to that cell; this does not update the collision grid.
     */
    public final void setfPos(int x, int y)
    {
        fPosX = x;
        fPosY = y;
        cellX = fPosX / PlatformGameEngine.BIT_MOVE_VALUE;
        cellY = fPosY / PlatformGameEngine.BIT_MOVE_VALUE;
    }
    
    public final void setKeyMovable(boolean movable)        
    {
        isKeyMovable = movable;
    }
    
    public final int getType()      { return type; }
    public final int getCellX()     { return cellX; }
    public final int getCellY()     { return cellY; }
    public final int getfPosX()     { return fPosX; }
    public final int getfPosY()     { return fPosY; }
    public final int getWidth()     { return specialWidth; }
    public final int getHeight()    { return specialHeight; }
    public final boolean isAlive()  { return isAlive; }
    /**
     * A stone counts as moving while sliding sideways or falling; every other type always returns
     * false.
     */
    public final boolean isMoving() { return (type == TYPE_STONE) && ((isActive == 1) || isFalling); }  
    public final boolean wasMoving()  { return (type == TYPE_STONE) && ((isStonePrevActive == 1) || isStonePrevFalling); }
    
    public boolean canKill()
    {
        return (type == TYPE_STONE) && (isFalling || (isActive == 1));
    }
            
    /**
     * Reports whether a moving stone crushes the player whose box is (x1, y1)-(x2, y2). The player
     * box is first narrowed to a 10-unit-wide strip around its horizontal centre, so grazing the
     * stone's side does not count. A falling stone then kills only if the player's Y is at or
     * below the stone's Y. A sliding stone kills only if the player is ahead of it in the slide
     * direction.
     */
    public boolean isKill(int x1, int y1, int x2, int y2)   
    {
        if (type == TYPE_STONE)
        {
            if (!isFalling && (isActive != 1))
                return false;
                
            int xc = (x2 + x1) / 2;
            x1 = xc - 5;
            x2 = xc + 5 - 1;
            int specialX1 = fPosX;
            int specialY1 = fPosY;
            int specialX2 = fPosX + specialWidth - 1;
            int specialY2 = fPosY + specialHeight - 1;
            if (!PlatformGameEngine.isPointInRect(x1, y1, specialX1, specialY1, specialX2, specialY2)
                    && !PlatformGameEngine.isPointInRect(x2, y1, specialX1, specialY1, specialX2, specialY2)
                    && !PlatformGameEngine.isPointInRect(x2, y2, specialX1, specialY1, specialX2, specialY2)
                    && !PlatformGameEngine.isPointInRect(x1, y2, specialX1, specialY1, specialX2, specialY2))
                return false;
                
            if (isFalling)
            {
                int y = Game.fPlayerPosY - fPosY;
                return y <= 0;
            }

            if (isActive == 1)
            {
                int x = Game.fPlayerPosX - fPosX;
                if ((fallingDir == FALLING_RIGHT) && (x > 0))
                    return true;
                if ((fallingDir == FALLING_LEFT) && (x < 0))
                    return true;
                return false;
            }
                
            return false;
        }
        return false;
    }
    
    /**
     * Refines a coarse overlap test per type and returns true when the touch should trigger the
     * object; any type not listed below accepts every touch.
     */
    public boolean collideConfirm(int x1, int y1, int x2, int y2)
    {
        if (((type == TYPE_SPRING_UP) || (type == TYPE_SPRING_MEGA_UP) || (type == TYPE_SPRING_SMALL_UP)))
        {
            int specialX1 = fPosX +  specialWidth / 6;
            int specialY1 = fPosY;
            int specialX2 = fPosX + specialWidth  * 5 / 6;
            int specialY2 = fPosY + specialHeight / 4;

            if (!PlatformGameEngine.isPointInRect(x1, y1, specialX1, specialY1, specialX2, specialY2)
                    && !PlatformGameEngine.isPointInRect(x2, y1, specialX1, specialY1, specialX2, specialY2)
                    && !PlatformGameEngine.isPointInRect(x2, y2, specialX1, specialY1, specialX2, specialY2)
                    && !PlatformGameEngine.isPointInRect(x1, y2, specialX1, specialY1, specialX2, specialY2))
                return false;
            return true;
        }
        
        // A left spring is a diagonal pad that accepts the touch only when the point's X offset is
        // at least its Y offset, meaning on or below the line x = y from the corner.
        if ((type == TYPE_SPRING_LEFT))
        {
            int x = x1 - fPosX;
            int y = y1 - fPosY;

            if (x < y)
                return false;
            return true;
        }
        
        // A right spring mirrors the left one: it accepts the touch when the Y offset is no more
        // than specialWidth minus the X offset.
        if ((type == TYPE_SPRING_RIGHT))
        {
            int x = x1 - fPosX;
            int y = y1 - fPosY;

            if ((specialWidth - x) < y)
                return false;
            return true;
        }
        
        // The cage triggers only when the centre of the player box lies inside it.
        if ((type == TYPE_CAGE_AND_FLAXY))
        {
            int specialX1 = fPosX;
            int specialY1 = fPosY;
            int specialX2 = fPosX + specialWidth;
            int specialY2 = fPosY + specialHeight;
            return PlatformGameEngine.isPointInRect((x1 + x2) / 2, (y1 + y2) / 2, specialX1, specialY1, specialX2, specialY2);
        }
        
        // The detonator is rejected while the player moves upward; otherwise it checks the point
        // at the box's horizontal middle and y1.
        if (type == TYPE_DETONATOR)
        {
            if (Game.fPlayerVY > 0)
                return false;
                
            int specialX1 = fPosX;
            int specialY1 = fPosY;
            int specialX2 = fPosX + specialWidth;
            int specialY2 = fPosY + specialHeight;
            return PlatformGameEngine.isPointInRect((x1 + x2) / 2, y1, specialX1, specialY1, specialX2, specialY2);
        }
        
        return true;
    }

    /**
     * Removes a box or TNT from the collision grid and spawns four debris particles with piece
     * indices 0 to 3 and a lifetime of 3000. A plain box and TNT use different velocity pairs.
     */
    private void destroyBox()
    {
        int v = 5120;
        for (int i = 0; i < 4; i++)
            PlatformGameEngine.setCollision(cellX, cellY, i, false);
        if (type == TYPE_BOX)
        {
            Game.createParticle(Particle.TYPE_BOX_PART, 0, 3000, fPosX, fPosY, -v, v * 3);
            Game.createParticle(Particle.TYPE_BOX_PART, 1, 3000, fPosX, fPosY, -v, v * 2);

            Game.createParticle(Particle.TYPE_BOX_PART, 2, 3000, fPosX, fPosY, v, v * 3);
            Game.createParticle(Particle.TYPE_BOX_PART, 3, 3000, fPosX, fPosY, v, v * 2);
        }
        else
        {
            Game.createParticle(Particle.TYPE_BOX_PART, 0, 3000, fPosX, fPosY, -v,  v);
            Game.createParticle(Particle.TYPE_BOX_PART, 1, 3000, fPosX, fPosY, -v, -v);

            Game.createParticle(Particle.TYPE_BOX_PART, 2, 3000, fPosX, fPosY, v,  v);
            Game.createParticle(Particle.TYPE_BOX_PART, 3, 3000, fPosX, fPosY, v, -v);
        }
    }
    
    /**
     * Clears all four sides in the row under fPosY, and also the row above it when the stone sits
     * between two rows. This must run with the old fPosY, before the position changes, or stale
     * flags stay in the grid.
     */
    private void setFallingCollisionOff()
    {
        int y = fPosY / PlatformGameEngine.BIT_MOVE_VALUE;
        for (int i = 0; i < 4; i++)
        {
            PlatformGameEngine.setCollision(cellX, y, i, false);
            if ((y << PlatformGameEngine.BIT_MOVE) < fPosY)
                PlatformGameEngine.setCollision(cellX, y + 1, i, false);
        }
    }
    
    /**
     * Marks a falling stone as solid at its current position: left and right sides in each row it
     * overlaps. The top side goes only on the highest row it covers, so things can land on it.
     */
    private void setFallingCollisionOn()
    {
        int y = fPosY / PlatformGameEngine.BIT_MOVE_VALUE;
        PlatformGameEngine.setCollision(cellX, y, PlatformGameEngine.COLLIDE_TYPE_LEFT, true);
        PlatformGameEngine.setCollision(cellX, y, PlatformGameEngine.COLLIDE_TYPE_RIGHT, true);
        if ((y << PlatformGameEngine.BIT_MOVE) < fPosY)
        {
            PlatformGameEngine.setCollision(cellX, y + 1, PlatformGameEngine.COLLIDE_TYPE_LEFT, true);
            PlatformGameEngine.setCollision(cellX, y + 1, PlatformGameEngine.COLLIDE_TYPE_RIGHT, true);
            PlatformGameEngine.setCollision(cellX, y + 1, PlatformGameEngine.COLLIDE_TYPE_UP, true);
        }
        else
        {
            PlatformGameEngine.setCollision(cellX, y, PlatformGameEngine.COLLIDE_TYPE_UP, true);
        }
    }
    
    /**
     * Advances the object by delta milliseconds. Dead objects are skipped entirely.
     */
    public void update(int delta)
    {
        if (!isAlive)
            return;
            
        stateTime += delta;
        
        bubbleTime -= delta;
        if (bubbleTime < 0)
            bubbleTime = 0;
        
        // Springs, trap, box, TNT, key and coin only show their triggered state for 1000 ms before
        // returning to idle, which also re-enables activate for them.
        if ((type != TYPE_STONE) && (type != TYPE_WOODEN_BOARD) && (type != TYPE_BIRD) && (type != TYPE_DETONATOR) && 
            (type != TYPE_CAGE_AND_FLAXY) && (type != TYPE_BILLY))
        {
            if ((isActive == 1) && (stateTime > 1000))
            {
                isActive = 0;
            }
        }
        // The stone runs a state machine: at rest, waiting to drop (fallingDelay), falling
        // (isFalling) or sliding one cell sideways (isActive 1). Its collision cells are kept in
        // step with each move.
        if (type == TYPE_STONE)
        {
            isStonePrevFalling = isFalling;
            
            if (isActive == 0)
            {
                // While the drop delay counts down the stone does not move; reaching zero stores
                // -1 so the next frame's fall check knows the wait is over.
                if (fallingDelay > 0)
                {
                    fallingDelay -= delta;
                    if (fallingDelay <= 0)
                        fallingDelay = -1;
                }
                else
                {
                    // Gravity lowers fVY and the speed is capped at MAX_DESCENT_SPEED cells; the
                    // move is (fVY * delta) / BIT_MOVE_VALUE fixed units.
                    fVY -= Game.GRAVITY * delta;
                    if (-fVY > Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE)
                        fVY = -Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE;
                    int fPosX2 = fPosX + specialWidth / 2;
                    int fNewPosY = fPosY + (fVY * delta) / PlatformGameEngine.BIT_MOVE_VALUE;
                    if (fNewPosY != fPosY)
                    {
                        // The sweep starts one unit below the stone's base so its own top flag
                        // does not count, and it tests the column under the stone's horizontal
                        // centre.
                        if (PlatformGameEngine.isCollide(fPosX2, fPosY - 1, fPosX2, fNewPosY, PlatformGameEngine.COLLIDE_TYPE_UP))
                        {
                            // A falling stone that meets a board breaks through: boards in this
                            // and both neighbouring columns of that row lose their collision and
                            // start to fall, while the stone carries on.
                            if (isFalling)
                            {
                                int cellY2 = PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE;
                                Special s = Game.findSpecial(cellX, cellY2);
                                if ((s != null) && (s.getType() == Special.TYPE_WOODEN_BOARD))
                                {
                                    setFallingCollisionOff();
                                    fPosY = fNewPosY;
                                    setFallingCollisionOn();
                                    
                                    for (int i = -1; i <= 1; i++)
                                    {
                                        s = Game.findSpecial(cellX + i, cellY2);
                                        if ((s != null) && (s.getType() == Special.TYPE_WOODEN_BOARD))
                                        {
                                            for (int j = 0; j < 4; j++)
                                                PlatformGameEngine.setCollision(cellX + i, cellY2, j, false);
                                            s.activate(false);
                                        }
                                    }
                                }
                                else
                                {
                                    setFallingCollisionOff();
                                    // The stone lands on top of the cell it hit: if collisionY
                                    // lies in row 4, fPosY becomes the start of row 5 and the
                                    // stone blocks that cell on all sides.
                                    fPosY = ((PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE) + 1) << PlatformGameEngine.BIT_MOVE;
                                    cellY = fPosY / PlatformGameEngine.BIT_MOVE_VALUE;
                                    fVY = 0;
                                    for (int i = 0; i < 4; i++)
                                        PlatformGameEngine.setCollision(cellX, cellY, i, true);
                                    isFalling = false;
                                }
                            }
                            else
                            {
                                // A resting stone that still has support resets its drop state. If
                                // another stone sits on top it stays put. If it sits on a stone,
                                // it rolls off to the left when the cell beside it and the cell
                                // under that are both free, otherwise to the right.
                                fallingDelay = 0;
                                fVY = 0;
                                
                                Special over = Game.findSpecial(cellX, cellY + 1);
                                if ((over != null) && (over.getType() == Special.TYPE_STONE))
                                {
                                }
                                else
                                {
                                    Special under = Game.findSpecial(cellX, cellY - 1);
                                    if ((under != null) && (under.getType() == Special.TYPE_STONE))
                                    {
                                        if ((cellX > 0) && !PlatformGameEngine.isPointCollide((cellX - 1) << PlatformGameEngine.BIT_MOVE, cellY << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_RIGHT)
                                                        && !PlatformGameEngine.isPointCollide((cellX - 1) << PlatformGameEngine.BIT_MOVE, (cellY - 1) << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_UP))
                                        {
                                            isActive = 1;
                                            fallingDir = FALLING_LEFT;
                                            // The destination cell is claimed on all sides before
                                            // the slide starts, so nothing else can move into it
                                            // meanwhile.
                                            for (int i = 0; i < 4; i++)
                                                PlatformGameEngine.setCollision(cellX - 1, cellY, i, true);
                                        }
                                        else if ((cellX < PlatformGameEngine.levelWidth * PlatformGameEngine.BOARD_WIDTH - 1) &&
                                                    !PlatformGameEngine.isPointCollide((cellX + 1) << PlatformGameEngine.BIT_MOVE, cellY << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_LEFT)
                                                    && !PlatformGameEngine.isPointCollide((cellX + 1) << PlatformGameEngine.BIT_MOVE, (cellY - 1) << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_UP))
                                        {
                                            isActive = 1;
                                            fallingDir = FALLING_RIGHT;
                                            for (int i = 0; i < 4; i++)
                                                PlatformGameEngine.setCollision(cellX + 1, cellY, i, true);
                                        }
                                    }
                                }
                            }
                        }
                        else 
                        {
                            // Support has gone. A stone that was at rest last frame and has not
                            // yet waited gets a 333 ms delay; one that just finished a slide, or
                            // whose delay has expired, starts to fall at once.
                            if (!isFalling)
                            {
                                if ((isStonePrevActive == 0) && (fallingDelay != -1))
                                {
                                    fallingDelay = 333;
                                    fVY = 0;
                                }
                                else
                                {
                                    fallingDelay = 0;
                                    // The home cell is released before the falling collision is
                                    // written, so the cell the stone leaves does not stay solid.
                                    for (int i = 0; i < 4; i++)
                                        PlatformGameEngine.setCollision(cellX, cellY, i, false);
                                    fPosY = fNewPosY;
                                    setFallingCollisionOn();
                                    isFalling = true;
                                }
                            }
                            else
                            {
                                setFallingCollisionOff();
                                fPosY = fNewPosY;
                                // A stone that has dropped wholly below Y 0 is killed instead of
                                // being given new collision flags.
                                if (fPosY < -specialHeight)
                                    isAlive = false;
                                else
                                    setFallingCollisionOn();
                            }
                        }
                    }
                    else
                    {
                        // The computed move rounded to no change, for example when delta is 0, so
                        // the stone is not treated as falling this frame.
                        isFalling = false;
                    }
                }
            }
            
            isStonePrevActive = isActive;
            // Sliding moves the stone 5 fixed units per ms. When it reaches the next cell boundary
            // it gives up its old cell, snaps to the new one and stops. If it is still on top of a
            // stone and the next cell and the one below it are free, it claims that cell and
            // slides again.
            if (isActive == 1)
            {
                int stoneSpeed = 5;
                if (fallingDir == FALLING_RIGHT)
                {
                    fPosX += stoneSpeed * delta;
                    if (fPosX >= ((cellX + 1) << PlatformGameEngine.BIT_MOVE))
                    {
                        for (int i = 0; i < 4; i++)
                            PlatformGameEngine.setCollision(cellX, cellY, i, false);
                        cellX++;
                        fPosX = cellX << PlatformGameEngine.BIT_MOVE;
                        isActive = 0;
                        
                        Special under = Game.findSpecial(cellX, cellY - 1);
                        if ((under != null) && (under.getType() == Special.TYPE_STONE) &&
                                (cellX < PlatformGameEngine.levelWidth * PlatformGameEngine.BOARD_WIDTH - 1) &&
                                    !PlatformGameEngine.isPointCollide((cellX + 1) << PlatformGameEngine.BIT_MOVE, cellY << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_LEFT)
                                    && !PlatformGameEngine.isPointCollide((cellX + 1) << PlatformGameEngine.BIT_MOVE, (cellY - 1) << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_UP))
                        {
                            isActive = 1;
                            fallingDir = FALLING_RIGHT;
                            for (int i = 0; i < 4; i++)
                                PlatformGameEngine.setCollision(cellX + 1, cellY, i, true);
                        }
                    }
                }
                if (fallingDir == FALLING_LEFT)
                {
                    fPosX -= stoneSpeed * delta;
                    // Moving left also stops at X below 0, so the stone cannot pass the level's
                    // left edge.
                    if ((fPosX <= ((cellX - 1) << PlatformGameEngine.BIT_MOVE)) || (fPosX < 0))
                    {
                        for (int i = 0; i < 4; i++)
                            PlatformGameEngine.setCollision(cellX, cellY, i, false);
                        cellX--;
                        fPosX = cellX << PlatformGameEngine.BIT_MOVE;
                        isActive = 0;
                        
                        Special under = Game.findSpecial(cellX, cellY - 1);
                        if ((under != null) && (under.getType() == Special.TYPE_STONE) &&
                                (cellX > 0) && !PlatformGameEngine.isPointCollide((cellX - 1) << PlatformGameEngine.BIT_MOVE, cellY << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_RIGHT)
                                && !PlatformGameEngine.isPointCollide((cellX - 1) << PlatformGameEngine.BIT_MOVE, (cellY - 1) << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_UP))
                        {
                            isActive = 1;
                            fallingDir = FALLING_LEFT;
                            for (int i = 0; i < 4; i++)
                                PlatformGameEngine.setCollision(cellX - 1, cellY, i, true);
                        }
                    }
                }
            }
        }
        // An activated board just falls under capped gravity, with no collision checks, until it
        // is wholly below Y 0 and dies.
        if (type == TYPE_WOODEN_BOARD)
        {
            if (isActive == 1)
            {
                fVY -= Game.GRAVITY * delta;
                if (-fVY > Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE)
                    fVY = -Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE;
                int fNewPosY = fPosY + (fVY * delta) / PlatformGameEngine.BIT_MOVE_VALUE;
                fPosY = fNewPosY;
                if (fPosY < -specialHeight)
                    isAlive = false;
            }
        }
        // A movable key falls and, when it hits a top surface, snaps onto the cell above the hit.
        // While bounces remain it reverses with three quarters of its speed: fVY -4000 becomes
        // 3000.
        if ((type == TYPE_KEY) && isKeyMovable)
        {
            fVY -= Game.GRAVITY * delta;
            if (-fVY > Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE)
                fVY = -Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE;
            int fNewPosY = fPosY + (fVY * delta) / PlatformGameEngine.BIT_MOVE_VALUE;
            if (PlatformGameEngine.isCollide(fPosX + specialWidth / 2, fPosY, fPosX + specialWidth / 2, fNewPosY, PlatformGameEngine.COLLIDE_TYPE_UP))
            {
                fPosY = ((PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE) + 1) << PlatformGameEngine.BIT_MOVE;
                if (bouncingNum > 0)
                {
                    fVY = -fVY * 3 / 4;
                    bouncingNum--;
                }
            }
            else
            {
                fPosY = fNewPosY;
            }
        }
        // After activation the detonator calls Game.detonate again every 1000 ms. Subtracting the
        // interval keeps the rhythm even when a frame overshoots it. It stops once detonate
        // returns false.
        if ((type == TYPE_DETONATOR) && (isActive == 1) && !isDisarmed)
        {
            int tntTime = 1000;
            if (stateTime > tntTime)
            {
                boolean isNext = Game.detonate();
                
                stateTime -= tntTime;
                if (!isNext)
                    isDisarmed = true;
            }
        }
        // Once released, Flaxy flies toward a target and each frame closes a fraction delta /
        // BIT_MOVE_VALUE of the remaining gap, so it slows as it arrives.
        if ((type == TYPE_CAGE_AND_FLAXY) && (isActive == 1))
        {
            if (isLanding)
            {
                int x = fLandingPosX - fFlaxyPosX;
                int y = fLandingPosY - fFlaxyPosY;
                // Landing counts as done when Flaxy is within 128 units on both axes. Calling
                // billy.activate again on later frames returns at once, because Billy is already
                // active.
                if ((Math.abs(x) < 128) && (Math.abs(y) < 128))
                {
                    isLanded = true;
                    billy.activate(false);
                }
                fFlaxyPosX += (x * delta) / PlatformGameEngine.BIT_MOVE_VALUE;
                fFlaxyPosY += (y * delta) / PlatformGameEngine.BIT_MOVE_VALUE;
            }
            else
            {
                // Scans the 3-by-3 cells around and below Flaxy for Billy; the landing point is
                // one cell above Billy's position.
                for (int i = -1; i <= 1; i++)
                    for (int j = -2; j <= 0; j++)
                    {
                        Special s = Game.findSpecial(fFlaxyPosX / PlatformGameEngine.BIT_MOVE_VALUE + i, fFlaxyPosY / PlatformGameEngine.BIT_MOVE_VALUE + j);
                        if ((s != null) && (s.getType() == Special.TYPE_BILLY))
                        {
                            isLanding = true;
                            billy = s;
                            fLandingPosX = s.getfPosX();
                            fLandingPosY = s.getfPosY() + PlatformGameEngine.BIT_MOVE_VALUE;
                        }
                    }
                
                if (!isLanding)
                {
                    // Without Billy in range, Flaxy follows a point 2048 units above the player's
                    // centre.
                    int x = Game.fPlayerPosX + Game.playerWidth / 2 - (fFlaxyPosX + flaxyWidth / 2);
                    int y = Game.fPlayerPosY + Game.playerHeight / 2 + 2048 - (fFlaxyPosY + flaxyHeight / 2);
                    
                    fFlaxyPosX += (x * delta) / PlatformGameEngine.BIT_MOVE_VALUE;
                    fFlaxyPosY += (y * delta) / PlatformGameEngine.BIT_MOVE_VALUE;
                }
            }  
        }
        // An active bird flies away with a diagonal motion of dir * 5 horizontally and 5 upward
        // per ms. An idle bird re-checks every 500 ms and picks a new direction only when
        // MainCanvas.getRandom(0, 3) returns 0.
        if (type == TYPE_BIRD)
        {
            if (isActive == 1)
            {
                fPosX += dir * 5 * delta;
                fPosY += 5 * delta;
            }
            else
            {
                int turnTime = 500;
                if (stateTime > turnTime)
                {    
                    stateTime -= turnTime;
                    int r = MainCanvas.getRandom(0, 3);
                    if (r == 0)
                        dir = MainCanvas.getRandom(-1, 1);
                }
            }
        }
    }
    
    /**
     * Only boxes and stones react to being bumped through the collision grid;
     * activateFromCollision handles them.
     */
    public boolean canBeActivatedFromCollision()
    {
        return (type == TYPE_BOX) || (type == TYPE_STONE);
    }
    
    public void activateFromCollision(int collType)
    {
        // A box is destroyed only by a hit from its underside, COLLIDE_TYPE_DOWN.
        if ((type == TYPE_BOX) && (collType == PlatformGameEngine.COLLIDE_TYPE_DOWN))
        {
            isAlive = false;
            destroyBox();
        }
        // A resting stone is pushed only while the player stands on the floor. A push against its
        // left side sends it right and a push against its right side sends it left, each only if
        // the target cell is inside the level and free; the target cell is claimed right away.
        if ((type == TYPE_STONE) && Game.isPlayerOnFloor && !isMoving())
        {
            if ((collType == PlatformGameEngine.COLLIDE_TYPE_LEFT) && (cellX < PlatformGameEngine.levelWidth * PlatformGameEngine.BOARD_WIDTH - 1) &&
                !PlatformGameEngine.isPointCollide((cellX + 1) << PlatformGameEngine.BIT_MOVE, cellY << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_LEFT))
            {
                isActive = 1;
                stateTime = 0;
                fallingDir = FALLING_RIGHT;
                for (int i = 0; i < 4; i++)
                    PlatformGameEngine.setCollision(cellX + 1, cellY, i, true);
            }
            if ((collType == PlatformGameEngine.COLLIDE_TYPE_RIGHT) && (cellX > 0) && !PlatformGameEngine.isPointCollide((cellX-1) << PlatformGameEngine.BIT_MOVE, cellY << PlatformGameEngine.BIT_MOVE, PlatformGameEngine.COLLIDE_TYPE_RIGHT))
            {
                isActive = 1;
                stateTime = 0;
                fallingDir = FALLING_LEFT;
                for (int i = 0; i < 4; i++)
                    PlatformGameEngine.setCollision(cellX - 1, cellY, i, true);
            }
        }
    }
    
    /**
     * Solid blocks are excluded here because they react to collisions, or in TNT's and the board's
     * case to activate(false) from other objects.
     */
    public boolean canBeActivatedByPlayer()
    {
        return (type != TYPE_BOX) && (type != TYPE_STONE) && (type != TYPE_BOX_TNT) && (type != TYPE_WOODEN_BOARD);
    }

    /**
     * Triggers the object. byPlayer is true for a player touch and false when triggered by another
     * object. It does nothing while isActive is 1, which keeps springs and traps from firing again
     * until update resets them.
     */
    public void activate(boolean byPlayer)
    {
        if (isActive == 1)
            return;
        
        if (type == TYPE_COIN)
        {
            Game.giveCoin();
            isAlive = false;
            Game.giveScore(100, fPosX, fPosY, specialWidth, specialHeight);
        }
        
        if (type == TYPE_KEY)
        {
            Game.giveKey(fPosX, fPosY, specialWidth, specialHeight);
            isAlive = false;
        }
        
        // Each spring overwrites the player's velocity with a fixed launch value rather than
        // adding to it; side springs set both X and Y.
        if (type == TYPE_SPRING_SMALL_UP)
        {
            isActive = 1;
            stateTime = 0;
            Game.fPlayerVY = 49152;
        }
        if (type == TYPE_SPRING_UP)
        {
            isActive = 1;
            stateTime = 0;
            Game.fPlayerVY = 63488;
        }
        if (type == TYPE_SPRING_MEGA_UP)
        {
            isActive = 1;
            stateTime = 0;
            Game.fPlayerVY = 90112;
        }
        if (type == TYPE_SPRING_RIGHT)
        {
            isActive = 1;
            stateTime = 0;
            Game.fPlayerVX = 30720;
            Game.fPlayerVY = 30720;
        }
        if (type == TYPE_SPRING_LEFT)
        {
            isActive = 1;
            stateTime = 0;
            Game.fPlayerVX = -38912;
            Game.fPlayerVY = 38912;
        }
        if (type == TYPE_TRAP)
        {
            isActive = 1;
            stateTime = 0;
            Game.hit();
        }
        
        // A board falls only when triggered by a falling stone, Flaxy's code path aside, or by
        // TNT, never by the player.
        if ((type == TYPE_WOODEN_BOARD) && !byPlayer)
        {
            isActive = 1;
            stateTime = 0;
        }
        
        // The first blast happens at once; update then repeats it every 1000 ms.
        if (type == TYPE_DETONATOR)
        {
            isActive = 1;
            stateTime = 0;
            boolean isNext = Game.detonate();
                
            if (!isNext)
                isDisarmed = true;
        }
        
        // TNT explodes only when triggered by something other than the player. It destroys itself,
        // drops every board in Game.findSpecialGroup(cellX, cellY), shows an explosion centred on
        // itself and shakes the screen for the same 1000 ms.
        if ((type == TYPE_BOX_TNT) && !byPlayer)
        {
            destroyBox();
            Special[] s = Game.findSpecialGroup(cellX, cellY);
            // The group array may be only partly filled, so the loop stops at the first null
            // entry.
            for (int i = 0; (i < s.length) && (s[i] != null); i++)
            {
                if (s[i].getType() == Special.TYPE_WOODEN_BOARD)
                {
                    for (int k = 0; k < 4; k++)
                        PlatformGameEngine.setCollision(s[i].getCellX(), s[i].getCellY(), k, false);
                    s[i].activate(false);
                }
            }
            for (int i = 0; i < s.length; i++)
                s[i] = null;
            s = null;
            
            int explosionTime = 1000;
            Game.createParticle(Particle.TYPE_EXPLOSION, 0, explosionTime, 
                fPosX + (specialWidth - Particle.getWidth(Particle.TYPE_EXPLOSION, 0)) / 2,
                    fPosY + (specialHeight - Particle.getHeight(Particle.TYPE_EXPLOSION, 0)) / 2, 0, 0);
            Game.shake(explosionTime);
            isAlive = false;
        }
        
        if (type == TYPE_CAGE_AND_FLAXY)
        {
            isActive = 1;
            // Flaxy starts centred in the cage and shows its bubble for 2000 ms.
            fFlaxyPosX = fPosX + (specialWidth - flaxyWidth) / 2;
            fFlaxyPosY = fPosY + (specialHeight - flaxyHeight) / 2;            
            bubbleTime = 2000;
        }
        
        if (type == TYPE_BILLY)
        {
            // Touching Billy only shows his bubble: a fresh 2000 ms if none is showing, or a
            // top-up to 1000 ms if less is left. Activation by Flaxy landing instead marks him
            // active and gives 2000 points.
            if (byPlayer)
            {
                if (isActive == 0)
                {
                    if (bubbleTime == 0)
                        bubbleTime = 2000;
                    else if (bubbleTime < 1000)
                        bubbleTime = 1000;
                }
            }
            else
            {
                isActive = 1;
                Game.giveScore(2000, fPosX, fPosY, specialWidth, specialHeight);
            }
        }
        
        if (type == TYPE_BIRD)
        {
            isActive = 1;
        }
    }

    /**
     * Draws the sprite, then Flaxy and the speech bubble when they apply. Fixed-point positions
     * become pixels through sectorWidth and sectorHeight, minus the scroll offset, and Y is
     * flipped because screen Y grows downward.
     */
    public void paint(Graphics g)
    {
        if (!isAlive)
            return;
        
        int x = (fPosX * PlatformGameEngine.sectorWidth / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionX;
        int yr = (fPosY * PlatformGameEngine.sectorHeight / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionY;
        
        int y = PlatformGameEngine.SCREEN_HEIGHT - yr - specialHeightInPixels + 1;
        
        // Culls sprites wholly off screen; Flaxy and the bubble below are drawn even when the
        // object itself is culled.
        if ((x + specialWidthInPixels > 0) && (y + specialHeightInPixels > 0) && (x < PlatformGameEngine.SCREEN_WIDTH) && 
                (y < PlatformGameEngine.SCREEN_HEIGHT))
        {
            int animType = 0;
            int animNumber = isActive;
            int offset = 0;
        
            // Springs share one animation: left uses rows 0 and 1, every up spring uses rows 2 and
            // 3 (for example MEGA_UP gives 2 * 2 + isActive - 2), and right uses rows 4 and 5,
            // with isActive choosing the triggered frame.
            if ((type == TYPE_SPRING_LEFT) || (type == TYPE_SPRING_UP) || (type == TYPE_SPRING_SMALL_UP) ||
                    (type == TYPE_SPRING_MEGA_UP) || (type == TYPE_SPRING_RIGHT))
            {
                animNumber = type * 2 + isActive;
                if (type > TYPE_SPRING_UP)
                    animNumber -= 2;
                if (type == TYPE_SPRING_SMALL_UP)
                    animNumber = 2 + isActive;
            }
            // An active bird uses row 3; an idle one uses rows 0 to 2 from dir + 1. It is drawn a
            // quarter of its height lower on screen.
            if (type == TYPE_BIRD)
            {
                if (isActive == 1)
                    animNumber = 3;
                else
                    animNumber = dir + 1;
                offset = specialHeightInPixels / 4;
            }
            
            anim.paintAnimation(animNumber, anim.correctFrame(animNumber, stateTime / 100, animType), x, y + offset, false, g);
        }
        
        // Flaxy is drawn only between release and landing, flipped, advancing frames twice as fast
        // as the object.
        if ((type == TYPE_CAGE_AND_FLAXY) && (isActive == 1) && !isLanded)
        {
            x = (fFlaxyPosX * PlatformGameEngine.sectorWidth / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionX;
            yr = (fFlaxyPosY * PlatformGameEngine.sectorHeight / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionY;

            y = PlatformGameEngine.SCREEN_HEIGHT - yr - flaxyHeightInPixels + 1;

            int animNumber = 1;
            Game.flaxyAnim.paintAnimation(animNumber, Game.flaxyAnim.correctFrame(animNumber, stateTime / 50, 0), x, y, true, g);
        }
        
        // Billy's bubble sits above his top centre, while the cage's bubble follows Flaxy; any
        // other type uses bubble 0.
        if (bubbleTime > 0)
        {
            int posX = fPosX + specialWidth / 2;
            int posY = fPosY + specialHeight;
            int n = 0;
            if (type == TYPE_BILLY)
                n = Game.BUBBLE_FLAXY;
            if (type == TYPE_CAGE_AND_FLAXY)
            {
                posX = fFlaxyPosX + flaxyWidth / 2;
                posY = fFlaxyPosY + flaxyHeight;
                n = Game.BUBBLE_BILLY;
            }
            Game.paintBubble(posX, posY, n, bubbleTime, g);
        }
    }
}
