/*
 * Draws a paged speech bubble whose text appears one character per frame, with an optional avatar
 * image sliding in from the right edge. The constructor fixes the shared static geometry from
 * Viewport and stores itself in instance, which dismiss acts on. setText wraps the text and starts
 * at page 0, render advances the reveal each frame, and onKey either completes the current page or
 * turns to the next, three lines per page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBubble {
   public static int bubbleWidth;
   public static int bubbleX;
   public static int bubbleY;
   public static int textBaseY;
   public static int textWidth;
   public static int bubbleHeight;
   public String[] lines;
   public int pageIndex;
   public int pageCount;
   public int charsShown;
   public BitmapFont font;
   public static TextBubble instance;
   public boolean active;
   public int frameCounter;
   public int avatarX;
   public Image avatar;
   public Image tipImage;
   private boolean enabled = true;

   public TextBubble() {
      instance = this;
      this.font = GameConfig.introFont;
      this.tipImage = Utils.loadImage("/speech_bubble_tip.png");
      // Example: a 176 by 208 viewport gives a bubble width of 176 × 9 / 10 = 158 and bubbleX = 9.
      bubbleWidth = Math.min(Viewport.width, Viewport.height);
      bubbleWidth = bubbleWidth * 9 / 10;
      bubbleX = (Viewport.width - bubbleWidth) / 2;
      // Two spaces' width is left spare, so wrapped lines stay inside the bubble.
      textWidth = bubbleWidth - this.font.stringWidth("  ");
      // Four line heights hold three text lines plus half a line of padding above and below, since
      // text starts half a line below bubbleY.
      bubbleHeight = 4 * this.font.lineHeight;
      this.layout();
   }

   public void dismiss() {
      instance.active = false;
      if (instance.avatar != null) {
         instance.avatarX = Viewport.width + instance.avatar.getWidth();
      }

   }

   public void layout() {
      if (this.avatar == null) {
         // Without an avatar, the bubble sits three line heights above the viewport bottom; with
         // one, it sits directly above the avatar's height.
         bubbleY = Viewport.height - bubbleHeight - this.font.lineHeight * 3;
      } else {
         bubbleY = Viewport.height - this.avatar.getHeight();
         bubbleY -= bubbleHeight;
      }

      textBaseY = bubbleY + this.font.lineHeight / 2;
   }

   public void setAvatar(Image image) {
      this.avatar = image;
      // A missing image or one that is one pixel high, such as a failed load, leaves no avatar.
      if (this.avatar == null || this.avatar.getHeight() == 1) {
         this.avatar = null;
      }

      if (this.avatar != null) {
         // The avatar starts fully off the right edge and slides in once the bubble is active.
         this.avatarX = Viewport.width + image.getWidth();
      }

      this.layout();
   }

   public void onHide() {
   }

   public void setText(String text) {
      this.lines = this.font.wrapText(text, textWidth);
      this.active = true;
      this.charsShown = 0;
      this.pageIndex = 0;
      // Three lines per page
      this.pageCount = this.lines.length / 3;
      if (this.lines.length % 3 != 0) {
         ++this.pageCount;
      }

      if (this.avatar != null) {
         this.avatarX = Viewport.width + this.avatar.getWidth();
      }

   }

   // Slides the image in while active and out to the right otherwise
   public void drawAvatar(Graphics graphics, Image image) {
      if (image != null) {
         // Moving a quarter of the image width per call, the avatar takes four frames to slide
         // fully in or out.
         int step = image.getWidth() / 4;
         int targetX;
         if (this.active) {
            // The image is anchored at its bottom-right corner, so x equal to Viewport.width shows
            // all of it and x equal to Viewport.width plus its width hides it.
            targetX = Viewport.width;
         } else {
            targetX = Viewport.width + image.getWidth();
         }

         if (targetX > this.avatarX) {
            this.avatarX += step;
            if (this.avatarX > targetX) {
               this.avatarX = targetX;
            }
         } else if (targetX < this.avatarX) {
            this.avatarX -= step;
            if (this.avatarX < targetX) {
               this.avatarX = targetX;
            }
         }

         Viewport.apply(graphics);
         graphics.drawImage(image, this.avatarX, Viewport.height, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   public boolean isAvatarHidden() {
      if (this.avatar == null) {
         return true;
      } else {
         return this.avatarX >= Viewport.width + this.avatar.getWidth();
      }
   }

   public void render(Graphics graphics) {
      ++this.frameCounter;
      this.drawAvatar(graphics, this.avatar);
      if (this.lines == null) {
         return;
      }

      if (!this.active) {
         return;
      }

      Viewport.apply(graphics);
      graphics.setColor(15658734);
      graphics.fillRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
      graphics.setColor(0);
      graphics.drawLine(bubbleX, bubbleY - 1, bubbleX + bubbleWidth - 1, bubbleY - 1);
      graphics.drawLine(bubbleX, bubbleY + bubbleHeight, bubbleX + bubbleWidth - 1, bubbleY + bubbleHeight);
      graphics.drawLine(bubbleX - 1, bubbleY, bubbleX - 1, bubbleY + bubbleHeight - 1);
      graphics.drawLine(bubbleX + bubbleWidth, bubbleY, bubbleX + bubbleWidth, bubbleY + bubbleHeight - 1);
      graphics.setColor(8947848);
      graphics.drawLine(bubbleX, bubbleY, bubbleX, bubbleY + bubbleHeight - 1);
      graphics.drawLine(bubbleX, bubbleY, bubbleX + bubbleWidth - 1, bubbleY);
      int tipY = bubbleY + bubbleHeight;
      if (this.avatar != null) {
         int tipX = bubbleX + bubbleWidth * 4 / 5;
         graphics.drawImage(this.tipImage, tipX, tipY, Graphics.TOP | Graphics.RIGHT);
      }

      // Blinking arrow showing that more pages follow
      if (this.pageIndex < this.pageCount - 1 && this.frameCounter % GameConfig.framesPerSecond > GameConfig.framesPerSecond / 2) {
         graphics.setColor(0);
         int edge = bubbleX + bubbleWidth;
         int arrowX = edge - 5;
         arrowX -= 2;
         edge = bubbleY + bubbleHeight;
         edge -= 3;
         edge -= 2;

         for(int width = 5; width > 0; width -= 2) {
            graphics.fillRect(arrowX + (5 - width) / 2, edge, width, 1);
            ++edge;
         }
      }

      // Reveals the current page one character per frame
      int lineY = textBaseY;
      // A page covers lines pageIndex × 3 up to three lines later, fewer on the last page.
      int first = this.pageIndex * 3;
      int end = Math.min(this.lines.length, first + 3);
      int remaining = this.charsShown;

      for(int i = first; i < end; ++i) {
         int length = this.lines[i].length();
         // For a partly revealed line, x is taken from the full line's width, so letters appear
         // left to right without the text shifting.
         if (length >= remaining) {
            int x = Viewport.centerX - this.font.stringWidth(this.lines[i]) / 2;
            this.font.drawString(graphics, this.lines[i].substring(0, remaining), x, lineY, Graphics.TOP | Graphics.LEFT);
            break;
         }

         this.font.drawString(graphics, this.lines[i], Viewport.centerX, lineY, Graphics.HCENTER | Graphics.TOP);
         remaining -= length;
         lineY += this.font.lineHeight;
      }

      // The counter keeps climbing after the page is complete, which isPageRevealed relies on.
      ++this.charsShown;
   }

   public boolean isPageRevealed() {
      int total = 0;
      int first = this.pageIndex * 3;
      int end = Math.min(this.lines.length, first + 3);

      for(int i = first; i < end; ++i) {
         total += this.lines[i].length();
      }

      // The page counts as revealed only once charsShown passes the page's character total, one
      // frame after the last character appears.
      return total < this.charsShown;
   }

   /**
    * Only keys 4, 5 and 12 act on the bubble; any other key returns true while it is active, so
    * callers can treat that key as consumed.
    */
   public boolean onKey(int key) {
      if (!this.active) {
         return false;
      } else if (key != 5 && key != 4 && key != 12) {
         return this.active;
      } else if (this.isPageRevealed()) {
         ++this.pageIndex;
         this.charsShown = 0;
         if (this.pageIndex < this.pageCount) {
            return true;
         } else {
            this.active = false;
            return false;
         }
      } else {
         // Setting charsShown to 10000 reveals the whole page on the next render, for pages under
         // 10000 characters; a second key press then turns the page.
         this.charsShown = 10000;
         return true;
      }
   }
}
