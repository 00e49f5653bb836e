/*
 * Runs a menu screen that has several modes: a plain list, value rows, a paged or single-page
 * grid, a scrolling map, a star list, a text dialog and a speech bubble. configure receives the
 * labels, targets, status bytes and command entries for one mode, loads the images the first time,
 * and computes the layout and the touch hit boxes. handleKey moves the shared cursor and, on a
 * selection, writes nextState and in most cases pushes currentState onto history. update advances
 * the bubble, the dialog and the map scroll, and paint draws whatever mode and cursor currently
 * hold. dispatchAction and pickAction pass the matching CommandSpec to CommandMenu, and nothing
 * runs until reset sets active.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mode field picks the behaviour: 0 plain list, 1 value rows then plain rows, 2 paged grid
 * with arrows and footer, 3 text dialog, 4 single-page grid, 5 scrolling map, 6 star list, 7
 * dialog with caption, 8 speech bubble only.
 */
public class MenuScreen2 implements GameScreen {

    /**
     * Shared label table. It must be declared before lockedLabel, which reads entry 54 in its
     * initialiser, because field initialisers run in declaration order.
     */
    private String[] labels = GameConfig.labels;

    /**
     * Text dialog for modes 3 and 7. message creates it on its first call and only re-bounds it
     * afterwards, so update and paint in those modes need message to have run first.
     */
    private MenuList dialog;
    
    /**
     * These panel and icon images are loaded together in configure while titleImage is still null,
     * and later configure calls reuse them.
     */
    private Image titleImage;
    private Image smallPanelImage4;
    private Image mainPanelImage;
    private Image smallPanelImage1;
    private Image smallPanelImage2;
    private Image smallPanelImage3;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private Image tickImage;
    private Image starEmptyImage;
    private Image starFullImage;
    private Image yellowMarkerImage;
    private Image greenMarkerImage;
    private Image redMarkerImage;
    private Image crosshairImage;
    /**
     * Loaded on the first mode-5 configure. An image whose height is 1 counts as missing, and
     * configure then falls back to mode 4.
     */
    public Image mapImage;

    /**
     * Copies of the shared GameConfig fonts, taken again on every configure. The names do not
     * match the GameConfig names one to one: shadowFont holds menuCursorFont and highlightFont
     * holds menuShadowFont.
     */
    private BitmapFont baseFont;
    private BitmapFont shadowFont;
    private BitmapFont highlightFont;
    private BitmapFont labelFont;
    private BitmapFont selectedFont;
    private BitmapFont selectedLabelFont;

    private int titleX;
    private int titleY;
    /**
     * The Y just below the title panel, or 5 when the title is hidden. Every centered layout
     * measures its free space from here down to viewHeight.
     */
    private int listTop;
    private int titleHeight;
    private int smallPanelX;
    private int captionY;
    private int smallPanelHeight;
    private int thirdRowY;
    private int listX;
    private int listStartY;
    /**
     * The height of one main panel plus the screenHeight/50 spacing. It is the step between list
     * rows and between plain rows in mode 1.
     */
    private int rowSpacing;
    private int listImageWidth;
    private int listImageHeight;
    /**
     * The list is always centered as if it had five rows, however many items are actually drawn.
     */
    private final int visibleRows = 5;
    private int cellX;
    private int rightCellX;
    private int cellY;
    private int cellSpacingY;
    private int labelX;
    private int valueX;
    private int labelOffsetY;
    /**
     * These are defaults only. Mode 1 overwrites both counts from valueLabels and itemLabels in
     * configure.
     */
    private int valueRowCount = 4;
    private int plainRowsY;
    private int plainRowCount = 2;
    /**
     * Grid geometry for modes 2, 4 and 5, set in configure. A grid cell step is one cell image
     * plus the border taken from smallPanelImage1.
     */
    private int gridX;
    private int gridY;
    private int gridCellWidth;
    private int gridCellHeight;
    private int cellImageWidth;
    private int cellImageHeight;
    /**
     * Half the cell image size. It is the offset from a cell's top-left corner to its center for
     * labels, icons, arrows and stars.
     */
    private int cellCenterX;
    private int cellCenterY;
    private int gridTopY;
    private int cellHalfHeight;
    /**
     * Y of the footer panel in mode 2. It is pinned near the bottom in compact layout and sits
     * under the grid otherwise.
     */
    private int footerY;
    /**
     * Added to the zero-based cell index so that grid cells are labelled from 1.
     */
    private final int baseIndex = 1;
    /**
     * The map's page-turn arrow panel: the right arrow sits a quarter cell in from the right edge,
     * the left one a quarter cell from the left, and both sit three cell heights above viewHeight.
     */
    private int arrowLeftX;
    private int arrowRightX;
    private int arrowY;
    /**
     * The dialog rectangle and padding, set by message. paintOverlay also uses dialogY and
     * dialogHeight for the backdrop band.
     */
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogPadX;
    private int dialogPadY;
    public static int pageCount = 3;
    /**
     * Status for a locked cell or a hidden list item. The cursor refuses or skips it, paint greys
     * it or marks it red, and pickAction answers it with backOnlyEntry.
     */
    public final byte STATE_HIDDEN = -1;
    /**
     * Per-cell status for the grid and map modes, indexed by absolute cell number. -1 means
     * hidden, and values above 0 draw a tick or a yellow marker. It is read at the cursor by
     * paintStars, paintStarRow and pickAction.
     */
    public byte[] cellStatus;
    /**
     * The current grid page, 0 to 2. In mode 2 a page holds 20 cells, so page p shows the cells
     * from p*20 to p*20+19.
     */
    public int pageIndex;
    /**
     * Map scroll state: scrollStep is added to scrollOffset on each update until scrollTarget is
     * reached.
     */
    private int scrollStep;
    private int scrollTarget;
    private int lastCursor;
    private int lastMode;

    /**
     * Pixel offsets for the two-font text effect: the top font is drawn this many pixels up and to
     * the left of the one beneath.
     */
    private int titleShadowOffset;
    private int cursorShadowOffset;
    private int selectedShadowOffset;
    /**
     * The map slot index where the view changes. Stepping between slot 5 and slot 6 starts a
     * scroll, and paint shows the right arrow while the cursor is below 6.
     */
    private byte scrollBoundary = 6;

    /**
     * In the list modes there is one label per row. In mode 2, entries 0 to 2 are the page titles
     * and entry 3 is the footer label.
     */
    private String[] itemLabels;
    private String titleText;
    private String captionText;
    /**
     * State values copied into nextState on a selection. The list modes and mode 1 index it by
     * cursor; the grid, map and dialog modes read only entries 0 and 1.
     */
    private int[] itemTargets;
    /**
     * Mode 1 only: one array of choice labels per value row. selectedIndices holds each row's
     * current choice and is written in place.
     */
    private String[][] valueLabels;
    private int[] selectedIndices;
    /**
     * Command entries for CommandMenu. With exactly one entry it serves every cursor position;
     * otherwise dispatchAction indexes it by cursor.
     */
    private CommandSpec[] actions;
    /**
     * Mode 6 per-item state: -1 hides the row from the cursor, and STATE_FULL (10) draws a full
     * star.
     */
    private byte[] itemStates;

    /**
     * The selected row, cell or map slot. In the grid modes, values under 100 are absolute cell
     * indices, while 100, 102 and 104 stand for the left arrow, the footer and the right arrow.
     */
    public int cursor;
    /**
     * Starts false, so update, handleKey and paint return at once until reset is called.
     */
    private boolean active;

    public final byte STATE_EMPTY = 0;
    public final byte STATE_LOCKED = 1;
    public final byte STATE_OWNED = 2;
    public final byte STATE_SELECTED = 3;
    public final byte STATE_ACTIVE = 4;
    public final byte STATE_DONE = 5;
    public final byte STATE_FULL = 10;

    /**
     * configure itself may change this: mode 5 drops to 4 when there is no map image. message
     * switches it to 3 and showInfoPanel to 8.
     */
    public int mode;
    /**
     * currentState is pushed onto history on most selections. nextState is the result written by
     * handleKey for other code to read.
     */
    public int currentState;
    public int nextState;
    /**
     * Stack of earlier states. Slot 0 is never used, and historyPosition indexes the top entry.
     */
    public int[] history = new int[10];
    public int historyPosition = 0;

