/*
 * Simulates a bomb that falls, bounces and can ride on an enemy, then burns through its fuse
 * frames, flashes faster and faster, and explodes. The constructor snaps the start x out of a
 * wall. Each update moves the bomb through the tilemap collision test, applies bounce and gravity,
 * and then advances the animation. Draw renders the current cel, or the shadow cel offset by 6
 * pixels.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class Bomb extends Enemy {
	private enum State {
		BURNING,
		GLOWING
	}
	
	private Enemy mCarrier;
	private boolean mOnGround;
	private int mFrameTimer;
	private Image mImage, mShadowImage;
	private int mFrame;  // cel nr
	private double mDX, mDY;
	private State mState;

	/** Actual gravity when bomb is resting on solid ground. */
	private static final double ON_GROUND_GRAVITY = 0.1;
	
	/** Factor applied to delta-x when bomb bounces off a wall. */
	private static final double WALL_BOUNCE_X = -0.25;
	
	Bomb(GameScreen gameScreen, int x, int y, double dx, double dy) {
		super(gameScreen);
		
		Tilemap tilemap = gameScreen.getTilemap();
		mImage = Screen.getImage("bomb_animation.png", 6, 1);
		mShadowImage = Screen.getImage("bomb_animation_shadow.png", 6, 1);
		// Moving left with the left edge in a wall pushes x to the next tile column: with 16-pixel
		// tiles, x=37 becomes 48. Moving right aligns the right edge to a tile boundary: a
		// 12-pixel bomb at x=37 becomes 48-12=36.
		if (dx < 0 ) {
			if (tilemap.obstacleAt(x, y) || tilemap.obstacleAt(x, y + mImage.getCelHeight())) {
				x = ((x / tilemap.getCelWidth()) + 1) * tilemap.getCelWidth();
			}
		}
		else {
			if (tilemap.obstacleAt(x + mImage.getCelWidth(), y) || tilemap.obstacleAt(x + mImage.getCelWidth(), y + mImage.getCelHeight())) {
				x = ((x + mImage.getCelWidth()) / tilemap.getCelWidth()) * tilemap.getCelWidth() - mImage.getCelWidth();
			}
		}
		mBounds = new Bounds(mImage, x, y);
		mDX = dx;
		mDY = dy;
		mShouldExplode = false;
		mState = State.BURNING;
	}
	
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();

		// A free bomb moves by its own deltas and looks for a carrier only while airborne. A
		// carried bomb sits on the carrier's top and moves by its delta plus the carrier's.
		if (mCarrier == null) {
			tilemap.collisionTest(mBounds, mDX, mDY);
			if (!mOnGround) {
				mCarrier = mGameScreen.checkForCarrier(mBounds, mDY);
			}
		}
		else {
			mBounds.mY = mCarrier.getBounds().top() - mBounds.mHeight;
			tilemap.collisionTest(mBounds, mDX + mCarrier.getDeltaX(), 0);
			// The carrier is dropped only once the bomb is fully off it to one side.
			if (mBounds.left() > mCarrier.getBounds().right() || mBounds.right() < mCarrier.getBounds().left()) {
				mCarrier = null;
			}
		}
		if (tilemap.collisionLeft() || tilemap.collisionRight()) {
			// A wall reverses x and quarters it, so 2.0 becomes -0.5.
			mDX *= WALL_BOUNCE_X;
		}
		mOnGround = tilemap.collisionDown() || (mCarrier != null);
		if (mOnGround) {
			if (mCarrier == null) {
				// The comparison is strict because a resting bomb has mDY equal to
				// ON_GROUND_GRAVITY, so it does not keep bouncing. A carried bomb never
				// bounces.
				if (mDY > ON_GROUND_GRAVITY) {
					// Bomb hits the ground "harder" - bounces up
					mOnGround = false;
					// A hard landing with mDY 2.0 rebounds at -0.5, and halves x.
					mDY = -mDY * 0.25;
					mDX *= 0.5;
				}
			}
		}

		if (mOnGround) {
			mDY = ON_GROUND_GRAVITY;
			mDX = 0;
		}
		else {
			// Airborne gravity adds 0.05 per update, capped at 2.5.
			mDY = Math.min(mDY + 0.05, 2.5);
		}

		if (mState == State.BURNING) {
			// A frame advances every 20 updates, so frame 4 is reached, and glowing begins, after
			// 80 updates.
			mFrameTimer = (mFrameTimer + 1) % 20;
			if (mFrameTimer == 0)
				mFrame++;
			if (mFrame == 4) {
				mState = State.GLOWING;
				mFrameTimer = 0;
			}
		}
		else if (mState == State.GLOWING) {
			// Glowing alternates frames 4 and 5 with a 60-update period, then 30, then 20. Each
			// period lasts 60 updates, and the bomb explodes at update 180. Returning false tells
			// the caller to drop the bomb.
			mFrameTimer++;
			if (mFrameTimer < 60) {
				mFrame = 4;
				if (mFrameTimer % 60 >= 30)
					mFrame++;
			}
			else if (mFrameTimer < 120) {
				mFrame = 4;
				if (mFrameTimer % 30 >= 15)
					mFrame++;
			}
			else if (mFrameTimer < 180) {
				mFrame = 4;
				if (mFrameTimer % 20 >= 10)
					mFrame++;
			}
			else {
				mGameScreen.bombExplodeAt(mBounds.centerX(), mBounds.centerY());
				// Return now, the bomb is removed after exploding
				return false;
			}
		}
		
		return true;
	}
	
	void draw(Graphics g, boolean shadow) {
		Image image;
		int x = (int)mBounds.mX;
		int y = (int)mBounds.mY;
		if (shadow) {
			image = mShadowImage;
			x += 6;
			y += 6;
		} else {
			image = mImage;
		}
		g.drawImageCel(image, x, y, mFrame);
	}
}
