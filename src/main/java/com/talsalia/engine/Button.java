/*
 * Models an on-screen button as a rectangle at (mX, mY) that can be hit-tested with isOver and
 * drawn with draw. Callers drive its state: setPressedIndex marks it pressed, setPressVisible
 * decides whether that press shows, and setEnabled turns hit-testing off and picks the disabled
 * cel. draw picks one cel of an optional sheet image, then writes an optional label centred on the
 * button.
 */
package com.talsalia.engine;

public class Button
{
	protected int mX, mY;
	protected int mWidth, mHeight;
	/**
	 * Any value above zero counts as pressed; zero means not pressed.
	 */
	protected int mPressedIndex;
	protected boolean mEnabled, mPressVisible;
	/**
	 * Added only when drawing and in getX/getY; isOver ignores it, so the hit area stays at mX,
	 * mY.
	 */
	protected int mDrawOffsetX, mDrawOffsetY;
	/**
	 * Grows the hit area by this many pixels on every side without changing what is drawn.
	 */
	protected int mPadding;
	private int mId;
	private Image mImage;
	private BitmapFont mFont;
	protected String mLabel;
	protected int mLabelOffsetX, mLabelOffsetY;
	protected int mNormalCel, mPressedCel, mDisabledCel;
	
	public Button(int id)
	{
		mId = id;
		mEnabled = true;
	}
	
	public Button(int id, Image image)
	{
		mId = id;
		mEnabled = true;
		setImage(image);
	}
	
	public Button(int id, Image image, int x, int y)
	{
		mId = id;
		mEnabled = true;
		setImage(image);
		setPosition(x, y);
	}

	public Button(int id, int x, int y, int width, int height)
	{
		mId = id;
		mEnabled = true;
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	int getId()
	{
		return mId;
	}

	public int getX()
	{
		return mX + mDrawOffsetX;
	}

	public int getY()
	{
		return mY + mDrawOffsetY;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	/**
	 * Resizes the button to one cel of the image, so a later setSize is needed to override it; a
	 * null image throws here.
	 */
	public void setImage(Image image)
	{
		mImage = image;
		mWidth = image.getCelWidth();
		mHeight = image.getCelHeight();
	}

	public void setCel(final int cel)
	{
		mNormalCel = cel;
		mPressedCel = cel;
		mDisabledCel = cel;
	}
	
	public void setNormalCel(final int cel)
	{
		mNormalCel = cel;
	}
	
	public void setPressedCel(final int cel)
	{
		mPressedCel = cel;
	}
	
	public void setDisabledCel(final int cel)
	{
		mDisabledCel = cel;
	}
	
	public void setPosition(int x, int y)
	{
		mX = x;
		mY = y;
	}

	public void setDrawOffset(int x, int y)
	{
		mDrawOffsetX = x;
		mDrawOffsetY = y;
	}

	public int getDrawOffsetX()
	{
		return mDrawOffsetX;
	}

	public int getDrawOffsetY()
	{
		return mDrawOffsetY;
	}

	public void setPadding(int padding)
	{
		mPadding = padding;
	}

	public void setSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Disabling also clears the press, so a disabled button never reports itself pressed.
	 */
	public void setEnabled(boolean enable)
	{
		mEnabled = enable;
		if ( !mEnabled )
			mPressedIndex = 0;
	}

	public void setPressedIndex(int index)
	{
		mPressedIndex = index;
	}

	public void setPressVisible(boolean visible)
	{
		mPressVisible = visible;
	}

	public int getPressedIndex()
	{
		return mPressedIndex;
	}

	public boolean isPressed()
	{
		return mPressedIndex > 0 && mPressVisible;
	}

	public void setLabel(BitmapFont font, String text)
	{
		mFont = font;
		mLabel = text;
	}

	public void setLabelOffset(int x, int y)
	{
		mLabelOffsetX = x;
		mLabelOffsetY = y;
	}
	
	/**
	 * Right and bottom edges are exclusive; e.g. mX 10, width 20 and padding 2 accept px from 8 to
	 * 31.
	 */
	public boolean isOver(int px, int py)
	{
		if ( !mEnabled )
			return false;
		return px >= mX - mPadding && px < mX + mWidth + mPadding &&
			   py >= mY - mPadding && py < mY + mHeight + mPadding;
	}

	public int drawX()
	{
		return mX + mDrawOffsetX;
	}

	public int drawY()
	{
		return mY + mDrawOffsetY;
	}

	/**
	 * Cel choice: disabled wins, then a visible press, otherwise the normal cel; cels outside the
	 * sheet are skipped by drawImageCel.
	 */
	public void draw(Graphics g)
	{
		if ( mImage != null )
		{
			if ( mEnabled )
			{
				if ( mPressedIndex > 0 && mPressVisible)
					g.drawImageCel(mImage, mX + mDrawOffsetX, mY + mDrawOffsetY, mPressedCel);
				else
					g.drawImageCel(mImage, mX + mDrawOffsetX, mY + mDrawOffsetY, mNormalCel);
			}
			else
				g.drawImageCel(mImage, mX + mDrawOffsetX, mY + mDrawOffsetY, mDisabledCel);
		}
		if ( mLabel != null && mFont != null )
		{
			// Align 0 makes write centre the text on the button's horizontal middle; subtracting
			// the font height from the button height and halving centres it vertically, e.g.
			// height 40 and font height 10 start it 15 below the top.
			g.write(mFont, mLabel,
					mX + mDrawOffsetX + mWidth / 2 + mLabelOffsetX,
					mY + mDrawOffsetY + (mHeight - mFont.height()) / 2 + mLabelOffsetY, 0);
		}
	}
}
