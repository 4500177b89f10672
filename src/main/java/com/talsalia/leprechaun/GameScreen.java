/*
 * Runs one playable room of the game: the constructor reads saved progress, loads the level's
 * tilemap, builds enemies and items from tile flags, restores any checkpoint and queues tutorials,
 * then update and draw run each tick. update drives the intro, tutorials, items, enemies, player
 * and boomerang. Callbacks such as itemCollected, removeTile, bombExplodeAt and activateEnemy let
 * game objects change the shared state held here. Background tiles are rendered once into a static
 * Graphics, and later tile changes repaint only the touched cels. A static checkpoint snapshot
 * outlives the screen instance, and dialogClosed turns dialog return codes into saves and screen
 * changes.
 */
package com.talsalia.leprechaun;

import android.util.Log;

import com.talsalia.engine.Animation;
import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Bounds;
import com.talsalia.engine.Button;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;
import com.talsalia.engine.Zone;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Extends Screen, whose loop calls update, draw and the input and dialog callbacks below.
 * createBackgroundGraphics must have run before construction, because loadMap fills
 * sBackgroundGraphics without a null check.
 */
public class GameScreen extends Screen {

	// Game objects

	private Tilemap mTilemap;
	/**
	 * Shared by every GameScreen. It holds the whole map background rendered once by loadMap, and
	 * removeTile, setInvisibleBlocks and the exit door later repaint it cel by cel.
	 */
	private static Graphics sBackgroundGraphics;
	/**
	 * Snapshot of progress in this room. It is static so a newly built GameScreen can restore it
	 * in the constructor. It is cleared on quit, on game over and when the room is completed.
	 */
	private static CheckPoint sCheckPoint;
	private Player mPlayer;
	/**
	 * Fixed-size slot array sized by initEnemies. Slots go null when an enemy is removed and
	 * addEnemy reuses them, so every loop over the array skips nulls.
	 */
	private Enemy mEnemies[];
	/**
	 * Finished items are set to null rather than removed, so indices stay stable for the loops
	 * that walk the list by index; addItem refills the first null slot.
	 */
	private ArrayList<Item> mItems;
	private Boomerang mBoomerang;
	/**
	 * Set only when initEnemies builds a boss. update uses it to clear the whole room when the
	 * boss is whacked, and draw shows its stamina bar.
	 */
	private Boss mBoss;
	/**
	 * True while the switchable blocks are hidden. loadMap replaces this starting value using the
	 * map's flag at tile (0, 0).
	 */
	private boolean mInvisibleBlocks = true;
	/**
	 * Counts down once per tick. While it is above zero, animated toggles of the switchable blocks
	 * are ignored.
	 */
	private int mInvisibilityChangeTimer;
	/**
	 * Cel codes indexed [x][y] as painted into the background. They are kept apart from the
	 * tilemap's own cels so shadows and block switches can be recomputed.
	 */
	private int[][] mBackgroundTiles;
	/**
	 * Tile one left and one up from the map's exit marker. The exit bounds are a 32 by 32 pixel
	 * box starting there.
	 */
	private int mExitTileX, mExitTileY;
	private Bounds mExitBounds;
	/**
	 * True until the player reaches the exit while holding a key.
	 */
	private boolean mExitClosed;
	private Animation mExitAnimation;
	/**
	 * Bombs thrown and still in play. liveBombs adds one more while the player carries a bomb.
	 */
	private int mLiveBombs;
	/**
	 * Keys picked up. Any positive count opens the exit, and opening it does not use a key up.
	 */
	private int mKeys;
	// Buttons
	private final int LEFT_BUTTON = 1;
	/**
	 * Ids given to the controls built in the constructor and compared in buttonPressed and
	 * buttonDepressed.
	 */
	private final int RIGHT_BUTTON = 2;
	private final int JUMP_BUTTON = 3;
	private final int ATTACK_BUTTON = 4;
	private final int FREEZE_BUTTON = 5;
	// Player scores
	private int mLevel;
	/**
	 * Coins toward the next extra life. itemCollected brings the count back below 25 whenever it
	 * reaches 25.
	 */
	private int mCoins;
	private int mScore;
	private int mLives;
	/**
	 * Score as shown in the HUD. scoreTick moves it toward mScore on every fifth update.
	 */
	private int mScoreDisplay;
	/**
	 * Counts made in this room. The room-complete screen compares them with the level totals that
	 * initEnemies and initItems add up.
	 */
	private int mJewelsPicked, mCoinsPicked, mEnemiesDefeated;
	private int mLevelJewels, mLevelCoins, mLevelEnemies;
	// Fonts
	private BitmapFont mFont;
	private BitmapFont mSpriteFont;
	private BitmapFont mSmallFont;
	// Collections
	private LinkedList<Integer> mEliminatedEnemies;
	/**
	 * Together with the lists around it, this records what changed in the room so a checkpoint can
	 * rebuild it. mEliminatedEnemies takes the ids of removed enemies and also of enemies
	 * activated with a camera pan. This list takes bricks, encoded as tileY * cols + tileX.
	 */
	private LinkedList<Integer> mRemovedBricks;
	private LinkedList<Integer> mCollectedItems;
	/**
	 * Fixed pools filled at the first free slot. addAnimation drops a new animation when all 64
	 * slots are busy.
	 */
	private Animation[] mAnimations;
	private FlyingText[] mFlyingTexts;
	/**
	 * Next slot to overwrite in mFlyingTexts, used as a ring: the seventeenth text replaces the
	 * first.
	 */
	private int mFlyingTextCounter;
	// Images
	private Image mIntroDoorImage;
	private Image mIntroPlayerImage;
	private Image mExitAnimImage;
	private Image mExplosionAnimImage;
	private Image mSmallExplosionAnimImage;
	private Image mBombExplosionAnimImage;
	private Image mSmokeAnimImage;
	private Image mSmallSmokeAnimImage;
	private Image mItemBlingAnimImage;
	private Image mBounceBlockAnimImage;
	private Image mBlockTurnVisibleAnimImage;
	private Image mBlockTurnInvisibleAnimImage;
	private Image mSwitchTurnVisibleAnimImage;
	private Image mSwitchTurnInvisibleAnimImage;
	private Image mControllerImage;
	private Image mStaminaIconImage;
	private Image mCoinIconImage;
	private Image mKeyIconImage;
	private Image mBossStaminaImage;
	// Sound effects
	private SoundEffect mJumpSound;
	private SoundEffect mJewelSound;
	private SoundEffect mCoinSound;
	private SoundEffect mExtraLifeSound;
	private SoundEffect mHeartSound;
	private SoundEffect mBombSound;
	private SoundEffect mCheckPointSound;
	private SoundEffect mBrickSound;
	private SoundEffect mBoomerangWallSound;
	private SoundEffect mEnemyHitSound;
	private SoundEffect mEnemyDieSound;
	private SoundEffect mBossHitSound;
	private SoundEffect mDeathSpeakSound;
	private SoundEffect mBossDieSound;
	private SoundEffect mExplosionSound;
	private SoundEffect mKeySound;
	private SoundEffect mLiftActivationSound;
	private SoundEffect mLifeLostSound;
	private SoundEffect mMakeVisibleSound;
	private SoundEffect mMakeInvisibleSound;	
	// Controls
	private Zone mLeftButton;
	private Zone mRightButton;
	private Button mJumpButton;
	private Button mAttackButton;
	private int mAnimationIndex;
	private boolean mAttackButtonReleased;
	private boolean mJumpButtonReleased;
	private boolean mFrozen;
	/**
	 * Whether each control group is shown. While true, its draw offset slides back toward zero by
	 * one pixel per tick.
	 */
	private boolean mShouldShowLeftButtons;
	private boolean mShouldShowRightButtons;
	/**
	 * Vertical pixel offset used to draw a control group. It is 32 while the group is hidden.
	 */
	private int mLeftButtonsDrawOffset;
	private int mRightButtonsDrawOffset;
	// Camera focus on enemy
	private Enemy mFocusEnemy;
	/**
	 * Ticks left in the camera pan once the camera has arrived. It starts at 300.
	 */
	private int mEnemyFocusTimer;
	/**
	 * Progress of the camera pan from the stored position to the enemy, from 0.0 to 1.0.
	 */
	private double mEnemyFocusParam;
	private int mStoredFocusX, mStoredFocusY;
	private int mEnemyFocusX, mEnemyFocusY;
	/**
	 * Added to mEnemyFocusParam on each tick. activateEnemy derives it from the pan distance.
	 */
	private double mEnemyFocusSpeed;
	// Intro step
	private IntroStep mIntroStep;
	/**
	 * Ticks left in the current timed intro step. During DOOR_OPENS it instead cycles from 0 to 9.
	 */
	private int mIntroTimer;
	/**
	 * Cel of the intro door image, from 0 up to 4.
	 */
	private int mIntroDoorFrame;
	private Animation mPlayerIntroAnimation;
	// Tutorials
	enum Tutorial {
		TUT_INTRO_1,
		TUT_INTRO_2,
		TUT_MOVE,
		TUT_JUMP_AND_ATTACK,
		TUT_RAT,
		TUT_BAT,
		TUT_BOUNCE,
		TUT_SWITCH,
		TUT_SKIPPER,
		TUT_BOMB_RESPAWN,
		TUT_FIRE,
		TUT_POT,
		TUT_FIREHOG,
		TUT_IRONFACE,
		TUT_REDEYE,
		TUT_INVISIBLE,
		TUT_SKULL,
		TUT_DEATH_1,
		TUT_DEATH_2,
		TUT_DEATH_3,
		TUT_GAME_COMPLETED_1,
		TUT_GAME_COMPLETED_2
	}
	/**
	 * Tutorial to show once mTutorialTimer runs out, or null when none is pending.
	 */
	private Tutorial mShouldShowTutorial;
	/**
	 * While this is above zero, enemies only idle and the player ignores input; see
	 * waitingForTutorial.
	 */
	private int mTutorialTimer;
	/**
	 * Set only on the level 0 paths that teach movement. It makes picking up a key show its hint.
	 */
	private boolean mShowKeyTutorial;
	/**
	 * Whether each one-time hint was already shown. Most are loaded from and saved to stored
	 * booleans; mDidSeeBombTutorial only copies the bomb-respawn flag at construction.
	 */
	private boolean mDidSeeExitTutorial, mDidSeeCoinTutorial, mDidSeeExtraLifeTutorial,
			mDidSeeHeartTutorial, mDidSeeCheckpointTutorial, mDidSeeBombRespawnTutorial, mDidSeeBombTutorial;
	// Scoring effect
	private int mScoreTickTimer;
	// Movement statistic (for tutorial)
	private double mMoveDistance;
	// Return message
	static final int QUIT_MESSAGE = 1;
	/**
	 * Return codes that dialogs hand to dialogClosed, which turns each into a save, a new dialog
	 * or a new screen.
	 */
	static final int FADE_OUT_AND_QUIT_MESSAGE = 2;
	static final int LEVEL_COMPLETED_MESSAGE = 3;
	static final int LIFE_LOST_MESSAGE = 4;
	static final int GAME_OVER_MESSAGE = 5;
	static final int GAME_COMPLETED_MESSAGE_1 = 6;
	static final int GAME_COMPLETED_MESSAGE_2 = 7;

	// Static methods

	static void clearCheckPoint() {
		// Called on quit, on game over and on room completion, so the next GameScreen starts
		// without restoring a checkpoint.
		sCheckPoint = null;
	}

	static void createBackgroundGraphics() {
		// Disposes any earlier surface first, so repeated calls do not leave one undisposed.
		releaseBackgroundGraphics();
		sBackgroundGraphics = new Graphics(640*2+160, 480*2);
	}

	static void releaseBackgroundGraphics() {
		if (sBackgroundGraphics != null) {
			sBackgroundGraphics.dispose();
			sBackgroundGraphics = null;
		}
	}

	// Constructor