    /**
     * Cursor codes for the grid buttons: 100 is the left arrow, 104 the right arrow and 102 the
     * footer. They lie above the highest cell index, 59, so they cannot be mistaken for cells.
     */
    public final int leftButtonCodeValue = 100;
    private final int leftButtonIndexValue = 100;
    private final int rightButtonIndexValue = 104;
    private final int footerButtonIndexValue = 102;

    /**
     * Horizontal map offset in pixels, added to the map image and marker positions. It starts at 0
     * and moves by one viewWidth per scroll.
     */
    public int scrollOffset;
    public boolean scrolling;
    /**
     * True while a speech bubble is showing. Keys then go to the bubble, and pickAction returns
     * okOnlyEntry until update sees the bubble gone.
     */
    public boolean awaitingAnimation;
    /**
     * Set before configure in modes 4 and 5 to show a one-time bubble. configure clears whichever
     * flag it used, and welcome wins when both are set.
     */
    public boolean welcomePending;
    public boolean overlayPending;
    /**
     * promptText is the bubble text for a mode-8 configure; overlayText is shown when
     * overlayPending is set.
     */
    public String promptText;
    public String overlayText;

    /**
     * compactLayout holds for screens of 132 px height or less, and titleVisible for screens
     * taller than 120 px; both are fixed in the constructor.
     */
    private boolean compactLayout;
    private boolean titleVisible;

    /**
     * Drawn by paintStarRow in place of the stars when the cell at the cursor is hidden.
     */
    private final String lockedLabel = labels[54].toUpperCase();

    /**
     * Map marker positions in map-image pixels, one pair per slot. The 15 entries match the map
     * cursor range of 0 to 14 in handleKey.
     */
    private int[] slotX;
    private int[] slotY;
    /**
     * Set by each layout method and cleared by configure, message and showInfoPanel before any new
     * layout.
     */
    private boolean hitBoxesBuilt = false;
    private boolean hasMapArrows;
    /**
     * True only when GameConfig.backgroundImage loaded with a height other than 1. It also gates
     * drawing the map image in mode 5.
     */
    private boolean hasBackground;

    /**
     * Touch rectangles stored as {x, y, width, height}, rebuilt by the layout methods; the row
     * order depends on the mode.
     */
    private int[][] hitBoxes;

    /**
     * Must be called before anything else has an effect, since active starts false.
     */
    public void reset() {
        active = true;
    }

    /**
     * Example heights: 176 px is neither compact nor titleless, 128 px is compact with the title
     * shown, and 120 px is compact with the title hidden.
     */
    public MenuScreen2(){
         if (GameConfig.screenHeight <= 132){
             compactLayout = true;
         }else{
             compactLayout = false;
         }

         if (GameConfig.screenHeight <= 120){
             titleVisible = false;
         }else{
             titleVisible = true;
         }
         // X coordinates of the 15 map slots, paired by index with slotY.
         slotX = new int[]{
             42,
             59,
             72,
             78,
             117,
             138,
             192,
             207,
             226,
             260,
             276,
             288,
             305,
             320,
             337
         };
		 slotY = new int[]{
            46,
            55,
            68,
            84,
            118,
            126,
            96,
            87,
            60,
            63,
            76,
            87,
            114,
            134,
            144
         };

        hasMapArrows = true;

        lastCursor = -1;
        lastMode = -1;

    }

