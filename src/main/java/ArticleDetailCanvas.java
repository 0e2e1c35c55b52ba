/*
 * Shows a full-screen, scrollable list of labelled entries held in one Vector whose even indices
 * are String labels and odd indices HtmlPager bodies. The constructor adds a placeholder pair when
 * the vector is empty and estimates the total pixel height. paint draws entries from topLine
 * downward until the content area is filled, then covers the bottom with the soft key bar. Keys
 * move topLine by one vector entry, and the leave keys hand control back to a midlet view chosen
 * by the action code.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ArticleDetailCanvas extends Canvas
{

    /** Starting color */
    private int color_r1 = Constants.redComponent(0x99CC33);
    private int color_g1 = Constants.greenComponent(0x99CC33);
    private int color_b1 = Constants.blueComponent(0x99CC33);
    /** Ending color */
    private int color_r = 0;
    private int color_g = 0;
    private int color_b = 0;  	
	
    private GatacaMain midlet;

    private Vector lines;

    // entries alternate: a label at an even index,
    // its paged content at the following odd index
    private int lineCount;
    private int topLine;

    private boolean overflows;
    // size needed to fit the content
    private int contentHeight;

    /**
     * Selects the screen the leave keys return to: 0, 1 or 2, as dispatched in keyPressed.
     */
    private int action;

    public ArticleDetailCanvas(GatacaMain midlet, Vector lines, int act)
    {
	this.midlet = midlet;
	this.lines = lines;

	lineCount = lines.size();
	topLine = 0;

	this.action = act;

	setFullScreenMode(true);

	// With no entries there would be nothing to draw, so a placeholder label and body are added
	// and lineCount becomes 2, which keeps topLine in range.
	if (lineCount == 0) {
	    lines.addElement("No info!");
	    lines.addElement(new HtmlPager("No information on this article is found in the feed.", Constants.bodyFont));
	    lineCount = lines.size();
	}

	contentHeight = 0;
	// Each pair adds one label row, one body row per pageEnds entry (one row when it is null) and
	// a 20-pixel gap, the same steps paint takes; with label height 14, body 12, spacing 2 and
	// three page ends, a pair adds 16 + 42 + 20 = 78.
	for (int i = 0; i < lines.size(); i += 2) {
	    // title
	    contentHeight += Constants.labelFont.getHeight();
	    contentHeight += Constants.lineSpacing;
	    
	    // Each label must be followed by an HtmlPager; a trailing label without one makes
	    // elementAt throw.
	    HtmlPager pager = (HtmlPager) lines.elementAt(i + 1);
	    // content lines
	    int lineNum = 1;
	    if (pager.pageEnds != null) {
		lineNum = pager.pageEnds.length;
	    }
	    contentHeight += (Constants.bodyFont.getHeight() + Constants.lineSpacing)*lineNum; 
	    contentHeight += 20; // offset
	}

	overflows = contentHeight > Constants.contentHeight;
    }

    // soft key guide bar
    private void drawBottomBar(Graphics g)
    {
	g.setColor(0x99CC33);
	g.fillRect(0, Constants.softKeyBarY, Constants.screenWidth, Constants.screenHeight);
	g.setColor(0x006600);
	g.drawLine(0, Constants.softKeyBarY, Constants.screenWidth, Constants.softKeyBarY);
	g.drawLine(0, Constants.softKeyBarY + 1, Constants.screenWidth, Constants.softKeyBarY + 1);

	g.setFont(Constants.boldSmallFont);
	g.setColor(0);
	g.drawString("OK", Constants.screenWidth - 3 - Constants.boldSmallFont.stringWidth("OK"), Constants.softKeyBarY + 5, Graphics.LEFT | Graphics.TOP);

	if (!overflows)
	    {
		return;
	    }
    }

    public final void paint(Graphics g)
    {
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);

	int y = 2;
	String aline;
	HtmlPager pager;

	// tells what entry is displayed first
	int i = topLine;

	g.setColor(0);
	boolean running = true;
	// Because topLine stays below lineCount, the first pass always draws one entry; the loop ends
	// after the entry that carries y past the content area, which may run under the bar painted
	// afterwards.
	do {
	    if (running) {
			// topLine may be odd, and then drawing starts with a body instead of its label.
			if ((i % 2) == 0) {
			    /////// text line
			    aline = (String) lines.elementAt(i);
			    g.setFont(Constants.labelFont);
			    // label
			    g.drawString(aline, 3, y, Graphics.LEFT | Graphics.TOP);
			    y += (Constants.labelFont.getHeight() + Constants.lineSpacing);
			} else {
			    /////// paged HTML lines
			    pager = (HtmlPager) lines.elementAt(i);
			    g.setFont(Constants.bodyFont);
			    int p = 0;
			    int n = pager.getPageCount();
			    // show part of the article
			    while (p < n) {
					pager.drawPage(g, p, 3, y, Graphics.LEFT | Graphics.TOP);
					y += (Constants.bodyFont.getHeight() + Constants.lineSpacing);
					p++;
			    }
			    y += 20;
			}

			i++;

			if (y > Constants.contentHeight) {
			    running = false;
			}

			if (i >= lineCount) {
			    running = false;
			}
	    } else {
		break;
	    }
	} while (true);

	drawBottomBar(g);
    }

    public final void keyPressed(final int k)
    {
		// getGameAction returns 0 for keys with no game action, such as soft keys, which then go
		// through translateKeyCode.
		int action = getGameAction(k);
		if (action == 0) {
			action = Constants.translateKeyCode(k);
		}
	
		switch (action) {
		    // up
		    case Canvas.UP:
			// Scrolling moves by one vector entry, so passing a label and its body takes two
			// presses.
			if (topLine - 1 >= 0) {
				topLine--;
			}
			break;
	
		    // down
		    case Canvas.DOWN:
			if (topLine + 1 < lineCount) {
				topLine++;
			}
			break;
	
		    // left
		    case Canvas.LEFT:
			// right soft key 
		    case Canvas.KEY_NUM3:
			// fire
		    case FIRE:
			// Any other action value does nothing; the return skips repaint because another screen
			// is being shown.
			if (this.action == 0) {
				midlet.showItemView();
			} else if (this.action == 1) {
				midlet.showFeedView();
			} else if (this.action == 2) {
				midlet.backToFeeds();
			}
			return;
		}
		
		repaint();
	}

	public final void keyRepeated(final int k) {
		// Repeats skip getGameAction and rely only on translateKeyCode.
		switch (Constants.translateKeyCode(k)) {
		    // up
		    case Canvas.UP:
			if (topLine - 1 >= 0) {
			    topLine--;
			}
			break;
	
		    // down
		    case Canvas.DOWN:
			if (topLine + 1 < lineCount) {
			    topLine++;
			}
			break;
		}
		
		repaint();
    }
}
