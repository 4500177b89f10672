/*
 * Shows an interstitial ad if one is ready, filling the screen black meanwhile. Once no ad is
 * showing, update switches to the destination screen, which can only be the main menu.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Graphics;
import com.talsalia.engine.Screen;

public class InterstitialAdScreen extends Screen {
	enum Destination {
		MAIN_MENU
	};

	private Destination mDestination;

	InterstitialAdScreen(Destination destination) {
		mDestination = destination;
		if (interstitialAdReady()) {
			showInterstitialAd();
		}
	}

	public void update() {
		if (!interstitialAdShowing()) {
			switch (mDestination) {
				case MAIN_MENU:
					setScreen(new MainMenuScreen(false));
					break;
			}
		}
	}

	public void draw(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fill();
	}
}
