/*
 * Runs the game's screen flow once per frame. start either opens a language menu or goes straight
 * to loading, and update then builds the shared screens one loading step per frame. After that,
 * update swaps currentScreen whenever GameConfig.requestedState differs from
 * GameConfig.currentState. The chosen screen receives update, paint and handleKey through update,
 * render and onKey, while pause and resume only flip a static flag that render checks to draw a
 * paused page instead. load and save move the player number and GameConfig.saveSlots through a
 * stream, and mapKey turns device key codes and game actions into the small codes the screens
 * read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Owns the screens and switches between them: GameConfig.requestedState holds the requested state and
 * GameConfig.currentState the current one, and a switch happens when they differ.
 */
public class GameStateManager {
   public GameMIDlet midlet;
   public GameCanvas canvas;
   private MainScreen hud;
   private MenuScreen menuScreen;
   public static OptionsScreen optionsScreen;
   public static HelpScreen helpScreen;
   public static AboutScreen aboutScreen;
   public static CreditsScreen creditsScreen;
   public static HighScoresScreen highScoresScreen;
   private SplashScreen titleScreen;
   private GameScreen currentScreen;
   /**
    * Static and checked by render in every phase, so a pause requested before loading ends still
    * changes what is drawn.
    */
   public static boolean paused;
   private String[] labels;
   /**
    * True from startLoading until the step after the last screen is built; while it is set, onKey
    * drops every key.
    */
   public boolean loading;
   /**
    * Counts loading frames; render reads it to size the progress bar, and loadStepCount of 8
    * matches the seven building steps plus the idle step 0 before the default branch ends loading.
    */
   private int loadStep = 0;
   private int loadStepCount = 8;
   private Font font;
   private boolean started;
   private boolean choosingLanguage;

   public GameStateManager(GameCanvas canvas, GameMIDlet midlet, int width, int height) {
      this.canvas = canvas;
      this.midlet = midlet;
      // Starting both states equal means update switches nothing until some code requests a
      // different state.
      GameConfig.currentState = -3;
      GameConfig.requestedState = -3;
      GameConfig.screenWidth = width;
      GameConfig.screenHeight = height;
      // viewHeight is the screen height less the height reserved at the bottom by softKeyHeight.
      GameConfig.viewHeight = height - GameConfig.softKeyHeight;
      GameConfig.viewWidth = width;
      GameConfig.screenCenterX = width / 2;
      GameConfig.screenCenterY = height / 2;
      // Cleared here and on every screen switch; only the high scores case sets it again.
      GameConfig.allDigitKeys = false;
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      GameConfig.playerNumber = 0;
      this.started = false;
   }

   public void pause() {
      if (GameConfig.labels != null) {
         // Before step 1 of loading there are no labels, so a literal "OK" stands in; the left
         // side gets an empty label with code 0, as unused sides do in loadLabels.
         CommandMenu.setCommands("", (byte)0, GameConfig.labels[36], (byte)16);
      } else {
         CommandMenu.setCommands("", (byte)0, "OK", (byte)16);
      }

      paused = true;
      // Only the credits, about and high scores screens are told about the pause; other screens
      // see just the static flag.
      if (this.currentScreen == creditsScreen) {
         creditsScreen.onPause();
      }

      if (this.currentScreen == aboutScreen) {
         aboutScreen.onPause();
      }

      if (this.currentScreen == highScoresScreen) {
         highScoresScreen.onPause();
      }

   }

   public void resume() {
      // Only the flag is cleared; the soft-key commands set by pause stay until some screen sets
      // others.
      paused = false;
   }

   public boolean isActive() {
      return true;
   }

   public void start() {
      // Audio is set up before any screen exists, so the first screen sees these defaults.
      GameConfig.volumeLevels = new int[]{0, 2};
      GameConfig.soundReady = true;
      GameConfig.musicReady = true;
      GameConfig.pendingMusic = 0;
      GameConfig.soundSetting = 0;
      GameConfig.musicSetting = 0;
      // Fonts are loaded before the menu because MenuScreen.reset reads menuFont, menuCursorFont,
      // menuShadowFont and cursorShadowOffset.
      this.loadFonts();
      // A language menu is shown first when more than one language is available
      this.choosingLanguage = GameConfig.availableLanguages.length > 1;
      if (this.choosingLanguage) {
         this.menuScreen = new MenuScreen(this.canvas);
         this.currentScreen = this.menuScreen;
         this.currentScreen.reset();
         // State 70 marks the language menu, and choosing a row there requests 71 plus the row
         // index, which update turns into a language.
         GameConfig.currentState = 70;
         GameConfig.requestedState = 70;
      } else {
         // With a single language no state is requested here, so both states stay at -3 until
         // loading finishes and requests 0.
         this.startLoading();
      }

   }