    /**
     * Keeps the caller's arrays by reference, so the choices mode 1 writes into selectedIndices
     * show up in the caller's array. It must run before update or paint, because most layout
     * fields are set only here.
     */
    public void configure(int mode, String title, String[] items, int[] targets,
                          String[][] valueLabels, int[] selectedIndices,
                          byte[] cellStatus, CommandSpec[] actions,
                          int cursor, byte[] itemStates) {
        this.mode = mode;
        this.titleText = title;
        this.itemLabels = items;
        this.itemTargets = targets;
        this.valueLabels = valueLabels;
        this.selectedIndices = selectedIndices;
        this.cellStatus = cellStatus;
        this.actions = actions;
        this.cursor = cursor;
        this.itemStates = itemStates;
        // Only modes 4 and 5 set this. Otherwise dispatchAction falls back to the actions array.
        CommandSpec nextAction = null;

        // The background image is held in GameConfig, so it is loaded once and then reused by
        // later configure calls.
        if (GameConfig.backgroundImage == null) {
            GameConfig.backgroundImage = Utils.loadImage(GameConfig.backgroundPath);
        }

        // An image with a height of 1 is treated as not usable, so no background is drawn.
        hasBackground = (GameConfig.backgroundImage != null
                         && GameConfig.backgroundImage.getHeight() != 1);


        // titleImage doubles as the loaded-once marker for the whole set of panel images.
        if (titleImage == null){
            mainPanelImage = Utils.loadImage("/Panel_LightMain.png");
            titleImage = Utils.loadImage("/Panel_Title.png");
            // Without a usable title panel the main panel image is drawn in its place, and
            // titleHeight follows it.
            if (titleImage.getHeight() == 1)
                titleImage = mainPanelImage;

            smallPanelImage1 = Utils.loadImage("/Panel_LightSmall_1.png");
            smallPanelImage2 = Utils.loadImage("/Panel_LightSmall_2.png");
            smallPanelImage3 = Utils.loadImage("/Panel_LightSmall_3.png");
            smallPanelImage4 = Utils.loadImage("/Panel_LightSmall_4.png");
            arrowLeftImage = Utils.loadImage("/Menu_ArrowLeft.png");
            arrowRightImage = Utils.loadImage("/Menu_ArrowRight.png");
            tickImage = Utils.loadImage("/Menu_Tick.png");
            starEmptyImage = Utils.loadImage("/Menu_StarEmpty.png");
            starFullImage = Utils.loadImage("/Menu_StarFull.png");
            yellowMarkerImage = Utils.loadImage("/map_light_yellow.png");
            greenMarkerImage = Utils.loadImage("/map_light_green.png");
            redMarkerImage = Utils.loadImage("/map_light_red.png");
            crosshairImage = Utils.loadImage("/map_crosshair2.png");
        }

        // Shadow offsets and fonts are copied again on every call, so changes in GameConfig take
        // effect at the next configure.
        titleShadowOffset = GameConfig.titleShadowOffset;
        cursorShadowOffset = GameConfig.cursorShadowOffset;
        selectedShadowOffset = GameConfig.listShadowOffset;

        baseFont = GameConfig.menuFont;
        shadowFont = GameConfig.menuCursorFont;
        highlightFont = GameConfig.menuShadowFont;
        labelFont = GameConfig.listFont;
        selectedFont = GameConfig.listCursorFont;
        selectedLabelFont = GameConfig.listShadowFont;

        if (this.mode == 5) {
            if (mapImage == null) {
                mapImage = Utils.loadImage("/map.png");
            }
            // without a usable map image fall back to the plain grid
            if (mapImage == null || mapImage.getHeight() == 1) {
                this.mode = 4;
            }
        }
        
        // Example: with viewHeight 300, titleY is 10 and listTop is 10 plus the title panel
        // height.
        titleHeight = titleImage.getHeight();
        titleX = (GameConfig.screenWidth - titleImage.getWidth()) / 2;
        titleY = GameConfig.viewHeight / 30;
        // Example: a screen height of 320 gives 6 px of spacing between rows.
        int spacing = GameConfig.screenHeight / 50;
        listTop = titleY + titleHeight;
        // The hidden title is moved just above the screen, and the content starts 5 px from the
        // top.
        if (!titleVisible){
            titleY = -titleHeight;
            listTop = 5;
        }
        int availableHeight = GameConfig.viewHeight - listTop;
        smallPanelHeight = smallPanelImage4.getHeight();
        // The caption panel is centered horizontally and sits one small-panel height below
        // listTop; paint uses it in mode 7.
        smallPanelX = (GameConfig.screenWidth - smallPanelImage4.getWidth()) / 2;
        captionY = listTop + smallPanelHeight;
        thirdRowY = captionY + smallPanelHeight;
        listImageWidth = mainPanelImage.getWidth();
        listImageHeight = mainPanelImage.getHeight();
        listX = (GameConfig.screenWidth - listImageWidth) / 2;
        rowSpacing = listImageHeight + spacing;
        // Centers five rows vertically in the space between listTop and viewHeight. Example: 200 free
        // px with 30 px rows gives a 25 px top margin.
        listStartY = listTop + (availableHeight - visibleRows * rowSpacing) / 2;

        // Each layout method below sets this again. Modes 3 and 8 leave it false.
        hitBoxesBuilt = false;

        if (this.mode == 0) {
            layoutList();
        } else if (this.mode == 8) {

            // The bubble holds the commands at okOnlyEntry until update sees it closed and
            // dispatches again.
            Image avatarImage = Utils.loadImage("/Char1.png");
            TextBubble.instance.setAvatar(avatarImage);
            TextBubble.instance.setText(promptText);
            awaitingAnimation = true;

        } else if (this.mode == 1) {
            // The label panels line up with the title's left edge, and the value panels mirror
            // that margin on the right, with text centered in each.
            int slotWidth = smallPanelImage1.getWidth();
            int slotHeight = smallPanelImage1.getHeight();
            cellX = titleX;
            rightCellX = GameConfig.viewWidth - cellX - smallPanelImage2.getWidth();
            cellSpacingY = slotHeight + spacing;
            valueX = rightCellX + smallPanelImage2.getWidth() / 2;
            labelX = cellX + slotWidth / 2;
            labelOffsetY = slotHeight / 2;
            valueRowCount = this.valueLabels.length;
            plainRowCount = this.itemLabels.length - valueRowCount;
            // Example: 4 value rows at 30 px, a 24 px slot (12 px half gap) and 2 plain rows at 30
            // px give a panel height of 120 + 12 + 60 = 192; with 250 px free, cellY is listTop +
            // 29.
            int panelHeight = cellSpacingY * valueRowCount + slotHeight / 2 + rowSpacing * plainRowCount;
            cellY = listTop + (availableHeight - panelHeight) / 2;
            plainRowsY = cellY + cellSpacingY * valueRowCount + slotHeight / 2;
            layoutSlots();

        } else if (this.mode == 2 || this.mode == 4  || this.mode == 5) {

            // Example: cursor 45 opens page 2, while cursor 60 would give page 3 and resets both
            // page and cursor to 0.
            pageIndex = this.cursor / 20;
            if (pageIndex > 2) {
                pageIndex = 0;
                this.cursor = 0;
            }
            if (this.mode == 4) {
                // Mode 4 always shows page 0; the cursor is left as given.
                pageIndex = 0;
            }
            if (this.mode == 5 || this.mode == 4) {
                if (welcomePending) {
                    Image avatarImage2 = Utils.loadImage("/Char1.png");
                    TextBubble.instance.setAvatar(avatarImage2);
                    if (this.mode == 5) {
                        TextBubble.instance.setText(GameConfig.labels[80]);
                    }else{
                        TextBubble.instance.setText(GameConfig.labels[81]);
                    }
                    awaitingAnimation = true;
                    welcomePending = false;
                } else if (overlayPending) {
                    Image avatarImage2 = Utils.loadImage("/Char1.png");
                    TextBubble.instance.setAvatar(avatarImage2);
                    TextBubble.instance.setText(overlayText);
                    awaitingAnimation = true;
                    overlayPending = false;
                }
                // Computed after the bubble flags, so a bubble just started gives okOnlyEntry.
                nextAction = pickAction();
            }

            cellImageHeight = smallPanelImage3.getHeight();
            cellImageWidth = smallPanelImage3.getWidth();
            // Example: with smallPanelImage1 100 px wide and 30 px cells, the border is 5 and the
            // cell step is 35; with viewWidth 240, gridX is (240 - 175) / 2 + 5 = 37.
            int borderLeftRight = (smallPanelImage1.getWidth() - (cellImageWidth * 3)) / 2;
            cellHalfHeight = cellImageHeight / 2;
            gridCellWidth = cellImageWidth + borderLeftRight;
            gridX = (GameConfig.viewWidth - gridCellWidth * 5) / 2 + borderLeftRight;
            gridCellHeight = cellImageHeight + borderLeftRight;
            // The grid height is one header row, four cell rows and the arrow row (five rows in
            // all), plus half a cell gap before the footer.
            int gridHeight = gridCellHeight + gridCellHeight * 5 + cellImageHeight / 2;
            int totalGridHeight = gridHeight + listImageHeight;
            gridTopY = listTop + (availableHeight - totalGridHeight) / 2;
            
            // On screens of 132 px or less the grid sits near the top and the footer is pinned
            // just above viewHeight, replacing the centered layout.
            if (compactLayout == true) {
                gridY = listTop + 3;
                footerY = GameConfig.viewHeight - mainPanelImage.getHeight() - 2;
            } else {
                // The first grid row starts one cell step below gridTopY, leaving room for the
                // page header that mode 2 paints at gridTopY.
                gridY = gridTopY + gridCellHeight;
                footerY = gridTopY + gridHeight;
            }

            cellCenterX = cellImageWidth / 2;
            cellCenterY = cellImageHeight / 2;
            // Example: with 240 px wide views and 32 px cells, the right arrow is at x 200 and the
            // left one at x 8.
            arrowRightX = GameConfig.viewWidth - cellImageWidth - (cellImageWidth / 4);
            arrowLeftX = cellImageWidth / 4;
            arrowY = GameConfig.viewHeight - cellImageHeight * 2 - cellImageHeight;

            // The hit boxes are built only now, after every grid and arrow coordinate they use has
            // been set.
            if (this.mode == 2) {
                layoutGrid(true);
            } else if (this.mode == 4) {
                layoutGrid(false);
            } else if (this.mode == 5) {
                layoutMap();
            }

        } else if (this.mode == 6) {

            // Moves the cursor down to the next visible item. This only works once reset has run,
            // because handleKey does nothing while the screen is inactive.
            if (this.itemStates[this.cursor] == STATE_HIDDEN) {
                handleKey(4);
            }
            layoutList();
        }
        // Sets the first commands for the new mode; with nextAction still null, actions[0] or
        // actions[cursor] is used.
        dispatchAction(nextAction);
    }

    /**
     * Switches to the mode-3 text dialog. It reuses titleX and listTop from the last configure, so
     * the dialog starts one font line below the title area, ends one line above viewHeight and is
     * inset by titleX on both sides. The commands come straight from restoreAction; dispatchAction
     * is not called.
     */
    public void message(CommandSpec restoreAction, String title, String message) {
        BitmapFont font = GameConfig.introFont;
        dialogX = titleX;
        dialogY = listTop + font.lineHeight;
        dialogWidth = GameConfig.viewWidth - dialogX * 2;
        dialogHeight = GameConfig.viewHeight - dialogY - font.lineHeight;
        dialogPadX = 5;
        dialogPadY = 5;
        if (dialog == null) {
            dialog = new MenuList(dialogX, dialogY, dialogWidth, dialogHeight,
                                dialogPadX, dialogPadY, font);
        } else {
            dialog.setBounds(dialogX, dialogY, dialogWidth, dialogHeight,
                             dialogPadX, dialogPadY, font);
        }
        mode = 3;
        // The title is uppercased here, while configure stores its title as given.
        titleText = title.toUpperCase();
        dialog.reset();
        dialog.setText(message);
        CommandMenu.setCommandsFrom(restoreAction);
        hitBoxesBuilt = false;
    }

    /**
     * Opens a mode-8 bubble without running configure. It keeps the layout of the previous
     * configure and sets the commands from restoreAction.
     */
    public void showInfoPanel(CommandSpec restoreAction, String bubbleText, String caption, int[] targets) {
        captionText = caption;
        itemTargets = targets;
        mode = 8;

        Image avatarImage2 = Utils.loadImage("/Char1.png");
        TextBubble.instance.setAvatar(avatarImage2);
        TextBubble.instance.setText(bubbleText);
        awaitingAnimation = true;

        CommandMenu.setCommandsFrom(restoreAction);
        hitBoxesBuilt = false;
    }

