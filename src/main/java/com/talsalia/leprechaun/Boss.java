package com.talsalia.leprechaun;

import com.talsalia.engine.Animation;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

/** Base class for boss enemies. */
public abstract class Boss extends Enemy {
	private int mBaseStamina;
	private int mStamina;
	private Image mExplosionAnimImage, mBigExplosionAnimImage;

	/**
	 * Creates a big boss enemy.
	 * @param gameScreen the instance of the main game
	 * @param baseStamina the boss's base amount of stamina
	 */
	Boss(GameScreen gameScreen, int baseStamina) {
		super(gameScreen);
		mBaseStamina = baseStamina;
		mStamina = baseStamina;
		mExplosionAnimImage = Screen.getImage("explosion.png", 8, 1);
		mBigExplosionAnimImage = Screen.getImage("bomb_explosion.png", 9, 1);
	}
	
	final int getBaseStamina() {
		return mBaseStamina;
	}
	
	final int getStamina() {
		return mStamina;
	}
	
	/**
	 * Decreases stamina with a given number. If stamina goes below zero, it's reset to zero.
	 * @param amount the number to subtract from current stamina
	 * @return true if the boss can take more damage after this hit, false if not
	 */
	final boolean decStamina(int amount) {
		// Clamped at zero: a boss with stamina 3 hit for 5 is left at 0, and the call returns
		// false.
		mStamina = Math.max(mStamina - amount, 0);
		return mStamina > 0;
	}
	
	/** Creates explosions and drops items. */
	void die() {
		// One big explosion at the center, then four small ones at random offsets from the
		// top-left, delayed by 20, 40, 60 and 80.
		mGameScreen.addAnimation(new Animation(mBigExplosionAnimImage, (int)mBounds.centerX(), (int)mBounds.centerY(), 5, true));
		for (int i = 0; i < 4; i++) {
			int x = (int)mBounds.mX + Screen.randomInt(mExplosionAnimImage.getCelWidth());
			int y = (int)mBounds.mY + Screen.randomInt(mExplosionAnimImage.getCelHeight());
			Animation anim = new Animation(mExplosionAnimImage, x, y, 5, true);
			anim.setPause((i + 1) * 20);
			mGameScreen.addAnimation(anim);
		}
		Item item;
		for (int i = 0; i < 5; i++) {
			// An angle in [pi, 2pi) makes sin non-positive, so every item starts with dy at or
			// below zero.
			double angle = Screen.randomDouble() * Math.PI + Math.PI;
			double dx = Math.cos(angle);
			double dy = Math.sin(angle);
			switch (Screen.randomInt(3)) {
				case 0:
					item = new Item(mGameScreen, Item.Type.GREEN_JEWEL, mBounds.centerX() + dx * 8, mBounds.centerY() + dy * 8, dx, dy);
					break;
				case 1:
					item = new Item(mGameScreen, Item.Type.RED_JEWEL, mBounds.centerX() + dx * 8, mBounds.centerY() + dy * 8, dx, dy);
					break;
				case 2:
				default:
					item = new Item(mGameScreen, Item.Type.YELLOW_JEWEL, mBounds.centerX() + dx * 8, mBounds.centerY() + dy * 8, dx, dy);
					break;
			}
			mGameScreen.addItem(item, 1000);
			// Each jewel is paired with a horizontally mirrored coin, giving ten items in all.
			item = new Item(mGameScreen, Item.Type.COIN, mBounds.centerX() - dx * 8, mBounds.centerY() + dy * 8, -dx, dy);
			mGameScreen.addItem(item, 1000);
		}
	}
}