   private void loadLabels() {
      // The labels file is picked by the language code in languageCode, so a language must be
      // chosen before loading step 1 runs.
      GameConfig.labels = Utils.readStringArray("labels_" + GameConfig.languageCode + ".dat", this);
      this.labels = GameConfig.labels;
      String empty = "";
      // Each entry pairs a left label and command code with a right one; labels[29] always goes
      // with 8 and labels[33] with 10, but labels[30] pairs with 13 in one entry and 60 in
      // another. The highest label index read anywhere in this class is 53, so the labels file
      // needs at least 54 strings.
      GameConfig.selectBackEntry = new CommandSpec(this.labels[27], (byte)6, this.labels[29], (byte)8);
      GameConfig.selectExitEntry = new CommandSpec(this.labels[27], (byte)6, this.labels[5], (byte)9);
      GameConfig.backOnlyEntry = new CommandSpec(empty, (byte)0, this.labels[29], (byte)8);
      GameConfig.changeExitEntry = new CommandSpec(this.labels[31], (byte)11, this.labels[5], (byte)9);
      GameConfig.undoBackEntry = new CommandSpec(this.labels[30], (byte)13, this.labels[29], (byte)8);
      GameConfig.continueSkipEntry = new CommandSpec(this.labels[38], (byte)15, this.labels[37], (byte)30);
      GameConfig.changeBackEntry = new CommandSpec(this.labels[31], (byte)11, this.labels[29], (byte)8);
      GameConfig.continueOnlyEntry = new CommandSpec(empty, (byte)0, this.labels[38], (byte)15);
      GameConfig.noKeysEntry = new CommandSpec(empty, (byte)0, empty, (byte)0);
      GameConfig.selectMenuEntry = new CommandSpec(this.labels[27], (byte)6, this.labels[33], (byte)10);
      GameConfig.selectOnlyEntry = new CommandSpec(this.labels[27], (byte)6, empty, (byte)0);
      GameConfig.okMenuEntry = new CommandSpec(this.labels[32], (byte)12, this.labels[33], (byte)10);
      GameConfig.okOnlyEntry = new CommandSpec(this.labels[32], (byte)12, empty, (byte)0);
      GameConfig.menuOnlyEntry = new CommandSpec(empty, (byte)0, this.labels[33], (byte)10);
      GameConfig.deselectMenuEntry = new CommandSpec(this.labels[28], (byte)58, this.labels[33], (byte)10);
      GameConfig.playBackEntry = new CommandSpec(this.labels[1], (byte)59, this.labels[29], (byte)8);
      GameConfig.undoMenuEntry = new CommandSpec(this.labels[30], (byte)60, this.labels[33], (byte)10);
      GameConfig.clearMenuEntry = new CommandSpec(this.labels[41], (byte)61, this.labels[33], (byte)10);
      GameConfig.hintMenuEntry = new CommandSpec(this.labels[40], (byte)57, this.labels[33], (byte)10);
      GameConfig.doneOnlyEntry = new CommandSpec(empty, (byte)0, this.labels[6], (byte)31);
      GameConfig.yesNoEntry = new CommandSpec(this.labels[25], (byte)53, this.labels[26], (byte)54);
   }

   private void loadFonts() {
      // The menu fonts are disabled; the default font is always used
      byte useDefaultFont = 1;
      if (GameConfig.screenHeight <= 176 || useDefaultFont != 0) {
         GameConfig.menuFont = BitmapFont.loadColored("/fnt-default.shf", 7490087);
         // The default branch reuses shopFont and introFont, the same pair renderPaused draws
         // with, so they must already hold fonts when start runs.
         GameConfig.menuCursorFont = GameConfig.shopFont;
         GameConfig.menuShadowFont = GameConfig.introFont;
         GameConfig.listFont = GameConfig.menuFont;
         GameConfig.listCursorFont = GameConfig.menuCursorFont;
         GameConfig.listShadowFont = GameConfig.menuShadowFont;
         GameConfig.titleShadowOffset = 1;
         GameConfig.cursorShadowOffset = 0;
         GameConfig.listShadowOffset = 0;
      } else {
         GameConfig.menuFont = BitmapFont.loadColored("/fnt-menu-brown.shf", 7490087);
         GameConfig.menuCursorFont = BitmapFont.loadColored("/fnt-menu-white.shf", 16777215);
         GameConfig.menuShadowFont = BitmapFont.loadColored("/fnt-menu-black.shf", 0);
         GameConfig.listFont = GameConfig.menuFont;
         GameConfig.listCursorFont = GameConfig.menuCursorFont;
         GameConfig.listShadowFont = GameConfig.menuShadowFont;
         // Shadow offsets grow with the screen: up to 260 px high they are 1, taller screens get
         // 2.
         if (GameConfig.screenHeight <= 260) {
            GameConfig.titleShadowOffset = 1;
            GameConfig.cursorShadowOffset = 1;
            GameConfig.listShadowOffset = 1;
         } else {
            GameConfig.titleShadowOffset = 2;
            GameConfig.cursorShadowOffset = 2;
            GameConfig.listShadowOffset = 2;
         }
      }

   }

