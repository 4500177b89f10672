/*
 * Runs a chained skull boss that drops into place and then swings around its anchor on a slowly
 * rotating figure-eight path. It fires at the player from one eye and drips fire from its mouth
 * after being hit. update moves the skull first, so the eyes, shots and contact damage all use
 * this tick's position, while updateIdle only animates the eyes and jaw. Stamina thresholds in
 * hitByBoomerang raise speed and path size, and mGapParam links hit reactions to how draw places
 * the jaw.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

public class BigSkull extends Boss {
  private Image mSkullImage = Screen.getImage("skull.png", 2, 1);
  private Image mJawImage = Screen.getImage("skull_jaw.png", 2, 1);
  private Image mEyeImage = Screen.getImage("skull_eye.png", 2, 1);
  private Image mChainImage = Screen.getImage("lift_chain.png");
  private Image mSkullShadowImage = Screen.getImage("skull_shadow.png");
  private Image mJawShadowImage = Screen.getImage("skull_jaw_shadow.png");
  private SoundEffect mShootSound = Screen.getSoundEffect("sfx/boss_shoot.ogg");
  private SoundEffect mFireSound = Screen.getSoundEffect("sfx/boss_fire.ogg");

  /**
   * Runs from 0 (closed) to 1 (fully open) and blends the jaw from its idle bob toward a 6 px
   * drop.
   */
  private double mGapParam;
  private int mGapTick;
  private int mHitTimer;
  private boolean mGaping;
  /**
   * Slightly smaller than mBounds; it is the area that hurts the player on contact.
   */
  private Bounds mHurtBounds = new Bounds();

  private double mOriginX;
  private double mOriginY;
  private double mCenterX;
  private double mCenterY;
  private double mRadiusX;
  private double mRadiusY;
  private double mWantedRadiusX;
  private double mWantedRadiusY;
  private int mLeftEyeCenterX;
  private int mLeftEyeCenterY;
  private int mLeftEyeDX;
  private int mLeftEyeDY;
  private int mRightEyeCenterX;
  private int mRightEyeCenterY;
  private int mRightEyeDX;
  private int mRightEyeDY;
  private double mJawXAngle;
  private double mJawYAngle;
  private int mJawDX;
  private int mJawDY;
  private double mSpeed;
  private double mMotionAngle;
  private double mMotionRotationAngle;
  private double mLastX;
  private double mDX;
  private int mShootTimer;
  private boolean mComingIn;
  private double mComingInParam;

  BigSkull(GameScreen gameScreen, int originX, int originY) {
    super(gameScreen, 10);
    mBounds = new Bounds();
    mOriginX = originX;
    mOriginY = originY;
    mCenterX = mOriginX;
    mCenterY = mOriginY;
    mRadiusX = 0.0;
    mRadiusY = 0.0;
    // The path radii start at zero and ease toward these target values, so the swing widens
    // gradually.
    mWantedRadiusX = 64.0;
    mWantedRadiusY = 16.0;
    mLeftEyeCenterX = -8;
    mLeftEyeCenterY = -8;
    mRightEyeCenterX = 9;
    mRightEyeCenterY = -8;
    mJawXAngle = Math.PI;
    mSpeed = 1.0;
    mLastX = mCenterX;
    mComingIn = true;
    mComingInParam = 1.0;
    // Places the bounds before the first update; this also advances the entry drop by one step.
    updatePosition();
  }

  @Override BoomerangResult hitByBoomerang(Boomerang boomerang) {
    // While the hit timer runs, the boomerang passes through without being sent back or doing
    // damage.
    if (mHitTimer > 0) {
      return BoomerangResult.NOTHING;
    }
    boolean stillAlive = decStamina(1);
    int stamina = getStamina();
    // At exactly 6 and 3 stamina the skull speeds up and widens its path. Because each hit removes
    // one point, each step applies once.
    if (stamina == 6) {
      mSpeed = 1.25;
      mWantedRadiusX = 68.0;
      mWantedRadiusY = 24.0;
    } else if (stamina == 3) {
      mSpeed = 1.5;
      mWantedRadiusX = 72.0;
      mWantedRadiusY = 28.0;
    }
    boomerang.forceBack();
    if (stillAlive) {
      mHitTimer = 25;
      // A hit while already gaping keeps mGapTick, so the drip rhythm is not restarted.
      if (!mGaping) {
        mGaping = true;
        mGapTick = 0;
      }
      return BoomerangResult.JUST_HIT;
    }
    die();
    return BoomerangResult.WHACKED;
  }

  @Override boolean update(Player player) {
    updatePosition();
    updateEyes(player);

    if (mHitTimer > 0) {
      --mHitTimer;
      // When invulnerability ends the skull is set gaping again, without resetting mGapTick.
      if (mHitTimer == 0) {
        mGaping = true;
      }
    }

    if (mGaping) {
      // The mouth opens over 100 ticks at 0.01 per tick and then closes at 0.02 per tick.
      mGapParam += 0.01;
      if (mGapParam >= 1.0) {
        mGapParam = 1.0;
        mGaping = false;
      }
      ++mGapTick;
      // Every 25 gaping ticks a FireDrip falls from just above the bottom of the bounds with half
      // the skull's horizontal speed. The sound plays only for the first drip of a gape.
      if (mGapTick % 25 == 0) {
        if (mGapTick == 25) {
          Screen.playSoundAtX(mFireSound,
                              (int)(mGameScreen.getTilemap().toScreenX(mCenterX)),
                              0.5f);
        }
        mGameScreen.addEnemy(new FireDrip(mGameScreen,
                                          mCenterX, mBounds.bottom() - 4.0,
                                          mDX * 0.5));
      }
    } else {
      mGapParam = Math.max(mGapParam - 0.02, 0.0);
    }

    if (mShootTimer > 0) {
      --mShootTimer;
      // The shot fires when the countdown set in updatePosition reaches zero. It leaves from the
      // eye on the player's side and aims at the player's center.
      if (mShootTimer == 0 && player != null) {
        Screen.playSoundAtX(mShootSound,
                            (int)(mGameScreen.getTilemap().toScreenX(mCenterX)),
                            0.6f);
        if (player.centerX() < mBounds.centerX()) {
          mGameScreen.addEnemy(
              new BigFireBall(mGameScreen,
                              mCenterX + mLeftEyeCenterX, mCenterY + mLeftEyeCenterY,
                              player.centerX(), player.centerY()));
        } else {
          mGameScreen.addEnemy(
              new BigFireBall(mGameScreen,
                              mCenterX + mRightEyeCenterX, mCenterY + mRightEyeCenterY,
                              player.centerX(), player.centerY()));
        }
      }
    }

    // Contact damage tests the smaller hurt bounds, not mBounds.
    if (player != null && mHurtBounds.intersects(player.getBounds())) {
      player.hit((player.centerX() < mBounds.centerX()) ? -1.25 : +1.25, -1.25);
    }

    updateJaw();

    return true;
  }

  private void updateJaw() {
    mJawXAngle += 0.025;
    if (mJawXAngle > Math.PI * 2.0) {
      mJawXAngle -= Math.PI * 2.0;
    }
    mJawYAngle += 0.05;
    if (mJawYAngle > Math.PI * 2.0) {
      mJawYAngle -= Math.PI * 2.0;
    }
    // The jaw wobbles sideways within ±1 px and vertically within ±2 px at twice the rate. Halving
    // negative values with integer division turns -1 into 0 and -2 into -1, so the jaw lifts less
    // than it drops.
    mJawDX = (int)(Math.round(Math.sin(mJawXAngle) * 1.0));
    mJawDY = (int)(Math.round(Math.sin(mJawYAngle) * 2.0));
    if (mJawDY < 0) {
      mJawDY /= 2;
    }
  }

  /**
   * Only the eyes and jaw animate here: there is no movement, shooting or contact damage.
   */
  @Override public void updateIdle(Player player) {
    updateEyes(player);
    updateJaw();
  }

  private void updatePosition() {
    mLastX = mCenterX;
    if (mComingIn) {
      mCenterX = mOriginX;
      // Entry drop: the skull sits 40·p² px above the anchor, with p falling by 0.01 per tick. It
      // starts 40 px up and settles after about 100 ticks, slowing near the end.
      mCenterY = mOriginY - 40.0 * mComingInParam * mComingInParam;
      mComingInParam -= 0.01;
      if (mComingInParam <= 0.0) {
        mCenterX = mOriginX;
        mCenterY = mOriginY;
        mComingIn = false;
      }
    } else {
      double oldMotionAngle = mMotionAngle;
      mMotionAngle += 0.01 * mSpeed;
      // Each tick closes 1% of the gap between each radius and its target.
      mRadiusX = (mRadiusX * 0.99) + (mWantedRadiusX * 0.01);
      mRadiusY = (mRadiusY * 0.99) + (mWantedRadiusY * 0.01);
      // Crossing π arms a shot 50 ticks later. Below 4 stamina, crossing 2π arms another, which
      // doubles the shot rate.
      if (mMotionAngle >= Math.PI && oldMotionAngle < Math.PI ||
          (getStamina() < 4 &&
           mMotionAngle >= Math.PI * 2.0 && oldMotionAngle < Math.PI * 2.0)) {
        mShootTimer = 50;
      }
      if (mMotionAngle >= Math.PI * 2.0) {
        mMotionAngle -= Math.PI * 2.0;
      }
      mMotionRotationAngle += 0.005 * mSpeed;
      if (mMotionRotationAngle >= Math.PI * 2.0) {
        mMotionRotationAngle -= Math.PI * 2.0;
      }
      // cos t against sin 2t traces a figure-eight, which is rotated by mMotionRotationAngle and
      // scaled on each axis by the radii.
      double co = Math.cos(mMotionAngle);
      double si = Math.sin(mMotionAngle * 2.0);
      mCenterX =
          mOriginX +
          mRadiusX * (co * Math.cos(mMotionRotationAngle) -
                      si * Math.sin(mMotionRotationAngle));
      // This tick's horizontal movement; it becomes the speed handed to fire drips.
      mDX = mCenterX - mLastX;
      mCenterY =
          mOriginY +
          mRadiusY * (co * Math.sin(mMotionRotationAngle) +
                      si * Math.cos(mMotionRotationAngle));
    }
    // mBounds is 33 by 44 px with the center 26 px below its top, and the hurt bounds are 31 by 42
    // px inside it.
    mBounds.set(mCenterX - 16.0, mCenterY - 26.0, 33.0, 44.0);
    mHurtBounds.set(mCenterX - 15.0, mCenterY - 24.0, 31.0, 42.0);
  }

  private void updateEyes(Player player) {
    // With no player the pupils stay where they are.
    if (player == null) {
      return;
    }
    double dx = player.centerX() - (mCenterX + mLeftEyeCenterX);
    double dy = player.centerY() - (mCenterY + mLeftEyeCenterY);
    // Each pupil offset is the unit vector toward the player times 3, cut to whole pixels. A zero
    // distance skips the update, which avoids dividing by zero.
    double d = Math.sqrt(dx * dx + dy * dy);
    if (d > 0.0) {
      d = 1.0 / d;
      mLeftEyeDX = (int)(dx * d * 3.0);
      mLeftEyeDY = (int)(dy * d * 3.0);
    }
    dx = player.centerX() - (mCenterX + mRightEyeCenterX);
    dy = player.centerY() - (mCenterY + mRightEyeCenterY);
    d = Math.sqrt(dx * dx + dy * dy);
    if (d > 0.0) {
      d = 1.0 / d;
      mRightEyeDX = (int)(dx * d * 3.0);
      mRightEyeDY = (int)(dy * d * 3.0);
    }
  }

  @Override void draw(Graphics graphics, boolean shadow) {
    int centerX = (int) Math.round(mCenterX);
    int centerY = (int) Math.round(mCenterY);
    // For example, mGapParam 0.5 and mJawDY 2 give jawDY = 1 + 3 = 4.
    int jawDX = (int)(mJawDX * (1.0 - mGapParam) + 0.0 * mGapParam);
    int jawDY = (int)(mJawDY * (1.0 - mGapParam) + 6.0 * mGapParam);
    if (shadow) {
      graphics.drawImage(mJawShadowImage,
                         jawDX + centerX - mJawImage.getCelWidth() / 2 + 6,
                         jawDY + centerY - 3 + 6);
      graphics.drawImage(mSkullShadowImage,
                         centerX - mSkullImage.getCelWidth() / 2 + 6,
                         centerY - 30 + 6);
    } else {
      double dx = mCenterX - mOriginX;
      double dy = mCenterY - mOriginY;
      double d = Math.sqrt(dx * dx + dy * dy);
      // Chain links are spaced 8 px from the anchor toward the skull, leaving out the anchor point
      // and the last step. For example, d = 50 gives count 6 and links at 8 to 40 px.
      int count = ((int) d) / 8;
      if (count > 1) {
        double dd = 8.0 / d;
        dx *= dd;
        dy *= dd;
        for (int i = 1; i < count; ++i) {
          graphics.drawImageCentered(
              mChainImage,
              (int)(mOriginX + i * dx),
              (int)(mOriginY + i * dy));
        }
      }
      graphics.drawImageCel(mJawImage,
                            jawDX + centerX - mJawImage.getCelWidth() / 2,
                            jawDY + centerY - 3,
                            (mHitTimer > 0) ? 1 : 0);
      graphics.drawImageCel(mSkullImage,
                            centerX - mSkullImage.getCelWidth() / 2,
                            centerY - 30,
                            (mHitTimer > 0) ? 1 : 0);
      // The pupils are hidden while the skull flashes from a hit.
      if (mHitTimer == 0) {
        // While a shot is pending the eye cel flips every 6 ticks; with mShootTimer at 0 it stays
        // at cel 0.
        int eyeCel = ((mShootTimer % 12) >= 6) ? 1 : 0;
        graphics.drawImageCel(mEyeImage,
                              mLeftEyeCenterX + centerX + mLeftEyeDX - 2,
                              mLeftEyeCenterY + centerY + mLeftEyeDY - 2,
                              eyeCel);
        graphics.drawImageCel(mEyeImage,
                              mRightEyeCenterX + centerX + mRightEyeDX - 2,
                              mRightEyeCenterY + centerY + mRightEyeDY - 2,
                              eyeCel);
      }
    }
  }
}
