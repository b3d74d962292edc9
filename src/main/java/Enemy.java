/*
 * Simulates and draws one enemy of a platform level, with its behaviour chosen by the type code it
 * was built with. Each frame, update(delta) applies gravity, level-tile collisions from
 * PlatformGameEngine and type-specific AI, then commits at most one state change and resets
 * stateTime. paint(g) then uses that state and stateTime to pick an animation and frame. Player
 * data and hit, score and particle effects go through static members of Game. collideConfirm and
 * hitConfirm narrow a coarse player overlap to type-specific zones, and die() starts the death or
 * hit reaction. Positions are scaled sector units, with Y growing upward from the level bottom.
 */
import javax.microedition.lcdui.Graphics;

//includes: Frog1, Frog2, JumpingFrog, Snake, TntMax
public class Enemy {

    /**
     * Type codes select behaviour in every method; TYPE_NUM equals the count of codes above it.
     */
    public static final int TYPE_FROG1 =        0;
    public static final int TYPE_FROG2 =        1;
    public static final int TYPE_JUMPING_FROG = 2;
    public static final int TYPE_SNAKE =        3;
    public static final int TYPE_MAX =          4;
    public static final int TYPE_MAX_TNT =      5;
    public static final int TYPE_TED =          6;
    public static final int TYPE_FISH1 =        7;
    public static final int TYPE_FISH2 =        8;
    public static final int TYPE_BOSS =         9;
    public static final int TYPE_NUM =          10;

    /**
     * State codes; update() changes state only at its end and resets stateTime whenever the value
     * differs.
     */
    public static final int STATE_WALKING =             1;
    public static final int STATE_WAITING =             2;
    public static final int STATE_JUMPING_OR_FALLING =  3;
    public static final int STATE_ATTACKING =           4;
    public static final int STATE_HITTING =             5;
    public static final int STATE_TURNING =             6;
    public static final int STATE_DIEING =              7;
    
    private int type;

    /**
     * Left-bottom corner in sector units scaled by BIT_MOVE; fPosY + enemyHeight is the top edge,
     * because Y increases upward.
     */
    private int fPosX;
    private int fPosY;
    /**
     * Velocities, applied as v * delta / BIT_MOVE_VALUE per update; a positive fVY moves up and
     * gravity lowers it each frame.
     */
    private int fVX;
    private int fVY;

    //1=right, 0=left
    private int isTurnRight;
    
    //animation
    private GameAnimation anim;    
    /**
     * Sprite size in screen pixels, used by paint for culling and the Y flip.
     */
    private int enemyWidthInPixels;
    private int enemyHeightInPixels;

    /**
     * Sprite size converted to the same scaled sector units as fPosX and fPosY, for all collision
     * math.
     */
    private int enemyHeight;
    private int enemyWidth;

    /**
     * Spawn point; only fish use it, to respawn after falling below the level.
     */
    private int fStartPosX;
    private int fStartPosY;
    private int state = STATE_WALKING;
    /**
     * Accumulated delta since the last state change; drives every timed transition and the
     * animation frame.
     */
    private int stateTime;

    /**
     * Throw cooldown for the Max types: set to 5000 after a throw, counted down at the end of each
     * update and clamped at 0; an attack can start only at 0.
     */
    private int ammoTime;

    /**
     * Hit counter: die() subtracts one, and the boss survives while it stays above 0.
     */
    private int energy;

    //is active in current screen
    private boolean isActive;

    //is not dead for ever
    private boolean isAlive = true;

    /**
     * Latches true the first time the player's centre comes within 12 whole units horizontally,
     * and is never reset, so a jumper keeps chasing after that.
     */
    private boolean isSawPlayer;

    /**
     * Stores the spawn point, picks a facing direction and converts the sprite size from pixels
     * into scaled sector units.
     */
    public Enemy(int _type, int _fPosX, int _fPosY, GameAnimation _anim) {
        type = _type;

        fPosX = _fPosX;
        fPosY = _fPosY;
        fStartPosX = _fPosX;
        fStartPosY = _fPosY;

        //determine frog direction by X position
        if (type == TYPE_FROG1) { 
            // FROG1 facing comes from the parity of its whole-cell column: an odd column such as 3
            // faces left, an even one faces right.
            int cX = _fPosX / PlatformGameEngine.BIT_MOVE_VALUE;
            if ((cX & 1) > 0) {
                isTurnRight = 0;
            } else {
                isTurnRight = 1;
            }
            
        } else {
            // Other types face a random direction from MainCanvas.getRandom(0, 1).
            isTurnRight = MainCanvas.getRandom(0, 1);

        }

        anim = _anim;
        enemyWidthInPixels = anim.getWidth();
        enemyHeightInPixels = anim.getHeight();

        // Pixel size is scaled up by BIT_MOVE, then divided by the sector size; for example, 24 px
        // over a 12 px sector becomes 2 << BIT_MOVE.
        enemyWidth = (enemyWidthInPixels << PlatformGameEngine.BIT_MOVE) / PlatformGameEngine.sectorWidth;
        enemyHeight = (enemyHeightInPixels << PlatformGameEngine.BIT_MOVE) / PlatformGameEngine.sectorHeight;
        
        // Fish start out waiting, and leave their spawn only when the waiting timer in update()
        // launches them.
        if (_type == TYPE_FISH1 || _type == TYPE_FISH2) {
            state = STATE_WAITING;
        }
        // Every type gets the same 5 hits, but only the boss leaves STATE_DIEING again, so the
        // others use up just one.
        energy = 5;
    }

