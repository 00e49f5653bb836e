/*
 * Shows a block of text wrapped by the font to the content width and, when it does not fit, split
 * into pages of rowsPerPage lines. handleKey moves a page cursor and starts a scroll, update
 * slides scrollOffset one line per tick until that page is in place, and paint draws the visible
 * lines with up and down arrows. setText must run before paint or update, since it sets the lines,
 * the line height and the page counts; setBounds resets position, cursor and colours but not the
 * text.
 */
import javax.microedition.lcdui.Graphics;

public class MenuList implements GameScreen {
	public String[] lines;
	public boolean cyclic;
	
	private int cursor;
	private int lastPage;
	private int lineHeight;
	private int lineCount;
	private int rowsPerPage;
	
	private int textColor;
	private int arrowColor;

	private int x;
	private int y;
	
	private int width;
	private int height;
	
	private int contentX;
	private int contentY;
	private int contentWidth;
	private int contentHeight;
	
	private int paddingX;
	private int paddingY;

	private int scrollOffset;
	private int scrollStep;
	private boolean scrolling;
	private boolean atLastPage;
	private int scrollSpeed;
	
	public BitmapFont font;
	
	public boolean flat;
	
	private int arrowY;
	private int arrowSize;
	private int arrowWidth;
	
	public MenuList(int x, int y, int width, int height, int paddingX, int paddingY, BitmapFont font) {
		super();
		this.cyclic = false;
		setBounds(x, y, width, height, paddingX, paddingY, font);
	}
	
	public void reset(){
		this.scrollOffset = 0;
		this.cursor = 0;
	}
	
	public void setBounds(int x, int y, int width, int height, int paddingX, int paddingY, BitmapFont font) {
		reset();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.paddingX = paddingX;
		this.paddingY = paddingY;
		this.contentX = this.x + this.paddingX;
		this.contentY = this.y + this.paddingY;
		this.contentWidth = this.width - this.paddingX * 2;
		this.contentHeight = this.height - this.paddingY * 2;
		this.font = font;
		this.flat = false;
		
		setTextColor(0);
		setArrowColor(0);
	}
	
	public void setText(String text) {
		this.scrollOffset = 0;
		
		this.scrolling = false;
		this.scrollSpeed = GameConfig.framesPerSecond * 3;
		this.scrollStep = 0;
		this.lineHeight = this.font.lineHeight;
		
		this.lines = this.font.wrapText(text, this.contentWidth);
		
		this.lineCount = this.lines.length;
		
		this.cursor = 0;
		this.atLastPage = false;
		
		// Rows that fit in the box, counting the vertical padding once; when the text is longer,
		// two rows are given up and lastPage becomes the last page index.
		this.rowsPerPage = (this.height - this.paddingY) / this.lineHeight;
		
		if (this.lineCount <= this.rowsPerPage) {
			this.lastPage = 0;
			this.rowsPerPage = this.lineCount;
		} else {
			this.rowsPerPage -= 2;
			
			if (this.rowsPerPage <= 0) this.rowsPerPage = 1;

			this.lastPage = this.lineCount / this.rowsPerPage;
			
			if (this.lineCount % this.rowsPerPage == 1) {
				this.lastPage--;
			} else if (this.lineCount % this.rowsPerPage == 0) {
				this.lastPage--;
			}
		}
		
		// contentHeight shrinks to exactly the visible rows, which paint uses for both its lower
		// cull bound and the vertical centring.
		this.contentHeight = this.rowsPerPage * this.lineHeight;
		
		if (GameConfig.screenWidth <= 132) {
			this.arrowSize = 6;
		} else {
			this.arrowSize = 10;
		}

		this.arrowWidth = this.arrowSize;
		// The arrows sit one row below the last visible row, raised by half the vertical padding.
		this.arrowY = this.contentY + this.lineHeight * (this.rowsPerPage + 1) - this.paddingY / 2;
	}
	
	public void setTextColor(int color) {
		this.textColor = color;
	}
	
	public void setArrowColor(int color) {
		this.arrowColor = color;
	}
	
