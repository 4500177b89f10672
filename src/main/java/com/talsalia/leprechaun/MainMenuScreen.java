package com.talsalia.leprechaun;

import android.util.Log;

import com.talsalia.engine.Animation;
import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Button;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

/**
 * Title menu. mState drives it: 1 slides the controls in while mTransitionParam falls from 1 to 0,
 * 0 is idle with buttons live, and -1 fades out while it rises back to 1 and then leaves the
 * screen according to mMessage.
 */
public class MainMenuScreen extends Screen {
	
	// code parameters
	private static final boolean DISPLAY_RATE_DIALOG = false;
	private static final boolean DISPLAY_SHARE_BUTTON = false;
	private static final boolean DISPLAY_MORE_GAMES = false;
	
	// dialog types
	private static final int QUIT_MESSAGE = 1;
	private static final int NEW_GAME_MESSAGE = 2;
	private static final int PLAY_MESSAGE = 3;
	private static final int RATE_MESSAGE = 4;
	private static final int EARN_COINS_MESSAGE = 5;
	private static final int SIGN_IN_TO_GPG_MESSAGE = 6;
	static final int CONSENT_GIVEN_MESSAGE = 7;
	static final int CONSENT_REVOKED_MESSAGE = 8;
	
	// button ids
	private static final int NEW_GAME_BUTTON = 1;
	private static final int CONTINUE_BUTTON = 2;
	private static final int HIGHSCORES_BUTTON = 3;
	private static final int MORE_GAMES_BUTTON = 4;
	private static final int QUIT_BUTTON = 5;
	private static final int COINS_BUTTON = 6;
	private static final int GPG_BUTTON = 7;
	private static final int SOUND_CHECKBOX = 8;
	private static final int MUSIC_CHECKBOX = 9;
	private static final int PRIVACY_POLICY_BUTTON = 10;
	private static final int SHARE_BUTTON = 11;
	
	// state
	private int mState;
	private double mTransitionParam;
	private int mMessage;
	
	private boolean mShouldShowConsentDialog;
	private boolean mShouldShowGameOverTutorial;
	private boolean mShouldShowRateDialog;
	
	// current stats
	private int mLives;
	private int mCoins;
	private int mLevel;
	private int mScore;
	
	private int mCoinsDisplay; // number of coins being displayed (will increase until it matches mCoins)
	private int mCoinsTimer;
	private boolean mShouldPlayCoinRewardSound;
	
	private boolean mSoundEnabled;
	private boolean mMusicEnabled;
	
	private boolean mShowStats;
	
	// graphics
	private Image mLogoImage;
	private Image mBlingImage;

	private Image mLivesIconImage;
	private Image mCoinIconImage;
	
	private Image mEarnFreeImage;
	
	private BitmapFont mFont;
	private BitmapFont mDarkFont;
	private BitmapFont mSpriteFont;
	private BitmapFont mSmallFont;

	private int mLogoX;
	private int mLogoY;

	// sound effects
	private SoundEffect mButtonSound;
	private SoundEffect mCheckboxSound;
	private SoundEffect mCoinSound;
	private SoundEffect mExtraLifeSound;
	
	// animation
	private Animation mBlingAnimation;
	private int mBlingTimer;
	
	// game services (e.g. Google play games)
	private Button mGPGSignInButton;
	private boolean mIsConnectedToGPG = false;
	private boolean mShouldShowLeaderboard = false;
	