    public final int getType() {
        return type;
    }

    public final int getfPosX() {
        return fPosX;
    }

    public final int getfPosY() {
        return fPosY;
    }

    public final int getWidth() {
        return enemyWidth;
    }

    public final int getHeight() {
        return enemyHeight;
    }

    /**
     * Unlike the isAlive field, which removes the enemy, this reports false as soon as a non-boss
     * starts dying, while it still falls; the boss counts as alive until its energy reaches 0.
     */
    public final boolean isAlive() {        
        if (type == TYPE_BOSS) {
            return energy > 0;
        } else {
            return state != STATE_DIEING;
        }
    }

    /**
     * Refines an overlap the caller has already found: returns true only if one of the four
     * corners of the player box (x1,y1)-(x2,y2) lies in a type-specific zone. Types without a
     * branch accept the overlap as it is.
     */
    public boolean collideConfirm(int x1, int y1, int x2, int y2) {
        //player body only
        if (type == TYPE_SNAKE) {
            // Snake zone one: the full width over the lower third of its height, measured up from
            // fPosY.
            int enemyX1 = fPosX;
            int enemyY1 = fPosY;
            int enemyX2 = fPosX + enemyWidth - 1;
            int enemyY2 = fPosY + enemyHeight / 3;
            if (PlatformGameEngine.isPointInRect(x1, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y2, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x1, y2, enemyX1, enemyY1, enemyX2, enemyY2))
            {
                //player body was hitted
                return true;
            }

            //player sides only
            if (isTurnRight == 1) {
                // Snake zone two: the third of the width on the side it faces, over the full
                // height; for a facing-right snake 30 wide, that is x from fPosX + 20 to fPosX +
                // 29.
                enemyX1 = fPosX + enemyWidth * 2 / 3;
                enemyY1 = fPosY;
                enemyX2 = fPosX + enemyWidth - 1;
                enemyY2 = fPosY + enemyHeight - 1;
            } else {
                enemyX1 = fPosX;
                enemyY1 = fPosY;
                enemyX2 = fPosX + enemyWidth / 3;
                enemyY2 = fPosY + enemyHeight - 1;
            }            
            if (PlatformGameEngine.isPointInRect(x1, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y2, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x1, y2, enemyX1, enemyY1, enemyX2, enemyY2))
            {
                return true;
            }
            return false;

        //player face only
        } else if (type == TYPE_BOSS) {
            // A boss being knocked back cannot touch the player.
            if (state == STATE_DIEING) {
                return false;
            }

            // Boss zone one: the middle half of its width over its lower half.
            int enemyX1 = fPosX + enemyWidth / 4;
            int enemyY1 = fPosY;
            int enemyX2 = fPosX + enemyWidth * 3 / 4;
            int enemyY2 = fPosY + enemyHeight / 2;
            if (PlatformGameEngine.isPointInRect(x1, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y2, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x1, y2, enemyX1, enemyY1, enemyX2, enemyY2))
            {
                return true;
            }
            
            //third part
            enemyX1 = fPosX + enemyWidth / 2;
            // Boss zone two: from the centre to three quarters, in both width and height.
            enemyY1 = fPosY + enemyHeight / 2;
            enemyX2 = fPosX + enemyWidth * 3 / 4;
            enemyY2 = fPosY + enemyHeight * 3 / 4;
            if (PlatformGameEngine.isPointInRect(x1, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y2, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x1, y2, enemyX1, enemyY1, enemyX2, enemyY2))
            {
                return true;
            }


            return false;

        //player when attack only
        } else if (type == TYPE_TED) {

            // Ted touches only through the central third of its width, over the full height.
            int enemyX1 = fPosX + enemyWidth / 3;
            int enemyY1 = fPosY;
            int enemyX2 = fPosX + enemyWidth * 2 / 3;
            int enemyY2 = fPosY + enemyHeight - 1;
            if (PlatformGameEngine.isPointInRect(x1, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y2, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x1, y2, enemyX1, enemyY1, enemyX2, enemyY2))
            {
                return true;
            }
            return false;

        } else {
            //other types
            return true;
        }
    }

