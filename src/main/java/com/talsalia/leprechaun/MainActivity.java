/*
 * Android entry activity: it sets up ads and a landscape surface view, and once the view exists it
 * shows a TalsaLiaScreen.
 */
package com.talsalia.leprechaun;

import android.os.Bundle;

import com.talsalia.engine.GameActivity;

public class MainActivity extends GameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAds();
		createLandscapeView(R.layout.mainsurfaceview_layout, R.id.surfaceview, 176, 272, 304, 16);
	}
	
	@Override
	public void viewCreated() {
		setScreen(new TalsaLiaScreen());
	}

}