	/**
	 * gameOver only decides whether the one-time game over tutorial may be queued for when the
	 * slide-in ends.
	 */
	MainMenuScreen(final boolean gameOver) {
		// Consent counts as missing until "consent" is stored as true, and ads are only requested
		// once it is.
		mShouldShowConsentDialog = !loadBoolean("consent");
		
		if (!mShouldShowConsentDialog) {
			// start loading rewarded ad
			loadRewardedAd();
			
			// only load interstitial after some play time
			if( timePlayed() > 5 * 60 ) {
				loadInterstitialAd();
			}
		}
		
		// check if past level 24 (meaning game has been beat)
		if( loadInteger("level") > 23 ) {
			// if so, reset and starting with 3 lives
			saveInteger("lives",3);
			saveInteger("score",0);
			saveInteger("level",0);
			saveInteger("coins",0);
			
			saveBoolean("tut_intro", false);
			saveBoolean("tut_death", false);
			saveBoolean("started", false);	
			
			mLives = 3;
			mCoins = 0;
			mLevel = 0;
		} else {
			// read data from stored variables
			mLives = loadInteger("lives",3);
			mCoins = loadInteger("coins");
			mLevel = loadInteger("level",0);
		}
		
		// load high score
		mScore = loadInteger("highscore",0);
		
		// The display starts equal to the real count so nothing counts up on entry.
		mCoinsDisplay = mCoins;
		
		mSoundEnabled = loadBoolean("sfx", true);
		mMusicEnabled = loadBoolean("music", true);
		setSoundEnabled(mSoundEnabled);
		setMusicEnabled(mMusicEnabled);
		
		// load images
		mLogoImage = getImage("mm_logo.png", 1, 5);
		mBlingImage = getImage("bling_1.png", 13, 1);
		
		mLivesIconImage = getImage("lives_icon.png", 2, 1);
		mCoinIconImage = getImage("coin_icon.png");
		
		mEarnFreeImage = getImage("earn_free.png");
		
		// load fonts
		mFont = getBitmapFont("font8b");
		mDarkFont = getBitmapFont("font8b_dark");
		mSpriteFont = getBitmapFont("font8b_sprite");
		mSmallFont = getBitmapFont("small_numbers");
		
		// load sound effects
		mButtonSound = getSoundEffect("sfx/button.ogg");
		mCheckboxSound = getSoundEffect("sfx/checkbox.ogg");
		mCoinSound = getSoundEffect("sfx/coin.ogg");
		mExtraLifeSound = getSoundEffect("sfx/1up.ogg");
		
		// center logo
		mLogoX = (getWidth() - mLogoImage.getCelWidth()) / 2;
		
		// center buttons (based on width of new game button)
		int buttonX = (( getWidth() - 112 ) / 16) * 8;

		int buttonY;
		
		// check if connected to Google Play Games
		mIsConnectedToGPG = isConnectedToGPG();
		
		if( loadBoolean("started",false) ) {
			// game has already started-- show continue button and stat panel
			
			// position logo
			mLogoY = 48 - mLogoImage.getCelHeight() / 2;
			
			// Half the height rounded down to a multiple of 8. The new game branch below uses one
			// row (8 pixels) lower because it has no continue button.
			buttonY = ( getHeight() / 16 ) * 8;
			
			// continue button
			Image continueImage = getImage("mm_continue_btn.png");
			continueImage.setRows(2);
			Button continueButton = new Button(CONTINUE_BUTTON,continueImage);
			continueButton.setPressedCel(1);
			continueButton.setPosition(buttonX,buttonY);
			continueButton.setPadding(4);
			addButton(continueButton);
			
			buttonY += 16;
			
			mShowStats = true;
		} else {
			Log.d("LEPRECHAUN","started is false");
			// game is new--use whole screen for buttons
			
			// position logo
			mLogoY = 50 - mLogoImage.getCelHeight() / 2;
			
			buttonY = ( getHeight() / 16 + 1 ) * 8;
			
			mShowStats = false;
		}
		
		// new game button
		Image newGameImage = getImage("mm_start_new_game_btn.png");
		newGameImage.setRows(2);
		Button newGameButton = new Button(NEW_GAME_BUTTON,newGameImage);
		newGameButton.setPressedCel(1);
		newGameButton.setPosition(buttonX,buttonY);
		newGameButton.setPadding(4);
		addButton(newGameButton);

		buttonY += 16;
		
		// highscores button
		Image highscoresImage = getImage("mm_highscores_btn.png");
		highscoresImage.setRows(2);
		Button highscoresButton = new Button(HIGHSCORES_BUTTON,highscoresImage);
		highscoresButton.setPressedCel(1);
		highscoresButton.setPosition(buttonX,buttonY);
		highscoresButton.setPadding(4);
		addButton(highscoresButton);
		
		// quit button
		Image quitImage = getImage("mm_quit_btn.png",1,2);
		Button quitButton = new Button(QUIT_BUTTON,quitImage);
		quitButton.setPressedCel(1);
		quitButton.setPosition(buttonX,buttonY+16);
		quitButton.setPadding(4);
		addButton(quitButton);
		
		// GPG button (in bottom-left corner)
		Image gpgImage = getImage("mm_gpg_button.png");
		gpgImage.setRows(4);
		int gpgY = getHeight() - gpgImage.getCelHeight();
		Button gpgButton = new Button(GPG_BUTTON,gpgImage);
		// The GPG sheet has 4 cels: 0/1 are normal/pressed when signed out, 2/3 when signed in.
		// update() switches them with the same mapping.
		if( mIsConnectedToGPG ) {
			gpgButton.setNormalCel(2);
			gpgButton.setPressedCel(3);
		} else {
			gpgButton.setNormalCel(0);
			gpgButton.setPressedCel(1);
		}
		gpgButton.setPosition(0,gpgY);
		addButton(gpgButton);
		mGPGSignInButton = gpgButton;
		
		
		int checkboxY = getHeight() - 32;
		
		// sound checkbox
		int checkboxX = getWidth() - 64;
		Image soundImage = getImage("mm_sound_cb.png");
		soundImage.setRows(2);
		Button soundButton = new Button(SOUND_CHECKBOX,soundImage);
		soundButton.setPosition(checkboxX,checkboxY);
		soundButton.setPadding(4); // slight padding for easier clicking
		addButton(soundButton);
		
		// music checkbox
		Image musicImage = getImage("mm_music_cb.png");
		musicImage.setRows(2);
		Button musicButton = new Button(MUSIC_CHECKBOX,musicImage);
		musicButton.setPosition(checkboxX,checkboxY+16);
		musicButton.setPadding(4); // slight padding for easier clicking
		addButton(musicButton);
		
		// privacy policy button
		Image privacyImage = getImage("mm_privacy_policy.png",1,2);
		Button privacyButton = new Button(PRIVACY_POLICY_BUTTON,privacyImage);
		privacyButton.setPressedCel(1);
		privacyButton.setPosition( ( getWidth() - privacyImage.getCelWidth() ) / 2
				, getHeight()-privacyImage.getCelHeight() -8
		);
		privacyButton.setPadding(4);
		addButton(privacyButton);
		
		// if game has started, check if earn coins button should be displayed
		if( mShowStats && loadBoolean("tut_1up") ) {
			// An image-less 56x24 hit area in the top-right corner. It sits over the coin counter
			// drawn in draw().
			Button coins = new Button(COINS_BUTTON,getWidth() - 56, 0, 56, 24);
			coins.setPadding(4);
			addButton(coins);
		}
		
		updateCheckboxes();
		
		// Buttons stay disabled until the slide-in finishes (see mState 1 in update()), so nothing
		// can be pressed mid-animation.
		setButtonsEnabled(false);
		
		// after game over, show the game over tutorial once
		if (gameOver) {
			if (!loadBoolean("tut_game_over")) {
				mShouldShowGameOverTutorial = true;
			}
		}
		
		// set up bling animation
		mBlingAnimation = null;
		mBlingTimer = 100;
		
		// Starts the slide-in. At 0.01 per update it takes 100 updates to reach idle.
		mState = 1;
		mTransitionParam = 1.0;
		
		playMusic("music/title.ogg", false);
	}
	
