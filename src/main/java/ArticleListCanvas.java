/*
 * Lists the articles of one feed below a heading, with a soft-key options menu and a timed scroll
 * for a long feed description. reset derives itemCount and whether the description has more pages
 * than fit in two rows. A java.util.Timer runs WaitTask objects built on this canvas; pending
 * advances the scroll offset by one pixel per call, and onDone queues the next task three seconds
 * later. paint draws either the menu box alone or the heading, divider and article rows, moving
 * topIndex to follow selectedIndex. Key handlers change selectedIndex, menuIndex and optionsOpen,
 * or call the midlet to change screens.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ArticleListCanvas extends Canvas implements Waitable {

	/** Starting color */
  	private int color_r1 = Constants.redComponent(0x99CC33);
  	private int color_g1 = Constants.greenComponent(0x99CC33);
  	private int color_b1 = Constants.blueComponent(0x99CC33);
  	/** Ending color */
  	private int color_r = 0;
  	private int color_g = 0;
  	private int color_b = 0;
  	
	private GatacaMain midlet;

	private Feed feed;
	// index of selected item
	private int selectedIndex;

	// index of first item on screen
	private int topIndex;

	// number of articles in the feed
	private int itemCount;

	// whether the option menu is shown
	private boolean optionsOpen;

	private int menuIndex;

	private String[] menuLabels;
	
	// whether the feed description should be scrolled
	private boolean scrollable;
		
	// scrolled amount
    private int scrollPos;  
    /**
     * Pixel height of the whole description; pending wraps scrollPos to 0 once it passes this.
     */
    private int scrollLimit;
    /**
     * Description rows shown at once; a description scrolls only with more pages than this.
     */
    private int visibleLines;
    
    // used to refresh the screen
    private Timer timer;
    // the scroll that is running or scheduled on it
    private WaitTask task;

	public ArticleListCanvas(GatacaMain midlet, Feed feed) {
		this.midlet = midlet;
		this.feed = feed;
		menuLabels = Constants.itemMenuLabels;
		reset();
		// menuEnabled is indexed like menuLabels. Entries 1 and 3 stay enabled, so moveMenuCursor
		// always finds a stop, and starting at -1 then moving down puts the cursor on the first
		// enabled entry.
		menuIndex = -1;
		menuEnabled = new boolean[menuLabels.length];
		menuEnabled[1] = true;
		menuEnabled[3] = true;
		updateMenuState();
		moveMenuCursor(Canvas.DOWN);
		
		// start the refresh timer after 2 seconds
		timer = new Timer();
		timer.schedule(task = new WaitTask(this), 2000);

		setFullScreenMode(true);
	}

	private void reset() {
		selectedIndex = 0;
		topIndex = 0;
		itemCount = 0;
		optionsOpen = false;
        scrollPos = 0;
        scrollLimit = 0;
        visibleLines = 2;

		itemCount = feed.items.size();

		if (feed.pager == null) {
			scrollable = false;
		} else {
		  	HtmlPager pager = feed.pager;
		  
		    int count = pager.getPageCount();
		    // Example: five pages with title height 14 and spacing 2 give scrollLimit 16 × 5 = 80
		    // pixels; two or fewer pages never scroll and keep scrollLimit at 0.
		    if (count <= visibleLines) {
			  	scrollable = false;
		    } else {
			  	scrollable = true;
			  	scrollLimit = (Constants.titleFont.getHeight() + Constants.lineSpacing)*count;
		    }
		}
	}

	/**
	 * A new timer replaces the old one, which is cancelled with its scroll, on every feed change,
	 * and the first tick comes two seconds later.
	 */
	public final synchronized void setFeed(Feed feed) {
		this.feed = feed;
		reset();
		// A cancelled java.util.Timer cannot schedule again, hence the new Timer; cancelling the
		// task first stops a run queued on the old one.
		task.cancel();
		timer.cancel();
		timer = new Timer();
		timer.schedule(task = new WaitTask(this), 2000);
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	private void closeOptions(boolean redraw) {
		optionsOpen = false;
		if (redraw) {
			repaint();
		}
	}

	/**
	 * Moves the description one pixel and returns the new offset, or 0 when it wraps; with
	 * scrollLimit 0, as for a short description, a call takes scrollPos to 1, wraps it back and
	 * returns 0.
	 */
	public final int pending() {
	  	scrollPos++;
	  	if (scrollPos > scrollLimit) {
			scrollPos = 0;
			repaint();
			return 0;
		}
		repaint();
		return scrollPos;
	}
	
	/**
	 * Reuses the current timer with a three-second delay and records the new task so setFeed can
	 * cancel it.
	 */
	public final void onDone() {
	    // schedule the next refresh
		timer.schedule(task = new WaitTask(this), 3000);
	}	
	
	/**
	 * Builds label and HtmlPager pairs for the feed's non-null fields in the layout
	 * ArticleDetailCanvas expects; action 1 makes its leave keys call showFeedView. With every
	 * field null, the detail canvas shows its placeholder.
	 */
	private void showDetails() {
		Vector lines = new Vector();

		if (feed.title != null) {
			lines.addElement("Title:");
			lines.addElement(new HtmlPager(feed.title, Constants.bodyFont));
		}

		if (feed.link != null) {
			lines.addElement("Link:");
			lines.addElement(new HtmlPager(feed.link, Constants.bodyFont));
		}

		if (feed.description != null) {
			lines.addElement("Description:");
			lines.addElement(new HtmlPager(feed.description, Constants.bodyFont));
		}

		if (feed.category != null) {
			lines.addElement("Category:");
			lines.addElement(new HtmlPager(feed.category, Constants.bodyFont));
		}

		if (feed.language != null) {
			lines.addElement("Language:");
			lines.addElement(new HtmlPager(feed.language, Constants.bodyFont));
		}

		if (feed.copyright != null) {
			lines.addElement("Copyright:");
			lines.addElement(new HtmlPager(feed.copyright, Constants.bodyFont));
		}

		if (feed.pubDate != null) {
			lines.addElement("Publishing date:");
			lines.addElement(new HtmlPager(feed.pubDate, Constants.bodyFont));
		}

		ArticleDetailCanvas detailCanvas = new ArticleDetailCanvas(midlet,
				lines, 1);
		midlet.showScreen(detailCanvas);
	}

	// the soft key guide bar
	private void drawBottomBar(Graphics g) {
		g.setColor(0x99CC33);
		g.fillRect(0, Constants.softKeyBarY, Constants.screenWidth, Constants.screenHeight);
		g.setColor(0x006600);
		g.drawLine(0, Constants.softKeyBarY, Constants.screenWidth, Constants.softKeyBarY);
		g.drawLine(0, Constants.softKeyBarY + 1, Constants.screenWidth, Constants.softKeyBarY + 1);

		g.setFont(Constants.boldSmallFont);
		g.setColor(0);
		if (!optionsOpen) {
			int n = itemCount;
			int i = selectedIndex;

			g.drawString("Options", 3, Constants.softKeyBarY + 5, Graphics.LEFT
					| Graphics.TOP);
			g.drawString("Back", Constants.screenWidth - 3
					- Constants.boldSmallFont.stringWidth("Back"), Constants.softKeyBarY + 5,
					Graphics.LEFT | Graphics.TOP);

			// Arrows appear only when the rows cannot all fit in the content area.
			if (Constants.rowHeight * n <= Constants.contentHeight) {
			  	return;
			}
			
			// Each component gets a step k. As the selection moves down, the up arrow fades from
			// the bar color toward 0 and the down arrow rises from 0 toward it. Example with n = 5
			// and red 153: k = 153/4 + 1 = 39, so at index 0 red is 153 up and 0 down, and at
			// index 4 the values 153 − 156 and 156 clamp to 0 and 153.
			int k = color_r1/(n - 1) + 1;
			
			int begin_r = color_r1 - i*k;
			if (begin_r < 0) begin_r = 0;
			int end_r = color_r + i*k;
			if (end_r > color_r1) end_r = color_r1;

			k = color_g1/(n - 1) + 1;
			
			int begin_g = color_g1 - i*k;
			if (begin_g < 0) begin_g = 0;
			int end_g = color_g + i*k;
			if (end_g > color_g1) end_g = color_g1;
				  
			k = color_b1/(n - 1) + 1;
			
			int begin_b = color_b1 - i*k;
			if (begin_b < 0) begin_b = 0;
			int end_b = color_b + i*k;
			if (end_b > color_b1) end_b = color_b1;
			  
			final int h = 4;
			// The arrow pair is centered in the strip between the content area and the screen
			// bottom, with a 2-pixel gap between the tips.
			int marky = Constants.contentHeight + (Constants.screenHeight - Constants.contentHeight)/2;
			int markx = Constants.screenWidth / 2;
			g.setColor(begin_r, begin_g, begin_b);
			g.fillTriangle(markx - h, marky - 1, markx + h, marky - 1, markx,
					marky - h - 1);
			g.setColor(end_r, end_g, end_b);
			g.fillTriangle(markx - h, marky + 1, markx + h, marky + 1, markx,
					marky + h + 1);

		} else {
			g.drawString("Select", 3, Constants.softKeyBarY + 5, Graphics.LEFT
					| Graphics.TOP);
			g.drawString("Cancel", Constants.screenWidth - 3
					- Constants.boldSmallFont.stringWidth("Cancel"), Constants.softKeyBarY + 5,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawItem(Graphics g, int top, int index) {
		// selected item with background color
		if (index == selectedIndex) {
			g.setColor(0xFFCC66);
			g.fillRect(1, (top == 0 ? top + 1 : top), Constants.screenWidth - 3,
					Constants.rowHeight - 2);
			g.setColor(0);
			g.drawRect(1, (top == 0 ? top + 1 : top), Constants.screenWidth - 3,
					Constants.rowHeight - 2);
			
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(0, top, Constants.screenWidth, Constants.rowHeight);
		}

		g.setColor(0);

		// index must be a valid item position; paint only passes indices below itemCount.
		FeedItem item = (FeedItem) feed.items.elementAt(index);

		// title
		g.setFont(Constants.underlinedBoldFont);
		g.setColor(0);
		if (item.title != null)
			g.drawString(item.title, 3, top + 2, Graphics.LEFT | Graphics.TOP);

		// description
		g.setFont(Constants.smallFont);
		g.setColor(0);
		if (item.description != null)
			g.drawString(item.description, 3, top + 4
					+ Constants.underlinedBoldFont.getHeight(), Graphics.LEFT
					| Graphics.TOP);
	}

	private boolean[] menuEnabled;

	/**
	 * Open (0) and details (2) are enabled only when the feed has articles; paint calls this each
	 * time the menu is drawn.
	 */
	private void updateMenuState() {
		if (itemCount == 0) {
			menuEnabled[0] = false;
			menuEnabled[2] = false;
		} else {
			menuEnabled[0] = true;
			menuEnabled[2] = true;
		}
	}

	public final void paint(Graphics g) {
		if (optionsOpen) {
			updateMenuState();

			int maxW = 0;
			for (int i = 0; i < menuLabels.length; i++) {
				int w = Constants.listFont.stringWidth(menuLabels[i]);
				if (maxW < w) {
					maxW = w;
				}
			}

			// Width is the widest label plus 5 pixels each side; height is one font height plus
			// twice lineSpacing per row, plus 5 pixels top and bottom, so the box's bottom edge
			// lands at contentHeight.
			int boxW = 5 + maxW + 5;
			int boxH = Constants.listFont.getHeight() * menuLabels.length
					+ Constants.lineSpacing * 2 * menuLabels.length + 5
					+ 5;

			int x = 0;
			int y = Constants.contentHeight - boxH;

			// menu region
			g.setClip(0, y, boxW + 1, boxH + 1);
			g.setColor(0xFF9933);
			g.fillRect(x, y, boxW, boxH);
			
			x = 5;
			y = y + (5 + Constants.lineSpacing);
			int i = 0;
			g.setColor(0);
			g.setFont(Constants.listFont);
			while (i < menuLabels.length) {
				if (i == menuIndex) {
					// selected item with background color
					g.setColor(0x990000);
					g.fillRect(0, y - 1, boxW, Constants.listFont.getHeight()
							+ Constants.lineSpacing * 2);
					// Disabled entries are grey, even under the cursor.
					if (menuEnabled[i]) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0xB0B0B0);
					}
				} else {
					if (menuEnabled[i]) {
						g.setColor(0);
					} else {
						g.setColor(0xB0B0B0);
					}
				}
				g.drawString(menuLabels[i], x, y, Graphics.LEFT | Graphics.TOP);
				y += (Constants.listFont.getHeight() + Constants.lineSpacing * 2);
				i++;
			}
			g.setColor(0);
			g.drawRect(0, Constants.contentHeight - boxH, boxW, boxH);
			g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);

			drawBottomBar(g);
			return;
		}

		// draw background
		g.setColor(0x99CCFF);
		g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);

		// y position of the next line
		int top = 2;

		// display feed heading: name or description
		g.setColor(0);
		g.setFont(Constants.titleFont);
		int th = Constants.titleFont.getHeight() + Constants.lineSpacing;

		if (feed.pager == null) {
		  	// only show feed name 
			g.drawString(feed.name, 3, 2, Graphics.LEFT | Graphics.TOP);
			System.out.println("0");
			top += th;
		} else {
			// show the feed description, scrollable when it is too long

		  	HtmlPager pager = feed.pager;
		  
		    int count = pager.getPageCount();
			int y = 0;
			int i = 0;
		    
		    if (!scrollable) {
			  	int p = 0;
			  	// all lines fit on the screen, no scrolling
				while (p < count) {
					pager.drawPage(g, p, 3, top, Graphics.LEFT | Graphics.TOP);
					top += th;
					p++;
				}				
			} else {
			  	int h = th*visibleLines;
				// show first several lines, can be scrolled

			  	i = scrollPos/th;
				y = 2 - (scrollPos - i*th);
				int p = i;
				boolean hasMore = i != count;
				do {
					if (hasMore) {
						if (y < h) {
							pager.drawPage(g, p, 3, y, Graphics.LEFT | Graphics.TOP);
							y += th;
							p++;
							if (p >= count) {
								p = 0;
								hasMore = false;
							} else {
								hasMore = true;
							}
						} else {
							break;
						}
					} else {
						// wrap around to the first line
						p = 0;
						hasMore = true;
					}
				} while (true);
			}
		}

		// divider
		int y = top;
		if (scrollable) {
		  	// The scrolling branch leaves top at 2, so the divider goes below the two visible
		  	// rows.
		  	y += (th*visibleLines);
		}
		
		g.setColor(0x000099);
		g.drawLine(0, y + 1, Constants.screenWidth, y + 1);
		g.drawLine(0, y + 2, Constants.screenWidth, y + 2);
		g.setColor(0xFFFFFF);
		g.fillRect(0, y + 3, Constants.screenWidth, Constants.screenHeight);
		top = y + 4;
	  	// selection adjusts display index of the article list
		int offset = Constants.rowHeight;
		// topIndex moves at most one row per paint, which keeps pace because each key moves the
		// selection by one. Example with rowHeight 30 and 100 pixels of list space: topIndex 0 and
		// selection 3 need 4 × 30 = 120 > 100, so topIndex becomes 1.
		if (selectedIndex > topIndex) {
			if ((selectedIndex - topIndex + 1) * offset > Constants.contentHeight - top) {
				topIndex++;
			}
		} else if (selectedIndex < topIndex) {
			topIndex--;
		}

		// draw article list
		int i = topIndex;
		boolean hasMore = itemCount > 0;
		// Rows are drawn from topIndex until the next would start below the content area or the
		// last article is done; a row straddling the bar is covered when the bar is drawn.
		do {
			if (hasMore) {
				drawItem(g, top, i);
				if (i + 1 < itemCount) {
					i++;
					top += offset;
					if (top > Constants.contentHeight) {
						hasMore = false;
					}
				} else {
					hasMore = false;
				}
			} else {
				break;
			}
		} while (true);

		// always draw the bottom the last
		drawBottomBar(g);
	}

	/**
	 * The cases follow the label order in Constants.itemMenuLabels: open, fetch, details, back to
	 * feeds.
	 */
	private void runMenuAction() {
		switch (menuIndex) {
		case 0:
			midlet.openItem();
			break;

		case 1:
			midlet.startFetch();
			break;

		case 2:
			showDetails();
			break;

		case 3:
			midlet.backToFeeds();
			break;
		}

		// back to the first enabled entry
		menuIndex = -1;
		moveMenuCursor(DOWN);
		// No repaint here because runMenuAction is called only from keyPressed, which repaints
		// afterwards.
		closeOptions(false);
	}

	private void moveMenuCursor(int direction) {
		int n = menuLabels.length;
		// From -1 or 0, UP wraps to the last entry; both loops skip disabled entries and end
		// because entries 1 and 3 are always enabled. Other directions leave menuIndex unchanged.
		if (direction == UP) {
			do {
				menuIndex = (menuIndex - 1 < 0 ? n : menuIndex) - 1;
			} while (!menuEnabled[menuIndex]);
		} else if (direction == DOWN) {
			do {
				menuIndex = menuIndex + 1 < n ? menuIndex + 1 : 0;
			} while (!menuEnabled[menuIndex]);
		}
	}

	public final void keyPressed(final int keyCode) {
		int action = getGameAction(keyCode);
		if (action == 0) {
			action = Constants.translateKeyCode(keyCode);
		}

		// KEY_NUM1 and KEY_NUM3 are not game action values, so those cases are reached only
		// through translateKeyCode.
		switch (action) {

		// left soft key
		case KEY_NUM1:
			if (optionsOpen) {
				runMenuAction();
			} else {
				optionsOpen = true;
			}
			break;

		// right soft key
		case KEY_NUM3:
			if (optionsOpen) {
				closeOptions(false);
			} else {
				midlet.backToFeeds();
			}
			break;

		case UP:
			if (optionsOpen) {
				moveMenuCursor(UP);
			} else {
				if (selectedIndex - 1 >= 0) {
					selectedIndex--;
				}
			}
			break;

		case DOWN:
			if (optionsOpen) {
				moveMenuCursor(Canvas.DOWN);
			} else {
				if (selectedIndex + 1 < itemCount) {
					selectedIndex++;
				}
			}
			break;

		case LEFT:
			if (!optionsOpen) {
				midlet.backToFeeds();
			}
			break;

		case RIGHT:
			if (!optionsOpen) {
				midlet.openItem();
			}
			break;

		// FIRE opens the selected article, or runs the highlighted entry when the menu is open.
		case FIRE:
			if (!optionsOpen) {
				midlet.openItem();
			} else {
				if (optionsOpen) {
					runMenuAction();
				}
			}
			break;
		}
		
		// Repaints after every key, including keys that switched screens.
		repaint();
	}

	public final void keyRepeated(final int keyCode) {
		switch (Constants.translateKeyCode(keyCode)) {
		case UP:
			if (optionsOpen) {
				moveMenuCursor(UP);
			} else {
				if (selectedIndex - 1 >= 0) {
					selectedIndex--;
				}
			}
			break;

		case DOWN:
			if (optionsOpen) {
				moveMenuCursor(DOWN);
			} else {
				if (selectedIndex + 1 < itemCount) {
					selectedIndex++;
				}
			}
			break;
		}
		
		repaint();
	}
}