   private void startLoading() {
      // Soft-key commands stay off for the whole loading phase.
      CommandMenu.setActive(false);
      this.loading = true;
   }

   public void initSaveData() {
      // A fresh save has a new player number and nine null slots, each of which save writes as a
      // length of 0.
      GameConfig.playerNumber = Utils.randomInt(99);
      GameConfig.saveSlots = new byte[9][];
   }

   /**
    * Reads the layout save writes: player number, a marker int, a slot count, each slot as a
    * length followed by that many bytes, and a closing marker int; both markers are read and
    * ignored.
    */
   public void load(DataInputStream stream) throws Exception {
      GameConfig.playerNumber = stream.readInt();
      stream.readInt();
      int count = stream.readInt();
      // A count of 0 leaves saveSlots as it was; a count above 9 would index past the nine-slot
      // array allocated here.
      if (count > 0) {
         GameConfig.saveSlots = new byte[9][];

         for(int i = 0; i < count; ++i) {
            int length = stream.readInt();
            // A length of 0 leaves the slot null, which is how save writes a null slot, so empty
            // slots survive a save and load round trip.
            if (length > 0) {
               GameConfig.saveSlots[i] = new byte[length];
               stream.read(GameConfig.saveSlots[i], 0, length);
            }
         }
      }

      stream.readInt();
   }

   public void save(DataOutputStream stream) throws Exception {
      stream.writeInt(GameConfig.playerNumber);
      stream.writeInt(69);
      if (GameConfig.saveSlots != null) {
         stream.writeInt(GameConfig.saveSlots.length);

         for(int i = 0; i < GameConfig.saveSlots.length; ++i) {
            if (GameConfig.saveSlots[i] == null) {
               stream.writeInt(0);
            } else {
               stream.writeInt(GameConfig.saveSlots[i].length);
               stream.write(GameConfig.saveSlots[i], 0, GameConfig.saveSlots[i].length);
            }
         }
      } else {
         // A null saveSlots is written as a count of 0, which load reads back by leaving the slots
         // untouched.
         stream.writeInt(0);
      }

      stream.writeInt(70);
   }