	private void addBling() {
		int fromLeft;
		int fromTop;
		
		// select random position for bling
		switch(randomInt(21)) {
		case 0: fromLeft = 8; fromTop = 9; break;
		case 1: fromLeft = 24; fromTop = 15; break;
		case 2: fromLeft = 40; fromTop = 19; break;
		case 3: fromLeft = 57; fromTop = 21; break;
		case 4: fromLeft = 72; fromTop = 21; break;
		case 5: fromLeft = 90; fromTop = 22; break;
		case 6: fromLeft = 105; fromTop = 21; break;
		case 7: fromLeft = 122; fromTop = 21; break;
		case 8: fromLeft = 136; fromTop = 19; break;
		case 9: fromLeft = 152; fromTop = 17; break;
		case 10: fromLeft = 169; fromTop = 9; break;
		case 11: fromLeft = 170; fromTop = 14; break;
		case 12: fromLeft = 48; fromTop = 28; break;
		case 13: fromLeft = 64; fromTop = 28; break;
		case 14: fromLeft = 96; fromTop = 33; break;
		case 15: fromLeft = 112; fromTop = 30; break;
		case 16: fromLeft = 128; fromTop = 29; break;
		case 17: fromLeft = 176; fromTop = 36; break;
		case 18: fromLeft = 39; fromTop = 47; break;
		case 19: fromLeft = 101; fromTop = 46; break;
		case 20: default: fromLeft = 136; fromTop = 47; break;
		}
		
		// The animation is created on first use and then only moved and reset.
		if (mBlingAnimation == null) {
			mBlingAnimation = new Animation(mBlingImage,mLogoX + fromLeft,mLogoY + fromTop,8,true);
		} else {
			mBlingAnimation.setPosition(mLogoX + fromLeft,mLogoY + fromTop,true);
			mBlingAnimation.reset();
		}
	}
	
