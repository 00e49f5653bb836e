import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu of available languages; the row order follows GameConfig.availableLanguages, so row i shows
 * language availableLanguages[i].
 */
public class MenuScreen implements GameScreen {
   private String[] labels;
   public int scrollDelay = 1000;
   private int itemCount;
   private int selectedIndex;
   private int shadowOffset;
   private Image itemImage;
   private BitmapFont normalFont;
   private BitmapFont selectedFont;
   private BitmapFont shadowFont;
   private int itemWidth;
   private int itemHeight;
   private int itemX;
   private int itemSpacing;
   private int itemsY;
   private String rightLabel = "";
   private int[][] itemBounds;

   public MenuScreen(GameCanvas canvas) {
   }

   public void reset() {
      this.itemCount = GameConfig.availableLanguages.length;
      this.labels = new String[this.itemCount];

      int value;
      for(value = 0; value < this.itemCount; ++value) {
         int language = GameConfig.availableLanguages[value];
         this.labels[value] = GameConfig.languageNames[language].toUpperCase();
      }

      // languageIndex is used as a row index here, so it must lie in 0..itemCount-1 or the next line
      // throws.
      this.selectedIndex = GameConfig.languageIndex;
      CommandMenu.setActive(true);
      value = GameConfig.availableLanguages[this.selectedIndex];
      CommandMenu.setCommands(GameConfig.selectLabels[value], (byte)6, this.rightLabel, (byte)0);
      this.itemImage = Utils.loadImage("/Panel_LightMain.png");
      this.shadowOffset = GameConfig.cursorShadowOffset;
      this.normalFont = GameConfig.menuFont;
      this.selectedFont = GameConfig.menuCursorFont;
      this.shadowFont = GameConfig.menuShadowFont;
      // Gap between rows is 1/50 of the screen height, e.g. 4 px on a 208 px screen.
      value = GameConfig.screenHeight / 50;
      this.itemWidth = this.itemImage.getWidth();
      this.itemHeight = this.itemImage.getHeight();
      this.itemX = (GameConfig.screenWidth - this.itemWidth) / 2;
      this.itemSpacing = this.itemHeight + value;
      // Centres the stacked rows vertically within the area above viewHeight; a negative result
      // pushes the first rows off the top.
      this.itemsY = (GameConfig.viewHeight - this.itemSpacing * this.itemCount) / 2;
      this.layoutItems();
   }

   public void update() {
   }

   public void paint(Graphics graphics) {
      graphics.setColor(1056858);
      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      int centerX = GameConfig.screenWidth / 2;
      int firstCenterY = this.itemsY + this.itemHeight / 2;
      if (this.itemImage != null) {
         int count = this.labels.length;

         for(int i = 0; i < count; ++i) {
            graphics.drawImage(this.itemImage, this.itemX, this.itemsY + i * this.itemSpacing, Graphics.TOP | Graphics.LEFT);
            if (this.selectedIndex == i) {
               this.shadowFont.drawString(graphics, this.labels[i], centerX, firstCenterY + i * this.itemSpacing, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               this.normalFont.drawString(graphics, this.labels[i], centerX, firstCenterY + i * this.itemSpacing, Graphics.HCENTER | Graphics.VCENTER);
            }
         }

         // The selected label is drawn a second time, shifted, on top of its shadow
         int selectedX = centerX - this.shadowOffset;
         // shadowOffset shifts the copy up and to the left by the same amount, so an offset of 0
         // draws it exactly over the shadow.
         int selectedY = firstCenterY + this.selectedIndex * this.itemSpacing - this.shadowOffset;
         this.selectedFont.drawString(graphics, this.labels[this.selectedIndex], selectedX, selectedY, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public void handleKey(int key) {
      // Key 3 moves up and key 4 moves down; both wrap around at the ends of the list.
      if (key == 3) {
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount - 1;
         }

         this.updateCommands();
      } else if (key == 4) {
         ++this.selectedIndex;
         if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = 0;
         }

         this.updateCommands();
      } else if (key == 6 || key == 5) {
         // Requests a state change to 71 plus the row; GameStateManager.update maps codes 71..76
         // back to rows, so six rows at most can be picked.
         GameConfig.requestedState = 71 + this.selectedIndex;
      }

   }

   private void updateCommands() {
      int language = GameConfig.availableLanguages[this.selectedIndex];
      CommandMenu.setCommands(GameConfig.selectLabels[language], (byte)6, this.rightLabel, (byte)0);
   }

   /**
    * Records the screen rectangle of each row as {x, y, width, height}, using the same spacing
    * that paint uses.
    */
   private void layoutItems() {
      int count = this.labels.length;
      int y = this.itemsY;
      this.itemBounds = new int[count][4];

      for(int i = 0; i < count; ++i) {
         this.itemBounds[i][0] = this.itemX;
         this.itemBounds[i][1] = y;
         this.itemBounds[i][2] = this.itemWidth;
         this.itemBounds[i][3] = this.itemHeight;
         y += this.itemSpacing;
      }

   }
}
