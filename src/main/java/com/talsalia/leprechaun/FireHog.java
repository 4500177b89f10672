/*
 * Runs a ground enemy that walks back and forth, turns at walls and ledges, and spits three
 * fireballs at a player who is close ahead. Each update() first applies touch damage and the hit
 * countdown, then either plays the rise out of the ground started by spawn() or runs the
 * WALKING/SPITTING state machine, tilemap movement, gravity, turning and the attack check. Hits
 * from boomerangs and bombs lower the stamina and set a decaying push that update() adds to the
 * movement. Fireballs are linked back to this enemy, and their count blocks a new attack until
 * each one has been removed.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class FireHog extends Enemy {
	/**
	 * WALKING cycles cels 0 to 3 and moves, while SPITTING stands still and steps through cels 4,
	 * 5 and 6.
	 */
	private enum State {
		WALKING,
		SPITTING,
	}

	private Image mLeftImage;
	private Image mRightImage;
	private Image mLeftShadowImage;
	private Image mRightShadowImage;
	private Direction mDirection;
	private State mState;
	private int mFrame;
	private int mFrameTimer;
	/**
	 * Number of fireballs from this enemy that are still alive; attack() does nothing while it is
	 * above zero.
	 */
	private int mSpawns;
	/**
	 * Starts at 2, so two boomerang hits or one bomb bring it to zero.
	 */
	private int mStamina;
	private int mHitTimer;
	/**
	 * Pixels still left to rise out of the ground; while above zero, update() skips walking,
	 * physics and pushes.
	 */
	private int mSpawnY;
	private double mDX;
	private double mDY;
	private boolean mOnGround;
	private int mAttackTimer;
	private SoundEffect mShootSound;
	/**
	 * Weight of the push velocity, set to 1.0 on a hit or jump and lowered by 0.025 per update, so
	 * a push fades over 40 updates.
	 */
	private double mPushParam;
	private double mPushDX;
	private double mPushDY;

	FireHog(GameScreen gameScreen, int x, int y) {
		super(gameScreen);

		mLeftImage = Screen.getImage("enemy_5_left.png", 7, 2);
		mRightImage = Screen.getImage("enemy_5_right.png", 7, 2);
		mLeftShadowImage = Screen.getImage("enemy_5_left_shadow.png", 7, 1);
		mRightShadowImage = Screen.getImage("enemy_5_right_shadow.png", 7, 1);
		mShootSound = Screen.getSoundEffect("sfx/enemy_fire.ogg");

		// Places the box so that x is its horizontal centre and y is its bottom edge.
		mBounds = new Bounds(mLeftImage, x - mLeftImage.getCelWidth() / 2, y - mLeftImage.getCelHeight());

		mDirection = Screen.randomBoolean() ? Direction.LEFT : Direction.RIGHT;

		mState = State.WALKING;

		mStamina = 2;
	}

	void setDirection(Direction direction) {
		mDirection = direction;
	}

	void spawn() {
		// Sinks the enemy one cel height into the ground; update() then raises it one pixel per
		// update until the count reaches zero.
		mSpawnY = mLeftImage.getCelHeight();
		mBounds.mY += mSpawnY;
	}

	private void turnAround() {
		// Zeroing the speed makes the enemy speed up again from rest: at 0.05 per update it takes
		// 4 updates to reach 0.2.
		mDX = 0.0;
		mDirection = mDirection == Direction.LEFT ? Direction.RIGHT : Direction.LEFT;
	}

	private void attack() {
		// Only one volley is allowed at a time, and none while any earlier fireball is still
		// alive.
		if (mSpawns != 0) {
			return;
		}

		Tilemap tilemap = mGameScreen.getTilemap();

		if (mDirection == Direction.LEFT) {
			// Does not start spitting when a wall is 8 pixels ahead at mid height, which is the
			// same test update() uses before creating each fireball.
			if (tilemap.obstacleAt(mBounds.left() - 8.0, mBounds.centerY())) {
				return;
			}
		} else {
			if (tilemap.obstacleAt(mBounds.right() + 8.0, mBounds.centerY())) {
				return;
			}
		}

		// Cel 4 opens the spit sequence that update() runs for SPITTING.
		mFrame = 4;
		mFrameTimer = 0;

		mState = State.SPITTING;

		mDX = 0.0;
	}

	@Override
	void connectedEnemyRemoved(Enemy enemy) {
		// Called when a linked fireball goes away, so that the count set up in update() drops back
		// and attack() can fire again.
		mSpawns--;
	}

	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		Direction direction = boomerang.getDirection();

		// The boomerang is always sent back, even while the enemy is still flashing from an
		// earlier hit.
		boomerang.forceBack();

		// For 25 updates after a hit, further boomerang hits only bounce off.
		if (mHitTimer > 0) {
			return BoomerangResult.NOTHING;
		}

		// With the starting stamina of 2 the first hit leaves 1 and returns JUST_HIT, and the next
		// hit after the flashing ends leaves 0 and returns WHACKED.
		mStamina--;

		if (mStamina > 0) {
			mHitTimer = 25;

			// Enemies still rising out of the ground take the damage but get no push and do not
			// turn.
			if (mSpawnY == 0) {
				mPushParam = 1.0;
				mPushDX = direction == Direction.LEFT ? -0.4 : 0.4;
				mPushDY = 0.0;

				if (mState == State.SPITTING) {
					// Don't turn around while spitting
					return BoomerangResult.JUST_HIT;
				}

				Player player = mGameScreen.getPlayer();
				if (player != null) {
					// Face the player and attack
					if (player.centerX() < mBounds.centerX()) {
						if (mDirection != Direction.LEFT) {
							turnAround();
						}
					} else {
						if (mDirection != Direction.RIGHT) {
							turnAround();
						}
					}

					// Fights back at once only if the cooldown after the last volley has run out.
					if (mAttackTimer == 0) {
						attack();
					}
				}
			}

			return BoomerangResult.JUST_HIT;
		}

		return BoomerangResult.WHACKED;
	}

	@Override
	boolean hitByBomb(double dx, double dy) {
		// The push is applied even during the flashing period; only the stamina loss below is
		// skipped.
		if (mSpawnY == 0) {
			mPushParam = 1.0;
			mPushDX = dx * 1.5;
			if (mOnGround) {
				// On the ground the bomb always throws the enemy up at speed 1, whatever the
				// vertical direction of the blast.
				mPushDY = -1.0;
			} else {
				mPushDY = dy * 1.5;
			}
		}

		if (mHitTimer > 0) {
			return true;
		}

		// A bomb costs 2 stamina, so at full stamina one bomb brings it to 0 and the method
		// returns false.
		mStamina -= 2;

		if (mStamina > 0) {
			mHitTimer = 25;
			return true;
		}

		return false;
	}

	@Override
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();

		if (player != null) {
			// Damage on touch
			if (player.getBounds().intersects(mBounds)) {
				// Knocks the player away from the enemy's centre and upward.
				player.hit(player.centerX() < mBounds.centerX() ? -1.0 : 1.0, -1.0);
			}
		}

		if (mHitTimer > 0) {
			mHitTimer--;
		}

		if (mSpawnY > 0) {
			mBounds.mY -= 1.0;
			mSpawnY--;

			// Once fully risen it jumps up at speed 1 and is pushed 0.5 in its facing direction,
			// and the push fades through mPushParam.
			if (mSpawnY == 0) {
				// Jump
				mDY = -1.0;
				mOnGround = false;

				if (mDirection == Direction.LEFT) {
					mPushDX = -0.5;
					mPushParam = 1.0;
				} else {
					mPushDX = 0.5;
					mPushParam = 1.0;
				}
			}
		} else {
			mPushParam = Math.max(mPushParam - 0.025, 0.0);

			if (mState == State.WALKING) {
				// Moves to the next walking cel every 10 updates, wrapping from 3 back to 0.
				mFrameTimer = (mFrameTimer + 1) % 10;
				if (mFrameTimer == 0) {
					mFrame = (mFrame + 1) % 4;
				}

				// The cooldown only counts down while walking, so after a volley there are at
				// least 125 walking updates before the next attack.
				if (mAttackTimer > 0) {
					mAttackTimer--;
				}

				// Horizontal speed

				if (mDirection == Direction.LEFT) {
					mDX = Math.max(mDX - 0.05, -0.2);
				} else {
					mDX = Math.min(mDX + 0.05, 0.2);
				}
			} else if (mState == State.SPITTING) {
				// Spit sequence: 10 updates on cel 4, then 75 on cel 5 with fireballs at ticks 15,
				// 40 and 65, then 10 on cel 6 before walking again.
				if (mFrame == 4) {
					mFrameTimer = (mFrameTimer + 1) % 10;
					if (mFrameTimer == 0) {
						mFrame = 5;
					}
				} else if (mFrame == 5) {
					mFrameTimer = (mFrameTimer + 1) % 75;

					if (mFrameTimer == 15 || mFrameTimer == 40 || mFrameTimer == 65) {
						// Fire

						if (mFrameTimer == 15) {
							// Only the first of the three shots plays the sound, placed at the
							// enemy's screen x.
							Screen.playSoundAtX(mShootSound, (int)tilemap.toScreenX(mBounds.centerX()), 0.3f);
						}

						if (mDirection == Direction.LEFT) {
							if (!tilemap.obstacleAt(mBounds.left() - 8.0, mBounds.centerY())) {
								HogFire fire = new HogFire(mGameScreen, mBounds.left(), mBounds.bottom(), -0.6);
								fire.setConnectedEnemy(this);
								// Counted before being added, and matched by connectedEnemyRemoved
								// when the fireball is removed.
								mSpawns++;
								mGameScreen.addEnemy(fire);
							}
						} else {
							if (!tilemap.obstacleAt(mBounds.right() + 8.0, mBounds.centerY())) {
								HogFire fire = new HogFire(mGameScreen, mBounds.right(), mBounds.bottom(), 0.6);
								fire.setConnectedEnemy(this);
								mSpawns++;
								mGameScreen.addEnemy(fire);
							}
						}
					} else if (mFrameTimer == 0) {
						// The 75 tick counter has wrapped to 0, so the volley is over and the
						// cooldown starts.
						mFrame = 6;

						mAttackTimer = 125;
					}
				} else {
					mFrameTimer = (mFrameTimer + 1) % 10;
					if (mFrameTimer == 0) {
						mFrame = 0;
						mFrameTimer = 0;

						mState = State.WALKING;
					}
				}
			}

			// The push is added to the enemy's own speed and scaled by mPushParam, so the push
			// dies out when the weight reaches 0.
			tilemap.collisionTest(mBounds, mDX + mPushDX * mPushParam, mDY + mPushDY * mPushParam);
			mOnGround = tilemap.collisionDown();

			// Vertical speed

			if (mOnGround) {
				// Gravity tweak
				mDY = 0.1;
			} else {
				// In the air it falls 0.05 faster each update, up to 2.5.
				mDY = Math.min(mDY + 0.05, 2.5);
			}

			// Turn around on collision with wall
			if (tilemap.collisionLeft()) {
				// A wall on the left turns it to face right, and a wall on the right turns it to
				// face left; turnAround is skipped if it already faces away from the wall.
				if (mDirection != Direction.RIGHT) {
					turnAround();
				}
			} else if (tilemap.collisionRight()) {
				if (mDirection != Direction.LEFT) {
					turnAround();
				}
			}

			// Turn around when no ground, or attack
			if (mOnGround) {
				if (mDirection == Direction.LEFT) {
					// Looks for ground 8 pixels below, 2 pixels in from the leading edge.
					if (!tilemap.obstacleAt(mBounds.left() + 2.0, mBounds.bottom() + 8.0)) {
						// No ground
						if (tilemap.obstacleAt(mBounds.centerX(), mBounds.bottom() + 8.0)) {
							turnAround();
						}
					} else if (mState == State.WALKING && mAttackTimer == 0 && player != null) {
						// Ground
						if (Math.abs(mBounds.centerY() - player.centerY()) < 24.0) {
							double d = mBounds.centerX() - player.centerX();
							if (d > 0.0 && d < 64.0 && canProbablySee(player.getBounds())) {
								attack();
							}
						}
					}
				} else {
					if (!tilemap.obstacleAt(mBounds.right() - 2.0, mBounds.bottom() + 8.0)) {
						// No ground
						if (tilemap.obstacleAt(mBounds.centerX(), mBounds.bottom() + 8.0)) {
							turnAround();
						}
					} else if (mState == State.WALKING && mAttackTimer == 0 && player != null) {
						// Ground
						if (Math.abs(mBounds.centerY() - player.centerY()) < 24.0) {
							double d = player.centerX() - mBounds.centerX();
							if (d > 0.0 && d < 64.0 && canProbablySee(player.getBounds())) {
								attack();
							}
						}
					}
				}
			}
		}

		// This enemy never removes itself through update().
		return true;
	}

	@Override
	void draw(Graphics gfx, boolean shadow) {
		Image image;
		int celAdjust = 0;
		if (shadow) {
			image = mDirection == Direction.LEFT ? mLeftShadowImage : mRightShadowImage;
		} else {
			image = mDirection == Direction.LEFT ? mLeftImage : mRightImage;

			if (mHitTimer > 0) {
				// A hit enemy draws cels 7 further on than the normal ones, and the shadow uses no
				// such shift.
				celAdjust = 7;
			}
		}

		// The shadow is drawn 6 pixels right and down of the sprite.
		gfx.drawImageCel(image, (int)mBounds.mX + (shadow ? 6 : 0), (int)mBounds.mY + (shadow ? 6 : 0), (shadow ? 0 : celAdjust) + mFrame);
	}
}