	public void handleKey(int key) {
		// Previous page moves the content down (positive step), and next page moves it up. Keys are
		// ignored while a page scroll runs, so its direction stays.
		if (this.scrolling) return;
		switch(key) {
			// Previous page
			case 3:
				moveCursor(-1);
				this.scrollStep = this.font.lineHeight;
				break;
			// Next page
			case 4:
				moveCursor(1);
				this.scrollStep = -this.font.lineHeight;
				break;
		}
	}
	
	/**
	 * A move clamped at page 0 or lastPage leaves scrolling false, so the step that handleKey sets
	 * then has no effect.
	 */
	private void moveCursor(int n) {
		this.atLastPage = false;
		if (!this.scrolling){
			this.cursor += n;
			if (this.cursor < 0) {
				this.cursor = 0;
			} else if (this.cursor > this.lastPage) {
				this.cursor = this.lastPage;
			} else {
				this.scrolling = true;
			 }
		}
	}
	
	/**
	 * Moves one line per tick until the target page's first row reaches contentY. The step equals
	 * lineHeight, so it lands exactly. For example, with 3 rows, height 10 and cursor 1, it takes
	 * three steps of -10.
	 */
	public void update() {
		if (this.scrolling){
			this.scrollOffset += this.scrollStep;
			
			int y = this.contentY + this.lineHeight * (this.cursor * this.rowsPerPage) + this.scrollOffset;
			
			if (this.scrollStep < 0) {
				if (y <= this.contentY) {
					this.scrolling = false;
				}
			} else {
				if (y >= this.contentY) {
					this.scrolling = false;
				}
			}
		}
	}
	
	public void paint(Graphics g) {
		g.setColor(this.textColor);
		
		int centerX = this.x + this.width / 2;
		int y;
		
		int minY = this.contentY - this.lineHeight;
		int maxY = this.contentY + this.contentHeight + this.lineHeight;
		int centeredY = this.y + this.height / 2 - this.contentHeight / 2;
		
		for (int n = 0; n < this.lineCount; n++) {
			// Paged or flat text follows scrollOffset and skips lines lying a full line or more
			// outside the content area; a single page is instead centred vertically in the box.
			if (this.lastPage > 0 || this.flat) {			
				y = this.contentY + this.lineHeight * n + this.scrollOffset;
				
				if (y <= minY || y >= maxY) continue;

				this.font.drawString(g, this.lines[n], centerX, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				y = centeredY + this.lineHeight * n;
				this.font.drawString(g, this.lines[n], centerX, y, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// Draw the arrows
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		if (this.lastPage > 0) {
			g.setColor(this.arrowColor);
			
			int h = this.arrowSize;
			
			int leftX = centerX - h / 2;
			int rightX = centerX + h / 2;
			
			// The arrows are moved down by lineHeight minus their size, so they rest at the bottom
			// of that row.
			int y1 = this.arrowY + (this.font.lineHeight - h);
			if (this.cursor > 0) {
				drawUpArrow(g, leftX, y1, h);
			}
			if (this.cursor < this.lastPage && !this.atLastPage) {
				drawDownArrow(g, rightX, y1, h);
			}
		}
	}
	
	/**
	 * Stacks horizontal lines into a triangle widening downward with its apex at (x, y): row n
	 * runs from x-n to x+n and drawing stops once that span reaches height, so height 6 gives
	 * spans of 0, 2, 4 and 6 pixels.
	 */
	public void drawUpArrow(Graphics g, int x, int y, int height) {
		int offsetX = 0;
		int offsetY = 0;
		
		for (int n = 0; n < height; n++) {
			g.drawLine(x + offsetX, y + offsetY, x + n, y + offsetY);
			
			if (x + n - (x + offsetX) >= height) {
				break;
			}
			
			offsetX--;
			offsetY++;
		}
	}
	
	/**
	 * Stacks horizontal lines into a triangle narrowing downward from a top edge running x to
	 * x+height: row k runs from x+k to x+height-k until the ends meet, so height 6 gives spans of
	 * 6, 4, 2 and 0 pixels.
	 */
	public void drawDownArrow(Graphics g, int x, int y, int height) {
		int offsetX = 0;
		int offsetY = 0;
		
		for (int n = height; n > 0; n--) {
			g.drawLine(x + offsetX, y + offsetY, x + n, y + offsetY);
			
			if (x + n <= x + offsetX) {
				break;
			}
			
			offsetX++;
			offsetY++;
		}
	}
}
