/*
 * A labelled Button for on-screen keyboards that draws grey outlines itself and, in popup mode,
 * raises a pressed key above its normal spot.
 */
package com.talsalia.engine;

public class KeyboardButton extends Button
{
	boolean mDrawRect;
	boolean mPopup;

	public KeyboardButton(int id, String label, BitmapFont font, int x, int y,
			int width, int height)
	{
		super(id, x, y, width, height);
		setLabel(font, label);
		mDrawRect = false;
		mPopup = true;
	}

	void setDrawRect(boolean enable)
	{
		mDrawRect = enable;
	}

	void setPopup(boolean enable)
	{
		mPopup = enable;
	}

	@Override
	public void draw(Graphics g)
	{
		if (mPopup)
		{
			if (mPressedIndex > 0 && mPressVisible)
			{
				g.setColor(160,160,160);
				// d is the height plus a quarter, e.g. 40 becomes 50; mY is moved up only for
				// super.draw and must be restored afterwards.
				int d = mHeight + mHeight / 4;
				mY -= d;
				// The outline runs from the raised top down to the key's normal bottom.
				g.drawRect(mX - 1, mY - 1, mWidth + 2, mHeight + d + 1);
				super.draw(g);
				mY += d;
			}
			else
			{
				if (mDrawRect)
				{
					g.setColor(160,160,160);
					g.drawRect(mX + 1, mY + 1, mWidth - 2, mHeight - 2);
				}
				super.draw(g);
			}
		}
		else
		{
			// Without popup, a press shows as a darker outline in place.
			if (mPressedIndex > 0 && mPressVisible)
			{
				g.setColor(128,128,128);
				g.drawRect(mX + 1, mY + 1, mWidth - 2, mHeight - 2);
			}
			else if (mDrawRect)
			{
				g.setColor(160,160,160);
				g.drawRect(mX + 1, mY + 1, mWidth - 2, mHeight - 2);
			}
			super.draw(g);
		}
	}
}
