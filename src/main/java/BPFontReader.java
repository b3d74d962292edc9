/*
 * Loads bitmap fonts and localized texts from one packed resource and draws them with MIDP
 * Graphics. init reads the resource once: per-alphabet glyph atlases and tail images, glyph lookup
 * tables, and a table of language entries. loadLanguage reopens the same resource and skips
 * straight to one language's block to fill the per-text tables. Graphic texts are stored as byte
 * offsets into an alphabet, where negative values select special characters built from a base
 * glyph plus a tail; system texts are plain strings drawn with a Font. Every draw, width and wrap
 * method reads the same static arrays, so init with graphicOnly false must run first, and
 * loadLanguage must run before any method given a text id below 1000; ids of 1000 and above
 * address init's language entries at index id-1000.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BPFontReader {
	//--------------------------------------------------------------------- Static fields 
	private static final String RESOURCES_FILE_NAME = "r";

	//--------------------------------------------------------------------- Fields 
	public static String[][]	textAsString;
	/**
	 * Entries read by init, indexed [entry][line]. An entry lands here when its options byte is 0
	 * or 1; otherwise it goes to langsAsOffset with langsAlphabetIndex and langsLetterSpacing, and
	 * its slot here stays null.
	 */
	public static String[][]	langsAsString;
	
	/**
	 * Texts of the language loaded by loadLanguage, indexed [text][line][glyph]. A byte b >= 0
	 * indexes alphabetAsChar and alphabetAsOffset; a negative b selects special -b-1, so -1 is
	 * special 0 and -5 is special 4. Slots for system texts stay null, and their lines live in
	 * textAsString.
	 */
	public static byte[][][]	textAsOffset;
	/**
	 * Same [entry][line][glyph] encoding as textAsOffset, but for the graphic entries read by
	 * init.
	 */
	public static byte[][][]	langsAsOffset;
	
	/**
	 * Per alphabet, the character that each glyph index draws; lookups scan it linearly before
	 * trying specialsAsChar.
	 */
	static char[][]	alphabetAsChar;
	/**
	 * Per alphabet, glyph positions in pixels counted along the atlas as if its rows were laid end
	 * to end. Glyph k spans offset[k] to offset[k+1], so its width is their difference, its row is
	 * offset / atlas width and its column is the remainder.
	 */
	static short[][]	alphabetAsOffset;
	
	/**
	 * Characters drawn as a base glyph from the atlas plus a tail from specialsAsImage.
	 */
	static char[][]	specialsAsChar;
	/**
	 * [alphabet][special][0] is the base glyph index into alphabetAsOffset; [1] is the tail
	 * rectangle index into the specOffset arrays.
	 */
	static byte[][][]	specialsAsOffset;
	
	/**
	 * Tail rectangles in specialsAsImage per alphabet: x start and end here, y start and end in
	 * the next pair. Width and height are end minus start.
	 */
	static short[][]	specOffsetStartX;
	static short[][]	specOffsetEndX;
	
	static byte[][]	specOffsetStartY;
	static byte[][]	specOffsetEndY;
	/**
	 * Offset of each special's tail from the top-left of its base glyph.
	 */
	static byte[][]	posX;
	static byte[][]	posY;

	/**
	 * Glyph atlas per alphabet; its width is the row length used to turn offsets into row and
	 * column. Null when init ran with loadImages false, and after freeMemory.
	 */
	public static Image[]	alphabetAsImage;
	/**
	 * Tail image per alphabet, null when the resource stores none for that alphabet.
	 */
	public static Image[]	specialsAsImage;

	/**
	 * Atlas row height per alphabet, also used as the line height for layout.
	 */
	static byte[]	fontHeight;
	
	/**
	 * Added to y by most graphic draw paths before glyphs are drawn; init allocates it without
	 * writing entries.
	 */
	public static short[]	specMaxUp;

	/**
	 * Per text of the loaded language: the alphabet and the letter spacing. They are set for
	 * graphic texts and for system texts read with a negative options byte.
	 */
	public static short[]	alphabetIndex;
	public static short[]	langsAlphabetIndex;
	public static short[]	letterSpacing;
	public static short[]	langsLetterSpacing;

	//--------------------------------------------------------------------- Static fields
	static int[] langSize;
	/**
	 * Language currently held in the text tables; starts at -100 so the first loadLanguage call
	 * with any index of 0 or more goes ahead.
	 */
	static int currentLoadLang = -100;

	//--------------------------------------------------------------------- Methods
	public static void init(final MIDlet midlet,final boolean graphicOnly,final boolean loadImages) {
		// Kept null until the stream opens, so the finally block closes only a stream that exists.
		DataInputStream buff = null;

		try {
			// Any IOException or malformed data ends in the empty catch below, leaving fields
			// filled up to the read that failed.
			buff = new DataInputStream(midlet.getClass().getResourceAsStream(RESOURCES_FILE_NAME));

			// ---------- FONT VERSION
			buff.readByte();

			final byte ilJezykow = buff.readByte();
			
			// One slot more than ilJezykow; loadLanguage accepts lang only while lang+1 is below
			// this length.
			langSize  = new int[ilJezykow+1];
				
			// langSize[lang] is the number of bytes loadLanguage skips, counted from the end of
			// this size table, to reach language lang's block.
			langSize[0] = buff.readInt();
			
			for(short l = 0; l < ilJezykow; l++){
				langSize[l+1] = buff.readInt();
			}
			
			// ---------- FONTS ALPHABETS
			final int alphabetCount = buff.readByte();
			alphabetAsImage = new Image[alphabetCount];
			specialsAsImage = new Image[alphabetCount];

			for(int a = 0;a<alphabetCount;a++) {

				// image data is prefixed with its length
				byte[] imageInBytes = new byte[buff.readInt()];
				short i;
				for(i = 0; i < imageInBytes.length ; i++) {
					imageInBytes[i] = buff.readByte();
				}

				// The image bytes are consumed whether or not loadImages is set, which keeps the
				// stream aligned with the next field; the decoded image is kept only when
				// loadImages is true.
				Image tmpImg = Image.createImage(imageInBytes, 0, imageInBytes.length);
				imageInBytes = null;

				if(loadImages) {
					alphabetAsImage[a] = tmpImg;
				}

				// ---------- SPECIALS

				final int len = buff.readInt();
				imageInBytes = new byte[len];

				// A zero length means the alphabet has no tail image; its slot is set to null even
				// when loadImages is false.
				if(len != 0) {
					for(i = 0; i < imageInBytes.length ; i++) {
						imageInBytes[i] = buff.readByte();
					}

					tmpImg = null;

					tmpImg = Image.createImage(imageInBytes, 0, imageInBytes.length);
				
					if(loadImages) {
						specialsAsImage[a] = tmpImg;
					}
				}
				else {
					specialsAsImage[a] = null;
				}
			}
 
			// graphicOnly stops after the images and leaves every table below as it was.
			// freeMemory(false) clears only alphabetAsImage, so init with graphicOnly true
			// restores exactly what that call removed.
			if (graphicOnly) return;

			// ---------- TEXTS AS OFFSET
			fontHeight = new byte[alphabetCount];
			specMaxUp = new short[alphabetCount];

			alphabetAsChar  = new char[alphabetCount][];
			alphabetAsOffset = new short[alphabetCount][];
			specialsAsChar  = new char[alphabetCount][];
			specialsAsOffset = new byte[alphabetCount][][];
			
			specOffsetStartX = new short[alphabetCount][];
			specOffsetEndX   = new short[alphabetCount][];
			specOffsetStartY = new byte[alphabetCount][];
			specOffsetEndY   = new byte[alphabetCount][];
			
			posX = new byte[alphabetCount][];
			posY = new byte[alphabetCount][];
			
			for(short a = 0;a<alphabetCount;a++) {
				// Per alphabet, the fields come in this order: height, offsets, characters, tail
				// rectangles, specials.
				fontHeight[a] = buff.readByte();

				final int offsetsLength = buff.readInt();
				alphabetAsOffset[a] = new short[offsetsLength];

				for(short o = 0;o<offsetsLength;o++){
					// Offsets are stored as ints but narrowed to short, so each must fit in a
					// short.
					alphabetAsOffset[a][o] = (short)buff.readInt();
				}

				final int alphabetLength = buff.readInt();
				alphabetAsChar[a] = new char[alphabetLength];
				
				for(short c = 0;c<alphabetLength;c++) {
					// Each char is stored XORed with its position in the list, and the XOR is
					// undone here: the value at position 3 is XORed with 3, while position 0
					// passes through unchanged.
					alphabetAsChar[a][c] = (char)(buff.readChar() ^ c);
				}

				// Count of tail rectangles; each one is four signed bytes: x start, x end, y
				// start, y end.
				final byte specTails = buff.readByte();
				
				specOffsetStartX[a] = new short[specTails];
				specOffsetEndX[a] = new short[specTails];
				specOffsetStartY[a] = new byte[specTails];
				specOffsetEndY[a] = new byte[specTails];
				
				for(int s = 0;s<specTails;s++){
					specOffsetStartX[a][s] = buff.readByte();
					specOffsetEndX[a][s] = buff.readByte();
					specOffsetStartY[a][s] = buff.readByte();
					specOffsetEndY[a][s] = buff.readByte();
				}
					// Each special holds a char XORed with its index, a base glyph index, a tail
					// rectangle index, then posX and posY.
					byte specCount = buff.readByte();
					specialsAsChar[a] = new char[specCount];
					specialsAsOffset[a] = new byte[specCount][2];
					posX[a] = new byte[specCount];
					posY[a] = new byte[specCount];

					for(int s = 0; s<specCount;s++){
						specialsAsChar[a][s] = (char)(buff.readChar() ^ s);
						specialsAsOffset[a][s][0] = buff.readByte();
						specialsAsOffset[a][s][1] = buff.readByte();
						posX[a][s] = buff.readByte();
						posY[a][s] = buff.readByte();
					}
			}

			final byte langCounter = buff.readByte();
			langsAsString = new String[langCounter][];
			langsAlphabetIndex = new short[langCounter];
			langsLetterSpacing = new short[langCounter];
			langsAsOffset = new byte[langCounter][][];

			for(int lt = 0;lt<langCounter;lt++) {
				// Entry key, read only to advance the stream.
				buff.readUTF(); // key

				final byte options = buff.readByte();
				// Options 0 or 1 mean system text. Any other value means graphic text in alphabet
				// options-2, so options 3 selects alphabet 1.
				if(options == 0 || options == 1) {
					// text as system text
					final int lines = buff.readInt();
					langsAsString[lt] = new String[lines];
					for(int i = 0;i<lines;i++) {
						// decodeText reverses the same per-position XOR used for the alphabet
						// chars.
						langsAsString[lt][i] = new String(decodeText(buff.readUTF()));
					}
				}
				else {
					// text as graphic text
					langsAlphabetIndex[lt] = (short)(options - 2);
					langsLetterSpacing[lt] = buff.readByte();

					final int yLength = buff.readInt();

					langsAsOffset[lt] = new byte[yLength][];
					for(int ty = 0;ty<yLength;ty++){
						final int xLength = buff.readInt();
						langsAsOffset[lt][ty] = new byte[xLength];
						for(int tx = 0;tx<xLength;tx++){
							langsAsOffset[lt][ty][tx] = buff.readByte();
						}
					}
				}
			}
		} catch(Exception e) {
		} finally {
			// Close failures are ignored; the method has already returned or failed by this point.
			try { if(buff != null) buff.close(); } catch(Exception e) {}
		}
	} // end init()

	public static void loadLanguage(final MIDlet midlet, final int lang) {
		// When the same language is already loaded, nothing is reset or read.
		if(lang == currentLoadLang) return;
		
		currentLoadLang = lang;
		// The old tables are dropped and a collection is requested before the new ones are
		// allocated, so both sets do not have to be held at once.
		textAsString = null;
		
		alphabetIndex = null;
		letterSpacing = null;
		
		textAsOffset = null;
		System.gc();
		
		DataInputStream buff = null;
		
		try {
			// The stream is reopened at its start, so the header has to be read again before the
			// skip.
			buff = new DataInputStream(midlet.getClass().getResourceAsStream(RESOURCES_FILE_NAME));

			// ---------- FONT VERSION
			buff.readByte();
			
			// Version, count and the langSize ints are read only to move past them; the sizes
			// themselves come from the copy init stored.
			int il = buff.readByte();
			
			buff.readInt();
			//pomijanie jezykow
			for(int l = 0; l < il; l++){
				buff.readInt();
			};
			
			// Valid lang values run from 0 to langSize.length-2; for any other value the method
			// returns with the text tables left null.
			if(lang + 1 >= langSize.length) return;
			
			int bytesSkiped = 0;
			int error       = 0;
			
			// skipBytes may skip fewer bytes than asked, so the loop retries with the remainder.
			// For example, with langSize 500, a first call skipping 300 and a second skipping 200
			// leaves after two attempts. error caps the attempts at langSize[lang]+1.
			do{
				bytesSkiped+= buff.skipBytes(langSize[lang]-bytesSkiped);
				
				error++;
			}while((bytesSkiped < langSize[lang]) && (error<=langSize[lang]));
			

			// When the skip never completed, the tables stay null.
			if(error>langSize[lang]) return;
				
			// Language key, read only to advance the stream.
			buff.readUTF();
			int textCounter = buff.readInt();
			textAsString = new String[textCounter][];
			alphabetIndex = new short[textCounter];
			letterSpacing = new short[textCounter];
			textAsOffset = new byte[textCounter][][];

			for(int t = 0;t<textCounter;t++){

				int options = buff.readByte();

				// negative options: system text with explicit font and spacing
				if (options<0)
				{
					letterSpacing[t] = (short)buff.readInt();
					alphabetIndex[t] = (short)(-options - 2);
					options = 1;
				}

				if(options == 0 || options == 1) {
					// text as system text

					int lines = buff.readInt();
 
					textAsString[t] = new String[lines];
					for(int i = 0;i<lines;i++) {
						textAsString[t][i] = new String(decodeText(buff.readUTF()));
					}
				}
				else {	
					// text as graphic text
					alphabetIndex[t] = (short)(options - 2);
					letterSpacing[t] = buff.readByte();

					int yLength = buff.readInt();

					textAsOffset[t] = new byte[yLength][];

					for(int ty = 0;ty<yLength;ty++){
						int xLength = buff.readInt();
						textAsOffset[t][ty] = new byte[xLength];

						for(int tx = 0;tx<xLength;tx++){
							textAsOffset[t][ty][tx] = buff.readByte();
						}
					}
				}
			}
		} catch(Exception e) {
		} finally {
			try { if(buff != null) buff.close(); } catch(Exception e) {}
		}

		System.gc();
	}


	public static void freeMemory(final boolean releaseText){
		// The atlases are always dropped, so any graphic draw needs init again. When releaseText
		// is false, init with graphicOnly true is enough.
		alphabetAsImage	= null;

		// With releaseText, the text and glyph lookup tables go too, and a full init is needed
		// before lookups or measuring work again.
		if (releaseText) {
			textAsString = null;
			textAsOffset = null;
			langsAsString = null; 
			langsAsOffset = null; 
			alphabetAsChar = null;
			alphabetAsOffset = null;
			fontHeight = null;
			specMaxUp = null;
			 alphabetIndex = null;
			langsAlphabetIndex = null;
		}

		System.gc();
	} // end freeMemory()

    /**
     * Leaves the font and color set on g for whatever is drawn next; x and y are the text's
     * top-left.
     */
    public static void drawSystemTextLine(final String text,final int x,int y,final Font font,final int RGBColor, Graphics g) {
		g.setFont(font);
		g.setColor(RGBColor);

		g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);	

	} // end drawSystemTextLine()
	
	/**
	 * Draws one stored line: ids of 1000 or more read the language-entry tables at id-1000, lower
	 * ids read the loaded language's tables. RIGHT or HCENTER in anchor moves x left by the full
	 * or half line width. Any exception, such as a system text whose offset slot is null, is
	 * swallowed, and drawing stops there.
	 */
	public static void drawGraphicTextLine(int textId,final int lineId,int x,final int y, Graphics g, int anchor) {

        try{
            final byte text[];
            final int alphabetId;
            final int spacing;

            if(textId>=1000)
            {
                textId -= 1000;

                text = langsAsOffset[textId][lineId];
                alphabetId = langsAlphabetIndex[textId];
                spacing = langsLetterSpacing[textId];

                // The id is restored because getGraphicTextWidth applies the same 1000 test
                // itself; without it, the width would come from the loaded language's tables.
                textId += 1000;
            }
            else
            {
                text = textAsOffset[textId][lineId];
                alphabetId = alphabetIndex[textId];
                spacing = letterSpacing[textId];
            }

            final int fontWidth = alphabetAsImage[alphabetId].getWidth();

            if( (anchor&Graphics.RIGHT) > 0 )
            {
                x = x - getGraphicTextWidth(textId, lineId);
            }
            else if( (anchor&Graphics.HCENTER) > 0 )
            {
                // Half the width by shift, rounding down: a 41-pixel line moves 20 pixels left.
                x = x - (getGraphicTextWidth(textId, lineId)>>1);
            }

            countGraphicTextLine(spacing, fontWidth, alphabetId, text, g, x, y);
            
        }catch(Exception e){}
		
	} // end drawGraphicTextLine()

    /**
     * Same anchoring as the id overload, measured with getTextAsOffsetWidth, with y moved down by
     * specMaxUp; exceptions are swallowed.
     */
    public static void drawGraphicTextLine(final byte text[], int x,final int y, Graphics g, int anchor, final int alphabetId, final int letterSpacing) {

        try{
		final int fontWidth	= alphabetAsImage[alphabetId].getWidth();

		if( (anchor&Graphics.RIGHT) > 0 )
            {
                x = x - getTextAsOffsetWidth(text, alphabetId, letterSpacing);
            }
            else if( (anchor&Graphics.HCENTER) > 0 )
            {
                x = x - (getTextAsOffsetWidth(text, alphabetId, letterSpacing)>>1);
            }

		countGraphicTextLine(letterSpacing, fontWidth, alphabetId, text, g, x, y + specMaxUp[alphabetId]);
		
        }catch(Exception e){}
		
	} // end drawGraphicTextLine()
    
    /**
     * Looks up each char in the alphabet first, then in the specials; a char in neither table
     * draws nothing and advances x by letterSpacing alone. There is no try block here, so a bad
     * alphabetId throws to the caller.
     */
    public static void drawGraphicTextLine(final String text, int x,final int y, final int alphabetId, final int letterSpacing, Graphics g, int anchor) {

		int index;  
		int width;
		int row;
		int col;
		int currentOffset;
		boolean special;
		
		final int fontWidth = alphabetAsImage[alphabetId].getWidth();

		if( (anchor&Graphics.RIGHT) > 0 )
            {
                x = x - getTextWidth(text, alphabetId, letterSpacing);;
            }
            else if( (anchor&Graphics.HCENTER) > 0 )
            {
                x = x - (getTextWidth(text, alphabetId, letterSpacing)>>1);
            }

		int i;
		for(i = 0;i<text.length();i++) {

			index = width = row = col = currentOffset = 0;			
			special = true;
			char c = text.charAt(i);
			
			for(index = 0;index<alphabetAsChar[alphabetId].length;index++) {

				if(alphabetAsChar[alphabetId][index] == c) {
					special = false;

					// Passing i makes each glyph draw i pixels left of the running x, so
					// consecutive glyphs overlap by one pixel; this matches the minus one per
					// letter in the width methods.
					width = drawChar(i, x, y + specMaxUp[alphabetId], alphabetId, index, g);

					break;

				}
			}

			if(special) {
				for(index = 0;index<specialsAsChar[alphabetId].length;index++) {
					if(specialsAsChar[alphabetId][index] == c) {
					
						width = drawSpecialChar(i, x, y + specMaxUp[alphabetId], alphabetId, index, g);
						
						break;
					}
				}
			}
			x += (width + letterSpacing);
		}

	} // end drawGraphicTextLine()


    /**
     * Draws special index as its base glyph from the atlas, then its tail from specialsAsImage. It
     * returns only the base glyph's width, so the tail never changes the advance. i shifts left as
     * in drawChar.
     */
    public static int drawSpecialChar(final int i,final int x,final int y,final int alphabetId,final int index, Graphics g){
		final int fontWidth = alphabetAsImage[alphabetId].getWidth();
	
		// The base glyph's width, row and column come from alphabetAsOffset at the base index,
		// just as drawChar derives them.
		final int width = alphabetAsOffset[alphabetId][specialsAsOffset[alphabetId][index][0]+1] - alphabetAsOffset[alphabetId][specialsAsOffset[alphabetId][index][0]];
		final int row	= alphabetAsOffset[alphabetId][specialsAsOffset[alphabetId][index][0]] / fontWidth;
		final int col	= alphabetAsOffset[alphabetId][specialsAsOffset[alphabetId][index][0]]-row*fontWidth;

		// setClip replaces any clip the caller had set.
		g.setClip(x-i,y,width,fontHeight[alphabetId]);
			
		g.drawImage(alphabetAsImage[alphabetId],x-col-i,y-row*fontHeight[alphabetId], Graphics.TOP | Graphics.LEFT);
     
		// The tail rectangle is chosen by the special's second index, not by the special index
		// itself.
		final int specIndex = specialsAsOffset[alphabetId][index][1];
		final int specOffsetS = specOffsetStartX[alphabetId][specIndex];
		final int specOffsetE = specOffsetEndX[alphabetId][specIndex];
		final int specOffsetYS = specOffsetStartY[alphabetId][specIndex];
		final int specOffsetYE = specOffsetEndY[alphabetId][specIndex];

		final int xp = posX[alphabetId][index];
		final int yp = posY[alphabetId][index];

		// draw the diacritic tail over the base letter
		g.setClip(x-i+xp,y+yp,specOffsetE-specOffsetS,specOffsetYE-specOffsetYS);
		// The tail box sits at (x-i+posX, y+posY) with size end minus start, and the image is
		// shifted so its pixel (startX, startY) lands at that corner. For example, startX 10, endX
		// 14 and posX 2 give a 4-pixel-wide box starting 2 pixels right of the glyph.
		g.drawImage(specialsAsImage[alphabetId],x-i+xp-specOffsetS,y+yp-specOffsetYS, Graphics.TOP | Graphics.LEFT);

    // Resets the clip to a rectangle from MainCanvas.MX and MainCanvas.MY; drawChar has no such
    // reset, so after it the clip stays on the last glyph.
    g.setClip(0,0,MainCanvas.MX,MainCanvas.MY);
		
		return width;
	}

	/**
	 * Clips to a width by fontHeight box at x-i and shifts the atlas so the glyph's cell fills the
	 * box, then returns the width. Example: atlas width 120, offset 250 and next offset 257 give
	 * row 2, column 10 and width 7, so the atlas is drawn at x-i-10, y-2*fontHeight.
	 */
	public static int drawChar(final int i,final int x,final int y,final int alphabetId,final int index, Graphics g){
		final int fontWidth		= alphabetAsImage[alphabetId].getWidth();
		final int currentOffset	= alphabetAsOffset[alphabetId][index];

		final int width	= alphabetAsOffset[alphabetId][index+1] - currentOffset;
		final int row	= currentOffset / fontWidth;
		final int col	= currentOffset - row*fontWidth;

		g.setClip(x-i,y,width,fontHeight[alphabetId]);

		g.drawImage(alphabetAsImage[alphabetId],x-i-col,y-row*fontHeight[alphabetId], Graphics.TOP | Graphics.LEFT);

		return width;
	}
	
    /**
     * Draws one char with i 0, so there is no overlap shift; a char found in neither table draws
     * nothing.
     */
    public static void drawASCIIChar(char c,int x,int y,final int alphabetId, Graphics g) {

        y += specMaxUp[alphabetId];

		int index = 0;
		int width = 0;
		int row   = 0;
		int col   = 0;
		int currentOffset = 0;
		boolean special = true;
        
        for(index = 0;index<alphabetAsChar[alphabetId].length;index++) {
            if(alphabetAsChar[alphabetId][index] == c) {
                special = false;

				drawChar(0, x, y, alphabetId, index, g);

				break;
                
            }
		}
        
        if(special) {
            for(index = 0;index<specialsAsChar[alphabetId].length;index++) {
                if(specialsAsChar[alphabetId][index] == c) {
                    
                    drawSpecialChar(0, x, y, alphabetId, index, g);

					return;
					
                }
            }
            
            return;
        }		
	}

	/**
	 * Each line is anchored on its own around x, and the line pitch is fontHeight plus
	 * lineSpacing. Only for ids below 1000 and graphic texts.
	 */
	public static void drawGraphicText(final int textId,int x,int y, Graphics g, int anchor, final int lineSpacing) {

		for(int i = 0;i<textAsOffset[textId].length;i++) {
			drawGraphicTextLine(textId, i, x, y, g, anchor);
			y+=lineSpacing+fontHeight[alphabetIndex[textId]];
		}
	} // end drawGraphicText()

	/**
	 * Line pitch is font.getHeight() plus lineSpacing; the text must be a system text of the
	 * loaded language.
	 */
	public static void drawSystemText(final int textId,final int x,int y,final Font font,final int RGBColor, Graphics g, final int lineSpacing) {
		for(int i = 0;i<textAsString[textId].length;i++) {
			drawSystemTextLine(textAsString[textId][i], x, y, font, RGBColor, g);
			y+=lineSpacing+font.getHeight();
		}
	} // end drawSystemText()
	
	/**
	 * x and y are relative to the window at (wX, wY). The horizontal anchor first moves x to the
	 * window's centre or right edge, and the same anchor is then passed to each line, which shifts
	 * it left by half or all of its own width. Example: wWidth 100, HCENTER and x 0 centre every
	 * line on wX+50.
	 */
	public static int drawGraphicTextInWindow(final int textId,int x,int y,final int wX,final int wY,final int wWidth,final int wHeight, Graphics g, int anchor, final int lineSpacing) {
		
   		final byte[][] splittedText = textAsOffset[textId];
		
		final int xLines = splittedText.length;

		if( (anchor&Graphics.HCENTER) > 0 )
            {
                x = x +(wWidth>>1);
            }
            else if( (anchor&Graphics.RIGHT) > 0 )
            {
                x = x+wWidth;
            }

		if( (anchor&Graphics.VCENTER) > 0 )
            {
                // The block height counts lineSpacing after every line, the last included.
                // Example: 3 lines, fontHeight 10, spacing 2 and wHeight 60 give a block of 36, so
                // y grows by 12.
                y = y + ((wHeight - (xLines*(fontHeight[alphabetIndex[textId]]+lineSpacing)))>>1);
            }
            else if( (anchor&Graphics.BOTTOM) > 0 )
            {
                y = y + wHeight - (xLines*(fontHeight[alphabetIndex[textId]]+lineSpacing));
            }
		
		
   		for(int i = 0;i<splittedText.length;i++) {
			   
			// Stops at the first line whose bottom passes wHeight; either way the total line count
			// is returned, not the number drawn.
			if(y + fontHeight[alphabetIndex[textId]] > wHeight) return xLines;

			// Lines above the window are skipped but still advance y.
			if(y >= 0){
				drawGraphicTextLine(splittedText[i], x + wX, y + wY, g, anchor, alphabetIndex[textId], letterSpacing[textId]);
				}
				
			y+=lineSpacing + fontHeight[alphabetIndex[textId]];
		}

		return xLines;
		
	} // end drawGraphicTextInWindow()
   
    /**
     * Lines are laid out from y 0 after anchoring and scrolled up by yOffset: a line is drawn only
     * once y reaches yOffset, at wY+y-yOffset. Example: fontHeight 10, lineSpacing 2 and yOffset
     * 24 skip the lines at 0 and 12 and draw the third at wY.
     */
    public static int drawGraphicTextInWindow(final String[] splittedText, final int yOffset,final int wX,final int wY,final int wWidth,final int wHeight, Graphics g, int anchor, final int lineSpacing, final int alphabetId, final int letterSpacing) {
		
		int x = 0;
		int y = 0;

		final int xLines = splittedText.length;

		if( (anchor&Graphics.HCENTER) > 0 )
            {
                x = x +(wWidth>>1);
            }
            else if( (anchor&Graphics.RIGHT) > 0 )
            {
                x = x+wWidth;
            }

		if( (anchor&Graphics.VCENTER) > 0 )
            {
                y = y + ((wHeight - (xLines*(fontHeight[alphabetId]+lineSpacing)))>>1);
            }
            else if( (anchor&Graphics.BOTTOM) > 0 )
            {
                y = y + wHeight - (xLines*(fontHeight[alphabetId]+lineSpacing));
            }
		
		
   		for(int i = 0;i<splittedText.length;i++) {
			   
			// Stops once a line's bottom, after scrolling, passes wHeight; the total line count is
			// still returned.
			if(y + fontHeight[alphabetId] - yOffset > wHeight) return xLines;

			if(y >= yOffset) {
				drawGraphicTextLine(splittedText[i], x + wX, y + wY-yOffset, alphabetId, letterSpacing, g, anchor);
			}
				
			y+=lineSpacing + fontHeight[alphabetId];
		}

		return xLines;
		
	} // end drawGraphicTextInWindow()
	
   
    /**
     * Same scrolling and stopping rules as the String[] overload, for lines already held as glyph
     * offsets.
     */
    public static int drawGraphicTextInWindow(final byte[][] splittedText,final int yOffset,final int wX,final int wY,final int wWidth,final int wHeight, Graphics g, int anchor, final int lineSpacing, final int alphabetId, final int letterSpacing) {
		int x = 0;
		int y = 0;

		final int xLines = splittedText.length;

		if( (anchor&Graphics.HCENTER) > 0 )
            {
                x = x +(wWidth>>1);
            }
            else if( (anchor&Graphics.RIGHT) > 0 )
            {
                x = x+wWidth;
            }

		if( (anchor&Graphics.VCENTER) > 0 )
            {
                y = y + ((wHeight - (xLines*(fontHeight[alphabetId]+lineSpacing)))>>1);
            }
            else if( (anchor&Graphics.BOTTOM) > 0 )
            {
                y = y + wHeight - (xLines*(fontHeight[alphabetId]+lineSpacing));
            }
		
   		for(int i = 0;i<splittedText.length;i++) {
			   
			if(y + fontHeight[alphabetId] - yOffset > wHeight) return xLines;

			if(y >= yOffset){
				drawGraphicTextLine(splittedText[i], x + wX, y + wY - yOffset, g, anchor, alphabetId, letterSpacing);
				}
				
			y+=lineSpacing + fontHeight[alphabetId];
		}

		return xLines;
	} // end drawGraphicTextInWindow()
    
    /**
     * Draws a stored graphic line followed by a string in another alphabet as one run. The anchor
     * is applied once to their combined width, and both parts are then drawn TOP|LEFT so neither
     * is anchored again.
     */
    public static void drawComposedText(final int text1Id,final int line1Id,final String textIn,int x,final int y,final int alphabetInId, final int letterSpacingIn, Graphics g, int anchor) {
        
        if( (anchor&Graphics.RIGHT) > 0 ) x = x - (getGraphicTextWidth( text1Id, line1Id)+getTextWidth(textIn, alphabetInId, letterSpacingIn));
        else if( (anchor&Graphics.HCENTER) > 0 ) x = x - ((getGraphicTextWidth( text1Id, line1Id)+getTextWidth(textIn, alphabetInId, letterSpacingIn))>>1);
        
		drawGraphicTextLine(text1Id, line1Id, x, y, g, Graphics.TOP|Graphics.LEFT);
        
        // The string starts right at the first part's measured width; no letter spacing is added
        // between the parts.
        x+=getGraphicTextWidth( text1Id, line1Id);
        
		drawGraphicTextLine(textIn, x, y, alphabetInId, letterSpacingIn, g, Graphics.TOP|Graphics.LEFT);
	}
    
    /**
     * Three parts — a stored line, a string and a second stored line — laid out the same way as
     * drawComposedText.
     */
    public static void drawComposedText2(final int text1Id,final int line1Id, final String textIn, final int text2Id,final int line2Id, int x,final int y,final int alphabetInId, final int letterSpacingIn, Graphics g, int anchor) {
        
        if( (anchor&Graphics.RIGHT) > 0 ) x = x - (getGraphicTextWidth( text1Id, line1Id)+getTextWidth(textIn, alphabetInId, letterSpacingIn)+getGraphicTextWidth( text2Id, line2Id));
        else if( (anchor&Graphics.HCENTER) > 0 ) x = x - ((getGraphicTextWidth( text1Id, line1Id)+getTextWidth(textIn, alphabetInId, letterSpacingIn)+getGraphicTextWidth( text2Id, line2Id))>>1);
        
		drawGraphicTextLine(text1Id, line1Id, x, y, g, Graphics.TOP|Graphics.LEFT);
        
        x+=getGraphicTextWidth( text1Id, line1Id);
        
		drawGraphicTextLine(textIn, x, y, alphabetInId, letterSpacingIn, g, Graphics.TOP|Graphics.LEFT);

        x+=getTextWidth(textIn, alphabetInId, letterSpacingIn);
        
		drawGraphicTextLine(text2Id, line2Id, x, y, g, Graphics.TOP|Graphics.LEFT);
        
	}
    
    /**
     * Stacks all lines of textId1, then the string on one line, then all lines of textId2, so len
     * is lines1 + 1 + lines2. len is returned even when the window cuts drawing short. x is not
     * moved by the anchor here; the anchor only aligns each line around x+wX.
     */
    public static int drawComposedTextInWindow(final int textId1,final String text, final int textId2, int x, int y, final int wX,final int wY,final int wWidth,final int wHeight, Graphics g, int anchor, final int lineSpacing, final int alphabetId) {
    
        final byte[][] splittedText1 = textAsOffset[textId1];
        final byte[][] splittedText2 = textAsOffset[textId2];
		
		final int len = splittedText1.length + splittedText2.length + 1;
		
		final int xLines = len;

   		for(int i = 0;i < len; i++) {
			 
			if(i<splittedText1.length){
				
				if(y + fontHeight[alphabetIndex[textId1]] > wHeight) return xLines;
	            
				if(y >= 0) drawGraphicTextLine(splittedText1[i], x + wX, y + wY, g, anchor, alphabetIndex[textId1], letterSpacing[textId1]);
					
                y+=lineSpacing + fontHeight[alphabetIndex[textId1]];
			}else{
                
				if(i == splittedText1.length){
					if(y + fontHeight[alphabetIndex[textId1]] > wHeight) return xLines;
            
					// The string line uses textId1's line height and letter spacing but the
					// alphabetId argument.
					if(y >= 0) drawGraphicTextLine(text, x + wX, y + wY, alphabetId, letterSpacing[textId1], g, anchor);
						
					y+=lineSpacing + fontHeight[alphabetIndex[textId1]];
					}
				else{
					// Maps i onto a line of textId2: with 3 lines in textId1, i 4 gives p 0.
					final int p = i - splittedText1.length - 1;
				
					if(y + fontHeight[alphabetIndex[textId2]] > wHeight) return xLines;
			
					if(y >= 0) drawGraphicTextLine(splittedText2[p], x + wX, y + wY, g, anchor, alphabetIndex[textId2], letterSpacing[textId2]);
						
					y+=lineSpacing + fontHeight[alphabetIndex[textId2]];
				}
			}
		}

		return xLines;

	} // end drawComposedTextInWindow()
   
    /**
     * Draws the string on the first line, then textId rewrapped to the room the anchor leaves
     * around x: wWidth-x for left, x for right, and twice the nearer edge distance for centre.
     * Example: wWidth 176, x 60 and HCENTER give min(60, 116) * 2 = 120.
     */
    public static int drawComposedTextInWindow(final String text,final int textId, int x,int y, final int wX,final int wY,final int wWidth,final int wHeight, Graphics g, int anchor, final int lineSpacing, final int alphabetId) {
    
        int splitWidth = (wWidth-x);
        
        if( (anchor&Graphics.RIGHT) > 0 ) splitWidth = x;
        else if( (anchor&Graphics.HCENTER) > 0 ) splitWidth = Math.min(x, (wWidth-x))<<1;
        
        // With remember false, the stored lines are not replaced.
        final byte[][] splittedText = splitGraphicText(textId, splitWidth, false);
		
		final int len = splittedText.length + 1;
		
		final int xLines = len;

   		for(int i = 0;i < len; i++) {
			 
			if(i<1){
	            
				// The first line has no height check and is drawn whenever y is not negative.
				if(y >= 0) drawGraphicTextLine(text, x + wX, y + wY, alphabetId, letterSpacing[textId], g, anchor);
					
                y+=lineSpacing + fontHeight[alphabetIndex[textId]];
			}else{
				final int p = i - 1;
				
				if(y + fontHeight[alphabetIndex[textId]] > wHeight) return xLines;
			
				if(y >= 0) drawGraphicTextLine(splittedText[p], x + wX, y + wY, g, anchor, alphabetIndex[textId], letterSpacing[textId]);
				
                y+=lineSpacing + fontHeight[alphabetIndex[textId]];
			}
		}

		return xLines;

	} // end drawComposedTextInWindow()

   /**
    * Draws a language-entry line straight from the offset tables, with no anchoring. Exceptions,
    * for instance from an entry stored as system text whose offset slot is null, are swallowed.
    */
   public static void drawGraphicLang(final int langId,final int lineId,int x,int y, Graphics g) {

        try{
		final byte lang[] = langsAsOffset[langId][lineId];

		final int alphabetId = langsAlphabetIndex[langId];

		final int fontWidth	= alphabetAsImage[alphabetId].getWidth();

		y += specMaxUp[alphabetId];

		for(int i = 0;i<lang.length;i++) {
			final int width = (lang[i]<0)? drawSpecialChar(i, x, y, alphabetId, -lang[i]-1, g) : drawChar(i, x, y, alphabetId, lang[i], g);

			x+=width+langsLetterSpacing[langId];
		}
        }catch(Exception e){}

	} // end drawGraphiclang()
   
   /**
    * Sums letterWidth-1+letterSpacing per char and subtracts one letterSpacing at the end. A
    * special counts as its base glyph and an unknown char as width 0. Example: widths 5 and 6 with
    * spacing 2 give (4+2)+(5+2)-2 = 11; empty text gives -letterSpacing.
    */
   public static int getTextWidth(final String text, final int alphabetId, final int letterSpacing) {
		int length = 0;

		for(int i = 0;i<text.length();i++) {
			int index = 0;
			boolean special = true;
			char c = text.charAt(i);
			
			int letterWidth = 0;
			
			for(index = 0;index<alphabetAsChar[alphabetId].length;index++){
                if(alphabetAsChar[alphabetId][index] == c){
                    special = false;
    				letterWidth	= alphabetAsOffset[alphabetId][index+1] - alphabetAsOffset[alphabetId][index];
                    
                    break;
                }
            }
            
            if(special) {
                for(index = 0;index<specialsAsChar[alphabetId].length;index++) {
                    if(specialsAsChar[alphabetId][index] == c) {
                        final int indexspec = specialsAsOffset[alphabetId][index][0];
						letterWidth = alphabetAsOffset[alphabetId][indexspec+1] - alphabetAsOffset[alphabetId][indexspec];
                            
                        break;
                    }
                }
            }
        

	  length+= (letterWidth-1+letterSpacing);
	}

	return length-letterSpacing;
}

    /**
     * Same formula as getTextAsOffsetWidth: widths 5 and 6 with spacing 2 give 6+7-2+1 = 12.
     */
    private static int getGraphicTextWidth(byte[] text, final int alphabetId, final int letterSpacing){
        int length = 0;
        
        int letterWidth = 0;

		for(int i = 0;i<text.length;i++) {
            letterWidth = 0;
			
				if(text[i]<0){
					final int specId = -text[i]-1;
					final int indexspec = specialsAsOffset[alphabetId][specId][0];
					letterWidth = alphabetAsOffset[alphabetId][indexspec+1] - alphabetAsOffset[alphabetId][indexspec];
				}
				else letterWidth	= alphabetAsOffset[alphabetId][text[i]+1] - alphabetAsOffset[alphabetId][text[i]];
			
				length+= (letterWidth+letterSpacing-1);
		}

		return length-letterSpacing+1;
    }
   
   /**
    * Same formula, with the line and spacing picked by the 1000 id rule used in
    * drawGraphicTextLine.
    */
   public static int getGraphicTextWidth(int textId,final int lineId){
		int length = 0;

        byte[] text;
        final int alphabetId;
        final int spacing;

        if(textId>=1000){
            textId -= 1000;
            				
            alphabetId = langsAlphabetIndex[textId];
            text = langsAsOffset[textId][lineId];
            spacing = langsLetterSpacing[textId];
            }
        else{
            alphabetId = alphabetIndex[textId];
            text = textAsOffset[textId][lineId];
            spacing = letterSpacing[textId];
            }
        
        int letterWidth = 0;
		for(int i = 0;i<text.length;i++) {
            letterWidth = 0;
			
				if(text[i]<0){
					final int specId = -text[i]-1;
					final int indexspec = specialsAsOffset[alphabetId][specId][0];
					letterWidth = alphabetAsOffset[alphabetId][indexspec+1] - alphabetAsOffset[alphabetId][indexspec];
				}
				else letterWidth	= alphabetAsOffset[alphabetId][text[i]+1] - alphabetAsOffset[alphabetId][text[i]];
			
				length+= (letterWidth+spacing-1);
		}

		return length-spacing+1;
	}
    
    /**
     * Returns the raw glyph width with no spacing or overlap; a special gives its base glyph's
     * width, and an unknown char gives 0.
     */
    public static int getASCIICharWidth(char c,final int alphabetId) {
		int index = 0;
		boolean special = true;
		int letterWidth = 0;
        for(index = 0;index<alphabetAsChar[alphabetId].length;index++) {
            if(alphabetAsChar[alphabetId][index] == c) {
                special = false;

				return  (alphabetAsOffset[alphabetId][index+1] - alphabetAsOffset[alphabetId][index]);
            }
        }
        
        if(special) {
            for(index = 0;index<specialsAsChar[alphabetId].length;index++) {
                if(specialsAsChar[alphabetId][index] == c) {

                    final int indexspec = specialsAsOffset[alphabetId][index][0];
					return (alphabetAsOffset[alphabetId][indexspec+1] - alphabetAsOffset[alphabetId][indexspec]);
                }
            }
        }
        
        return 0;
	}

    /**
     * Counts every entry read by init, system and graphic alike; it throws NullPointerException
     * unless a full init has run.
     */
    public static int getLangsNumber(){
        return langsAsOffset.length;
    }

   /**
    * Ids of 1000 and above take the alphabet of language entry ID-1000.
    */
   public static int getFontHeight(final int ID) {
	if(ID >= 1000)
		return fontHeight[langsAlphabetIndex[ID-1000]];
	else
		return fontHeight[alphabetIndex[ID]];
   }

    public static int getFontHeightByAlphabetId(final int alphabetId) {
    	return fontHeight[alphabetId];
    }

   /**
    * Joins the rebuilt lines with a single space.
    */
   public static String getStringFromOffsets(final int textId) {

	   String endString = "";
	   
	   for(int i = 0;i<textAsOffset[textId].length;i++) {

	       if(i!=0)
			   endString+=" ";
	       endString+=getStringFromOffsets(textId,i);
	   }
	   
	   return endString;
   }
   
   /**
    * Rebuilds a line by mapping offsets back to alphabet chars, and negative values to special
    * -b-1; only for graphic texts of the loaded language.
    */
   public static String getStringFromOffsets(final int textId,final int lineId) {
	   String endString = "";
	   
	   final int alphabetId = alphabetIndex[textId];
	   
	   for(int i = 0;i<textAsOffset[textId][lineId].length;i++) {
		  if(textAsOffset[textId][lineId][i]>=0)
			  endString+=alphabetAsChar[alphabetId][textAsOffset[textId][lineId][i]];
		  else{
			  final int index = -textAsOffset[textId][lineId][i]-1;
			  endString+=specialsAsChar[alphabetId][index];
		  }
	   }
        
	   return endString;
   }

   /**
    * Only for graphic texts; a system text's slot in textAsOffset is null.
    */
   public static int getLinesNum(final int id){
       return textAsOffset[id].length;
   }

   public static int getAlphabetId(final int textId) {
       return alphabetIndex[textId];
   }

   public static int getLetterSpacing(final int textId) {
       return letterSpacing[textId];
   }

   /**
    * Sums width+spacing-1 per glyph, then adds 1-spacing, so a single glyph measures exactly its
    * own width and empty input gives 1-letterSpacing. Example: widths 5 and 6 with spacing 2 give
    * 12.
    */
   public static int getTextAsOffsetWidth(final byte[] text,final int alphabetId, final int letterSpacing)
   {
	   int length = 0;
        
        int letterWidth = 0;

		for(int i = 0;i < text.length; i++)
                {
                    letterWidth = 0;
                    
                    if(text[i]<0){
                        final int specId = -text[i]-1;
                        final int indexspec = specialsAsOffset[alphabetId][specId][0];
                        letterWidth = alphabetAsOffset[alphabetId][indexspec+1] - alphabetAsOffset[alphabetId][indexspec];
                    }
                    else letterWidth = alphabetAsOffset[alphabetId][text[i]+1] - alphabetAsOffset[alphabetId][text[i]];
                    
					length+= (letterWidth+letterSpacing-1);
		}

		return length-letterSpacing+1;
   }
   
   /**
    * Counts the lines textId would wrap to, using the same width rule as the string-first
    * drawComposedTextInWindow; nothing is stored or drawn.
    */
   public static int getLinesCntFromWindow(final int textId,int x,int y,final int wX,final int wY,final int wWidth,final int wHeight, int anchor)
   {   
       int splitWidth = (wWidth-x);
       
       if( (anchor&Graphics.RIGHT) > 0 ) splitWidth = x;
       else if( (anchor&Graphics.HCENTER) > 0 ) splitWidth = Math.min(x, (wWidth-x))<<1;
       
       final byte[][] splittedText = splitGraphicText(textId, splitWidth, false);

       return splittedText.length;

   }

   /**
    * Returns the first alphabet index holding the char, or -1 when the alphabet lacks it.
    */
   public static byte getSeparatorIndex(final char separatorAsChar, final int alphabetId) {
	   int i;
	   for(i = 0 ; i < alphabetAsChar[alphabetId].length ; i++) if(alphabetAsChar[alphabetId][i] == separatorAsChar) return (byte)i;
	   
	   return -1;
   }

   /**
    * Wraps each stored line of textId to maxWidth at the alphabet's space glyph, returning the new
    * lines and storing them when remember is true.
    */
   public static byte[][] splitGraphicText(final int textId, final int maxWidth, final boolean remember) {
       final int alphabetId = alphabetIndex[textId];
       final byte separator = getSeparatorIndex(' ', alphabetId);
       final int linesCnt = textAsOffset[textId].length;
       final int letterspace = letterSpacing[textId];
       
       byte[] tmp = new byte[1];
       tmp[0] = separator;
       // A one-glyph array measures just that glyph's width, so this is the space's pixel width.
       final int separatorWidth = getTextAsOffsetWidth(tmp, alphabetId, letterspace);
       tmp = null;
       
       Vector afterSplit = new Vector();
       
	   for(int i = 0; i < linesCnt ; i++) {           
			// A line that fits is kept as-is: the very array already stored.
			if(getTextAsOffsetWidth(textAsOffset[textId][i], alphabetId, letterspace) <= maxWidth) afterSplit.addElement(textAsOffset[textId][i]);
			else {
					
				byte[][] words = splitTextAsOffset(textAsOffset[textId][i], separator);
				   
				// A line with no separator cannot be broken, so it is kept even though it is too
				// wide.
				if(words.length==1) afterSplit.addElement(textAsOffset[textId][i]);
				else {
					
					byte[] newWord = words[0];
					for(int j = 1; j < words.length ; j++) {
						final byte[] word = words[j];
						 
						// Greedy join: with maxWidth 40, a 20-pixel run, a 15-pixel word and a
						// 3-pixel space give 38, so the word is appended after a separator; a
						// wider sum closes the run and starts a new one.
						if(getTextAsOffsetWidth(newWord, alphabetId, letterspace) + getTextAsOffsetWidth(word, alphabetId, letterspace) + separatorWidth <= maxWidth) {
							
							final byte[] bothWords = new byte[newWord.length + word.length + 1];
							System.arraycopy(newWord, 0, bothWords, 0, newWord.length);
							bothWords[newWord.length] = separator;
							System.arraycopy(word, 0, bothWords, newWord.length + 1, word.length);

							newWord = new byte[bothWords.length];
							System.arraycopy(bothWords, 0, newWord, 0, bothWords.length);
						}
						else {
							afterSplit.addElement(newWord);
							newWord = words[j];
						}
					}
				   
					if(newWord.length > 0) afterSplit.addElement(newWord);
				}
			}
		}
	   
	   final byte[][] textAfterSplit = new byte[afterSplit.size()][];
	   
	   for(int i = 0; i < afterSplit.size() ; i++) {
		   final byte[] newLine = (byte[]) afterSplit.elementAt(i);
		   textAfterSplit[i] = new byte[newLine.length];
		   textAfterSplit[i] = newLine;
	   }
	   
	   // With remember, the stored lines are replaced, so drawGraphicText, getLinesNum and later
	   // splits see the wrapped text.
	   if(remember) textAsOffset[textId] = textAfterSplit;
	   
       afterSplit = null;
	   
       return textAfterSplit;
   }   
   
   /**
    * Width is estimated as char count times (letterWidth + letterSpacing), so 20 chars at 5 plus 1
    * count as 120 pixels; then words are joined greedily as in splitGraphicText.
    */
   public static String[] splitSystemText(final int textId, final int maxWidth, final int letterWidth, final int letterSpacing, final boolean remember) {
       final int linesCnt = textAsString[textId].length;
       
       Vector afterSplit = new Vector();

       for(int i = 0; i < linesCnt ; i++) {           
        
            if(textAsString[textId][i].length()*(letterSpacing+letterWidth) <= maxWidth) afterSplit.addElement(textAsString[textId][i]);
            else {
					
                final String[] wordsOfLine = splitWord(textAsString[textId][i]);
                   
                if(wordsOfLine.length==1) afterSplit.addElement(textAsString[textId][i]);
                else {
                    
                    String newWord = wordsOfLine[0];
                    for(int w = 1; w < wordsOfLine.length ; w++) {
                        
                        // The +1 counts the space put between the words.
                        if((newWord.length()+wordsOfLine[w].length()+1)*(letterSpacing+letterWidth) <= maxWidth) {
                            
                            newWord = newWord + " " +  wordsOfLine[w];
                            
                        }else {
                            afterSplit.addElement(newWord);
                            newWord = wordsOfLine[w];
                        }
                    }
                    
                    if(newWord!=null) afterSplit.addElement(newWord);
				}
			}
		}
	   
	   final String[] textAfterSplit = new String[afterSplit.size()];
	   
	   for(int i = 0; i < afterSplit.size() ; i++) {
		   final String newLine = (String) afterSplit.elementAt(i);
		   textAfterSplit[i] = newLine;
	   }
	   
	   // With remember, the stored lines of the loaded language are replaced by the wrapped ones.
	   if(remember) textAsString[textId] = textAfterSplit;
	   
       return textAfterSplit;
   }
   
   /**
    * Splits on sep; with separatorInclude each piece keeps its sep at the end. "a,,b" on ',' gives
    * "a", "", "b", or "a,", ",", "b" when the sep is included.
    */
   public static String[] split(final String text, final char sep, final boolean separatorInclude) {
	   final Vector vector = new Vector();
	   String word = new String();
	   
	   for(int i = 0; i < text.length() ; i++) {           
		   final char c0 = text.charAt(i);
		   if(c0 != sep) word+=c0;
		   else { 
			   if(separatorInclude) word+=c0;
			   vector.addElement(word);
			   word = new String(); 
		   } 
	   } 
        
       // A trailing empty piece is dropped, so "a," gives just "a".
       if(word.length() != 0) vector.addElement(word);
       
       String[] result = new String[vector.size()];
       
       for(int i = 0;i < vector.size();i++){
           result[i] = (String)vector.elementAt(i);
       }
       
       return result;
   }
 
   /**
    * Splits text on sep, then wraps each piece by measured pixel width using getTextWidth; pieces
    * too wide with a single word are kept whole.
    */
   public static String[] splitText(final String text, final int maxWidth, final int alphabetId, final int letterSpacing, final char sep, final boolean sepIncl) {
	  final String[] textToSplit = split(text, sep, sepIncl);
       
      // The joining space is measured with getTextWidth, so it follows that method's minus one per
      // letter.
      final int separatorWidth = getTextWidth(" ", alphabetId, letterSpacing);
       
      final Vector afterSplit = new Vector();
       
		for(int i = 0;i < textToSplit.length; i++) {
			if(getTextWidth(textToSplit[i], alphabetId, letterSpacing) <= maxWidth) afterSplit.addElement(textToSplit[i]);
			else {
					
				final String[] wordsOfLine = splitWord(textToSplit[i]);
				   
				if(wordsOfLine.length==1) afterSplit.addElement(textToSplit[i]);
				else {
					
					String newWord = wordsOfLine[0];

					for(int w = 1; w < wordsOfLine.length ; w++) {
						
						if(getTextWidth(newWord, alphabetId, letterSpacing) + getTextWidth(wordsOfLine[w], alphabetId, letterSpacing) + separatorWidth <= maxWidth) {
							
							newWord = newWord + " " +  wordsOfLine[w]; 
						   
						}else {
							afterSplit.addElement(newWord);
							newWord = wordsOfLine[w];
						}
					}
				   
					if(newWord != null) afterSplit.addElement(newWord);
					}
			}
		}
	   
	   	final String[] textAfterSplit = new String[afterSplit.size()];
	   
		for(int i = 0;i < afterSplit.size() ; i++) {
		   final String newLine = (String) afterSplit.elementAt(i);
		   textAfterSplit[i] = newLine;
		}
	   
		return textAfterSplit;



   }
   
   /**
    * Splits on a space only when it follows a non-space; any other space stays at the start of the
    * next word. So "a  b" gives "a" and " b", and joining with single spaces gives the input back.
    */
   private static String[] splitWord(final String text) {
	   final Vector vector = new Vector();
	   boolean splitWhenSpace = false;
	   String word = new String();
	   
	   for(int i = 0; i < text.length() ; i++) {
		   final char c = text.charAt(i);
		   if(c != ' ') {
			   word+=c;
			   splitWhenSpace = true;
		   } else if(splitWhenSpace && c == ' ') { 
			   vector.addElement(word);
			   splitWhenSpace = false;
			   word = new String();
		   } else {
			   word+=c;
			   splitWhenSpace = false; 
		   }
	   }
	   
	   if(word.length() != 0) vector.addElement(word);
	   
	   String[] result = new String[vector.size()];
	   
	   for(int i = 0; i < vector.size(); i++) result[i] = (String) vector.elementAt(i);
	   
	   return result;
   }
   
   /**
    * Same rule as splitWord, applied to glyph offsets with separator in place of the space; each
    * byte is boxed in Byte because a Vector holds only objects.
    */
   private static byte[][] splitTextAsOffset(final byte[] text, final byte separator) {
	   Vector afterSplit = new Vector();
	   Vector word = new Vector();
	   boolean splitWhenSeparator = false;
	   
	   
	   for(int i = 0; i < text.length ; i++) {
		   if(text[i] != separator) {
			   word.addElement(new Byte(text[i]));
			   splitWhenSeparator = true;
		   } else if(splitWhenSeparator && text[i] == separator) { 
			   afterSplit.addElement(word);
			   word = new Vector();
			   splitWhenSeparator = false;
		   } else {
			   word.addElement(new Byte(text[i]));
			   splitWhenSeparator = false; 
		   }
	   }
	   
	   if(word.size() != 0) afterSplit.addElement(word);
	   
	   final byte[][] splittedText = new byte[afterSplit.size()][];
	   
	   for(int i = 0; i < afterSplit.size() ; i++) {
	       
	       word = null;
		   word =  (Vector) afterSplit.elementAt(i);

		   splittedText[i] = new byte[word.size()];
		   for(int j = 0; j < word.size() ; j++) {
			   splittedText[i][j] = ((Byte) word.elementAt(j)).byteValue();   
		   }
	   }
	   
       word = null;
       afterSplit = null;
       
       return splittedText;
   }

    /**
     * Draws the glyphs of one offset line from x, advancing by each returned width plus
     * letterSpace; negative bytes select special -b-1.
     */
    public static void countGraphicTextLine(int letterSpace, int fontWidth, int alphabetId, byte[] text, Graphics g, int x, int y) {
        int width;
        for(int i = 0;i<text.length;i++) {
            
            if(text[i]<0) width = drawSpecialChar(i, x, y, alphabetId, -text[i]-1, g);
            else width = drawChar(i, x, y, alphabetId, text[i], g);

             x += (width + letterSpace);
         }
    }
    
    /**
     * XORs each char with its position, so applying it twice gives the input back and position 0
     * is unchanged.
     */
    private static char[] decodeText(final String text) {
		final char[] decode = new char[text.length()];
		for(char f = 0;f<text.length();f++)
			decode[f] = (char)(text.charAt(f) ^ (char)f);
		
		return decode;
	}
    
    /**
     * Converts text to the offset encoding used by textAsOffset, for drawing or measuring with the
     * byte-array methods.
     */
    public static byte[] textToOffsets(final String text, final int alphabetId) {
		final int textLength = text.length();
		final byte[] textInOffsets = new byte[textLength];

		for(int i = 0; i < text.length() ; i++) {           
			final char c = text.charAt(i);
			int index = 0;
			boolean found = false;

			for(index = 0;index<alphabetAsChar[alphabetId].length;index++) {
				if(alphabetAsChar[alphabetId][index] == c) {
					found = true;
					break;
				}
			}

			if(!found) {
				// specials are stored as negative offsets
				for(index = 0;index<specialsAsChar[alphabetId].length;index++) {
					if(specialsAsChar[alphabetId][index] == c) {
						 // Specials are stored as -(index+1), so special 0 becomes -1 and never
						 // collides with alphabet index 0.
						 index = -(index + 1);
						break;
					}
				}
			}

			textInOffsets[i] = (byte)(index);
		}

		return textInOffsets;
	}
}
