/*
 * Checks the fetch path: opening a feed starts an RssReader thread against a local HttpServer from
 * Phone.serve, finishFetch copies what it read into the list's Feed and opens the article list,
 * and showError or cancelFetch lead back to the feed list. The tests cover RSS 2.0, RSS 1.0 items
 * outside the channel, Atom entries, a feed read from the jar, error messages, an encoding the
 * phone lacks, and a cancel that races a delayed answer. Every served path is distinct, since the
 * shared server keeps each context it was given and HttpServer refuses a path registered twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * Jobs 6-8: open a feed, which fetches and parses it; fetch errors; cancel a fetch.
 */
public class FetchJobsTest
{
	/**
	 * Holds each channel field, an image block whose own title must not replace the channel title,
	 * one full item with markup inside CDATA, and one item with only a title and description.
	 */
	static final String RSS2 = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
			+ "<title>Rss two</title><link>http://127.0.0.1/site</link>"
			+ "<description>All about &lt;b&gt;two&lt;/b&gt;</description>"
			+ "<language>en</language><copyright>Nobody</copyright>"
			+ "<pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate><category>Tests</category>"
			+ "<image><url>http://127.0.0.1/logo.png</url><title>x</title></image>"
			+ "<item><title>First</title><link>http://127.0.0.1/1</link>"
			+ "<description><![CDATA[One <b>bold</b> text]]></description>"
			+ "<author>ann</author><category>c1</category><comments>http://127.0.0.1/c</comments>"
			+ "<pubDate>Sun, 06 Dec 2026</pubDate><source>src</source></item>"
			+ "<item><title>Second</title><description>Two</description></item>"
			+ "</channel></rss>";

	/** Opens the only feed, at url, and waits for its article list. */
	static Feed open(String url) throws Exception
	{
		// One stored feed means the selection starts on it, and FIRE opens it.
		Phone.start("Feed", url);
		Phone.press(Phone.FIRE);
		// The feed field of the article list is the Feed that finishFetch filled and openFeed
		// handed to the canvas.
		return (Feed) Phone.get(Phone.waitFor(ArticleListCanvas.class), "feed");
	}

