/*
 * Represents a playing card by rank, suit and a face-up flag, drawing it from shared static images
 * clipped to a 23x32 cell and packing it into three bytes at an offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card{
	public final static String[] suitNames = {"Hearts","Spades","Diamonds","Clubs"};
	public final static String[] rankNames = {" A"," 2"," 3"," 4"," 5"," 6"," 7"," 8"," 9","10"," J"," Q"," K"};

	/**
	 * Must be assigned before any card is drawn; drawCard treats the sheet as one 23x32 cell per
	 * rank across and one row per suit.
	 */
	public static Image cardSheet;
	public static Image backImage;
	public static Image cornerImage;
	public static Image shadowImage;
	
	public int rank,suit;
    public boolean faceUp = false;
	
    public Card(int r, int s) {
		rank = r;
    	suit = s;
	}

    public Card(byte[] bytes, int offset) {
    	readFrom(bytes, offset);
	}
    
    /**
     * Reads suit first, then rank, then the face-up flag, unlike the byte layout of writeTo, which
     * puts rank first.
     */
    public Card(int[] ar) {
        suit = ar[0];
        rank = ar[1];
        if (ar[2] == 0) {
        	this.faceUp = false;
        } else {
        	this.faceUp = true;
        }
	}
    
    public String toString() {
    	return rankNames[rank] + " of " + suitNames[suit];
    }
    
    public void draw(Graphics g, int x, int y) {
    	Card.drawCard(g, x, y, this.faceUp, this.rank, this.suit);
    }
    
    public static void drawCard(Graphics g, int x, int y, boolean faceUp, int rank, int suit) {
    	// The clip is left set to this cell afterwards; for rank 2, suit 1 the sheet is drawn at
    	// x-46, y-32.
    	g.setClip(x, y, 23, 32);
		if (!faceUp) {
			g.drawImage(backImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// Shift the sheet so the card's cell lies under the clip
			g.drawImage(cardSheet, x - rank * 23, y - suit * 32,	Graphics.TOP | Graphics.LEFT);
		}
    }
    
    public void writeTo(byte[] b,int offset) {
    	b[offset] = (byte)this.rank;
    	b[offset + 1] = (byte)this.suit;
    	if (this.faceUp) {
    		b[offset + 2] = 1;
    	} else {
    		b[offset + 2] = 0;
    	}
	}
    
    public void readFrom(byte[] b, int offset) {
    	this.rank = b[offset];
		this.suit = b[offset + 1];
		this.faceUp = b[offset + 2] == 1;
	}
}
