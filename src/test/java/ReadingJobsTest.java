/*
 * Opens a served feed, then drives the article list and item screens: moving the selection, the
 * Options entries, the info screens, refresh, paging a long body, headings scrolled by WaitTask
 * timers, and wrapping text to the screen width. FEED's three items serve those cases: a short one
 * with a link and a publishing date, one with a long title and a very long body, and one with only
 * a description.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 9 and 10: the article list and reading an item.
 */
public class ReadingJobsTest
{
	static final String LONG = "This text is long enough to take many lines on the small phone "
			+ "screen, so that it has to scroll or page when it is shown to the user.";

	/**
	 * The channel description is long as well, so the list's heading has enough text to scroll.
	 */
	static final String FEED = "<rss version=\"2.0\"><channel><title>Reading</title>"
			+ "<description>" + LONG + "</description>"
			+ "<item><title>First</title><link>http://127.0.0.1/1</link>"
			+ "<description>Short body</description><pubDate>Sun, 06 Dec 2026</pubDate></item>"
			+ "<item><title>" + LONG + "</title><description>" + LONG + LONG + LONG + LONG
			+ LONG + LONG + LONG + LONG + "</description></item>"
			+ "<item><description>Only a description</description></item>"
			+ "</channel></rss>";

	@Test
	public void articleListMovesOpensRefreshesShowsInfoAndGoesBack() throws Exception
	{
		FetchJobsTest.open(Phone.serve("/reading", 200, FEED));
		ArticleListCanvas list = (ArticleListCanvas) Phone.current();
		// From the first of three items, three DOWNs stop on the last row instead of wrapping, so
		// UP lands on index 1.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, list.getSelectedIndex());

		// Options, Open
		Phone.press(Phone.SOFT1, Phone.SOFT1);
		ItemListCanvas item = Phone.waitFor(ItemListCanvas.class);
		// openItem picks the item at the article list's selected index, so the item screen holds
		// that same FeedItem.
		assertSame(((Feed) Phone.get(list, "feed")).items.elementAt(1), Phone.get(item, "item"));
		Phone.press(Phone.SOFT2);
		// Going back shows the same article list, because showFeedView reuses the canvas already
		// built.
		assertSame(list, Phone.waitFor(ArticleListCanvas.class));

		// Options, View info; OK comes back to this list
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		Phone.waitFor(ArticleDetailCanvas.class);
		assertTrue(Phone.text().startsWith("Title:\nReading :: "));
		// FIRE works as OK on the info screen and returns to the list it came from.
		Phone.press(Phone.FIRE);
		assertSame(list, Phone.waitFor(ArticleListCanvas.class));

		// Options, Refresh fetches again
		Object reader = Phone.get(Phone.midlet, "reader");
		// Options and its second entry, Refresh: startFetch makes a new reader, and openFeed then
		// builds a new article list for the feed.
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
		assertNotSame(list, Phone.waitFor(ArticleListCanvas.class));
		assertNotSame(reader, Phone.get(Phone.midlet, "reader"));

		// Options, Back; the right soft key goes back too
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		// Options and its fourth entry, Back, return to the feed list.
		Phone.waitFor(FeedListCanvas.class);
		// The feed is already downloaded, so FIRE reopens its list without a fetch.
		Phone.press(Phone.FIRE);
		Phone.waitFor(ArticleListCanvas.class);
		Phone.press(Phone.SOFT2);
		Phone.waitFor(FeedListCanvas.class);
	}

	@Test
	public void longHeadingsScrollOnTheirTimer() throws Exception
	{
		FetchJobsTest.open(Phone.serve("/scroll", 200, FEED));
		ArticleListCanvas list = (ArticleListCanvas) Phone.current();
		// Set for FEED, whose long text does not fit on the screen.
		assertTrue((Boolean) Phone.get(list, "scrollable"));
		Phone.press(Phone.DOWN, Phone.FIRE);
		ItemListCanvas item = Phone.waitFor(ItemListCanvas.class);
		assertTrue((Boolean) Phone.get(item, "scrolling"));
		// Three seconds is many 50 ms steps of WaitTask, enough for both headings to move.
		Thread.sleep(3000);
		assertTrue((Integer) Phone.get(list, "scrollPos") > 0);
		assertTrue((Integer) Phone.get(item, "scrollPos") > 0);
	}

	@Test
	public void theHeadingAtTheEndOfItsScrollStartsOverAtItsFirstLine() throws Exception
	{
		FetchJobsTest.open(Phone.serve("/wrap", 200, FEED));
		ArticleListCanvas list = (ArticleListCanvas) Phone.current();
		// The first two drawn lines before any tick of the timer.
		String[] start = Phone.text().split("\n");
		// the timer's ticks up to the end of the scroll, before its own first tick
		for (int i = (Integer) Phone.get(list, "scrollLimit"); i > 0; i--)
		{
			// Calls pending on the test thread scrollLimit times, the same steps the timer takes
			// through one whole scroll.
			list.pending();
		}
		String[] end = Phone.text().split("\n");
		// At the end of a scroll the heading starts again at its first line rather than staying on
		// its last.
		assertEquals(start[0] + "\n" + start[1], end[0] + "\n" + end[1]);
	}

