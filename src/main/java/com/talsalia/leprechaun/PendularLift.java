/*
 * Builds a carryable platform that swings in a half circle around the centre of its tile,
 * advancing only while mActivated is set. setPosition turns the angle into bounds for the
 * constructor and update, and draw works out the same direction again to lay the chain.
 */
package com.talsalia.leprechaun;

import android.util.Log;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

public class PendularLift extends Enemy {
	private double mCenterX;
	private double mCenterY;
	private double mAngle;
	private double mDistance;
	private double mSpeed;
	private Image  mImage;
	private Image  mChainImage;
	private Image  mShadowImage;
	
	PendularLift(GameScreen screen, int celX, int celY, int angle) {
		super(screen, celX, celY);
		mCanCarry  = true;
	
		Log.d("LEPRECHAUN", "Angle = " + angle);
		mCenterX = celX * mGameScreen.getTilemap().getCelWidth() + mGameScreen.getTilemap().getCelWidth() / 2;
		mCenterY = celY * mGameScreen.getTilemap().getCelHeight() + mGameScreen.getTilemap().getCelHeight() / 2;
		// The angle is given in degrees; 90 starts the lift at one end of its swing.
		mAngle = angle * Math.PI / 180;
		mDistance = 28;
		mSpeed = 0.015;
		
		mImage = Screen.getImage("spinning_lift.png");
		mChainImage = Screen.getImage("lift_chain.png");
		mShadowImage = Screen.getImage("spinning_lift_shadow.png");
		
		mBounds = new Bounds(mImage);

		setPosition();
	}
	
	private void setPosition() {
		// The swing angle is pi/2*(1+sin mAngle), always within 0 to pi. At mAngle 0 the lift is
		// 28 pixels along +y from the centre, at pi/2 it is 28 to the left, and at 3pi/2 it is 28
		// to the right. Half a cel is subtracted to centre the image on that point.
		mBounds.mX = Math.floor(mCenterX + mDistance * Math.cos(Math.PI / 2 * (1 + Math.sin(mAngle))) - mImage.getCelWidth() * 0.5);
		mBounds.mY = Math.floor(mCenterY + mDistance * Math.sin(Math.PI / 2 * (1 + Math.sin(mAngle))) - mImage.getCelHeight() * 0.5);
	}
	
	boolean update(Player player) {
		if (mActivated) {
			mAngle += mSpeed;
			if (mAngle >= Math.PI * 2) {
				mAngle = mAngle - Math.PI * 2;
			}
			setPosition();
		}
		
		storePosition();
		
		return true;
	}
	
	void draw(Graphics g, boolean shadow) {
		
		if (shadow) {
			g.drawImage(mShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6);
		} else {
			double cx = Math.cos(Math.PI / 2 * (1 + Math.sin(mAngle)));
			double cy = Math.sin(Math.PI / 2 * (1 + Math.sin(mAngle)));
			// Three links at 8, 16 and 24 pixels from the pivot; none is drawn at the pivot
			// itself.
			for (int i=1; i<4; i++) {
				g.drawImage(mChainImage, (int)(mCenterX - 4 + 8 * cx * i), (int)(mCenterY - 4 + 8 * cy * i));
			}
		
			g.drawImage(mImage, (int)mBounds.mX, (int)mBounds.mY);
		}
	}
}
