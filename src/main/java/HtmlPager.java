import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** This class parses HTML and allows it to be paginated
 * based on the provided page width.
 * 
 */
public final class HtmlPager {
	
	/** The width of a line of text. */
	private int lineWidth = Constants.screenWidth - 3;
	
	/** The raw text found in the HTML text stripped of tags. */
	public char[] text = null;
	
	/** Offsets in the raw text array at which each page ends. */
	public int[] pageEnds = null;
	
	/** Internal variable used to track position in array. */
	private int pageCount = 0;
	
	/* Names of the supported HTML entities. */
	private static final char [] ENTITY_QUOT = { 'q', 'u', 'o', 't' };
	
	private static final char [] ENTITY_AMP = { 'a', 'm', 'p' };
	
	private static final char [] ENTITY_LT = { 'l', 't' };
	
	private static final char [] ENTITY_GT = { 'g', 't' };
	
	private static final char [] ENTITY_NBSP = { 'n', 'b', 's', 'p' };
	
	private static final char [] ENTITY_POUND = { 'p', 'o', 'u', 'n', 'd' };
	
	private static final char [] ENTITY_COPY = { 'c', 'o', 'p', 'y' };
	
	private static final char [] ENTITY_REG = { 'r', 'e', 'g' };
	
	private static final char [] ENTITY_LAQUO = { 'l', 'a', 'q', 'u', 'o' };
	
	private static final char [] ENTITY_RAQUO = { 'r', 'a', 'q', 'u', 'o' };
	
	/** Return the width of the first i characters of the chars array.
	 * @param f the font to measure with
	 * @param chars the characters to measure
	 * @param i the number of characters to measure
	 * @return the width in pixels
	 */
	private static int textWidth(Font f, char[] chars, int i) {
		int len = 0;
		for (int m = 0; m < i; m++)
			len += f.charWidth(chars[m]);
		return len;
	}
	
	/**
	 * This method truncates a label so that it is not so large that
	 * it goes off the edge of the screen. It places ... after
	 * it is ellipsized.
	 * 
	 * @param name the name of the label to ellipsize
	 * @param maxWidth the maxWidth of the name
	 * @param f the font to calculate the width with
	 * @return the name, shortened and ended with ... if it was too wide
	 */
	public static String ellipsize(String name, int maxWidth, Font f) {
		// Fast path: a name that already fits is returned unchanged, so "..." is only added when
		// something is cut.
		if (maxWidth >= f.stringWidth(name)) return name;
		int initialWidth = f.stringWidth("...");
		StringBuffer sb = new StringBuffer(name);
		// Drop the last three characters first, as room for the "..." suffix; a shorter name
		// drops all it has.
		sb.delete(Math.max(sb.length() - 3, 0), sb.length());
		char[] chars = new char[sb.length()];
		sb.getChars(0, sb.length(), chars, 0);
		// If the shortened text plus "..." fits, or nothing is left to shorten, stop here and skip
		// the estimate below.
		int currMaxWidth = textWidth(f, chars, sb.length());
		if (currMaxWidth + initialWidth <= maxWidth || sb.length() == 0) {
			sb.append("...");
			return sb.toString();
		}
		// Guess the cut point from the average character width. For example, 120 px over 20 chars
		// gives 6 px each, so a 50 px limit predicts keeping 8 chars.
		int avgWidth = currMaxWidth / sb.length();
		int predictedDeleteAt = maxWidth / avgWidth;
		// The guess can exceed the current length when maxWidth is large, or be 0 when maxWidth is
		// below one average character, so clamp it before deleting; the loop below needs at least
		// one character to delete.
		if (predictedDeleteAt > sb.length()) predictedDeleteAt = sb.length();
		if (predictedDeleteAt < 1) predictedDeleteAt = 1;
		sb.delete(predictedDeleteAt, sb.length());
		boolean keepTrying = true;
		int i = sb.length() - 1;
		// The estimate may still be too wide, so trim one trailing character at a time until text
		// plus "..." fits or nothing is left.
		do {
			sb.deleteCharAt(i);
			sb.getChars(0, sb.length(), chars, 0);
			currMaxWidth = textWidth(f, chars, sb.length());
			if (currMaxWidth + initialWidth <= maxWidth)
				keepTrying = false;
			i--;
		} while (keepTrying & i >= 0);
		sb.append("...");
		return sb.toString();
	}
	
