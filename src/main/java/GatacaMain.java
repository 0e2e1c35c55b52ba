import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: keeps the feed list, starts the fetches and moves between the screens.
 */
public final class GatacaMain extends MIDlet implements CommandListener
{
	private Display display;

	// shared with feedList and saved by FeedStore.
	private Vector feeds;
	private FeedListCanvas feedList;
	private FeedLoadingCanvas loading;
	private ArticleListCanvas articleList;
	private ItemListCanvas itemView;

	/** The feed that is open or being fetched. */
	private Feed feed;
	/** The fetch whose result may take the screen; null once it is cancelled. */
	private volatile RssReader reader;

	// the add and edit form
	private Form form;
	private TextField nameField;
	private TextField urlField;
	private boolean editing;

	protected void startApp()
	{
		display = Display.getDisplay(this);
		// A full-screen canvas is made only to measure the usable screen; initLayout works from
		// these sizes, so it must run after them.
		Canvas measure = new Canvas()
		{
			protected void paint(Graphics g)
			{
			}
		};
		measure.setFullScreenMode(true);
		Constants.screenWidth = measure.getWidth();
		Constants.screenHeight = measure.getHeight();
		Constants.initLayout();

		nameField = new TextField("Name", "", 64, TextField.ANY);
		urlField = new TextField("URL", "", 256, TextField.URL);
		form = new Form("Feed", new Item[] { nameField, urlField });
		form.addCommand(new Command("OK", Command.OK, 1));
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(this);

		feeds = FeedStore.loadFeeds();
		feedList = new FeedListCanvas(this, feeds);
		showScreen(feedList);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void showScreen(Displayable d)
	{
		display.setCurrent(d);
	}

	public void showAddFeed()
	{
		editing = false;
		form.setTitle("Add feed");
		nameField.setString("");
		urlField.setString("");
		showScreen(form);
	}

	public void showEditFeed(String name, String url)
	{
		editing = true;
		form.setTitle("Edit feed");
		nameField.setString(name);
		urlField.setString(url);
		showScreen(form);
	}

	/**
	 * OK on the add or edit form saves the feed, once both fields are filled in; Back leaves the
	 * list as it was.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.OK)
		{
			// An empty name or URL would be saved as an empty record, which loadFeeds cannot read.
			if (nameField.size() == 0 || urlField.size() == 0)
			{
				return;
			}
			// An edit writes into the feed that is selected when OK is pressed, in place in the
			// shared vector.
			Feed f = editing ? (Feed) feeds.elementAt(feedList.getSelected()) : new Feed();
			f.name = nameField.getString();
			f.url = urlField.getString();
			if (!editing)
			{
				feeds.addElement(f);
				// Reloaded first, so the new last row exists when selectLast picks it.
				feedList.reload();
				feedList.selectLast();
			}
			// Saved on every OK, for an edit as well as an add.
			FeedStore.saveFeeds(feeds);
		}
		showScreen(feedList);
	}

	public void clearFeeds()
	{
		// removeSelected takes the feed out of the shared vector, which is then saved as it
		// stands.
		feedList.removeSelected();
		FeedStore.saveFeeds(feeds);
	}

	public void exit()
	{
		// After the store is closed, loadFeeds reads an empty list.
		FeedStore.closeStore();
		notifyDestroyed();
	}

	/**
	 * Opens the selected feed: its article list once it has been downloaded, a fetch before that.
	 */
	public void openFeed()
	{
		int selected = feedList.getSelected();
		if (selected < 0)
		{
			return;
		}
		feed = (Feed) feeds.elementAt(selected);
		// A feed not yet fetched is fetched first; finishFetch then calls openFeed again and
		// reaches the article list.
		if (!feed.downloaded)
		{
			startFetch();
			return;
		}
		// A new list each time, so a refresh shows the items just read.
		articleList = new ArticleListCanvas(this, feed);
		showFeedView();
	}

	public void startFetch()
	{
		loading = new FeedLoadingCanvas(this);
		// reader is set before its thread starts, so finishFetch and showError can tell this fetch
		// by comparing it with Thread.currentThread().
		reader = new RssReader(this);
		reader.setUrl(feed.url);
		showScreen(loading);
		new Thread(loading).start();
		reader.start();
	}

	/**
	 * Called by the reader thread once it has parsed the feed; a cancelled fetch is ignored.
	 */
	public void finishFetch()
	{
		// cancelFetch nulls reader and a newer fetch replaces it, so a late result from an older
		// thread changes neither the screen nor the feed.
		if (Thread.currentThread() != reader)
		{
			return;
		}
		// Fields are copied into the list's own Feed instead of replacing it, so the feeds vector
		// keeps the same object.
		Feed read = reader.feed;
		feed.title = read.title;
		feed.link = read.link;
		feed.description = read.description;
		feed.language = read.language;
		feed.copyright = read.copyright;
		feed.pubDate = read.pubDate;
		feed.category = read.category;
		feed.items = read.items;
		feed.downloaded = true;
		feed.pager = (feed.description == null) ? null
				: new HtmlPager(feed.description, Constants.titleFont);
		// Ends the loading canvas's thread before the article list is shown.
		loading.stopped = true;
		openFeed();
	}

	/**
	 * Called by the reader thread when the fetch fails; a cancelled fetch is ignored.
	 */
	public void showError(String msg)
	{
		if (Thread.currentThread() != reader)
		{
			return;
		}
		loading.stopped = true;
		Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
		// The alert stays until dismissed; feedList follows it.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, feedList);
	}

	public void cancelFetch()
	{
		// Only the reference is dropped; the thread runs on, and its result is ignored by the
		// check in finishFetch and showError.
		reader = null;
		backToFeeds();
	}

	public void backToFeeds()
	{
		showScreen(feedList);
	}

	public void showFeedView()
	{
		showScreen(articleList);
	}

	public void openItem()
	{
		// An empty feed has no item to open.
		if (feed.items.size() == 0)
		{
			return;
		}
		FeedItem item = (FeedItem) feed.items.elementAt(articleList.getSelectedIndex());
		// An item may have a description and no title.
		item.pager = new HtmlPager((item.title == null) ? "" : item.title, Constants.headerFont);
		// content stays null for an item without a description.
		item.content = (item.description == null) ? null
				: new HtmlPager(item.description, Constants.smallFont);
		itemView = new ItemListCanvas(this, item);
		showItemView();
	}

	public void showItemView()
	{
		showScreen(itemView);
	}
}
