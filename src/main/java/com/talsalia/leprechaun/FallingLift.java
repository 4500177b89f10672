/*
 * Runs a carriable platform that sinks while the player rides it, keeps falling for up to 10
 * updates after the player leaves, then drifts back up to its start height. update picks one of
 * three branches by carrier and mFallTimer, and calls storePosition every update so movement
 * deltas are available.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class FallingLift extends Enemy {
	private Image mImage;
	private Image mShadowImage;
	
	private double mTopY;
	private double mDY;
	private int mFallTimer;

	FallingLift(GameScreen gameScreen, int column, int row) {
		super(gameScreen, column, row);
		
		mCanCarry = true;
		
		mImage = Screen.getImage("falling_lift.png");
		mShadowImage = Screen.getImage("falling_lift_shadow.png");
		
		Tilemap tilemap = gameScreen.getTilemap();

		// Centers the lift horizontally inside its tile.
		mBounds = new Bounds(mImage, column * tilemap.getCelWidth() + (tilemap.getCelWidth() - mImage.getCelWidth()) / 2, row * tilemap.getCelHeight());
		mTopY = mBounds.mY;
		
		mDY = 0;
	}

	@Override
	boolean update(Player player) {
		// While ridden, speed grows by 0.05 up to 1.25, movement goes through the tilemap's
		// collision test, and the fall timer is refilled to 10.
		if (mActivated && player != null && player.getCarrier() == this) {
			mFallTimer = 10;
			
			Tilemap tilemap = mGameScreen.getTilemap();
			
			mDY = Math.max(Math.min(mDY + 0.05, 1.25), 0);
			tilemap.collisionTest(mBounds, 0, mDY);
		} else if (mFallTimer > 0) {
			// After the rider leaves, it falls at up to 2 for at most 10 more updates, stopping
			// early once it lands.
			mFallTimer = Math.max(mFallTimer - 1, 0);
			
			Tilemap tilemap = mGameScreen.getTilemap();
			
			mDY = Math.max(Math.min(mDY + 0.05, 2), 0);
			tilemap.collisionTest(mBounds, 0, mDY);
			if (tilemap.collisionDown()) {
				mFallTimer = 0;
			}
		} else {
			// Rising speed grows by 0.005 up to 1, and the position is clamped at mTopY; no tiles
			// are tested on the way up.
			mDY = Math.min(Math.max(mDY - 0.005, -1), 0);
			mBounds.mY = Math.max(mBounds.mY + mDY, mTopY);
		}
		
		storePosition();
		
		return true;
	}
	
	@Override
	void carryBegan(Player player) {
		// Starts with the player's downward speed and never with an upward one.
		mDY = Math.max(0, player.getDeltaY());
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (shadow) {
			g.drawImage(mShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6);
		} else {
			g.drawImage(mImage, (int)mBounds.mX, (int)mBounds.mY);
		}
	}
}
