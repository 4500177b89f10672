/*
 * Runs a ceiling crusher that waits, drops to the floor below it, bounces once, winds back up
 * slowly and waits again. On every update, a player overlapping it is hit, with the side it is on.
 * The constructor finds the floor once by scanning down two tile columns. update drives the State
 * machine on mBounds.mY between mTopY and mBottomY, and draw renders a chain from mTopY down to
 * the crusher, or the offset shadow.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class Crusher extends Enemy {
	private enum State {
		WAITING,
		CRUSHING,
		BOUNCING,
		RETURNING
	};
	
	private Image mImage;
	private Image mShadowImage;
	private Image mChainImage;
	private SoundEffect mSound;
	
	private double mTopY;
	private double mBottomY;
	private double mDY;
	private int mTimer;
	
	private State mState;
	
	Crusher(GameScreen gameScreen, int column, int row, int releaseTime) {
		super(gameScreen);
		
		Tilemap tilemap = gameScreen.getTilemap();
		
		mImage = Screen.getImage("crusher.png");
		mShadowImage = Screen.getImage("crusher_shadow.png");
		mChainImage = Screen.getImage("lift_chain.png");
		mSound = Screen.getSoundEffect("sfx/crusher.ogg");
		
		// Centers the crusher on the border between column and column + 1.
		mBounds = new Bounds(mImage, ((column + 1) * tilemap.getCelWidth() - mImage.getCelWidth() / 2), row * tilemap.getCelHeight());
		mTopY = row * tilemap.getCelHeight();
		
		int floorRow = row + 1;
		// Finds the first row below the start where either column is blocked; the crusher rests on
		// top of it.
		while (!tilemap.hasObstacle(column, floorRow, true) && !tilemap.hasObstacle(column + 1, floorRow, true)) {
			floorRow++;
		}
		mBottomY = floorRow * tilemap.getCelHeight() - mImage.getCelHeight();
		
		mState = State.WAITING;
		// releaseTime counts in units of 50 updates, e.g. 3 gives 150 updates before the first
		// drop.
		mTimer = (releaseTime * 50);
	}

	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		// The boomerang is turned back without harming the crusher.
		boomerang.forceBack();
		return BoomerangResult.JUST_HIT;
	}

	@Override
	boolean update(Player player) {
		if (player != null && player.getBounds().intersects(mBounds)) {
			player.hit(player.centerX() < mBounds.centerX() ? -1 : 1, -1);
		}
		
		if (mState == State.WAITING) {
			--mTimer;
			if (mTimer <= 0) {
				mState = State.CRUSHING;
				mDY = 0;
			}
		} else if (mState == State.CRUSHING) {
			// Gravity adds 0.05 per update up to 2.5 pixels per update.
			mDY = Math.min(mDY + 0.05, 2.5);
			mBounds.mY += mDY;
			if (mBounds.mY >= mBottomY) {
				mBounds.mY = mBottomY;
				// Landing throws it up at 1 for a small bounce, and the sound plays only when
				// visible, placed by its screen x.
				mDY = -1;
				mState = State.BOUNCING;

				Tilemap tilemap = mGameScreen.getTilemap();
				if (tilemap.visible(mBounds)) {
					Screen.playSoundAtX(mSound, (int)tilemap.toScreenX(mBounds.centerX()), 0.2f);
				}
			}
		} else if (mState == State.BOUNCING) {
			mDY = Math.min(mDY + 0.05, 2.5);
			mBounds.mY += mDY;
			if (mBounds.mY >= mBottomY) {
				mBounds.mY = mBottomY;
				// After the second landing mDY starts at 0.3 and drops by 0.01 per update, but
				// only negative values move it, so it rests about 30 updates before rising at up
				// to 0.5.
				mDY = 0.3;
				mState = State.RETURNING;
			}
		} else if (mState == State.RETURNING) {
			mDY = Math.max(mDY - 0.01, -0.5);
			mBounds.mY += Math.min(mDY, 0);
			if (mBounds.mY <= mTopY) {
				mBounds.mY = mTopY;
				mState = State.WAITING;
				// Waits 75 updates before the next drop.
				mTimer = 75;
			}
		}
		
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (shadow) {
			g.drawImage(mShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6);
		} else {
			// One 8-pixel link per 8 pixels of drop plus one, e.g. 20 pixels down gives chains = 2
			// and 3 links drawn.
			int chains = ((int)mBounds.mY - (int)mTopY) / 8;
			for (int i = 0; i <= chains; ++i) {
				g.drawImage(mChainImage, (int)mBounds.centerX() - 4, (int)mTopY + i * 8);
			}
			
			g.drawImage(mImage, (int)mBounds.mX, (int)mBounds.mY);
		}
	}
}
