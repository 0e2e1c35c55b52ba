import java.util.Vector;

/**
 * One feed of the list: the name and url that FeedStore keeps, and what the last fetch read.
 */
public final class Feed
{
	/**
	 * name and url are what the list holds; the fields below are copied in by
	 * GatacaMain.finishFetch and stay null until a fetch.
	 */
	public String name;
	public String url;

	public String title;
	public String link;
	public String description;
	public String language;
	public String copyright;
	public String pubDate;
	public String category;
	/** FeedItem elements, in the order of the document. */
	public Vector items;

	/** Set by RssReader once the whole document has been read. */
	public boolean ready;
	/** Set once a fetch has filled this feed; the list then shows the download icon. */
	public boolean downloaded;
	/** The description paged in Constants.titleFont, or null when there is none. */
	public HtmlPager pager;
}
