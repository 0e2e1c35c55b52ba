/*
 * Shows one feed item: a header of title lines from item.pager, then a divider, the item.content
 * lines, a soft-key bar and an optional Options popup. The constructor and setItem reset the view
 * state and schedule a WaitTask on a Timer. pending advances the header scroll by one pixel and
 * repaints, and onDone schedules the next task after 3 s. paint recomputes visibleRows, itemCount
 * and hasMore, which the key handlers then use to scroll the content. Leaving through Back or LEFT
 * cancels the timer before app shows the feed view.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Item detail screen: the title pages form a header that auto-scrolls on a timer once it
 * exceeds pageSize lines, and the content pages below scroll by key.
 */
public final class ItemListCanvas extends Canvas implements Waitable
{
	private GatacaMain app;
	private FeedItem item;

	/**
	 * itemCount is the number of content lines, and hasMore tells whether it exceeds visibleRows;
	 * both are set only in paint, so content scrolling depends on an earlier paint.
	 */
	private int itemCount;
	private int firstVisible;
	private boolean hasMore;
	private int visibleRows;
	private boolean menuOpen;
	private int selectedIndex;
	private String[] menuLabels;

	private boolean scrolling;
	/**
	 * Pixel offset of the header scroll, advanced by pending and wrapped back to 0 once it passes
	 * scrollMax.
	 */
	private int scrollPos = 0;
	private int scrollMax = 0;
	/**
	 * Header height in lines; it drops to the page count when the title fits, so the header
	 * never reserves empty rows.
	 */
	private int pageSize = 2;

	private Timer timer;
	// the scroll that is running or scheduled on it
	private WaitTask task;
	private int colorRed = Constants.redComponent(0x99cc33);
	private int colorGreen = Constants.greenComponent(0x99cc33);
	private int colorBlue = Constants.blueComponent(0x99cc33);

	private int pendingAction = 0;
	private int lastKeyCode = 0;
	private int lastTick = 0;

	public ItemListCanvas(GatacaMain app, FeedItem item)
	{
		this.app = app;
		this.item = item;

		menuLabels = Constants.detailMenuLabels;

		// resetState must run before paint, since it fixes scrolling, scrollMax and pageSize from
		// the title's page count.
		resetState();

		timer = new Timer();
		// The first task fires after 2000 ms; each later one is scheduled by onDone with 3000 ms.
		timer.schedule(task = new WaitTask(this), 2000);

		setFullScreenMode(true);
		this.repaint();
	}

	private void resetState()
	{
		itemCount = 0;
		firstVisible = 0;
		hasMore = false;
		menuOpen = false;
		selectedIndex = 0;
		scrollPos = 0;
		scrollMax = 0;
		pageSize = 2;

		if (item.pager == null)
		{
			scrolling = false;
		}
		else
		{
			HtmlPager pager = item.pager;
			int pages = pager.getPageCount();

			if( pages > pageSize ) {
				scrolling = true;
				// The scroll range is one header line height per page, so pending() wraps to 0
				// once the whole title has scrolled past. With a 15 px line and 5 pages,
				// scrollMax is 75.
				scrollMax = (Constants.headerFont.getHeight() + Constants.lineSpacing) * pages;
			} else {
				scrolling = false;
				pageSize = pages;
			}
		}

		// Rows left for content under a header of pageSize lines; with contentHeight 177, 15 px
		// header lines, pageSize 2 and a 13 px small font this gives (177 - 30) / 14 = 10. paint
		// later overwrites it with its own formula.
		visibleRows = (Constants.contentHeight
				- (Constants.headerFont.getHeight() + Constants.lineSpacing) * pageSize)
				/ (Constants.smallFont.getHeight() + 1);
	}

	public synchronized void setItem(FeedItem item)
	{
		this.item = item;
		resetState();

		// The old timer and its scroll are cancelled before a new Timer takes over, so only one
		// scroll chain runs.
		task.cancel();
		cancelTimer();
		timer = new Timer();
		timer.schedule(task = new WaitTask(this), 2000);
	}

	private void closeMenu(boolean repaint)
	{
		menuOpen = false;
		if (repaint)
		{
			this.repaint();
		}
	}

