/*
 * Runs a drip that falls, then burns as a fire that plays 12 frames and ends. While falling it
 * cycles 4 frames, accelerates by 0.02 up to 1.0 and hits an overlapping player. On landing it
 * switches to the fire image and resizes its bounds. While burning, update returns false when the
 * frame wraps from 11 to 0, and the damage box grows and shrinks with the frame. A boomerang that
 * touches it is ignited.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class FireDrip extends Enemy {
	private Image mDripImage;
	private Image mFireImage;
	private Image mDripShadowImage;
	private Image mFireShadowImage;
	
	private boolean mFalling;
	
	private double mDX;
	private double mDY;
	
	private int mFrame;
	private int mFrameTimer;
	
	FireDrip(GameScreen gameScreen, double x, double y, double dx) {
		super(gameScreen);
		
		mDripImage = Screen.getImage("fire_drip.png", 4, 1);
		mFireImage = Screen.getImage("fire.png", 6, 2);
		mDripShadowImage = Screen.getImage("fire_drip_shadow.png", 4, 1);
		mFireShadowImage = Screen.getImage("fire_shadow.png", 6, 2);
		
		// The top edge starts at y, centered on x.
		mBounds = new Bounds(mDripImage, x - mDripImage.getCelWidth() * 0.5, y);
		
		mDX = dx;
		mDY = 0;
		
		mFalling = true;
		
		mShouldExplode = false;
	}
	
	FireDrip(GameScreen gameScreen, double x, double y) {
		// No horizontal drift.
		this(gameScreen, x, y,  0);
	}

	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		boomerang.ignite();
		return BoomerangResult.JUST_HIT_NO_SFX;
	}

	@Override
	boolean update(Player player) {
		if (mFalling) {
			Tilemap tilemap = mGameScreen.getTilemap();
			
			mFrameTimer = (mFrameTimer + 1) % 10;
			if (mFrameTimer == 0) {
				mFrame = (mFrame + 1) % 4;
			}

			if (player != null && player.getBounds().intersects(mBounds)) {
				player.hit(player.centerX() < mBounds.centerX() ? -1: 1, 1);
			}
			
			mDY = Math.min(mDY + 0.02, 1.0);
			tilemap.collisionTest(mBounds, mDX, mDY);
			if (tilemap.collisionDown()) {
				mFalling = false;
				// Restarts the animation so the fire plays from frame 0.
				mFrameTimer = 0;
				mFrame = 0;
				
				// Center the object as its width changes.
				mBounds.set(mBounds.centerX() - mFireImage.getCelWidth() * 0.5, mBounds.bottom() - mFireImage.getCelHeight(), mFireImage.getCelWidth(), mFireImage.getCelHeight());
			}
		} else {
			// Adjust the range of the damage area according to the animation.
			mFrameTimer = (mFrameTimer + 1) % 10;
			if (mFrameTimer == 0) {
				// Burns for 12 frames of 10 updates, 120 updates in all, before update returns
				// false.
				mFrame = (mFrame + 1) % 12;
				if (mFrame == 0) {
					return false;
				}
			}

			double hurtWidth;
			double hurtHeight;
			// The damage box is anchored at the bottom center, e.g. frame 4 falls to default and
			// gives 14 by 16, while frames 0, 10 and 11 give 6 by 7.
			switch (mFrame) {
			case 0:
			case 10:
			case 11:
				hurtWidth = 6;
				hurtHeight = 7;
				break;
			case 1:
			case 8:
			case 9:
				hurtWidth = 8;
				hurtHeight = 9;
				break;
			case 2:
			case 6:
			case 7:
				hurtWidth = 10;
				hurtHeight = 11;
				break;
			default:
				hurtWidth = 14;
				hurtHeight = 16;
				break;
			}
			
			if (player != null && player.getBounds().intersects(mBounds.centerX() - hurtWidth * 0.5, mBounds.bottom() - hurtHeight, hurtWidth, hurtHeight)) {
				player.hit(player.centerX() < mBounds.centerX() ? -1: 1, -1);
			}
		}
		
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (shadow) {
			if (mFalling) {
				g.drawImageCel(mDripShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6, mFrame);
			} else {
				g.drawImageCel(mFireShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6, mFrame);
			}
		} else {
			if (mFalling) {
				g.drawImageCel(mDripImage, (int)mBounds.mX, (int)mBounds.mY, mFrame);
			} else {
				g.drawImageCel(mFireImage, (int)mBounds.mX, (int)mBounds.mY, mFrame);
			}
		}
	}
}
