/*
 * Axis-aligned rectangle stored as a top-left corner plus width and height, all held in public
 * mutable fields. The edge and center helpers derive their values from those four fields, and
 * intersects tests whether two rectangles overlap. The Image constructors take the size of a
 * single cel, not of the whole image.
 */
package com.talsalia.engine;

public class Bounds
{
   public double mX;
   public double mY;
   public double mWidth;
   public double mHeight;
   
   public Bounds()
   {
      mX = 0;
      mY = 0;
      mWidth = 0;
      mHeight = 0;
   }
   
   public Bounds(double x, double y, double w, double h)
   {
      mX = x;
      mY = y;
      mWidth = w;
      mHeight = h;
   }
   
   public Bounds(int x, int y, int w, int h)
   {
      mX = x;
      mY = y;
      mWidth = w;
      mHeight = h;
   }
   
   public Bounds(Image image, double x, double y)
   {
      mX = x;
      mY = y;
      // Uses the cel dimensions, so a bounds built from a sprite sheet covers only one frame.
      mWidth = image.getCelWidth();
      mHeight = image.getCelHeight();
   }
   
   public Bounds(Image image, int x, int y)
   {
      mX = x;
      mY = y;
      mWidth = image.getCelWidth();
      mHeight = image.getCelHeight();
   }
   
   public Bounds(Image image)
   {
      mX = 0;
      mY = 0;
      mWidth = image.getCelWidth();
      mHeight = image.getCelHeight();
   }
   
   public Bounds(Bounds other)
   {
      mX = other.mX;
      mY = other.mY;
      mWidth = other.mWidth;
      mHeight = other.mHeight;
   }
   
   public void set(int x, int y, int w, int h)
   {
      mX = x;
      mY = y;
      mWidth = w;
      mHeight = h;
   }
   
   public void set(double x, double y, double w, double h)
   {
      mX = x;
      mY = y;
      mWidth = w;
      mHeight = h;
   }
   
   /**
    * Moves the corner only; the width and height are kept.
    */
   public void set(int x, int y)
   {
      mX = x;
      mY = y;
   }
   
   public void set(double x, double y)
   {
      mX = x;
      mY = y;
   }
   
   public double left()
   {
      return mX;
   }
   
   public double right()
   {
      return mX + mWidth;
   }
   
   public double top()
   {
      return mY;
   }
   
   public double bottom()
   {
      return mY + mHeight;
   }
   
   public double centerX()
   {
      // For example, x=10 with width=20 gives a center of 20.
      return mX + (mWidth * 0.5);
   }
   
   public double centerY()
   {
      return mY + (mHeight * 0.5);
   }
   
   public boolean intersects(Bounds other)
   {
      // The comparisons are strict, so rectangles that only share an edge do not intersect:
      // (0,0,10,10) against (10,0,5,5) fails because a right edge of 10 is not greater than 10.
      return ((mX + mWidth) > other.mX) &&
             ((mX) < (other.mX + other.mWidth)) &&
             (mY + mHeight) > other.mY &&
             (mY) < (other.mY + other.mHeight);
   }
   
   public boolean intersects(double x, double y, double w, double h)
   {
      // Applies the same strict overlap test to a rectangle passed as separate values, so no
      // Bounds object has to be built.
      return ((mX + mWidth) > x) &&
             ((mX) < (x + w)) &&
             (mY + mHeight) > y &&
             (mY) < (y + h);
   }
}