	GameScreen() {
		// Order matters here. Saved progress must be loaded before loadMap. loadMap must run
		// before restoreCheckPoint, which touches enemies, items, tiles and the player. The
		// controls must exist before the tutorial switch disables any of them.
		super();
		setShouldCountTime(true);
		// Each saved value has a default used when nothing is stored, so a fresh game starts at
		// level 0 with 3 lives.
		mLevel = loadInteger("level", 0);
		mCoins = loadInteger("coins", 0);
		mScore = loadInteger("score", 0);
		mLives = loadInteger("lives", 3);
		// Starts equal to the score, so the HUD does not count up from zero.
		mScoreDisplay = mScore;
		mFont = getBitmapFont("font8b");
		mSpriteFont = getBitmapFont("font8b_sprite");
		mSmallFont = getBitmapFont("small_numbers");
		Log.d("LEPRECHAUN", "Level load");
		randomize(mLevel);
		// Level maps are named by number, so level 4 loads 4.txt.
		loadMap(mLevel + ".txt");
		// Fresh lists are made when there is no checkpoint; otherwise restoreCheckPoint copies
		// them from the snapshot.
		if (sCheckPoint == null) {
			mEliminatedEnemies = new LinkedList<Integer>();
			mRemovedBricks = new LinkedList<Integer>();
			mCollectedItems = new LinkedList<Integer>();
		} else {
			restoreCheckPoint();
		}
		mAnimations = new Animation[64];
		mFlyingTexts = new FlyingText[16];
		mIntroDoorImage = getImage("intro_door.png", 5, 1);
		mIntroPlayerImage = getImage("elf_intro.png", 4, 3);
		mExitAnimImage = getImage("door.png", 4, 1);
		mExplosionAnimImage = getImage("explosion.png", 8, 1);
		mSmallExplosionAnimImage = getImage("explosion_small.png", 8, 1);
		mBombExplosionAnimImage = getImage("bomb_explosion.png", 9, 1);
		mSmokeAnimImage = getImage("explosion_gray.png", 8, 1);
		mSmallSmokeAnimImage = getImage("explosion_gray_small.png", 8, 1);
		mItemBlingAnimImage = getImage("bling_3.png", 5, 1);
		mBounceBlockAnimImage = getImage("bounce_block.png", 3, 1);
		mBlockTurnVisibleAnimImage = getImage("turn_visible.png", 4, 1);
		mBlockTurnInvisibleAnimImage = getImage("turn_invisible.png", 4, 1);
		mSwitchTurnVisibleAnimImage = getImage("switch_turn_visible.png", 4, 1);
		mSwitchTurnInvisibleAnimImage = getImage("switch_turn_invisible.png", 4, 1);
		mControllerImage = getImage("controller.png", 4, 2);
		mStaminaIconImage = getImage("heart_icon.png", 2, 1);
		mCoinIconImage = getImage("coin_icon.png");
		mKeyIconImage = getImage("key_icon.png");
		mBossStaminaImage = getImage("boss_hp.png", 1, 2);
		mJumpSound = getSoundEffect("sfx/jump.ogg");
		mJewelSound = getSoundEffect("sfx/jewel.ogg");
		mCoinSound = getSoundEffect("sfx/coin.ogg");
		mExtraLifeSound = getSoundEffect("sfx/1up.ogg");
		mHeartSound = getSoundEffect("sfx/heart.ogg");
		mBombSound = getSoundEffect("sfx/pickup_bomb.ogg");
		mCheckPointSound = getSoundEffect("sfx/checkpoint.ogg");
		mBrickSound = getSoundEffect("sfx/brick5.ogg", 0.75f);
		mBoomerangWallSound = getSoundEffect("sfx/wall1.ogg", 0.5f);
		mEnemyHitSound = getSoundEffect("sfx/enemy_hit.ogg");
		mEnemyDieSound = getSoundEffect("sfx/enemy_die.ogg", 0.85f);
		mBossHitSound = getSoundEffect("sfx/boss_hit.ogg");
		mDeathSpeakSound = getSoundEffect("sfx/death_speak.ogg", 0.6f);
		mBossDieSound = getSoundEffect("sfx/boss_die.ogg");
		mExplosionSound = getSoundEffect("sfx/bomb.ogg");
		mKeySound = getSoundEffect("sfx/key.ogg");
		mLiftActivationSound = getSoundEffect("sfx/switch7.ogg");
		mLifeLostSound = getSoundEffect("sfx/life_lost.ogg", 0.75f);
		mMakeVisibleSound = getSoundEffect("sfx/visible.ogg", 0.75f);
		mMakeInvisibleSound = getSoundEffect("sfx/invisible.ogg", 0.5f);
		// Touch areas are 40 by 40 pixels along the bottom edge. The left and right zones sit at
		// the left corner, and the attack and jump buttons sit at the right corner with jump
		// outermost.
		mLeftButton = new Zone(LEFT_BUTTON, 0, getHeight() - 40, 40, 40);
		mRightButton = new Zone(RIGHT_BUTTON, 40, getHeight() - 40, 40, 40);
		mJumpButton = new Button(JUMP_BUTTON, getWidth() - 40, getHeight() - 40, 40, 40);
		mAttackButton = new Button(ATTACK_BUTTON, getWidth() - 80, getHeight() - 40, 40, 40);
		addZone(mLeftButton);
		addZone(mRightButton);
		addButton(mJumpButton);
		addButton(mAttackButton);
		// Test hidden buttons
		mFrozen = false;
		// All controls start shown; the tutorial branches below may hide them.
		mShouldShowLeftButtons = true;
		mShouldShowRightButtons = true;
		mLeftButtonsDrawOffset = 0;
		mRightButtonsDrawOffset = 0;
		// Show tutorials
		switch (mLevel) {
		// Level 0 either plays the full intro, with every control hidden until the intro tutorial
		// enables them, or, when the intro was seen but movement was not, only the movement
		// tutorial. Both flags are saved only when level 0 is completed, in dialogClosed.
		case 0: // Tut intro
			if (!loadBoolean("tut_intro")) {
				mIntroStep = IntroStep.FIRST_WAIT;
				mIntroTimer = 100;
				mShouldShowTutorial = Tutorial.TUT_INTRO_1;
				mTutorialTimer = 50;
				disableLeftButtons();
				disableRightButtons();
			} else {
				if (!loadBoolean("tut_move")) {
					mShouldShowTutorial = Tutorial.TUT_MOVE;
					mTutorialTimer = 100;
					disableLeftButtons();
					disableRightButtons();
					// Disabling first sets the left group's draw offset to 32, so enabling it
					// again makes the movement buttons slide up into view over 32 ticks. The jump
					// and attack buttons stay hidden.
					enableLeftButtons();
					mShowKeyTutorial = true;
				}
			}
			break;
		case 1: // Tut rat
			// Later levels save their flag as soon as the tutorial is queued, so it is shown at
			// most once even if the room is left before the 100-tick delay ends. Levels without a
			// case get no tutorial.
			if (!loadBoolean("tut_rat")) {
				mShouldShowTutorial = Tutorial.TUT_RAT;
				mTutorialTimer = 100;
				saveBoolean("tut_rat", true);
			}
			break;
		case 2: // Tut bat
			if (!loadBoolean("tut_bat")) {
				mShouldShowTutorial = Tutorial.TUT_BAT;
				mTutorialTimer = 100;
				saveBoolean("tut_bat", true);
			}
			break;
		case 3: // Tut bouncer
			if (!loadBoolean("tut_bounce")) {
				mShouldShowTutorial = Tutorial.TUT_BOUNCE;
				mTutorialTimer = 100;
				saveBoolean("tut_bounce", true);
			}
			break;
		case 4: // Tut switch
			if (!loadBoolean("tut_switch")) {
				mShouldShowTutorial = Tutorial.TUT_SWITCH;
				mTutorialTimer = 100;
				saveBoolean("tut_switch", true);
			}
			break;
		case 6: // Tut skipper
			if (!loadBoolean("tut_skipper")) {
				mShouldShowTutorial = Tutorial.TUT_SKIPPER;
				mTutorialTimer = 100;
				saveBoolean("tut_skipper", true);
			}
			break;
		case 7: // Tut fire
			if (!loadBoolean("tut_fire")) {
				mShouldShowTutorial = Tutorial.TUT_FIRE;
				mTutorialTimer = 100;
				saveBoolean("tut_fire", true);
			}
			break;
		case 8: // Tut pot
			if (!loadBoolean("tut_pot")) {
				mShouldShowTutorial = Tutorial.TUT_POT;
				mTutorialTimer = 100;
				saveBoolean("tut_pot", true);
			}
			break;
		case 9: // Tut flame hog
			if (!loadBoolean("tut_firehog")) {
				mShouldShowTutorial = Tutorial.TUT_FIREHOG;
				mTutorialTimer = 100;
				saveBoolean("tut_firehog", true);
			}
			break;
		case 12: // Tut iron face
			if (!loadBoolean("tut_ironface")) {
				mShouldShowTutorial = Tutorial.TUT_IRONFACE;
				mTutorialTimer = 100;
				saveBoolean("tut_ironface", true);
			}
			break;
		case 14: // Tut red eye
			if (!loadBoolean("tut_redeye")) {
				mShouldShowTutorial = Tutorial.TUT_REDEYE;
				mTutorialTimer = 100;
				saveBoolean("tut_redeye", true);
			}
			break;
		case 18: // Tut invisible switch
			if (!loadBoolean("tut_invisible")) {
				mShouldShowTutorial = Tutorial.TUT_INVISIBLE;
				mTutorialTimer = 100;
				saveBoolean("tut_invisible", true);
			}
			break;
		case 19: // Tut skull
			if (!loadBoolean("tut_skull")) {
				mShouldShowTutorial = Tutorial.TUT_SKULL;
				mTutorialTimer = 100;
				saveBoolean("tut_skull", true);
			}
			break;
		case 23: // Tut death
			if (!loadBoolean("tut_death")) {
				mShouldShowTutorial = Tutorial.TUT_DEATH_1;
				mTutorialTimer = 100;
				saveBoolean("tut_death", true);
			}
			break;
		}
		// These hints are triggered during play rather than by level, so only their flags are read
		// here.
		mDidSeeExitTutorial = loadBoolean("tut_exit");
		mDidSeeCoinTutorial = loadBoolean("tut_coin");
		mDidSeeExtraLifeTutorial = loadBoolean("tut_1up");
		mDidSeeHeartTutorial = loadBoolean("tut_heart");
		mDidSeeCheckpointTutorial = loadBoolean("tut_cp");
		mDidSeeBombRespawnTutorial = loadBoolean("tut_bomb");
		// The bomb pickup hint has no stored flag of its own. It counts as seen once the respawn
		// hint has been saved.
		mDidSeeBombTutorial = mDidSeeBombRespawnTutorial;
		// Start
		cameraFocusPlayer();
		// The camera is placed on the player before the opening transition reads its X position.
		setDialog(new Transition(0, mTilemap.getCameraX(), true));
		startMusic();
	}

	void startMusic() {
		// Every sixth level counting from 0 gets boss music: levels 5, 11, 17 and 23.
		if (mLevel % 6 == 5) {
			playMusic("music/boss.ogg", true, 0.75f);
		} else {
			playMusic("music/ingame.ogg", true, 0.75f);
		}
	}

	// Private methods

	private void disableLeftButtons() {
		// Hides the movement controls: they stop reacting, and the offset of 32 draws them pushed
		// down, ready to slide back in when enabled.
		mLeftButton.setEnabled(false);
		mRightButton.setEnabled(false);
		mShouldShowLeftButtons = false;
		mLeftButtonsDrawOffset = 32;
	}

	private void disableRightButtons() {
		// Does the same for jump and attack. Buttons take their offset through setDrawOffset,
		// which update keeps in step while they slide.
		mJumpButton.setEnabled(false);
		mAttackButton.setEnabled(false);
		mShouldShowRightButtons = false;
		mRightButtonsDrawOffset = 32;
		mJumpButton.setDrawOffset(0, mRightButtonsDrawOffset);
		mAttackButton.setDrawOffset(0, mRightButtonsDrawOffset);
	}

	/**
	 * Only enables the pair and marks it shown. The offset left by disableLeftButtons is eased
	 * back to zero in update.
	 */
	private void enableLeftButtons() {
		mLeftButton.setEnabled(true);
		mRightButton.setEnabled(true);
		mShouldShowLeftButtons = true;
	}

	private void enableRightButtons() {
		mJumpButton.setEnabled(true);
		mAttackButton.setEnabled(true);
		mShouldShowRightButtons = true;
	}

	// Package-level methods

	Tilemap getTilemap() {
		return mTilemap;
	}

	/**
	 * Returns the stored background cel, or -1 for any tile outside the map.
	 */
	int getBackgroundCel(int tileX, int tileY) {
		if (tileX >= 0 && tileX < mTilemap.getCols() && tileY >= 0 && tileY < mTilemap.getRows())
			return mBackgroundTiles[tileX][tileY];
		else
			return -1;
	}

	Player getPlayer() {
		return mPlayer;
	}

	// Update

	@Override
	public void update() {
		// Freezing skips the whole tick, including timers and animations.
		if (mFrozen)
			return;
		// Cycles from 0 to 4, so the displayed score takes one scoreTick step on every fifth
		// update.
		++mScoreTickTimer;
		mScoreTickTimer %= 5;
		if (mScoreTickTimer == 0)
			mScoreDisplay = scoreTick(mScoreDisplay, mScore);
		// Clamped at zero so the debounce in setInvisibleBlocks reads zero once it has elapsed.
		mInvisibilityChangeTimer = Math.max(mInvisibilityChangeTimer - 1, 0);
		// Button draw offsets
		if (mShouldShowLeftButtons && mLeftButtonsDrawOffset > 0)
			mLeftButtonsDrawOffset -= 1;
		// The right buttons need their offset pushed to the Button objects at each step; the left
		// zones are offset directly in draw.
		if (mShouldShowRightButtons && mRightButtonsDrawOffset > 0) {
			mRightButtonsDrawOffset -= 1;
			mJumpButton.setDrawOffset(0, mRightButtonsDrawOffset);
			mAttackButton.setDrawOffset(0, mRightButtonsDrawOffset);
		}
		// -----
		updateItems();
		updateAnimations();
		updateFlyingTexts();
		// While the intro runs, neither updatePlayer nor updateTutorials is called. Enemies idle
		// because the intro also set a tutorial timer.
		if (mIntroStep != null)
			updateIntro();
		// Regular updates
		if (mFocusEnemy == null) {
			// With no camera pan running, enemies either update normally or idle while a tutorial
			// countdown is pending.
			if (!waitingForTutorial())
				updateEnemies();
			else
				updateIdle();
			if (mIntroStep == null)
				updatePlayer();
		} else {
			// During a pan the rest of the room is held still while the camera is moved in a
			// straight line from the stored position to the enemy. Example: stored X 0, target 120
			// and param 0.25 give camera X 30.
			if (mEnemyFocusParam < 1.0) {
				mEnemyFocusParam = Math.min(mEnemyFocusParam + mEnemyFocusSpeed, 1.0);
				mTilemap.setCamera(
						(1.0 - mEnemyFocusParam) * mStoredFocusX + mEnemyFocusParam * mEnemyFocusX,
						(1.0 - mEnemyFocusParam) * mStoredFocusY + mEnemyFocusParam * mEnemyFocusY);
			} else {
				mTilemap.setCamera(mEnemyFocusX, mEnemyFocusY);
				--mEnemyFocusTimer;
				// After the camera arrives, the timer runs down from 300. At 200 the enemy is
				// activated with a sound; from 199 to 1 only that enemy is updated; at 0 the
				// camera returns to where it was. draw shows black for the last 50 ticks.
				if (mEnemyFocusTimer == 200) {
					mFocusEnemy.setActive(true);
					playSound(mLiftActivationSound);
				} else if (mEnemyFocusTimer == 0) {
					mFocusEnemy = null;
					mTilemap.setCamera(mStoredFocusX, mStoredFocusY);
				} else if (mEnemyFocusTimer < 200) {
					mFocusEnemy.update(mPlayer);
				}
			}
		}
		// Tutorials start only after the intro has ended.
		if (mIntroStep == null)
			updateTutorials();
		// Exit door
		if (mExitAnimation != null)
			if (!mExitAnimation.update())
				mExitAnimation = null;
		// Boomerang
		if (mBoomerang != null) {
			// Boomerang.update returns false when the throw is over. The reference is then dropped
			// so addBoomerang can create a new boomerang.
			if (mBoomerang.update()) {
				Bounds b = mBoomerang.getBounds();
				for (int i = 0; i < mEnemies.length; ++i) {
					if (mEnemies[i] == null)
						continue;
					Enemy enemy = mEnemies[i];
					// An enemy that already stored the current Boomerang.getId() was hit by this
					// throw and is skipped, so one throw counts at most once per enemy.
					if (enemy.getLastBoomerangHitId() == Boomerang.getId())
						continue;
					if (b.intersects(enemy.getBounds())) {
						// hitByBoomerang decides the outcome. WHACKED removes the enemy with a
						// push taken from the boomerang's velocity; JUST_HIT only records the
						// throw and plays a hit sound.
						switch (enemy.hitByBoomerang(mBoomerang)) {
						case WHACKED:
							double dirX = 0.0, dirY = 0.0;
							final double xForce = mBoomerang.getDX();
							final double yForce = mBoomerang.getDY();
							// The velocity is normalised so the push does not grow with speed. For
							// a velocity of (3, 4) the length is 5 and dirX is 0.3; a zero
							// velocity gives no push.
							final double forceLength = Math.sqrt(xForce * xForce + yForce * yForce);
							if (forceLength > 0.0) {
								dirX = 0.5 / forceLength * xForce;
								dirY = 0.5 / forceLength * yForce * yForce;
							}
							removeEnemy(mEnemies[i], dirX, dirY);
							// Whacking the boss clears every remaining enemy in the room as well.
							if (enemy == mBoss) {
								removeAllEnemies();
								// Sounds are panned by the enemy's position converted to screen X.
								playSoundAtX(mBossDieSound, (int)mTilemap.toScreenX(enemy.getBounds().centerX()));
							} else
								playSoundAtX(mEnemyDieSound, (int)mTilemap.toScreenX(enemy.getBounds().centerX()));
							break;
						case JUST_HIT:
							enemy.setLastBoomerangHitId(Boomerang.getId());
							if (enemy == mBoss)
								playSoundAtX(mBossHitSound, (int)mTilemap.toScreenX(enemy.getBounds().centerX()));
							else
								playSoundAtX(mEnemyHitSound, (int)mTilemap.toScreenX(enemy.getBounds().centerX()));
							break;
						}
					}
				}
				// Items are only notified here; Item decides what a boomerang does to it.
				for (int i = 0; i < mItems.size(); ++i) {
					Item item = mItems.get(i);
					if (item == null)
						continue;
					if (b.intersects(item.getBounds()))
						item.hitByBoomerang(mBoomerang);
				}
			} else
				mBoomerang = null;
		}
	}

