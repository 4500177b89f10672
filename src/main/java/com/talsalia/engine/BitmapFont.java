package com.talsalia.engine;

public class BitmapFont
{
   private Image mImage = null;
   
   // store the x-offset, visible width, and spacing of each letter
   private int[][] mData = null;
   
   // store the height of the font
   private int mHeight = 0;
   
   /**
    * The image is split into 16 x 14 = 224 cels, one per character code from 32 upward.
    */
   public BitmapFont(Image fontImage, int[][] fontData, int height)
   {
      mImage = fontImage;
      mImage.setCols(16);
      mImage.setRows(14);
      
      mData = fontData;
      
      mHeight = height;
   }
   
   public Image getImage()
   {
      return mImage;
   }
   
   public int[][] getData()
   {
      return mData;
   }
   
   public int height()
   {
      return mHeight;
   }
   
   public int stringWidth(String s)
   {
      if (mData == null)
      {
         return 0;
      }
      
      int width = 0, id = 0;
      
      for (int i = 0; i < s.length(); ++i)
      {
         // The cel index is the character code minus 32. Codes outside 32..255 add no width.
         id = s.charAt(i) - 32;
         
         if (id >= 0 && id < 224)
         {
            // Each row holds x-offset, visible width and spacing, and the advance is their sum.
            width += mData[id][0] + mData[id][1] + mData[id][2];
         }
      } // for s.length();
      
      return width;
   }
   
   
   // How much width to use up, keeping each individual digit spaced.
   public int stringWidth(int number, int biggestDigits)
   {
      int digit    = 0;
      int digits   = 0;
      int width    = 0;
      
      // Zero still takes up one digit.
      if (number == 0)
      {
         // Index 16 is '0' (code 48 minus 32), and 13 is '-' (code 45).
         width += mData[16][0] + mData[16][1] + mData[16][2];
         ++digits;
      }
      
      // We check for negatives.
      else
      {
         if (number < 0)
         {
            number = -number;
            width += mData[13][0] + mData[13][1] + mData[13][2];
         }
         
         while (number > 0)
         {
            digit = number % 10;
            number /= 10;
            
            digit += 16; // offset to bitmap '0'
            width += mData[digit][0] + mData[digit][1] + mData[digit][2];
            ++digits;
         }
      }
      
      // Add padding for biggestDigits
      if (digits < biggestDigits)
      {
         // The minus sign is not counted in digits. For -42 with biggestDigits 4: '-', '4', '2'
         // plus two '0' widths.
         width += (biggestDigits - digits) * (mData[16][0] + mData[16][1] + mData[16][2]);
      }
      
      return width;
   }
   
   /**
    * biggestDigits of 0 adds no padding.
    */
   public int stringWidth(int number)
   {
      return stringWidth(number, 0);
   }
   
}