    /**
     * Decides whether the player's hit on this enemy counts, given the player box corners.
     */
    public boolean hitConfirm(int x1, int y1, int x2, int y2) {
        if (type == TYPE_BOSS) {
            if (state == STATE_DIEING) {
                return false;
            }
            
            //third part
            int enemyX1 = fPosX + enemyWidth / 2;
            // The boss can be hit only in the same centre-to-three-quarters block used as its
            // second contact zone.
            int enemyY1 = fPosY + enemyHeight / 2;
            int enemyX2 = fPosX + enemyWidth * 3 / 4;
            int enemyY2 = fPosY + enemyHeight * 3 / 4;
            if (PlatformGameEngine.isPointInRect(x1, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y1, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x2, y2, enemyX1, enemyY1, enemyX2, enemyY2)
                || PlatformGameEngine.isPointInRect(x1, y2, enemyX1, enemyY1, enemyX2, enemyY2))
            {
                return true;
            }
            return false;
            
        } else if (type == TYPE_TED) {

            // A grounded player always hits Ted; in the air, the hit counts only when the jump
            // started on the side Ted is not facing, the opposite test to isInTedRange.
            if (Game.isPlayerOnFloor) {
                return true;
            }
            int isPlayerJumpFromRight = 0;
            // The jump side compares the player's centre at lastJumpfPosX with Ted's centre;
            // exactly level counts as jumping from the left.
            if (Game.lastJumpfPosX + Game.playerWidth / 2 - (fPosX + enemyWidth / 2) > 0) {
                isPlayerJumpFromRight = 1;
            }
            return isPlayerJumpFromRight != isTurnRight;
        } else {
            return true;
        }        
    }

    /**
     * Repeated calls while already dying are ignored, so one contact costs one energy.
     */
    public void die() {
        if (state == STATE_DIEING) {
            return;
        }
        state = STATE_DIEING;
        energy--;
        
        // A boss with energy left is pushed straight up at 2 units with no horizontal drift, and
        // update() skips gravity for it while it is hit.
        if (type == TYPE_BOSS && energy > 0) {
            fVX = 0;
            fVY = PlatformGameEngine.BIT_MOVE_VALUE * 2;
        } else {
            // Every other case pops upward at 5 units with a random sideways speed from
            // getRandom(-2, 2), then falls without tile collision.
            fVY = PlatformGameEngine.BIT_MOVE_VALUE * 5;
            fVX = MainCanvas.getRandom(-2, 2) << PlatformGameEngine.BIT_MOVE;
        }
        switch (type) {
            case TYPE_FROG1:
            case TYPE_FROG2:
            case TYPE_MAX:
            case TYPE_MAX_TNT:
                // Fish and boss are not listed, so they award no score here.
                Game.giveScore(100, fPosX, fPosY, enemyWidth, enemyHeight);
                break;
            case TYPE_JUMPING_FROG:
            case TYPE_SNAKE:
            case TYPE_TED:
                Game.giveScore(200, fPosX, fPosY, enemyWidth, enemyHeight);
                break;
            default:
                break;
        }
    }

    /**
     * True when the player's box overlaps Ted's: centres closer than half their summed widths, and
     * the player's bottom above Ted's bottom minus playerHeight and below Ted's top.
     */
    private boolean isInTedRange() {
        int x = Game.fPlayerPosX + Game.playerWidth / 2 - (fPosX + enemyWidth / 2);
        int y = Game.fPlayerPosY - fPosY;
        int r = (enemyWidth + Game.playerWidth) / 2;
        if (y > -Game.playerHeight && y < enemyHeight && x > -r && x < r) {
            // An airborne player is in range only after jumping from the side Ted faces.
            if (Game.isPlayerOnFloor) {
                return true;
            } else {
                int isPlayerJumpFromRight = 0;
                if (Game.lastJumpfPosX + Game.playerWidth / 2 - (fPosX + enemyWidth / 2) > 0) {
                    isPlayerJumpFromRight = 1;
                }
                return isPlayerJumpFromRight == isTurnRight;
            }
        }
        return false;
    }

    /**
     * Projects the enemy's corners to pixels and marks it active if any corner lies on screen.
     */
    private void checkActive() {        
        int x1 = fPosX;
        int y1 = fPosY;
        int x2 = fPosX + enemyWidth;
        int y2 = fPosY + enemyHeight;
        x1 = x1 * PlatformGameEngine.sectorWidth / PlatformGameEngine.BIT_MOVE_VALUE;
        y1 = y1 * PlatformGameEngine.sectorHeight / PlatformGameEngine.BIT_MOVE_VALUE;
        x2 = x2 * PlatformGameEngine.sectorWidth / PlatformGameEngine.BIT_MOVE_VALUE;
        y2 = y2 * PlatformGameEngine.sectorHeight / PlatformGameEngine.BIT_MOVE_VALUE;
        int sx1 = PlatformGameEngine.screenPositionX;
        int sy1 = PlatformGameEngine.screenPositionY;
        int sx2 = sx1 + PlatformGameEngine.SCREEN_WIDTH;
        int sy2 = sy1 + PlatformGameEngine.SCREEN_HEIGHT;
        if (PlatformGameEngine.isPointInRect(x1, y1, sx1, sy1, sx2, sy2)
            || PlatformGameEngine.isPointInRect(x2, y1, sx1, sy1, sx2, sy2)
            || PlatformGameEngine.isPointInRect(x2, y2, sx1, sy1, sx2, sy2)
            || PlatformGameEngine.isPointInRect(x1, y2, sx1, sy1, sx2, sy2))
        {
            isActive = true;
        } else {
            // Leaving the screen pauses the enemy only on levels 1 to 4 and only while not dying;
            // otherwise, once active, it keeps updating off screen.
            if (MainCanvas.levelNumber <= 4 && state != STATE_DIEING) {
                isActive = false;
            }
        }
    }

