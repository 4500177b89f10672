/*
 * Moves a carryable platform around a circle centred on its tile. The constructor converts the
 * start angle from degrees and places the lift. Each activated update steps the angle by mSpeed in
 * the chosen direction and wraps it into [0, 2π). setPosition then moves the bounds, and
 * storePosition runs every tick. Draw lays chain links along the radius before the platform.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

/**
 * Swinging platform
 */
public class SpinningLift extends Enemy {

	/** x coordinate of enemy center */
	private double mCenterX;
	
	/** y coordinate of enemy center */
	private double mCenterY;

	/** Rotate angle, unit rad. */
	private double mAngle;
	
	/** Lift distnace from center */
	private double mDistance;
	
	/** Rotate speed, radians pr. iteration */
	private double mSpeed;
	
	/** True if lift spinning clockwize */
	private boolean mClockwize;
	
	private Image mImage;
	private Image mChainImage;
	private Image mShadowImage;
	
	/**
	 * Constructor
	 */
	SpinningLift(GameScreen gameScreen, int tileX, int tileY, int angle, 
			boolean clockwize) {
		super(gameScreen, tileX, tileY);
		
		mCanCarry = true;
		// Integer division halves the cell size, so a 16-pixel cell puts the centre 8 pixels into
		// the tile.
		mCenterX = tileX * mGameScreen.getTilemap().getCelWidth() + 
				mGameScreen.getTilemap().getCelWidth() / 2;
		mCenterY = tileY * mGameScreen.getTilemap().getCelHeight() + 
				mGameScreen.getTilemap().getCelHeight() / 2;
		
		// For example, 90 degrees becomes π/2, which starts the lift 28 pixels along +y from the
		// centre.
		mAngle = angle * Math.PI / 180.0;
		mDistance = 28;
		mSpeed = 0.02;
		mClockwize = clockwize;
		
		mImage = Screen.getImage("spinning_lift.png");
		mChainImage = Screen.getImage("lift_chain.png");
		mShadowImage = Screen.getImage("spinning_lift_shadow.png");
		
		// Bounds take their size from the image. They must exist before setPosition writes the
		// position.
		mBounds = new Bounds(mImage);
		
		setPosition();
	}
	
	/**
	 * Updates position based on current angle
	 */
	private void setPosition() {
		// The top-left corner is the point on the circle minus half the image. With angle 0,
		// centre x 8 and a 16-wide image: floor(8 + 28 − 8) = 28.
		mBounds.mX = Math.floor(mCenterX + Math.cos(mAngle) * mDistance - 
				mImage.getCelWidth() * 0.5);
		mBounds.mY = Math.floor(mCenterY + Math.sin(mAngle) * mDistance - 
				mImage.getCelHeight() * 0.5);
	}

	@Override
	boolean update(Player player) {
		if (mActivated) {
			if (mClockwize) {
				mAngle += mSpeed;
				if (mAngle >= 2.0 * Math.PI) {
					mAngle -= 2.0 * Math.PI;
				}
			} else {
				mAngle -= mSpeed;
				if (mAngle < 0.0) {
					mAngle += 2.0 * Math.PI;
				}
			}
			setPosition();
		}
		// This runs even when the lift is not activated.
		storePosition();
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (shadow) {
			g.drawImage(mShadowImage, (int) mBounds.mX + 6, 
					(int) mBounds.mY + 6);
		} else {
			double cos = Math.cos(mAngle);
			double sin = Math.sin(mAngle);
			// Draws three links at 8, 16 and 24 pixels from the centre, each shifted 4 pixels up
			// and left.
			for (int i = 1; i < 4; ++i) {
					g.drawImage(mChainImage, (int) (mCenterX - 4 + 8 * cos * i), 
							(int) (mCenterY - 4 + 8 * sin * i));
			}
			g.drawImage(mImage, (int) mBounds.mX, (int) mBounds.mY);
		}
	}

}
