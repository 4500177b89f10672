/*
 * Runs a lift platform that can carry things back and forth along one tile row. The constructor
 * finds the two stops by scanning the row for an obstacle or a cell whose flag A is 1. While
 * active and not paused, each update ramps the speed toward SPEED, then clamps the lift at a stop,
 * waits 100 updates and turns around.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class HorizontalLift extends Enemy {

	static final double SPEED = 1;

	private Image mImage;
	private Image mShadowImage;

	private int mPause;

	private double mLeftStop;
	private double mRightStop;

	private double mSpeed;
	private Direction mDirection;

	HorizontalLift(GameScreen gameScreen, int gridX, int gridY, boolean large, Direction initDirection) {
		super(gameScreen, gridX, gridY);
		mCanCarry = true;
		mDirection = initDirection;
		if (large) {
			mImage = Screen.getImage("lift_large.png");
			mShadowImage = Screen.getImage("lift_large_shadow.png");
		} else {
			mImage = Screen.getImage("lift_small.png");
			mShadowImage = Screen.getImage("lift_small_shadow.png");
		}
		Tilemap tilemap = gameScreen.getTilemap();
		// Centres the image in its start cell, 2 pixels below the cell top; a 32-wide image in
		// 16-wide cells starts 8 pixels left of the cell.
		mBounds = new Bounds(mImage,
				gridX * tilemap.getCelWidth() + (tilemap.getCelWidth() - mImage.getCelWidth()) / 2,
				gridY * tilemap.getCelHeight() + 2);

		// Calculate range
		int x = gridX;
		// Needs a blocking cell somewhere to the left, or this loop never ends.
		while (true) {
			if (tilemap.hasObstacle(x - 1, gridY) || tilemap.getFlagA(x - 1, gridY) == 1) {
				break;
			}
			x--;
		}
		mLeftStop = x * tilemap.getCelWidth();
		x = gridX;
		while (true) {
			x++;
			if (tilemap.hasObstacle(x, gridY) || tilemap.getFlagA(x, gridY) == 1) {
				break;
			}
		}
		// The right edge meets the first blocking cell: blocked at cell 10 with 16-pixel cells and
		// a 32-wide image gives 160 - 32 = 128.
		mRightStop = x * tilemap.getCelWidth() - mImage.getCelWidth();

		if (mDirection == Direction.LEFT) {
			mSpeed = -SPEED;
		} else {
			mSpeed = SPEED;
		}
	}

	@Override
	void setActive(boolean active) {
		super.setActive(active);
		// The lift starts again from rest and ramps up.
		mSpeed = 0; // reset speed
	}

	boolean update(Player player) {
		if (mPause > 0) {
			mPause--;
		} else if (mActivated) {
			if (mDirection == Direction.LEFT) {
				// Accelerates 0.01 per update, so it needs 100 updates to go from 0 to full speed.
				mSpeed = Math.max(mSpeed - 0.01, -SPEED);
			} else {
				mSpeed = Math.min(mSpeed + 0.01, SPEED);
			}
			mBounds.mX += mSpeed;

			if (mDirection == Direction.LEFT) {
				if (mBounds.mX <= mLeftStop) {
					mBounds.mX = mLeftStop;
					mPause = 100;
					mDirection = Direction.RIGHT;
					mSpeed = 0;
				}
			} else {
				if (mBounds.mX >= mRightStop) {
					mBounds.mX = mRightStop;
					mPause = 100;
					mDirection = Direction.LEFT;
					mSpeed = 0;
				}
			}
		}
		// Stored on every update, even while paused.
		storePosition();
		return true;
	}

	void draw(Graphics graphics, boolean shadowLayer) {
		if (shadowLayer) {
			graphics.drawImage(mShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6);
		} else {
			graphics.drawImage(mImage, (int)mBounds.mX, (int)mBounds.mY);
		}
	}

}