	void playWallSound(double centerX) {
		// Converts the world X where the boomerang hit into screen X for panning.
		playSoundAtX(mBoomerangWallSound, (int)mTilemap.toScreenX(centerX));
	}

	private void updateIntro() {
		// Advances the opening scene of level 0 by one tick. Each timed step counts mIntroTimer
		// down and then sets the next step's timer.
		switch (mIntroStep) {
		case FIRST_WAIT:
			// Lasts 100 ticks from the constructor's value. mIntroTimer ends at 0, which
			// DOOR_OPENS uses as its starting count.
			if (--mIntroTimer == 0)
				mIntroStep = IntroStep.DOOR_OPENS;
			break;
		case DOOR_OPENS:
			// The door moves on one frame every 10 ticks, so it reaches frame 4 after 40 ticks.
			mIntroTimer = (mIntroTimer + 1) % 10;
			if (mIntroTimer == 0) {
				++mIntroDoorFrame;
				if (mIntroDoorFrame == 4) {
					mIntroStep = IntroStep.SECOND_WAIT;
					mIntroTimer = 50;
				}
			}
			break;
		case SECOND_WAIT:
			if (--mIntroTimer == 0) {
				mIntroStep = IntroStep.PLAYER_APPEARS;
				// Plays the player emerging at the door; the step ends when the animation's update
				// returns false.
				mPlayerIntroAnimation = new Animation(mIntroPlayerImage, 40, 96 + 8, 15);
			}
			break;
		case PLAYER_APPEARS:
			if (!mPlayerIntroAnimation.update()) {
				mPlayerIntroAnimation = null;
				mIntroStep = IntroStep.PLAYER_WALKS;
				mPlayer.setDirection(Direction.RIGHT);
				// The player is placed just right of the door and walks right for 25 ticks.
				mPlayer.setPosition(48, 128);
				mPlayer.walkRight();
				mIntroTimer = 25;
			}
			break;
		case PLAYER_WALKS:
			mPlayer.update();
			// The door closes while the player walks. The check reads the timer before its
			// decrement, so it fires at 24, 18, 12 and 6 and takes the door from frame 4 back to
			// 0.
			if (mIntroDoorFrame > 0 && mIntroTimer % 6 == 0)
				--mIntroDoorFrame;
			if (--mIntroTimer == 0) {
				mPlayer.dontWalk();
				mPlayer.setDirection(Direction.RIGHT);
				mIntroStep = IntroStep.THIRD_WAIT;
				mIntroTimer = 100;
			}
			break;
		case THIRD_WAIT:
			mPlayer.update();
			// Clearing mIntroStep hands control to updatePlayer and updateTutorials.
			if (--mIntroTimer == 0)
				mIntroStep = null;
			break;
		}
	}

	/* NOTE: Not private */
	@Override
	public void updateIdle() {
		// Called from update while a tutorial countdown is pending. It is also a Screen override,
		// which is why it is not private.
		for (int i = 0; i < mEnemies.length; ++i) {
			if (mEnemies[i] != null)
				mEnemies[i].updateIdle(mPlayer);
		}
	}

	private boolean waitingForTutorial() {
		// Any positive timer holds the room: update makes enemies idle, updatePlayer stops the
		// player walking, and buttonPressed ignores jump and attack.
		return mTutorialTimer > 0;
	}

