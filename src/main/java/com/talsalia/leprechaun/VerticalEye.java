/*
 * An enemy that drifts up and down inside the open space of one tile column while swaying
 * sideways, and shoots a fireball at a player seen roughly level with it. The constructor finds
 * the ceiling and floor of its column, and spawn can drop it in from above the ceiling. Each
 * update counts down timers, hurts the player on contact, runs the NORMAL or ATTACKING animation,
 * and then moves it through the tilemap. Fireballs are linked back to it, so connectedEnemyRemoved
 * keeps the count that blocks a new shot until the last one is gone.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class VerticalEye extends Enemy {

    enum State { NORMAL, ATTACKING }

    private Image mLeftImage;
    private Image mRightImage;
    private Image mLeftShadowImage;
    private Image mRightShadowImage;

    private int mFrame;
    private int mFrameTimer;
    private Direction mLookDirection;
    private Direction mDirection;
    private State mState;

    /**
     * Phase of the sideways sway in radians, between 0 and 2π.
     */
    private double mAngle;
    private double mCenterX;
    private double mTopY;
    private double mBottomY;
    private double mDY;
    private double mDX;
    private double mPushDX;
    private double mPushParam;
    private double mSpawnParam;
    private double mShadowOffset;
    private double mSpeed;

    private int mStamina;
    private int mHitTimer;
    private int mForcedLookTimer;
    private int mAttackTimer;

    /**
     * Number of its own fireballs still alive.
     */
    private int mSpawns;

    private double mAttackDX;
    private double mAttackDY;

    private SoundEffect mShootSound;

    VerticalEye(GameScreen gameScreen, int x, int y) {
        super(gameScreen);

        Tilemap t = gameScreen.getTilemap();
        int column;
        int topRow;
        int bottomRow;

        mState = State.NORMAL;
        mStamina = 2;

        mLeftImage = Screen.getImage("enemy_7_left.png", 8, 2);
        mRightImage = Screen.getImage("enemy_7_right.png", 8, 2);
        mLeftShadowImage = Screen.getImage("enemy_7_left_shadow.png", 8, 1);
        mRightShadowImage = Screen.getImage("enemy_7_right_shadow.png", 8, 1);

        mShootSound = Screen.getSoundEffect("sfx/enemy_shoot.ogg");

        mDirection = (Screen.randomBoolean() ? Direction.UP : Direction.DOWN);
        mBounds = new Bounds(mLeftImage,
            x - mLeftImage.getCelWidth()/2,
            y - mLeftImage.getCelHeight()/2);
        if (Screen.randomBoolean()) {
            mLookDirection = Direction.LEFT;
            mAngle = Math.PI;
        } else {
            mLookDirection = Direction.RIGHT;
            mAngle = 0.0;
        }

        mCenterX = mBounds.centerX();

        // The scans start from the centre tile and run until they reach an obstacle tile. mTopY is
        // the lower edge of the obstacle above, e.g. row 3 with 16-pixel cells gives 64, and
        // mBottomY is the upper edge of the obstacle below.
        column = t.toTileX(mBounds.centerX());
        topRow = t.toTileY(mBounds.centerY());
        bottomRow = t.toTileY(mBounds.centerY());

        while (!t.hasObstacle(column, topRow)) {
            --topRow;
        }
        mTopY = topRow * t.getCelHeight() + t.getCelHeight();

        while (!t.hasObstacle(column, bottomRow)) {
            ++bottomRow;
        }
        mBottomY = bottomRow * t.getCelHeight();
        mShadowOffset = 1.0;
    }

    /**
     * Places it 16 pixels above the ceiling with no shadow offset. update then lowers it by 0.32
     * pixels per update, reaching mTopY after 50 updates.
     */
    void spawn() {
        mSpawnParam = 1.0;
        mShadowOffset = 0;
        mBounds.mY = mTopY - mSpawnParam * 16.0;
        mDirection = Direction.DOWN;
    }

    @Override
    void connectedEnemyRemoved(Enemy e) {
        // Lowering the count lets the attack check in update fire again.
        --mSpawns;
    }

    @Override
    BoomerangResult hitByBoomerang(Boomerang b) {
        Direction d = b.getDirection();
        // Hits during the 25-update flash are ignored and the boomerang passes on.
        if (mHitTimer > 0) {
            return BoomerangResult.NOTHING;
        } else {
            b.forceBack();

            // A fire boomerang ends it at once, and any other type takes one of its 2 stamina
            // points.
            if (b.getType() == Boomerang.Type.FIRE) {
                mStamina = 0;
            } else {
                --mStamina;
            }
            if (mStamina > 0) {
                mHitTimer = 25;
                // The sideways push of 1.5 fades by 0.025 per update, so it lasts 40 updates.
                mPushParam = 1.0;
                if (d == Direction.LEFT) {
                    mPushDX = -1.5;
                } else {
                    mPushDX = 1.5;
                }
                if (mGameScreen.getPlayer() != null) {
                    // It turns to face the player. Turning restarts at frame 3, and
                    // mForcedLookTimer keeps the facing for 100 updates against the movement-based
                    // turning.
                    if (mGameScreen.getPlayer().centerX() < mBounds.centerX()) {
                        if (mLookDirection == Direction.RIGHT) {
                            mLookDirection = Direction.LEFT;
                            mFrame = 3;
                            mFrameTimer = 10;
                        }
                        mForcedLookTimer = 100;
                    } else {
                        if (mLookDirection == Direction.LEFT) {
                            mLookDirection = Direction.RIGHT;
                            mFrame = 3;
                            mFrameTimer = 10;
                        }
                        mForcedLookTimer = 100;
                    }
                }
                return BoomerangResult.JUST_HIT;
            } else {
                return BoomerangResult.WHACKED;
            }
        }
    }

    @Override
    boolean update(Player player) {
        Tilemap t = mGameScreen.getTilemap();

        if (mHitTimer > 0) {
            --mHitTimer;
        }
        if (mForcedLookTimer > 0) {
            --mForcedLookTimer;
        }
        if (mAttackTimer > 0) {
            --mAttackTimer;
        }
        // Push strength fades toward 0 and is never negative.
        mPushParam = Math.max(mPushParam - 0.025, 0.0);

        if (player != null) {
            if (player.getBounds().intersects(mBounds)) {
                // Contact hits the player with a horizontal value that points away from the eye's
                // centre.
                player.hit((player.centerX() < mBounds.centerX() ? -1.0 : 1.0), -1.0);
            }
        }

        // While dropping in it only descends, and skips animation, attacks and movement.
        if (mSpawnParam > 0) {
            mSpawnParam = Math.max(mSpawnParam - 0.02, 0.0);
            mBounds.mY = mTopY - mSpawnParam * 16.0;
            return true;
        }

        // The shadow grows back to its full 6-pixel offset over 50 updates.
        mShadowOffset = Math.min(mShadowOffset + 0.02, 1.0);

        if (mState == State.NORMAL) {
            // Idle animation: frames 0 to 3, each held 15 updates. Speed ramps to 1 over 50
            // updates.
            mFrameTimer = (mFrameTimer + 1) % 15;
            if (mFrameTimer == 0) {
                mFrame = (mFrame + 1) % 4;
            }

            mSpeed = Math.min(mSpeed + 0.02, 1.0);

            // Unless a hit forced its facing, it looks the way it is drifting sideways.
            if (mForcedLookTimer == 0) {
                if (mLookDirection == Direction.LEFT) {
                    if (mDX > 0) {
                        mLookDirection = Direction.RIGHT;
                        mFrame = 3;
                        mFrameTimer = 0;
                    }
                } else {
                    if (mDX < 0) {
                        mLookDirection = Direction.LEFT;
                        mFrame = 3;
                        mFrameTimer = 0;
                    }
                }
            }

            // A shot is considered only with the cooldown over, no fireball alive, and at the very
            // start of frame 0 or 2.
            if (mAttackTimer == 0 && mSpawns == 0 && (mFrame == 0 || mFrame == 2) && mFrameTimer == 0 && player != null) {
                if (t.visible(mBounds)) {
                    if (canProbablySee(player.getBounds())) {
                        double dx = player.centerX() - mBounds.centerX();
                        double dy = player.centerY() - mBounds.centerY();
                        // The player must be mostly sideways, within 96 pixels, and on the side it
                        // faces. E.g. dx -60, dy 30 passes when facing left, since 60 > 45.
                        if (Math.abs(dx) > 1.5 * Math.abs(dy)) {
                            if (mLookDirection == Direction.LEFT) {
                                if (dx < 0 && dx > -96) {
                                    mState = State.ATTACKING;
                                    mFrame = 4;
                                    mAttackDX = dx;
                                    mAttackDY = dy;
                                }
                            } else {
                                if (dx > 0 && dx < 96) {
                                    mState = State.ATTACKING;
                                    mFrame = 4;
                                    mAttackDX = dx;
                                    mAttackDY = dy;
                                }
                            }
                        }
                    }
                }
            }
        } else if (mState == State.ATTACKING) {
            // It slows to a stop while the attack frames 4 to 7 play, 10 updates each. The wrap
            // from 7 to 0 fires the shot.
            mSpeed = Math.max(mSpeed - 0.02, 0.0);

            mFrameTimer = (mFrameTimer + 1) % 10;
            if (mFrameTimer == 0) {
                mFrame = (mFrame + 1) % 8;
                if (mFrame == 0) {
                    // Scales the aim to length 0.75. E.g. (-60, 30) has length about 67.08, giving
                    // about (-0.671, 0.335).
                    double r = 0.75 / Math.sqrt(mAttackDX * mAttackDX + mAttackDY * mAttackDY);
                    double x = mBounds.centerX() + (mLookDirection == Direction.LEFT ? -8 : 8);
                    double y = mBounds.centerY();
                    mAttackDX *= r;
                    mAttackDY *= r;
                    FireBall f = new FireBall(mGameScreen, x, y, mAttackDX, mAttackDY);
                    f.setConnectedEnemy(this);
                    mGameScreen.addEnemy(f);
                    // Smoke appears 8 velocity steps ahead of the muzzle, which sits 8 pixels in
                    // front of the centre on the facing side.
                    mGameScreen.addSmoke(x + mAttackDX * 8, y + mAttackDY * 8, true);
                    ++mSpawns;

                    // A 200-update cooldown, together with the new fireball count, blocks the next
                    // shot.
                    mAttackTimer = 200;
                    mState = State.NORMAL;

                    if (t.visible(mBounds)) {
                        Screen.playSoundAtX(mShootSound, (int) t.toScreenX(mBounds.centerX()), 0.75f);
                    }
                }
            }

        }

        // The sway speeds up and slows down with mSpeed, so it stops while attacking.
        mAngle += 0.05 * mSpeed;
        if (mAngle > Math.PI * 2) {
            mAngle -= Math.PI * 2;
        }

        // Up-down movement
        if (mDirection == Direction.UP) {
            // Vertical speed ramps by 0.01 toward ±0.25 and is not reset at a turn, so reversals
            // are gradual.
            mDY = Math.max(mDY - 0.01, -0.25);
        } else {
            mDY = Math.min(mDY + 0.01, 0.25);
        }

        // Moves 10% of the way toward a target that sways ±12 pixels around the starting column.
        // E.g. x 100 with target 110 gives mDX 1.0.
        mDX = mBounds.mX * 0.9 + ((mCenterX + 12 * Math.sin(mAngle)) - mLeftImage.getCelWidth() * 0.5) * 0.1 - mBounds.mX;

        // Own movement is scaled by mSpeed, but the push from a hit is not.
        t.collisionTest(mBounds, mDX * mSpeed + mPushDX * mPushParam, mDY * mSpeed);

        // Reverses at a tile collision or at the column limits found in the constructor, and drops
        // sideways drift for that update.
        if (t.collisionUp() || mBounds.top() <= mTopY) {
            mDirection = Direction.DOWN;
            mDX = 0.0;
        } else if (t.collisionDown() || mBounds.bottom() >= mBottomY) {
            mDirection = Direction.UP;
            mDX = 0.0;
        }

        return true;
    }

    @Override
    void draw(Graphics g, boolean shadow) {
        if (shadow) {
            g.drawImageCel(mLookDirection == Direction.LEFT ? mLeftShadowImage : mRightShadowImage,
                (int) (mBounds.mX + 6 * mShadowOffset),
                (int) (mBounds.mY + 6 * mShadowOffset),
                mFrame);
        } else {
            // Cels 8 to 15 are the hit-flash versions of cels 0 to 7.
            g.drawImageCel(mLookDirection == Direction.LEFT ? mLeftImage : mRightImage,
                (int) mBounds.mX,
                (int) mBounds.mY,
                mFrame + (mHitTimer > 0 ? 8 : 0));
        }
    }

}