	/**
	 * Return true if the char is a valid char to be in an HTML TAG.
	 * @param c the character to test
	 * @return true for letters and digits
	 */
	private static boolean isWordChar(char c) {
		// Only letters and digits count, so '/', '!' or a space right after '<' ends the tag name.
		return Character.isLowerCase(c)
			|| Character.isUpperCase(c)
			|| Character.isDigit(c);
	}
	
	/**
	 * Returns the index of the next invalid char in the HTML TAG.
	 * @param chars the text to search
	 * @param start the index after which the search begins
	 * @return the index of the first non-word character, or -1
	 */
	private static int indexOfNonWordChar(char[] chars, int start) {
		char c;
		// The pre-increment means the first index examined is start + 1. Callers pass the index of
		// '<' so that the scan begins at the tag name.
		while (start++ < chars.length) {
			c = chars[start];
			if (isWordChar(c))
				continue;
			return start;
		}
		return -1;
	}
	
	/**
	 * Removes the HTML TAGs from the raw HTML text.
	 * @param chars the raw html text data
	 * @param strict if true, do not convert <br> tag to newlines
	 * @return char array with no HTML tags
	 */
	private static char[] stripTags(char[] chars, boolean strict) {
		boolean srch = true;
		int begIndex = 0;
		StringBuffer sb = new StringBuffer(chars.length);
		while (srch) {
			int prevIndex = begIndex;
			// Each pass copies the text between prevIndex and the next '<', and begIndex moves
			// past whatever was consumed.
			begIndex = indexOf('<', chars, begIndex);
			if (begIndex != -1) {
				begIndex++;
				// A '<' counts as a tag only when a letter, digit or '/' follows it. Text such as
				// "a < b" is kept as it is.
				if (begIndex < chars.length
					&& ((isWordChar(chars[begIndex])) || (chars[begIndex] == '/'))) {
					// first valid char in tag was found
					// find end of tag
					int htmlBegin = begIndex - 1;
					int htmlEnd = indexOf('>', chars, begIndex);
					if (htmlEnd > -1) {
						// found last char of tag
						begIndex = htmlEnd;
						// The tag name runs from just after '<' to the first non-word character.
						// For "<br/>" that is "br", and for "</p>" it is empty.
						int nonWordIndex = indexOfNonWordChar(chars, htmlBegin);
						// get tag name
						if (nonWordIndex > -1) {
							// tag is valid sequence
							String tagName = new String(chars, htmlBegin + 1, nonWordIndex - (htmlBegin + 1));
							// add between them
							sb.append(chars, prevIndex, htmlBegin - prevIndex);
							// convert <br> or <br/> to \n unless strict
							if (tagName.startsWith("br")) {
								if (!strict) {
									sb.append('\n');
								}
							}
							// Step past '>' so the next pass starts copying after the tag.
							begIndex++;
						}
						else {
							// improperly formed tag. skip it
							sb.append(chars, prevIndex, nonWordIndex - prevIndex);
						}
					}
					else {
						// no closing '>', keep the text up to and including '<'
						sb.append(chars, prevIndex, begIndex - prevIndex);
					}
				}
				else {
					// not a tag, keep the text up to and including '<'
					sb.append(chars, prevIndex, begIndex - prevIndex);
				}
			}
			else {
				// no more tags found, add the rest of the string
				sb.append(chars, prevIndex, chars.length - prevIndex);
				// The final segment has been copied, so the loop ends.
				srch = false;
			}
		}
		// Copy into an array sized exactly to the output, since the buffer was sized for the
		// input.
		char[] retBuf = new char[sb.length()];
		sb.getChars(0, retBuf.length, retBuf, 0);
		return retBuf;
	}
	
