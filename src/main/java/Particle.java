/*
 * Simulates one short-lived effect sprite (a stone, a TNT charge, a box fragment or an explosion)
 * in fixed-point level coordinates where y grows upward. recreate reuses an instance for a new
 * effect and, for explosions, starts screen shake and vibration. update ages the particle by delta
 * and applies gravity, and for stones and TNT it resolves wall and floor hits through
 * PlatformGameEngine with a few bounces. paint converts back to screen pixels. A TNT whose
 * lifetime runs out spawns a centred explosion through Game.createParticle, and a particle with no
 * time left is neither updated nor drawn.
 */
import javax.microedition.lcdui.Graphics;

public class Particle {
    public static final int TYPE_STONE = 0;
    public static final int TYPE_TNT = 1;
    public static final int TYPE_BOX_PART = 2;
    public static final int TYPE_EXPLOSION = 3;

    private int type;
    private int subType;
    /**
     * Position in fixed-point level units, where BIT_MOVE_VALUE units span one sector and y
     * increases upward.
     */
    private int fPosX;
    private int fPosY;
    /**
     * Velocity, scaled so that one update moves the position by v * delta / BIT_MOVE_VALUE; a
     * negative fVY means falling.
     */
    private int fVX;
    private int fVY;
    private int bouncingNum;
    private int timeToLive;
    /**
     * Time since creation, used for TNT animation frames. For explosions it only runs up to the
     * next 50-unit reroll.
     */
    private int time;
    private int particleWidth;
    private int particleHeight;
    private int particleWidthInPixels;
    private int particleHeightInPixels;
    private boolean isOnFloor;
    private int explosionX;
    private int explosionY;
    private int explosionType;

    public void recreate(int _type, int _subType, int _timeToLive, int _posX, int _posY, int _vx, int _vy) {
        this.type = _type;
        this.subType = _subType;

        this.fPosX = _posX;
        this.fPosY = _posY;

        this.fVX = _vx;
        this.fVY = _vy;

        particleWidthInPixels = getWidthInPixels(_type, _subType);
        particleWidth = getWidth(_type, _subType);

        particleHeightInPixels = getHeightInPixels(_type, _subType);
        particleHeight = getHeight(_type, _subType);

        // Number of floor hits that reverse the fall instead of stopping it: two for stones, three
        // for TNT, none for the rest.
        if (_type == TYPE_STONE) {
            bouncingNum = 2;
        } else if (_type == TYPE_TNT) {
            bouncingNum = 3;
        } else {
            bouncingNum = 0;
        }

        timeToLive = _timeToLive;
        time = 0;

        if (type == TYPE_EXPLOSION) {
            // An explosion shakes the screen and vibrates for its whole lifetime as soon as it is
            // created.
            Game.shake(_timeToLive);
            Game.vibrate(_timeToLive);
            calcExplosion();
        }
    }

    public void kill() {
        timeToLive = 0;
    }

    public static int getWidthInPixels(int _type, int _subType) {
        if (_type == TYPE_STONE) {
            return Game.maxStoneImage.getWidth();
        }
        if (_type == TYPE_TNT) {
            return Game.tntAnim.getWidth();
        }
        if (_type == TYPE_BOX_PART) {
            return Game.boxExplodeImage[_subType].getWidth();
        }
        if (_type == TYPE_EXPLOSION) {
            return PlatformGameEngine.sectorWidth * 3;
        }
        return 0;
    }

    public static int getHeightInPixels(int _type, int _subType) {
        if (_type == TYPE_STONE) {
            return Game.maxStoneImage.getHeight();
        }
        if (_type == TYPE_TNT) {
            return Game.tntAnim.getHeight();
        }
        if (_type == TYPE_BOX_PART) {
            return Game.boxExplodeImage[_subType].getHeight();
        }
        if (_type == TYPE_EXPLOSION) {
            return PlatformGameEngine.sectorWidth * 3;
        }
        return 0;
    }

    public static int getWidth(int _type, int _subType) {
        // Converts pixels to level units. With sectorWidth 16 and BIT_MOVE_VALUE 256, a 24 pixel
        // image is 24 * 256 / 16 = 384 units, one and a half sectors. Unknown types give 0.
        return getWidthInPixels(_type, _subType) * PlatformGameEngine.BIT_MOVE_VALUE / PlatformGameEngine.sectorWidth;
    }

    public static int getHeight(int _type, int _subType) {
        return getHeightInPixels(_type, _subType) * PlatformGameEngine.BIT_MOVE_VALUE / PlatformGameEngine.sectorWidth;
    }

    public final int getTimeToLive() {
        return timeToLive;
    }

