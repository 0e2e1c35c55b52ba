/*
 * Shows the feeds held in a Vector shared with the midlet as a scrolling full-screen list, where
 * each row shows the feed name, its URL and a download icon. The canvas has three modes: the plain
 * list, an options menu (menuOpen) and a removal confirmation (confirmOpen). paint, drawFooter and
 * the key handlers branch on these flags, checking the menu first. Key presses move the list
 * selection or the menu focus, and menu actions call back into the midlet or open the confirmation
 * or a details screen. Code that changes the shared vector must call reload or removeSelected so
 * that feedCount and rowTops match it again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the list of feeds added.
 */
public final class FeedListCanvas
    extends Canvas
{
    /**
     * Receives every action that leaves this screen: open, add, edit, clear, exit and showing
     * another canvas.
     */
    private GatacaMain midlet;
    // shared with midlet.
    private Vector feeds;

    /**
     * Index into feeds of the highlighted row, or -1 when there are no feeds.
     */
    private int selected = -1;

    /**
     * First feed drawn at the top of the content area; paint moves it by at most one row per
     * repaint to keep the selection visible.
     */
    private int topIndex = 0;
    /**
     * Cached size of feeds, refreshed only by the constructor, removeSelected and reload, and used
     * as the bound for selection and drawing.
     */
    private int feedCount = 0;

    private boolean menuOpen = false;
    private boolean confirmOpen = false;

    /**
     * Highlighted menu entry. From -1, moveMenuFocus(DOWN) lands on the first enabled entry.
     */
    private int menuIndex = -1;
    /**
     * runMenuAction and menuEnabled assume this order: 0 open, 1 add, 2 edit, 3 remove, 4 details,
     * 5 exit.
     */
    private String[] menuItems = Constants.mainMenuLabels;
    /**
     * Parallel to menuItems. Entries 1 and 5 are set once and never cleared, so at least one entry
     * is always enabled, which the focus loops need to end.
     */
    private boolean[] menuEnabled;

    // Y coordinates of each row, for pointer tracking.
    private int[] rowTops;

    /**
     * Stays null if the image cannot be loaded.
     */
    private Image downloadIcon = null;

    /**
     * The up arrow starts in the footer colour, so it blends into the footer while the first feed
     * is selected, and it darkens as the selection moves down.
     */
    private int arrowRed = Constants.redComponent(0x99CC33);
    private int arrowGreen = Constants.greenComponent(0x99CC33);
    private int arrowBlue = Constants.blueComponent(0x99CC33);
    /**
     * The down arrow starts black and brightens toward the footer colour as the selection nears
     * the last feed.
     */
    private int arrowRedEnd = 0;
    private int arrowGreenEnd = 0;
    private int arrowBlueEnd = 0;

    public FeedListCanvas(GatacaMain midlet, Vector feeds) {
        this.midlet = midlet;
        this.feeds = feeds;
        this.menuEnabled = new boolean[menuItems.length];
        menuEnabled[1] = true;
        menuEnabled[5] = true;
        // feedCount is still zero at this point, so Open, Edit, Remove and Details are disabled
        // and the DOWN move below puts the focus on Add (1).
        updateMenuEnabled();
        moveMenuFocus(DOWN);
        feedCount = feeds.size();
        // One row top per feed, so pointerPressed can scan it whatever the count.
        rowTops = new int[feedCount];
        // Selection starts on the first feed when any exist and otherwise stays -1.
        if (feedCount > 0) {
            selected = 0;
        }
        try {
            downloadIcon = Image.createImage("/imgs/dl-icon.png");
        } catch (Exception ioe) {
            // missing image.
        }
        setFullScreenMode(true);
    }

    public final int getSelected() {
        return selected;
    }

    public final void selectLast() {
        if (feedCount > 0) {
            selected = feedCount-1;
        }
    }

    /**
     * Requires a valid selection. The selection resets to the first row, or to -1 when the list
     * becomes empty, while topIndex is left for paint to pull back.
     */
    public final void removeSelected() {
        feeds.removeElementAt(selected);
        feedCount = feeds.size();
        rowTops = new int[feedCount];
        selected = (feedCount > 0)?0:-1;
        updateMenuEnabled();
    }

    private void closeMenu(boolean fullRepaint) {
        menuOpen = false;
        if (fullRepaint) repaint();
    }

    /**
     * Resynchronises with the shared vector after it changed. When it is now empty, selected and
     * rowTops keep their previous values.
     */
    public final void reload() {
        feedCount = feeds.size();
        // A list that shrank below the scroll position is drawn from the top again.
        if (topIndex >= feedCount) topIndex = 0;
        if (feedCount > 0) {
            selected = 0;
            rowTops = new int[feedCount];
        }
    }

    /**
     * Paints the soft-key bar from softKeyBarY down, with labels that depend on the mode. In list
     * mode it adds scroll arrows whose shades track the selection.
     */
    private void drawFooter(Graphics g) {
        g.setColor(0x99CC33);
        g.fillRect(0, Constants.softKeyBarY, Constants.screenWidth, Constants.screenHeight);
        g.setColor(0x006600);
        g.drawLine(0, Constants.softKeyBarY, Constants.screenWidth, Constants.softKeyBarY);
        g.drawLine(0, Constants.softKeyBarY+1, Constants.screenWidth, Constants.softKeyBarY+1);
        g.setFont(Constants.boldSmallFont);
        g.setColor(0);

        if (menuOpen) { // menu visible
            g.drawString("Select", 3, Constants.softKeyBarY + 5, Graphics.TOP|Graphics.LEFT);
            g.drawString("Cancel",
                         Constants.screenWidth - 3 - Constants.boldSmallFont.stringWidth("Cancel"),
                         Constants.softKeyBarY + 5, Graphics.TOP|Graphics.LEFT);
        } else if (confirmOpen) {
            // confirm screen open.
            g.drawString("Yes", 3, Constants.softKeyBarY + 5,
                         Graphics.TOP|Graphics.LEFT);
            g.drawString("No",
                         Constants.screenWidth - 3 - Constants.boldSmallFont.stringWidth("No"),
                         Constants.softKeyBarY + 5, Graphics.TOP|Graphics.LEFT);
        } else { // no menu or confirm open.
            int items = feedCount;
            int index = selected;
            String key1 = "Options";
            String key2 = "Exit";
            g.drawString(key1, 3, Constants.softKeyBarY + 5, Graphics.TOP|Graphics.LEFT);
            g.drawString(key2,
                         Constants.screenWidth - 3 - Constants.boldSmallFont.stringWidth(key2),
                         Constants.softKeyBarY + 5, Graphics.TOP|Graphics.LEFT);

            // draw scroll arrows
            if (Constants.rowHeight * items > Constants.contentHeight) {
                int red = arrowRed;
                int green = arrowGreen;
                int blue = arrowBlue;
                int redEnd = arrowRedEnd;
                int greenEnd = arrowGreenEnd;
                int blueEnd = arrowBlueEnd;

                // Each step is rounded up, so the last index always drives the start shade to 0
                // and the end shade to full. For example, red 0x99 is 153; with 11 feeds, delta is
                // 10 and the step is 16, so index 3 gives 105/48 and index 10 gives 0/153 after
                // clamping.
                int delta = items - 1;
                int redDelta = red / delta + 1;
                red = red - index * redDelta;
                if (red < 0) red = 0;
                redEnd = redEnd + index * redDelta;
                if (redEnd > arrowRed) redEnd = arrowRed;
                int greenDelta = green / delta + 1;
                green = green - index * greenDelta;
                if (green < 0) green = 0;
                greenEnd = greenEnd + index * greenDelta;
                if (greenEnd > arrowGreen) greenEnd = arrowGreen;
                int blueDelta = blue / delta + 1;
                blue = blue - index * blueDelta;
                if (blue < 0) blue = 0;
                blueEnd = blueEnd + index * blueDelta;
                if (blueEnd > arrowBlue) blueEnd = arrowBlue;

                // up arrow
                int centerX = Constants.screenWidth/2;
                // Arrows are centred in the strip below the content area, one pixel above and
                // below its midpoint.
                int centerY = Constants.contentHeight +
                    (Constants.screenHeight-Constants.contentHeight)/2;
                g.setColor(red, green, blue);
                g.fillTriangle(centerX - 4, centerY - 1, centerX + 4, centerY - 1,
                               centerX, centerY - 5);
                // down arrow
                g.setColor(redEnd, greenEnd, blueEnd);
                g.fillTriangle(centerX - 4, centerY + 1, centerX + 4, centerY + 1,
                               centerX, centerY + 5);
            }
        }
    }

    /**
     * Draws feed index with its top at y = pos and records pos in rowTops so that pointerPressed
     * can hit-test the row.
     */
    private void drawItem(Graphics g, int pos, int index) {
        if (index == selected) {
            // highlight this item.
            g.setColor(0xFFCC66); // Color theme
            // The highlight is inset by one pixel. On the top row it is moved down one pixel so
            // that its border is not lost at y = 0.
            g.fillRect(1, pos==0?pos+1:pos, Constants.screenWidth-3,
                       Constants.rowHeight-2);
            g.setColor(0);
            g.drawRect(1, pos==0?pos+1:pos, Constants.screenWidth-3,
                       Constants.rowHeight-2);
        } else {
            // just paint a blank area.
            g.setColor(0xFFFFFF);
            g.fillRect(0, pos, Constants.screenWidth, Constants.rowHeight);
        }
        rowTops[index] = pos;
        g.setColor(0);
        Feed f = (Feed)feeds.elementAt(index);
        g.setFont(Constants.underlinedBoldFont);
        g.setColor(0);
        g.drawString(HtmlPager.ellipsize(f.name, Constants.textWidth, Constants.underlinedBoldFont),
                     3, pos + 2, Graphics.TOP|Graphics.LEFT);
        g.setFont(Constants.smallFont);
        g.setColor(0);
        // The URL line sits below the name, offset by the bold font height plus 4 pixels.
        g.drawString(HtmlPager.ellipsize(f.url, Constants.textWidth, Constants.smallFont), 3,
                     pos + 4 + Constants.underlinedBoldFont.getHeight(),
                     Graphics.TOP|Graphics.LEFT);
        if (f.downloaded) {
            g.drawImage(downloadIcon, Constants.screenWidth - downloadIcon.getWidth()-4,
                        pos + (Constants.rowHeight - downloadIcon.getHeight()) / 2,
                        Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Only the entries that need a selected feed depend on the count. Entries 1 and 5 are left as
     * the constructor set them.
     */
    private void updateMenuEnabled() {
        if (feedCount == 0) {
            menuEnabled[0] /* open */
                = menuEnabled[2] /* edit */
                = menuEnabled[3] /* remove */
                = menuEnabled[4] /* show details */
                = false;
        } else {
            menuEnabled[0] /* open */
                = menuEnabled[2] /* edit */
                = menuEnabled[3] /* remove */
                = menuEnabled[4] /* show details */
                = true;
        }
    }

    public final void paint(Graphics g) {
        // The menu branch does not clear the screen. It draws only the menu box, clipped to
        // itself, over whatever the list last painted.
        if (menuOpen) {
            updateMenuEnabled();
            int longest = 0;
            for (int i = 0; i < menuItems.length; i++) {
                int width = Constants.listFont.stringWidth(menuItems[i]);
                if (longest < width) longest = width;
            }
            int menuWidth = 10 + longest;
            // Each entry takes one font height plus two line spacings, with 10 pixels of padding.
            // For example, 6 entries, a 14 px font and a spacing of 2 give 6*14 + 6*4 + 10 = 118
            // px, anchored so that the box ends at contentHeight.
            int menuHeight = menuItems.length * Constants.listFont.getHeight()
                + menuItems.length * 2 * Constants.lineSpacing + 10;
            int left = 0;
            int top = Constants.contentHeight - menuHeight;
            g.setClip(left, top, menuWidth + 1, menuHeight + 1);
            g.setColor(0xFF9933);
            g.fillRect(left, top, menuWidth, menuHeight);

            // Inset the item text inside the menu box
            left += 5;
            top += Constants.lineSpacing + 5;

            g.setColor(0);
            g.setFont(Constants.listFont);
            for (int i = 0; i < menuItems.length; i++) {
                if (i == menuIndex) {
                    g.setColor(0x990000);
                    // The focus bar starts one pixel above the text and spans the full box width.
                    // Disabled entries stay grey even when focused.
                    g.fillRect(left - 5, top - 1, menuWidth,
                               Constants.listFont.getHeight() +
                               Constants.lineSpacing * 2);
                    g.setColor(menuEnabled[i]?0xFFFFFF:0xB0B0B0);
                } else {
                    g.setColor(menuEnabled[i]?0:0xB0B0B0);
                }
                g.drawString(menuItems[i], left, top, Graphics.TOP|Graphics.LEFT);
                top += Constants.listFont.getHeight() + Constants.lineSpacing * 2;
            }
            g.setColor(0);
            g.drawRect(0, Constants.contentHeight - menuHeight, menuWidth, menuHeight);
            // The clip is reset before the footer, otherwise the menu clip would hide it.
            g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
            drawFooter(g);
        } else if (confirmOpen) {
            g.setClip(Constants.dialogX, Constants.dialogY,
                      Constants.dialogWidth, Constants.dialogHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(Constants.dialogX, Constants.dialogY,
                       Constants.dialogWidth, Constants.dialogHeight);

            g.setColor(0);
            g.setFont(Constants.headerFont);
            int left = Constants.dialogX + 3;
            int top = Constants.dialogY + 2;
            g.drawString("Remove feed?", left, top, Graphics.TOP|Graphics.LEFT);
            Feed f = (Feed)feeds.elementAt(selected);
            String msg = "Are you sure you want to remove feed \""+
                f.name + "\"?";
            HtmlPager pager = new HtmlPager(msg, Constants.smallFont);
            // The advance below the header uses the underlined bold font height even though the
            // header is drawn with headerFont.
            top = top + Constants.underlinedBoldFont.getHeight() + 2;
            int from = 0;
            g.setFont(Constants.smallFont);

            if (pager.pageEnds != null) {
                // Draws j + 1 lines: one for each recorded break plus the remainder. For example,
                // pageEnds {20, 41} with 55 characters draws 0–20, 20–41 and 41–55.
                for (int i = 0, top1 = top, j = pager.pageEnds.length;
                    i <= j; i++) {
                    // The last line runs from the last recorded end to the end of the text.
                    int end = (i < j) ? pager.pageEnds[i] : pager.text.length;
                    g.drawChars(pager.text, from, end - from, left, top1,
                                Graphics.TOP|Graphics.LEFT);
                    from = end;
                    top1 += Constants.smallFont.getHeight() +
                        Constants.lineSpacing;
                }
            } else {
                // When the pager records no breaks, the whole message is drawn as one line.
                g.drawChars(pager.text, 0, pager.text.length, left, top,
                            Graphics.TOP|Graphics.LEFT);
            }
            g.drawRect(Constants.dialogX, Constants.dialogY,
                       Constants.dialogWidth - 1, Constants.dialogHeight - 1);
            g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
            drawFooter(g);
        } else { // No menu, no confirm screen.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
            if (feedCount == 0) {
                drawFooter(g);
                return;
            }

            // Scrolling of the list
            int pos = 0;
            // One step per repaint is enough because each key moves the selection by one row. For
            // example, with rowHeight 40, contentHeight 200, topIndex 0 and selected 5, (5 - 0 +
            // 1) * 40 = 240 > 200, so topIndex becomes 1.
            if (selected > topIndex) {
                if ((selected - topIndex + 1) * Constants.rowHeight >
                    Constants.contentHeight) {
                    topIndex++;
                }
            } else if (selected < topIndex) {
                topIndex--;
            }

            // Repaint
            loop: for (int i = topIndex, difference = 1; difference != 0;) {
                drawItem(g, pos, i);
                if ((i + 1) >= feedCount) break loop;
                i++;
                pos = pos + Constants.rowHeight;
                if (pos > Constants.contentHeight) difference = 0;
            }
            drawFooter(g);
        }
    }

    /**
     * Runs the focused entry, then puts the focus back on the first enabled entry and clears
     * menuOpen without repainting; keyPressed repaints afterwards. Remove only sets confirmOpen,
     * so the next paint shows the dialog instead of the menu.
     */
    private void runMenuAction() {
        switch (menuIndex) {
        case 0: /* Open */
            midlet.openFeed();
            break;
        case 1: /* Add */
            midlet.showAddFeed();
            break;
        case 2: /* Edit */
            Feed f = (Feed)feeds.elementAt(selected);
            midlet.showEditFeed(f.name, f.url);
            break;
        case 3: /* Remove */
            confirmOpen = true;
            repaint();
            break;
        case 4: /* show details */
            showDetails();
            break;
        case 5: /* Exit */
            midlet.exit();
            break;
        }
        // don't select disabled menu items
        menuIndex = 0;
        // Terminates because entry 1 is always enabled, so menuIndex never passes the end here.
        while (!menuEnabled[menuIndex]) {
            menuIndex++;
        }
        if (menuIndex > menuItems.length - 1) menuIndex = -1;
        closeMenu(false);
    }

    /**
     * Builds alternating label strings and wrapped HtmlPager values, in a fixed order, for each
     * metadata field of the selected feed that is not null, then hands them to a new
     * ArticleDetailCanvas.
     */
    private void showDetails() {
        Vector content = new Vector();
        Feed f = (Feed)feeds.elementAt(selected);
        if (f.title != null) {
            content.addElement("Title:");
            content.addElement(new HtmlPager(f.title, Constants.bodyFont));
        }
        if (f.link != null) {
            content.addElement("Link:");
            content.addElement(new HtmlPager(f.link, Constants.bodyFont));
        }
        if (f.description != null) {
            content.addElement("Description:");
            content.addElement(new HtmlPager(f.description, Constants.bodyFont));
        }
        if (f.category != null) {
            content.addElement("Category:");
            content.addElement(new HtmlPager(f.category, Constants.bodyFont));
        }
        if (f.language != null) {
            content.addElement("Language:");
            content.addElement(new HtmlPager(f.language, Constants.bodyFont));
        }
        if (f.copyright != null) {
            content.addElement("Copyright:");
            content.addElement(new HtmlPager(f.copyright, Constants.bodyFont));
        }
        if (f.pubDate != null) {
            content.addElement("Publishing date:");
            content.addElement(new HtmlPager(f.pubDate, Constants.bodyFont));
        }

        ArticleDetailCanvas details = new ArticleDetailCanvas(midlet, content, 2);
        midlet.showScreen(details);
    }

    /**
     * Moves the focus one step with wrap-around, skipping disabled entries. For example, with 6
     * entries, no feeds and focus on 1, UP tries 0 (disabled) and stops at 5.
     */
    private void moveMenuFocus(int direction) {
        int items = menuItems.length;
        if (direction == UP) {
            do {
                menuIndex = (menuIndex - 1<  0)?items - 1:menuIndex - 1;
            } while (!menuEnabled[menuIndex]);
        } else if (direction == DOWN) {
            do {
                menuIndex = (menuIndex + 1 < items)?menuIndex + 1:0;
            } while (!menuEnabled[menuIndex]);
        }
    }

    /**
     * Hit-tests against the recorded row tops, with both ends of a row inclusive, so a y on a
     * boundary matches the upper row. Rows not drawn since rowTops was reallocated hold 0, and the
     * scan returns the lowest matching index.
     */
    public final void pointerPressed(int x, int y) {
        int i = 0;
        // The tap only finds the row and does not change the selection.
        boolean found = false;

        while (!found && (i < rowTops.length)) {
            if ((y >= rowTops[i]) && (y <= rowTops[i] + Constants.rowHeight)) {
                found = true;
            } else {
                i++;
            }
        }
        if (found) {
            Feed f = (Feed)feeds.elementAt(i);
            System.out.println("Channel selected is: "+f.name);
        }
    }

    /**
     * The game action takes precedence. The Constants mapping is used only for keys that have no
     * game action, which is how the numeric soft-key cases are reached.
     */
    public final void keyPressed(int keyCode) {
        int action;
        if (getGameAction(keyCode) == 0) {
            action = Constants.translateKeyCode(keyCode);
        } else {
            action = getGameAction(keyCode);
        }
        boolean handled = false;
        switch (action) {
        case UP:
            if (menuOpen) {
                moveMenuFocus(UP);
            } else if (!confirmOpen && (selected - 1 >= 0)) {
                selected--;
            }
            // Only UP and DOWN mark the key as handled. Every other key that falls through resets
            // the menu focus below.
            handled = true;
            break;
        case RIGHT:
            // Right and fire open the selected feed only in plain list mode. Fire in the menu runs
            // the focused entry and does nothing in the dialog.
            if (!menuOpen & !confirmOpen) {
                midlet.openFeed();
            }
            break;
        case DOWN:
            if (menuOpen) {
                moveMenuFocus(DOWN);
            } else if (!confirmOpen && (selected + 1<  feedCount)) {
                selected++;
            }
            handled = true;
            break;
        case FIRE:
            if (!menuOpen & !confirmOpen) {
                midlet.openFeed();
            } else if (menuOpen) {
                runMenuAction();
            }
            break;
        case KEY_NUM1:
            if (menuOpen) {
                runMenuAction();
            } else if (confirmOpen) {
                // Yes = confirm removal.
                confirmOpen = false;
                closeMenu(true);
                // Confirming closes the dialog with a repaint and then calls midlet.clearFeeds.
                midlet.clearFeeds();
            } else {
                // open menu
                menuOpen = true;
            }
            break;
        case KEY_NUM3:
            if (menuOpen) { /* cancel */
                closeMenu(true);
            } else if (confirmOpen) {
                // No = cancel.
                confirmOpen = false;
                closeMenu(true);
            } else { /* exit */
                midlet.exit();
            }
            // Returns early because each branch either repaints through closeMenu or exits, and
            // the focus reset is skipped.
            return;
        }
        // Recomputes which entries are enabled and puts the focus on the first enabled one.
        if (!handled) {
            // fix up of menu item selection
            updateMenuEnabled();
            // don't select disabled menu items
            menuIndex = 0;
            while (!menuEnabled[menuIndex]) {
                menuIndex++;
            }
            if (menuIndex > menuItems.length - 1) {
                menuIndex = -1;
            }
        }
        repaint();
    }

    public final void keyRepeated(int keyCode) {
        // Uses only the Constants mapping, unlike keyPressed, so repeats of game-action keys with
        // no mapping are ignored. As in keyPressed, the selection stays put under the remove
        // confirmation.
        switch (Constants.translateKeyCode(keyCode)) {
        case UP:
            if (menuOpen) {
                moveMenuFocus(UP);
            } else if (!confirmOpen && (selected - 1) >= 0) {
                selected--;
            }
            break;
        case DOWN:
            if (menuOpen) {
                moveMenuFocus(DOWN);
            } else if (!confirmOpen && (selected + 1) < feedCount) {
                selected++;
            }
            break;
        default: //NOP
        }
        // Repaints for every repeat, including keys that were ignored.
        repaint();
    }
}