    public void update(int delta) {
        // The isAlive field turns false only when the enemy is removed for good, and paint() skips
        // it too.
        if (!isAlive) {
            return;
        }

        checkActive();
        if (!isActive) {
            return;
        }

        stateTime += delta;
        int newState = state;

        // A dying non-boss, or a boss whose energy has reached 0, only flies ballistically without
        // tile collision, and this branch returns before any AI runs.
        if ((state == STATE_DIEING && type != TYPE_BOSS) || energy == 0) {
            fVY -= Game.GRAVITY * delta;
            // Descent is capped at MAX_DESCENT_SPEED whole units; fVY is negative while falling,
            // hence the sign flip.
            if (-fVY > Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE) {
                fVY = -Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE;
            }
            fPosX += (fVX * delta / PlatformGameEngine.BIT_MOVE_VALUE);
            fPosY += (fVY * delta / PlatformGameEngine.BIT_MOVE_VALUE);
            // Falling past the level bottom respawns fish at home in STATE_WAITING; any other type
            // is removed.
            if (fPosY < -enemyHeight) {
                if (type == TYPE_FISH1 || type == TYPE_FISH2) {
                    fPosX = fStartPosX;
                    fPosY = fStartPosY;
                    newState = STATE_WAITING;
                } else {
                    isAlive = false;
                }
            }
            //a falling fish moves only here; it waits at home once fallen
            if (newState != state) {
                stateTime = 0;
                state = newState;
            }
            return;
        }
        
        //back to walking after hit
        if (state == STATE_DIEING && type == TYPE_BOSS && stateTime > 2000) {
            newState = STATE_WALKING;
        }

        // Gravity is skipped only for a hit boss, so the upward push from die() carries it up at a
        // constant rate until a ceiling stops it.
        if (type != TYPE_BOSS || state != STATE_DIEING) {
            //gravity for each type except hit boss
            fVY -= Game.GRAVITY * delta;
            if (-fVY > Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE) {
                fVY = -Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE;
            }
        }

        //may collide up when fVY>0
        if (fVY > 0) {
            // Upward motion: jumpers and the boss probe a ceiling with a vertical line at their
            // horizontal centre, from just above their top to the new top.
            int fNewPosY = fPosY + (fVY * delta / PlatformGameEngine.BIT_MOVE_VALUE);
            if (type == TYPE_JUMPING_FROG || type == TYPE_BOSS) {
                //check collision if jumping frog
                int fPosX2 = fPosX + enemyWidth / 2;
                int fNewPosY2 = fNewPosY + enemyHeight - 1;
                if (!PlatformGameEngine.isCollide(fPosX2, fPosY + enemyHeight - 1 + 1, fPosX2, fNewPosY2, PlatformGameEngine.COLLIDE_TYPE_DOWN)) {
                    fPosY = fNewPosY;
                    if (type != TYPE_BOSS && state != STATE_DIEING) {
                        // A rising hit boss keeps STATE_DIEING, so its recovery timer is not
                        // reset.
                        newState = STATE_JUMPING_OR_FALLING;
                    }
                } else {
                    //jumping frog or boss hit ceiling
                    fPosY = (PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE << PlatformGameEngine.BIT_MOVE) - enemyHeight;
                    fVX = 0;
                    fVY = 0;
                }
            } else {
                //skip checks for other types
                fPosY = fNewPosY;
                newState = STATE_JUMPING_OR_FALLING;
            }
        }

        if (type == TYPE_JUMPING_FROG || type == TYPE_BOSS) {
            //jumping frog movement			
            if (fVX != 0) {
                // Horizontal motion for jumpers and the boss is first clamped to the level, whose
                // width is levelWidth * BOARD_WIDTH whole units, and then tested against tiles.
                int fNewPosX1 = fPosX + (fVX * delta / PlatformGameEngine.BIT_MOVE_VALUE);
                int fNewPosX2 = fNewPosX1 + enemyWidth - 1;
                if (fNewPosX1 < 0) {
                    fPosX = 0;
                    fVX = 0;
                } else if (fNewPosX1 + enemyWidth >= (PlatformGameEngine.levelWidth * PlatformGameEngine.BOARD_WIDTH) << PlatformGameEngine.BIT_MOVE) {
                    fPosX = (PlatformGameEngine.levelWidth * PlatformGameEngine.BOARD_WIDTH << PlatformGameEngine.BIT_MOVE) - enemyWidth;
                    fVX = 0;
                } else {
                    // Moving left probes the left edge along its bottom row; on a hit, the left
                    // edge is placed one whole unit past the collided cell.
                    boolean rightCollide = PlatformGameEngine.isCollide(fPosX, fPosY, fNewPosX1, fPosY, PlatformGameEngine.COLLIDE_TYPE_RIGHT);
                    if (rightCollide) {
                        fPosX = (PlatformGameEngine.collisionX / PlatformGameEngine.BIT_MOVE_VALUE + 1) << PlatformGameEngine.BIT_MOVE;
                        fVX = 0;
                    } else {
                        // Moving right probes the right edge; on a hit, the right edge is placed
                        // at the floored left side of the collided cell.
                        boolean leftCollide = PlatformGameEngine.isCollide(fPosX + enemyWidth - 1, fPosY, fNewPosX2, fPosY, PlatformGameEngine.COLLIDE_TYPE_LEFT);
                        if (leftCollide) {
                            fPosX = ((PlatformGameEngine.collisionX / PlatformGameEngine.BIT_MOVE_VALUE) << PlatformGameEngine.BIT_MOVE) - enemyWidth;
                            fVX = 0;
                        } else {
                            fPosX = fNewPosX1;
                        }
                    }
                }
            }
        }

        // Fish drift sideways with no wall or bounds check.
        if (type == TYPE_FISH1 || type == TYPE_FISH2) {
            //skip wall collision
            fPosX += (fVX * delta / PlatformGameEngine.BIT_MOVE_VALUE);
        }

        // Walking moves 2 scaled units per delta unit; for example, delta 50 facing left moves
        // fPosX by -100.
        if (state == STATE_WALKING && type != TYPE_JUMPING_FROG && type != TYPE_BOSS) {
            //walking movement for all enemies except jumping types
            int dir = isTurnRight;
            if (dir == 0) {
                dir = -1;
            }
            int fPosX0 = fPosX + enemyWidth;
            int fPosY0 = fPosY + enemyHeight;
            int fNewPosX = fPosX + dir * 2 * delta;

            int fPosY2;
            //snake and ted has different root height point
            if (type == TYPE_SNAKE || type == TYPE_TED) {
                fPosY2 = fPosY + enemyHeight / 4;
            } else {
                fPosY2 = fPosY + enemyHeight / 2;
            }

            //wall check on the side in walking direction
            int k = 0;
            int collType = PlatformGameEngine.COLLIDE_TYPE_RIGHT;
            if (isTurnRight == 1) {
                collType = PlatformGameEngine.COLLIDE_TYPE_LEFT;
                k = enemyWidth - 1;
            }
            Special s = null;
            boolean isCollide = PlatformGameEngine.isCollide(fPosX + k, fPosY2, fNewPosX + k, fPosY2, collType);
            if (isCollide) {
                // A wall cell that holds a stone Special does not block walking; any other
                // collision does.
                s = Game.findSpecial(PlatformGameEngine.collisionX / PlatformGameEngine.BIT_MOVE_VALUE, PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE);
            }
            // Every type except FROG1 also treats the map edge as a wall, while FROG1 walks off
            // the map.
            if ((isCollide && (s == null || s.getType() != Special.TYPE_STONE)) 
                || (type != TYPE_FROG1 && PlatformGameEngine.isOutOffMapX(fNewPosX + k))) 
            {
                // Ted and the Max types do not flip at a wall but wait; the back-home step flips
                // them after 1000 of waiting.
                if (type != TYPE_TED && type != TYPE_MAX && type != TYPE_MAX_TNT) {
                    if (isTurnRight == 0) {
                        isTurnRight = 1;
                    } else {
                        isTurnRight = 0;
                    }
                }
                if (type == TYPE_SNAKE) {
                    // The snake flips at once but shows its turning animation for 200 before
                    // walking again.
                    newState = STATE_TURNING;
                }
                if (type == TYPE_TED || type == TYPE_MAX || type == TYPE_MAX_TNT) {
                    newState = STATE_WAITING;
                }
            } else {
                if (type == TYPE_FROG1) {
                    fPosX = fNewPosX;
                    //check if outside of map
                    if (PlatformGameEngine.isOutOffMapX(fPosX) && PlatformGameEngine.isOutOffMapX(fPosX + enemyWidth)) {
                        isAlive = false;
                    }
                } else {
                    //check cliff
                    fPosY2 = fPosY - 1;
                    if (PlatformGameEngine.isCollide(fPosX + k, fPosY2, fNewPosX + k, fPosY2, PlatformGameEngine.COLLIDE_TYPE_UP)) {
                        //walk ok
                        fPosX = fNewPosX;
                    } else {
                        //cliff - turn back
                        if (type != TYPE_TED && type != TYPE_MAX && type != TYPE_MAX_TNT) {
                            if (isTurnRight == 0) {
                                isTurnRight = 1;
                            } else {
                                isTurnRight = 0;
                            }
                        }
                        if (type == TYPE_SNAKE) {
                            newState = STATE_TURNING;
                        }
                        if (type == TYPE_TED || type == TYPE_MAX || type == TYPE_MAX_TNT) {
                            newState = STATE_WAITING;
                        }
                    }
                }
            }
        }

        //check boss back home
        if (state == STATE_WAITING && type == TYPE_BOSS && stateTime > 200) {
            newState = STATE_WALKING;
        }

        //jump from frog to player
        if (state == STATE_WALKING && (type == TYPE_JUMPING_FROG || type == TYPE_BOSS)) {
            // Horizontal distance from the enemy's centre to the player's centre; a positive value
            // means the player is to the right.
            int x = Game.fPlayerPosX + Game.playerWidth / 2 - (fPosX + enemyWidth / 2);
            //notice player when near
            if (!isSawPlayer && Math.abs(x / PlatformGameEngine.BIT_MOVE_VALUE) < 12) {
                isSawPlayer = true;
            }
            int time = 200;
            if (type == TYPE_BOSS) {
                time = 100;
            }
            // A jump starts after 200 of walking, or 100 for the boss, once the player has been
            // noticed; landing restarts this wait.
            if (isSawPlayer && stateTime > time) {
                int minSpeed = 2; //px per frame
                int maxSpeed = 8; //px per frame
                if (type == TYPE_BOSS) {
                    minSpeed = 4; //px per frame
                    maxSpeed = 10; //px per frame
                }
                int p = 3; //x3 speed for Y
                // Launch speed is the integer root of |x| * 48 / 6 from Game.sqrtInt, scaled by 32
                // and clamped between minSpeed and maxSpeed whole units.
                int v = Game.sqrtInt(Math.abs(x) * 48 / (2 * p), 0, maxSpeed << PlatformGameEngine.BIT_MOVE);

                v *= 32;
                if (v > maxSpeed << PlatformGameEngine.BIT_MOVE) {
                    v = maxSpeed << PlatformGameEngine.BIT_MOVE;
                }
                if (v < minSpeed << PlatformGameEngine.BIT_MOVE) {
                    v = minSpeed << PlatformGameEngine.BIT_MOVE;
                }
                // Vertical speed is p = 3 times the horizontal speed; a frog at minSpeed gets fVX
                // = 2 << BIT_MOVE and fVY = 6 << BIT_MOVE, with fVX negated when the player is to
                // the left.
                fVY = v * p;
                fVX = v; //player at right side
                if (x < 0) {
                    fVX = -fVX;
                }
                newState = STATE_JUMPING_OR_FALLING;
            }
        }

        //ted states
        if ((state == STATE_WALKING || state == STATE_WAITING) && type == TYPE_TED) {
            int x = Game.fPlayerPosX + Game.playerWidth / 2 - (fPosX + enemyWidth / 2);
            //attack range
            if (isInTedRange()) {
                newState = STATE_ATTACKING;
                if (Game.isPlayerOnFloor) {
                    if (x >= 0) {
                        isTurnRight = 1;
                    } else {
                        isTurnRight = 0;
                    }
                }
            }
        }
        //ted back home
        if (state == STATE_WAITING && (type == TYPE_TED || type == TYPE_MAX || type == TYPE_MAX_TNT) && stateTime > 1000) {
            newState = STATE_WALKING;
            if (isTurnRight == 0) {
                isTurnRight = 1;
            } else {
                isTurnRight = 0;
            }
        }
        //ted attack loop
        if (state == STATE_ATTACKING && type == TYPE_TED) {
            if (isInTedRange()) {
                if (Game.isPlayerOnFloor) {
                    // Hits repeat on a 400 cycle: phase stateTime / 100 % 4 equal to 3 (300 to
                    // 399) for a grounded player, phases 1 and 2 (100 to 299) for an airborne one.
                    // Game.hit is called on every update inside that window.
                    if (stateTime / 100 % 4 == 3) {
                        Game.hit();
                    }
                } else {
                    if (stateTime / 100 % 4 == 1 || stateTime / 100 % 4 == 2) {
                        Game.hit();
                    }
                }
            } else {
                // Once the player leaves the range, Ted walks again.
                newState = STATE_WALKING;
            }
        }

        //max start attack
        if ((state == STATE_WALKING || state == STATE_WAITING) && (type == TYPE_MAX || type == TYPE_MAX_TNT)) {
            // Max measures from its left edge to the player's left edge and starts an attack
            // within 12 whole units when the cooldown is 0.
            int x = Game.fPlayerPosX - fPosX;
            if (Math.abs(x / PlatformGameEngine.BIT_MOVE_VALUE) < 12 && ammoTime <= 0) {
                newState = STATE_ATTACKING;
            }
        }

        //max throw ammo
        if (state == STATE_ATTACKING && (type == TYPE_MAX || type == TYPE_MAX_TNT)) {
            int particleType;
            int x = Game.fPlayerPosX - fPosX;
            // Max turns to face the player on every update while attacking.
            if (x >= 0) {
                isTurnRight = 1;
            } else {
                isTurnRight = 0;
            }
            if (stateTime > 600) {
                // The aim point leads the player by half of fPlayerVX, unless that would put it on
                // the other side of Max, in which case the current offset is used.
                int x2 = x + Game.fPlayerVX / 2;
                //do not shoot back
                if ((x2 < 0 && x > 0) || (x2 > 0 && x < 0)) {
                    x2 = x;
                }

                int vx, vy;
                if (type == TYPE_MAX) {
                    particleType = Particle.TYPE_STONE;
                    int maxSpeed = 10; //px per frame
                    int maxSpeedY = maxSpeed * 2; //px per frame
                    // A stone flies at a fixed 10 units toward the player, and its upward speed is
                    // (x2 * 24 / vx) << BIT_MOVE, capped at 20; for x2 = vx / 2 that gives 12 <<
                    // BIT_MOVE, below the cap.
                    vx = maxSpeed << PlatformGameEngine.BIT_MOVE;
                    if (x < 0) {
                        vx = -vx;
                    }
                    vy = (x2 * 48 / (2 * vx)) << PlatformGameEngine.BIT_MOVE;
                    if (vy > maxSpeedY << PlatformGameEngine.BIT_MOVE) {
                        vy = maxSpeedY << PlatformGameEngine.BIT_MOVE;
                    }
                } else {
                    particleType = Particle.TYPE_TNT;
                    int maxSpeed = 4; //px per frame
                    int maxSpeedY = 13; //px per frame
                    //use y as priority
                    vy = maxSpeedY << PlatformGameEngine.BIT_MOVE;
                    vx = (x2 * 48 / (2 * vy)) << PlatformGameEngine.BIT_MOVE;

                    if (vx > maxSpeed << PlatformGameEngine.BIT_MOVE) {
                        vx = maxSpeed << PlatformGameEngine.BIT_MOVE;
                    }
                    if (-vx > maxSpeed << PlatformGameEngine.BIT_MOVE) {
                        vx = -maxSpeed << PlatformGameEngine.BIT_MOVE;
                    }
                }

                int pw, ph;
                if (type == TYPE_MAX) {
                    pw = Particle.getWidth(Particle.TYPE_STONE, 0);
                    ph = Particle.getHeight(Particle.TYPE_STONE, 0);
                } else {
                    pw = Particle.getWidth(Particle.TYPE_TNT, 0);
                    ph = Particle.getHeight(Particle.TYPE_TNT, 0);
                }
                // The projectile starts centred on the enemy, using the particle's own size.
                int posX = fPosX + (enemyWidth - pw) / 2;
                int posY = fPosY + (enemyHeight - ph) / 2;

                Game.createParticle(particleType, 0, 4000, posX, posY, vx, vy);

                // After throwing, the cooldown starts and Max walks until it elapses and the
                // player is close again.
                ammoTime = 5000;
                newState = STATE_WALKING;
            }
        }

        //fish jumps
        if (state == STATE_JUMPING_OR_FALLING && (type == TYPE_FISH1 || type == TYPE_FISH2)) {
            // A fish that has fallen below the level bottom goes back to waiting.
            if (fPosY < -enemyHeight) {
                newState = STATE_WAITING;
            }
        }

        //fish return home
        if (state == STATE_WAITING && (type == TYPE_FISH1 || type == TYPE_FISH2)) {
            // After waiting 1000, a fish is reset to its spawn and launched upward at 30 units;
            // FISH2 also drifts left at 5.
            if (stateTime > 1000) {
                fPosX = fStartPosX;
                fPosY = fStartPosY;
                //start jump
                fVY = 30 << PlatformGameEngine.BIT_MOVE;
                if (type == TYPE_FISH2) {
                    fVX = -5 << PlatformGameEngine.BIT_MOVE;
                } else {
                    fVX = 0;
                }
                newState = STATE_JUMPING_OR_FALLING;
            }
        }

        // The snake's turning pause lasts 200.
        if (state == STATE_TURNING && stateTime > 200) {
            newState = STATE_WALKING;
        }

        //check ground falling for all types
        if (fVY < 0) {
            // Falling: fish pass through everything, while the other types probe for ground below
            // their horizontal centre.
            int fNewPosY = fPosY + (fVY * delta / PlatformGameEngine.BIT_MOVE_VALUE);
            if (type == TYPE_FISH1 || type == TYPE_FISH2) {
                //fly over walls
                fPosY = fNewPosY;
            } else {
                //land on ground
                int fPosX2 = fPosX + enemyWidth / 2;
                // Skipped when the step truncates to zero this frame.
                if (fNewPosY != fPosY) {
                    // The probe starts at fPosY floored to a whole unit, or at fPosY itself when
                    // that floor is below the new position, so a fall within one unit still checks
                    // the cell beneath.
                    int fZeroPosY = (fPosY / PlatformGameEngine.BIT_MOVE_VALUE) << PlatformGameEngine.BIT_MOVE;
                    if (fZeroPosY < fNewPosY) {
                        fZeroPosY = fPosY;
                    }

                    //check collision only if y on ground
                    if (PlatformGameEngine.isCollide(fPosX2, fZeroPosY - 1, fPosX2, fNewPosY, PlatformGameEngine.COLLIDE_TYPE_UP)
                        || PlatformGameEngine.isOutOffMapX(fPosX2))
                    {
                        //touch ground
                        fPosY = (PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE + 1) << PlatformGameEngine.BIT_MOVE;
                        fVX = 0;
                        fVY = 0;
                        if (state == STATE_JUMPING_OR_FALLING) {
                            //choose walking direction
                            if (type == TYPE_FROG1) {
                                Special left = Game.findSpecial((fPosX - 1) / PlatformGameEngine.BIT_MOVE_VALUE, fPosY / PlatformGameEngine.BIT_MOVE_VALUE);
                                Special right = Game.findSpecial((fPosX + enemyWidth) / PlatformGameEngine.BIT_MOVE_VALUE, fPosY / PlatformGameEngine.BIT_MOVE_VALUE);
                                if (left != null && left.getType() == Special.TYPE_STONE) {
                                    isTurnRight = 1;
                                } else {
                                    if (right != null && right.getType() == Special.TYPE_STONE) {
                                        isTurnRight = 0;
                                    } else {
                                        isTurnRight = MainCanvas.getRandom(0, 1);
                                    }
                                }
                            }
                            if (type == TYPE_BOSS) {
                                // A landing boss shakes the screen, vibrates and waits.
                                newState = STATE_WAITING;
                                Game.littleShake(200);
                                Game.vibrate(200);
                            } else {
                                newState = STATE_WALKING;
                            }
                        }
                    } else {
                        fPosY = fNewPosY;
                        // With no ground below, the enemy is falling; past the level bottom, it is
                        // removed.
                        newState = STATE_JUMPING_OR_FALLING;
                        if (fPosY < -enemyHeight) {
                            isAlive = false;
                        }
                    }
                }
            }

        }

        // Every check above read the old state, so at most one transition is applied per update,
        // and this resets stateTime.
        if (newState != state) {
            stateTime = 0;
            state = newState;
        }

        if (ammoTime > 0) {
            ammoTime -= delta;
            if (ammoTime < 0) {
                ammoTime = 0;
            }
        }
    }