	@Test
	public void itemShowsTitleAndBodyItsInfoAndGoesBack() throws Exception
	{
		FetchJobsTest.open(Phone.serve("/item", 200, FEED));
		ArticleListCanvas list = (ArticleListCanvas) Phone.current();
		Phone.press(Phone.FIRE);
		ItemListCanvas item = Phone.waitFor(ItemListCanvas.class);
		String text = Phone.text();
		// The item screen draws the title first and then the body.
		assertTrue(text, text.startsWith("First\nShort body\n"));

		// RIGHT shows Item info, whose OK comes back to the item
		Phone.press(Phone.RIGHT);
		Phone.waitFor(ArticleDetailCanvas.class);
		text = Phone.text();
		// RIGHT shows the first item's link followed by its publishing date.
		assertTrue(text, text.startsWith("Link:\nhttp://127.0.0.1/1\nPublishing date:\nSun, 06 Dec 2026\n"));
		Phone.press(Phone.SOFT2);
		// Leaving the info screen shows the same item canvas again, not a new one.
		assertSame(item, Phone.waitFor(ItemListCanvas.class));
		// Options, Item info
		Phone.press(Phone.SOFT1, Phone.SOFT1);
		Phone.waitFor(ArticleDetailCanvas.class);
		Phone.press(Phone.FIRE);
		assertSame(item, Phone.waitFor(ItemListCanvas.class));
		// Options, Back
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
		assertSame(list, Phone.waitFor(ArticleListCanvas.class));

		// the long body pages with DOWN, # and *
		Phone.press(Phone.DOWN, Phone.FIRE);
		item = Phone.waitFor(ItemListCanvas.class);
		// Paints the item once before it is paged, so that its lines are laid out for this screen.
		Phone.text();
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get(item, "firstVisible"));
		Phone.press('#');
		assertEquals(11, Phone.get(item, "firstVisible"));
		Phone.press('*');
		assertEquals(1, Phone.get(item, "firstVisible"));
		Phone.press(Phone.LEFT);
		assertSame(list, Phone.waitFor(ArticleListCanvas.class));

		// an item with a description and no title opens too
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor(ItemListCanvas.class);
		// openItem gives a missing title an empty pager, so the body still shows.
		assertTrue(Phone.text().contains("Only a description\n"));
	}

	@Test
	public void textWithManyShortLinesOpensWhole() throws Exception
	{
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 40; i++)
		{
			// Each line is followed by two escaped br tags, which must decode into line breaks.
			lines.append("line ").append(i).append("&lt;br&gt;&lt;br&gt;");
		}
		Feed feed = FetchJobsTest.open(Phone.serve("/lines", 200, "<rss version=\"2.0\"><channel>"
				+ "<title>Lines</title><description>" + lines + "</description><item><title>Many"
				+ "</title><description>" + lines + "</description></item></channel></rss>"));
		// Each br becomes one newline, so the text ends with two after the last line and none of
		// the 40 lines is dropped.
		assertTrue(new String(feed.pager.text).endsWith("line 40\n\n"));
		assertTrue(Phone.text().startsWith("line 1\n"));
		Phone.press(Phone.FIRE);
		ItemListCanvas item = Phone.waitFor(ItemListCanvas.class);
		assertTrue(new String(((FeedItem) Phone.get(item, "item")).content.text).endsWith("line 40\n\n"));
		assertTrue(Phone.text().startsWith("Many\nline 1\n"));
	}

	@Test
	public void aWordWiderThanTheScreenWrapsInOrderWithinTheLine() throws Exception
	{
		// A url with no spaces, longer than one screen line.
		String url = "http://127.0.0.1/a/path/much/too/long/to/fit/on/one/line/of/the/phone/index.html";
		FetchJobsTest.open(Phone.serve("/wide", 200, "<rss version=\"2.0\"><channel><title>Wide</title>"
				+ "<item><title>Url</title><description>See " + url + " now</description></item>"
				+ "</channel></rss>"));
		Phone.press(Phone.FIRE);
		Phone.waitFor(ItemListCanvas.class);
		String[] lines = Phone.text().split("\n");
		StringBuilder body = new StringBuilder();
		// The first drawn line is the title; the body runs up to the Options soft-key label.
		for (int i = 1; !lines[i].equals("Options"); i++)
		{
			// Each piece must fit within the screen width less a three-pixel margin.
			assertTrue(lines[i], Constants.smallFont.stringWidth(lines[i]) <= Constants.screenWidth - 3);
			body.append(lines[i]);
		}
		// Joined with nothing between them, the pieces give back the text in order, with its
		// spaces kept.
		assertEquals("See " + url + " now", body.toString());
	}

	@Test
	public void anEmptyFeedStaysOnItsList() throws Exception
	{
		FetchJobsTest.open(Phone.serve("/empty", 200,
				"<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>"));
		// With no items, FIRE and RIGHT both leave the empty list in place; openItem returns when
		// the item vector is empty.
		Phone.press(Phone.FIRE, Phone.RIGHT);
		assertTrue(Phone.current() instanceof ArticleListCanvas);
	}
}
