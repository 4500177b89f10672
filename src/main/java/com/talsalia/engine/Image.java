/*
 * Describes a rectangular region of a possibly shared Bitmap and splits it into an even grid of
 * cels, which Graphics.drawImageCel reads through the package-private fields. It starts as a
 * single cel covering the whole region.
 */
package com.talsalia.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Image
{
    Bitmap mBitmap;
    Rect mRect;
    private String mFilename;
    private int mWidth;
    private int mHeight;
    int mCols;
    int mRows;
    int mCelWidth;
    int mCelHeight;

    public Image(Bitmap bitmap, String filename, int x, int y, int width, int height)
    {
        mBitmap = bitmap;
        mFilename = filename;
        // mRect is the source rectangle inside the bitmap; width and height are the region's size,
        // not the bitmap's.
        mRect = new Rect(x, y, x + width, y + height);
        mWidth = width;
        mHeight = height;
        setCols(1);
        setRows(1);
    }
    
    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }
    
    public Rect getRect()
    {
        return mRect;
    }

    /**
     * Non-positive counts are ignored; integer division drops leftover pixels, e.g. width 100 with
     * 3 columns gives 33-pixel cels and leaves 1 column unused.
     */
    public void setCols(int cols)
    {
        if ( cols > 0 )
        {
            mCols = cols;
            mCelWidth = mWidth / mCols;
        }
    }

    public void setRows(int rows)
    {
        if ( rows > 0 )
        {
            mRows = rows;
            mCelHeight = mHeight / mRows;
        }
    }

    public int getCols()
    {
        return mCols;
    }

    public int getRows()
    {
        return mRows;
    }
    
    /**
     * Cels are counted row by row across the grid.
     */
    public int getCels()
    {
        return mCols * mRows;
    }
    
    public int getCelWidth()
    {
        return mCelWidth;
    }

    public int getCelHeight()
    {
        return mCelHeight;
    }
    
}