    /**
     * Advances the speech bubble, the dialog and the map scrolling.
     */
    public void update() {
        if (!active) {
            return;
        }

        if (awaitingAnimation) {
            // Called on every frame while waiting. The commands change only once the bubble is
            // inactive and its avatar is hidden.
            TextBubble.instance.onHide();
            if (TextBubble.instance.active) {
                return;
            }
            if (!TextBubble.instance.isAvatarHidden()) {
                return;
            }
            awaitingAnimation = false;
            dispatchAction(pickAction());
        }

        // Both dialog modes need message to have created the dialog before this runs.
        if ((mode == 3) || (mode == 7)) {
            dialog.update();
        }

        if ((mode == 5) && (scrolling)) {
            // Example: a screen and view 240 px wide give a step of 15, so moving from offset 0 to
            // target -240 takes 16 updates.
            this.scrollOffset += this.scrollStep;
            if (this.scrollStep < 0) {
                if (this.scrollOffset <= this.scrollTarget) {
                    this.scrollOffset = this.scrollTarget;
                    this.scrolling = false;
                    // Once the scroll has stopped, pickAction picks backOnlyEntry or actions[0] by
                    // the status of the new slot.
                    dispatchAction(pickAction());
                }
            }
            else if (this.scrollOffset >= this.scrollTarget) {
                this.scrollOffset = scrollTarget;
                this.scrolling = false;
                dispatchAction(pickAction());
            }
        }
    }

