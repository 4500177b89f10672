/*
 * Shows the end-of-room tally: enemies, jewels and coins count up one category after another, then
 * the bonus and the total score roll toward their targets. After that, a tap or the back button
 * fades out to the next screen. The constructor works out the bonus and saves the scores straight
 * away, so the saved values do not depend on the animation. update runs a three-state machine
 * through mState and mTransitionParam. draw reads the same display fields to slide the text in.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Animation;
import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

public class RoomCompleteScreen extends Screen
{
	/**
	 * Awarded once for each category with a nonzero total where every item was picked, so a room
	 * gives at most 3000.
	 */
	private static final int BONUS_POINTS = 1000;
	
	private boolean mGameCompleted;
	private int mScore, mEnemiesPicked, mEnemiesTotal, mJewelsPicked, mJewelsTotal, mCoinsPicked, mCoinsTotal;
	/**
	 * Values that scoreTick animates toward the real ones; mScoreDisplay starts at the incoming
	 * score and the others start at zero.
	 */
	private int mScoreDisplay, mEnemiesDisplay, mJewelsDisplay, mCoinsDisplay, mBonusDisplay;
	private int mBonusTotal;
	private boolean mDoneCounting;
	private int mBlinkTimer;
	private String mEnemiesText, mJewelsText, mCoinsText;
	private Image mHeadlineImage, mBlingImage, mStarImage;
	private BitmapFont mFont, mDarkFont;
	private SoundEffect mBonusSound;
	
	private int mHeadlineX, mHeadlineY;
	// 1 = fading in, 0 = idle, -1 = fading out
	private int mState;
	/**
	 * 1.0 means hidden and 0.0 means fully shown; each fade moves it by 0.01 per update, so a fade
	 * takes about 100 updates.
	 */
	private double mTransitionParam;
	
	private int mBlingTimer;
	private Animation mBlingAnimation;
	/**
	 * Updates left before the next count step: 50 before the first category and after each
	 * finished one, 10 between steps inside a category.
	 */
	private int mCountTimer;
	
	RoomCompleteScreen(boolean gameCompleted, int score, int enemiesPicked, int enemiesTotal, int jewelsPicked, int jewelsTotal, int coinsPicked, int coinsTotal)
	{
		if (timePlayed() > 300) loadInterstitialAd();
		
		mGameCompleted = gameCompleted;
		
		mScore = score;
		mScoreDisplay = mScore;
		mEnemiesPicked = enemiesPicked;
		mEnemiesTotal = enemiesTotal;
		mJewelsPicked = jewelsPicked;
		mJewelsTotal = jewelsTotal;
		mCoinsPicked = coinsPicked;
		mCoinsTotal = coinsTotal;
		
		// Clamping keeps the display's equality test with the total consistent with the
		// constructor's bonus test; without it, picked > total would count past the total and
		// never earn the star or the bonus.
		mEnemiesPicked = Math.min(mEnemiesPicked, mEnemiesTotal);
		mJewelsPicked = Math.min(mJewelsPicked, mJewelsTotal);
		mCoinsPicked = Math.min(mCoinsPicked, mCoinsTotal);
		
		// The display counts are still zero here, so each text starts as "0/total".
		mEnemiesText = mEnemiesDisplay + "/" + mEnemiesTotal;
		mJewelsText = mJewelsDisplay + "/" + mJewelsTotal;
		mCoinsText = mCoinsDisplay + "/" + mCoinsTotal;
		
		mHeadlineImage = getImage("room_complete.png", 1, 5);
		mBlingImage = getImage("bling_1.png", 13, 1);
		mStarImage = getImage("star_2.png");
		
		mFont = getBitmapFont("font8b");
		mDarkFont = getBitmapFont("font8b_dark");
		
		mBonusSound = getSoundEffect("sfx/jewel4.ogg");
		
		mHeadlineX = (getWidth() - mHeadlineImage.getCelWidth()) / 2;
		mHeadlineY = (getHeight() / 2 - mHeadlineImage.getCelHeight() - 48);
		// Snaps to a multiple of 8, for example 93 becomes 88; integer division truncates toward
		// zero.
		mHeadlineY = (mHeadlineY / 8) * 8;
		
		mState = 1;
		mTransitionParam = 1.0;
		
		mBlingTimer = 100;
		mBlingAnimation = null;
		
		mCountTimer = 50;
		
		// The same sum that update later builds into mBonusTotal, worked out early so it can be
		// saved. For example, 5/5 enemies, 3/3 jewels and 7/8 coins give 2000.
		int bonus = 0;
		
		if (mEnemiesTotal > 0 && mEnemiesPicked == mEnemiesTotal)
		{
			bonus += BONUS_POINTS;
		}
		
		if (mJewelsTotal > 0 && mJewelsPicked == mJewelsTotal)
		{
			bonus += BONUS_POINTS;
		}
		
		if (mCoinsTotal > 0 && mCoinsPicked == mCoinsTotal)
		{
			bonus += BONUS_POINTS;
		}
		
		// A completed game stores the best completion score and resets the run's saved progress;
		// otherwise the score with the bonus carries on into the next room.
		if (mGameCompleted)
		{
			saveMaxInteger("cmpscore", mScore + bonus);
			saveInteger("lives", 3);
			saveInteger("score", 0);
			saveInteger("level", 0);
			saveInteger("coins", 0);
			saveBoolean("tut_intro", false);
			saveBoolean("tut_death", false);
			saveBoolean("started", false);
		}
		else
		{
			saveInteger("score", mScore + bonus);
		}
		
		saveMaxInteger("highscore", mScore + bonus);
		
		submitGPGScore(mScore + bonus);
	}
	
	@Override
	public void update()
	{
		if (mState == 1)
		{
			mTransitionParam -= 0.01;
			
			if (mTransitionParam <= 0.0)
			{
				mTransitionParam = 0.0;
				mState = 0;
				
				// Input is enabled only once the fade-in finishes.
				setButtonsEnabled(true);
			}
		}
		else if (mState == -1)
		{
			mTransitionParam += 0.01;
			
			if (mTransitionParam >= 1.0)
			{
				mTransitionParam = 1.0;
				
				// While a ready interstitial is shown, this branch repeats on each update. The
				// screen switches on an update where no ad is ready or showing. The return also
				// skips the bling update.
				if (interstitialAdReady() && !mGameCompleted) showInterstitialAd();
				
				else if (!interstitialAdShowing())
				{	
					if (mGameCompleted)
					{
						setScreen(new GameCompleteScreen());
					}
					else
					{
						setScreen(new GetReadyScreen(false));
					}
				}
				
				return;
			}
		}
		else
		{
			if (!mDoneCounting)
			{
				mCountTimer--;
				
				if (mCountTimer <= 0)
				{
					// Categories count strictly in order, because each branch runs only after the
					// earlier display has reached its picked value. A total of zero never enters
					// its branch, so it earns no bonus, which matches the constructor.
					if (mEnemiesDisplay < mEnemiesPicked)
					{
						mEnemiesDisplay = scoreTick(mEnemiesDisplay, mEnemiesPicked);
						mEnemiesText = mEnemiesDisplay + "/" + mEnemiesTotal;
						
						if (mEnemiesDisplay == mEnemiesPicked)
						{
							mCountTimer = 50;
							
							if (mEnemiesDisplay == mEnemiesTotal)
							{
								mBonusTotal += BONUS_POINTS;
								playSound(mBonusSound);
							}
						}
						else mCountTimer = 10;
					}
					else if (mJewelsDisplay < mJewelsPicked)
					{
						mJewelsDisplay = scoreTick(mJewelsDisplay, mJewelsPicked);
						mJewelsText = mJewelsDisplay + "/" + mJewelsTotal;
						
						if (mJewelsDisplay == mJewelsPicked)
						{
							mCountTimer = 50;
							
							if (mJewelsDisplay == mJewelsTotal)
							{
								mBonusTotal += BONUS_POINTS;
								playSound(mBonusSound);
							}
						}
						else mCountTimer = 10;
					}
					else if (mCoinsDisplay < mCoinsPicked)
					{
						mCoinsDisplay = scoreTick(mCoinsDisplay, mCoinsPicked);
						mCoinsText = mCoinsDisplay + "/" + mCoinsTotal;
						
						if (mCoinsDisplay == mCoinsPicked)
						{
							mCountTimer = 50;
							
							if (mCoinsDisplay == mCoinsTotal)
							{
								mBonusTotal += BONUS_POINTS;
								playSound(mBonusSound);
							}
						}
						else mCountTimer = 10;
					}
					else
					{
						// The bonus joins mScore exactly once, because mDoneCounting stops this
						// block.
						mDoneCounting = true;
						mScore += mBonusTotal;
					}
				}
			}
			
			// The bonus display rolls on every idle update; the total starts rolling only after
			// the bonus display has caught up.
			mBonusDisplay = scoreTick(mBonusDisplay, mBonusTotal);
			
			if (mDoneCounting && mBonusDisplay == mBonusTotal)
			{
				mScoreDisplay = scoreTick(mScoreDisplay, mScore);
				
				if (mScoreDisplay == mScore)
				{
					// Cycles 0 to 99; draw shows the prompt when the value is 50 or more, giving a
					// blink with a period of 100 updates.
					mBlinkTimer = (mBlinkTimer + 1) % 100;
				}
			}
			
			mBlingTimer--;
			
			if (mBlingTimer <= 0)
			{
				// The next bling comes after 100, 150, 200 or 250 updates.
				mBlingTimer = (int)(Math.random() * 4.0) * 50 + 100;
				addBling();
			}
		}
		
		if (mBlingAnimation != null) mBlingAnimation.update();
	}
	
	private void addBling()
	{
		int x;
		int y;
		
		// Picks one of 13 fixed offsets relative to the headline. The single Animation is reused,
		// so only one bling shows at a time.
		switch (randomInt(13))
		{
		case 0: x = 9; y = 6; break;
		case 1: x = 19; y = 10; break;
		case 2: x = 29; y = 10; break;
		case 3: x = 37; y = 10; break;
		case 4: x = 54; y = 7; break;
		case 5: x = 65; y = 10; break;
		case 6: x = 73; y = 10; break;
		case 7: x = 87; y = 10; break;
		case 8: x = 95; y = 7; break;
		case 9: x = 101; y = 11; break;
		case 10: x = 111; y = 8; break;
		case 11: x = 118; y = 11; break;
		default: x = 127; y = 7;
		}
		
		if (mBlingAnimation == null)
		{
			mBlingAnimation = new Animation(mBlingImage, mHeadlineX + x, mHeadlineY + y, 8, true);
		}
		else
		{
			mBlingAnimation.setPosition(mHeadlineX + x, mHeadlineY + y, true);
			mBlingAnimation.reset();
		}
	}
	
	@Override
	public void draw(Graphics g)
	{
		// The doubled parameter, capped at 1, keeps the text fully off-screen while the parameter
		// is between 1.0 and 0.5, then slides it in. For example, width 320 at 0.25 gives 160,
		// rounded down to a multiple of 8.
		int slideX = (int)(Math.min(mTransitionParam * 2.0, 1.0) * getWidth()) / 8 * 8;
		
		g.setColor(0, 0, 0);
		g.fill();
		
		// The cel index shrinks with the transition and reaches cel 0 once the fade-in ends; for
		// example, 0.5 with 4 cels gives cel 2.
		g.drawImageCel(mHeadlineImage, mHeadlineX, mHeadlineY, (int)(mTransitionParam * mHeadlineImage.getCels()));
		
		if (mBlingAnimation != null) mBlingAnimation.draw(g);
		
		// The centre x is snapped to a multiple of 8 by /16*8, and the columns are placed 80
		// pixels to each side of it.
		int x1 = getWidth() / 16 * 8 - 80;
		int y = getHeight() / 16 * 8 - 40;
		
		g.write(mFont, "Enemies", x1 - slideX, y, -1);
		g.write(mFont, "Jewels", x1 - slideX, y + 16, -1);
		g.write(mFont, "Coins", x1 - slideX, y + 32, -1);
		g.write(mFont, "Bonus", x1 - slideX, y + 48, -1);
		g.write(mFont, "Total", x1 - slideX, y + 72, -1);
		
		x1 = getWidth() / 16 * 8 + 80;
		
		g.write(mFont, mEnemiesText, x1 + slideX, y, 1);
		g.write(mFont, mJewelsText, x1 + slideX, y + 16, 1);
		g.write(mFont, mCoinsText, x1 + slideX, y + 32, 1);
		g.write(mFont, mBonusDisplay, x1 + slideX, y + 48, 1);
		g.write(mFont, mScoreDisplay, x1 + slideX, y + 72, 1);
		
		// The star appears once the displayed count reaches a nonzero total, on the same update
		// that plays the bonus sound.
		if (mEnemiesTotal > 0 && mEnemiesDisplay == mEnemiesTotal)
		{
			g.drawImage(mStarImage, x1 + 2 + slideX, y - 1);
		}
		
		if (mJewelsTotal > 0 && mJewelsDisplay == mJewelsTotal)
		{
			g.drawImage(mStarImage, x1 + 2 + slideX, y + 16 - 1);
		}
		
		if (mCoinsTotal > 0 && mCoinsDisplay == mCoinsTotal)
		{
			g.drawImage(mStarImage, x1 + 2 + slideX, y + 32 - 1);
		}
		
		// The prompt uses the same condition that touchEnded and backButtonPressed check, plus the
		// second half of the blink cycle.
		if (mState == 0 && mDoneCounting && mScoreDisplay == mScore && mBlinkTimer >= 50)
		{
			g.write(mDarkFont, "Tap to continue!", getWidth() / 2, y + 104, 0);
		}
	}
	
	@Override
	public boolean touchBegan(int x, int y, int pointer)
	{
		// Every touch is consumed, even though only a touch that ends can act.
		return true;
	}
	
	@Override
	public boolean touchMoved(int x, int y, int pointer)
	{
		return true;
	}
	
	@Override
	public boolean touchEnded(int x, int y, int pointer)
	{
		// A tap before the counting and rolling finish is ignored.
		if (mState == 0 && mDoneCounting && mScoreDisplay == mScore)
		{
			mState = -1;
		}
		
		return true;
	}
	
	@Override
	public void backButtonPressed()
	{
		if (mState == 0 && mDoneCounting && mScoreDisplay == mScore)
		{
			mState = -1;
		}
	}
	
	// Moves v towards target, in bigger steps the further away it is.
	int scoreTick(int v, int target)
	{
		// Each threshold is applied at most once per call, and v never passes target. For example,
		// 0 toward 1234 goes to 250, then 275, then 280, then 281.
		if (target - v >= 5000000) v += 2500000;
		if (target - v >= 500000) v += 250000;
		if (target - v >= 50000) v += 25000;
		if (target - v >= 5000) v += 2500;
		if (target - v >= 500) v += 250;
		if (target - v >= 50) v += 25;
		if (target - v >= 10) v += 5;
		
		if (target - v > 0) v++;
		
		return v;
	}
}