	private void drawSoftKeys(Graphics g)
	{
		g.setColor(0x99cc33);
		g.fillRect(0, Constants.softKeyBarY, Constants.screenWidth, Constants.screenHeight);

		g.setColor(0x006600);
		g.drawLine(0, Constants.softKeyBarY, Constants.screenWidth, Constants.softKeyBarY);
		g.drawLine(0, Constants.softKeyBarY + 1, Constants.screenWidth, Constants.softKeyBarY + 1);

		g.setFont(Constants.boldSmallFont);
		g.setColor(0x000000);

		// The labels follow keyPressed: with the menu open KEY_NUM1 selects and KEY_NUM3 cancels,
		// otherwise they open Options and go Back.
		if (menuOpen)
		{
			g.drawString("Select", 3, Constants.softKeyBarY + 5, Graphics.LEFT | Graphics.TOP);
			g.drawString("Cancel", Constants.screenWidth - 3
					- Constants.boldSmallFont.stringWidth("Cancel"), Constants.softKeyBarY + 5,
					Graphics.LEFT | Graphics.TOP);
			return;
		}

		g.drawString("Options", 3, Constants.softKeyBarY + 5, Graphics.LEFT | Graphics.TOP);
		g.drawString("Back", Constants.screenWidth - 3
				- Constants.boldSmallFont.stringWidth("Back"), Constants.softKeyBarY + 5,
				Graphics.LEFT | Graphics.TOP);

		if (!hasMore)
		{
			return;
		}
	}

	/**
	 * Each call moves the header by one pixel and repaints. Once scrollPos passes scrollMax it
	 * restarts at 0 and returns 0; with scrollMax 75 the calls return 1 through 75, then 0.
	 */
	public int pending()
	{
		scrollPos++;

		if( scrollPos > scrollMax ) {
			scrollPos = 0;
			this.repaint();
			return 0;
		} else {
			this.repaint();
			return scrollPos;
		}
	}

	private void showDetails()
	{
		// The vector alternates a label string and an HtmlPager of that field's text, taking only
		// the fields that are non-null.
		Vector vector = new Vector();

		if (item.link != null)
		{
			vector.addElement("Link:");
			vector.addElement(new HtmlPager(item.link, Constants.bodyFont));
		}
		if (item.author != null)
		{
			vector.addElement("Author:");
			vector.addElement(new HtmlPager(item.author, Constants.bodyFont));
		}
		if (item.category != null)
		{
			vector.addElement("Category:");
			vector.addElement(new HtmlPager(item.category, Constants.bodyFont));
		}
		if (item.comments != null)
		{
			vector.addElement("Comments:");
			vector.addElement(new HtmlPager(item.comments, Constants.bodyFont));
		}
		if (item.enclosure != null)
		{
			vector.addElement("Enclosure:");
			vector.addElement(new HtmlPager(item.enclosure, Constants.bodyFont));
		}
		if (item.pubDate != null)
		{
			vector.addElement("Publishing date:");
			vector.addElement(new HtmlPager(item.pubDate, Constants.bodyFont));
		}
		if (item.source != null)
		{
			vector.addElement("Source:");
			vector.addElement(new HtmlPager(item.source, Constants.bodyFont));
		}

		ArticleDetailCanvas details = new ArticleDetailCanvas(app, vector, 0);
		app.showScreen(details);
	}

	public void onDone()
	{
		timer.schedule(task = new WaitTask(this), 3000);
	}