	@Override
	public void buttonPressed(int id) {
		// sound checkboxes sound as they change, everything else sounds as it's pressed
		if( id == SOUND_CHECKBOX ) {
			// play sound immediately if turning off
			if( mSoundEnabled ) {
				playSound(mCheckboxSound,0.5f);
			}

			// toggle
			mSoundEnabled = !mSoundEnabled;
			setSoundEnabled(mSoundEnabled);
			
			// play sound immediately if turning on							
			if( mSoundEnabled ) {
				playSound(mCheckboxSound,0.5f);
			}
			
			// save setting
			saveBoolean("sfx", mSoundEnabled);

			updateCheckboxes();
		} else if( id == MUSIC_CHECKBOX ) {
			mMusicEnabled = !mMusicEnabled;
			setMusicEnabled(mMusicEnabled);
			saveBoolean("music", mMusicEnabled);								

			// if turning music on, start the music again
			if( mMusicEnabled ) {
				playMusic("music/title.ogg", false);
			}
			
			updateCheckboxes();
			
			playSound(mCheckboxSound,0.5f);
		} else {
			playSound(mButtonSound,0.5f);
		}
	}

	@Override
	public void buttonDepressed(int id) {
		// Any button release cancels a leaderboard request left pending by an earlier sign-in, so
		// it will not open unexpectedly later.
		mShouldShowLeaderboard = false;
		
		if (id == NEW_GAME_BUTTON) {
			// The continue button exists only when "started" was stored, so its presence means
			// there is progress to lose.
			if( getButton(CONTINUE_BUTTON) != null ) {					
				// ask before discarding progress
				String message[] = {"Your progress will","be lost!  Do you","really want to","start a new game?"};
				MessageDialog md = new MessageDialog(message, MessageDialog.MessageDialogType.YES_NO);
				md.setYesMessage(NEW_GAME_MESSAGE);
				setDialog(md);
			} else {
				// Starts the fade-out. GetReadyScreen is opened from update() once the fade
				// completes.
				mState = -1;
				mMessage = PLAY_MESSAGE;
				
				// no continue button, so game hasn't started
				saveBoolean("started",true);
				saveInteger("level",0);
				saveInteger("score",0);
				saveInteger("lives",3);
				saveInteger("coins",0);
				
				setButtonsEnabled(false);
				
			}
		} else if (id == CONTINUE_BUTTON) {
			mState = -1;
			mMessage = PLAY_MESSAGE;
			
			setButtonsEnabled(false);
		} else if (id == GPG_BUTTON) {
			if( isConnectedToGPG() ) {
				signOutFromGPG();
			} else {
				signInToGPG(); // if not signed in yet, start process
			}
		} else if (id == SHARE_BUTTON) {
			shareMessage("Leprechaun's Secret Castle","https://play.google.com/store/apps/details?id=com.talsalia.leprechaun");
		} else if (id == HIGHSCORES_BUTTON) {
			if( isConnectedToGPG() ) {
				showGPGLeaderboard();
			} else {
				// start sign-in
				String message[] = {"Would you like to","sign in with","Google?"};
				MessageDialog md = new MessageDialog(message, MessageDialog.MessageDialogType.YES_NO);
				md.setYesMessage(SIGN_IN_TO_GPG_MESSAGE);
				setDialog(md);
			}
		} else if( id == MORE_GAMES_BUTTON ) {
			openURL("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
		} else if( id == QUIT_BUTTON ) {
			showQuitDialog();
		} else if( id == PRIVACY_POLICY_BUTTON ) {
			ConsentDialog cd = new ConsentDialog(ConsentDialog.Type.REVOKE,0);
			setDialog(cd);
		} else if (id == COINS_BUTTON) {
			if( rewardedAdReady() ) {					
				RewardedAdDialog.showReadyDialog(this, EARN_COINS_MESSAGE);
			} else {
				loadRewardedAd();
				
				RewardedAdDialog rad = new RewardedAdDialog(EARN_COINS_MESSAGE);
				setDialog(rad);
			}
		}
	}
	private void updateCheckboxes() {
		// Cel 1 is the checked look.
		getButton(SOUND_CHECKBOX).setCel(mSoundEnabled ? 1 : 0);
		getButton(MUSIC_CHECKBOX).setCel(mMusicEnabled ? 1 : 0);
	}
	
	@Override
	public void update() {
		// Slide distance in pixels, 176 at most, snapped down to a multiple of 8. It stays at full
		// distance while mTransitionParam >= 0.5. Example: 0.3 gives 0.6 * 176 = 105.6, then 105,
		// then 104.
		int panelOffset = ( (int) (Math.min(2*mTransitionParam, 1.0) * 176.0) / 8 ) * 8;
		
		// animate buttons and music checkboxes sliding into place
		// The continue and share buttons may not exist. Every other button looked up here is
		// always added in the constructor.
		if( getButton(CONTINUE_BUTTON) != null ) {
			getButton(CONTINUE_BUTTON).setDrawOffset(0, panelOffset);
		}
		Button button = getButton(NEW_GAME_BUTTON);
		button.setDrawOffset(0,panelOffset);
		
		button = getButton(HIGHSCORES_BUTTON);
		button.setDrawOffset(0,panelOffset);
		
		button = getButton(QUIT_BUTTON);
		button.setDrawOffset(0,panelOffset);
		
		button = getButton(PRIVACY_POLICY_BUTTON);
		button.setDrawOffset(0,panelOffset);
		
		button = getButton(SHARE_BUTTON);
		if( button != null ) {
			button.setDrawOffset(-panelOffset, 0);
		}
		
		// GPG control
		button = getButton(GPG_BUTTON);
		// The GPG button slides in from the left and the checkboxes from the right, while the
		// vertical buttons come from below.
		button.setDrawOffset(-panelOffset, 0);
		
		// checkboxes
		button = getButton(SOUND_CHECKBOX);
		button.setDrawOffset(panelOffset, 0);

		button = getButton(MUSIC_CHECKBOX);
		button.setDrawOffset(panelOffset, 0);
		
		// check for Google Play Games connection
		if( mIsConnectedToGPG ) {
			if( !isConnectedToGPG() ) {
				// connection has been lost
				mIsConnectedToGPG = false;
				mGPGSignInButton.setNormalCel(0);
				mGPGSignInButton.setPressedCel(1);
			}
		} else {
			if( isConnectedToGPG() ) {
				// sign-in just completed
				mIsConnectedToGPG = true;
				mGPGSignInButton.setNormalCel(2);
				mGPGSignInButton.setPressedCel(3);
				
				// submit stored highscore
				submitGPGScore(mScore);
				
				// check if leaderboard should be displayed
				if( mShouldShowLeaderboard ) {
					mShouldShowLeaderboard = false;
					
					// The leaderboard opens only if the menu is idle. Otherwise the request is
					// simply dropped.
					if (mState == 0) {
						showGPGLeaderboard();
					}
				}
			}
		}
		
		// coins counter (it counts up coins)
		mCoinsTimer = (mCoinsTimer + 1) % 10;
		if( mCoinsTimer == 0 && mCoinsDisplay < mCoins ) {
			mCoinsDisplay++;
			
			// check if extra lives should be awarded (and dropped from coins)
			if( mCoinsDisplay >= 25 ) {
				// reward extra life
				mLives++;
				
				playSound(mExtraLifeSound);
				
				mCoinsDisplay -= 25;
				mCoins -= 25;
			}
			
			// Values are saved only when the count-up catches up, not on every step.
			if( mCoinsDisplay == mCoins ) {
				// finished-- store values
				saveInteger("coins",mCoins);
				saveInteger("lives",mLives);
				
				if( mShouldPlayCoinRewardSound ) {
					playSound(mCoinSound);
				}
			}
		}
		
		if( mState == 1 ) {
			mTransitionParam -= 0.01;
			if( mTransitionParam <= 0.0 ) {
				mTransitionParam = 0;
				mState = 0;
				
				setButtonsEnabled(true);
				
				// Only one dialog is shown per slide-in, in this priority order.
				if (mShouldShowConsentDialog) {
					mShouldShowConsentDialog = false;
					ConsentDialog cd = new ConsentDialog(ConsentDialog.Type.CONSENT,50);
					setDialog(cd);
				} else if (mShouldShowGameOverTutorial) {
					mShouldShowGameOverTutorial = false;
					
					String tutorialText[] = { "You may continue", "playing from where", "you were, but your", "score has been", "reset!" };
					TutorialDialog td = new TutorialDialog(tutorialText);
					setDialog(td);
					
					// store in preferences that instruction has been shown
					saveBoolean("tut_game_over",true);
				} else if (mShouldShowRateDialog) {
					String message[] = { "Do you enjoy this", "game?", "  Please support", "us by rating it on", "Google Play!" };
					MessageDialog md = new MessageDialog(message, MessageDialog.MessageDialogType.YES_NO);
					md.setYesMessage(RATE_MESSAGE);
					setDialog(md);
					
					// store in preferences that instructions have been shown
					saveBoolean("rate_dlg",true);
				}
			}
		} else if( mState == -1 ) {
			// fade to black
			mTransitionParam += 0.01;
			if( mTransitionParam >= 1.0 ) {
				mTransitionParam = 1.0;
				
				stopMusic();
				
				if( mMessage == PLAY_MESSAGE ) {
					setScreen(new GetReadyScreen(false));
				} else if( mMessage == QUIT_MESSAGE ){
					// quit
					terminate();
				}
				
				// Returning skips the bling update after the screen has been replaced.
				return;
			}
		} else {
			mBlingTimer--;
			if( mBlingTimer <= 0 ) {
				// reset bling animation
				mBlingTimer = 100 + (int)(Math.random() * 4) * 50;
				
				addBling();
			}
		}
		
		if( mBlingAnimation != null ) {
			mBlingAnimation.update();
		}
	}
	
	@Override
	public void draw(Graphics g) {
		// display background
		g.setColor(0,0,0);
		g.fill();

		// display logo (cel chosen by transition)
		// The logo cel follows the transition, so cel 0 is shown when idle.
		g.drawImageCel(mLogoImage,mLogoX,mLogoY,(int) ( mTransitionParam * mLogoImage.getCels() ) );
		
		// display player stats
		int statsOffset = (int)(Math.min(2*mTransitionParam, 1.0) * 32.0);
		// Stats appear only when there is a game to continue.
		if( getButton(CONTINUE_BUTTON) != null ) {
			g.drawImageCel(mLivesIconImage, 4,2-statsOffset,0);
			g.write(mSpriteFont,"x",26,4-statsOffset,-1);
			g.write(mSpriteFont,mLives,42,4-statsOffset,-1);

			g.drawImage(mCoinIconImage,getWidth() - 53,2-statsOffset);
			g.write(mSpriteFont,"x ",getWidth()-36,4-statsOffset,-1);
			g.write(mSpriteFont,mCoinsDisplay,2);
			
			if( getButton(COINS_BUTTON) != null ) {
				g.write(mSmallFont, "EARN FREE!", getWidth() - 29, 16 - statsOffset, 0);
			}
		}

		// only display top score if there is one, centered at the top
		if( mScore > 0 ) {
			int textWidth = mSmallFont.stringWidth("TOP SCORE ") + mSmallFont.stringWidth(mScore,6);
			int textX = (getWidth() - textWidth)/2;
			
			g.write(mSmallFont, "TOP SCORE ", textX, 4 - statsOffset, -1);
			g.write(mSmallFont, mScore, 6);
		}
		
		// animations
		if (mBlingAnimation != null) {
			mBlingAnimation.draw(g);
		}

		super.draw(g);
	}

	@Override
	public void rewardedAdCompleted() {
		// unpause music
		resumeMusic();
		
		mCoins += 10;
		mCoinsTimer = 0;
		
		// don't play sound right away if an extra life is about to be rewarded
		mShouldPlayCoinRewardSound = mCoins < 25;
	}
	
	@Override
	public void rewardedAdDismissed() {
		// unpause music
		resumeMusic();
	}

	@Override
	public void backButtonPressed() {
		showQuitDialog();
	}

	@Override
	public void dialogClosed(int id) {
		if (id == QUIT_MESSAGE) {
			mState = -1;
			mMessage = QUIT_MESSAGE;
			
			setButtonsEnabled(false);
		} else if (id == NEW_GAME_MESSAGE) {
			mState = -1;
			mMessage = PLAY_MESSAGE;
			
			saveInteger("level",0);
			saveInteger("score",0);
			saveInteger("lives",3);
			saveInteger("coins",0);
			
			setButtonsEnabled(false);
		} else if (id == RATE_MESSAGE) {
			saveBoolean("rate",true);
			
			openURL("market://details?id=com.talsalia.leprechaun");
		} else if (id == EARN_COINS_MESSAGE) {
			// get rewarded for watching ad
			
			pauseMusic();
			
			showRewardedAd(this);
		} else if (id == SIGN_IN_TO_GPG_MESSAGE) {
			// start sign-in. it will show leaderboard after sign-in succeeds
			mShouldShowLeaderboard = true;
			signInToGPG();
		} else if (id == CONSENT_GIVEN_MESSAGE) {
			saveBoolean("consent", true);
			loadRewardedAd();
		} else if (id == CONSENT_REVOKED_MESSAGE) {
			saveBoolean("consent", false);
			
			// Revoking consent stores false and immediately asks again.
			ConsentDialog cd = new ConsentDialog(ConsentDialog.Type.CONSENT, 100);
			setDialog(cd);
		}
	}
	
	private void showQuitDialog() {
		String message[] = { "Do you really want", "to quit the game?" };
		MessageDialog md = new MessageDialog(message, MessageDialog.MessageDialogType.YES_NO);
		md.setYesMessage(QUIT_MESSAGE);
		setDialog(md);
	}

}