	/** Make a case-sensitive comparison of all characters in the array to the
	 * characters in the confirmation array. Return false upon the first
	 * difference found.
	 * @param chars the characters to compare
	 * @param conf the characters to compare against
	 * @return true if both arrays hold the same characters
	 */
	private static boolean arrayEquals(char[] chars, char[] conf) {
		// Arrays of different lengths can never match, so skip the character loop.
		if (chars.length != conf.length) {
			return false;
		}
		if (chars.length == 0) {
			return true;
		}
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != conf[i]) {
				return false;
			}
		}
		return true;
	}
	
	/** Convert the supplied character array to all lower case characters.
	 * This occurs in place.
	 * @param chars the characters to convert
	 */
	private static void toLowerCaseInPlace(char[] chars) {
		// Only upper-case letters change, and every other character is kept as it is.
		for (int i = 0; i < chars.length; i++) {
			if (Character.isUpperCase(chars[i])) {
				chars[i] = Character.toLowerCase(chars[i]);
			}
		}
	}
	
	/** Decodes the HTML entities in the supplied HTML text array.
	 * Unknown entities are dropped.
	 * @param chars the raw html text data
	 * @return char array with the entities replaced
	 */
	private static char[] decodeEntities(char[] chars) {
		boolean srch = true;
		int begIndex = 0;
		StringBuffer sb = new StringBuffer(chars.length);
		while (srch) {
			int prevIndex = begIndex;
			// An entity runs from '&' to the next ';'. Everything between the previous entity and
			// this '&' is copied as it is.
			begIndex = indexOf('&', chars, begIndex);
			if (begIndex != -1) {
				int entityBegin = begIndex; // save
				// The search for ';' starts after '&', so "&;" gives an empty name, which matches
				// nothing and is dropped.
				begIndex = indexOf(';', chars, begIndex + 1);
				if (begIndex != -1) {
					int entityEnd = begIndex; // save
					// add in the non-entity chars before this one
					sb.append(chars, prevIndex, entityBegin - prevIndex);
					// get the entity name
					char[] rep = new char[entityEnd - (entityBegin + 1)];
					System.arraycopy(chars, (entityBegin + 1), rep, 0
						, entityEnd - (entityBegin + 1));
					// Names are lower-cased first, so "&AMP;" and "&amp;" both decode to '&'.
					toLowerCaseInPlace(rep);
					if (arrayEquals(rep, ENTITY_QUOT)) {
						sb.append('"');
					}
					else if (arrayEquals(rep, ENTITY_AMP)) {
						sb.append('&');
					}
					else if (arrayEquals(rep, ENTITY_LT)) {
						sb.append('<');
					}
					else if (arrayEquals(rep, ENTITY_GT)) {
						sb.append('>');
					}
					else if (arrayEquals(rep, ENTITY_NBSP)) {
						// A non-breaking space becomes an ordinary space, so paginate may break
						// the line at it.
						sb.append(' ');
					}
					else if (arrayEquals(rep, ENTITY_POUND)) {
						sb.append('\u00a3');
					}
					else if (arrayEquals(rep, ENTITY_COPY)) {
						sb.append('\u00a9');
					}
					else if (arrayEquals(rep, ENTITY_REG)) {
						sb.append('\u00ae');
					}
					else if (arrayEquals(rep, ENTITY_LAQUO)) {
						sb.append('\u00ab');
					}
					else if (arrayEquals(rep, ENTITY_RAQUO)) {
						sb.append('\u00bb');
					}
					// Names that match none of the branches above add nothing, so an unknown
					// entity disappears together with its '&' and ';'.
					begIndex++; // move past ;
				}
				else {
					// no end of entity, append rest of line
					sb.append(chars, prevIndex, chars.length - prevIndex);
					// A '&' with no ';' after it is kept literally, along with the rest of the
					// text.
					srch = false;
				}
			}
			else {
				// no entity found, append rest of line
				sb.append(chars, prevIndex, chars.length - prevIndex);
				srch = false;
			}
		}
		char[] retBuf = new char[sb.length()];
		sb.getChars(0, retBuf.length, retBuf, 0);
		return retBuf;
	}
	
	/** Search for the instance of character in the array from
	 * the specified starting index.
	 * @param searchChar the character to find
	 * @param chars the text to search
	 * @param startIndex the index to start searching at
	 * @return the index of the character, or -1
	 */
	private static int indexOf(char searchChar, char[] chars, int startIndex) {
		// A negative start finds nothing instead of indexing out of range.
		if (startIndex < 0) return -1;
		for (int i = startIndex; i < chars.length; i++) {
			if (chars[i] == searchChar) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Get the plain text from the formatted HTML.
	 * 
	 * @param formattedString the HTML text
	 * @param strict if true, do not convert <br> tag to newlines
	 * @return Filtered string, or null for null.
	 */
	public static String plainText(String formattedString, boolean strict) {
		// An empty element is read as null, and stays null.
		if (formattedString == null) return null;
		char[] oldString = formattedString.toCharArray();
		return plainTextRegion(oldString, new int[] { 0, oldString.length }, strict);
	}
	
	/**
	 * Get the plain text from the formatted region of HTML.
	 * 
	 * @param formattedString the HTML text
	 * @param region the start offset and the length of the region
	 * @param strict if true, do not convert <br> tag to newlines
	 * @return Filtered string.
	 */
	public static String plainTextRegion(char[] formattedString, int[] region, boolean strict) {
		char[] oldString = new char[region[1]];
		// region[0] is the start offset and region[1] is the length of the slice to copy.
		System.arraycopy(formattedString, region[0], oldString, 0, region[1]);
		// Entities are decoded before tags are stripped. Text like "&lt;b&gt;" therefore becomes
		// "<b>" and is then removed as a tag.
		char[] decodedEntities = decodeEntities(oldString);
		char[] strippedTags = stripTags(decodedEntities, strict);
		return new String(strippedTags, 0, strippedTags.length);
	}
	
	/** Paginates the stripped HTML text into pageEnds.
	 * @param c the stripped text
	 * @param f the font to measure with
	 * @param maxLineWidth width in pixels to paginate
	 */
	private void paginate(char[] c, Font f, int maxLineWidth) {
		/* Words are separated by spaces. A word that does not fit
		 * on the current line starts a new page, and a word wider
		 * than a whole line is wrapped character by character.
		 * Line feeds and carriage returns end the current page.
		 */
		int i = 0; // main iterator index from 0 to string length
		// Each entry written to pageEnds is an offset into c where a page ends. pageCount is the
		// next free slot.
		final int len = c.length; // string length limit
		boolean lookforWords = true; // use flag to end this loop
		StringBuffer charBuf = new StringBuffer(16); // data between spaces
		int pageCharCount = 0; // counts characters on a page
		int linePixWidth = 0; // number of pixels drawn in a line
		final int fontSpaceWidth = f.charWidth(' ');
		// Empty text records no page ends, and the loop below assumes at least one character.
		if (len == 0) {
			return;
		}
		while (lookforWords) {
			// find an entire word
			boolean paragraph = false;
			// Gather characters until a space, line feed or carriage return. i is left on the
			// delimiter.
			do {
				// get one word - spaces delimited
				if (c[i] == ' ') {
					break;
				}
				else if (c[i] == '\n') {
					// a linefeed, or a \n\r pair, marks a paragraph
					if (i + 1 < len) {
						i++; // go past char
						// Only a "\n\r" pair is consumed together. A lone '\n' leaves i on the
						// '\n'.
						if (c[i] != '\r') {
							i--;
						}
					}
					paragraph = true;
					break;
				}
				else if (c[i] == '\r') {
					// treat single return like a paragraph marker
					paragraph = true;
					break;
				}
				charBuf.append(c[i]);
			} while (++i < len);
			int wordSize = charBuf.length();
			if (wordSize > 0) {
				char[] charArray = new char[wordSize];
				charBuf.getChars(0, wordSize, charArray, 0);
				charBuf.setLength(0); // empty
				int wordPixWidth = textWidth(f, charArray, charArray.length);
				// check to see if word fits in the line
				if (linePixWidth + wordPixWidth <= maxLineWidth) {
					// word fits in line
					pageCharCount += charArray.length;
					linePixWidth += wordPixWidth;
					// A trailing space is counted only if pixels remain on the line.
					if (linePixWidth < maxLineWidth) {
						// room for word space - still have to check
						// next word though
						pageCharCount++;
						linePixWidth += fontSpaceWidth;
					}
					// Skip the delimiter that ended this word.
					i++; // because we found a space
				}
				else {
					// break the line
					linePixWidth = 0;
					// word doesn't fit on the line
					// check to see if word can fit on the page
					if (pageCharCount > 0 && pageEnds != null) {
						// add a page
						pageEnds[pageCount++] = i - charArray.length;
					}
					pageCharCount = 0; // new page
					// pageCharCount was just reset to 0, so this tests whether the word fits on an
					// empty line.
					if (pageCharCount + wordPixWidth <= maxLineWidth) {
						// OK - word fits on next page
						pageCharCount += charArray.length;
						linePixWidth += wordPixWidth;
						if (linePixWidth < maxLineWidth) {
							// room for word space
							pageCharCount++;
							linePixWidth += fontSpaceWidth;
						}
						i++; // because we found a space
					}
					else {
						// word is too big to fit on page
						// paginate at character level - wrapping
						for (int m = 0; m < wordSize; m++) {
							// Wrap inside the over-wide word. Each character that would cross
							// maxLineWidth closes the current page at its own offset in c and
							// starts the next page.
							if (linePixWidth + f.charWidth(charArray[m]) > maxLineWidth) {
								// end of line
								linePixWidth = f.charWidth(charArray[m]);
								if (pageCharCount > 0 && pageEnds != null) {
									// is a page if something is on it
									pageEnds[pageCount++] = i - wordSize + m;
								}
								// fall through to eventual next page
								pageCharCount = 1; // new page
							}
							else {
								// can fit at least one character in
								// word onto the next page
								pageCharCount++;
								linePixWidth += f.charWidth(charArray[m]);
							}
						}
						i++; // because we found a space
					}
				}
				// A paragraph break ends the current page after the word, provided anything is on
				// it.
				if (paragraph) {
					if (pageCharCount > 0) {
						// end this page
						if (pageEnds != null) {
							pageEnds[pageCount++] = i;
						}
						pageCharCount = 0;
					}
					linePixWidth = 0;
				}
			}
			else {
				if (paragraph) {
					if (pageCharCount > 0) {
						// end this page
						if (pageEnds != null) {
							pageEnds[pageCount++] = i;
						}
						pageCharCount = 0;
					}
					// if empty paragraph, print a new line char
					if (pageEnds != null) {
						// A paragraph with no word still records an end. An empty line between
						// paragraphs therefore becomes its own page.
						pageEnds[pageCount++] = i;
					}
					linePixWidth = 0;
				}
				i++; // because we found a space
			}
			if (i >= len) {
				lookforWords = false; // reached end of page
			}
		}
	}
	
	/**
	 * Parses the HTML text and paginates it to the line width.
	 */
	public HtmlPager(String htmlString, Font font) {
		super();
		// copy the HTML into a char array
		text = new char[htmlString.length()];
		htmlString.getChars(0, htmlString.length(), text, 0);
		// decode our ENTITIES
		text = decodeEntities(text);
		// strip tags
		text = stripTags(text, false);
		pageEnds = null;
		pageCount = 0;
		// paginate records at most one end per character of the stripped text: every end either
		// closes a page holding characters that no earlier end closed, or is the line of an empty
		// paragraph, which takes its own '\n' or '\r'. Text under 10 characters of HTML gets no
		// array, so paginate records nothing.
		if ((htmlString.length() / 10) > 0) {
			pageEnds = new int[text.length];
		}
		paginate(text, font, lineWidth);
		if (null != pageEnds) {
			// Trim the array to the ends actually recorded, so pageEnds.length equals the number
			// of page breaks.
			int[] shrinked = new int[pageCount];
			System.arraycopy(pageEnds, 0, shrinked, 0, pageCount);
			pageEnds = shrinked;
			// call GC
			System.gc();
		}
	}
	
	/** Return the number of made pages in the HTML text. 0 pages could
	 * never exist. At least 1 page will be made for a page with only
	 * one line of text.
	 * @return the number of pages
	 */
	public final int getPageCount() {
		// if endptrs null, then 1 page, cnt+1 otherwise
		return null == pageEnds ? 1 : pageEnds.length + 1;
	}
	
	/** Draw the specified page of HTML to the specified graphics.
	 * The specified anchor and x,y describe where to place the
	 * page.
	 * @param g the graphics to draw with
	 * @param page the index of the page to draw
	 * @param x the x coordinate of the anchor point
	 * @param y the y coordinate of the anchor point
	 * @param anchor - uses the Graphics constants
	 */
	public final void drawPage(Graphics g, int page, int x, int y
		, int anchor) {
		// n recorded ends give n + 1 pages: page k spans pageEnds[k-1] to pageEnds[k], the first
		// page starts at 0, and the last runs to text.length.
		int pageCount = getPageCount();
		if (page < 0) {
			return;
		}
		// With no page ends, the whole text is a single page.
		if (pageCount == 1) {
			if (page > 0) {
				return;
			}
			g.drawChars(text, 0, text.length, x, y, anchor);
		}
		else { // more than one page
			int charsOnLine = 0;
			if (page > pageCount - 1) {
				return; // out of range
			}
			if (page == 0) {
				g.drawChars(text, 0, pageEnds[0], x, y, anchor);
			}
			else if (page == pageCount - 1) {
				// last page
				charsOnLine = text.length - pageEnds[pageCount - 2];
				g.drawChars(text, pageEnds[pageCount - 2], charsOnLine, x, y,
					anchor);
			}
			else {
				// beginning of page to end of page
				charsOnLine = pageEnds[page] - pageEnds[page - 1];
				// Two equal consecutive ends describe an empty page, and nothing is drawn for it.
				if (charsOnLine <= 0) {
					// somehow empty, shouldn't happen
					return;
				}
				g.drawChars(text, pageEnds[page - 1], charsOnLine, x, y, anchor);
			}
		}
	}
	
}