	private void updateTutorials() {
		// Each case counts mTutorialTimer down. On reaching zero it opens a dialog, then either
		// chains to the next tutorial with a new timer or clears mShouldShowTutorial.
		if (mShouldShowTutorial == null)
			return;
		switch (mShouldShowTutorial) {
		// The intro runs as a chain, 50 ticks apart: INTRO_1, INTRO_2, then MOVE if movement was
		// never taught.
		case TUT_INTRO_1:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "Holy crap, this";
				lines[1] = "castle is filled";
				lines[2] = "with fine jewels!";
				setDialog(new TutorialDialog(lines));
				mTutorialTimer = 50;
				mShouldShowTutorial = Tutorial.TUT_INTRO_2;
			}
			break;
		case TUT_INTRO_2:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[4];
				lines[0] = "Let's visit every";
				lines[1] = "room and snag all";
				lines[2] = "the treasures that";
				lines[3] = "we can find!";
				setDialog(new TutorialDialog(lines));
				// If movement was already taught, all controls come back. Otherwise only left and
				// right are enabled, and the key hint is switched on.
				if (!loadBoolean("tut_move")) {
					mShouldShowTutorial = Tutorial.TUT_MOVE;
					mTutorialTimer = 100;
					enableLeftButtons();
					mShowKeyTutorial = true;
				} else {
					enableLeftButtons();
					enableRightButtons();
					mShouldShowTutorial = null;
				}
			}
			break;
		case TUT_MOVE:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[2];
				lines[0] = "Move with the left";
				lines[1] = "and right buttons!";
				setDialog(new TutorialDialog(lines));
				// Movement is measured from when this dialog opens, so distance walked earlier
				// does not count.
				mMoveDistance = 0.0;
				// The timer is zero at this point, which puts TUT_JUMP_AND_ATTACK in its waiting
				// branch.
				mShouldShowTutorial = Tutorial.TUT_JUMP_AND_ATTACK;
			}
			break;
		case TUT_JUMP_AND_ATTACK:
			// Waits with a zero timer until the player stands on the ground, has walked over 64
			// pixels in total and has let go of both direction buttons. It then gives the jump and
			// attack buttons 50 ticks to slide in before the dialog. During those ticks the player
			// cannot act, since the timer is positive.
			if (mTutorialTimer > 0) {
				--mTutorialTimer;
				if (mTutorialTimer == 0) {
					String[] lines = new String[4];
					lines[0] = "Jump with the up";
					lines[1] = "button and throw";
					lines[2] = "a boomerang with";
					lines[3] = "the action button!";
					setDialog(new TutorialDialog(lines));
					mJumpButton.setEnabled(true);
					mAttackButton.setEnabled(true);
					mShouldShowTutorial = null;
				}
			} else {
				if (mPlayer.isOnGround()
						&& mMoveDistance > 64.0
						&& !mLeftButton.isPressed()
						&& !mRightButton.isPressed()) {
					mTutorialTimer = 50;
					enableRightButtons();
				}
			}
			break;
		case TUT_RAT:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[5];
				lines[0] = "Rats attack if we";
				lines[1] = "come too close.";
				lines[2] = "Use the boomerang";
				lines[3] = "to get rid of";
				lines[4] = "them!";
				// Enemy tutorials also pass a title, a cel image to animate and a number, all
				// handed to TutorialDialog.
				setDialog(new TutorialDialog(lines, "Rats", getImage("enemy_4_left.png", 4, 1), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_BAT:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "Beware of bats!";
				lines[1] = "They can attack us";
				lines[2] = "from above.";
				setDialog(new TutorialDialog(lines, "Bats", getImage("enemy_2.png", 4, 1), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_BOUNCE:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[5];
				lines[0] = "These blocks make";
				lines[1] = "us bounce. Hold";
				lines[2] = "down the up button";
				lines[3] = "to gain extra";
				lines[4] = "jump height!";
				setDialog(new TutorialDialog(lines, "Bouncers", getImage("tut_bounce_block.png", 10, 1), 5));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_SWITCH:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "Stand on switches";
				lines[1] = "to activate";
				lines[2] = "immobile lifts!";
				setDialog(new TutorialDialog(lines, "Switches", getImage("tut_switch.png", 9, 2), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_SKIPPER:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "We need to hit a";
				lines[1] = "Skipper twice to";
				lines[2] = "eliminate it!";
				setDialog(new TutorialDialog(lines, "Skippers", getImage("tut_skipper.png", 4, 1), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_BOMB_RESPAWN:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[4];
				lines[0] = "Bombs respawn at";
				lines[1] = "their original";
				lines[2] = "positions after";
				lines[3] = "being used!";
				setDialog(new TutorialDialog(lines));
				mShouldShowTutorial = null;
				// Saved when shown, so the respawn hint appears only once across all rooms.
				saveBoolean("tut_bomb", true);
			}
			break;
		case TUT_FIRE:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "Remember that fire";
				lines[1] = "hurts!";
				lines[2] = "";
				setDialog(new TutorialDialog(lines, "Fire", getImage("tut_fire.png", 2, 1), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_POT:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "Be careful! Pots";
				lines[1] = "continuously spawn";
				lines[2] = "enemies.";
				setDialog(new TutorialDialog(lines, "Pots", getImage("tut_pot.png", 1, 1), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_FIREHOG:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "These spikey foes";
				lines[1] = "spit fire if they";
				lines[2] = "spot us!";
				setDialog(new TutorialDialog(lines, "Flame Hogs", getImage("tut_firehog.png", 4, 1), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_IRONFACE:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[4];
				lines[0] = "They can't hurt";
				lines[1] = "us. But the fire";
				lines[2] = "balls they shoot";
				lines[3] = "cetainly can!";
				setDialog(new TutorialDialog(lines, "Iron Faces", getImage("tut_ironface.png", 10, 1), 15));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_REDEYE:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[5];
				lines[0] = "Watch out for the";
				lines[1] = "green fire balls";
				lines[2] = "that these enemies";
				lines[3] = "shoot at the mere";
				lines[4] = "sight of us!";
				setDialog(new TutorialDialog(lines, "Red Eyes", getImage("tut_redeye.png", 4, 1), 15));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_INVISIBLE:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[4];
				lines[0] = "Hit these switches";
				lines[1] = "to make certain";
				lines[2] = "blocks visible or";
				lines[3] = "invisible!";
				setDialog(new TutorialDialog(lines, "Block Switches", getImage("tut_invisible.png", 12, 2), 10));
				mShouldShowTutorial = null;
			}
			break;
		case TUT_SKULL:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[4];
				lines[0] = "To eliminate a";
				lines[1] = "fire spewing Skull";
				lines[2] = "we need to hit it";
				lines[3] = "three times!";
				setDialog(new TutorialDialog(lines, "Skulls", getImage("tut_skull.png", 4, 1), 10));
				mShouldShowTutorial = null;
			}
			break;
		// A three-part exchange, 50 ticks apart. The destination offsets alternate 16, -24, 16,
		// and only the first and third dialogs play the speaking sound.
		case TUT_DEATH_1:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[3];
				lines[0] = "You fool!";
				lines[1] = "  I am Death! You";
				lines[2] = "can not defeat me!";
				TutorialDialog d = new TutorialDialog(lines);
				d.setDestinationOffset(16);
				d.setAppearSound(mDeathSpeakSound);
				setDialog(d);
				mShouldShowTutorial = Tutorial.TUT_DEATH_2;
				mTutorialTimer = 50;
			}
			break;
		case TUT_DEATH_2:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[4];
				lines[0] = "You're just a fat";
				lines[1] = "skull chained to a";
				lines[2] = "wall! I'll slap";
				lines[3] = "you silly!";
				TutorialDialog d = new TutorialDialog(lines);
				d.setDestinationOffset(-24);
				setDialog(d);
				mShouldShowTutorial = Tutorial.TUT_DEATH_3;
				mTutorialTimer = 50;
			}
			break;
		case TUT_DEATH_3:
			if (--mTutorialTimer <= 0) {
				String[] lines = new String[4];
				lines[0] = "How DARE you, dumb";
				lines[1] = "leprechaun! Your";
				lines[2] = "soul belongs to me";
				lines[3] = "now! Come at me!";
				TutorialDialog d = new TutorialDialog(lines);
				d.setDestinationOffset(16);
				d.setAppearSound(mDeathSpeakSound);
				setDialog(d);
				mShouldShowTutorial = null;
			}
			break;
		}
	}

	private void addFlyingText(double x, double y, String text) {
		// A ring buffer of 16: a new text overwrites whatever is in the next slot, whether or not
		// that text is still showing.
		mFlyingTexts[mFlyingTextCounter] = new FlyingText(mSmallFont, x, y, text);
		mFlyingTextCounter = (mFlyingTextCounter + 1) % mFlyingTexts.length;
	}

	private void addFlyingText(double x, double y, int value) {
		mFlyingTexts[mFlyingTextCounter] = new FlyingText(mSmallFont, x, y, value);
		mFlyingTextCounter = (mFlyingTextCounter + 1) % mFlyingTexts.length;
	}

	private boolean updateFlyingTexts() {
		// Texts whose update returns false are dropped. The result is true if any slot was
		// occupied when this pass began.
		boolean anyActive = false;
		for (int i = 0; i < mFlyingTexts.length; ++i) {
			if (mFlyingTexts[i] != null) {
				if (!mFlyingTexts[i].update())
					mFlyingTexts[i] = null;
				anyActive = true;
			}
		}
		return anyActive;
	}

	private void drawFlyingTexts(Graphics g) {
		for (int i = 0; i < mFlyingTexts.length; ++i) {
			if (mFlyingTexts[i] != null)
				mFlyingTexts[i].draw(g);
		}
	}

	/**
	 * Finds an enemy that can carry b. It must overlap b, have its top no more than 4 pixels above
	 * b's bottom, and have a delta Y smaller than currentDY. Example: with b's bottom at 100, an
	 * enemy top at 97 passes and one at 95 does not. Returns the first match in slot order, or
	 * null.
	 */
	Enemy checkForCarrier(Bounds b, double currentDY) {
		for (int i = 0; i < mEnemies.length; ++i) {
			if (mEnemies[i] != null
					&& mEnemies[i].canCarry()
					&& mEnemies[i].getBounds().intersects(b)
					&& mEnemies[i].getBounds().top() >= b.bottom() - 4
					&& currentDY > mEnemies[i].getDeltaY())
				return mEnemies[i];
		}
		return null;
	}

	void addExplosion(double x, double y, boolean small) {
		// Explosion and smoke animations play once and are placed in world coordinates, truncated
		// to whole pixels.
		if (small)
			addAnimation(new Animation(mSmallExplosionAnimImage, (int)x, (int)y, 5, true));
		else
			addAnimation(new Animation(mExplosionAnimImage, (int)x, (int)y, 5, true));
	}

	void addSmoke(double x, double y, boolean small) {
		if (small)
			addAnimation(new Animation(mSmallSmokeAnimImage, (int)x, (int)y, 5, true));
		else
			addAnimation(new Animation(mSmokeAnimImage, (int)x, (int)y, 5, true));
	}

	void addBounceBlockAnim(int tileX, int tileY) {
		// Drawn 2 pixels up and left of the tile's corner.
		addAnimation(new Animation(mBounceBlockAnimImage,
				tileX * mTilemap.getCelWidth() - 2, tileY * mTilemap.getCelHeight() - 2, 5));
	}

	boolean addBomb(int originTileX, int originTileY, double x, double y) {
		// The bomb counts as live only when a free enemy slot took it. When the array is full this
		// returns false and nothing changes.
		boolean added = addEnemy(new Bomb(this, originTileX, originTileY, x, y));
		if (added)
			++mLiveBombs;
		return added;
	}

	int liveBombs() {
		// Includes the bomb being carried, so a held bomb also counts as live.
		return mLiveBombs + ((mPlayer != null && mPlayer.carries() == Item.Type.BOMB) ? 1 : 0);
	}

	void bombExplodeAt(double x, double y) {
		// The blast covers the 3 by 3 tiles around the tile that contains the point.
		final int tileX = mTilemap.toTileX(x), tileY = mTilemap.toTileY(y);
		addAnimation(new Animation(mBombExplosionAnimImage, (int)x, (int)y, 5, true));
		playSoundAtX(mExplosionSound, (int)mTilemap.toScreenX(x));
		for (int iy = tileY-1; iy <= tileY+1; ++iy) {
			for (int ix = tileX-1; ix <= tileX+1; ++ix) {
				int cel = mTilemap.getCel(ix, iy);
				// Only cels 149 and 151 are destroyed. Each gets a small explosion pushed outward
				// from the centre by 8 plus a random amount per tile step, delayed by a random
				// multiple of 10 ticks.
				if (cel == 149 || cel == 151) {
					Animation anim = new Animation(
							mSmallExplosionAnimImage,
							tileX * mTilemap.getCelWidth() + mTilemap.getCelWidth() / 2 + (ix - tileX) * (8 + randomInt(8)),
							tileY * mTilemap.getCelHeight() + mTilemap.getCelHeight() / 2 + (iy - tileY) * (8 + randomInt(8)),
							5, true);
					anim.setPause((1+randomInt(3)) * 10);
					removeTile(ix, iy, true, true, false);
					addAnimation(anim);
				} else if ((cel == 155) || (cel == 156)) {
					setInvisibleBlocks(!mInvisibleBlocks, true, true, ix);
				}
			}
		}
		for (Enemy e : mEnemies) {
			if (e == null)
				continue;
			final double dx = e.getBounds().centerX() - x, dy = e.getBounds().centerY() - y;
			// Enemies inside a 64 by 64 box around the blast get a unit direction pointing away
			// from it. Those whose hitByBomb returns false are removed with that push. An enemy
			// exactly at the centre gets no direction.
			if (Math.abs(dx) < 32 && Math.abs(dy) < 32) {
				double dirX = 0.0, dirY = 0.0;
				final double distance = Math.sqrt(dx*dx + dy*dy);
				if (distance > 0.0) {
					dirX = 1.0 / distance * dx;
					dirY = 1.0 / distance * dy;
				}
				if (!e.hitByBomb(dirX, dirY))
					removeEnemy(e, dirX, dirY);
			}
		}
		if (mPlayer != null) {
			final Bounds b = mPlayer.getBounds();
			final double dx = b.centerX() - x, dy = b.centerY() -y;
			// A player less than 32 pixels away horizontally and 24 vertically is hurt and knocked
			// sideways and up. Within 40 by 36 the player is only pushed. Example: dx -20 and dy
			// 10 hurt and knock the player left; dx 35 only pushes the player right.
			if (Math.abs(dx) < 32 && Math.abs(dy) < 24)
				mPlayer.hit(dx < 0 ? -1.25 : 1.25, -1.25);
			else if (Math.abs(dx) < 40 && Math.abs(dy) < 36)
				mPlayer.push(dx < 0 ? -1.0 : 1.0, -1.0);
		}
		// Balances the increment made in addBomb.
		--mLiveBombs;
		// The first explosion seen queues the respawn hint. Its 50-tick timer also holds enemies
		// and input until the hint shows.
		if (!mDidSeeBombRespawnTutorial) {
			mDidSeeBombRespawnTutorial = true;
			mTutorialTimer = 50;
			mShouldShowTutorial = Tutorial.TUT_BOMB_RESPAWN;
		}
	}

	boolean jumpButtonPressed() {
		// Lets other code check whether jump is still held.
		return mJumpButton.isPressed();
	}

	private void updatePlayer() {
		if (mPlayer == null)
			return;
		// With a key, the door opens and its last cel is painted into the background, so it stays
		// open after the animation ends, and the player is walked to the door's centre. Without a
		// key, the locked-door hint is shown once and saved.
		if (mExitClosed) {
			if (mExitBounds.intersects(mPlayer.getBounds())) {
				if (mKeys > 0) {
					mExitClosed = false;
					mExitAnimation = new Animation(mExitAnimImage, (int)mExitBounds.mX + 8, (int)mExitBounds.mY, 10);
					sBackgroundGraphics.drawImageCel(mExitAnimImage, (int)mExitBounds.mX + 8, (int)mExitBounds.mY, 3);
					mPlayer.forceWalkToExit(mExitBounds.centerX());
				} else {
					if (!mDidSeeExitTutorial) {
						mDidSeeExitTutorial = true;
						saveBoolean("tut_exit", true);
						String[] lines = new String[3];
						lines[0] = "The exit door is";
						lines[1] = "locked. Find the";
						lines[2] = "key to unlock it!";
						setDialog(new TutorialDialog(lines));
					}
				}
			}
		}
		// Attaches the player to a carrying enemy it lands on. The two must overlap, the enemy's
		// top must be less than 4 pixels above the player's bottom, and the player's delta Y must
		// exceed the enemy's. This is skipped while the player is already carried or has no
		// stamina.
		if (mPlayer.getStamina() > 0 && mPlayer.getCarrier() == null) {
			for (Enemy enemy : mEnemies) {
				if (enemy == null)
					continue;
				if (enemy.canCarry()
						&& enemy.getBounds().intersects(mPlayer.getBounds())
						&& mPlayer.getDeltaY() > enemy.getDeltaY()
						&& enemy.getBounds().top() > mPlayer.getBounds().bottom() - 4) {
					enemy.carryBegan(mPlayer);
					mPlayer.setCarrier(enemy);
				}
			}			
		}
		// Player.update returns false once the player is finished in this room; the else branch
		// tells death from leaving.
		if (mPlayer.update()) {
			// Input is read only while the player has stamina and no tutorial countdown runs;
			// otherwise the player stops walking.
			if (mPlayer.getStamina() > 0 && !waitingForTutorial()) {
				if (mLeftButton.isPressed())
					mPlayer.walkLeft();
				else if (mRightButton.isPressed())
					mPlayer.walkRight();
				else
					mPlayer.dontWalk();
			} else
				mPlayer.dontWalk();
			// The camera follows the player when shouldFocusCamera holds and no enemy pan is
			// running.
			if (mPlayer.shouldFocusCamera() && mFocusEnemy == null)
				cameraFocusPlayer();
			// Horizontal distance feeds the trigger of the jump-and-attack tutorial.
			mMoveDistance += Math.abs(mPlayer.getDeltaX());
		} else {
			if (mPlayer.isDead()) {
				// The game continues with zero lives left; only dropping below zero ends it.
				// Example: with 0 lives the player dies, mLives becomes -1, and the saved progress
				// resets to 3 lives and zero score and coins.
				--mLives;
				if (mLives >= 0) {
					saveInteger("lives", mLives);
					setDialog(new Transition(LIFE_LOST_MESSAGE, mTilemap.getCameraX(), false));
				} else {
					clearCheckPoint();
					saveInteger("lives", 3);
					saveInteger("score", 0);
					saveInteger("coins", 0);
					setDialog(new Transition(GAME_OVER_MESSAGE, mTilemap.getCameraX(), false));
				}
			} else if (mLevel == 23) {
				String[] lines = new String[5];
				lines[0] = "That was nothing!";
				lines[1] = "And now our trip";
				lines[2] = "through this";
				lines[3] = "castle is finally";
				lines[4] = "over ...";
				TutorialDialog d = new TutorialDialog(lines);
				d.setCloseMessage(GAME_COMPLETED_MESSAGE_1);
				setDialog(d);
			} else
				setDialog(new Transition(LEVEL_COMPLETED_MESSAGE, mTilemap.getCameraX(), false));
		}
	}

	void lifeLost() {
		stopMusic();
		playSound(mLifeLostSound);
	}

	void playerExitDance() {
		stopMusic();
		playMusic("music/room_complete.ogg", false);
	}

	private void cameraFocusPlayer() {
		// Aims 24 pixels above the player's feet, but the vertical move follows rules. The camera
		// moves down to the target at once, climbs at most 1 pixel per call, and during a rise it
		// holds still unless it sits below the height of the last ground. Example: after landing
		// on a ledge 32 pixels higher, the camera rises over 32 ticks.
		int focusY = (int)mPlayer.getBounds().bottom() - 24;
		int altFocusY = (int)mPlayer.lastGroundY() - 24;
		final int currentY = mTilemap.getCameraCenterY();
		if (mPlayer.isOnGround()) {
			if (currentY > focusY)
				focusY = currentY - 1;
		} else {
			if (mPlayer.getDeltaY() > 0.0) {
				if (currentY >= focusY)
					focusY = currentY;
			} else if (currentY > altFocusY)
				focusY = currentY - 1;
			else
				focusY = currentY;
		}
		mTilemap.centerCamera((int)mPlayer.centerX(), focusY);
	}

	boolean itemCollected(Item item) {
		// Returns true when the item should disappear. It returns false to leave the item in
		// place: for a bomb the player cannot carry, or a heart that incStamina refuses. An item
		// with an id of zero or more is recorded first for checkpoint restore.
		if (item.getId() >= 0)
			mCollectedItems.addLast(item.getId());
		if (item.getType() == Item.Type.BOMB) {
			if (!mDidSeeBombTutorial) {
				mDidSeeBombTutorial = true;
				String[] lines = new String[4];
				lines[0] = "Use bombs to blow";
				lines[1] = "up fragile blocks!";
				lines[2] = "Throw them with";
				lines[3] = "the action button!";
				setDialog(new TutorialDialog(lines));
			}
			if (mPlayer.carry(Item.Type.BOMB)) {
				playSoundAtX(mBombSound, (int)item.getBounds().centerX());
				return true;
			}
			return false;
		}
		switch (item.getType()) {
		case KEY:
			++mKeys;
			playSoundAtX(mKeySound, (int)item.getBounds().centerX());
			if (mShowKeyTutorial) {
				String[] lines = new String[3];
				lines[0] = "We found the key!";
				lines[1] = "It opens the door";
				lines[2] = "to the next room.";
				setDialog(new TutorialDialog(lines));
			}
			break;
		case COIN:
			++mCoins;
			// Every 25th coin becomes a life. Example: 24 coins plus one makes 25, the count drops
			// back to 0, and a 1UP text shows instead of +1.
			if (mCoins >= 25) {
				mCoins -= 25;
				++mLives;
				playSoundAtX(mExtraLifeSound, (int)item.getBounds().centerX());
				addFlyingText(item.getBounds().centerX(), item.getBounds().centerY(), "1UP");
				if (!mDidSeeExtraLifeTutorial) {
					mDidSeeExtraLifeTutorial = true;
					saveBoolean("tut_1up", true);
					String[] lines = new String[3];
					lines[0] = "We collected 25";
					lines[1] = "coins and earned";
					lines[2] = "an extra life!";
					setDialog(new TutorialDialog(lines));
				}
			} else {
				addFlyingText(item.getBounds().centerX(), item.getBounds().centerY(), "+1");
				playSoundAtX(mCoinSound, (int)item.getBounds().centerX());
				if (!mDidSeeCoinTutorial) {
					mDidSeeCoinTutorial = true;
					saveBoolean("tut_coin", true);
					String[] lines = new String[5];
					lines[0] = "We picked up a";
					lines[1] = "magic coin! If we";
					lines[2] = "collect 25 of them";
					lines[3] = "we're granted an";
					lines[4] = "extra life!";
					setDialog(new TutorialDialog(lines));
				}
			}
			++mCoinsPicked;
			break;
		case HEART:
			if (!mDidSeeHeartTutorial) {
				mDidSeeHeartTutorial = true;
				saveBoolean("tut_heart", true);
				String[] lines = new String[4];
				lines[0] = "When we're low on";
				lines[1] = "health, we can";
				lines[2] = "recover by picking";
				lines[3] = "up hearts!";
				setDialog(new TutorialDialog(lines));
			}
			if (!mPlayer.incStamina())
				return false;
			playSoundAtX(mHeartSound, (int)mTilemap.toScreenX(mPlayer.centerX()));
			break;
		case CHECKPOINT:
			// The checkpoint is stored at the star's tile, so a restored player is placed there.
			createCheckPoint(mTilemap.toTileX(item.getBounds().centerX()),
					mTilemap.toTileY(item.getBounds().centerY()));
			addFlyingText(mPlayer.getBounds().centerX(), mPlayer.getBounds().top(), "CHECKPOINT");
			playSoundAtX(mCheckPointSound, (int)mTilemap.toScreenX(mPlayer.centerX()));
			if (!mDidSeeCheckpointTutorial) {
				mDidSeeCheckpointTutorial = true;
				saveBoolean("tut_cp", true);
				String[] lines = new String[5];
				lines[0] = "This is a";
				lines[1] = "checkpoint star!";
				lines[2] = "If we lose a life";
				lines[3] = "we can continue";
				lines[4] = "from this spot.";
				setDialog(new TutorialDialog(lines));
			}
			break;
		case GREEN_JEWEL:
		case RED_JEWEL:
		case YELLOW_JEWEL:
			// Each jewel colour is worth the same 100 points.
			mScore += 100;
			addFlyingText(item.getBounds().centerX(), item.getBounds().centerY(), 100);
			++mJewelsPicked;
			playSoundAtX(mJewelSound, (int)item.getBounds().centerX());
			break;
		}
		return true;
	}

	void createCheckPoint(int tileX, int tileY) {
		// The lists are copied, so changes after this point do not reach the snapshot. Lives and
		// level are not part of it.
		sCheckPoint = new CheckPoint();
		sCheckPoint.mTileX = tileX;
		sCheckPoint.mTileY = tileY;
		sCheckPoint.mKeys = mKeys;
		sCheckPoint.mCoins = mCoins;
		sCheckPoint.mScore = mScore;
		sCheckPoint.mJewelsPicked = mJewelsPicked;
		sCheckPoint.mCoinsPicked = mCoinsPicked;
		sCheckPoint.mEnemiesDefeated = mEnemiesDefeated;
		sCheckPoint.mInvisibleBlocks = mInvisibleBlocks;
		sCheckPoint.mEliminatedEnemies = new LinkedList<Integer>(mEliminatedEnemies);
		sCheckPoint.mCollectedItems = new LinkedList<Integer>(mCollectedItems);
		sCheckPoint.mRemovedBricks = new LinkedList<Integer>(mRemovedBricks);
	}

	void activateEnemy(Enemy enemy, boolean changeCamera) {
		// Pans the camera to a dormant enemy before activating it (see update). Without a pan, the
		// enemy is activated at once.
		if (changeCamera) {
			mFocusEnemy = enemy;
			mEnemyFocusTimer = 300;
			mStoredFocusX = mTilemap.getCameraX();
			mStoredFocusY = mTilemap.getCameraY();
			mEnemyFocusX = (int)mFocusEnemy.getBounds().centerX();
			mEnemyFocusY = (int)mFocusEnemy.getBounds().centerY() + 16;
			// Centres on the enemy only to read back the camera position the tilemap actually
			// chose, then puts the camera back. The pan later ends exactly at that position.
			mTilemap.centerCamera(mEnemyFocusX, mEnemyFocusY);
			mEnemyFocusX = mTilemap.getCameraX();
			mEnemyFocusY = mTilemap.getCameraY();
			mTilemap.setCamera(mStoredFocusX, mStoredFocusY);
			mEnemyFocusParam = 0.0;
			final double diffX = mEnemyFocusX - mStoredFocusX, diffY = mEnemyFocusY - mStoredFocusY;
			// Speed is the inverse of the pan distance, about one pixel per tick, clamped between
			// 0.0075 and 0.02. Example: 100 pixels gives 0.01, a 100-tick pan; 20 pixels would
			// give 0.05 and is cut to 0.02, a 50-tick pan. A zero distance gives infinity, which
			// is also cut to 0.02.
			mEnemyFocusSpeed = 1.0 / Math.sqrt(diffX * diffX + diffY * diffY);
			mEnemyFocusSpeed = Math.max(mEnemyFocusSpeed, 0.0075);
			mEnemyFocusSpeed = Math.min(mEnemyFocusSpeed, 0.02);
			// Recorded as eliminated so that restoreCheckPoint, finding this enemy inactive in the
			// rebuilt room, activates it instead of removing it.
			mEliminatedEnemies.addLast(enemy.getId());
		} else {
			enemy.setActive(true);
		}
	}

	private void updateEnemies() {
		for (Enemy e : mEnemies) {
			if (e == null)
				continue;
			// An enemy whose update returns false is removed without a push.
			if (!e.update(mPlayer))
				removeEnemy(e, 0.0, 0.0);
		}
	}

	private void removeAllEnemies() {
		for (Enemy e : mEnemies)
			if (e != null)
				removeEnemy(e, 0.0, 0.0);
	}

	private void removeEnemy(Enemy e, double pushX, double pushY) {
		// Removal runs in this order: record the id, show an explosion if asked, drop the enemy's
		// item, then break connections both ways before freeing the slot.
		if (e.getId() >= 0)
			mEliminatedEnemies.addLast(e.getId());
		if (e.shouldExplode())
			addAnimation(new Animation(mExplosionAnimImage, (int)e.getBounds().centerX(), (int)e.getBounds().centerY(), 5, true));
		// Only enemies with a drop type count as defeated. The item flies up with the given
		// horizontal push; keys get a disappear time of 0 and everything else 1000.
		if (e.getItemDropType() != null) {
			++mEnemiesDefeated;
			addItem(new Item(this, e.getItemDropType(), e.itemDropX(), e.itemDropY(), pushX, -1.5),
					e.getItemDropType() == Item.Type.KEY ? 0 : 1000);
		}
		// The partner is told first so it can react, then both sides of the link are cleared. The
		// loop also clears any other enemy still pointing at the removed one.
		if (e.getConnectedEnemy() != null) {
			e.getConnectedEnemy().connectedEnemyRemoved(e);
			e.setConnectedEnemy(null);
		}
		for (int i = 0; i < mEnemies.length; ++i) {
			if (mEnemies[i] != null) {
				if (mEnemies[i].getConnectedEnemy() == e)
					mEnemies[i].setConnectedEnemy(null);
				if (mEnemies[i] == e)
					mEnemies[i] = null;
			}
		}
	}

	void addItem(Item item, int disappearTime) {
		// Fills the first null slot, so mItems does not keep growing as items come and go.
		item.setTimeLeft(disappearTime);
		for (int i = 0; i < mItems.size(); ++i) {
			if (mItems.get(i) == null) {
				mItems.set(i, item);
				return;
			}
		}
		mItems.add(item);
	}

	private void addItem(Item item) {
		addItem(item, 0);
	}

	private void updateItems() {
		for (int i = 0; i < mItems.size(); ++i) {
			Item item = mItems.get(i);
			if (item == null)
				continue;
			// Expired or collected items leave a bling animation. Their slot becomes null instead
			// of being removed, so indices do not shift during this loop.
			if (!item.update(mPlayer)) {
				addAnimation(new Animation(mItemBlingAnimImage,
						(int)item.getBounds().centerX(), (int)item.getBounds().centerY(), 10, true));
				mItems.set(i, null);
			}
		}
	}

	private void updateAnimations() {
		for (int i = 0; i < mAnimations.length; ++i) {
			if (mAnimations[i] != null)
				if (!mAnimations[i].update())
					mAnimations[i] = null;
		}
	}

	void addAnimation(Animation anim) {
		// When all 64 slots are busy, the animation is silently dropped.
		for (int i = 0; i < mAnimations.length; ++i) {
			if (mAnimations[i] == null) {
				mAnimations[i] = anim;
				return;
			}
		}
	}

	// Input

	@Override
	public void buttonPressed(int id) {
		// Jump and attack are ignored during tutorial countdowns and once stamina is gone; the
		// freeze toggle works regardless.
		if (!waitingForTutorial() && mPlayer != null && mPlayer.getStamina() > 0) {
			if (id == JUMP_BUTTON)
				mPlayer.jump();
			else if (id == ATTACK_BUTTON)
				mPlayer.attack();
		}
		if (id == FREEZE_BUTTON)
			mFrozen = !mFrozen;
	}

	@Override
	public void buttonDepressed(int id) {
		// Releasing jump while the player has stamina cuts the jump short.
		if (mPlayer != null && mPlayer.getStamina() > 0 && id == JUMP_BUTTON)
			mPlayer.abortJump();
	}

	@Override
	public void backButtonPressed() {
		// The pause menu is offered only while the player is in the PLAYING state.
		if (mPlayer.getState() == Player.State.PLAYING)
			setDialog(new IngameMenu(this));
	}

	// Dialog return values

	@Override
	public void dialogClosed(int returnValue) {
		switch (returnValue) {
		// Quitting drops the checkpoint, then shows the interstitial ad screen if an ad is ready,
		// otherwise the main menu.
		case QUIT_MESSAGE:
			clearCheckPoint();
			if (interstitialAdReady()) {
				setScreen(new InterstitialAdScreen(InterstitialAdScreen.Destination.MAIN_MENU));
			} else {
				setScreen(new MainMenuScreen(false));
			}
			break;
		// Fades out first; the transition then returns QUIT_MESSAGE.
		case FADE_OUT_AND_QUIT_MESSAGE:
			stopMusic();
			setDialog(new Transition(QUIT_MESSAGE, mTilemap.getCameraX(), false));
			break;
		case LEVEL_COMPLETED_MESSAGE:
			// Level 0's intro flags are saved only here, so leaving the first room unfinished
			// replays its intro.
			if (mLevel == 0) {
				saveBoolean("tut_intro", true);
				saveBoolean("tut_move", true);
			}
			// Progress is saved before moving on. The room-complete screen gets this room's counts
			// with the level totals; mLevel == 23 marks the last room.
			saveInteger("level", mLevel + 1);
			saveInteger("coins", mCoins);
			saveInteger("score", mScore);
			saveInteger("lives", mLives);
			clearCheckPoint();
			setScreen(new RoomCompleteScreen(
					(mLevel == 23),
					mScore,
					mEnemiesDefeated, mLevelEnemies,
					mJewelsPicked, mLevelJewels,
					mCoinsPicked, mLevelCoins));
			break;
		// A lost life leaves the static checkpoint in place, and any GameScreen built afterwards
		// restores it in its constructor.
		case LIFE_LOST_MESSAGE:
			setScreen(new GetReadyScreen(true));
			break;
		case GAME_OVER_MESSAGE:
			setScreen(new GameOverScreen(mScore));
			break;
		// The ending is a chain: the thanks dialog closes with GAME_COMPLETED_MESSAGE_2, which
		// runs the normal level-completed transition.
		case GAME_COMPLETED_MESSAGE_1:
			String[] lines = new String[4];
			lines[0] = "Thanks for helping";
			lines[1] = "me out! I could";
			lines[2] = "never have made it";
			lines[3] = "without you!";
			TutorialDialog d = new TutorialDialog(lines);
			d.setCloseMessage(GAME_COMPLETED_MESSAGE_2);
			d.setPause(50);
			setDialog(d);
			break;
		case GAME_COMPLETED_MESSAGE_2:
			setDialog(new Transition(LEVEL_COMPLETED_MESSAGE, mTilemap.getCameraX(), false));
			break;
		}
	}

	// Draw

	@Override
	public void draw(Graphics g) {
		// Draws a normal frame unless an enemy pan is in its last 50 ticks, which are drawn black.
		if (mFocusEnemy == null || mEnemyFocusTimer >= 50) {
			// World objects are drawn in layers under the camera transform. First come the
			// background, exit door, intro, the under-layers of player, boomerang and enemies, and
			// both item layers. Next comes the tilemap, then the over-layers, animations and
			// flying texts.
			mTilemap.transform(g);
			if (sBackgroundGraphics != null)
				g.drawGraphics(sBackgroundGraphics, 0, 0);
			if (mExitAnimation != null)
				mExitAnimation.draw(g);
			if (mIntroStep != null) {
				g.drawImageCel(mIntroDoorImage, 40, 96, mIntroDoorFrame);
				if (mPlayerIntroAnimation != null)
					mPlayerIntroAnimation.draw(g);
				if (mIntroStep == IntroStep.PLAYER_WALKS || mIntroStep == IntroStep.THIRD_WAIT) {
					mPlayer.draw(g, true);
					mPlayer.draw(g, false);
				}
			}
			// true draws the layer under the tilemap and false the layer over it. A dying player's
			// under-layer is moved above the tiles further down.
			if (mIntroStep == null && mPlayer.getState() != Player.State.DYING)
				mPlayer.draw(g, true);
			if (mBoomerang != null)
				mBoomerang.draw(g, true);
			for (Enemy e : mEnemies)
				if (e != null)
					e.draw(g, true);
			for (int i = 0; i < mItems.size(); ++i) {
				Item item = mItems.get(i);
				if (item != null)
					item.draw(g, true);
			}
			for (int i = 0; i < mItems.size(); ++i) {
				Item item = mItems.get(i);
				if (item != null)
					item.draw(g, false);
			}
			mTilemap.restoreTransform(g);
			// Tilemap.draw is called without the world transform, which is applied again
			// afterwards for the layers on top.
			mTilemap.draw(g);
			mTilemap.transform(g);
			for (Enemy e : mEnemies)
				if (e != null)
					e.draw(g, false);
			if (mBoomerang != null)
				mBoomerang.draw(g, false);
			if (mIntroStep == null) {
				if (mPlayer.getState() == Player.State.DYING)
					mPlayer.draw(g, true);
				mPlayer.draw(g, false);
			}
			for (Animation anim : mAnimations)
				if (anim != null)
					anim.draw(g);
			drawFlyingTexts(g);
			mTilemap.restoreTransform(g);
			// Controls
			g.drawImageCel(mControllerImage, mLeftButton.getX() + 8, mLeftButton.getY() + 8 + 4 + mLeftButtonsDrawOffset, mLeftButton.isPressed() ? 4 : 0);
			g.drawImageCel(mControllerImage, mRightButton.getX() + 8, mRightButton.getY() + 8 + 4 + mLeftButtonsDrawOffset, mRightButton.isPressed() ? 5 : 1);
			g.drawImageCel(mControllerImage, mJumpButton.getX() + 8, mJumpButton.getY() + 8 + 4, mJumpButton.isPressed() ? 6 : 2);
			g.drawImageCel(mControllerImage, mAttackButton.getX() + 8, mAttackButton.getY() + 8 + 4, mAttackButton.isPressed() ? 7 : 3);
			// Info
			for (int i = 0; i < 3; ++i) {
				if (mPlayer != null && mPlayer.getStamina() > i)
					g.drawImageCel(mStaminaIconImage, i*16, 0, 1);
				else
					g.drawImageCel(mStaminaIconImage, i*16, 0, 0);
			}
			g.drawImage(mCoinIconImage, getWidth() - 53, 2);
			g.write(mSpriteFont, "x ", getWidth() - 36, 4, -1);
			g.write(mSpriteFont, mCoins, 2);
			if (mKeys > 0)
				g.drawImage(mKeyIconImage, getWidth() - 13, 19);
			g.write(mSpriteFont, mScoreDisplay, getWidth()/2, 4, 6, 0);
			if (mBoss != null) {
				final int stamina = mBoss.getBaseStamina();
				final int emptyStamina = stamina - mBoss.getStamina();
				// The boss bar runs down from y 24 in 8-pixel steps, and as many slots as the boss
				// has lost use cel 1. Example: base 5 and current 3 give cel 1 for the top two
				// slots and cel 0 for the other three.
				for (int i = 0; i < stamina; ++i) {
					if (i >= emptyStamina) {
						g.drawImageCel(mBossStaminaImage, 2, i * 8 + 24, 0);
					} else {
						g.drawImageCel(mBossStaminaImage, 2, i * 8 + 24, 1);
					}
				}
			}
		} else {
			g.setColor(0, 0, 0);
			g.fill();
		}
	}

	// Map loading

	void setInvisibleBlocks(boolean invisible, boolean animate, boolean resetTimer, int tileX) {
		// Switches the hidden blocks on or off. resetTimer clears the debounce. With animate set,
		// a call within 50 ticks of the last animated one returns early; otherwise a sound plays
		// at the column tileX.
		if (resetTimer)
			mInvisibilityChangeTimer = 0;
		if (animate) {
			if (mInvisibilityChangeTimer > 0)
				return;
			mInvisibilityChangeTimer = 50;
			if (invisible)
				playSoundAtX(mMakeInvisibleSound,
						mTilemap.toScreenX(tileX * mTilemap.getCelWidth() + mTilemap.getCelWidth() / 2));
			else
				playSoundAtX(mMakeVisibleSound,
						mTilemap.toScreenX(tileX * mTilemap.getCelWidth() + mTilemap.getCelWidth() / 2));
		}
		mInvisibleBlocks = invisible;
		// Hiding turns switch cel 155 into 156, and block cel 154 into background code 11 with the
		// tilemap cel cleared; showing reverses both. Animations play only for tiles where
		// tileVisible holds.
		if (mInvisibleBlocks) { // Make blocks invisible
			// Reposition swiched blocks
			for (int y = 0; y < mTilemap.getRows(); ++y) {
				for (int x = 0; x < mTilemap.getCols(); ++x) {
					if (mBackgroundTiles[x][y] == 155) {
						mBackgroundTiles[x][y] = 156;
						mTilemap.setCel(x, y, 156);
						if (animate && mTilemap.tileVisible(x, y)) {
							addAnimation(new Animation(mSwitchTurnInvisibleAnimImage, x * 16, y * 16, 5, false));
						}
					} else if (mBackgroundTiles[x][y] == 154) {
						mBackgroundTiles[x][y] = 11;
						mTilemap.setCel(x, y, -1);
						if (animate && mTilemap.tileVisible(x, y)) {
							addAnimation(new Animation(mBlockTurnInvisibleAnimImage, x * 16, y * 16, 5, false));
						}
					}
				}
			}
			// Repaint background
			final Image im = mTilemap.getImage();
			// Repaints only interior tiles whose look can change. These are tiles now holding the
			// switched code, and cels below 19 that have such a tile to the left, above or
			// above-left, since celShadow reads those three neighbours.
			for (int y = 1; y < mTilemap.getRows() - 1; ++y) {
				for (int x = 1; x < mTilemap.getCols() - 1; ++x) {
					if (mBackgroundTiles[x][y] != 11) {
						if (mBackgroundTiles[x][y] >= 19)
							continue;
						if (mBackgroundTiles[x-1][y] != 11 && mBackgroundTiles[x][y-1] != 11 && mBackgroundTiles[x-1][y-1] != 11)
							continue;
					}
					sBackgroundGraphics.drawImageCel(im, x * 16, y * 16, celShadow(x, y));
				}
			}
		} else { // Make blocks visible
			// Reposition switched blocks
			for (int y = 0; y < mTilemap.getRows(); ++y) {
				for (int x = 0; x < mTilemap.getCols(); ++x) {
					if (mBackgroundTiles[x][y] == 156) {
						mBackgroundTiles[x][y] = 155;
						mTilemap.setCel(x, y, 155);
						if (animate && mTilemap.tileVisible(x, y)) {
							addAnimation(new Animation(mSwitchTurnVisibleAnimImage, x * 16, y * 16, 5, false));
						}
					} else if (mBackgroundTiles[x][y] == 11) {
						mBackgroundTiles[x][y] = 154;
						mTilemap.setCel(x, y, 154);
						if (animate && mTilemap.tileVisible(x, y)) {
							addAnimation(new Animation(mBlockTurnVisibleAnimImage, x * 16, y * 16, 5, false));
						}
					}
				}
			}
			// Repaint background
			final Image im = mTilemap.getImage();
			for (int y = 1; y < mTilemap.getRows() - 1; ++y) {
				for (int x = 1; x < mTilemap.getCols() - 1; ++x) {
					if (mBackgroundTiles[x][y] != 154) {
						if (mBackgroundTiles[x][y] >= 19)
							continue;
						if (mBackgroundTiles[x-1][y] != 154 && mBackgroundTiles[x][y-1] != 154 && mBackgroundTiles[x-1][y-1] != 154)
							continue;
					}
					sBackgroundGraphics.drawImageCel(im, x * 16, y * 16, celShadow(x, y));
				}
			}
			// Blocks that just appeared may overlap the player, so the player's bounds are moved
			// out of them.
			fixPositionHack(mPlayer.getBounds());
		}
	}

	void fixPositionHack(Bounds b) {
		// When b overlaps unsafe tiles, four candidate positions are built by snapping one edge to
		// the cel grid: left, right, up and down. Each candidate steps up to four more cels until
		// safe. The smallest move wins, with ties going to the earlier direction; if none is
		// found, b stays put and a warning is logged.
		if (!mTilemap.safeRect(b.mX, b.mY, b.mWidth, b.mHeight)) {
			double min;
			int attempts;
			Direction dir = Direction.NONE;
			// Try to correct X, left
			double leftX = mTilemap.getCelWidth() * ((int)b.right() / mTilemap.getCelWidth()) - b.mWidth;
			attempts = 0;
			// Five positions are tried in total. The loop stops with attempts at 5 only if the
			// position after the fourth step is still unsafe.
			while (!mTilemap.safeRect(leftX, b.mY, b.mWidth, b.mHeight) && ++attempts < 5)
				leftX -= mTilemap.getCelWidth();
			if (attempts < 5) {
				min = Math.abs(leftX - b.mX);
				dir = Direction.LEFT;
			} else
				min = Double.MAX_VALUE;
			// Try to correct X, right
			double rightX = mTilemap.getCelWidth() * ((int)b.left() / mTilemap.getCelWidth() + 1);
			attempts = 0;
			while (!mTilemap.safeRect(rightX, b.mY, b.mWidth, b.mHeight) && ++attempts < 5)
				rightX += mTilemap.getCelWidth();
			if (attempts < 5 && Math.abs(rightX - b.mX) < min) {
				min = Math.abs(rightX - b.mX);
				dir = Direction.RIGHT;
			}
			// Try to correct Y, up
			double upY = mTilemap.getCelHeight() * ((int)b.bottom() / mTilemap.getCelHeight()) - b.mHeight;
			attempts = 0;
			while (!mTilemap.safeRect(b.mX, upY, b.mWidth, b.mHeight) && ++attempts < 5)
				upY -= mTilemap.getCelHeight();
			if (attempts < 5 && Math.abs(upY - b.mY) < min) {
				min = Math.abs(upY - b.mY);
				dir = Direction.UP;
			}
			// Try to correct Y, down
			double downY = mTilemap.getCelHeight() * ((int)b.top() / mTilemap.getCelHeight() + 1);
			attempts = 0;
			while (!mTilemap.safeRect(b.mX, downY, b.mWidth, b.mHeight) && ++attempts < 5)
				downY += mTilemap.getCelHeight();
			// Down is checked last, so min need not be updated here.
			if (attempts < 5 && Math.abs(downY - b.mY) < min)
				dir = Direction.DOWN;
			// Correct (and allow potential failure)
			switch (dir) {
			case LEFT:
				b.mX = leftX;
				break;
			case RIGHT:
				b.mX = rightX;
				break;
			case UP:
				b.mY = upY;
				break;
			case DOWN:
				b.mY = downY;
				break;
			default:
				Log.w("LEPRECHAUN", "Position correction failed!");
			}
		}
	}

	private void loadMap(String filename) {
		// Loads the room in stages. Obstacle flags are set per tileset cel, all cels are copied
		// with shadows, and the whole map is rendered once into the background surface. The
		// tilemap is then stripped to its collision and overlay cels before enemies and items are
		// created.
		mTilemap = new Tilemap(filename);
		mBackgroundTiles = new int[mTilemap.getCols()][mTilemap.getRows()];
		mExitClosed = true;
		for (int i = 0; i < mTilemap.getImage().getRows() * mTilemap.getImage().getCols(); ++i) {
			// Tileset cels 133 to 151 and 154 to 156 block movement, and 228 to 246 are also
			// marked with setObstacleOnlyDown. The loop that follows widens the solid range to 133
			// through 170.
			if (i >= 133 && i < 152 || (i >= 154 && i <= 156)) { // Walls
				mTilemap.setObstacle(i, true);
			} else if (i >= 228 && i < 247) { // One-way walls
				mTilemap.setObstacle(i, true);
				mTilemap.setObstacleOnlyDown(i, true);
			} else
				mTilemap.setObstacle(i, false);
		}
		for (int i = 133; i < 171; ++i) {
			mTilemap.setObstacle(i, true);
		}
		for (int y = 0; y < mTilemap.getRows(); ++y) {
			for (int x = 0; x < mTilemap.getCols(); ++x) {
				// Row-major order ensures the left, upper and upper-left neighbours are already
				// copied when buildCelShadow reads them.
				mBackgroundTiles[x][y] = mTilemap.getCel(x, y);
				buildCelShadow(x, y);
			}
		}
		sBackgroundGraphics.setColor(0, 0, 0);
		sBackgroundGraphics.fill();
		// The view is widened to the whole map for this one render, then reset to the screen size.
		mTilemap.setView(0, 0, mTilemap.getWidth(), mTilemap.getHeight());
		mTilemap.draw(sBackgroundGraphics);
		mTilemap.setView(0, 0, getWidth(), getHeight());
		mTilemap.setCameraPadding(0, 0, 32, 24);
		for (int y = 0; y < mTilemap.getRows(); ++y) {
			int groundY = (y+1) * mTilemap.getCelHeight();
			for (int x = 0; x < mTilemap.getCols(); ++x) {
				int cel = mTilemap.getCel(x, y);
				int halfCelX = mTilemap.getCelWidth() * x + mTilemap.getCelWidth() / 2;
				// After the render, cels 152 and 153 become 228 and 229, inside the range set with
				// setObstacleOnlyDown. Every cel outside 133 to 170 is cleared, since it already
				// lives in the background surface.
				if (cel == 152 || cel == 153)
					mTilemap.setCel(x, y, cel + 76);
				else if (cel < 133 || cel >= 171)
					mTilemap.setCel(x, y, -1);
				// Flag B 1 marks the player start, standing on the tile's bottom edge; a
				// background cel 13 there makes the player face left.
				if (mTilemap.getFlagB(x, y) == 1) { // Player start
					mPlayer = new Player(this, halfCelX, groundY);
					if (mBackgroundTiles[x][y] == 13)
						mPlayer.setDirection(Direction.LEFT);
					else
						mPlayer.setDirection(Direction.RIGHT);
				}
				// Cel 18 marks the exit; its bounds start one tile left and one tile up.
				if (cel == 18) { // Exit bounds
					mExitTileX = x - 1;
					mExitTileY = y - 1;
					mExitBounds = new Bounds(mExitTileX * mTilemap.getCelWidth(),
							mExitTileY * mTilemap.getCelHeight(), 32, 32);
				}
			}
		}
		initEnemies();
		initItems();
		// The map's flag A at tile (0, 0) chooses the start state, where 0 hides the switchable
		// blocks. This runs after the player exists, because showing the blocks moves the player
		// out of any block.
		setInvisibleBlocks(mTilemap.getFlagA(0, 0) == 0, false, true, 0);
	}

	int celShadow(int x, int y) {
		// Returns the shadowed cel for a background tile. Only cels below 19 change, by an offset
		// chosen from whether the left, upper and upper-left neighbours darken. Example: cel 5
		// with a darkening left neighbour, a clear upper one and a darkening upper-left one gives
		// 43. Tiles outside the map return -1.
		if (x < 0 || x >= mTilemap.getCols() || y < 0 || y >= mTilemap.getRows())
			return -1;
		int cel = mBackgroundTiles[x][y];
		if (cel < 19) {
			// Check surroundings
			if (darkeningTile(x-1, y)) {
				if (darkeningTile(x, y-1))
					return cel + 19;
				else if (darkeningTile(x-1, y-1))
					return cel + 38;
				else
					return cel + 76;
			} else {
				if (darkeningTile(x, y-1)) {
					if (darkeningTile(x-1, y-1))
						return cel + 57;
					else {
						if (halfDarkeningTile(x-1, y))
							return cel + 19;
						else
							return cel + 95;
					}
				} else {
					if (halfDarkeningTile(x-1, y)) {
						if (darkeningTile(x-1, y-1))
							return cel + 38;
						else
							return cel + 76;
					} else {
						if (darkeningTile(x-1, y-1))
							return cel + 114;
					}
				}
			}
		}
		return cel;
	}

	void buildCelShadow(int x, int y) {
		// Uses the same decision table as celShadow but writes the result into the tilemap.
		// removeTile repeats the table inline, so all three must change together.
		if (x < 0 || x >= mTilemap.getCols() || y < 0 || y >= mTilemap.getRows())
			return;
		int cel = mBackgroundTiles[x][y];
		if (cel < 19) {
			// Check surroundings
			if (darkeningTile(x-1, y)) {
				if (darkeningTile(x, y-1)) {
					mTilemap.setCel(x, y, cel + 19);
				} else {
					if (darkeningTile(x-1, y-1))
						mTilemap.setCel(x, y, cel + 38);
					else
						mTilemap.setCel(x, y, cel + 76);
				}
			} else {
				if (darkeningTile(x, y-1)) {
					if (darkeningTile(x-1, y-1)) {
						mTilemap.setCel(x, y, cel + 57);
					} else {
						if (halfDarkeningTile(x-1, y))
							mTilemap.setCel(x, y, cel + 19);
						else
							mTilemap.setCel(x, y, cel + 95);
					}
				} else {
					if (halfDarkeningTile(x-1, y)) {
						if (darkeningTile(x-1, y-1))
							mTilemap.setCel(x, y, cel + 38);
						else
							mTilemap.setCel(x, y, cel + 76);
					} else {
						if (darkeningTile(x-1, y-1))
							mTilemap.setCel(x, y, cel + 114);
					}
				}
			}
		}
	}

	private void restoreCheckPoint() {
		// Runs in the constructor after loadMap, on a room freshly built from the map.
		mKeys = sCheckPoint.mKeys;
		mCoins = sCheckPoint.mCoins;
		mScore = sCheckPoint.mScore;
		mJewelsPicked = sCheckPoint.mJewelsPicked;
		mCoinsPicked = sCheckPoint.mCoinsPicked;
		mEnemiesDefeated = sCheckPoint.mEnemiesDefeated;
		setInvisibleBlocks(sCheckPoint.mInvisibleBlocks, false, true, 0);
		mEliminatedEnemies = new LinkedList<Integer>(sCheckPoint.mEliminatedEnemies);
		mCollectedItems = new LinkedList<Integer>(sCheckPoint.mCollectedItems);
		mRemovedBricks = new LinkedList<Integer>(sCheckPoint.mRemovedBricks);
		// Each id recorded as eliminated is handled one of two ways. If the rebuilt enemy starts
		// active, it is removed. If it starts inactive, as linked lifts do, it is activated and
		// its partner is deactivated.
		for (Integer enemyId : sCheckPoint.mEliminatedEnemies) {
			for (int i = 0; i < mEnemies.length; ++i) {
				if (mEnemies[i] != null && mEnemies[i].getId() == enemyId) {
					if (mEnemies[i].isActive())
						mEnemies[i] = null;
					else {
						mEnemies[i].setActive(true);
						if (mEnemies[i].getConnectedEnemy() != null)
							mEnemies[i].getConnectedEnemy().setActive(false);
					}
				}
			}
		}
		for (Integer itemId : sCheckPoint.mCollectedItems) {
			for (int i = 0; i < mItems.size(); ++i) {
				Item item = mItems.get(i);
				if (item != null && item.getId() == itemId)
					mItems.set(i, null);
			}
		}
		// Each brick index decodes back to a tile. Example: with 40 columns, 83 gives tile (3, 2).
		// removeTile appends to mRemovedBricks, so the loop walks the snapshot's own list, which
		// that append does not touch.
		for (Integer tileIndex : sCheckPoint.mRemovedBricks) {
			removeTile(tileIndex % mTilemap.getCols(), tileIndex / mTilemap.getCols(), false, false, false);
		}
		// The player is placed last, at the checkpoint star's tile.
		mPlayer.setTilePosition(sCheckPoint.mTileX, sCheckPoint.mTileY);
	}

	void removeTile(int tileX, int tileY, boolean explode, boolean spawnItem, boolean playBrickSound) {
		final int xx = mTilemap.getCelWidth() * tileX + mTilemap.getCelWidth() / 2;
		final int yy = mTilemap.getCelHeight() * tileY + mTilemap.getCelHeight() / 2;
		// Recorded first, so a checkpoint taken later replays this removal.
		mRemovedBricks.addLast(tileY * mTilemap.getCols() + tileX);
		// The brick sound plays only for tile 151 and only when playBrickSound is set.
		if (playBrickSound && mTilemap.getCel(tileX, tileY) == 151)
			playSoundAtX(mBrickSound, mTilemap.toScreenX(xx));
		if (explode)
			addAnimation(new Animation(mSmokeAnimImage, xx, yy, 5, true));
		// The tile's flag A picks an item to drop: keys get a disappear time of 0 and the other
		// kinds 1000.
		if (spawnItem) {
			switch (mTilemap.getFlagA(tileX, tileY)) {
			case 2:
				addItem(new Item(this, Item.Type.KEY, xx, yy, 0.0, -0.5));
				break;
			case 3:
				addItem(new Item(this, Item.Type.BOMB, xx, yy, 0.0, -0.5), 1000);
				break;
			case 4:
				addItem(new Item(this, Item.Type.HEART, xx, yy, 0.0, -0.5), 1000);
				break;
			case 10:
				addItem(new Item(this, Item.Type.COIN, xx, yy, 0.0, -0.5), 1000);
				break;
			case 11:
				addItem(new Item(this, Item.Type.GREEN_JEWEL, xx, yy, 0.0, -0.5), 1000);
				break;
			case 12:
				addItem(new Item(this, Item.Type.RED_JEWEL, xx, yy, 0.0, -0.5), 1000);
				break;
			case 13:
				addItem(new Item(this, Item.Type.YELLOW_JEWEL, xx, yy, 0.0, -0.5), 1000);
				break;
			}
		}
		mTilemap.clearCel(tileX, tileY);
		// Update adjacent cels
		mBackgroundTiles[tileX][tileY] = 0;
		for (int y = tileY; y < tileY+2; ++y) {
			for (int x = tileX; x < tileX+2; ++x) {
				int cel = mBackgroundTiles[x][y];
				if (cel < 19) {
					// Check surroundings
					if (darkeningTile(x-1, y)) {
						if (darkeningTile(x, y-1))
							cel = cel + 19;
						else if (darkeningTile(x-1, y-1))
							cel = cel + 38;
						else
							cel = cel + 76;
					} else {
						if (darkeningTile(x, y-1)) {
							if (darkeningTile(x-1, y-1))
								cel = cel + 57;
							else {
								if (halfDarkeningTile(x-1, y))
									cel = cel + 19;
								else
									cel = cel + 95;
							}
						} else {
							if (halfDarkeningTile(x-1, y)) {
								if (darkeningTile(x-1, y-1))
									cel = cel + 38;
								else
									cel = cel + 76;
							} else {
								if (darkeningTile(x-1, y-1))
									cel = cel + 114;
							}
						}
					}
				}
				// Draws straight into the shared background surface, using 16-pixel cels.
				sBackgroundGraphics.drawImageCel(mTilemap.getImage(), x * 16, y * 16, cel);
			}
		}
	}

	private boolean darkeningTile(int x, int y) {
		// True outside the map and for negative cels, cels 133 to 151 and cels 154 to 156; other
		// cels cast no shadow.
		if (x < 0 || x >= mTilemap.getCols() || y < 0 || y >= mTilemap.getRows())
			return true;
		int cel = mBackgroundTiles[x][y];
		if (cel >= 0 && (cel < 133
				|| cel >= 152)
				&& !(cel >= 154 && cel <= 156))
			return false;
		return true;
	}

	private boolean halfDarkeningTile(int x, int y) {
		// Cels 152 and 153, and tiles outside the map, count as half-darkening.
		if (x < 0 || x >= mTilemap.getCols() || y < 0 || y >= mTilemap.getRows())
			return true;
		int cel = mBackgroundTiles[x][y];
		return cel == 152 || cel == 153;
	}

	private void initEnemies() {
		// Retrieve the maximum number of enemies
		int maxEnemies = 1;
		// The first pass sizes mEnemies: one base slot, one per cel 147 or 148, and for each tile
		// with flag B of 20 or more one slot per iteration plus extra slots for some flag values.
		// Example: cel 148 with flag B 41 adds 1 + 2 = 3. The spare slots are what addEnemy fills
		// later.
		for (int y = 0; y < mTilemap.getRows(); ++y) {
			for (int x = 0; x < mTilemap.getCols(); ++x) {
				int iterations = 1;
				int flagB = mTilemap.getFlagB(x, y);
				int cel = mTilemap.getCel(x, y);
				// Get iterations
				if (cel == 148) {
					++maxEnemies;
					iterations = 2;
				} else if (cel == 147) {
					++maxEnemies;
					iterations = 1;
				}
				if (flagB < 20)
					continue;
				// Now what type of enemy?
				for (int j = 0; j < iterations; ++j) {
					++maxEnemies;
					switch (flagB) {
					case 51:
					case 52:
						maxEnemies += 2;
						break;
					case 53:
					case 54:
						++maxEnemies;
						break;
					case 43:
						++maxEnemies;
						break;
					case 55:
						++maxEnemies;
						break;
					case 46:
						maxEnemies += 3;
						break;
					case 71:
						maxEnemies += 8;
						break;
					case 72:
						maxEnemies += 12;
						break;
					case 73:
						maxEnemies += 12;
						break;
					}
				}
			}
		}
		mEnemies = new Enemy[maxEnemies];
		// Iterate and create
		int currentEnemy = maxEnemies - 1; // Iterate "upwards" ...
		// In the second pass, enemies with ids fill slots from 0 upward, while spawners and
		// spitters, which get no id, fill slots from the end downward.
		int enemyId = 0;
		for (int y = 0; y < mTilemap.getRows(); ++y) {
			int groundY = (y + 1) * mTilemap.getCelHeight();
			for (int x = 0; x < mTilemap.getCols(); ++x) {
				final int xx = mTilemap.getCelWidth() * x + mTilemap.getCelWidth() / 2;
				final int yy = mTilemap.getCelHeight() * y + mTilemap.getCelHeight() / 2;
				int cel = mTilemap.getCel(x, y);
				// A flag A of 100 or more on the tile below links this enemy to a partner; linked
				// lifts start inactive.
				boolean linked = mTilemap.getFlagA(x, y + 1) >= 100;
				Enemy enemy = null;
				boolean enemySupportsItems = true;
				switch (mTilemap.getFlagB(x, y)) {
				// Lifts and wreckers
				case 20:
					enemy = new SpinningLift(this, x, y, mTilemap.getFlagA(x, y), true);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 21:
					enemy = new SpinningLift(this, x, y, mTilemap.getFlagA(x, y), false);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 22:
					enemy = new PendularLift(this, x, y, mTilemap.getFlagA(x, y));
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 23:
					enemy = new HorizontalLift(this, x, y, true, Direction.LEFT);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 24:
					enemy = new HorizontalLift(this, x, y, true, Direction.RIGHT);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 25:
					enemy = new HorizontalLift(this, x, y, false, Direction.LEFT);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 26:
					enemy = new HorizontalLift(this, x, y, false, Direction.RIGHT);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 27:
					enemy = new VerticalLift(this, x, y, true, Direction.UP);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 28:
					enemy = new VerticalLift(this, x, y, true, Direction.DOWN);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 29:
					enemy = new VerticalLift(this, x, y, false, Direction.UP);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 30:
					enemy = new VerticalLift(this, x, y, false, Direction.DOWN);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 31:
					enemy = new FallingLift(this, x, y);
					if (linked)
						enemy.setActive(false);
					enemySupportsItems = false;
					break;
				case 32:
					enemy = new LiftSwitch(this, x, y);
					enemySupportsItems = false;
					break;
				case 40:
					enemy = new PendularWrecker(this, x, y, mTilemap.getFlagA(x, y));
					enemySupportsItems = false;
					break;
				case 41:
					// Flags 41, 44, 46 and 55 with cel 148, and 42, 53 and 54 with cel 147, make a
					// spawner. Otherwise each makes a single enemy that counts toward the level
					// total.
					if (cel == 148) {
						mEnemies[currentEnemy--] = new BottomSpawner(this, x, y, BottomSpawner.Type.RUNNER);
						enemy = null;
					} else {
						enemy = new Runner(this, xx, groundY);
						++mLevelEnemies;
					}
					break;
				case 42:
					if (cel == 147) {
						mEnemies[currentEnemy--] = new TopSpawner(this, x, y, TopSpawner.Type.BAT);
						enemy = null;
					} else {
						// A flag A of 20 places the bat 8 pixels lower.
						enemy = new Bat(this, xx, yy + (mTilemap.getFlagA(x, y) == 20 ? 8 : 0));
						++mLevelEnemies;
					}
					break;
				case 43:
					enemy = new TopSpitter(this, x, y);
					enemySupportsItems = false;
					break;
				case 44:
					if (cel == 148) {
						mEnemies[currentEnemy--] = new BottomSpawner(this, x, y, BottomSpawner.Type.RAT);
						enemy = null;
					} else {
						enemy = new Rat(this, xx, groundY);
						++mLevelEnemies;
					}
					break;
				case 45:
					enemy = new Crusher(this, x, y, mTilemap.getFlagA(x, y));
					enemySupportsItems = false;
					break;
				case 46:
					if (cel == 148) {
						mEnemies[currentEnemy--] = new BottomSpawner(this, x, y, BottomSpawner.Type.FIREHOG);
						enemy = null;
					} else {
						enemy = new FireHog(this, xx, groundY);
						++mLevelEnemies;
					}
					break;
				case 47:
					enemy = new Spikes(this, x, y, Direction.UP, mTilemap.getFlagA(x, y));
					enemySupportsItems = false;
					break;
				case 48:
					enemy = new Spikes(this, x, y, Direction.DOWN, mTilemap.getFlagA(x, y));
					enemySupportsItems = false;
					break;
				case 49:
					enemy = new Spikes(this, x, y, Direction.RIGHT, mTilemap.getFlagA(x, y));
					enemySupportsItems = false;
					break;
				case 50:
					enemy = new Spikes(this, x, y, Direction.LEFT, mTilemap.getFlagA(x, y));
					enemySupportsItems = false;
					break;
				// Enemies
				case 51:
					mEnemies[currentEnemy--] = new Spitter(this, x, y, Direction.RIGHT);
					enemy = null;
					break;
				case 52:
					mEnemies[currentEnemy--] = new Spitter(this, x, y, Direction.LEFT);
					enemy = null;
					break;
				case 53:
					if (cel == 147) {
						TopSpawner t = new TopSpawner(this, x, y, TopSpawner.Type.HORIZONTAL_EYE);
						if (mTilemap.getFlagA(x, y) == 20)
							t.setSpawnClose(true);
						mEnemies[currentEnemy--] = t;
						enemy = null;
					} else {
						if (mTilemap.getFlagA(x, y) == 20)
							enemy = new HorizontalEye(this, xx, yy + 8, 8.0);
						else
							enemy = new HorizontalEye(this, xx, yy);
						++mLevelEnemies;
					}
					break;
				case 54:
					if (cel == 147) {
						mEnemies[currentEnemy--] = new TopSpawner(this, x, y, TopSpawner.Type.VERTICAL_EYE);
						enemy = null;
					} else {
						enemy = new VerticalEye(this, xx, yy);
						++mLevelEnemies;
					}
					break;
				case 55:
					if (cel == 148) {
						mEnemies[currentEnemy--] = new BottomSpawner(this, x, y, BottomSpawner.Type.JUMPING_SKULL);
						enemy = null;
					} else {
						enemy = new JumpingSkull(this, xx, groundY);
						++mLevelEnemies;
					}
					break;
				// Bosses
				case 70:
					// Each boss adds 5 jewels and 5 coins to the level totals, on top of any drop
					// it carries.
					enemy = mBoss = new BigBat(this, x, y);
					mLevelJewels += 5;
					mLevelCoins += 5;
					++mLevelEnemies;
					break;
				case 71:
					enemy = mBoss = new BigFireHog(this, xx, groundY);
					mLevelJewels += 5;
					mLevelCoins += 5;
					++mLevelEnemies;
					break;
				case 72:
					enemy = mBoss = new BigEye(this, xx, yy);
					mLevelJewels += 5;
					mLevelCoins += 5;
					++mLevelEnemies;
					break;
				case 73:
					enemy = mBoss = new BigSkull(this, xx, yy);
					mLevelJewels += 5;
					mLevelCoins += 5;
					++mLevelEnemies;
					break;
				}
				if (enemy != null) {
					// Flag A picks the drop. Any other value gives a random jewel and counts one
					// toward the level's jewel total.
					if (enemySupportsItems) {
						switch (mTilemap.getFlagA(x, y)) {
						case 2:
							enemy.setItemDropType(Item.Type.KEY);
							break;
						case 3:
							enemy.setItemDropType(Item.Type.BOMB);
							break;
						case 4:
							enemy.setItemDropType(Item.Type.HEART);
							break;
						case 10:
							enemy.setItemDropType(Item.Type.COIN);
							++mLevelCoins;
							break;
						case 11:
							enemy.setItemDropType(Item.Type.GREEN_JEWEL);
							++mLevelJewels;
							break;
						case 12:
							enemy.setItemDropType(Item.Type.RED_JEWEL);
							++mLevelJewels;
							break;
						case 13:
							enemy.setItemDropType(Item.Type.YELLOW_JEWEL);
							++mLevelJewels;
							break;
						default:
							++mLevelJewels;
							switch (Screen.randomInt(3)) {
							case 0:
								enemy.setItemDropType(Item.Type.GREEN_JEWEL);
								break;
							case 1:
								enemy.setItemDropType(Item.Type.RED_JEWEL);
								break;
							case 2:
								enemy.setItemDropType(Item.Type.YELLOW_JEWEL);
								break;
							}
						}
					}
					// Ids match slot indices in this range, and they are what the checkpoint lists
					// record.
					enemy.setId(enemyId);
					mEnemies[enemyId++] = enemy;
				}
			}
		}
		// The third pass pairs linked enemies: each flag A of 100 or more connects the enemy above
		// it with the enemy above every other tile carrying the same value. Flags are zeroed as
		// they are used, so each group is handled once. With more than two members, the first
		// enemy keeps the last partner found.
		for (int y = 0; y < mTilemap.getRows(); ++y) {
			for (int x = 0; x < mTilemap.getCols(); ++x) {
				int flagA = mTilemap.getFlagA(x, y);
				if (flagA >= 100) {
					mTilemap.setFlagA(x, y, 0);
					Enemy enemy = getEnemyAtTile(x, y - 1);
					if (enemy != null) {
						for (int iy = 0; iy < mTilemap.getRows(); ++iy) {
							for (int ix = 0; ix < mTilemap.getCols(); ++ix) {
								if (mTilemap.getFlagA(ix, iy) == flagA) {
									mTilemap.setFlagA(ix, iy, 0);
									Enemy anotherEnemy = getEnemyAtTile(ix, iy - 1);
									if (anotherEnemy != null) {
										enemy.setConnectedEnemy(anotherEnemy);
										anotherEnemy.setConnectedEnemy(enemy);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private Enemy getEnemyAtTile(int x, int y) {
		for (Enemy enemy : mEnemies) {
			if (enemy == null)
				continue;
			// Matched on the tile the enemy was created from, not on its current position.
			if (enemy.getSourceTileX() == x && enemy.getSourceTileY() == y)
				return enemy;
		}
		return null;
	}

	private void initItems() {
		// The first pass sizes mItems: one per single-item flag (2 to 14) and five per cluster
		// flag (15 to 19), plus 10 spare capacity for later drops. Bricks with coin or jewel flags
		// add to the level totals here.
		int itemCount = 0;
		for (int y = 0; y < mTilemap.getRows(); ++y) {
			for (int x = 0; x < mTilemap.getCols(); ++x) {
				int cel = mTilemap.getCel(x, y);
				int flagB = mTilemap.getFlagB(x, y);
				if (flagB >= 2 && flagB < 15)
					++itemCount;
				else if (flagB >= 15 && flagB < 20)
					itemCount += 5;
				if (cel == 151 || cel == 149) {
					int flagA = mTilemap.getFlagA(x, y);
					if (flagA == 10)
						++mLevelCoins;
					else if (flagA >= 11 && flagA <= 13)
						++mLevelJewels;
				}
			}
		}
		mItems = new ArrayList<Item>(itemCount + 10);
		int currentId = 0;
		for (int y = 0; y < mTilemap.getRows(); ++y) {
			int groundY = (y + 1) * mTilemap.getCelHeight();
			int celY = (y)     * mTilemap.getCelHeight() + mTilemap.getCelHeight() / 2;
			for (int x = 0; x < mTilemap.getCols(); ++x) {
				int flagB = mTilemap.getFlagB(x, y);
				// Only flag B values from 2 to 19 produce items.
				if (flagB <= 1 || flagB >= 20)
					continue;
				int celX = mTilemap.getCelWidth() * x + mTilemap.getCelWidth() / 2;
				Item.Type type = null;
				switch (flagB) {
				case 2:
					type = Item.Type.KEY;
					break;
				case 3:
					type = Item.Type.BOMB;
					break;
				case 4:
					type = Item.Type.HEART;
					break;
				case 5:
					type = Item.Type.CHECKPOINT;
					break;
				case 10:
					type = Item.Type.COIN;
					++mLevelCoins;
					break;
				case 11:
					type = Item.Type.GREEN_JEWEL;
					++mLevelJewels;
					break;
				case 12:
					type = Item.Type.RED_JEWEL;
					++mLevelJewels;
					break;
				case 13:
					type = Item.Type.YELLOW_JEWEL;
					++mLevelJewels;
					break;
				case 15:
					type = Item.Type.COIN;
					mLevelCoins += 5;
					break;
				case 16:
					type = Item.Type.GREEN_JEWEL;
					mLevelJewels += 5;
					break;
				case 17:
					type = Item.Type.RED_JEWEL;
					mLevelJewels += 5;
					break;
				case 18:
					type = Item.Type.YELLOW_JEWEL;
					mLevelJewels += 5;
					break;
				}
				// Cluster flags make five items at the tile centre, with the fifth constructor
				// argument stepping by 72 per item; single items sit on the tile's bottom edge.
				// Bombs get no id and do not advance currentId.
				if (flagB >= 15) {
					for (int i = 0; i < 5; ++i) {
						Item item = new Item(this, type, celX, celY, i * 72, 16, true);
						item.setId(currentId);
						++currentId;
						mItems.add(item);
					}
				} else {
					Item item = new Item(this, type, celX, groundY);
					if (type != Item.Type.BOMB) {
						item.setId(currentId);
						++currentId;
					}
					mItems.add(item);
				}
			}
		}
	}

	boolean addEnemy(Enemy enemy) {
		// Takes the first free slot; returns false when the array is full.
		for (int i = 0; i < mEnemies.length; ++i) {
			if (mEnemies[i] == null) {
				mEnemies[i] = enemy;
				return true;
			}
		}
		return false;
	}

	boolean addBoomerang(Direction direction, double x, double y) {
		// Only one boomerang can be out at a time; false means a throw is still in flight.
		if (mBoomerang == null) {
			mBoomerang = new Boomerang(Boomerang.Type.NORMAL, this, x, y, direction);
			return true;
		}
		return false;
	}

	Boomerang getBoomerang() {
		return mBoomerang;
	}

	/* Helper method for gradually displaying points */
	int scoreTick(int current, int actual) {
		// Moves the displayed score toward the real one in steps of half each threshold, so it
		// never overshoots and never goes down. Example from 0 toward 1234: +250, +25, +5, then
		// +1, giving 281 after one call. If actual is below current, current comes back unchanged.
		if (actual - current >= 5_000_000)
			current += 2_500_000;
		if (actual - current >= 500_000)
			current += 250_000;
		if (actual - current >= 50_000)
			current += 25_000;
		if (actual - current >= 5_000)
			current += 2_500;
		if (actual - current >= 500)
			current += 250;
		if (actual - current >= 50)
			current += 25;
		if (actual - current >= 10)
			current += 5;
		return actual - current > 0 ? current + 1 : current;
	}

	// Nested types

	enum IntroStep {
		/**
		 * The level 0 opening, in order: wait, door opens, wait, player appears, player walks out,
		 * wait.
		 */
		FIRST_WAIT,
		DOOR_OPENS,
		SECOND_WAIT,
		PLAYER_APPEARS,
		PLAYER_WALKS,
		THIRD_WAIT
	}

	/**
	 * Progress snapshot taken by createCheckPoint and applied by restoreCheckPoint.
	 */
	private class CheckPoint {
		int mTileX, mTileY;
		int mJewelsPicked, mCoinsPicked, mEnemiesDefeated;
		int mKeys, mCoins, mScore;
		boolean mInvisibleBlocks;
		LinkedList<Integer> mRemovedBricks;
		LinkedList<Integer> mEliminatedEnemies;
		LinkedList<Integer> mCollectedItems;
	}
}