    public boolean canHit() {
        // Stones and TNT only count as hitting while still moving sideways; explosions count for
        // as long as they live.
        if ((type == TYPE_STONE || type == TYPE_TNT) && (fVX != 0)) {
            return true;
        }

        if (type == TYPE_EXPLOSION) {
            return true;
        }

        return false;
    }

    public final int getfPosX() {
        return fPosX;
    }

    public final int getfPosY() {
        return fPosY;
    }

    public final int getWidth() {
        return particleWidth;
    }

    public final int getHeight() {
        return particleHeight;
    }

    private void calcExplosion() {
        // Picks a random explosion frame and a random offset for it, bounded by the spare width
        // and height minus one. Called on creation and every 50 time units.
        explosionType = MainCanvas.getRandom(0, Game.explosionImage.length - 1);
        int w = Game.explosionImage[explosionType].getWidth();
        int h = Game.explosionImage[explosionType].getHeight();

        explosionX = MainCanvas.getRandom(0, particleWidthInPixels - w - 1);
        explosionY = MainCanvas.getRandom(0, particleHeightInPixels - h - 1);
    }

    public void update(int delta) {
        if (timeToLive <= 0) {
            return;
        }

        timeToLive -= delta;
        if (timeToLive <= 0) {
            timeToLive = 0;

            if (type == TYPE_TNT) {
                int explosionTime = 1000;
                // The explosion is centred on the TNT by adding half the size difference, which is
                // negative because the explosion is larger.
                Game.createParticle(TYPE_EXPLOSION, 0, explosionTime,
                        fPosX + (particleWidth - getWidth(TYPE_EXPLOSION, 0)) / 2,
                        fPosY + (particleHeight - getHeight(TYPE_EXPLOSION, 0)) / 2,
                        0, 0);
            }
        }

        time += delta;

        if (type == TYPE_EXPLOSION) {
            // Explosions never move. Every 50 time units they reroll frame and offset, and
            // subtracting 50 keeps the remainder so the rhythm does not drift.
            if (time >= 50) {
                time -= 50;
                calcExplosion();
            }
        } else {
            // gravity
            fVY -= Game.GRAVITY * delta;
            if (-fVY > Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE) {
                fVY = -Game.MAX_DESCENT_SPEED * PlatformGameEngine.BIT_MOVE_VALUE;
            }

            int fNewPosX = fPosX + fVX * delta / PlatformGameEngine.BIT_MOVE_VALUE;
            int fNewPosY = fPosY + fVY * delta / PlatformGameEngine.BIT_MOVE_VALUE;

            if ((type == TYPE_STONE) || (type == TYPE_TNT)) {
                Special s = null;

                // right collide
                if (fVX < 0) {
                    // Moving left probes only horizontally at the old height against the right
                    // side of blocking sectors; a stone special in the way is passed through.
                    boolean rightCollide = PlatformGameEngine.isCollide(fPosX, fPosY, fNewPosX, fPosY, PlatformGameEngine.COLLIDE_TYPE_RIGHT);
                    if (rightCollide) {
                        // special?
                        s = Game.findSpecial(PlatformGameEngine.collisionX / PlatformGameEngine.BIT_MOVE_VALUE, PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE);
                        if ((s != null) && (s.getType() == Special.TYPE_STONE)) {
                            fPosX = fNewPosX;
                        } else {
                            // Otherwise the particle stops just right of the hit sector, using the
                            // sector index plus one shifted back into level units.
                            fPosX = ((PlatformGameEngine.collisionX / PlatformGameEngine.BIT_MOVE_VALUE) + 1) << PlatformGameEngine.BIT_MOVE;
                            fVX = 0;
                        }
                    } else {
                        fPosX = fNewPosX;
                    }
                }

                // left collide
                if (fVX > 0) {
                    // Moving right tests from the particle's right edge, width minus one units
                    // past its left.
                    boolean leftCollide = PlatformGameEngine.isCollide(fPosX + particleWidth - 1, fPosY, fNewPosX + particleWidth - 1, fPosY, PlatformGameEngine.COLLIDE_TYPE_LEFT);
                    if (leftCollide) {
                        // special?
                        s = Game.findSpecial(PlatformGameEngine.collisionX / PlatformGameEngine.BIT_MOVE_VALUE, PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE);
                        if ((s != null) && (s.getType() == Special.TYPE_STONE)) {
                            fPosX = fNewPosX;
                        } else {
                            // The particle is placed with its right edge against the left side of
                            // the hit sector, and its sideways speed drops to zero.
                            fPosX = ((PlatformGameEngine.collisionX / PlatformGameEngine.BIT_MOVE_VALUE) << PlatformGameEngine.BIT_MOVE) - particleWidth;
                            fVX = 0;
                        }
                    } else {
                        fPosX = fNewPosX;
                    }
                }

                // down collide
                isOnFloor = false;
                // An unchanged y counts as standing on the floor, whether vertical speed is zero
                // or the step is too small to register.
                if (fNewPosY != fPosY) {
                    if (fVY < 0) {
                        // Only falling particles test the floor, and only from their horizontal
                        // middle; rising ones get no ceiling check.
                        int fPosX2 = fPosX + particleWidth / 2;
                        int fZeroPosY = (fPosY / PlatformGameEngine.BIT_MOVE_VALUE) << PlatformGameEngine.BIT_MOVE;
                        // If the fall stays inside the current sector, the probe starts from the
                        // exact y instead of the sector's bottom.
                        if (fZeroPosY < fNewPosY) {
                            fZeroPosY = fPosY;
                        }
                        boolean downCollide = PlatformGameEngine.isCollide(fPosX2, fZeroPosY - 1, fPosX2, fNewPosY, PlatformGameEngine.COLLIDE_TYPE_UP);
                        if (!downCollide) {
                            fPosY = fNewPosY;

                            // death under level
                            if (fPosY < -particleHeight) {
                                timeToLive = 0;
                            }
                        } else {
                            fPosY = ((PlatformGameEngine.collisionY / PlatformGameEngine.BIT_MOVE_VALUE) + 1) << PlatformGameEngine.BIT_MOVE;
                            if (bouncingNum > 0) {
                                // Each bounce sends the particle back up at three quarters of the
                                // impact speed, so a fall at -400 rebounds at 300.
                                fVY = -fVY * 3 / 4;
                                --bouncingNum;
                            } else {
                                isOnFloor = true;
                                fVY = 0;

                                // Out of bounces, TNT stops dead. A stone keeps sliding and loses
                                // 5 * delta of sideways speed per update until it reaches zero,
                                // never crossing it.
                                if (type == TYPE_TNT) {
                                    fVX = 0;
                                }

                                if (type == TYPE_STONE) {
                                    if (fVX > 0) {
                                        fVX -= 5 * delta;
                                        if (fVX < 0) {
                                            fVX = 0;
                                        }
                                    } else {
                                        fVX += 5 * delta;
                                        if (fVX > 0) {
                                            fVX = 0;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        fPosY = fNewPosY;
                    }
                } else {
                    isOnFloor = true;
                }
            } else {
                fPosY = fNewPosY;
                fPosX = fNewPosX;
            }
        }
    }

    public void paint(Graphics g) {
        if (timeToLive <= 0) {
            return;
        }

        // Converts level units to screen pixels relative to the camera, then flips y because
        // screen y grows downward. A particle lying fully off screen is skipped.
        int x = (fPosX * PlatformGameEngine.sectorWidth / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionX;
        int yr = (fPosY * PlatformGameEngine.sectorHeight / PlatformGameEngine.BIT_MOVE_VALUE) - PlatformGameEngine.screenPositionY;
        int y = PlatformGameEngine.SCREEN_HEIGHT - yr - particleHeightInPixels + 1;

        if ((x + particleWidthInPixels <= 0) || (y + particleHeightInPixels <= 0) || (x >= PlatformGameEngine.SCREEN_WIDTH) || (y >= PlatformGameEngine.SCREEN_HEIGHT)) {
            return;
        }

        if (type == TYPE_STONE) {
            MainCanvas.drawImage(Game.maxStoneImage, x, y, Graphics.LEFT | Graphics.TOP, g, Game.isDoublePixel);
        } else if (type == TYPE_TNT) {
            int animNumber = 0;
            // TNT uses animation 1 when resting, 2 while moving left and 3 otherwise, with the
            // frame advancing every 100 time units.
            if (isOnFloor) {
                animNumber = 1;
            } else if (fVX < 0) {
                animNumber = 2;
            } else if (fVX >= 0) {
                animNumber = 3;
            }
            Game.tntAnim.paintAnimation(animNumber,
                    Game.tntAnim.correctFrame(animNumber, time / 100, 0), x, y,
                    false, g);
        } else if (type == TYPE_BOX_PART) {
            MainCanvas.drawImage(Game.boxExplodeImage[subType], x, y, Graphics.LEFT | Graphics.TOP, g, Game.isDoublePixel);
        } else if (type == TYPE_EXPLOSION) {
            MainCanvas.drawImage(Game.explosionImage[explosionType],
                    x + explosionX, y + explosionY,
                    Graphics.LEFT | Graphics.TOP, g, Game.isDoublePixel);
        }
    }
}
