/*
 * Base type for enemies and moving hazards of a GameScreen. It holds the state they share: bounds,
 * id, source tile, item drop type, connected enemy, carry flag and last boomerang hit id.
 * Subclasses must implement update and draw; the hit hooks default to bomb returning true and
 * boomerang returning NOTHING. storePosition records per-update integer movement, and
 * canProbablySee does a coarse line-of-sight test along the tilemap.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Tilemap;

abstract class Enemy {
	enum BoomerangResult {
		NOTHING,
		JUST_HIT,
		WHACKED,
		JUST_HIT_NO_SFX,
	}
	
	/**
	 * -1 until setId is called.
	 */
	private int mId = -1;
	protected GameScreen mGameScreen;
	
	protected Bounds mBounds;
	protected boolean mShouldExplode;
	protected boolean mActivated;
	
	private double mSavedX;
	private double mSavedY;
	private double mDeltaX;
	private double mDeltaY;

	/**
	 * Both -1 when built with the constructor that takes no source tile.
	 */
	private int mSourceTileX;
	private int mSourceTileY;

	private Item.Type mItemDropType;
	
	private int mLastBoomerangHitId;
	
	protected boolean mCanCarry;
	protected Enemy mConnectedEnemy;
	
	Enemy(GameScreen gameScreen) {
		mGameScreen = gameScreen;
		
		mSourceTileX = -1;
		mSourceTileY = -1;
		
		// By default enemies explode and start active; subclasses such as FireDrip clear
		// mShouldExplode.
		mShouldExplode = true;
		mActivated = true;
	}
	
	Enemy(GameScreen gameScreen, int sourceTileX, int sourceTileY) {
		mGameScreen = gameScreen;
		
		mSourceTileX = sourceTileX;
		mSourceTileY = sourceTileY;
		
		mShouldExplode = true;
		mActivated = true;
	}
	
	void setLastBoomerangHitId(int id) {
		mLastBoomerangHitId = id;
	}
	
	int getLastBoomerangHitId() {
		return mLastBoomerangHitId;
	}
	
	void setId(int id) {
		mId = id;
	}
	
	int getId() {
		return mId;
	}
	
	int getSourceTileX() {
		return mSourceTileX;
	}
	
	int getSourceTileY() {
		return mSourceTileY;
	}
	
	final void setItemDropType(Item.Type type) {
		mItemDropType = type;
	}
	
	final Item.Type getItemDropType() {
		return mItemDropType;
	}
	
	double itemDropX() {
		return mBounds.centerX();
	}
	
	double itemDropY() {
		return mBounds.centerY();
	}
	
	final void setConnectedEnemy(Enemy enemy) {
		mConnectedEnemy = enemy;
	}
	
	final Enemy getConnectedEnemy() {
		return mConnectedEnemy;
	}
	
	boolean isActive() {
		return mActivated;
	}
	
	void setActive(boolean activated) {
		mActivated = activated;
	}
	
	final boolean canCarry() {
		return mCanCarry;
	}
	
	void carryBegan(Player player) {
	}
	
	final void storePosition() {
		// Movement since the previous call, on truncated positions, e.g. saved 10 and now 12.7
		// give a delta of 2. The first call measures from 0, so it should run once per update
		// after moving, as FallingLift does.
		mDeltaX = (int)mBounds.mX - (int)mSavedX;
		mDeltaY = (int)mBounds.mY - (int)mSavedY;
		mSavedX = (int)mBounds.mX;
		mSavedY = (int)mBounds.mY;
	}
	
	final double getDeltaX() {
		return mDeltaX;
	}
	
	final double getDeltaY() {
		return mDeltaY;
	}
	
	abstract boolean update(Player player);

	boolean hitByBomb(double dirX, double dirY) {
		return true;
	}
	
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		return BoomerangResult.NOTHING;
	}
	
	/**
	 * This function is called when the enemy that this enemy is connected to
	 * has been removed.
	 */
	void connectedEnemyRemoved(Enemy enemy) {
	}
	
	void updateIdle(Player player) {
	}
	
	final boolean shouldExplode() {
		return mShouldExplode;
	}
	
	abstract void draw(Graphics g, boolean shadow);
	
	final Bounds getBounds() {
		return mBounds;
	}

	/**
	 * Steps from this enemy's center towards the center of the given bounds
	 * and checks the corners of this enemy's bounds against the tilemap.
	 */
	final boolean canProbablySee(Bounds bounds) {
		Tilemap tilemap = mGameScreen.getTilemap();
		
		double startX = mBounds.centerX();
		double startY = mBounds.centerY();
		double targetX = bounds.centerX();
		double targetY = bounds.centerY();
		
		double dx = targetX - startX;
		double dy = targetY - startY;
		// Within 16 pixels counts as seen without testing tiles.
		double distance = Math.sqrt(dx * dx + dy * dy);
		if (distance < 16) {
			// Close enough.
			return true;
		}
		
		// Scales dx and dy into an 8-pixel step and shrinks the half size by 2, so e.g. a distance
		// of 40 tests 5 positions, at 0, 8, 16, 24 and 32.
		double scale = 1 / distance * 8;
		double halfw = mBounds.mWidth * 0.5 - 2;
		double halfh = mBounds.mHeight * 0.5 - 2;
		dx *= scale;
		dy *= scale;
		double current = 0;
		
		// The downward flag for obstacleAt comes from the sign of the vertical direction.
		boolean downwards = dy > 0;
		
		while (current < distance) {
			// Any blocked corner of the shrunken box at any step blocks the view.
			if (tilemap.obstacleAt(startX - halfw, startY - halfh, downwards)
					|| tilemap.obstacleAt(startX + halfw, startY - halfh, downwards)
					|| tilemap.obstacleAt(startX + halfw, startY + halfh, downwards)
					|| tilemap.obstacleAt(startX - halfw, startY + halfh, downwards)) {
				return false;
			}
			current += 8;
			startX += dx;
			startY += dy;
		}

		return true;
	}
}
