/*
 * Builds a hazard that swings on a chain around its tile centre on every update, with no
 * activation check, using the same half-circle motion as PendularLift. It flips between two image
 * cels every 10 updates and knocks the player back on any overlap. Boomerang hits ignite the
 * boomerang and leave the wrecker unchanged.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

public class PendularWrecker extends Enemy {
	private double mCenterX;
	private double mCenterY;
	private double mAngle;
	private double mDistance;
	private double mSpeed;
	private Image  mImage;
	private Image  mShadowImage;
	private Image  mChainImage;
	private int    mChainStart;
	
	private int    mFrame;
	private int    mFrameTimer;
	
	PendularWrecker(GameScreen screen, int celX, int celY, int angle) {
		super(screen);
	
		mCenterX = celX * mGameScreen.getTilemap().getCelWidth() + mGameScreen.getTilemap().getCelWidth() / 2;
		mCenterY = celY * mGameScreen.getTilemap().getCelHeight() + mGameScreen.getTilemap().getCelHeight() / 2;
		mAngle = angle * Math.PI / 180;
		mDistance = 32;
		mSpeed = 0.015;
		
		mImage = Screen.getImage("lamp.png", 2, 1);
		mShadowImage = Screen.getImage("lamp_shadow.png", 2, 1);
		mChainImage = Screen.getImage("lift_chain.png");
		
		mBounds = new Bounds(mImage);
		
		// A pivot tile whose background cel is 175 gets no link at the pivot; any other tile gets
		// a fourth link there.
		if (screen.getBackgroundCel(celX, celY) == 175) {
			mChainStart = 1;
		} else {
			mChainStart = 0;
		}
		
		setPosition();
	}
	
	private void setPosition() {
		mBounds.mX = Math.floor(mCenterX + mDistance * Math.cos(Math.PI / 2 * (1 + Math.sin(mAngle))) - mImage.getCelWidth() * 0.5);
		// Radius is 32 and the image is raised 4 pixels above the swing point.
		mBounds.mY = Math.floor(mCenterY + mDistance * Math.sin(Math.PI / 2 * (1 + Math.sin(mAngle))) - mImage.getCelHeight() * 0.5 - 4);
	}

	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		// Returns JUST_HIT_NO_SFX after igniting the boomerang.
		boomerang.ignite();
		return BoomerangResult.JUST_HIT_NO_SFX;
	}
	
	boolean update(Player player) {
		// With the timer wrapping at 10, mFrame toggles between 0 and 1 once every 10 updates.
		mFrameTimer = (mFrameTimer + 1) % 10;
		if (mFrameTimer == 0) {
			mFrame = (mFrame + 1) % 2;
		}
		
		mAngle += mSpeed;
		if (mAngle >= Math.PI * 2) {
			mAngle = mAngle - Math.PI * 2;
		}
		setPosition();
		
		storePosition();
		
		if (player != null && mBounds.intersects(player.getBounds())) {
			// Knocks the player away from the wrecker's centre; equal centres push to the right.
			if (player.getBounds().centerX() < mBounds.centerX()) {
				player.hit(-1, -1);
			} else {
				player.hit(1, -1);
			}
		}
		
		return true;
	}
	
	void draw(Graphics g, boolean shadow) {
		
		if (shadow) {
			// Shadow and body use the same cel and sit 6 pixels apart.
			g.drawImageCel(mShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6, mFrame);
		} else {
			double cx = Math.cos(Math.PI / 2 * (1 + Math.sin(mAngle)));
			double cy = Math.sin(Math.PI / 2 * (1 + Math.sin(mAngle)));
			for (int i=mChainStart; i<4; i++) {
				g.drawImage(mChainImage, (int)(mCenterX - 4 + 8 * cx * i), (int)(mCenterY - 4 + 8 * cy * i));
			}
		
			g.drawImageCel(mImage, (int)mBounds.mX, (int)mBounds.mY, mFrame);
		}
	}
}
