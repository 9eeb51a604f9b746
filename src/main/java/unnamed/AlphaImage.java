/*
 * Draws a sprite frame under a variable overall alpha by keeping an ARGB copy of the source pixels
 * and rewriting only their alpha bytes. The constructor copies the frame's fields and reads its
 * pixels. update only records the new alpha. Each draw first reorients the buffers if the mode
 * changed, then recomputes alpha if it changed, then blits with alpha processing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class AlphaImage extends SpriteFrame {
   /**
    * A byte, so -1 is 255 (fully opaque); it is read back as unsigned through & 255.
    */
   private byte alpha = -1;
   /**
    * Zero means prepareAlpha has not run yet, since afterwards this is only ever set from a
    * nonzero alpha.
    */
   private byte lastAlpha;
   private byte mode;
   private int[] pixels;
   /**
    * Set only when the source had partial alpha; it holds each pixel's original alpha at the same
    * index as pixels.
    */
   private byte[] alphaMap;

   AlphaImage(SpriteFrame source) {
      source.copyTo(this);
      this.copyFrom(source);
   }

   private AlphaImage() {
   }

   private void copyFrom(SpriteFrame source) {
      Display2.prepareAllocation();
      this.pixels = new int[this.srcWidth * this.srcHeight];
      DeviceBridge.getRgb(source.image, this.pixels, 0, this.srcWidth, source.imageX, source.imageY, this.srcWidth, this.srcHeight);
   }

   private void updateColors() {
      if (this.alpha != 0) {
         if (this.lastAlpha == 0) {
            // Fully opaque before any preparation draws the pixels exactly as read, so nothing is
            // rewritten.
            if ((this.alpha & 255) == 255) {
               return;
            }

            this.prepareAlpha();
            // After prepareAlpha the non-partial pixels have alpha 255, so -1 is the baseline the
            // XOR pass starts from.
            this.lastAlpha = -1;
         }

         int mapped;
         if (this.alphaMap != null) {
            mapped = ((this.alpha & 255) + 1) << 16;

            for(int i = this.pixels.length - 1; i >= 0; --i) {
               // Scales each original alpha by (alpha+1)/256 into the top byte: original 128 at
               // alpha 127 gives 128*128 = 16384, shifted to 0x40.
               this.pixels[i] = (this.alphaMap[i] & 255) * mapped & -16777216 | this.pixels[i] & 16777215;
            }
         } else {
            // XOR of old and new alpha turns one top byte into the other: from 255 to 128 it is
            // 0x7F, and 0xFF ^ 0x7F = 0x80.
            mapped = (this.alpha ^ this.lastAlpha) << 24;

            for(int i = this.pixels.length - 1; i >= 0; --i) {
               if (this.pixels[i] != 16711935) {
                  this.pixels[i] ^= mapped;
               }
            }
         }

         this.lastAlpha = this.alpha;
      }
   }

   // Keeps the original alpha channel if it has partial values; otherwise makes pixels
   // opaque and marks fully transparent ones with magenta so the XOR pass skips them.
   private void prepareAlpha() {
      boolean hasPartial = false;

      int argb;
      int i;
      for(i = this.pixels.length - 1; i >= 0; --i) {
         argb = this.pixels[i] >>> 24;
         if (argb != 0 && argb != 255) {
            hasPartial = true;
            break;
         }
      }

      if (hasPartial) {
         this.alphaMap = new byte[this.pixels.length];

         for(i = this.pixels.length - 1; i >= 0; --i) {
            this.alphaMap[i] = (byte)(this.pixels[i] >>> 24);
         }
      } else {
         for(i = this.pixels.length - 1; i >= 0; --i) {
            argb = this.pixels[i];
            if ((argb & -16777216) != 0) {
               this.pixels[i] = -16777216 | argb & 16777215;
            } else {
               this.pixels[i] = 16711935;
            }
         }
      }

   }

   public void drawAt(Graphics g, int x, int y, int mode) {
      if (this.alpha != 0) {
         this.drawPixels(g, x + this.getFlippedX(mode), y + this.getFlippedY(mode), mode);
      }
   }

   private void drawPixels(Graphics g, int x, int y, int mode) {
      if (this.mode != mode) {
         this.setMode(mode);
      }

      if (this.alpha != this.lastAlpha) {
         this.updateColors();
      }

      DeviceBridge.drawRgb(g, this.pixels, 0, this.srcWidth, x, y, this.srcWidth, this.srcHeight, true);
   }

   public void update(int alpha) {
      this.alpha = (byte)alpha;
   }

   public SpriteFrame copy() {
      // Returns this same instance, so callers share its buffers and alpha.
      return this;
   }

   private void setMode(int newMode) {
      // Both buffers get the same transform so alphaMap stays aligned with pixels.
      transformInts(this.pixels, this.srcWidth, this.srcHeight, this.mode ^ newMode);
      if (this.alphaMap != null) {
         transformBytes(this.alphaMap, this.srcWidth, this.srcHeight, this.mode ^ newMode);
      }

      this.mode = (byte)newMode;
   }

   public final boolean isAnimated() {
      return true;
   }
}
