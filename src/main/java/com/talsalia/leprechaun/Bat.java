/*
 * A small flying enemy that bobs back and forth around a home height and swoops down at the
 * player. After spawn() it drops into place from 28 px above over 50 updates, and its shadow then
 * slides out. After that, update() runs a state machine that goes NORMAL → PAUSING → ATTACKING →
 * RETURNING → NORMAL. The aim vector set when a pause begins drives both the swoop and the climb
 * back. Boomerangs bounce off without harming it, bombs have no effect, and touching it knocks the
 * player away.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class Bat extends Enemy {

  private enum State {
    NORMAL,
    PAUSING,
    ATTACKING,
    RETURNING
  }

  private Image   mImage, mShadowImage;
  private double  mSpawnParam;
  private int     mFrame, mFrameTimer;
  private double  mAngle;
  private double  mCenterY;
  private double  mDX, mDY;
  private Direction mDirection;
  private State   mState;
  private int     mPauseTimer;
  private int     mAttackTimer;
  private double  mMinX, mMaxX;
  private double  mAttackWantedY;
  private double  mAttackDX, mAttackDY;
  private double  mShadowOffset;

  Bat(GameScreen gameScreen, int x, int y) {
    super(gameScreen);


    mImage = Screen.getImage("enemy_2.png", 4, 1);
    mShadowImage = Screen.getImage("enemy_2_shadow.png", 4, 1);
    // The bounds are centred on (x, y), which also becomes the home height mCenterY.
    mBounds = new Bounds(mImage, x-mImage.getCelWidth()/2, y-mImage.getCelHeight()/2);

    // The random phase in [0, π) sets where in the sine bob the bat starts.
    mAngle = Screen.randomDouble()*Math.PI;
    mCenterY = y;
    mDirection = Screen.randomBoolean() ? Direction.LEFT : Direction.RIGHT;
    mState = State.NORMAL;
    // 1 means the shadow is drawn at its full 6 px offset, and spawn() resets it to 0.
    mShadowOffset = 1;
  }

  void spawn() {
    mSpawnParam = 1;
    mShadowOffset = 0;
    // 4+3*8 = 28, so with mSpawnParam at 1 the bat sits 28 px above its centred position.
    mBounds.mY = mCenterY-mSpawnParam*(4+3*8)-mImage.getCelHeight()/2.0;
  }

  @Override
  BoomerangResult hitByBoomerang(Boomerang boomerang) {
    // The boomerang is sent back and WHACKED is reported without any damage being dealt.
    boomerang.forceBack();
    return BoomerangResult.WHACKED;
  }

  @Override
  boolean hitByBomb(double dirX, double dirY) {
    return false;
  }

  private void updateAnim(int interval) {
    // The frame advances once every interval updates and wraps over 4 cels, so an interval of 10
    // gives a 40-update cycle.
    mFrameTimer = (mFrameTimer+1)%interval;
    if (mFrameTimer == 0)
      mFrame = (mFrame+1)%4;
  }

  @Override
  boolean update(Player player) {
    Tilemap tiles = mGameScreen.getTilemap();

    if (player != null) {
      if (player.getBounds().intersects(mBounds))
        player.hit(player.centerX() < mBounds.centerX() ? -1.0 : 1.0, -1.0);
    }

    if (mSpawnParam > 0) {
      // The bat drops 0.02 × 28 px per update with no collision test, reaching home after 50
      // updates.
      mSpawnParam = Math.max(mSpawnParam-0.02, 0);
      mBounds.mY = mCenterY-mSpawnParam*(4+3*8)-mImage.getCelHeight()/2.0;
    }
    else {
      mShadowOffset = Math.min(mShadowOffset+0.02, 1);
      if (mState == State.NORMAL) {
        updateAnim(10);
        mAngle += 0.05;
        if (mAngle > 2*Math.PI)
          mAngle -= 2*Math.PI;
        // This cooldown counts down only in NORMAL, so it also delays the next swoop after a
        // return.
        mAttackTimer = Math.max(mAttackTimer-1, 0);
        if (mDirection == Direction.LEFT)
          mDX = Math.max(mDX-0.05, -0.25);
        else
          mDX = Math.min(mDX+0.05,  0.25);
        // Ease vertically toward a sine wave around mCenterY
        tiles.collisionTest(mBounds, mDX, 0.9*mBounds.mY+0.1*(mCenterY+Math.sin(mAngle)*8-mImage.getCelHeight()*0.5)-mBounds.mY);
        // Hitting a wall flips the facing and zeroes dx, so the bat builds speed again the other
        // way.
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
          if (mAttackTimer <= 0 && Math.abs(targetX-mBounds.centerX()) < 6*8) {
            if (mDirection == Direction.LEFT) {
              // The player must be ahead in the facing direction and more than 24 px below the
              // home line. The lower limit is 80 px when facing left and 64 px when facing right.
              if (targetX < mBounds.left() && targetY > mCenterY+24 && targetY-mCenterY < 10*8) {
                if (canProbablySee(player.getBounds()))
                  mState = State.PAUSING;
                else
                  mAttackTimer = 50;
              }
            }
            else {
              if (targetX > mBounds.right() && targetY > mCenterY+24 && targetY-mCenterY < 8*8) {
                if (canProbablySee(player.getBounds()))
                  mState = State.PAUSING;
                else
                  mAttackTimer = 50;
              }
            }
            // The aim is fixed once, here: from the bat's centre toward the player's top edge.
            if (mState == State.PAUSING) {
              mPauseTimer = 25;
              mAttackWantedY = player.getBounds().top();
              mAttackDX = player.centerX()-mBounds.centerX();
              mAttackDY = mAttackWantedY-mBounds.top();
              // Scales the aim to a length of 1.25 px per update. For example, an offset of (30,
              // 40) has length 50, so the attack vector becomes (0.75, 1.0).
              double len = 1.25/Math.sqrt(mAttackDX*mAttackDX+mAttackDY*mAttackDY);
              mAttackDX *= len;
              mAttackDY *= len;
              mDX = mDY = 0;
            }
          }
        }
      }
      else if (mState == State.PAUSING) {
        updateAnim(5);
        mPauseTimer--;
        if (mPauseTimer <= 0) {
          mState = State.ATTACKING;
          mAttackTimer = 100;
        }
      }
      else if (mState == State.ATTACKING) {
        updateAnim(10);
        // The velocity eases 5% per update toward the attack vector rather than jumping to it.
        mDX = 0.95*mDX+0.05*mAttackDX;
        mDY = 0.95*mDY+0.05*mAttackDY;
        tiles.collisionTest(mBounds, mDX, mDY);
        // The swoop ends on the floor or once the top edge reaches the player's recorded top.
        // Flipping the vertical component turns the swoop into a climb.
        if (tiles.collisionDown() || mBounds.top() >= mAttackWantedY) {
          mDX = mDY = 0;
          mAttackDY = -mAttackDY;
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
        // The bat is back in NORMAL once it reaches its home height. If a ceiling stops it first,
        // that height becomes the new home.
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
    }
    return true;
  }

  @Override
  void draw(Graphics g, boolean shadow) {
    // The shadow shares the body's frame and is shifted diagonally by up to 6 px, scaled by
    // mShadowOffset.
    g.drawImageCel(
        shadow ? mShadowImage : mImage,
        (int)mBounds.mX+(shadow ? (int)(6*mShadowOffset) : 0),
        (int)mBounds.mY+(shadow ? (int)(6*mShadowOffset) : 0),
        mFrame
    );
  }
}
