/*
 * Shows a string or a number that starts centred on a point and floats upward, slowing down until
 * update() reports that it is finished.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Graphics;

public class FlyingText {
	private BitmapFont mFont;
	private String mString;
	private int mNumber;
	private int mX;
	private double mY;
	private double mSpeed;

	FlyingText(BitmapFont font, double x, double y, String string) {
		mFont = font;
		mString = string;

		// Shifts left by half the text width and up by half the font height so the text is centred
		// on (x, y).
		mX = (int)Math.round(x) - mFont.stringWidth(mString) / 2;
		mY = y - mFont.height() * 0.5;

		mSpeed = 0.5;
	}
	FlyingText(BitmapFont font, double x, double y, int number) {
		mFont = font;
		mNumber = number;

		mX = (int)Math.round(x) - mFont.stringWidth(mNumber) / 2;
		mY = y - mFont.height() * 0.5;

		mSpeed = 0.5;
	}

	boolean update() {
		// The rise starts at 0.5 per update and loses 0.005 each update, so update() returns false
		// on the 100th call, after a total rise of about 24.75 pixels.
		mSpeed -= 0.005;
		if (mSpeed <= 0.0) {
			return false;
		}

		mY -= mSpeed;

		return true;
	}

	void draw(Graphics gfx) {
		// A null string means the number constructor was used.
		if (mString != null) {
			gfx.write(mFont, mString, mX, (int)mY, -1);
		} else {
			gfx.write(mFont, mNumber, mX, (int)mY, -1);
		}
	}
}