   public void update() {
      if (this.choosingLanguage) {
         if (GameConfig.currentState != GameConfig.requestedState) {
            switch (GameConfig.requestedState) {
               case 71:
               case 72:
               case 73:
               case 74:
               case 75:
               case 76:
                  // Example: the menu's third row requests 73, so languageIndex becomes
                  // availableLanguages[2]; only six such states are handled, so rows past the
                  // sixth select nothing.
                  GameConfig.languageIndex = GameConfig.availableLanguages[GameConfig.requestedState - 71];
                  GameConfig.languageCode = GameConfig.languageCodes[GameConfig.languageIndex];

                  this.choosingLanguage = false;
                  this.startLoading();
            }
         }

         // update is called every frame here and below, not only when a screen is left.
         this.currentScreen.update();
      } else {
         if (this.loading) {
            // One loading step per frame
            switch (this.loadStep) {
               // Step 0 does no work, so the first loading frame shows an empty bar before
               // anything slow runs.
               case 0:
                  break;
               case 1:
                  // Labels are read after save data and once languageCode is settled; every later
                  // screen can use GameConfig.labels.
                  this.canvas.readSaveData();
                  this.loadLabels();
                  // TextBubble's constructor reads Viewport.width and Viewport.height, so the
                  // Viewport is created first; it also stores itself in TextBubble.instance, so
                  // its object is kept.
                  new Viewport();
                  new TextBubble();
                  this.hud = new MainScreen(this.canvas);
                  break;
               case 2:
                  aboutScreen = new AboutScreen();
                  break;
               case 3:
                  creditsScreen = new CreditsScreen();
                  break;
               case 4:
                  highScoresScreen = new HighScoresScreen();
                  break;
               case 5:
                  optionsScreen = new OptionsScreen(this.canvas);
                  break;
               case 6:
                  helpScreen = new HelpScreen(this.canvas);
                  break;
               case 7:
                  this.titleScreen = new SplashScreen();
                  break;
               // Reached when loadStep is 8, the step after the title screen is built.
               default:
                  this.loading = false;
                  // Sets requestedState to 0 while currentState is still 70, so the next frame runs the switch
                  // below and enters the title screen.
                  GameConfig.requestedState = 0;
                  this.currentScreen = this.titleScreen;
                  GameConfig.musicReady = false;
            }

            // Incremented after the step runs, so on the next paint the bar covers the steps
            // already done.
            ++this.loadStep;
         } else {
            if (GameConfig.currentState != GameConfig.requestedState) {
               // These three values are reset on every switch, whatever the target screen is.
               GameConfig.allDigitKeys = false;
               GameConfig.isRunning = false;
               GameConfig.playerName = "";
               switch (GameConfig.requestedState) {
                  case 0:
                     this.currentScreen = this.titleScreen;
                     GameConfig.musicReady = false;
                     break;
                  case 1:
                     // Music starts only when the game is not marked paused; the case then falls
                     // into case 21's break without side effects.
                     this.currentScreen = this.hud;
                     if (!GameConfig.gamePaused) {
                        GameConfig.musicReady = true;
                        GameConfig.pendingMusic = 0;
                     }
                  // For 21 currentScreen is left as it was, and the exit branch below handles it.
                  case 21:
                     break;
                  case 80:
                     // The hud is built in loading step 1, so these menu cases rely on loading
                     // having finished.
                     this.hud.clearCellStatus();
                     this.currentScreen = optionsScreen;
                     GameConfig.musicReady = false;
                     break;
                  case 82:
                     this.hud.clearCellStatus();
                     this.currentScreen = highScoresScreen;
                     GameConfig.musicReady = false;
                     // allDigitKeys is set only for the high scores screen, which turns on the full
                     // digit keypad in mapKey.
                     GameConfig.allDigitKeys = true;
                     break;
                  case 84:
                     this.hud.clearCellStatus();
                     this.currentScreen = creditsScreen;
                     GameConfig.musicReady = false;
                     break;
                  case 86:
                     this.hud.clearCellStatus();
                     this.currentScreen = helpScreen;
                     GameConfig.musicReady = false;
                     break;
                  case 88:
                     this.hud.clearCellStatus();
                     this.currentScreen = aboutScreen;
                     GameConfig.musicReady = false;
                     break;
                  default:
                     // Any state not named above, such as 70, shows the hud.
                     this.currentScreen = this.hud;
               }

               // On exit the current screen is not reset; requestExit is called first and the save
               // data is written after it.
               if (GameConfig.requestedState == 21) {
                  GameConfig.musicReady = false;
                  this.canvas.requestExit();
                  this.canvas.writeSaveData();
               } else {
                  this.currentScreen.reset();
               }

               // Copying the request only after the switch means each request is handled exactly
               // once.
               GameConfig.currentState = GameConfig.requestedState;
            }

            this.currentScreen.update();
         }

         // Handled in both the loading and running phases, but not while the language menu is up.
         if (GameConfig.linkRequested) {
            GameConfig.linkRequested = false;

            try {
               if (GameConfig.hasMenuLink) {
                  this.midlet.platformRequest(GameConfig.menuLink);
                  // When menuIndex is 1, the game quits right after the link request; platform
                  // errors are swallowed, so a failed request leaves the game running.
                  if (GameConfig.menuIndex == 1) {
                     this.midlet.exitGame();
                  }
               }
            } catch (Exception e) {
            }
         }

      }
   }