	static String titles(Feed feed)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : feed.items)
		{
			FeedItem item = (FeedItem) o;
			// A missing description is appended as the text null, which the blank-channel test
			// relies on.
			sb.append(item.title).append(": ").append(item.description).append('\n');
		}
		return sb.toString();
	}

	/** Opens the only feed, at url, and returns the error it shows, back on the list. */
	static String error(String url) throws Exception
	{
		Phone.start("Feed", url);
		Phone.press(Phone.FIRE);
		// showError shows the alert with no timeout over the feed list, so OK dismisses it and the
		// list comes back.
		Alert alert = Phone.waitFor(Alert.class);
		Phone.command("OK");
		Phone.waitFor(FeedListCanvas.class);
		// An error must also stop the loading screen's animation, as showError sets its stopped
		// flag.
		assertTrue(((FeedLoadingCanvas) Phone.get(Phone.midlet, "loading")).stopped);
		return alert.getString();
	}

	@Test
	public void openFetchesRss2IntoTheListsFeedThenOpensStraightAway() throws Exception
	{
		Feed feed = open(Phone.serve("/rss2", 200, RSS2));
		// finishFetch copies the fields into the Feed already in the list rather than putting the
		// reader's Feed in its place, so both are the same object.
		assertSame(((Vector) Phone.get(Phone.midlet, "feeds")).elementAt(0), feed);
		assertTrue(feed.downloaded);
		// Only the start of the title is checked; the reader adds more after the channel title.
		assertTrue(feed.title.startsWith("Rss two :: "));
		assertEquals("http://127.0.0.1/site", feed.link);
		// The escaped markup is decoded and its tags are removed, leaving the plain words.
		assertEquals("All about two", feed.description);
		assertEquals("en|Nobody|Mon, 07 Dec 2026 10:00:00 GMT|Tests", feed.language + "|"
				+ feed.copyright + "|" + feed.pubDate + "|" + feed.category);
		assertEquals("All about two", new String(feed.pager.text));
		// Tags inside CDATA are removed too, and items keep the order of the document.
		assertEquals("First: One bold text\nSecond: Two\n", titles(feed));
		FeedItem first = (FeedItem) feed.items.elementAt(0);
		assertEquals("ann|c1|http://127.0.0.1/c|Sun, 06 Dec 2026|src", first.author + "|"
				+ first.category + "|" + first.comments + "|" + first.pubDate + "|" + first.source);
		assertTrue(((FeedLoadingCanvas) Phone.get(Phone.midlet, "loading")).stopped);
		String text = Phone.text();
		assertTrue(text, text.contains("First\nOne bold text\nSecond\nTwo\n"));

		// back on the list the feed is marked downloaded, and opens without a fetch
		Phone.press(Phone.LEFT);
		Phone.waitFor(FeedListCanvas.class);
		// Kept to prove that opening again starts no new fetch.
		Object reader = Phone.get(Phone.midlet, "reader");
		Phone.press(Phone.RIGHT);
		Phone.waitFor(ArticleListCanvas.class);
		// The feed is marked downloaded, so openFeed builds the article list at once and
		// startFetch leaves reader as it was.
		assertSame(reader, Phone.get(Phone.midlet, "reader"));

		// and View info shows what the fetch read
		Phone.press(Phone.LEFT);
		Phone.waitFor(FeedListCanvas.class);
		// Options and its fifth entry, View info, now showing the fields the fetch read.
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		Phone.waitFor(ArticleDetailCanvas.class);
		text = Phone.text();
		assertTrue(text, text.startsWith("Title:\nRss two :: "));
		assertTrue(text, text.contains("Link:\nhttp://127.0.0.1/site\nDescription:\nAll about two\n"));
	}

	@Test
	public void rss1ItemsBesideTheChannelAreRead() throws Exception
	{
		// In RSS 1.0 the items are siblings of the channel under the RDF root, not inside it, and
		// must still be collected.
		Feed feed = open(Phone.serve("/rss1", 200, "<?xml version=\"1.0\"?>"
				+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns=\"http://purl.org/rss/1.0/\">"
				+ "<channel><title>Rss one</title><link>http://127.0.0.1/one</link>"
				+ "<description>First version</description></channel>"
				+ "<item><title>A</title><description>Alpha &amp; more</description></item>"
				+ "<item><title>B</title><description>Beta</description></item></rdf:RDF>"));
		assertEquals("First version", feed.description);
		assertEquals("A: Alpha & more\nB: Beta\n", titles(feed));
	}

	@Test
	public void atomEntriesAreReadWholeAndTheReaderEnds() throws Exception
	{
		// Covers a summary without a type, a text summary whose decoded less-than sign must stay,
		// html content whose tags are removed, a category with a term and a label, and an author
		// name nested one level down.
		Feed feed = open(Phone.serve("/atom", 200, "<?xml version=\"1.0\"?>"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom</title>"
				+ "<link href=\"http://127.0.0.1/atom\"/><id>x</id>"
				+ "<entry><title>Untyped</title><category term=\"news\"/>"
				+ "<summary>Plain &amp; simple</summary></entry>"
				+ "<entry><title>Text</title><category term=\"a\">label</category>"
				+ "<author><name>Bea</name></author>"
				+ "<summary type=\"text\">Fish &amp; chips &lt;3</summary></entry>"
				+ "<entry><title>Html</title><link href=\"http://127.0.0.1/h\"/>"
				+ "<content type=\"html\">Lead &lt;b&gt;bold&lt;/b&gt; tail</content></entry>"
				+ "</feed>"));
		assertTrue(feed.title.startsWith("Atom :: "));
		assertEquals("Untyped: Plain & simple\nText: Fish & chips <3\nHtml: Lead bold tail\n",
				titles(feed));
		assertEquals("Bea", ((FeedItem) feed.items.elementAt(1)).author);
		// Atom links carry their target in the href attribute, not in element text.
		assertEquals("http://127.0.0.1/h", ((FeedItem) feed.items.elementAt(2)).link);
		Thread reader = (Thread) Phone.get(Phone.midlet, "reader");
		// The reader thread must end once the whole feed is read; join waits at most two seconds.
		reader.join(2000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void anEmptyChannelDescriptionOrCopyrightIsLeftOut() throws Exception
	{
		Feed feed = open(Phone.serve("/blank", 200, "<rss version=\"2.0\"><channel><title>Blank</title>"
				+ "<description></description><copyright/><item><title>Only</title></item>"
				+ "</channel></rss>"));
		assertNull(feed.description);
		assertNull(feed.copyright);
		// With no description, finishFetch builds no pager.
		assertNull(feed.pager);
		assertEquals("Only: null\n", titles(feed));
	}

	@Test
	public void aFeedThatIsNotHttpIsReadFromTheJar() throws Exception
	{
		// A url that is not http is read as a resource packed with the application.
		Feed feed = open("/feeds/local.xml");
		assertEquals("Read from the jar.", feed.description);
		assertEquals("Packed item: Shipped inside.\n", titles(feed));
	}

	@Test
	public void fetchErrorsAreShownThenTheList() throws Exception
	{
		// The message carries both the status code and its reason phrase.
		assertEquals("HTTP response code: 404 Not Found", error(Phone.serve("/missing", 404, "")));
		// Nothing listens on port 1 here, so the connection itself fails and the stream message is
		// shown instead of an HTTP code.
		assertEquals("Could not open the feed stream!", error("http://127.0.0.1:1/closed"));
		assertTrue(error(Phone.serve("/page", 200,
				"<html><head><title>Page</title></head><body><p>No feed</p></body></html>"))
				.startsWith("Invalid feed!"));
		// An rss root followed straight by an item fails with its own message instead of the
		// general one.
		assertEquals("Invalid format! Tag after <rss> is not <channel>!", error(Phone.serve(
				"/nochannel", 200, "<rss version=\"2.0\"><item><title>x</title></item></rss>")));
		// a feed cut off inside an item, inside an element nested in an item, or inside an author
		for (String cut : new String[] { "<rss version=\"2.0\"><channel><item><title>x</title>",
				"<rss version=\"2.0\"><channel><item><group><content>x",
				"<feed><entry><author><name>A</name>" })
		{
			// The length of each cut text keeps the three paths distinct on the shared server.
			assertTrue(error(Phone.serve("/cut" + cut.length(), 200, cut)).startsWith("Invalid feed!"));
		}
		// A failed fetch never sets downloaded, so the next open fetches again.
		assertFalse(((Feed) ((Vector) Phone.get(Phone.midlet, "feeds")).elementAt(0)).downloaded);
	}

	@Test
	public void aFeedInAnEncodingThePhoneLacksIsReadAsLatin1() throws Exception
	{
		// An encoding name the phone cannot decode must not stop the read; the ASCII body reads
		// the same in Latin-1.
		Feed feed = open(Phone.serve("/charset", 200, "<?xml version=\"1.0\" encoding=\"x-none\"?>"
				+ "<rss version=\"2.0\"><channel><title>Odd</title><item><title>Read</title>"
				+ "<description>Plain body</description></item></channel></rss>"));
		assertEquals("Read: Plain body\n", titles(feed));
	}

	@Test
	public void cancelReturnsToTheListAndTheLateResultStaysOff() throws Exception
	{
		// Holds the server's answer until the test releases it, so the fetch is still running when
		// cancel is pressed.
		CountDownLatch release = new CountDownLatch(1);
		Phone.start("Slow", Phone.serve("/slow", 200, RSS2, release));
		Phone.press(Phone.FIRE);
		FeedLoadingCanvas loading = Phone.waitFor(FeedLoadingCanvas.class);
		// SOFT2 on the loading screen cancels: cancelFetch clears reader and shows the feed list.
		Phone.press(Phone.SOFT2);
		Phone.waitFor(FeedListCanvas.class);
		assertTrue(loading.stopped);
		assertNull(Phone.get(Phone.midlet, "reader"));

		// The reader thread now gets its answer and reaches finishFetch, which returns because the
		// current thread is no longer the reader field, now null.
		release.countDown();
		// Gives the late result time to arrive before checking that it changed nothing.
		Thread.sleep(1000);
		assertTrue(Phone.current() instanceof FeedListCanvas);
		Feed feed = (Feed) ((Vector) Phone.get(Phone.midlet, "feeds")).elementAt(0);
		assertFalse(feed.downloaded);
		// The stored url must survive the late result.
		assertNotNull(feed.url);
	}
}
