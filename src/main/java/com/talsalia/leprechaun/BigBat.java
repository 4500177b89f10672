/*
 * A boss bat that descends into the room and then repeatedly swoops at where the player is
 * heading. It is built with 5 passed to Boss, and each boomerang hit it accepts calls
 * decStamina(1). When decStamina returns false, die() is called. It runs the same patrol, pause,
 * swoop and return cycle as Bat, adding an ENTER state, but it attacks without a sight check and
 * leads the player by their horizontal speed. After a hit there are 25 updates in which boomerangs
 * pass through and the sprite uses cels 4–7. A hit during a swoop cuts the swoop short.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class BigBat extends Boss {

  private enum State {
    ENTER,
    NORMAL,
    PAUSING,
    ATTACKING,
    RETURNING
  }
  private Image   mImage, mShadowImage;
  private State   mState;
  private double  mWantedY;
  private double  mCenterY;
  private double  mDX, mDY;
  private Direction mDirection;
  private int     mPauseTimer;
  private int     mAttackTimer;
  private double  mMinX, mMaxX;
  private double  mAttackWantedY;
  private double  mAttackDX, mAttackDY;
  private int     mFrame, mFrameTimer;
  private double  mAngle;
  private int     mHitTimer;

  BigBat(GameScreen gameScreen, int cellX, int cellY) {
    super(gameScreen, 5);
    Tilemap tiles = gameScreen.getTilemap();
    mImage = Screen.getImage("boss_1.png", 4,  2);
    mShadowImage = Screen.getImage("boss_1_shadow.png", 4, 1);
    // Centres the sprite in tile cell (cellX, cellY), shifted 4 px down.
    mBounds = new Bounds(mImage, cellX*tiles.getCelWidth()+(tiles.getCelWidth()-mImage.getCelWidth())/2, cellY*tiles.getCelHeight()+(tiles.getCelHeight()-mImage.getCelHeight())/2+4);
    mAngle = Screen.randomDouble()*Math.PI;
    mCenterY = mBounds.centerY();
    // Starts 64 px higher. ENTER lowers mY by 0.5 px per frame until the centre reaches mCenterY.
    mBounds.mY -= 64;
    mDirection = Direction.LEFT;
    mState = State.ENTER;
  }

  @Override
  BoomerangResult hitByBoomerang(Boomerang boomerang) {
    // While the hit timer runs, the boomerang is neither sent back nor counted.
    if (mHitTimer > 0)
      return BoomerangResult.NOTHING;

    boolean stillAlive = decStamina(1);
    boomerang.forceBack();
    if (!stillAlive) {
      die();
      return BoomerangResult.WHACKED;
    }

    mHitTimer = 25;

    // A hit mid-swoop starts the climb at once, with horizontal drift cut to a quarter.
    if (mState == State.ATTACKING) {
      mAttackDX *= 0.25;
      mDX = mDY = 0;
      mAttackDY = -mAttackDY;
      mState = State.RETURNING;
    }

    return BoomerangResult.JUST_HIT;
  }

  private void updateAnim(int interval) {
    mFrameTimer = (mFrameTimer+1)%interval;
    if (mFrameTimer == 0)
      mFrame = (mFrame+1)%4;
  }

  @Override
  boolean update(Player player) {
    Tilemap tiles = mGameScreen.getTilemap();

    if (mHitTimer > 0)
      mHitTimer--;

    if (player != null) {
      if (player.getBounds().intersects(mBounds))
        player.hit(player.centerX() < mBounds.centerX() ? -1.25 : 1.25, -1.25);
    }

    if (mState == State.ENTER) {
      updateAnim(10);
      // 64 px at 0.5 px per update takes 128 updates, and the final step snaps the centre exactly
      // onto mCenterY.
      if (mBounds.centerY() < mCenterY) {
        mBounds.mY += 0.5;
        if (mBounds.centerY() >= mCenterY) {
          mBounds.mY = mCenterY-mBounds.mHeight*0.5;
          mState = State.NORMAL;
        }
      }
    }
    else if (mState == State.NORMAL) {
      updateAnim(10);
      mAngle += 0.05;
      mAttackTimer = Math.max(mAttackTimer-1, 0);
      if (mDirection == Direction.LEFT)
        mDX = Math.max(mDX-0.05, -0.25);
      else
        mDX = Math.min(mDX+0.05,  0.25);
      // Ease vertically toward a sine wave around mCenterY
      tiles.collisionTest(mBounds, mDX, 0.9*mBounds.mY+0.1*(mCenterY+Math.sin(mAngle)*12-mImage.getCelHeight()*0.5)-mBounds.mY);
      if (tiles.collisionLeft()) {
        mDirection = Direction.RIGHT;
        mDX = 0;
      }
      else if (tiles.collisionRight()) {
        mDirection = Direction.LEFT;
        mDX = 0;
      }
      if (player != null) {
        double targetX = player.centerX();
        double targetY = player.centerY();
        // Triggers within 56 px horizontally when the player is on the facing side, with no height
        // or visibility test.
        if (mAttackTimer <= 0 && Math.abs(targetX-mBounds.centerX()) < 7*8) {
          if (mDirection == Direction.LEFT && player.centerX() < mBounds.centerX() || mDirection == Direction.RIGHT && player.centerX() > mBounds.centerX()) {
            mState = State.PAUSING;
            mPauseTimer = 50;
          }
        }
      }
    }
    else if (mState == State.PAUSING) {
      updateAnim(5);
      mPauseTimer--;
      // With no player to aim at, the pause lasts until there is one.
      if (mPauseTimer <= 0 && player != null) {
        mState = State.ATTACKING;
        mAttackTimer = 100;
        // A grounded player is aimed 16 px above their top edge. An airborne player gets a fixed
        // target line at y = 128.
        if (player.isOnGround())
          mAttackWantedY = player.getBounds().top()-2*8;
        else
          mAttackWantedY = 4*32;
        // Leads the target by 75 updates of the player's horizontal motion. A player moving 1 px
        // per update shifts the aim 75 px ahead.
        mAttackDX = player.centerX()-mBounds.centerX()+player.getDeltaX()*75;
        mAttackDY = mAttackWantedY-mBounds.top();
        // Normalises the aim to 1.4 px per update. A zero-length offset would divide by zero.
        double len = 1.4/Math.sqrt(mAttackDX*mAttackDX+mAttackDY*mAttackDY);
        mAttackDX *= len;
        mAttackDY *= len;
        mDX = mDY = 0;
        if (mAttackDX < 0)
          mDirection = Direction.LEFT;
        else
          mDirection = Direction.RIGHT;
      }
    }
    else if (mState == State.ATTACKING) {
      updateAnim(10);
      mDX = 0.95*mDX+0.05*mAttackDX;
      mDY = 0.95*mDY+0.05*mAttackDY;
      tiles.collisionTest(mBounds, mDX, mDY);
      // The climb back uses half the swoop speed, with the vertical direction reversed.
      if (tiles.collisionDown() || mBounds.top() >= mAttackWantedY) {
        mDX = mDY = 0;
        mAttackDX = 0.5*mAttackDX;
        mAttackDY = -0.5*mAttackDY;
        mState = State.RETURNING;
      }
      if (tiles.collisionLeft()) {
        mDirection = Direction.RIGHT;
        mAttackDX = -mAttackDX;
        mDX = -mDX;
      }
      else if (tiles.collisionRight()) {
        mDirection = Direction.LEFT;
        mAttackDX = -mAttackDX;
        mDX = -mDX;
      }
    }
    else if (mState == State.RETURNING) {
      updateAnim(10);
      mDX = 0.95*mDX+0.05*mAttackDX;
      mDY = 0.95*mDY+0.05*mAttackDY;
      tiles.collisionTest(mBounds, mDX, mDY);
      if (mBounds.centerY() <= mCenterY) {
        mAngle = 0;
        mState = State.NORMAL;
      }
      else if (tiles.collisionUp()) {
        mAngle = 0;
        mCenterY = mBounds.centerY();
        mState = State.NORMAL;
      }
      if (tiles.collisionLeft()) {
        mDirection = Direction.RIGHT;
        mAttackDX = -mAttackDX;
        mDX = 0;
      }
      else if (tiles.collisionRight()) {
        mDirection = Direction.LEFT;
        mAttackDX = -mAttackDX;
        mDX = 0;
      }
    }
    return true;
  }

  @Override
  void draw(Graphics g, boolean shadow) {
    // The shadow uses a fixed 6 px offset. The body adds 4 to the frame during the hit timer to
    // show the cels of the second row.
    if (shadow)
      g.drawImageCel(mShadowImage, (int)mBounds.mX+6, (int)mBounds.mY+6, mFrame);
    else
      g.drawImageCel(mImage, (int)mBounds.mX, (int)mBounds.mY, mFrame+(mHitTimer > 0 ? 4 : 0));
  }
}