   public void render(Graphics graphics) {
      int height;
      // The language menu draws before any labels exist, so its pause text is a literal string.
      if (this.choosingLanguage) {
         graphics.setColor(1056858);
         graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         graphics.setColor(16777215);
         if (paused) {
            graphics.drawString("Paused", GameConfig.screenWidth / 2, GameConfig.viewHeight / 2, Graphics.HCENTER | Graphics.TOP);
         } else {
            this.currentScreen.paint(graphics);
         }

      } else if (this.loading) {
         height = this.canvas.getHeight();
         int width = this.canvas.getWidth();
         graphics.setColor(0);
         graphics.fillRect(0, 0, width, height);
         // Before loading step 1 there are no labels for the paused screen.
         if (paused && this.labels != null) {
            this.renderPaused(graphics);
         } else {
            if (GameConfig.labels != null) {
               graphics.setColor(16777215);
               graphics.drawString(GameConfig.labels[52], GameConfig.screenCenterX, GameConfig.screenCenterY, Graphics.HCENTER | Graphics.TOP);
            }

            // Loading progress bar
            int barWidth = width / 2;
            int barHeight = height / 20;
            // barX is a quarter of the width, which centres a half-width bar: on a 176 px wide
            // canvas the bar spans 44 to 132. On a 208 px tall canvas barHeight is 10 and the bar
            // sits 20 px plus softKeyHeight above the bottom.
            int barX = barWidth / 2;
            int barY = height - barHeight * 2 - GameConfig.softKeyHeight;
            graphics.setColor(16777215);
            graphics.drawRect(barX, barY, barWidth, barHeight);
            // Clipping to the inside of the outline keeps the fill off the border.
            graphics.setClip(barX + 1, barY + 1, barWidth - 1, barHeight - 1);
            // The fill is the part of the box's inside done so far. For example, step 4 of 8 in a
            // box 88 px wide fills 43 px.
            graphics.fillRect(barX + 1, barY + 1, barWidth * this.loadStep / this.loadStepCount - 1, barHeight - 1);
            // The full clip is restored, so later drawing is not confined to the bar.
            graphics.setClip(0, 0, width, height);
         }

      } else {
         if (paused) {
            this.renderPaused(graphics);
         } else {
            this.currentScreen.paint(graphics);
         }

      }
   }

   private void renderPaused(Graphics graphics) {
      int centerX = GameConfig.screenWidth / 2;
      int centerY = GameConfig.viewHeight / 2;
      graphics.setColor(51);
      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      // An image one pixel high is treated as no image; ResourceArchive.loadImage returns a 20 by
      // 1 image when loading fails.
      if (GameConfig.backgroundImage != null && GameConfig.backgroundImage.getHeight() != 1) {
         graphics.drawImage(GameConfig.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      // The same label is drawn twice: the introFont copy sits at the centre and the shopFont copy
      // one pixel up and left on top of it, like the shadowed menu text.
      GameConfig.introFont.drawString(graphics, this.labels[53], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
      GameConfig.shopFont.drawString(graphics, this.labels[53], centerX - 1, centerY - 1, Graphics.HCENTER | Graphics.TOP);
   }

   public int mapKey(int keyCode, int gameAction) {
      // A result of 0 means no key code matched, which sends the lookup on to the game action.
      int result = 0;
      // With allDigitKeys set all digits 0 to 9 are mapped; otherwise only the corner digits 1, 3, 7
      // and 9 are mapped.
      if (GameConfig.allDigitKeys) {
         switch(keyCode) {
            case 48:
               result = 27;
               break;
            case 49:
               result = 18;
               break;
            case 50:
               result = 19;
               break;
            case 51:
               result = 20;
               break;
            case 52:
               result = 21;
               break;
            case 53:
               result = 22;
               break;
            case 54:
               result = 23;
               break;
            case 55:
               result = 24;
               break;
            case 56:
               result = 25;
               break;
            case 57:
               result = 26;
         }
      } else {
         switch(keyCode) {
            case 49:
               result = 18;
               break;
            case 51:
               result = 20;
               break;
            case 55:
               result = 24;
               break;
            case 57:
               result = 26;
         }
      }

      // Star and pound are mapped in both modes. Example: key code 50 with allDigitKeys off maps
      // to nothing here, so its game action decides the result.
      switch(keyCode) {
         case 35:
            result = 29;
            break;
         case 42:
            result = 28;
      }

      if (result != 0) {
         return result;
      } else {
         // Uses the MIDP game action values: UP (1) gives 3, LEFT (2) gives 1, RIGHT (5) gives 2,
         // DOWN (6) gives 4 and FIRE (8) gives 5, while every other action, including 0, gives 7.
         // MenuScreen reads 3 and 4 as up and down and 5 as select.
         switch(gameAction) {
            case 1:
               result = 3;
               break;
            case 2:
               result = 1;
               break;
            case 3:
            case 4:
            case 7:
            default:
               result = 7;
               break;
            case 5:
               result = 2;
               break;
            case 6:
               result = 4;
               break;
            case 8:
               result = 5;
         }

         return result;
      }
   }

   public void onKey(int key) {
      // Keys pressed during loading are dropped, but the language menu gets them because loading
      // is still false while it is shown.
      if (!this.loading) {
         this.currentScreen.handleKey(key);
      }

   }
}
