/*
 * Fetches an RSS 2.0, RDF-based RSS 1.0 or Atom document, over HTTP or from a JAR resource, on its
 * own thread and builds a Feed of FeedItem entries with a kXML pull parser. run calls load, which
 * opens the stream, sets the parser input, finds the root element and hands the parser to one of
 * three reader methods. The readers walk the document with skipToTag, readTextElement and
 * skipElement, and per-item methods append FeedItems to feed.items. Results go to milk2005:
 * showError on failure, finishFetch after feed.ready is set. All helpers move the one shared
 * parser cursor, so each must leave it where the next expects, and setUrl has to be called before
 * the thread starts.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RssReader extends Thread
{
	/**
	 * Location that run passes to load; if setUrl was not called first, load sees null and ends at
	 * once.
	 */
	String url;
	/**
	 * Receives each outcome: showError for failures and finishFetch once the feed is ready.
	 */
	GatacaMain milk2005;
	/**
	 * Set by load on each of its returns; volatile so the write is seen by run's wait loop and by
	 * any other thread polling it.
	 */
	public volatile boolean finished;
	/**
	 * Created anew by load and passed to every reading helper.
	 */
	org.kxml2.io.KXmlParser parser;
	/**
	 * Root kind found by load; load sets one of them before choosing the reader method.
	 */
	boolean isRss, isFeed, isEntry, isRdf;
	/**
	 * Two-slot holder that getTextCharacters fills with the start offset and length of the current
	 * text; read with charBuf by HtmlPager.plainTextRegion.
	 */
	private int[] textRange;
	/**
	 * Array returned by the last getTextCharacters call; only the region described by textRange is
	 * meaningful.
	 */
	private char[] charBuf;
	/**
	 * Built by load once input is set; the readers fill its fields and items and set ready just
	 * before finishFetch.
	 */
	public Feed feed;
	// what load opened; run closes both once load has ended
	private InputStream in;
	private HttpConnection hc;

    private String title ;
    private String link;
    private String description ;
    private String language ;
    private String copyright ;
    private String pubDate ;
    private String category ;
    private String generator ;
    private String ttl;
    /**
     * Built once in the constructor and appended to the feed title by every reader.
     */
    private String dateStamp;
    /**
     * Name of the tag the parser last stopped on, shared by load and the reader loops.
     */
    private String tagName;

    /**
     * Loop flag of the channel and item loops, cleared when the closing tag of the current
     * container is reached.
     */
    private boolean keepReading ;

	/**
	 * Builds a suffix from the device clock: weekday name, month name, day with an English ordinal
	 * ending, and year.
	 */
	private static String buildDateStamp() {
		Calendar cal = Calendar.getInstance();
		String weekday = Constants.dayName(cal.get(Calendar.DAY_OF_WEEK));

		// Make suffix:
		int d = cal.get(Calendar.DATE);
		String suff = null;
		// A one-digit day is its own last digit; otherwise the remainder by ten is used, e.g. 23
		// gives 3.
		int lastDigit = d < 10?d:d%10;
		// Days 10 to 20 always take th, so 11, 12 and 13 avoid st, nd and rd; other days follow
		// the last digit, e.g. 1 gives 1st, 22 gives 22nd, 30 gives 30th.
		if(d>20|d<10) {
		if(lastDigit==1) suff = d+"st";
		else if(lastDigit==2) suff = d+"nd";
		else if(lastDigit==3) suff = d+"rd";
		else suff = d+"th";
		} else suff = d+"th";

		// Calendar.MONTH is zero-based and is passed to Constants.monthName as it is.
		String month = Constants.monthName(cal.get(Calendar.MONTH));
		int year = cal.get(Calendar.YEAR);
		// The leading separator lets the result be appended straight to a feed title.
		return " :: "+weekday+", "+month+" "+suff+" "+year;
	}

	/**
	 * Only prepares state; nothing is fetched until setUrl has been called and the thread started.
	 */
	public RssReader(GatacaMain milk2005) {
		this.url = null;
        finished = false;
        isRss = false;
        isFeed = false;
        isEntry = false;
        isRdf = false;
        
        textRange = new int[2];
        title = "";
        link = "";
        description = "";
        language = "";
        copyright = "";
        pubDate = "";
        category = "";
        generator = "";
        ttl = "";
		// The date is taken when the reader is constructed, not when the feed is fetched.
		this.dateStamp = buildDateStamp();

        keepReading = true;


		this.milk2005 = milk2005;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Advances past text, comments and other tokens to the next start or end tag and returns its
	 * type; at end of document, where the parser's next() keeps returning END_DOCUMENT, it throws.
	 */
	private static int skipToTag(final org.kxml2.io.KXmlParser parser) throws Exception {
        int type;

        do {
            type = parser.next();
            if(type == org.kxml2.io.KXmlParser.END_DOCUMENT) throw new Exception("Unexpected end of document!");
        } while (type != org.kxml2.io.KXmlParser.START_TAG & type != org.kxml2.io.KXmlParser.END_TAG);

        return type;
    }

	/** Load the feed from an HTTP URL or a JAR resource and parse it.
     *  @param url0 feed location
     */
    private void load(final String url0) {
		int response;
		long len;
		// A missing url ends the load without a message; run then finds finished already set.
		if(url0==null) {
			finished = true;
			return;
		}

		//Open HTTP input stream when url starts with "http".
		//Otherwise use file from the JAR file.
		if(url0.startsWith("http")) {
			// Opens read-only with timeout exceptions requested; a failure while connecting or
			// opening the stream lands in the catch below.
			try {
				//Load XML:
				hc = (HttpConnection)Connector.open(url0, Connector.READ, true);
				// Only 200 continues; any other code, e.g. 404, is shown with the server's message
				// and the load ends.
				if((response = hc.getResponseCode())!=HttpConnection.HTTP_OK) {
					milk2005.showError("HTTP response code: "+response+" "+hc.getResponseMessage());
					finished = true;
					return;
				}
				in = hc.openInputStream();
				// getLength gives -1 when the server sends no length; the value is only logged.
				len = hc.getLength();
				System.out.println("Content length: "+len);
			} catch(Exception e) {
				//Show error message
				milk2005.showError("Could not open the feed stream!");
				finished = true;
				return;
			}
		} else {
			//Use from JAR file:
			try {
				in = milk2005.getClass().getResourceAsStream(url0);
			} catch(Exception e) {
				System.out.println("RSSReader: "+e.toString());
				//Show error message
				milk2005.showError("Could not open the feed stream!");
				finished = true;
				return;
			}
		}
		//Parse XML:
		parser = new org.kxml2.io.KXmlParser();
		try {
			// A null encoding lets the parser take the encoding from the XML declaration or byte
			// order mark.
			parser.setInput(in, null);
		} catch(IllegalArgumentException e) {
			//No stream, e.g. a resource missing from the JAR file:
            System.out.println("IllegalArgumentException");
            milk2005.showError("Could not open the feed stream!");
            finished = true;
            return;
		} catch(Exception e) {
                    //Getting here may mean that they're trying to use an unsupported encoding.
                    //Maybe it's UTF-8, then try iso-8859-1 encoding:
                    String s = e.toString();
                    // The exception text is searched for the phrase not found to extract the name
                    // of the encoding that failed; the name is only logged.
                    System.out.println("3, s:"+s);
                    int ix = s.indexOf("not found");
                    StringBuffer encBuf = new StringBuffer();
                    char c;
                    // Walks backwards from two characters before "not found" until a space or the
                    // start, collecting the encoding name reversed; a message without "not found"
                    // gives no name.
                    for(int i=(ix-2);i>=0&&(c=s.charAt(i))!=' ';i--) if(c!=' ') encBuf.append(c);
                    // Reverses the collected characters in place by swapping from both ends, e.g.
                    // cba becomes abc.
                    int encLen = encBuf.length();
                    for(int i=0;i<(encLen/2);i++) {
                        char c1 = encBuf.charAt(i);
                        encBuf.setCharAt(i, encBuf.charAt(encLen-1-i));
                        encBuf.setCharAt(encLen-1-i, c1);
                    }
                    System.out.println("Unsupported encoding: "+encBuf.toString());
                    //Trying iso-8859-1
                    try {
                        // The retry gives the same stream an explicit encoding; if that also fails
                        // the load ends with an encoding error.
                        parser.setInput(in, "iso-8859-1");
                    } catch(org.xmlpull.v1.XmlPullParserException e2) {
                        milk2005.showError("Encoding not supported!");
                        finished = true;
                        return;
                    }

                }

		// Created only once the parser has input, so every earlier failure returns before a feed
		// exists.
		feed = new Feed();
		feed.items = new Vector<FeedItem>(16);
        try {
            // The first tag reached is the root, since skipToTag passes over the XML declaration,
            // comments and whitespace.
            skipToTag(parser);
        } catch(Exception e) {
            //Invalid feed
            System.out.println(e.toString());
            milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
            finished = true;
            return;
        }
        tagName = parser.getName();
        // Prefixed Atom names are accepted for the root, and a root that is a single entry is read
        // as an Atom feed as well.
        if(tagName.equals("rss")) {
            isRss = true;
        } else if(tagName.equals("feed")|tagName.equals("atom:feed")) {
            isFeed = true;
        } else if(tagName.equals("entry")|tagName.equals("atom:entry")) {
            isEntry = true;
        } else if(tagName.equals("rdf:RDF")) {
            isRdf = true;
        } else {
            //Search for any root XML element:
            boolean found = false;
            // Scans further tags until a known root appears; an unrecognised document ends when
            // skipToTag throws at its end.
            while(!found) {
                try {
                    skipToTag(parser);
                } catch(Exception e) {
                    //Invalid feed
                    System.out.println(e.toString());
                    milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
                    finished = true;
                    return;
                }
                // This fallback matches only the unprefixed feed and entry names, unlike the root
                // check above.
                tagName = parser.getName();
                if(tagName.equals("rdf:RDF")) {
                    found = true; isRdf = true;
                } else if(tagName.equals("rss")) {
                    found = true; isRss = true;
                } else if(tagName.equals("feed")) {
                    found = true; isFeed = true;
                } else if(tagName.equals("entry")) {
                    found = true; isEntry = true;
                }
            }
        }
        // Each reader reports its own outcome through milk2005; finished is set here once it
        // returns, whether it succeeded or not.
        if(isRss) {
            readRss2Feed(parser);
        } else if(isFeed|isEntry) {
            readAtomFeed(parser);
        } else if(isRdf) {
            readRss1Feed(parser);
        }
        finished = true;
	}

	/**
	 * Reads Atom feed-level elements until the feed end tag, handing each entry to readAtomEntry
	 * and skipping unknown elements with all their children.
	 */
	private void readAtomFeed(org.kxml2.io.KXmlParser parser) {
        keepReading = true;
        while(keepReading) {
            try {
                skipToTag(parser);
                tagName = parser.getName();
                // The name alone stops the loop; load already consumed the feed start tag, so the
                // next feed tag seen is its end tag.
                if(tagName.equals("feed")) {
                    keepReading = false;
                } else if(tagName.equals("title")) {
						// Entry titles are read inside readAtomEntry, so only the feed's own title
						// reaches this branch and gets the date suffix.
						title = readTextElement(parser, 0);
						feed.title = HtmlPager.plainText(title+dateStamp, true);
				} else if(tagName.equals("link")) {
						// readTextElement returns null when the element holds no text, as with an
						// empty link element carrying only an href.
						link = readTextElement(parser, 1);
						feed.link = link;
				} else if(tagName.equals("language")) {
						language = readTextElement(parser, 4);
						feed.language = language;
                } else if(tagName.equals("pubDate")) {
						pubDate = readTextElement(parser, 5);
						feed.pubDate = pubDate;
                } else if(tagName.equals("category")) {
						category = readTextElement(parser, 6);
						feed.category = category;
                } else if(tagName.equals("generator")) {
						generator = readTextElement(parser, 7);
                } else if(tagName.equals("entry")) {
						readAtomEntry(parser);
                } else {
                    // Unknown elements are skipped whole so their children are not mistaken for
                    // feed fields.
                    skipElement(parser);
                }
            } catch(Exception e) {
                //XML is not valid
                System.out.println(e.toString());
                // A parse error is reported and the method returns without setting ready or
                // calling finishFetch; load then sets finished.
                milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
                return;
            }
        }
        System.gc();
		// ready is set before finishFetch so the callback sees a complete feed.
		feed.ready = true;
		//Notify the main class:
		milk2005.finishFetch();
	}

	/**
	 * Reads an RDF-based feed: the channel fields first, then the item elements that follow the
	 * channel as its siblings, up to the rdf:RDF end tag.
	 */
	private void readRss1Feed(org.kxml2.io.KXmlParser parser) {
		//Loop to find first channel tag:
        do {
			try {
				// Tags before the first channel are passed over one at a time, not as whole
				// elements.
				skipToTag(parser);
			} catch(Exception e) {
				//XML is not valid
                System.out.println(e.toString());
                milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
                return;
            }
            tagName = parser.getName();
        } while(!tagName.equals("channel"));
		//Next tag must be inside channel...
        keepReading = true;
        while(keepReading) {
            try {
                skipToTag(parser);
                tagName = parser.getName();
                // The loop above consumed the channel start tag, so this name marks the channel
                // end.
                if(tagName.equals("channel")) {
                    keepReading = false;
                } else if(tagName.equals("title")) {
						title = readTextElement(parser, 0);
						feed.title = HtmlPager.plainText(title+dateStamp, true);
				} else if(tagName.equals("link")) {
						link = readTextElement(parser, 1);
						feed.link = link;
				} else if(tagName.equals("description")) {
						description = readTextElement(parser, 2);
						feed.description = HtmlPager.plainText(description, false);
                } else {
                    skipElement(parser);
                }
            } catch(Exception e) {
                //XML is not valid
                System.out.println(e.toString());
                milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
                return;
            }
        }
        //Must be some rss:items...
        keepReading = true;
        while(keepReading) {
            try {
                skipToTag(parser);
                tagName = parser.getName();
                // Only the root end tag ends the item scan; other elements are skipped with their
                // children.
                if(tagName.equals("rdf:RDF")) {
                    keepReading = false;
                } else if(tagName.equals("item")) {
                        readRssItem(parser);
                } else {
                    skipElement(parser);
                }
            } catch(Exception e) {
                //XML is not valid
                System.out.println(e.toString());
                milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
                return;
            }
        }
        System.gc();
		feed.ready = true;
		//Notify the main class:
		milk2005.finishFetch();
	}

	/**
	 * Reads an RSS 2.0 channel: requires channel directly after rss, then reads channel fields,
	 * the image and each item until the channel end tag.
	 */
	private void readRss2Feed(org.kxml2.io.KXmlParser parser) {

		//Next tag must be <channel>:
		try {
			skipToTag(parser);
		} catch(Exception e) {
			//XML is not valid
            System.out.println(e.toString());
            milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
            return;
        }
        tagName = parser.getName();
        // Any other tag after rss ends reading with a format error, and the feed stays not ready.
        if(!tagName.equals("channel")) {
			//XML is not valid: there is no channel tag
			milk2005.showError("Invalid format! Tag after <rss> is not <channel>!");
			return;
		}
        keepReading = true;
        while(keepReading) {
            try {
                skipToTag(parser);
                tagName = parser.getName();
                if(tagName.equals("channel")) {
                    keepReading = false;
                } else if(tagName.equals("title")) {
						title = readTextElement(parser, 0);
						feed.title = HtmlPager.plainText(title+dateStamp, true);
				} else if(tagName.equals("link")) {
						link = readTextElement(parser, 1);
						feed.link = link;
				} else if(tagName.equals("description")) {
						description = readTextElement(parser, 2);
						feed.description = HtmlPager.plainText(description, false);
                } else if(tagName.equals("language")) {
						language = readTextElement(parser, 4);
						feed.language = language;
                } else if(tagName.equals("copyright")) {
						copyright = readTextElement(parser, 3);
						feed.copyright = HtmlPager.plainText(copyright, true);
                } else if(tagName.equals("pubDate")) {
						pubDate = readTextElement(parser, 5);
						feed.pubDate = pubDate;
                } else if(tagName.equals("category")) {
						category = readTextElement(parser, 6);
						feed.category = category;
                } else if(tagName.equals("generator")) {
						generator = readTextElement(parser, 7);
                } else if(tagName.equals("ttl")) {
						ttl = readTextElement(parser, 8);
                } else if(tagName.equals("image")) {
                        // readImage consumes the image element so its title and link are not taken
                        // as the channel's own.
                        readImage(parser);
                } else if(tagName.equals("item")) {
                        // In RSS 2.0 items are children of channel, so they are read inside this
                        // loop.
                        readRssItem(parser);
                } else {
                    // Unknown channel children are logged and skipped with their whole subtree.
                    System.out.println("Skipping unknown channel tag: "+tagName);
                    skipElement(parser);
                }
            } catch(Exception e) {
                //XML is not valid
                System.out.println(e.toString());
                milk2005.showError("Invalid feed! Please make sure that the feed is a valid RSS/Atom XML document!");
                return;
            }
        }
        System.gc();
		feed.ready = true;
		//Notify the main class:
		milk2005.finishFetch();
	}

	/**
	 * Looks up an attribute of the current start tag by exact name with a linear scan; a missing
	 * attribute throws, so callers catch it to keep a default.
	 */
	private static String getAttribute(org.kxml2.io.KXmlParser parser, String name) throws Exception {
		int noOfAttributes = parser.getAttributeCount();
        int ix = 0;
        boolean attrFound = false;
        while(!attrFound & ix<noOfAttributes) {
            if(parser.getAttributeName(ix).equals(name)) {
                attrFound = true;
            } else {
                ix++;
            }
        }
        if(attrFound) {
            return parser.getAttributeValue(ix);
        } else {
            throw new Exception("Attribute "+name+" not found!");
        }
    }

	/**
	 * Called on the start tag of an HTML-typed summary or content; rebuilds its inner markup as a
	 * string and leaves the parser after the element's own end tag.
	 */
	private static String readXmlContent(org.kxml2.io.KXmlParser parser) throws Exception {
        int type;
        int depth = 0;
        StringBuffer xmlContent = new StringBuffer(1024);
        do {
            // nextToken reports every token, so text, entity references and comments pass through
            // the default branch as their text.
            type = parser.nextToken();
            switch(type) {
                default: xmlContent.append(parser.getText());
                    break;
                case org.kxml2.io.KXmlParser.START_TAG:
                    depth++;
                    xmlContent.append('<');
                    xmlContent.append(parser.getName());
                    int attrs = parser.getAttributeCount();
                    // Attributes are written from last to first, each value in double quotes.
                    while(--attrs >= 0) {
                        xmlContent.append(' ');
                        xmlContent.append(parser.getAttributeName(attrs));
                        xmlContent.append('=');
                        xmlContent.append('\"');
                        xmlContent.append(parser.getAttributeValue(attrs));
                        xmlContent.append('\"');
                    }
                    xmlContent.append('>');
                    break;
                case org.kxml2.io.KXmlParser.END_TAG:
                    // Depth starts at 0 for the enclosing element; its own end tag takes depth to
                    // -1, is not written and ends the loop. For <content><p>Hi</p></content> the
                    // result is <p>Hi</p>.
                    if(--depth>=0) {
                        xmlContent.append('<');
                        xmlContent.append('/');
                        xmlContent.append(parser.getName());
                        xmlContent.append('>');
                    }
                    break;
                case org.kxml2.io.KXmlParser.END_DOCUMENT:
                    throw new Exception("Unexpected end of document!");
            }
        } while(depth>=0);
        return xmlContent.toString();

    }

	/**
	 * Called just after an entry start tag; collects title, description, link, author, category
	 * and pubDate into a FeedItem and appends it to feed.items when the entry end tag is reached.
	 */
	private void readAtomEntry(org.kxml2.io.KXmlParser parser) throws Exception {
		final FeedItem fi = new FeedItem();
        // Counts open elements inside the entry, starting with the entry itself at 1.
        int depth = 1;
		int type;
		String atomTag;
        do {
			type = parser.next();
			switch(type) {
				case org.kxml2.io.KXmlParser.END_DOCUMENT:
					throw new Exception("Unexpected end of document!");
				case org.kxml2.io.KXmlParser.START_TAG: depth++;
                    atomTag = parser.getName();
					if(atomTag.equals("title")) {
						// Only a text node directly after the title start is used; the title end
						// tag then arrives as an END_TAG below and lowers depth.
						type = parser.next();
						if(type == org.kxml2.io.KXmlParser.TEXT) {
							charBuf = parser.getTextCharacters(textRange);
							fi.title = HtmlPager.plainTextRegion(charBuf, textRange, true);
						}
					} else if(atomTag.equals("summary")|atomTag.equals("content")) {
						// A missing type means text, as Atom defines it.
						String contentType = "text";
						try {
							contentType = getAttribute(parser, "type");
						} catch(Exception e) {}
						// Only the first summary or content fills description; later ones are left
						// for the main loop to walk through.
						if(fi.description==null) {
							// Types containing html, such as html or xhtml, are rebuilt as markup
							// and flattened, and types containing text are read as plain text;
							// both helpers consume the end tag, so depth is lowered here.
							if(contentType.indexOf("html")>=0) {
								String xmlContent = readXmlContent(parser);
								fi.description = HtmlPager.plainText(xmlContent, true); depth--;
							} else if(contentType.indexOf("text")>=0) {
								// nextText also consumes the end tag.
								fi.description = HtmlPager.plainText(parser.nextText(), false); depth--;
							}
						}
					} else if(atomTag.equals("link")) {
						// Each link overwrites the previous href, so the last link in the entry is
						// kept.
						try {
							fi.link = getAttribute(parser,"href");
						} catch(Exception e) {}
					} else if(atomTag.equals("author")) {
                        //Read name element
                        int section = 0;
                        // section counts start tags met inside author; an end tag that brings it
                        // to zero, or a nested author start tag, stops the scan. After the name
                        // text, skipElement reads up to the name end tag, so for
                        // <author><name>N</name></author> section goes 1, then 0 at the author end
                        // tag.
                        while(true) {
                            type = skipToTag(parser);
                            if(type==org.kxml2.io.KXmlParser.START_TAG) {
                                section++;
                                atomTag = parser.getName();
                                if(atomTag!=null&&atomTag.equals("name")) {
                                    type = parser.next();
                                    if(type == org.kxml2.io.KXmlParser.TEXT) {
                                        charBuf = parser.getTextCharacters(textRange);
                                        fi.author = HtmlPager.plainTextRegion(charBuf, textRange, true);
                                    }
                                    if(type!=org.kxml2.io.KXmlParser.END_TAG) {
                                        skipElement(parser);
                                    }
                                }
                                if(atomTag.equals("author")) break;
                            } else if(type==org.kxml2.io.KXmlParser.END_TAG) {
                                if(--section<=0) break;
                            }
                        }
					} else if(atomTag.equals("category")) {
						//Label element contains category:
                        while(true) {
                            // A label child's text becomes the category; an empty category element
                            // ends the scan at once, because its end tag is reported directly.
                            type = skipToTag(parser);
                            if(type==org.kxml2.io.KXmlParser.START_TAG) {
                                atomTag = parser.getName();
                                if(atomTag.equals("label")) {
                                    charBuf = parser.getTextCharacters(textRange);
                                    fi.category = HtmlPager.plainTextRegion(charBuf, textRange, true);
                                }
                            }
                            // Ends at the category's own end tag.
                            if(type==org.kxml2.io.KXmlParser.END_TAG && parser.getName().equals("category")) break;
                        }
					} else if(atomTag.equals("pubDate")) {
						// The token after the pubDate start tag is taken as its text.
						type = parser.nextToken();//org.kxml2.io.KXmlParser.TEXT
						fi.pubDate = parser.getText();
					}
					break;
				case org.kxml2.io.KXmlParser.END_TAG:
					atomTag = parser.getName();
					if(atomTag.equals("entry")) {
						// The entry end tag ends the loop directly, whatever depth the nested
						// handlers left.
						depth = 0;
					} else depth--;
					break;
            }
        } while(depth>0);
        //Feed item has been gathered, put it in the list...
        feed.items.addElement(fi);
	}

	/**
	 * Called just after an item start tag; stores the text of each direct child in a FeedItem,
	 * skips children that contain elements, and appends the item to feed.items at the item end
	 * tag.
	 */
	private void readRssItem(org.kxml2.io.KXmlParser parser) throws Exception {
		final FeedItem fi = new FeedItem();
        // For <item><title>A</title><enclosure url="u"/></item> depth goes to 2 and back to 1 for
        // title, to 2 and back to 1 for enclosure, then the item end tag sets 0.
        int depth = 1;
		int type;
        boolean hasTitle = false;
        do {
                type = parser.next();
                switch(type) {
					// Whitespace and other text between children arrives here and is ignored.
					case org.kxml2.io.KXmlParser.TEXT:
						break;
					case org.kxml2.io.KXmlParser.END_DOCUMENT:
						throw new Exception("Unexpected end of document!");
					case org.kxml2.io.KXmlParser.START_TAG:
						depth++;
						//Check if there is only one text child:
						String startTag2 = parser.getName();
						// An enclosure is an empty element, so its url is read before next() leaves it.
						if(startTag2.equals("enclosure")) fi.enclosure = parser.getAttributeValue(null, "url");
						// Peeks at the token after the start tag: an end tag means an empty
						// element, a start tag means nested markup for skipElement, and anything
						// else is text to store.
						int type2 = parser.next();
						if(type2 == org.kxml2.io.KXmlParser.END_TAG) {
							depth--;
							break;
                        } else if(type2 == org.kxml2.io.KXmlParser.START_TAG) {
							// skipElement stops at the nested child's end tag; the outer child's
							// own end tag arrives later and lowers depth.
							skipElement(parser);
                            break;
                        }
						//Get text of title and description in good condition:
						if(startTag2.equals("title")) {
							charBuf = parser.getTextCharacters(textRange);
							fi.title = HtmlPager.plainTextRegion(charBuf, textRange, true);
                            // Either a title or a description marks the item as having content; an
                            // item with neither is still added and only logged.
                            hasTitle = true;
						} else if(startTag2.equals("link")) {
							fi.link = parser.getText();
						} else if(startTag2.equals("description")) {
							charBuf = parser.getTextCharacters(textRange);
							fi.description = HtmlPager.plainTextRegion(charBuf, textRange, false);
                            hasTitle = true;
						} else if(startTag2.equals("author")) {
							charBuf = parser.getTextCharacters(textRange);
							fi.author = HtmlPager.plainTextRegion(charBuf, textRange, true);
						} else if(startTag2.equals("category")) {
							charBuf = parser.getTextCharacters(textRange);
							fi.category = HtmlPager.plainTextRegion(charBuf, textRange, true);
						} else if(startTag2.equals("comments")) {
							charBuf = parser.getTextCharacters(textRange);
							fi.comments = HtmlPager.plainTextRegion(charBuf, textRange, true);
						} else if(startTag2.equals("enclosure")) {
							fi.enclosure = parser.getText();
						} else if(startTag2.equals("guid")) {
							parser.getText();
						} else if(startTag2.equals("pubDate")) {
							fi.pubDate = parser.getText();
						} else if(startTag2.equals("source")) {
							fi.source = parser.getText();
						}
						break;
					case org.kxml2.io.KXmlParser.END_TAG:
						String endTag = parser.getName();
						// The item end tag ends the loop directly, whatever depth the branches
						// left.
						if(endTag.equals("item")) {
							depth = 0;
						} else depth--;
						break;
				}
        } while(depth>0);
        //Feed item has been gathered, put it in the list...
        feed.items.addElement(fi);
        if(hasTitle==false) System.out.println("RSSReader.processChannelItem: ITEM NOT VALID!");
	}

	/**
	 * Called on the image start tag; looks for a url child, skipping other children whole, and
	 * consumes the element through its end tag when url has text.
	 */
	private void readImage(org.kxml2.io.KXmlParser parser) throws Exception {
		int type;
        type = skipToTag(parser);
        if(type==org.kxml2.io.KXmlParser.START_TAG) {
            String name = parser.getName();
			boolean foundUrl = false, foundImage = false;
			// Each pass matches url, matches the image end tag, or skips the current child up to
			// its matching end tag and moves on to the next tag.
			while(!(foundUrl | foundImage)) {
				if(name.equals("url")) {
                                    foundUrl = true;
                                    continue;
                                }
				if(name.equals("image")) {
					foundImage = true;
					continue;
				}
				String firstName = name;

				  // find the end tag...
				  String name2;
				  do {
					type = skipToTag(parser);

					name2 = parser.getName();
					if (name2 == null)
					  name2 = "";
				  } while (!(type == org.kxml2.io.KXmlParser.END_TAG
						 & name2.equals (firstName)));
				  skipToTag(parser);
				  name = parser.getName();
			}
            // After the url text, the first skipElement consumes the url end tag and the second
            // reads the remaining children through the image end tag; the url text is not kept.
            if(foundUrl) {
				type = parser.next();
                if(type==org.kxml2.io.KXmlParser.TEXT) {
                    parser.getText();
                    skipElement(parser);
                    skipElement(parser);
                } else return;
            } else return;
        } else {
            //Only the end of the image element is valid here:
            if(parser.getName().equals("image")) return;
            throw new Exception("processImageItem: XML is not valid!");
        }
    }

	/**
	 * Maps elementId 0 to 8 to an expected tag name, checks that the parser stands on that start
	 * tag, and returns the text only when one text node is followed by the matching end tag; e.g.
	 * <title></title> gives null.
	 */
	private static String readTextElement(org.kxml2.io.KXmlParser parser, int elementId) throws Exception {
		// An id outside 0 to 8 leaves the name null, which require does not check.
		String tagToCheck=null;
		switch(elementId) {
		case 0: tagToCheck = "title";
			break;
		case 1: tagToCheck = "link";
			break;
		case 2: tagToCheck = "description";
			break;
		case 3: tagToCheck = "copyright";
			break;
		case 4: tagToCheck = "language";
			break;
		case 5: tagToCheck = "pubDate";
			break;
		case 6: tagToCheck = "category";
			break;
		case 7: tagToCheck = "generator";
			break;
		case 8: tagToCheck = "ttl";
			break;
		}
		//Current tag must be the wanted one:
		parser.require(org.kxml2.io.KXmlParser.START_TAG, null, tagToCheck);
		int type;
		//Read text and check ending tag:
		if((type=parser.next())==org.kxml2.io.KXmlParser.TEXT) {
			String result = parser.getText();
			// If the text is followed by anything but the matching end tag, null is returned and
			// the parser stays on that token.
			if((type=parser.next())!=org.kxml2.io.KXmlParser.END_TAG
				| !parser.getName().equals(tagToCheck)) {
				return null;
			} else return result;
		} else return null;
    }

	/**
	 * Called right after a start tag; counts nested start and end tags from depth 1 and returns
	 * once an end tag brings depth to 0, leaving the parser on it. Entered after <a> in
	 * <a><b/></a>: <b> gives 2, </b> 1, </a> 0.
	 */
	private static void skipElement(org.kxml2.io.KXmlParser parser) throws Exception {
		int type;
        int depth = 1;
        do {
            if((type = skipToTag(parser))==org.kxml2.io.KXmlParser.START_TAG) {
                ++depth;
            } else if(type == org.kxml2.io.KXmlParser.END_TAG && depth>0) {
                --depth;
            }
        } while(depth>0|type!=org.kxml2.io.KXmlParser.END_TAG);
    }

	/**
	 * Runs load, closes the stream and connection it opened, and then waits in 20 ms steps until
	 * finished is set, so the thread stays alive until a result has been reported.
	 */
	public final void run() {
		try {
			this.load(url);
		} catch(Exception e) {
			System.out.println("RSSReader.run(): "+e.toString());
		}
		// Closes the stream and connection after load, whichever way it ended.
		try {
			if(in!=null) in.close();
			if(hc!=null) hc.close();
		} catch(Exception e) {}
		// load sets finished on each of its returns, so this wait normally ends after the first
		// sleep.
		while(true) {
			try{Thread.sleep(20L);} catch(Exception ee) {}
			if(finished) break;
		}
	}
}
