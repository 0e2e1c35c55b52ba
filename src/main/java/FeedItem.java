/**
 * One item or entry of a feed, as RssReader reads it.
 */
public final class FeedItem
{
	/**
	 * Any of these stays null when the item lacks that element; openItem then pages an empty
	 * title.
	 */
	public String title;
	public String link;
	public String description;
	public String author;
	public String category;
	public String comments;
	public String enclosure;
	public String pubDate;
	public String source;

	/** The title paged in Constants.headerFont, built when the item is opened. */
	public HtmlPager pager;
	/** The description paged in Constants.smallFont, built when the item is opened. */
	public HtmlPager content;
}
