import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	private static final byte VERSION = 103;

	private static byte[] imageBytes = null;
	private int crc = 0;

	public Image atlas;
	public String glyphs;
	public short glyphCount;
	public short[] charOffsets;
	public byte[] charWidths;

	public byte cellWidth;
	public short rowWidth = 0;
	public byte spaceWidth = 0;
	
	public byte padTop;
	public byte padBottom;
	public int lineHeight;
	
	public byte spacing;
	public boolean lowercase;
	
	// Red Green Blue
	private int red;
	private int green;
	private int blue;
	
	// Native font, if one is used instead of a bitmap
	public Font font;
	// Vertical offset of native fonts
	public byte yOffset;
	
	// Read from the file but not used
	public short extraOffset;
	public byte extraByte;

	private BitmapFont() {}

	public static BitmapFont load(String filename) {
		BitmapFont font = new BitmapFont();
		if (font.readFont(filename, 0, false, false)) return font;
		return null;
	}
	
	public static BitmapFont loadColored(String filename, int color) {
		BitmapFont font = new BitmapFont();
		if (font.readFont(filename, color, true, false)) return font;
		return null;
	}
	
	/**
	 * Order matters: a fixed cell width wins over a native font, and both win over per-glyph
	 * widths. A character missing from the glyph set advances by spaceWidth with no spacing.
	 */
	public int charAdvance(char c) {
		if (this.cellWidth > 0) return this.cellWidth;
		
		if (this.font != null) {
			return this.font.charWidth(c) + this.spacing;
		}
		
		if (c == ' ') return this.spaceWidth + this.spacing;

		int i = this.glyphs.indexOf(c);
		if (i >= 0){
			return this.charWidths[i] + this.spacing;
		} else {
			return this.spaceWidth;
		}
	}

	/**
	 * Uses the same priority as charAdvance. Here the fixed-cell and unknown-character cases add
	 * spacing, and a space in a fixed-cell font is as wide as it is drawn.
	 */
	public int stringWidth(String s) {
		if (this.cellWidth > 0 && s.indexOf(' ') < 0) return (this.cellWidth + this.spacing) * s.length();
		
		if (this.font != null) return this.font.stringWidth(s);
			
		int w = 0;
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			if (c == ' ') {
				w += this.spaceWidth + this.spacing;
			} else {
				int i = this.glyphs.indexOf(c);
				if (i >= 0) {
					w += (this.cellWidth > 0 ? this.cellWidth : this.charWidths[i]) + this.spacing;
				} else {
					w += this.spaceWidth + this.spacing;
				}
			}
		}
		return w;
	}
	
	public void drawString(Graphics g, String s, int x, int y, int anchor){
		drawStringClipped(g, s, x, y, anchor, false);
	}
	
	public void drawStringClipped(Graphics g, String s, int x, int y, int anchor, boolean intersectClip) {
		// Lowercasing must happen before any width is measured, or centring would use the original
		// glyphs.
		if (this.lowercase) s = s.toLowerCase();

		// If we are vertically center based adjust
		if ((anchor & Graphics.VCENTER) != 0) {
			// MIDP text drawing rejects VCENTER, so it becomes TOP with y raised by half a line.
			// For example, lineHeight 12 lifts y by 6.
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= this.lineHeight / 2;
		}
		
		if (this.font != null) {
			drawStringNative(g, s, x, y, anchor);
			return;
		}
		
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		}
		if ((anchor & Graphics.BOTTOM) != 0) y -= this.lineHeight;
		
		// The choice of renderer depends on the file's layout fields: cellWidth selects fixed
		// cells, and rowWidth selects a multi-row sheet.
		if (this.cellWidth > 0) {
			if (this.rowWidth > 0) {
				drawCharsTiled(g, s, x, y, intersectClip);
			} else {
				drawCharsImage(g, s, x, y, intersectClip);
			}
		} else if (this.rowWidth > 0) {
			drawCharsSprite(g, s, x, y, intersectClip);
		} else {
			drawCharsOffset(g, s, x, y, intersectClip);
		}
	}
	
	/**
	 * Glyph i sits at i * cellWidth in a single-row atlas. The whole atlas is drawn shifted so
	 * only that cell falls inside the clip.
	 */
	private void drawCharsImage(Graphics g, String s, int x, int y, boolean intersectClip) {
		int xx = x;
		
		// Get the old clip rect
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();
		
		// Loop through the string
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			if (c == ' ') {
				xx += this.spaceWidth + this.spacing;
			} else {
				int i = this.glyphs.indexOf(c);
				if (i < 0) {
					xx += this.spaceWidth + this.spacing;
					continue;
				}

				// Size of the character cell
				int sw = this.cellWidth;
				int sh = this.lineHeight;
				
				// Calculate the offset
				int sx = i * this.cellWidth;
				
				// Restrict drawing to the character cell
				if (intersectClip) {
					g.setClip(oldX, oldY, oldWidth, oldHeight);
					g.clipRect(xx, y, sw, sh);
				} else {
					g.setClip(xx, y, sw, sh);
				}
				
				// Draw the character
				g.drawImage(this.atlas, xx - sx, y, Graphics.TOP | Graphics.LEFT);
				
				xx += this.cellWidth + this.spacing;
			}
		}
		
		// Reset the old clip rect
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}
	
	/**
	 * Fixed cells spread over several rows of the atlas. The column is reduced by rowWidth and
	 * the row is picked from the quotient.
	 */
	private void drawCharsTiled(Graphics g, String s, int x, int y, boolean intersectClip) {
		int xx = x;
		
		// Get the old clip rect
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();
		
		// Loop through the string
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			if (c == ' ') {
				xx += this.spaceWidth + this.spacing;
			} else {
				int i = this.glyphs.indexOf(c);
				if (i < 0) {
					xx += this.spaceWidth + this.spacing;
					continue;
				}

				// Calculate the offset
				int sx = i * this.cellWidth;
				int sy = i * this.cellWidth;
				
				while (sx >= this.rowWidth) {
					sx -= this.rowWidth;
				}

				// Calculate the offset
				sx = xx - sx;
				sy = y - (sy / this.rowWidth) * this.lineHeight;

				// Size of the character cell
				int sw = this.cellWidth;
				int sh = this.lineHeight;
				
				// Restrict drawing to the character cell
				if (intersectClip) {
					g.setClip(oldX, oldY, oldWidth, oldHeight);
					g.clipRect(xx, y, sw, sh);
				} else {
					g.setClip(xx, y, sw, sh);
				}
				
				// Draw the character
				g.drawImage(this.atlas, sx, sy, Graphics.TOP | Graphics.LEFT);
				
				xx += this.cellWidth + this.spacing;
			}
		}
		
		// Reset the old clip rect
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}
	
	/**
	 * baseline shifts native text down by the file's YOFFSET. The colour comes from the value
	 * given to loadColored.
	 */
	private void drawStringNative(Graphics g, String s, int x, int y, int anchor) {
		// Draw the string
		g.setColor(this.red, this.green, this.blue);
		g.setFont(this.font);
		
		g.drawString(s, x, y + this.yOffset, anchor);
	}
	
	private void drawCharsOffset(Graphics g, String s, int x, int y, boolean intersectClip) {
		// Get the old clip rect
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();
		
		
		int xx = x;
		
		// Loop through the string
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			if (c == ' ') {
				xx += this.spaceWidth + this.spacing;
			} else {
				int i = this.glyphs.indexOf(c);
				if (i < 0) {
					xx += this.spaceWidth + this.spacing;
					continue;
				}

				// Source offset and size of the character
				int sx = this.charOffsets[i];
				int sw = this.charWidths[i];
				int sh = this.lineHeight;
				
				// Restrict drawing to the character cell
				if (intersectClip) {
					g.setClip(oldX, oldY, oldWidth, oldHeight);
					g.clipRect(xx, y, sw, sh);
				} else {
					g.setClip(xx, y, sw, sh);
				}
				
				// Draw the character
				g.drawImage(this.atlas, xx - sx, y, Graphics.TOP | Graphics.LEFT);
				
				xx += sw + this.spacing;
			}
		}
		
		// Reset the old clip rect
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}
	
	/**
	 * Each glyph's position is packed as built in readFont: x in the low byte, y in the high byte.
	 */
	private void drawCharsSprite(Graphics g, String s, int x, int y, boolean intersectClip) {
		int xx = x;
		
		// Get the old clip rect
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();
		
		// Loop through the string
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			if (c == ' ') {
				xx += this.spaceWidth + this.spacing;
			} else {
				int i = this.glyphs.indexOf(c);
				if (i < 0) {
					xx += this.spaceWidth + this.spacing;
					continue;
				}

				// Size of the character
				int sw = this.charWidths[i];
				int sh = this.lineHeight;
				
				// Restrict drawing to the character cell
				if (intersectClip) {
					g.setClip(oldX, oldY, oldWidth, oldHeight);
					g.clipRect(xx, y, sw, sh);
				} else {
					g.setClip(xx, y, sw, sh);
				}
				
				// Draw the character; low byte of the offset is x, high byte is y
				int drawX = xx - (this.charOffsets[i] & 0xff);
				int drawY = y - ((this.charOffsets[i] & 0xffff) >> 8);
				g.drawImage(this.atlas, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				
				xx += sw + this.spacing;
			}
		}
		
		// Reset the old clip rect
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}
	
	/**
	 * Any read or parse failure, or a failure to close the stream, returns false. The caller then
	 * gets null.
	 */
	private boolean readFont(String filename, int color, boolean recolor, boolean keepImageBytes){
		// Split the color into RGB components
		this.red = (color >> 16);
		this.green = (color >> 8) & 0xFF;
		this.blue = color & 0xFF;
		
		InputStream resource = null;
		try {
			resource = getClass().getResourceAsStream(filename);
			if (resource == null) return false;
			DataInputStream in = new DataInputStream(resource);

			byte type = in.readByte();
			// A leading '#' marks a text description of a native font. The rest of the stream is
			// read as space-separated tokens.
			if (type == '#') {
				// Native font
				int b = 1;
				byte[] c = new byte[1];
				String s = "";
				while (b > 0) {
					b = in.read(c, 0, 1);
					if (b > 0) s += (char)c[0];
				}
				
				String[] tokens = Utils.split(s, " ");
				
				int face = Font.FACE_PROPORTIONAL;
				int style = Font.STYLE_PLAIN;
				int size = Font.SIZE_MEDIUM;
				int heightOffset = 0;
				
				for (int n = 0; n < tokens.length; n++) {
					if (tokens[n].compareTo("MONOSPACE") == 0) {
						face = Font.FACE_MONOSPACE;
					} else if (tokens[n].compareTo("SYSTEM") == 0) {
						face = Font.FACE_SYSTEM;
					} else if (tokens[n].compareTo("PROPORTIONAL") == 0) {
						face = Font.FACE_PROPORTIONAL;
					} else if (tokens[n].compareTo("LARGE") == 0) {
						size = Font.SIZE_LARGE;
					} else if (tokens[n].compareTo("SMALL") == 0) {
						size = Font.SIZE_SMALL;
					} else if (tokens[n].compareTo("MEDIUM") == 0) {
						size = Font.SIZE_MEDIUM;
					} else if (tokens[n].compareTo("BOLD") == 0) {
						style = Font.STYLE_BOLD;
					} else if (tokens[n].compareTo("ITALIC") == 0) {
						style = Font.STYLE_ITALIC;
					} else if (tokens[n].compareTo("PLAIN") == 0) {
						style = Font.STYLE_PLAIN;
					} else if (tokens[n].compareTo("YOFFSET") == 0) {
						try {
							this.yOffset = (byte)Integer.parseInt(tokens[++n]);
						} catch (Exception e) {}
					} else if (tokens[n].compareTo("HEIGHTOFFSET") == 0) {
						try {
							heightOffset = Integer.parseInt(tokens[++n]);
						} catch (Exception e) {}
					}
				}
				
				this.font = Font.getFont(face, style, size);
				
				this.lineHeight = this.font.getHeight() + heightOffset;
			} else {
				// Bitmap font
				type = in.readByte();
				if (type != VERSION) {
					throw new Exception("Wrong file version. Wanted: " + VERSION + " got: " + type);
				}
				
				this.spaceWidth = in.readByte();
				this.lowercase = in.readBoolean();
	
				this.glyphs = in.readUTF();
				this.glyphCount = (short)this.glyphs.length();
	
				this.cellWidth = in.readByte();
				this.rowWidth = in.readShort();
				this.lineHeight = in.readByte();
				this.padTop = in.readByte();
				this.padBottom = in.readByte();
				this.spacing = in.readByte();
				
				this.charWidths = null;
				this.charOffsets = null;
				
				// Read the character widths and work out their positions in the image
				int row = 0,length = 1;
				if (this.cellWidth == 0) {
					length = this.glyphCount;
					this.charWidths = new byte[length];
					this.charOffsets = new short[length];
					
					int xx = 0;
					for (int n = 0; n < length; n++) {
						byte advance = in.readByte();
						this.charWidths[n] = advance;
						
						// With rowWidth set, glyphs wrap onto a new row when the next one would
						// pass rowWidth pixels. For example, with rowWidth 64 and widths 30,
						// 30, 10, the third glyph starts row 1 at x 0.
						if (this.rowWidth > 0) {
							// Have we reached the end of the row
							if (xx + advance > this.rowWidth) {
								row++;
								xx = 0;
							}
							// The packing needs x below 256, and row * lineHeight must fit the
							// upper bits of a short.
							this.charOffsets[n] = (short)(xx);
							this.charOffsets[n] |= (row * this.lineHeight) << 8;
						} else {
							this.charOffsets[n] = (short)(xx);
						}
						
						xx += advance;
					}
					row++;
				}
				
				// Read the remaining header values
				this.extraOffset = in.readShort();
				this.extraByte = in.readByte();
				
				// The image bytes are read only if the shared static buffer is empty. They stay
				// cached for the next load only when keepImageBytes is true.
				if (imageBytes == null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					imageBytes = new byte[3072];
					int i;
					while ((i = in.read(imageBytes, 0, imageBytes.length)) != -1) {
						stream.write(imageBytes, 0, i);
					}
					imageBytes = stream.toByteArray();
				}
				
				// Recolouring must be done on the PNG bytes before the Image is created.
				if (recolor)
					applyPalette(imageBytes, (byte)this.red, (byte)this.green, (byte)this.blue);
				
				// Load the image
				this.atlas = Image.createImage(imageBytes, 0, imageBytes.length);
				
				// Delete the bytes as we don't need them any more
				if (!keepImageBytes)
					imageBytes = null;
			}
		} catch (Exception e) {
			imageBytes = null;
			return false;
		} finally {
			if (resource != null) {
				try {
					resource.close();
				} catch (IOException e1) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public int readInt(byte[] bytes, int i) {
		int j = 0;
		
		j += (unsigned(bytes[i++])<<24);
		j += (unsigned(bytes[i++])<<16);
		j += (unsigned(bytes[i++])<<8);
		j += unsigned(bytes[i++]);
		
		return j;
	}
	
	public static int unsigned(byte b) {
		return b&0xFF;
	}
	
	/**
	 * Walks PNG chunks after the 8-byte signature. Each chunk is a 4-byte length, a 4-byte type,
	 * the data and a 4-byte CRC. Stops at PLTE or IEND. A stream with neither runs past the array,
	 * and readFont turns that exception into false.
	 */
	public void applyPalette(byte[] bytes, byte red, byte green, byte blue) {
		int n = 8;
		while (true){
			int chunkLength = readInt(bytes, n);
			
			n += 4;
			
			String type = "";
			type += (char)bytes[n++];
			type += (char)bytes[n++];
			type += (char)bytes[n++];
			type += (char)bytes[n++];

			int start = n;
			n += chunkLength;
			
			// Skip the old CRC value
			n += 4;
			
			if (type.compareTo("PLTE") == 0) {
				// Replace every palette entry with the given colour
				for (int i = 0; i < chunkLength; i += 3) {
					bytes[start + i + 0] = red;
					bytes[start + i + 1] = green;
					bytes[start + i + 2] = blue;
				}
				
				// Recalculate the CRC value over the chunk type and data
				this.crc = 0;
				updateCrc(bytes, start - 4, chunkLength + 4);
			
				// Set the new CRC
				n -= 4;
				bytes[n++] = (byte)((this.crc >> 24) & 0xff);
				bytes[n++] = (byte)((this.crc >> 16) & 0xff);
				bytes[n++] = (byte)((this.crc >> 8) & 0xff);
				bytes[n++] = (byte)((this.crc >> 0) & 0xff);
				
				// Finished
				return;
			}
			
			if (type.compareTo("IEND") == 0) {
				// Couldn't find palette
				return;
			}
		}
	}
	
	/**
	 * Breaks lines after the last space or newline before width is reached. A word with no break
	 * point is cut mid-word.
	 */
	public String[] wrapText(String s, int width) {
		int start = 0,breakPos = 0,lineWidth = 0,i = 0;
		
		int len = s.length();
		Vector lines = new Vector();
		
		while (true) {
			if (lineWidth >= width || i >= len) {
				// Break after the last space or newline, or mid-word if there was none
				if (breakPos == start || i >= len) breakPos = i;
				lines.addElement(s.substring(start, breakPos).replace('\n', ' ')); // Newlines become spaces
				
				if (i >= len) {
					String[] strings = new String[lines.size()];
					for (int n = 0; n < lines.size(); n++) {
						strings[n] = (String)lines.elementAt(n);
					}
					return strings;
				}
				
				start = breakPos;
				lineWidth = 0;
				i = breakPos;
			}
			
			char c = s.charAt(i);
			
			int advance;
			if (c == '\n') {
				// A newline counts as a full width, which forces a break right after it.
				advance = width;
			} else {
				advance = charAdvance(c);
			}
			
			if (c == ' ' || c == '\n') breakPos = i + 1;
			
			lineWidth += advance;
			i++;
		}
	}
	
	/**
	 * Computes one CRC-32 table entry on demand, using the reflected polynomial, instead of
	 * keeping a table.
	 */
	public int crcTableEntry(int i) {
		int v = i;
		for (int n = 8; --n >= 0;) {
			if ((v & 1) != 0) {
				v = (v >>> 1) ^ 0xedb88320;
			} else {
				v = v >>> 1;
			}
		}
		return v;
	}
	
	/**
	 * Continues from the current crc, so reset crc to 0 before starting a fresh checksum.
	 */
	public void updateCrc(byte[] bytes, int i,int len){
		int c = ~this.crc;
		while (--len >= 0) {
			c = crcTableEntry((c ^ bytes[i++]) & 0xff) ^ (c >>> 8);
		}
		this.crc = ~c;
	}
}