	public void paint(Graphics g)
	{
		if (menuOpen)
		{
			int maxWidth = 0;

			for (int i = 0; i < menuLabels.length; i++)
			{
				int itemWidth = Constants.listFont.stringWidth(menuLabels[i]);

				if (maxWidth < itemWidth)
				{
					maxWidth = itemWidth;
				}
			}

			// The popup is the widest label plus 10 px wide, with rows of font height plus 2 px.
			// With a 13 px list font and two labels, popH is 15 * 2 + 10 = 40 and popY is 177 - 40
			// = 137, so it ends at the soft-key bar.
			int popW = maxWidth + 10;

			int lineHeight = Constants.listFont.getHeight() + Constants.lineSpacing * 2;

			int popH = (lineHeight * menuLabels.length) + 10;

			int popX = 0;
			int popY = Constants.contentHeight - popH;

			g.setClip(popX, popY, popW + 1, popH + 1);
			g.setColor(0xff9933);
			g.fillRect(popX, popY, popW, popH);

			int x = popX + 5;
			int y = popY + Constants.lineSpacing + 5;

			g.setColor(0x000000);
			g.setFont(Constants.listFont);

			for (int i = 0; i < menuLabels.length; i++)
			{
				if (i == selectedIndex)
				{
					g.setColor(0x990000);
					g.fillRect(popX, y - 1, popW, Constants.listFont.getHeight() + Constants.lineSpacing * 2);

					g.setColor(0xffffff);
				}
				else
				{
					g.setColor(0x000000);
				}

				g.drawString(menuLabels[i], x, y, Graphics.LEFT | Graphics.TOP);
				y += Constants.listFont.getHeight() + Constants.lineSpacing * 2;
			}

			g.setColor(0x000000);
			g.drawRect(popX, popY, popW, popH);
			g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);

			drawSoftKeys(g);
			return;
		}

