/*
 * Wraps an Android Canvas that draws into its own RGB_565 bitmap, offering rectangle, image,
 * sprite-cel and bitmap-font drawing. Most draw calls add a running translation
 * (translate/clearTranslate) to their coordinates, while fill, drawBackground and the clip
 * rectangle work in raw bitmap pixels. The write methods remember where the last text ended in
 * mCaretX/mCaretY so the caret overloads can continue on the same line. Another Graphics can be
 * composited in with drawGraphics, and dispose releases the bitmap, after which this object can no
 * longer draw.
 */
package com.talsalia.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Graphics
{
    Bitmap mBitmap;
    Canvas mCanvas;
    Rect mDrawRect;
    Rect mSrcRect;
    Paint mDrawPaint;
    Paint mFillPaint;
    int mWidth;
    int mHeight;
    /**
     * True while a canvas save for a clip is outstanding, so the next clip or clear restores it
     * first and saves never pile up.
     */
    boolean mHasClipRect;
    int mTranslateX;
    int mTranslateY;

    /**
     * End position of the most recent write, used as the start point by the caret overloads.
     */
    int mCaretX;
    int mCaretY;

    
    /**
     * Scratch buffer reused by the number writer, holding cel indices least significant digit
     * first.
     */
    int[] mDigits;
    int mDigitCount;
    
    public Graphics(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        // RGB_565 keeps no alpha channel, so the bitmap itself is opaque.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mBitmap);
        mDrawRect = new Rect();
        mSrcRect = new Rect();
        mDrawPaint = new Paint();
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        // Drawing starts in opaque white.
        setColor(255, 255, 255);
        mDigits = new int[32];
    }
    
    public void dispose()
    {
    	// Detaching the bitmap before recycle keeps the canvas off a recycled bitmap; any later
    	// draw on this object fails because mCanvas is null.
    	mCanvas.setBitmap(null);
    	mCanvas = null;
    	mBitmap.recycle();
    	mBitmap = null;
    }
    
    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }
    
    public Bitmap getBitmap()
    {
    	return mBitmap;
    }

    public void setColor(int r, int g, int b)
    {
        int color = Color.argb(255, r, g, b);
        mDrawPaint.setColor(color);
        mFillPaint.setColor(color);
    }
    
    public void setColor(int r, int g, int b, int a)
    {
        int color = Color.argb(a, r, g, b);
        mDrawPaint.setColor(color);
        mFillPaint.setColor(color);
    }

    /**
     * Restoring before saving makes a new clip replace the old one instead of intersecting with
     * it; the clip is not shifted by translate.
     */
    public void setClipRect(int x, int y, int width, int height)
    {
        if ( mHasClipRect )
            mCanvas.restore();
        mCanvas.save();
        mCanvas.clipRect(x, y, x + width, y + height);
        mHasClipRect = true;
    }
    
    public void clearClipRect()
    {
        if ( mHasClipRect )
        {
            mCanvas.restore();
            mHasClipRect = false;
        }
    }
    
    /**
     * Translations accumulate, e.g. translate(5, 0) twice offsets later draws by 10.
     */
    public void translate(int x, int y)
    {
        mTranslateX += x;
        mTranslateY += y;
    }

    public void clearTranslate()
    {
        mTranslateX = 0;
        mTranslateY = 0;
    }

    /**
     * Draws with mDrawPaint in its current style and colour.
     */
    public void drawRect(int x, int y, int width, int height)
    {
    	x += mTranslateX;
    	y += mTranslateY;
        mDrawRect.set(x, y, x + width, y + height);
        mCanvas.drawRect(mDrawRect, mDrawPaint);
    }

    /**
     * Ignores the translation and covers the whole bitmap.
     */
    public void fill()
    {
        mDrawRect.set(0, 0, mWidth, mHeight);
        mCanvas.drawRect(mDrawRect, mDrawPaint);
    }
    
    public void drawImage(Image image, int x, int y)
    {
        x += mTranslateX;
        y += mTranslateY;
        mDrawRect.set(x, y, x + image.getWidth(), y + image.getHeight());
        mCanvas.drawBitmap(image.getBitmap(), image.getRect(), mDrawRect, null);
    }

    public void drawImage(Image image, double x, double y)
    {
        drawImage(image, (int) Math.round(x), (int) Math.round(y));
    }

    public void drawGraphics(Graphics graphics, int x, int y)
    {
    	x += mTranslateX;
    	y += mTranslateY;
    	mDrawRect.left = x;
    	mDrawRect.top = y;
    	mDrawRect.right = x + graphics.mWidth;
    	mDrawRect.bottom = y + graphics.mHeight;
        // A null source rectangle copies the other bitmap whole, at its own size.
        mCanvas.drawBitmap(graphics.mBitmap, null, mDrawRect, null);
    }
    
    public void drawGraphics(Graphics graphics, double x, double y)
    {
    	drawGraphics(graphics, (int) Math.round(x), (int) Math.round(y));
    }
    
    /**
     * Integer halving puts odd sizes one pixel up-left of true centre, e.g. width 5 at x 10 spans
     * 8 to 13.
     */
    public void drawImageCentered(Image image, int x, int y)
    {
        int w = image.getWidth();
        int h = image.getHeight();

        x += mTranslateX;
        y += mTranslateY;
        x -= w / 2;
        y -= h / 2;
        
        mDrawRect.set(x, y, x + w, y + h);
        mCanvas.drawBitmap(image.getBitmap(), image.getRect(), mDrawRect, null);
    }

    public void drawImageCentered(Image image, double x, double y)
    {
        drawImageCentered(image, (int) Math.round(x), (int) Math.round(y));
    }

    /**
     * The scaled size is truncated and centred on (x, y), e.g. width 10 at scale 1.5 gives 15
     * pixels starting 7 left of x.
     */
    public void drawImageScaled(Image image, int x, int y, float scaleX, float scaleY)
    {
        int w = (int) (scaleX * image.getWidth());
        int h = (int) (scaleY * image.getHeight());

        x += mTranslateX;
        y += mTranslateY;
        x -= w / 2;
        y -= h / 2;
        
        mDrawRect.set(x, y, x + w, y + h);
        mCanvas.drawBitmap(image.getBitmap(), image.getRect(), mDrawRect, null);
    }

    public void drawBackground(Image image)
    {
        mDrawRect.set(0, 0, mWidth, mHeight);
        mCanvas.drawBitmap(image.getBitmap(), image.getRect(), mDrawRect, null);
    }

    public void drawImageCel(Image image, int x, int y, int cel)
    {
    	// Out-of-range cels draw nothing rather than failing.
    	if (cel < 0 || cel >= image.getCels())
    		return;

        // Cels are numbered row by row; with 4 columns, cel 6 is column 2, row 1, measured from
        // the image's own rectangle inside the shared bitmap.
        int cx = cel % image.mCols;
        int cy = cel / image.mCols;
        int w = image.mCelWidth;
        int h = image.mCelHeight;
        int ix = image.mRect.left + cx * w;
        int iy = image.mRect.top + cy * h;
        x += mTranslateX;
        y += mTranslateY;
        
        mSrcRect.left = ix;
        mSrcRect.top = iy;
        mSrcRect.right = ix + w;
        mSrcRect.bottom = iy + h;
        mDrawRect.left = x;
        mDrawRect.top = y;
        mDrawRect.right = x + w;
        mDrawRect.bottom = y + h;
        mCanvas.drawBitmap(image.getBitmap(), mSrcRect, mDrawRect, null);
    }

    public void drawImageCel(Image image, double x, double y, int cel)
    {
    	drawImageCel(image, (int) Math.round(x), (int) Math.round(y), cel);
    }

    public void write(BitmapFont font, String text, int x, int y, int align)
    {
        if (font == null)
            return;
        final Image image = font.getImage();
        final int [][]data = font.getData();
        // The 4-pixel shift is undone before the caret is stored, so the caret is in the caller's
        // coordinates.
        x -= 4;
        y -= 4;
        
        int ox = 0;
        
        // Calculate start offset.
        if (align == 0)
            ox = font.stringWidth(text) / 2;
        else if (align > 0)
            ox = font.stringWidth(text);

        x -= ox;
        
        // Draw chars.
        for (int i = 0; i < text.length(); i++)
        {
            // Characters map to cels by code minus 32, so 'A' (65) is cel 33; codes outside 32 to
            // 255 are skipped.
            final int cel = text.charAt(i) - 32;
            if (cel >= 0 && cel < 224)
            {
                // Per-cel data: entry 0 is added before drawing, entries 1 and 2 after, advancing
                // the pen to the next character.
                x += data[cel][0];
                drawImageCel(image, x, y, cel);
                x += data[cel][1] + data[cel][2];
            }
        }
        
        x += 4;
        mCaretX = x;
        y += 4;
        mCaretY = y;
    }

    public void write(BitmapFont font, int val, int x, int y, int maxDigits, int align)
    {
        if (font == null)
            return;
        final Image image = font.getImage();
        final int [][]data = font.getData();
        final int []digits = mDigits;
        x -= 4;
        y -= 4;

        int digitCount = 0, drawSign = 0, ox = 0;

        // Calculate start offset.
        if (align == 0)
            ox = font.stringWidth(val,maxDigits) / 2;
        else if (align > 0)
            ox = font.stringWidth(val,maxDigits);

        x -= ox;

        // Calculate digits, least significant first.
        if (val == 0)
            digits[digitCount++] = 16;
        else
        {
            if (val < 0)
            {
                drawSign = 1;
                val = -val;
            }
            while (val > 0)
            {
                digits[digitCount++] = 16 + (val % 10);
                val /= 10;
            }
        }

        // Padding if necessary.
        if (digitCount < maxDigits)
        {
            int count = maxDigits - digitCount;
            for (int i = 0; i < count; i++)
                digits[digitCount++] = 16;
        }

        // Sign if necessary.
        if (drawSign != 0)
            digits[digitCount++] = 13;

        // Draw digits.
        for (int i = digitCount - 1; i >= 0; i--)
        {
            x += data[digits[i]][0];
            drawImageCel(image, x, y, digits[i]);
            x += data[digits[i]][1] + data[digits[i]][2];
        }

        x += 4;
        mCaretX = x;
        y += 4;
        mCaretY = y;
    }

    public void write(BitmapFont font, int val, int x, int y, int align)
    {
    	// maxDigits 0 means no zero padding.
    	write(font, val, x, y, 0, align);
    }

    public void write(BitmapFont font, String text)
    {
    	// Continues left-aligned from where the previous write ended.
    	write(font, text, mCaretX, mCaretY, -1);
    }

    public void write(BitmapFont font, int val, int maxDigits)
    {
    	write(font, val, mCaretX, mCaretY, maxDigits, -1);
    }

    public void write(BitmapFont font, int val)
    {
    	write(font, val, mCaretX, mCaretY, 0, -1);
    }
    
}
