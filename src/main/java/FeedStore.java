/*
 * Keeps the feed list in the record store named gatacafeeds, two records per feed, name then URL,
 * in list order. The static block opens the store when the class loads. saveFeeds deletes and
 * recreates the store and appends the pairs, and loadFeeds reads record IDs from 1 upward in
 * pairs. Record store errors are printed or ignored.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class FeedStore
{
  private static RecordStore store = null;

  static
  {
    try
    {
      store = RecordStore.openRecordStore("gatacafeeds", true);
    } 
    catch (RecordStoreException ex) {
        System.out.println(ex);
        ex.printStackTrace();
    }
  }

  public static void closeStore()
  {
    try
    {
      store.closeRecordStore();  
    }
    catch (Exception ex) {
    }
  }

  private static void deleteStore()
  {
    try
    {
      closeStore();
      
      // RMS will not delete an open store, so it is closed first; recreating it restarts record
      // IDs at 1, which loadFeeds relies on.
      RecordStore.deleteRecordStore("gatacafeeds");
    }
    catch (Exception ex) {
    }
  }
  
  public static Vector loadFeeds()
  {
    int count = 0;
    try {
      count = store.getNumRecords();
    } catch (Exception ex) {
    }
    if (count == 0) {
      return new Vector(8);
    }

    // each feed is stored as two records: name and url
    Vector feeds = new Vector(count/2);
    byte[] bytes = new byte[2];

    int i = 1;
    do
    {
      Feed feed = new Feed();
      // If a read fails, bytes keep their previous value, so the feed takes the prior string.
      try {
        bytes = store.getRecord(i++);
      } catch (Exception ex) {
        System.out.println(ex.toString());
      }
      feed.name = new String(bytes);

      try {
        bytes = store.getRecord(i++);
      } catch (Exception ex) {
        System.out.println(ex.toString());
      }
      feed.url = new String(bytes);

      feeds.addElement(feed);
    }
    while (i <= count);

    return feeds;
  }

  public static void saveFeeds(Vector feeds)
  {
    int count = 0;
    deleteStore();
    try
    {
      store = RecordStore.openRecordStore("gatacafeeds", true);
    } 
    catch (RecordStoreException ex) {
        System.out.println(ex);
        ex.printStackTrace();
    }      
    
    int i = 0;
    int n = feeds.size();
    while (i < n)
    {
      Feed feed = (Feed) feeds.elementAt(i);
      // getBytes here and new String in loadFeeds both use the platform default encoding.
      byte[] bytes = feed.name.getBytes();
      try
      {
        store.addRecord(bytes, 0, bytes.length);
      }
      catch (Exception ex)
      {
      }
      bytes = feed.url.getBytes();
      try
      {
        store.addRecord(bytes, 0, bytes.length);
      }
      catch (Exception ex)
      {
      }
      i++;
    }
  }
}
