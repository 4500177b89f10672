/*
 * An enemy that hops along the tilemap in the direction it faces, turns at blocking walls and at
 * tiles whose flag A is 2, and fires a HogFire at a player it sees in front of it. After spawn is
 * called it rises out of the ground one pixel per frame before it starts jumping. Each boomerang
 * hit costs stamina, pushes it sideways and turns it toward the player, and it attacks when the
 * hit timer runs out. It counts its live projectiles so it cannot fire again while one is still
 * out.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class JumpingSkull extends Enemy {

	private Image mLeftImage;
	private Image mRightImage;
	private Image mLeftShadowImage;
	private Image mRightShadowImage;
	private SoundEffect mShootSound;

	/**
	 * Walking speed in pixels per frame, rebuilt from 0 after each turn; mDY is vertical speed,
	 * where negative is up.
	 */
	private double mDX;
	private double mDY;
	
	/**
	 * Knockback adds mPushDX times mPushParam to the x motion; mPushParam starts at 1.0 on a hit
	 * and loses 0.025 per frame, so the push fades over 40 frames.
	 */
	private double mPushDX;
	private double mPushDY;
	private double mPushParam;

	/**
	 * Walk cels are 0-3 and attack cels 4-7; draw adds 8 while spawning and 12 while hit.
	 */
	private int mFrame;
	private int mFrameTimer;
	
	private Direction mDirection;
	private int mHitTimer;
	/**
	 * Scales the shadow's shift from 0 to 6 pixels, so a freshly spawned skull casts its shadow
	 * right beneath it.
	 */
	private double mShadowOffset;
	private int mStamina;
	/**
	 * Pixels still to rise after spawn; zero means fully out, which gates knockback, attacks and
	 * movement.
	 */
	private int mSpawnY;
	private boolean mAttacking;
	/**
	 * Fireballs added and not yet reported removed; attack refuses to start while this is above
	 * zero.
	 */
	private int mSpawns;

	JumpingSkull(GameScreen gameScreen, int x, int y) {
		super(gameScreen);
		
		
		// (x, y) is the bottom centre of a 14 by 15 box.
		mBounds = new Bounds(x - 7, y - 15, 14, 15);
		
		mLeftImage = Screen.getImage("enemy_8_left.png", 4, 6);
		mLeftShadowImage = Screen.getImage("enemy_8_left_shadow.png", 4, 3);
		mRightImage = Screen.getImage("enemy_8_right.png", 4, 6);
		mRightShadowImage = Screen.getImage("enemy_8_right_shadow.png", 4, 3);
		
		mShootSound = Screen.getSoundEffect("sfx/enemy_fire.ogg");
		
		mDirection = Screen.randomBoolean() ? Direction.LEFT : Direction.RIGHT;
		mShadowOffset = 1;
		mStamina = 3;
	}

	void spawn() {
		// Sinks the box by its own height, 15 pixels, which update then climbs back at one pixel
		// per frame.
		mSpawnY = (int) mBounds.mHeight;
		mBounds.mY += mSpawnY;
		mShadowOffset = 0;
	}

	void setDirection(Direction direction) {
		mDirection = direction;
	}

	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		// During the 25-frame hit timer the boomerang passes through: it is not forced back and
		// costs no stamina.
		if (mHitTimer > 0)
			return BoomerangResult.NOTHING;
		Direction boomerangDirection = boomerang.getDirection();
		Player player = mGameScreen.getPlayer();

		boomerang.forceBack();

		// With stamina 3, the first two hits return JUST_HIT and the third returns WHACKED.
		if (--mStamina <= 0)
			return BoomerangResult.WHACKED;

		mHitTimer = 25;

		// While still rising from the ground, a hit only costs stamina and starts the hit timer.
		if (mSpawnY == 0) {
			mPushParam = 1.0D;
			if (boomerangDirection == Direction.LEFT) {
				// Pushes along the boomerang's direction, at full strength when the player is on
				// the side the boomerang came from and at half otherwise.
				mPushDX = player.centerX() > mBounds.centerX() ? -1 : -0.5D;
			} else {
				mPushDX = player.centerX() < mBounds.centerX() ? +1 : 0.5D;
			}

			// Faces the player; speed is reset only when this actually turns it.
			if (player.centerX() < mBounds.centerX()) {
				if (mDirection == Direction.RIGHT) {
					mDirection = Direction.LEFT;
					mDX = 0;
				}
			} else {
				if (mDirection == Direction.LEFT) {
					mDirection = Direction.RIGHT;
					mDX = 0;
				}
			}
		}

		return BoomerangResult.JUST_HIT;
	}

	private void attack() {
		if (mAttacking || mSpawns > 0)
			return;
		mAttacking = true;
		mFrame = 4;
		mFrameTimer = 0;
	}

	@Override
	void connectedEnemyRemoved(Enemy enemy) {
		mSpawns--;
	}

	@Override
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();

		if (mHitTimer > 0) {
			mHitTimer--;
			// Retaliates once the hit timer expires, but only when fully out of the ground.
			if (mHitTimer == 0 && mSpawnY == 0) {
				attack();
			}
		}

		if (player != null && player.getBounds().intersects(mBounds)) {
			player.hit(player.centerX() < mBounds.centerX() ? -1 : 1, -1);
		}

		// Rising phase: after the last pixel it starts with a jump of -1.25.
		if (mSpawnY > 0) {
			mBounds.mY -= 1;
			mSpawnY--;
			if (mSpawnY == 0) {
				mDY = -1.25D;
			}
		} else {
			mShadowOffset = Math.min(mShadowOffset + 0.02D, 1D);

			if (mAttacking) {
				// A cel advances every 10 frames, 4 to 5 to 6 to 7 and then wraps to 0, so the
				// shot comes at cel 6, 30 frames in, and the attack ends on the wrap.
				mFrameTimer = (mFrameTimer + 1) % 10;
				if (mFrameTimer == 0) {
					mFrame = (mFrame + 1) % 8;
					if (mFrame == 6) {
						HogFire hogFire;
						// A negative value means the player stands higher, so the shot gets an
						// upward speed of -0.7; otherwise it flies level.
						double deltaY = player != null ? player.getBounds().bottom() - mBounds.bottom() : 0D;
						if (mDirection == Direction.LEFT) {
							hogFire = new HogFire(mGameScreen, mBounds.left(), mBounds.top() + 14, -0.6D, deltaY < 0D ? -0.7D : 0D);
						} else {
							hogFire = new HogFire(mGameScreen, mBounds.right(), mBounds.top() + 14, 0.6D, deltaY < 0D ? -0.7D : 0D);
						}
						mGameScreen.fixPositionHack(hogFire.getBounds());
						hogFire.setConnectedEnemy(this);
						
						// mSpawns is counted and the sound plays only when addEnemy accepts the
						// fireball.
						if (mGameScreen.addEnemy(hogFire)) {
							Screen.playSoundAtX(mShootSound, (int) tilemap.toScreenX(mBounds.centerX()), 0.3f);
							mSpawns++;
						}
					} else if (mFrame == 0) {
						mAttacking = false;
					}
				}
			} else {
				mFrameTimer = (mFrameTimer + 1) % 15;
				if (mFrameTimer == 0) {
					mFrame = (mFrame + 1) % 4;
				}

				if (player != null) {
					double playerDeltaX = player.centerX() - mBounds.centerX();
					double playerDeltaY = player.centerY() - mBounds.centerY();
					// Sees the player only within 80 pixels across and 32 up or down, on the side
					// it faces, and when canProbablySee agrees.
					if (Math.abs(playerDeltaX) < 80 && Math.abs(playerDeltaY) < 32) {
						if (mDirection == Direction.LEFT) {
							if (playerDeltaX < 0) {
								if (canProbablySee(player.getBounds())) {
									attack();
								}
							}
						} else {
							if (playerDeltaX > 0) {
								if (canProbablySee(player.getBounds())) {
									attack();
								}
							}
						}
					}
				}
			}

			mPushParam = Math.max(mPushParam - 0.025D, 0D);
			
			if (mDirection == Direction.LEFT) {
				// Accelerates 0.01 per frame toward the facing side, capped at 0.5.
				mDX = Math.max(mDX - 0.01D, -0.5D);
			} else {
				mDX = Math.min(mDX + 0.01D, 0.5D);
			}

			// Gravity of 0.05 per frame, capped at a fall speed of 2.5.
			mDY = Math.min(mDY + 0.05D, 2.5D);

			tilemap.collisionTest(mBounds, mDX + mPushDX * mPushParam, mDY);

			// Every landing starts another hop; against a wall it jumps higher at -1.75 if the
			// spot 8 pixels ahead and 8 above its top is clear, and turns around otherwise.
			if (tilemap.collisionDown()) {
				mDY = -1.25D;

				if (tilemap.collisionLeft()) {
					if (!tilemap.obstacleAt(mBounds.left() - 8, mBounds.top() - 8)) {
						mDY = -1.75D;
					} else {
						mDirection = Direction.RIGHT;
						mDX = 0;
					}
				} else if (tilemap.collisionRight()) {
					if (!tilemap.obstacleAt(mBounds.right() + 8, mBounds.top() - 8)) {
						mDY = -1.75D;
					} else {
						mDirection = Direction.LEFT;
						mDX = 0;
					}
				}
			}

			// Turns when the leading edge reaches a flag-2 tile, but not when its centre already
			// stands on one.
			if (tilemap.getFlagA(tilemap.toTileX(mBounds.centerX()), tilemap.toTileY(mBounds.centerY())) != 2) {
				if (mDirection == Direction.LEFT) {
					if (tilemap.getFlagA(tilemap.toTileX(mBounds.left()), tilemap.toTileY(mBounds.centerY())) == 2) {
						mDirection = Direction.RIGHT;
						mDX = 0;
					}
				} else {
					if (tilemap.getFlagA(tilemap.toTileX(mBounds.right()), tilemap.toTileY(mBounds.centerY())) == 2) {
						mDirection = Direction.LEFT;
						mDX = 0;
					}
				}
			}
		}

		return true;
	}

	@Override
	void draw(Graphics graphics, boolean shadow) {
		// Right-facing cels are drawn 7 pixels left of the box.
		int hackOffsetX = mDirection == Direction.LEFT ? 0 : -7;

		if (shadow) {
			graphics.drawImageCel(mDirection == Direction.LEFT ? mLeftShadowImage : mRightShadowImage, (int) mBounds.mX + hackOffsetX + (int) (mShadowOffset * 6), (int) mBounds.mY + (int) (mShadowOffset * 6), mFrame + (mSpawnY == 0 ? 0 : 8));
		} else {
			graphics.drawImageCel(mDirection == Direction.LEFT ? mLeftImage : mRightImage, (int) mBounds.mX + hackOffsetX, (int) mBounds.mY, mFrame + (mSpawnY == 0 ? 0 : 8) + (mHitTimer > 0 ? 12 : 0));
		}
	}

	@Override
	boolean hitByBomb(double dirX, double dirY) {
		return false;
	}
}