		g.setColor(0xffcc66);
		g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);

		g.setColor(0x000000);

		int x = 3;
		int y = 2;

		g.setFont(Constants.headerFont);
		int headerLineHeight = Constants.headerFont.getHeight() + Constants.lineSpacing;

		if (item.pager == null)
		{
			g.drawString(item.title, x, y, Graphics.LEFT | Graphics.TOP);
			y += headerLineHeight;

			visibleRows = (Constants.contentHeight - Constants.headerFont.getHeight())
					/ (Constants.smallFont.getHeight() + Constants.lineSpacing);
		}
		else
		{
			HtmlPager pager = item.pager;
			int pages = pager.getPageCount();
			int scrollOff = 0;
			int scrollMod = 0;
			int scrollCnt = 0;

			if (scrolling)
			{
				// lines wrap around, with a separator after the last one
				int lastY = headerLineHeight * pageSize;

				// scrollOff is the title line now at the top, and the leftover pixels of scrollPos
				// shift the start y above 2. With 15 px lines, 5 pages and scrollPos 20: scrollOff
				// is 1, the remainder 5 and the start y -3, so pages 1, 2 and 3 go at -3, 12 and
				// 27, and drawing stops at lastY 30.
				scrollOff = scrollPos / headerLineHeight;
				scrollMod = scrollPos - scrollOff * headerLineHeight;
				scrollMod = y - scrollMod;

				scrollCnt = scrollOff;

				// When scrollPos equals scrollMax, scrollOff equals pages and wraps back to the
				// first line.
				if (scrollCnt == pages)
				{
					scrollCnt = 0;
				}
				while (scrollMod < lastY)
				{
					pager.drawPage(g, scrollCnt, x, scrollMod, Graphics.LEFT | Graphics.TOP);
					scrollCnt++;
					scrollMod += headerLineHeight;

					if (scrollCnt >= pages)
					{
						scrollCnt = 0;
						// The separator marks where the title starts over.
						g.drawLine(x, scrollMod - 2, Constants.screenWidth - x, scrollMod - 2);
					}
				}
			}
			else
			{
				scrollCnt = pages;

				for (int i = 0; i < scrollCnt; i++)
				{
					pager.drawPage(g, i, x, y, Graphics.LEFT | Graphics.TOP);
					y += headerLineHeight;
				}
			}

			// Content rows are the height below the header, less the 6 px divider gap, divided by
			// the small-font line height, plus one.
			visibleRows = (Constants.contentHeight - (scrolling ? headerLineHeight * pageSize
					: scrollCnt * headerLineHeight) - 6)
					/ (Constants.smallFont.getHeight() + Constants.lineSpacing) + 1;
		}

		if (scrolling)
		{
			// The scrolling branch never advances y, so the header's full height is added here.
			y += headerLineHeight * pageSize;
		}

		g.setColor(0x006600);
		g.drawLine(0, y + 1, Constants.screenWidth, y + 1);
		g.drawLine(0, y + 2, Constants.screenWidth, y + 2);

		g.setColor(0xffffff);
		g.fillRect(0, y + 3, Constants.screenWidth, Constants.screenHeight);

		x = 3;
		y = y + 6;
		int lineHeight = Constants.smallFont.getHeight() + Constants.lineSpacing;

		g.setFont(Constants.smallFont);
		g.setColor(0x000000);

		if (item.content != null)
		{
			HtmlPager pager = item.content;
			int pages = pager.getPageCount();

			itemCount = pages;
			hasMore = (itemCount > visibleRows);

			// Draws from firstVisible to the last line, with no stop at the screen bottom.
			for (int i = firstVisible; i < itemCount; i++)
			{
				pager.drawPage(g, i, x, y, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;
			}
		}
		else
			hasMore = false;

		drawSoftKeys(g);
	}

	private void cancelTimer()
	{
		if (timer != null)
		{
			timer.cancel();
		}
	}

	private void activateMenuItem()
	{
		// The menu closes without a repaint here because keyPressed repaints after each key.
		switch (selectedIndex)
		{
		case 0:
			showDetails();
			break;
		case 1:
			cancelTimer();
			app.showFeedView();
			break;
		case 3:
			/* skip */
			break;
		}

		selectedIndex = 0;
		closeMenu(false);
	}

	private void moveSelection(int dir)
	{
		int size = menuLabels.length;

		switch (dir)
		{
		case Canvas.UP:
			// Selection wraps: UP from 0 goes to the last label, and DOWN from the last goes to 0.
			selectedIndex = (selectedIndex - 1 < 0 ? size - 1 : selectedIndex - 1);
			break;

		case Canvas.DOWN:
			selectedIndex = (selectedIndex + 1 >= size ? 0 : selectedIndex + 1);
			break;
		}
	}

	private void scroll(boolean forward, int lines)
	{
		if (!hasMore)
		{
			return;
		}

		if (forward)
		{
			firstVisible = (hasMore && (firstVisible + lines < itemCount) ? firstVisible + lines
					: itemCount - 1);
		}
		else
		{
			firstVisible = (hasMore && (firstVisible - lines >= 0) ? firstVisible - lines : 0);
		}
	}

	public void keyPressed(int keyCode)
	{
		// Game actions come first; only codes without one go through translateKeyCode, which maps
		// the soft keys to KEY_NUM1 and KEY_NUM3.
		int action = getGameAction(keyCode);
		if (action == 0)
			action = Constants.translateKeyCode(keyCode);

		switch (action)
		{
		case Canvas.UP:
			if (menuOpen)
				moveSelection(Canvas.UP);
			else
				scroll(false, 1);
			break;
		case Canvas.LEFT:
			if (!menuOpen)
			{
				cancelTimer();
				app.showFeedView();
			}
			break;
		case Canvas.RIGHT:
			if (!menuOpen)
				showDetails();
			break;
		case Canvas.DOWN:
			if (menuOpen)
				moveSelection(Canvas.DOWN);
			else
				scroll(true, 1);
			break;
		case Canvas.FIRE:
			if (menuOpen)
				activateMenuItem();
			break;
		case Canvas.KEY_POUND:
			if (!menuOpen)
				scroll(true, 10);
			break;
		case Canvas.KEY_STAR:
			if (!menuOpen)
				scroll(false, 10);
			break;
		case Canvas.KEY_NUM1:
			if (menuOpen)
				activateMenuItem();
			else
				menuOpen = true;
			break;
		case Canvas.KEY_NUM3:
			if (menuOpen)
				closeMenu(false);
			else
			{
				cancelTimer();
				app.showFeedView();
			}
			break;
		default:
			break;
		}

		repaint();
	}

	public void keyRepeated(int keyCode)
	{
		// Repeats use translateKeyCode alone and only the scrolling keys respond, so holding a key
		// never opens the menu or leaves the screen.
		int action = Constants.translateKeyCode(keyCode);

		switch (action)
		{
		case Canvas.UP:
			if (menuOpen)
				moveSelection(Canvas.UP);
			else
				scroll(false, 1);
			break;
		case Canvas.DOWN:
			if (menuOpen)
				moveSelection(Canvas.DOWN);
			else
				scroll(true, 1);
			break;
		case Canvas.KEY_POUND:
			if (!menuOpen)
				scroll(true, 10);
			break;
		case Canvas.KEY_STAR:
			if (!menuOpen)
				scroll(false, 10);
			break;
		default:
			break;
		}

		repaint();
	}
}