    /**
     * Handles a key press for the current screen mode.
     *
     * @param key the key code
     */
    public void handleKey(int key) {
        if (!active) {
            return;
        }
        // While the avatar is still leaving, keys are dropped. Once it is hidden, keys pass
        // through even before update clears awaitingAnimation.
        if (awaitingAnimation) {
            if (TextBubble.instance.active) {
               TextBubble.instance.onKey(key);
               return;
            } else if (!TextBubble.instance.isAvatarHidden()) {
                return;
            }
        }

        // Key 8 pops the last pushed choice into result. Slot 0 is never written, so with nothing
        // pushed it does nothing.
        if (key == 8) {
            // step back in the selection history
            if (historyPosition > 0) {
                nextState = history[historyPosition];
                historyPosition--;
            }
        } else {

            // Stays null in the list and grid modes, so the final dispatchAction falls back to the
            // actions array.
            CommandSpec action = null;

            switch (mode) {
            case 0:  // plain list
            case 6: { // list with stars, hidden items are skipped

                boolean validItem = false;
                int itemCount = itemLabels.length;
                // Keys 3 and 4 step backward and forward with wraparound. Example: with 5 items,
                // key 3 at cursor 0 gives 4.
                if (key == 3 || key == 4) {
                    // In mode 6 the loop keeps stepping past hidden items, so at least one visible
                    // item must exist.
                    while (!validItem) {
                        if (key == 3) {
                            this.cursor--;
                        } else if (key == 4) {
                            this.cursor++;
                        }

                        if (this.cursor < 0) {
                            this.cursor = (itemCount - 1);
                        } else if (this.cursor >= itemCount) {
                            this.cursor = 0;
                        }
                        if (mode == 0 || mode == 8) {
                            validItem = true;
                        } else {
                            if (this.itemStates[this.cursor] != STATE_HIDDEN) {
                                validItem = true;
                            }
                        }
                    }
                } else if (key == 5 || key == 6) {
                    // noKeysEntry is set first, but the dispatchAction call at the end of
                    // handleKey then sets the commands again from actions.
                    CommandMenu.setCommandsFrom(GameConfig.noKeysEntry);
                    pushHistory(currentState);
                    this.nextState = itemTargets[this.cursor];
                }
                break;
            }

            case 1: {  // rows with selectable values followed by plain entries

                // Used below to tell a pure value change from a cursor move.
                int oldCursor =  cursor;
                if (key == 3) {
                    this.cursor--;
                } else if (key == 4) {
                    this.cursor++;
                }

                int itemCount = valueRowCount + plainRowCount;
                if (this.cursor < 0) {
                    this.cursor = (itemCount - 1);
                } else if (this.cursor >= itemCount) {
                    this.cursor = 0;
                }

                // The first valueRowCount rows cycle through their valueLabels with left/right or
                // select. A result is reported only when the cursor did not also move in the same
                // key press.
                if (this.cursor < valueRowCount) {
                    // Example: a row with 3 values at index 2 goes to 3 on key 2 and wraps to 0.
                    int valueIndex = selectedIndices[this.cursor];

                    if (key == 1) {
                        valueIndex--;
                    } else if (key == 2 || key == 5 || key == 11) {
                        valueIndex++;
                    }

                    int valueCount = this.valueLabels[this.cursor].length;
                    if (valueIndex < 0) {
                        valueIndex = (valueCount - 1);
                    } else if (valueIndex >= valueCount) {
                        valueIndex = 0;
                    }
                    selectedIndices[this.cursor] = valueIndex;
                    if(oldCursor== cursor){
                        this.nextState = this.itemTargets[this.cursor];
                    }

                } else {
                    if (key == 5 || key == 6) {
                        CommandMenu.setCommandsFrom(GameConfig.noKeysEntry);
                        pushHistory(currentState);
                        this.nextState = itemTargets[this.cursor];
                    }
                }
                break;
            }

            case 2: // paged grid with arrow buttons (100, 104) and a footer button (102)
            case 4: { // single page grid

                // Mode 2 has 4 cell rows per page and mode 4 has 3; both grids are 5 columns wide.
                int itemRows = mode == 2 ? 4 : 3;
                int oldCursor = cursor;

                if (cursor >= 100) {
                  // Example: mode 2 on page 0 gives a boundary of 20, so key 3 moves from the left
                  // arrow to cell 15, from the right arrow to 19 and from the footer to 17, the
                  // middle of the last row.
                  int pageBoundary = (pageIndex + 1) * itemRows * 5;
                  if (cursor == leftButtonIndexValue) {
                    if (key == 2) {
                      cursor = 104;
                    } else if (key == 4) {
                      cursor = 102;
                    } else if (key == 3) {
                      cursor = pageBoundary - 5;
                    }
                  } else if (cursor == rightButtonIndexValue) {
                    if (key == 1) {
                      cursor = 100;
                    } else if (key == 4) {
                      cursor = 102;
                    } else if (key == 3) {
                      cursor = pageBoundary - 1;
                    }
                  } else {
                    if (key == 3) {
                      cursor = pageBoundary - 2 - 1;
                    }
                  }
                } else {
                  // The row is taken within the current page, so cell 35 in mode 2 is row 3,
                  // column 0.
                  int rowIndex = (cursor / 5) % itemRows;
                  int colIndex = cursor % 5;
                  int deltaX;
                  if (key == 1 || key == 2) {
                    if (key == 1) {
                      colIndex--;
                      deltaX = -1;
                    } else {
                      colIndex++;
                      deltaX = 1;
                    }
                    // Left on column 0 jumps to column 4 of the same row (+4), and right on column
                    // 4 jumps back to column 0 (-4).
                    if (colIndex < 0) {
                      cursor += 4;
                    } else if (colIndex >= 5) {
                      cursor -= 4;
                    } else {
                      if (rowIndex >= itemRows && colIndex != 0 && colIndex != 4)
                        cursor += 4 * deltaX;
                      else
                        cursor += deltaX;
                    }
                  } else if (key == 3 || key == 4) {
                    int deltaY = 5;
                    if (key == 3) {
                      rowIndex--;
                      deltaY = -5;
                    } else {
                      rowIndex++;
                      deltaY = 5;
                    }
                    // In mode 2, up from the top row leaves the cursor where it is, while down
                    // from the last row lands on a button picked by the column.
                    if (mode == 2) {
                      if (rowIndex >= 0) {
                        boolean staysInGrid = true;
                        if (rowIndex == itemRows) {
                          if (colIndex == 0) {
                            cursor = 100;
                          } else if (colIndex == 4) { // right edge
                            cursor = 104;
                          } else {
                            cursor = 102; // center
                          }
                          staysInGrid = false;
                        } else if (rowIndex == 5) {
                          cursor = 102;
                          staysInGrid = false;
                        }
                        if (staysInGrid) {
                          cursor += deltaY;
                        }
                      }
                    } else if (mode == 4 && (rowIndex >= 0 && rowIndex < itemRows)) {
                      cursor += deltaY;
                    }
                  }
                  // A move onto a hidden cell is undone, so the cursor never rests on a
                  // locked level.
                  if (cursor < 100 && cellStatus[cursor] == STATE_HIDDEN) {
                    cursor = oldCursor;
                  }
                }

                // Keys 5 and 6 select. A cell reports itemTargets[0], the footer itemTargets[1],
                // and the arrows only turn the page.
                if (key == 5 || key == 6) {
                  if (cursor < 100) {
                    CommandMenu.setCommandsFrom(GameConfig.noKeysEntry);
                    // Choosing any grid cell always reports itemTargets[0]; the chosen cell itself
                    // is read back from cursor. The footer reports itemTargets[1].
                    this.nextState = itemTargets[0];
                    // A cell choice pushes history only in mode 4. In mode 2 only the footer
                    // choice pushes it.
                    if (mode == 4) {
                      pushHistory(currentState);
                    }
                  } else if (cursor == footerButtonIndexValue) {
                    pushHistory(currentState);
                    this.nextState = itemTargets[1];
                  } else {
                    // The cursor stays on the button, so the next paint shows the cells of the new
                    // page. The page wraps within 0 to 2.
                    if (cursor == leftButtonIndexValue) {
                      this.pageIndex--;
                    } else if (cursor == rightButtonIndexValue) {
                      this.pageIndex++;
                    }
                    if (this.pageIndex < 0) {
                      this.pageIndex = 2;
                    } else if (this.pageIndex > 2) {
                      this.pageIndex = 0;
                    }
                  }
                }
                break;
            }

            case 3:  // text dialog
                dialog.handleKey(key);
                // Whatever the key, the dialog's commands are reset to backOnlyEntry.
                action = GameConfig.backOnlyEntry;
                break;

            case 5: { // linear selection on the scrolling map

                int oldCursor = cursor;
                if (key == 1) {
                    this.cursor--;

                    // On the map, stepping across the scrollBoundary boundary starts a scroll of
                    // one viewWidth width, in screenWidth/16 steps. Left scrolls the map right,
                    // right scrolls it left. The cursor is clamped to 0..14, matching the 15 map
                    // slots.
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    } else if ((this.cursor == scrollBoundary - 1) &&
                               (hasMapArrows)) {
                        scrolling = true;
                        scrollStep = GameConfig.screenWidth / 16;
                        scrollTarget = scrollOffset + GameConfig.viewWidth;
                    }
                } else if (key == 2) {
                    this.cursor++;

                    if (this.cursor >= 15) {
                        this.cursor = (15 - 1);
                    } else if ((this.cursor == scrollBoundary)
                               && (hasMapArrows)) {
                        scrolling = true;
                        scrollStep = -(GameConfig.screenWidth / 16);
                        scrollTarget = scrollOffset - GameConfig.viewWidth;
                    }
                }

                // Runs after the scroll flags are set, so a move that starts a scroll gives
                // noKeysEntry until update finishes it.
                action = pickAction();

                // Key 5 selects only a visible slot, while key 6 selects any slot, hidden ones
                // too.
                if (((cellStatus[this.cursor] != STATE_HIDDEN) &&
                     (key == 5)) || (key == 6)) {
                    CommandMenu.setCommandsFrom(GameConfig.noKeysEntry);
                    this.nextState = itemTargets[0];
                    pushHistory(currentState);
                }
                break;
            }

            case 7:  // text dialog with a caption panel

                dialog.handleKey(key);
                action = GameConfig.playBackEntry;
                // Keys 5 and 59 report itemTargets[0] without pushing history.
                if ((key == 5) || (key == 59)) {
                    nextState = itemTargets[0];
                }
                break;

            default:
                break;
            }
            dispatchAction(action);
        }
    }

    /**
     * Pre-increments, so slot 0 is never written. The array grows by 10 slots whenever it fills.
     */
    public void pushHistory(int choice) {
        this.historyPosition++;
        // Example: with length 10 and position 9, the push makes the position 10, grows the array
        // to 20 and stores the choice in slot 10.
        if (historyPosition == history.length) {
            int[] grown = new int[history.length + 10];
            System.arraycopy(history, 0, grown, 0, history.length);
            history = grown;
        }
        this.history[historyPosition] = choice;
    }

    /**
     * Paints the current screen.
     *
     * @param g Graphics used by the MIDlet for rendering
     */
    public void paint(Graphics g) {
        if (!active) {
            return;
        }

        // x is the horizontal screen center for centered labels, and labelY is the vertical center
        // of the first list row.
        int x = GameConfig.screenWidth / 2;
        int labelY = listStartY + listImageHeight / 2;
        int labelOffset = listImageHeight / 2;

        if (mode == 5) {
            if ((mapImage != null) && (hasBackground)) {
                // The map is drawn at scrollOffset, so after a scroll it shows a part further to
                // the right.
                g.drawImage(mapImage, scrollOffset, 0, Graphics.LEFT | Graphics.TOP);
            }

            // Shows the single page-turn arrow only while still. Before the threshold it points
            // right to the next part of the map; otherwise it points left.
            if (!scrolling) {
                if (hasMapArrows) {
                    int arrowPanelY = arrowY;  int arrowPanelX;
                    Image arrowImage;
                    if (cursor < scrollBoundary) {
                        arrowPanelX = arrowRightX;
                        arrowImage = arrowRightImage;
                    }else{
                        arrowPanelX = arrowLeftX;
                        arrowImage = arrowLeftImage;
                    }
                    g.drawImage(smallPanelImage3, arrowPanelX, arrowPanelY, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(arrowImage, arrowPanelX + cellCenterX, arrowPanelY + cellCenterY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } else {
            // The screen is cleared to black first, so margins around a narrower background image
            // are black.
            if ((GameConfig.backgroundImage != null)
                && (hasBackground)) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawImage(GameConfig.backgroundImage, GameConfig.screenCenterX, 0, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // When the title is hidden, paintTitle is skipped entirely rather than drawn off-screen.
        if (this.titleVisible){
            paintTitle(g);
        }

        switch (mode) {
        case 3:
        case 7:  // text dialog, mode 7 with a caption panel
            paintOverlay(g);
            if (smallPanelImage4 != null) {
                if (mode == 7) {
                    // Only mode 7 draws the caption panel, with captionText drawn twice: once in
                    // the plain label font and once 2 px up and to the left.
                    g.drawImage(smallPanelImage4, smallPanelX, captionY,
                                Graphics.LEFT | Graphics.TOP);
                    selectedLabelFont.drawString(g, captionText, x, captionY + smallPanelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    selectedFont.drawString(g, captionText, x - 2, captionY + smallPanelHeight / 2 - 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            dialog.paint(g);
            break;

        case 8: // speech bubble only
            // Draws while the bubble is active or its avatar is still leaving.
            if ((TextBubble.instance.active) || (!TextBubble.instance.isAvatarHidden())) {
                TextBubble.instance.render(g);
            }
            break;

        case 0: // plain list

            if (mainPanelImage != null) {
                // Every item is drawn with no scrolling; visibleRows only affects the centering.
                int menuItemCount = itemLabels.length;
                for (int i = 0; i < menuItemCount; i++) {
                    g.drawImage(mainPanelImage, listX, listStartY + i * rowSpacing,
                                Graphics.LEFT | Graphics.TOP);

                    if (cursor == i) {
                        highlightFont.drawString(g, itemLabels[i],
                                                 x,
                                                 labelY + i * rowSpacing,
                                                 Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        baseFont.drawString(g, itemLabels[i], x,
                                            labelY + i * rowSpacing,
                                            Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                // The cursor row's label is drawn again on top, shifted by cursorShadowOffset,
                // over the one drawn in the loop.
                shadowFont.drawString(g, itemLabels[cursor],
                                      x - cursorShadowOffset,
                                      labelY + cursor * rowSpacing - cursorShadowOffset,
                                      Graphics.HCENTER | Graphics.VCENTER);
            }
            break;

        case 6: // list with stars
            if (mainPanelImage != null) {
                int sxOffset;
                // The label inset and star inset depend on the screen width. Example: a 176 px
                // wide screen gives 10 px.
                if (GameConfig.screenWidth <= 136) {
                    sxOffset = 3;
                } else if (GameConfig.screenWidth <= 260) {
                    sxOffset = 10;
                } else {
                    sxOffset = 20;
                }

                int lx = listX + sxOffset;
                int rx = listX + listImageWidth - sxOffset;
                int menuItemCount2 = itemLabels.length;
                for (int i = 0; i < menuItemCount2; i++) {
                    g.drawImage(mainPanelImage, listX, listStartY + i * rowSpacing,
                                Graphics.LEFT | Graphics.TOP);
                    if (cursor == i) {
                        selectedLabelFont.drawString(g, itemLabels[i], lx, labelY + i * rowSpacing, Graphics.LEFT | Graphics.VCENTER);
                    } else {
                        labelFont.drawString(g, itemLabels[i], lx, labelY +  i * rowSpacing, Graphics.LEFT | Graphics.VCENTER);
                    }
                    // Only STATE_FULL gives a full star; any other visible state shows an empty
                    // one.
                    if (this.itemStates[i] == STATE_FULL) {
                        g.drawImage(starFullImage, rx, labelY + i * rowSpacing, Graphics.RIGHT | Graphics.VCENTER);
                    } else {
                        g.drawImage(starEmptyImage, rx, labelY + i * rowSpacing, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                selectedFont.drawString(g, itemLabels[cursor],
                                        lx - selectedShadowOffset,
                                        labelY + cursor * rowSpacing - selectedShadowOffset,
                                        Graphics.LEFT | Graphics.VCENTER);
            }
            break;

        case 2: // paged grid with arrow buttons and footer
            if (smallPanelImage3 != null) {
                int gridCenterX = GameConfig.viewWidth / 2;
                // The page title panel sits in the header row above the grid and is left out in
                // compact layout.
                if (!compactLayout){
                    g.drawImage(smallPanelImage1, gridCenterX, gridTopY,
                                Graphics.HCENTER | Graphics.TOP);
                    baseFont.drawString(g, itemLabels[pageIndex],
                                        gridCenterX, gridTopY + cellHalfHeight,
                                        Graphics.HCENTER | Graphics.VCENTER);
                }
                paintGrid(g, selectedShadowOffset);
                // The star panel shares the arrow row and starts one column in, so it fits between
                // the arrows at columns 0 and 4.
                paintStars(g, this.gridY + 4 * this.gridCellHeight);
                paintArrowButtons(g);
                paintFooter(g, cursorShadowOffset, labelOffset);
            }
            break;

        case 4: // single page grid
            if (smallPanelImage3 != null) {
                // While a bubble is pending, the bubble replaces the grid rather than being drawn
                // over it.
                if (!awaitingAnimation) {
                    paintGrid(g, selectedShadowOffset);
                    if (cursor < 100) {
                        // The star row uses the fourth row position, just under the three cell
                        // rows.
                        paintStarRow(g, gridY + 3 * gridCellHeight);
                    }
                } else if ((TextBubble.instance.active)
                           || (!TextBubble.instance.isAvatarHidden())) {
                    TextBubble.instance.render(g);
                }
            }
            break;

        case 5: { // scrolling map
            int panelHeight = smallPanelImage1.getHeight();
            if (!awaitingAnimation) {
                // The stars sit one and a half panel heights above viewHeight, over the map.
                paintStarRow(g, GameConfig.viewHeight - panelHeight - panelHeight / 2);
                paintMapMarkers(g);
            } else if ((TextBubble.instance.active)
                       || (!TextBubble.instance.isAvatarHidden())) {
                TextBubble.instance.render(g);
            }
            break;
        }

        case 1: // rows with selectable values followed by plain entries

            if (smallPanelImage1 != null) {

                int cellY2 = cellY;
                // Each value row draws the item label in the left panel and the current choice in
                // the right one; the cursor row uses the selected fonts with a shadow pass.
                for (int i = 0; i < valueRowCount; i++) {

                    int valueIndex = selectedIndices[i];
                    g.drawImage(smallPanelImage1, cellX, cellY2,
                                Graphics.LEFT | Graphics.TOP);
                    g.drawImage(smallPanelImage2, rightCellX, cellY2,
                                Graphics.LEFT | Graphics.TOP);

                    if (i == cursor) {
                        selectedLabelFont.drawString(g, itemLabels[i],
                                                     labelX, cellY2 + labelOffsetY,
                                                     Graphics.HCENTER | Graphics.VCENTER);
                        selectedLabelFont.drawString(g, valueLabels[i][valueIndex],
                                                     valueX, cellY2 + labelOffsetY,
                                                     Graphics.HCENTER | Graphics.VCENTER);
                        selectedFont.drawString(g, itemLabels[i],
                                                labelX, cellY2 + labelOffsetY - selectedShadowOffset,
                                                Graphics.HCENTER | Graphics.VCENTER);
                        selectedFont.drawString(g, valueLabels[i][valueIndex],
                                                valueX, cellY2 + labelOffsetY - selectedShadowOffset,
                                                Graphics.HCENTER | Graphics.VCENTER);
                    } else{
                        labelFont.drawString(g, itemLabels[i],
                                             labelX, cellY2 + labelOffsetY,
                                             Graphics.HCENTER | Graphics.VCENTER);
                        labelFont.drawString(g, valueLabels[i][valueIndex],
                                             valueX, cellY2 + labelOffsetY,
                                             Graphics.HCENTER | Graphics.VCENTER);
                    }
                    cellY2 += cellSpacingY;
                }

                // Plain rows continue after the value rows, using indices from valueRowCount on
                // for both labels and cursor checks.
                int itemY = plainRowsY;  int itemIndex = valueRowCount;
                for (int i = 0; i < plainRowCount; i++) {
                    g.drawImage(mainPanelImage, listX, itemY,
                                Graphics.LEFT | Graphics.TOP);

                    if (itemIndex == cursor) {
                        // The lower layer is drawn only when the offset is positive, because with
                        // 0 the two passes would overlap exactly.
                        if(cursorShadowOffset > 0){
                            highlightFont.drawString(g, itemLabels[itemIndex], x, itemY + labelOffset, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        shadowFont.drawString(g, itemLabels[itemIndex], x - cursorShadowOffset, itemY + labelOffset - cursorShadowOffset, Graphics.HCENTER | Graphics.VCENTER);
                    } else{
                        baseFont.drawString(g, itemLabels[itemIndex], x,
                                            itemY + labelOffset,
                                            Graphics.HCENTER | Graphics.VCENTER);
                    }

                    itemIndex++;
                    itemY += rowSpacing;
                }
            }
            break;

        default:
            break;
        }
    }

    public void paintGrid(Graphics g, int shadowOffset) {
        // Starts at the first absolute cell of the page. Example: on page 1 the first cell is idx
        // 20, labelled "21".
        int idx = this.pageIndex * 4 * 5;
        int cellWidth = smallPanelImage3.getWidth();
        int cellHeight = smallPanelImage3.getHeight();
        // Mode 4 draws 3 rows, and its pageIndex is forced to 0, so it covers cells 0 to 14.
        int rows = 4;
        if (mode == 4) {
            rows = 3;
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < 5; j++) {
                int x = gridX + j * gridCellWidth;
                int y = gridY + i * gridCellHeight;
                String label = idx + baseIndex + "";
                g.drawImage(smallPanelImage3, x, y, Graphics.LEFT | Graphics.TOP);
                labelFont.drawString(g, label, x + cellCenterX, y + cellCenterY, Graphics.HCENTER | Graphics.VCENTER);
                if (this.cursor == idx) {
                    selectedFont.drawString(g, label,
                                            x + cellCenterX,
                                            y + cellCenterY - shadowOffset,
                                            Graphics.HCENTER | Graphics.VCENTER);
                    // The cursor cell gets two nested white frames, two pixels thick in total.
                    g.setColor(0xffffff);
                    g.drawRect(x, y, cellWidth, cellHeight - 1);
                    g.setColor(0xffffff);
                    g.drawRect(x + 1, y + 1, cellWidth - 2, cellHeight - 3);
                }

                // A hidden cell is painted over in grey, which hides its number; a cell with a
                // status above 0 gets a tick.
                if (cellStatus[idx] == STATE_HIDDEN) {
                    g.setColor(0x999999);
                    g.fillRect(x, y, cellWidth, cellHeight);
                    g.setColor(0);
                    g.drawRect(x, y, cellWidth, cellHeight);
                } else if (this.cellStatus[idx] > 0) {
                    g.drawImage(tickImage, x + cellCenterX, y + cellCenterY, Graphics.HCENTER | Graphics.VCENTER);
                }
                idx++;
            }
        }
    }

    /**
     * Draws the title panel with titleText centered on it, using the same two-layer text as the
     * list cursor.
     */
    public void paintTitle(Graphics g) {

        int x = GameConfig.screenWidth / 2;
        if (titleImage != null) {
            g.drawImage(titleImage, titleX, titleY, Graphics.LEFT | Graphics.TOP);
            // The lower layer appears only with a positive offset; the top layer is drawn in every
            // case.
            if(titleShadowOffset > 0){
                highlightFont.drawString(g, titleText, x, titleY + titleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            shadowFont.drawString(g, titleText, (x - titleShadowOffset), (titleY + titleHeight / 2) - titleShadowOffset, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void paintStars(Graphics g, int starRowY) {
        // Cursor values from 100 up are the arrow and footer buttons and have no cellStatus
        // entry, so no stars are drawn for them.
        if (cursor >= 100) {
            return;
        }

        // Starts one grid column in; smallPanelImage1 spans three cells plus two borders, so it
        // ends inside column 3.
        int starLeftX = gridX + gridCellWidth;

        g.drawImage(smallPanelImage1, starLeftX, starRowY, Graphics.LEFT | Graphics.TOP);

        int starCount = 5;
        int gap = 0;
        int panelWidth = smallPanelImage1.getWidth();
        int starBlockWidth = starEmptyImage.getWidth() + gap;
        // Example: a 102 px panel with 16 px stars gives remainder 2 and startOffset (102 - 82) /
        // 2 - 2 = 8, so the stars sit at 8, 26, 44, 62 and 80 with an 18 px step.
        int remainder = panelWidth % starCount;
        int startOffset = (panelWidth - (remainder + starBlockWidth * starCount)) / 2 - remainder + gap;
        // cellStatus at the cursor is the number of full stars, 0 to 5; -1 (hidden) draws all
        // empty.
        byte level = this.cellStatus[cursor];

        for (int i = 0; i < starCount; i++) {
            if (i < level) {
                g.drawImage(starFullImage, starLeftX + startOffset + (remainder + starBlockWidth) * i, starRowY + cellCenterY, Graphics.LEFT | Graphics.VCENTER);
            } else {
                g.drawImage(starEmptyImage, starLeftX + startOffset + (remainder + starBlockWidth) * i, starRowY + cellCenterY, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    /**
     * Used by modes 4 and 5 and drawn at the given Y. A hidden cell shows lockedLabel instead of
     * stars.
     */
    public void paintStarRow(Graphics g, int starRowY) {
        int starLeftX = gridX + gridCellWidth;
        g.drawImage(smallPanelImage1, starLeftX, starRowY, Graphics.LEFT | Graphics.TOP);

        if (this.cellStatus[cursor] == STATE_HIDDEN) {
            labelFont.drawString(g, lockedLabel, GameConfig.viewWidth / 2, starRowY + cellCenterY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        int starCount = 5;
        int gap = 0;
        int panelWidth = smallPanelImage1.getWidth();
        int starBlockWidth = starEmptyImage.getWidth() + gap;
        int remainder = panelWidth % starCount;
        // Same centering as paintStars; gap is 0 here.
        int startOffset = (panelWidth - (remainder + starBlockWidth * starCount)) / 2 - remainder + gap;

        for (int i = 0; i < starCount; i++) {
            // Stars here come from MainScreen.board for the cursor entry, not from
            // cellStatus; each of the five slots is full only when it equals STATE_FULL.
            if (MainScreen.board[cursor][i] == STATE_FULL) {
                g.drawImage(starFullImage, starLeftX + startOffset + (remainder + starBlockWidth) * i, starRowY + cellCenterY, Graphics.LEFT | Graphics.VCENTER);
            } else {
                g.drawImage(starEmptyImage, starLeftX + startOffset + (remainder + starBlockWidth) * i, starRowY + cellCenterY, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    /**
     * Each slot gets a red, yellow or green marker by status, and the cursor slot adds the
     * crosshair on top.
     */
    public void paintMapMarkers(Graphics g) {
        int slotCount = slotX.length;

        for (int i = 0; i < slotCount; i++) {
            // The marker moves with scrollOffset horizontally; both axes get the same +4 shift
            // before centering.
            int x = slotX[i] + this.scrollOffset + 4;
            int y = slotY[i] + 4;

            if (cellStatus[i] == STATE_HIDDEN) {
                g.drawImage(redMarkerImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.cellStatus[i] > 0) {
                g.drawImage(yellowMarkerImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(greenMarkerImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (i == cursor) {
                g.drawImage(crosshairImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Paints the page arrow buttons below the grid.
     *
     * @param g gets the graphics object handle
     */
    public void paintArrowButtons(Graphics g) {
        int selX = 0;
        int selY = 0;
        boolean selActive = false;

        // Both buttons sit on the row below the four grid rows, in columns 0 and 4; layoutGrid
        // uses the same positions.
        int leftBtnX = gridX;
        int leftBtnY = gridY + 4 * gridCellHeight;

        int rightBtnX = gridX + 4 * gridCellWidth;
        int rightBtnY = gridY + 4 * gridCellHeight;
        int cellWidth = smallPanelImage3.getWidth();
        int cellHeight = smallPanelImage3.getHeight();
        g.drawImage(smallPanelImage3, leftBtnX, leftBtnY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(smallPanelImage3, rightBtnX, rightBtnY, Graphics.LEFT | Graphics.TOP);

        g.drawImage(arrowLeftImage, leftBtnX + cellCenterX, leftBtnY + cellCenterY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(arrowRightImage, rightBtnX + cellCenterX, rightBtnY + cellCenterY, Graphics.HCENTER | Graphics.VCENTER);

        // Only the arrow codes get a frame here; paintFooter marks the footer (102) with its font
        // instead.
        if (cursor == leftButtonIndexValue) {
            selX = leftBtnX;
            selY = leftBtnY;
            selActive = true;
        } else if (cursor == rightButtonIndexValue) {
            selX = rightBtnX;
            selY = rightBtnY;
            selActive = true;
        }

        if (selActive) {
            g.setColor(0xffffff);
            g.drawRect(selX, selY, cellWidth, cellHeight - 1);
            g.setColor(0xffffff);
            g.drawRect(selX + 1, selY + 1, cellWidth - 2, cellHeight - 3);
        }
    }

    public void paintFooter(Graphics g, int shadowOffset, int textOffset) {
        int centerX = GameConfig.screenWidth / 2;
        // Entry 3 of itemLabels is the footer label, after the three page titles.
        int labelIndex = 3;

        g.drawImage(mainPanelImage, listX, footerY, Graphics.LEFT | Graphics.TOP);
        if (cursor == footerButtonIndexValue) {
            if(shadowOffset > 0){
                highlightFont.drawString(g, itemLabels[labelIndex], centerX, footerY + textOffset, Graphics.HCENTER | Graphics.VCENTER);
            }
            shadowFont.drawString(g, itemLabels[labelIndex], centerX - shadowOffset, footerY + textOffset - shadowOffset, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            baseFont.drawString(g, itemLabels[labelIndex], centerX, footerY + textOffset, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Paints a translucent white backdrop behind the dialog, faded at top and bottom.
     *
     * @param g gets the graphics object handle
     */
    public void paintOverlay(Graphics g) {
        int x = 0;
        int y = dialogY;
        // The band is as wide as the whole view, not just the dialog, and as tall as the dialog.
        int rgbWidth = GameConfig.viewWidth;
        int rgbHeight = dialogHeight;

        // One ARGB int per pixel across the full viewWidth width; the buffer is built again on every
        // paint.
        int[] rgbData = new int[rgbWidth * rgbHeight];
        int position = 0;

        // Alpha ramps from faint at the dialog's top edge to the 0x77 body alpha, so the backdrop
        // fades in; bottomRamp is the same ramp reversed for the bottom edge.
        int[] topRamp = {
                         0x11FFFFFF,
                         0x22FFFFFF,
                         0x33FFFFFF,
                         0x44FFFFFF,
                         0x55FFFFFF,
                         0x66FFFFFF
                     };

        int[] bottomRamp = {
                         0x66FFFFFF,
                         0x55FFFFFF,
                         0x44FFFFFF,
                         0x33FFFFFF,
                         0x22FFFFFF,
                         0x11FFFFFF
                     };

        // Example: 240 by 100 gives 24000 pixels, the top ramp fills 1440, the bottom ramp starts
        // at 22560, and the 0x77 body fills the 21120 in between. Both ramps fit only when
        // dialogHeight is at least 12 rows.
        int bottomStart = (rgbWidth * rgbHeight) - (topRamp.length * rgbWidth);
        int position2 = position + bottomStart;
        for (int i = 0; i < topRamp.length; i++) {
            for (int j = 0; j < rgbWidth; j++) {
                rgbData[position] = topRamp[i];
                position++;
            }
        }

        // The loop counter only bounds the count; position is the index that is written and
        // advanced.
        for (int i = position; i < position2; i++) {
            rgbData[position] = 0x77FFFFFF;
            position++;
        }

        for (int i = 0; i < bottomRamp.length; i++) {
            for (int j = 0; j < rgbWidth; j++) {
                rgbData[position] = bottomRamp[i];
                position++;
            }
        }
        Utils.drawPixels(g, rgbData, 0, rgbWidth, x, y, rgbWidth, rgbHeight, true);
    }

    /**
     * @param action the chosen action to be activated
     */
    private void dispatchAction(CommandSpec action) {
        // An explicit action wins. Otherwise a single entry serves every cursor, and several
        // entries are picked by cursor, so the array must cover every cursor value that can reach
        // here.
        if (action != null) {
            CommandMenu.setCommandsFrom(action);
        } else if (this.actions.length == 1) {
            CommandMenu.setCommandsFrom(this.actions[0]);
        } else {
            CommandMenu.setCommandsFrom(this.actions[cursor]);
        }
        CommandMenu.setActive(true);
    }

    /**
     *
     * @return the found command menu entry to be activated
     */
    private CommandSpec pickAction() {
        // Checks run in order: a pending bubble gives OK only, a running scroll gives no keys, a
        // hidden cell at the cursor gives back only, and otherwise the first action is used.
        // cellStatus must be set for every mode that reaches the third check.
        CommandSpec nextAction = null;
        if (awaitingAnimation) {
            nextAction = GameConfig.okOnlyEntry;
        } else if (scrolling) {
            nextAction = GameConfig.noKeysEntry;
        } else if (cellStatus[cursor] == STATE_HIDDEN) {
            nextAction = GameConfig.backOnlyEntry;
        } else {
            nextAction = actions[0];
        }

        return nextAction;
    }

    private void layoutList() {
        hitBoxesBuilt = true;

        int y = listStartY;

        // The box count follows itemTargets, not itemLabels, and the boxes match the rows drawn in
        // paint.
        int itemCount = itemTargets.length;
        hitBoxes = new int[itemCount][4];
        for (int i = 0; i < itemCount; i++) {
            hitBoxes[i][0] = listX;
            hitBoxes[i][1] = y;
            hitBoxes[i][2] = listImageWidth;
            hitBoxes[i][3] = listImageHeight;

            y += rowSpacing;
        }
    }

    private void layoutSlots() {
        hitBoxesBuilt = true;

        int total = valueRowCount + plainRowCount;
        int y = cellY;
        hitBoxes = new int[total][4];

        for (int i = 0; i < total; i++) {
            if (i < valueRowCount) {
                // A value row's box covers only the right value panel, not its label.
                hitBoxes[i][0] = rightCellX;
                hitBoxes[i][1] = y;
                hitBoxes[i][2] = smallPanelImage2.getWidth();
                hitBoxes[i][3] = smallPanelImage2.getHeight();

                y += cellSpacingY;

                // After the last value row, the plain entries continue at plainRowsY, which
                // leaves the half-cell gap used in paint.
                if (i == valueRowCount - 1)
                    y = plainRowsY;

            } else {
                hitBoxes[i][0] = listX;
                hitBoxes[i][1] = y;
                hitBoxes[i][2] = listImageWidth;
                hitBoxes[i][3] = listImageHeight;

                y += rowSpacing;
            }
        }
    }

    private void layoutGrid(boolean footer) {
        hitBoxesBuilt = true;

        int rows;
        int total;
        // Mode 2 has 20 cells plus three buttons, 23 boxes in all; mode 4 has 15 cells.
        if (footer) {
            rows = 4;
            total = 23;
        } else {
            rows = 3;
            total = 15;
        }

        int index = 0;
        int x = gridX;
        int y = gridY;

        int h = smallPanelImage3.getHeight();
        int w = smallPanelImage3.getWidth();

        hitBoxes = new int[total][4];

        for (int row = 0; row < rows; row++) {
            x = gridX;
            for (int col = 0; col < 5; col++) {
                hitBoxes[index][0] = x;
                hitBoxes[index][1] = y;
                hitBoxes[index][2] = w;
                hitBoxes[index][3] = h;

                x += gridCellWidth;
                index++;
            }
            y += gridCellHeight;
        }

        // The boxes after the cells are the left arrow at index 20, the right arrow at 21 and the
        // footer at 22, at the positions paintArrowButtons and paintFooter use.
        if (footer) {
            hitBoxes[index][0] = gridX;
            hitBoxes[index][1] = y;
            hitBoxes[index][2] = w;
            hitBoxes[index][3] = h;
            index++;

            hitBoxes[index][0] = gridX + gridCellWidth * 4;
            hitBoxes[index][1] = y;
            hitBoxes[index][2] = w;
            hitBoxes[index][3] = h;
            index++;

            hitBoxes[index][0] = listX;
            hitBoxes[index][1] = footerY;
            hitBoxes[index][2] = listImageWidth;
            hitBoxes[index][3] = listImageHeight;
        }
    }

    private void layoutMap() {
        hitBoxesBuilt = true;

        int offset = 4;

        int total = slotX.length;
        int gridSize = total;
        if (hasMapArrows)
            total += 2;

        int itemWidth = greenMarkerImage.getWidth() + offset;
        int itemHeight = greenMarkerImage.getHeight() + offset;

        hitBoxes = new int[total][4];

        for (int i = 0; i < gridSize; i++) {
            // Each box starts 3 px left of and above the slot point and is 4 px larger than a
            // marker. It uses the map coordinates without scrollOffset.
            int x = slotX[i] - 1 - offset / 2;
            int y = slotY[i] - 1 - offset / 2;

            hitBoxes[i][0] = x;
            hitBoxes[i][1] = y;
            hitBoxes[i][2] = itemWidth;
            hitBoxes[i][3] = itemHeight;
        }

        if (hasMapArrows) {
            // The second-to-last box is the right arrow at its screen position.
            hitBoxes[total - 2][0] = arrowRightX;
            hitBoxes[total - 2][1] = arrowY;
            hitBoxes[total - 2][2] = cellImageWidth;
            hitBoxes[total - 2][3] = cellImageHeight;

            // The last box is the left arrow, with its X moved right by one screenWidth.
            hitBoxes[total - 1][0] = arrowLeftX + GameConfig.screenWidth;
            hitBoxes[total - 1][1] = arrowY;
            hitBoxes[total - 1][2] = cellImageWidth;
            hitBoxes[total - 1][3] = cellImageHeight;
        }
    }

}