    public void paint(Graphics g) {
        if (!isAlive) {
            return;
        }

        //convert to screen
        int x = (fPosX * PlatformGameEngine.sectorWidth / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionX;
        int yr = (fPosY * PlatformGameEngine.sectorHeight / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionY;
        //relative position position to screen down
        int y = PlatformGameEngine.SCREEN_HEIGHT - yr - enemyHeightInPixels + 1;
                
        // skip out of screen
        if (x + enemyWidthInPixels <= 0
                || y + enemyHeightInPixels <= 0
                || x >= PlatformGameEngine.SCREEN_WIDTH
                || y >= PlatformGameEngine.SCREEN_HEIGHT)
        {
            return;
        }

        // The frame index is stateTime / frameDelay; for example, stateTime 450 with delay 100
        // passes frame 4 to correctFrame.
        int frameDelay = 100; //10 fps
        int animType = 0;
        int animNumber = 0;
        //select animation
        if (state == STATE_WALKING || state == STATE_TURNING) {
            if (type == TYPE_FROG1 || type == TYPE_FROG2 || type == TYPE_JUMPING_FROG) {                    
                animNumber = 0;
            } else {
                if (type == TYPE_SNAKE) {
                    frameDelay = 200; //5 fps
                    if (state == STATE_TURNING) {
                        //turning
                        animNumber = 4;
                    } else {
                        //turned to right or left
                        animNumber = isTurnRight;
                    }
                } else {
                    if (type == TYPE_BOSS) {
                        //scary eye
                        animNumber = 3;
                    } else {
                        //turned to right or left
                        animNumber = isTurnRight;
                    }
                }
            }
        } else if (state == STATE_JUMPING_OR_FALLING) {
            if (type == TYPE_JUMPING_FROG) {
                animNumber = 2;
            } else if (type == TYPE_FISH1 || type == TYPE_FISH2) {
                // A fish sprite follows its flight angle: steep rising 2, moderate rising 3,
                // falling 1 or 4, flat 0; the FISH2 launch (fVY 30, fVX -5) gives 2, since 30
                // exceeds 10.
                if (fVY > 0) {
                    if (fVY > 2 * Math.abs(fVX)) {
                        animNumber = 2;
                    } else if (fVY > Math.abs(fVX)) {
                        animNumber = 3;
                    } else {
                        animNumber = 0;
                    }
                } else {
                    if (-fVY > 2 * Math.abs(fVX)) {
                        animNumber = 1;
                    } else if (-fVY > Math.abs(fVX)) {
                        animNumber = 4;
                    } else {
                        animNumber = 0;
                    }
                }


            } else if (type == TYPE_BOSS) {
                if (fVY > 0) {
                    animNumber = 1;
                } else {
                    animNumber = 2;
                }
            } else {
                animNumber = 0;
            }
            // Jumping or falling passes animType 1 to correctFrame, as the Max attack does.
            animType = 1;
        } else if (state == STATE_DIEING) {
            if (type == TYPE_FROG1 || type == TYPE_FROG2 || type == TYPE_JUMPING_FROG) {
                animNumber = 1;
            } else if (type == TYPE_FISH1 || type == TYPE_FISH2) {
                animNumber = 5;
            } else if (type == TYPE_BOSS) {
                animNumber = 4;
            } else {
                animNumber = 2 + isTurnRight;
            }
        } else if (state == STATE_WAITING) {
            if (type == TYPE_BOSS) {
                animNumber = 0;
            } else {
                animNumber = 4 + isTurnRight;
            }
        } else if (state == STATE_ATTACKING) {
            if (type == TYPE_MAX || type == TYPE_MAX_TNT) {
                frameDelay = 150;
                animType = 1;
            }
            animNumber = 6 + isTurnRight;
        }

        anim.paintAnimation(animNumber, anim.correctFrame(animNumber, stateTime / frameDelay, animType), x, y, false, g);
    }
}
