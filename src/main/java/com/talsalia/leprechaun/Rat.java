/*
 * Drives a ground enemy that patrols platforms, hops gaps and lunges at a nearby player, while
 * boomerangs bounce straight back off it. The constructor places the bounds by horizontal center
 * and bottom edge. spawn() can sink the rat one cel height so that update() raises it a pixel per
 * tick before its first hop. Each update() first hurts the player on contact. It then runs either
 * the timed attack or the walking acceleration, applies tilemap collision and gravity, and finally
 * chooses a jump, a turn or an attack from floor probes ahead. draw() picks the cel by direction
 * and shifts the shadow cel by up to 6 pixels.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class Rat extends Enemy {
    private Image mLeftImage;
    private Image mRightImage;
    private Image mLeftShadowImage;
    private Image mRightShadowImage;
    private Direction mDirection;
    private int mSpawnY;
    private double mShadowOffset;
    private int mFrameTimer;
    private int mFrame;
    private double mDX, mDY;
    private int mAttackTimer;
    private boolean mOnGround;

    Rat(GameScreen gameScreen, int x, int y) {
        super(gameScreen);
        mLeftImage = Screen.getImage("enemy_4_left.png", 4, 1);
        mRightImage = Screen.getImage("enemy_4_right.png", 4, 1);
        mLeftShadowImage = Screen.getImage("enemy_4_left_shadow.png", 4, 1);
        mRightShadowImage = Screen.getImage("enemy_4_right_shadow.png", 4, 1);
        // x is the horizontal center and y the bottom edge: a 16-wide cel at (100, 80) starts at x
        // 92 and y 80 minus the cel height.
        mBounds = new Bounds(mLeftImage, x - mLeftImage.getCelWidth() / 2, y - mLeftImage.getCelHeight());
        mDirection = Screen.randomBoolean() ? Direction.LEFT : Direction.RIGHT;
        // Full shadow offset; spawn() resets it to 0 and update() grows it back.
        mShadowOffset = 1.0;
    }

    void setDirection(Direction direction) {
        mDirection = direction;
    }

    void spawn() {
        // Sinks the rat by one cel height. update() then raises it 1 pixel per tick, skipping all
        // physics, until mSpawnY reaches zero and the rat hops out at speed 0.8.
        mSpawnY = mLeftImage.getCelHeight();
        mBounds.mY += mSpawnY;
        mShadowOffset = 0.0;
    }

    private void turnAround() {
        // Speed restarts from zero, so the walking code builds it up in the new direction at 0.05
        // per tick.
        mDX = 0.0;
        mDirection = (mDirection == Direction.LEFT) ? Direction.RIGHT : Direction.LEFT;
    }

    private void jump(double speed) {
        // Negative is upward; gravity in update() adds 0.05 per tick, so the hop rises for about
        // 25 ticks.
        mDY = -1.25;
        mDX = (mDirection == Direction.LEFT) ? -speed: speed;
        mOnGround = false;
    }

    @Override
    Enemy.BoomerangResult hitByBoomerang(Boomerang boomerang) {
        // The boomerang can't damage the rat, so it is sent back to the player.
        boomerang.forceBack();
        return Enemy.BoomerangResult.WHACKED;
    }

    @Override
    boolean hitByBomb(double dirX, double dirY) {
        return false;
    }

    @Override
    boolean update(Player player) {
        Tilemap tilemap = mGameScreen.getTilemap();
        if (player != null && player.getBounds().intersects(mBounds)) {
            // Knockback always points upward and away from the rat's center.
            player.hit(player.centerX() < mBounds.centerX() ? -1.0 : 1.0, -1.0);
        }
        if (mSpawnY > 0) {
            mBounds.mY--;
            mSpawnY--;
            if (mSpawnY == 0) {
                jump(0.8);
            }
        } else {
            // After spawn the shadow slides out from 0 to full over 50 ticks.
            mShadowOffset = Math.min(mShadowOffset + 0.02, 1.0);
            // Clamped at zero, so mAttackTimer <= 0 below means no attack is running.
            mAttackTimer = Math.max(mAttackTimer - 1, 0);
            // An attack sets the timer to 200, and 25 ticks later the rat leaps at speed 1.0. From
            // 174 down to 150, speed and frame are left untouched.
            if (mAttackTimer == 175) {
                // Leap forward to attack player.
                jump(1.0);
                if (mDirection == Direction.LEFT) {
                    // Smoke appears at the trailing edge, behind the leap.
                    mGameScreen.addSmoke(mBounds.right(), mBounds.centerY(), true);
                } else {
                    mGameScreen.addSmoke(mBounds.left(), mBounds.centerY(), true);
                }
            } else if (mAttackTimer < 150) {
                // Run around looking for the player...
                mFrameTimer = (mFrameTimer + 1) % 10;
                if (mFrameTimer == 0) {
                    mFrame = (mFrame + 1) % 4;
                }
                if (mDirection == Direction.LEFT) {
                    // Speed eases toward 0.3. Above it, speed drops 0.01 per tick, so coming down
                    // from the 1.0 leap takes 70 ticks; below it, speed gains 0.05 per tick.
                    if (mDX < -0.3) {
                        mDX = Math.min(mDX + 0.01, -0.3);
                    } else {
                        mDX = Math.max(mDX - 0.05, -0.3);
                    }
                } else {
                    if (mDX > 0.3) {
                        mDX = Math.max(mDX - 0.01, 0.3);
                    } else {
                        mDX = Math.min(mDX + 0.05, 0.3);
                    }
                }
            }
            // Moves the bounds against the tilemap; the collision flags read below describe this
            // move.
            tilemap.collisionTest(mBounds, mDX, mDY);
            mOnGround = tilemap.collisionDown();
            if (tilemap.collisionUp()) {
                // Hitting a ceiling replaces any upward speed with a small downward one.
                mDY = 0.05;
            }
            if (mOnGround) {
                // Grounded, the rat keeps a small downward speed; airborne, gravity adds 0.05 per
                // tick up to 2.5.
                mDY = 0.1;
            } else {
                mDY = Math.min(mDY + 0.05, 2.5);
            }
            if (tilemap.collisionLeft() || tilemap.collisionRight()) {
                turnAround();
            }
            if (mOnGround) {
                // True when the tiles 2 pixels beyond both sides at the top row are solid. It is
                // only acted on when neither the edge case nor the attack case applies.
                boolean chasm = tilemap.obstacleAt(mBounds.left() - 2, mBounds.top()) && tilemap.obstacleAt(mBounds.right() + 2, mBounds.top());

                if (mDirection == Direction.LEFT) {
                    // With no floor 8 pixels below the leading edge, the rat jumps if there is
                    // floor with open space 24 pixels ahead. Otherwise it turns back if its center
                    // still stands on floor, and if not it walks off.
                    if (!tilemap.obstacleAt(mBounds.left() + 2, mBounds.bottom() + 8)) {
                        if (tilemap.obstacleAt(mBounds.left() - 24, mBounds.bottom() + 8) && !tilemap.obstacleAt(mBounds.left() - 24, mBounds.centerY())) {
                            // If there is a gap in front of the rat with floor beyond it, jump over it.
                            jump(0.75);
                        } else if (tilemap.obstacleAt(mBounds.centerX(), mBounds.bottom() + 8)) {
                            turnAround();
                        }
                    } else if (player != null && mAttackTimer <= 0 && tilemap.obstacleAt(mBounds.left() - 24, mBounds.bottom() + 8)) {
                        // If the leprechaun is close, leap forward and attack.
                        double dx = mBounds.left() - player.getBounds().right();
                        double dy = mBounds.bottom() - player.getBounds().bottom();
                        if (dx > 0 && dx < 32 && player.getBounds().right() < mBounds.left() && Math.abs(dy) < 16 && canProbablySee(player.getBounds())) {
                            // Stops the rat and starts the countdown that leads to the leap at
                            // 175.
                            mAttackTimer = 200;
                            mFrame = 0;
                            mFrameTimer = 0;
                            mDX = 0.0;
                        }
                    } else if (chasm) {
                        jump(0.75);
                    }
                } else {
                    // Mirrors the left-facing checks, probing beyond the right edge instead.
                    if (!tilemap.obstacleAt(mBounds.right() - 2, mBounds.bottom() + 8)) {
                        if (tilemap.obstacleAt(mBounds.right() + 24, mBounds.bottom() + 8) && !tilemap.obstacleAt(mBounds.right() + 24, mBounds.centerY())) {
                            jump(0.75);
                        } else if (tilemap.obstacleAt(mBounds.centerX(), mBounds.bottom() + 8)) {
                            turnAround();
                        }
                    } else if (player != null && mAttackTimer <= 0 && tilemap.obstacleAt(mBounds.right() + 24, mBounds.bottom() + 8)) {
                        double dx = player.getBounds().left() - mBounds.right();
                        double dy = mBounds.bottom() - player.getBounds().bottom();
                        if (dx > 0 && dx < 32 && player.getBounds().left() > mBounds.right() && Math.abs(dy) < 16 && canProbablySee(player.getBounds())) {
                            mAttackTimer = 200;
                            mFrame = 0;
                            mFrameTimer = 0;
                            mDX = 0.0;
                        }
                    } else if (chasm) {
                        jump(0.75);
                    }
                }
            }
        }
        return true;
    }

    @Override
    void draw(Graphics graphics, boolean shadow) {
        Image image;
        if (mDirection == Direction.LEFT) {
            image = shadow ? mLeftShadowImage : mLeftImage;
        } else {
            image = shadow ? mRightShadowImage : mRightImage;
        }
        int offset = 0;
        if (shadow) {
            // 0 right after spawn and 6 pixels once fully out; the offset is added to both x and
            // y.
            offset = (int) (mShadowOffset * 6.0);
        }
        graphics.drawImageCel(image, (int) mBounds.mX + offset, (int) mBounds.mY + offset, mFrame);
    }
}
