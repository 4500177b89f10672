/*
 * Runs a boss that paces left and right, charges at a nearby player, hops and spits fireballs,
 * driven by a three-state machine that advances once per update call. WALKING turns at walls and
 * switches to RUNNING when the player is close ahead. RUNNING jumps, may start a spit, and then
 * drops back to WALKING. SPITTING plays a wind-up, hold and recover animation before walking
 * resumes. Boomerang hits cost stamina, push the hog with a fading impulse and provoke a spit,
 * while a count of live spawned fires, kept in step through connectedEnemyRemoved, limits when a
 * spit may start.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class BigFireHog extends Boss {
  private enum State {WALKING, RUNNING, SPITTING}
  private Image mLeftImage = Screen.getImage("boss_2_left.png", 7, 2);
  private Image mRightImage = Screen.getImage("boss_2_right.png", 7, 2);
  private Image mLeftShadowImage = Screen.getImage("boss_2_left_shadow.png", 7, 1);
  private Image mRightShadowImage = Screen.getImage("boss_2_right_shadow.png", 7, 1);
  private SoundEffect mShootSound = Screen.getSoundEffect("sfx/boss_fire.ogg");
  private Image mSmokeAnimImage = Screen.getImage("explosion_gray.png", 8, 1);
  /**
   * Counts ticks within the current state and is reset on most state changes; it is compared
   * against 50, 75, 100 and 150.
   */
  private int mTimer;
  private State mState;
  private Direction mDirection;
  private int mFrameTimer;
  private int mFrame;
  private double mDX;
  private double mDY;
  private int mHitTimer;
  private double mPushDX;
  private double mPushDY;
  /**
   * Scales the knockback in mPushDX/mPushDY. A hit sets it to 1.0 and update lowers it by 0.025
   * each tick, so the push fades out over 40 ticks.
   */
  private double mPushParam;
  private boolean mOnGround;

  // Spawned hogfires are connected to this FireHog.
  private int mSpawns;

  BigFireHog(GameScreen gameScreen, int centerX, int bottomY) {
    super(gameScreen, 6);
    // The bounds take the size of one sprite cel and are placed so the sprite is centered on
    // centerX with its bottom on bottomY.
    mBounds = new Bounds(mLeftImage,
                         centerX - mLeftImage.getCelWidth() / 2,
                         bottomY - mLeftImage.getCelHeight());

    mState = State.WALKING;
    mDirection = Direction.LEFT;
  }

  @Override void connectedEnemyRemoved(Enemy enemy) {
    // Called when a connected HogFire leaves the game, which lets attack start another spit once
    // fewer than four remain.
    --mSpawns;
  }

  @Override BoomerangResult hitByBoomerang(Boomerang boomerang) {
    Direction boomerangDirection = boomerang.getDirection();
    // The boomerang is sent back on every contact, even while the hog is still flashing and takes
    // no damage.
    boomerang.forceBack();
    if (mHitTimer > 0) {
      return BoomerangResult.NOTHING;
    }
    // When decStamina returns false the hog dies and the hit counts as WHACKED.
    if (decStamina(1)) {
      // Gives 25 ticks of invulnerability, which draw shows by switching to the sprite's second
      // row.
      mHitTimer = 25;
      mPushParam = 1.0;
      if (boomerangDirection == Direction.LEFT) {
        // Knockback follows the boomerang's direction at 0.4 px per tick at first and fades with
        // mPushParam.
        mPushDX = -0.4;
      } else {
        mPushDX = 0.4;
      }
      mPushDY = 0.0;
      // A hit during a spit leaves that spit running. Otherwise the hog turns toward the player,
      // zeroing mDX only when it actually turns so it speeds up from rest, hops if standing, and
      // tries to spit.
      if (mState != State.SPITTING) {
        Player player = mGameScreen.getPlayer();
        if (player != null) {
          if (player.centerX() < mBounds.centerX()) {
            if (mDirection != Direction.LEFT) {
              mDirection = Direction.LEFT;
              mDX = 0.0;
            }
          } else {
            if (mDirection != Direction.RIGHT) {
              mDirection = Direction.RIGHT;
              mDX = 0.0;
            }
          }
          if (mOnGround) {
            mDY = -1.75;
          }
          attack();
        }
      }
      return BoomerangResult.JUST_HIT;
    } else {
      die();
      return BoomerangResult.WHACKED;
    }
  }

  private void attack() {
    // A spit starts only while fewer than four spawned fires are alive, and the limit is checked
    // only here, not for each fire. Frame 4 is the first cel of the spit animation.
    if (mSpawns < 4) {
      mFrame = 4;
      mFrameTimer = 0;
      mState = State.SPITTING;
    }
  }

  @Override boolean update(Player player) {
    Tilemap tilemap = mGameScreen.getTilemap();
    ++mTimer;

    mPushParam = Math.max(mPushParam - 0.025, 0.0);

    if (mHitTimer > 0) {
      --mHitTimer;
    }

    // Contact hurts the player and throws them away from the hog's center, 1.25 sideways and 1.25
    // upward.
    if (player != null && player.getBounds().intersects(mBounds)) {
      player.hit((player.centerX() < mBounds.centerX()) ? -1.25 : 1.25, -1.25);
    }

    // The move is the hog's own velocity plus the fading knockback. The tilemap moves the bounds
    // and records which sides collided, and the collision calls below read that record.
    tilemap.collisionTest(
        mBounds, mDX + mPushDX * mPushParam, mDY + mPushDY * mPushParam);

    mOnGround = tilemap.collisionDown();

    // Hitting a ceiling replaces upward speed with a tiny downward one, so gravity takes over at
    // once.
    if (tilemap.collisionUp()) {
      mDY = 0.01;
    }

    if (mState == State.WALKING) {
      // The walk cycle runs through frames 0 to 3, one step every 12 ticks.
      mFrameTimer = (mFrameTimer + 1) % 12;
      if (mFrameTimer == 0) {
        mFrame = (mFrame + 1) % 4;
      }

      if (mDirection == Direction.LEFT) {
        // Speed grows by 0.05 per tick up to 0.2 px per tick. A wall turns the hog around.
        // Otherwise, after at least 100 walking ticks, it charges if the player is in front and
        // less than 128 px beyond its leading edge.
        mDX = Math.max(mDX - 0.05, -0.2);
        if (tilemap.collisionLeft()) {
          mDX = 0.0;
          mDirection = Direction.RIGHT;
        } else if (mTimer >= 100 && player != null &&
                   player.centerX() < mBounds.centerX() &&
                   mBounds.left() - player.centerX() < 128.0) {
          mDX = 0.0;
          mState = State.RUNNING;
          mTimer = 0;
        }
      } else {
        mDX = Math.min(mDX + 0.05, 0.2);
        if (tilemap.collisionRight()) {
          mDX = 0.0;
          mDirection = Direction.LEFT;
        } else if (mTimer >= 100 && player != null &&
                   player.centerX() > mBounds.centerX() &&
                   player.centerX() - mBounds.right() < 128.0) {
          mDX = 0.0;
          mState = State.RUNNING;
          mTimer = 0;
        }
      }
    } else if (mState == State.RUNNING) {
      // Running animates every 8 ticks and speeds up to 0.75 px per tick. A wall ends the charge
      // and reverses direction.
      mFrameTimer = (mFrameTimer + 1) % 8;
      if (mFrameTimer == 0) {
        mFrame = (mFrame + 1) % 4;
      }

      if (mDirection == Direction.LEFT) {
        mDX = Math.max(mDX - 0.05, -0.75);
        if (tilemap.collisionLeft()) {
          mDX = 0.0;
          mDirection = Direction.RIGHT;
          mState = State.WALKING;
          mTimer = 0;
        }
      } else {
        mDX = Math.min(mDX + 0.05, 0.75);
        if (tilemap.collisionRight()) {
          mDX = 0.0;
          mDirection = Direction.LEFT;
          mState = State.WALKING;
          mTimer = 0;
        }
      }

      // At tick 50 of a charge the hog jumps. At tick 75 it spits if the player is still ahead.
      // Past tick 150 it walks again, facing the other way.
      if (mTimer == 50) {
        mDY = -1.75;
        mOnGround = false;
      } else if (mTimer == 75 && player != null) {
        if (mDirection == Direction.LEFT) {
          if (player.centerX() < mBounds.centerX()) {
            attack();
          }
        } else {
          if (player.centerX() > mBounds.centerX()) {
            attack();
          }
        }
      } else if (mTimer > 150) {
        mState = State.WALKING;
        if (mDirection == Direction.LEFT) {
          mDirection = Direction.RIGHT;
        } else {
          mDirection = Direction.LEFT;
        }
      }
    } else if (mState == State.SPITTING) {
      // Spitting brakes horizontal speed toward zero by 0.01 per tick from either side, without
      // going past zero.
      if (mDX > 0.0) {
        mDX = Math.max(mDX - 0.01, 0.0);
      }
      if (mDX < 0.0) {
        mDX = Math.min(mDX + 0.01, 0.0);
      }
      // Frame 4 is held for 10 ticks, then frame 5 for 75 ticks, then frame 6 for 10 ticks before
      // walking resumes.
      if (mFrame == 4) {
        mFrameTimer = (mFrameTimer + 1) % 10;
        if (mFrameTimer == 0) {
          mFrame = 5;
        }
      } else if (mFrame == 5) {
        mFrameTimer = (mFrameTimer + 1) % 75;
        // During the frame 5 hold a fire is spat every 15 ticks, four times, with the sound played
        // only for the first.
        if (mFrameTimer == 15 ||
            mFrameTimer == 30 ||
            mFrameTimer == 45 ||
            mFrameTimer == 60) {
          if (mFrameTimer == 15) {
            Screen.playSoundAtX(mShootSound,
                                (int)(tilemap.toScreenX(mBounds.centerX())),
                                0.5f);
          }
          if (mDirection == Direction.LEFT) {
            // A fire appears at the leading bottom corner only if the tile 8 px past the edge at
            // mid-height is free. Its speed adds half the hog's own speed, so mDX = -0.2 gives
            // -1.1.
            if (!tilemap.obstacleAt(mBounds.left() - 8, mBounds.centerY())) {
              HogFire fire =
                  new HogFire(mGameScreen, mBounds.left(), mBounds.bottom(),
                              -1.0 + (mDX * 0.5));
              fire.setConnectedEnemy(this);
              ++mSpawns;
              mGameScreen.addEnemy(fire);
            }
          } else {
            if (!tilemap.obstacleAt(mBounds.right() + 8, mBounds.centerY())) {
              HogFire fire =
                  new HogFire(mGameScreen, mBounds.right(), mBounds.bottom(),
                              1.0 + (mDX * 0.5));
              fire.setConnectedEnemy(this);
              ++mSpawns;
              mGameScreen.addEnemy(fire);
            }
          }
        } else if (mFrameTimer == 0) {
          mFrame = 6;
        }
      } else {
        mFrameTimer = (mFrameTimer + 1) % 10;
        if (mFrameTimer == 0) {
          mFrame = 0;
          mFrameTimer = 0;
          mState = State.WALKING;
          // mTimer restarts at 50, so 50 more walking ticks pass before the 100-tick charge check
          // can trigger.
          mTimer = 50;
        }
      }
    }

    // On the ground a small downward speed keeps the bounds pressed into the floor, so
    // collisionDown stays true on the next tick. In the air, gravity adds 0.05 per tick up to 2.5.
    if (mOnGround) {
      mDY = 0.1;
    } else {
      mDY = Math.min(mDY + 0.05, 2.5);
    }

    return true;
  }

  @Override void draw(Graphics graphics, boolean shadow) {
    if (shadow) {
      // The shadow uses the one-row shadow sheet, offset 6 px right and 6 px down.
      graphics.drawImageCel((mDirection == Direction.LEFT) ? mLeftShadowImage
                                                           : mRightShadowImage,
                            ((int)mBounds.mX) + 6,
                            ((int)mBounds.mY) + 6, mFrame);
    } else {
      // While the hog is invulnerable, adding 7 picks the same frame from the second row of seven
      // cels.
      graphics.drawImageCel((mDirection == Direction.LEFT) ? mLeftImage
                                                           : mRightImage,
                            (int)mBounds.mX, (int)mBounds.mY,
                            mFrame + ((mHitTimer > 0) ? 7 : 0));
    }
  }
}
