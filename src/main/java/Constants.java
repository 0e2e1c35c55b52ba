/*
 * Holds the shared screen size, fonts, menu labels and layout metrics that the canvases read, plus
 * helpers for day and month names, key-code translation and splitting RGB colors. The layout
 * fields stay zero until initLayout runs. initLayout reads screenWidth and screenHeight, so any
 * change to the screen size must come before that call. checkerPattern is filled once, at class
 * load, from the screen size at that moment.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class Constants
{
	public static int screenWidth = 180;
	public static int screenHeight = 196;

	/**
	 * One int per pixel in row-major order, at index y * screenWidth + x; 180 by 196 gives 35280
	 * entries.
	 */
	public static final int[] checkerPattern = new int[screenWidth * screenHeight];

	static
	{
		for (int y = 0; y < screenHeight; y++)
		{
			for (int x = 0; x < screenWidth; x++)
			{
				// Odd rows swap the two values, so each pixel differs from its horizontal and
				// vertical neighbours, forming a checkerboard.
				if (y % 2 == 0)
				{ // Even lines
					if (x % 2 == 0)
					{ // Even columns
						checkerPattern[y * screenWidth + x] = 0x8899ccff;
					}
					else
					{ // Odd columns
						checkerPattern[y * screenWidth + x] = 0x443399cc;
					}
				}
				else
				{ // Odd lines
					if (x % 2 == 1)
					{ // Odd columns
						checkerPattern[y * screenWidth + x] = 0x8899ccff;
					}
					else
					{ // Even columns
						checkerPattern[y * screenWidth + x] = 0x443399cc;
					}
				}
			}
		}
	}

	/**
	 * Runs from 1 (Sunday) to 7 (Saturday), the same numbering as java.util.Calendar's
	 * DAY_OF_WEEK; any other value yields an error text, never null.
	 */
	public static String dayName(int day)
	{
		String name = null;

		switch (day)
		{
		case 1:
			name = "Sunday";
			break;
		case 2:
			name = "Monday";
			break;
		case 3:
			name = "Tuesday";
			break;
		case 4:
			name = "Wednesday";
			break;
		case 5:
			name = "Thursday";
			break;
		case 6:
			name = "Friday";
			break;
		case 7:
			name = "Saturday";
			break;
		default:
			name = "Day error!";
		}

		return name;
	}

	/**
	 * Months are 0-based with January as 0, as in java.util.Calendar.MONTH; out-of-range values
	 * give an error text.
	 */
	public static String monthName(int month)
	{
		String name = null;

		switch (month)
		{
		case 0:
			name = "January";
			break;
		case 1:
			name = "February";
			break;
		case 2:
			name = "March";
			break;
		case 3:
			name = "April";
			break;
		case 4:
			name = "May";
			break;
		case 5:
			name = "June";
			break;
		case 6:
			name = "July";
			break;
		case 7:
			name = "August";
			break;
		case 8:
			name = "September";
			break;
		case 9:
			name = "October";
			break;
		case 10:
			name = "November";
			break;
		case 11:
			name = "December";
			break;
		default:
			name = "Month error!";
		}

		return name;
	}

	// maps device-specific soft and direction key codes to game actions and keys
	public static int translateKeyCode(int keyCode)
	{
		// The result mixes two value spaces: Canvas game actions for the direction and fire keys,
		// and the key codes KEY_NUM1 and KEY_NUM3 for the two soft keys, which ItemListCanvas
		// treats as Options and Back. Unknown codes are printed and returned unchanged.
		switch (keyCode)
		{
		case -22:
		case -7:
			keyCode = Canvas.KEY_NUM3;
			break;
		case -21:
		case -6:
			keyCode = Canvas.KEY_NUM1;
			break;
		case -5:
			keyCode = Canvas.FIRE;
			break;
		case -4:
			keyCode = Canvas.RIGHT;
			break;
		case -3:
			keyCode = Canvas.LEFT;
			break;
		case -2:
			keyCode = Canvas.DOWN;
			break;
		case -1:
			keyCode = Canvas.UP;
			break;
		default:
			System.out.println("Constants.translate: keyCode=" + keyCode);
			break;
		}

		return keyCode;
	}

	/**
	 * Masks out one byte and shifts it down; for 0x99cc33 this gives 0x99 (153), and the green and
	 * blue helpers give 0xcc (204) and 0x33 (51).
	 */
	public static int redComponent(int rgbValue)
	{
		return (rgbValue & 0xff0000) >> 16;
	}

	public static int greenComponent(int rgbValue)
	{
		return (rgbValue & 0xff00) >> 8;
	}

	public static int blueComponent(int rgbValue)
	{
		return (rgbValue & 0xff);
	}

	static final String[] mainMenuLabels = new String[] { "Open", "Add", "Edit", "Remove",
			"View info", "Exit" };
	static final String[] itemMenuLabels = new String[] { "Open", "Refresh", "View info", "Back" };
	/**
	 * ItemListCanvas.activateMenuItem acts on these labels by position, so 0 must stay Item info
	 * and 1 Back.
	 */
	static final String[] detailMenuLabels = new String[] { "Item info", "Back" };

	public static final Font underlinedBoldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_UNDERLINED | Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public static final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	public static final Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	public static final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_LARGE);
	public static final Font listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	public static int softKeyBarY;
	public static int contentHeight;
	public static int lineSpacing;
	public static int contentWidth;
	public static int rowHeight;
	public static int textWidth;
	public static int progressWidth;
	public static int progressHeight;
	public static int progressX;
	public static int centerY;
	public static int blockWidth;
	public static int blockHeight;
	public static int blockCount;
	public static int dialogX;
	public static int dialogHeight;
	public static int dialogY;
	public static int dialogWidth;

	/**
	 * Aliases of the same Font objects as headerFont and smallFont.
	 */
	public static final Font labelFont = headerFont;
	public static final Font bodyFont = smallFont;

	static
	{
		smallFont.charWidth('.');
	}

	public static void initLayout()
	{
		// The soft-key bar is the bold font height plus 6 px; with a 13 px font it starts at 196 -
		// 19 = 177, which also becomes contentHeight.
		softKeyBarY = screenHeight - (boldSmallFont.getHeight() + 6);

		System.out.println("SCREEN_W: " + screenWidth + ", SCREEN_H: " + screenHeight);

		contentHeight = softKeyBarY;
		lineSpacing = 1;
		contentWidth = screenWidth;
		rowHeight = 2 + underlinedBoldFont.getHeight() + 2 + smallFont.getHeight() + 2;
		textWidth = contentWidth - 6;
		// The progress bar is four fifths of the width and centred: 180 * 4 / 5 = 144 wide at x
		// 18, holding 144 / 14 = 10 blocks of 12 px with 2 px gaps.
		progressWidth = screenWidth * 4 / 5;
		progressHeight = 20;
		progressX = (screenWidth - progressWidth) / 2;
		centerY = screenHeight / 2;
		blockWidth = 12;
		blockHeight = 10;
		blockCount = progressWidth / (blockWidth + 2);
		dialogX = 3;
		dialogHeight = contentHeight / 3;
		// The remove confirmation box is a third of the content area high and ends 10 px above the
		// area's bottom. With contentHeight 177, dialogHeight is 59 and dialogY is 108.
		dialogY = contentHeight - dialogHeight - 10;
		dialogWidth = screenWidth - 6;
	}
}
