/*
 * Shows a sequence of splash images, each over its own background colour, then hands control on
 * through GameConfig. paint draws nothing until reset picks the first image and sets started.
 * update moves to the next image once its frame delay has passed, and handleKey cuts the current
 * wait short. After the last image it sets requestedState and logosFinished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements GameScreen {
   private final int LOGO_Y = GameConfig.screenHeight / 2;
   private final int SHORT_DELAY = (GameConfig.framesPerSecond * 3) / 2;
   /**
    * bgClr, logoY, delay and logos are parallel arrays indexed by currLogoIdx, one entry per
    * image.
    */
   private final int[] bgClr = new int[]{0, 0, 1056858, 2565737};
   private final int[] logoY = new int[]{LOGO_Y, LOGO_Y, LOGO_Y, LOGO_Y};
   /**
    * Delays count update calls. At 20 frames per second SHORT_DELAY is (20*3)/2 = 30, the first
    * image waits 100 and the last waits 60.
    */
   private final int[] delay = new int[]{GameConfig.framesPerSecond * 5, SHORT_DELAY, SHORT_DELAY, GameConfig.framesPerSecond * 3};
   private final String[] logos = new String[]{"/gmg.png", "/logo-playerx.png", "/logo-shs.png", "/SplashScreen.png"};
   private boolean skipLogo3 = false;
   private Image logo = null;
   private int counter;
   private int currLogoIdx;
   private boolean started;
   public boolean logosFinished = false;

   public void reset() {
      // Only menu index 3 shows the configurable first image from GameConfig.splashImage.
      // Otherwise the sequence starts at index 1.
      if (GameConfig.menuIndex == 3) {
         this.currLogoIdx = 0;
         this.logos[this.currLogoIdx] = "/" + GameConfig.splashImage;
      } else {
         this.currLogoIdx = 1;
      }

      this.logo = Utils.loadImage(this.logos[this.currLogoIdx]);
      // If the loaded image is one pixel high, it is dropped and the sequence starts at index 1
      // instead.
      if (GameConfig.menuIndex == 3 && this.logo.getHeight() == 1) {
         this.currLogoIdx = 1;
         this.logo = Utils.loadImage(this.logos[this.currLogoIdx]);
      }

      this.started = true;
      CommandMenu.setCommands(GameConfig.splashKeyLabel, (byte)0, GameConfig.splashKeyLabel, (byte)0);
      // This last path is replaced only after loading, so it takes effect when update later loads
      // that index.
      this.logos[this.logos.length - 1] = "/SplashScreen-en.png";
   }

   public void handleKey(int key) {
      if (this.currLogoIdx < this.logos.length) {
         // Pushes counter past the current delay so the next update advances to the following image.
         this.counter = this.delay[this.currLogoIdx] + 1;
      }

   }

   public void update() {
      // Each delay counts updates; the image changes on the update after counter exceeds it.
      if (this.counter > this.delay[this.currLogoIdx]) {
         // Past the last image, requestedState 1 hands control onward, and clearing started stops
         // paint from drawing.
         if (this.currLogoIdx == this.logos.length - 1) {
            this.logo = null;
            GameConfig.requestedState = 1;
            this.started = false;
            this.logosFinished = true;
         } else {
            this.logo = null;
            ++this.currLogoIdx;
            this.logo = Utils.loadImage(this.logos[this.currLogoIdx]);
            this.counter = 0;
         }
      } else {
         ++this.counter;
      }

   }

   public void paint(Graphics g) {
      if (this.started) {
         g.setColor(this.bgClr[this.currLogoIdx]);
         g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         if (this.logo != null) {
            if (this.currLogoIdx == 3 && !this.skipLogo3) {
               // Pinned to the top edge; other images are centred at logoY.
               g.drawImage(this.logo, GameConfig.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            } else {
               g.drawImage(this.logo, GameConfig.screenWidth >> 1, this.logoY[this.currLogoIdx], Graphics.HCENTER | Graphics.VCENTER);
            }
         }

      }
   }
}
