/*
 * A short-lived fire hazard that falls, lands, slides and can ride moving enemies, hurting the
 * player it touches. Its cel counts down from 11 to 0, one step every 10 updates, and update
 * returns false once it would go below 0, so it lasts about 120 updates. Its hit box grows and
 * then shrinks with the cel, always anchored at the bottom middle of the bounds.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class HogFire extends Enemy {

	private Image mImage;
	private int mFrame, mFrameTimer;
	private Enemy mCarrier;
	private double mDX, mDY;
	private boolean mOnGround;
	
	HogFire(GameScreen gameScreen, double x, double y, double dx, double dy) {
		super(gameScreen);
		mImage = Screen.getImage("fire.png", 6, 2);
		// Offsets of 7 and 16 put x, y at the bottom middle of the 14 by 16 box used in update.
		mBounds = new Bounds(mImage, x - 7, y - 16);
		mDX = dx; mDY = dy;
		mFrame = 11;
		mShouldExplode = false;
	}

	HogFire(GameScreen gameScreen, double x, double y, double dx) {
		this(gameScreen, x, y, dx, 0);
	}
	
	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		boomerang.ignite();
		return BoomerangResult.JUST_HIT_NO_SFX;
	}

	@Override
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();
		mFrameTimer = (mFrameTimer + 1) % 10;
		if (mFrameTimer == 0) {
			// Returning false ends the fire after the last cel.
			if (--mFrame < 0) {
				return false;
			}
		}
		if (mFrame < 3) {
			// In the last three cels the sideways speed fades by 2.5% per update.
			mDX *= 0.975;
		}
		double w = 14, h = 16;
		// Cels 3 to 5 keep the full 14 by 16 box.
		switch (mFrame) {
		case 11:
		case 10:
		case 0:
			w = 6; h = 7;
			break;
		case 9:
		case 8:
		case 1:
			w = 8; h = 9;
			break;
		case 7:
		case 6:
		case 2:
			w = 10; h = 11;
			break;
		}
		if (player != null && player.getBounds().intersects(mBounds.centerX() - 0.5 * w, mBounds.bottom() - h, w, h)) {
			player.hit(mDX, -1);
		}
		if (mCarrier == null) {
			// On the ground it probes 1 pixel down to stay in contact.
			tilemap.collisionTest(mBounds, mDX, mOnGround ? 1 : mDY);
			if (!mOnGround) {
				mCarrier = mGameScreen.checkForCarrier(mBounds, mOnGround ? 1 : mDY);
			}
		} else {
			// Sits on the carrier's top and moves with it until it slides past either edge.
			mBounds.mY = mCarrier.getBounds().top() - mBounds.mHeight;
			tilemap.collisionTest(mBounds, mDX + mCarrier.getDeltaX(), 0);
			if (mBounds.left() > mCarrier.getBounds().right() || mBounds.right() < mCarrier.getBounds().left()) {
				mCarrier = null;
			}
		}
		if (tilemap.collisionLeft() || tilemap.collisionRight()) {
			// Bounces off walls at three quarters of its speed.
			mDX *= -0.75;
		}
		mOnGround = tilemap.collisionDown() || mCarrier != null;
		if (mOnGround) {
			mDY = 0.1;
		} else {
			// Gravity adds 0.05 per update, capped at 2.5.
			mDY = Math.min(mDY + 0.05, 2.5);
		}
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (!shadow) {
			g.drawImageCel(mImage, (int)mBounds.mX, (int)mBounds.mY, mFrame);
		}
	}

}
