/*
 * Drives the real MIDlet through Phone, pressing soft and arrow keys as a user would, and checks
 * the feed list's jobs: the start screen, add, edit, remove, feed info and exit. Each test seeds
 * the store with Phone.start, which reboots the MIDlet so that its list reads those pairs. Results
 * are checked in the MIDlet's live feeds vector, read by reflection, and in what
 * FeedStore.loadFeeds reads back, so a change that reaches only one of them fails. Menu entries
 * are picked by counting DOWN presses after SOFT1, so the tests follow the order of the Options
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1-5 and 11: start, add, edit, remove, feed info and exit on the feed list.
 */
public class FeedListJobsTest
{
	/**
	 * Reads GatacaMain's private feeds field, the same Vector the list canvas shows, so a test
	 * sees changes in memory whether or not they were saved.
	 */
	private static Vector feeds() throws Exception
	{
		return (Vector) Phone.get(Phone.midlet, "feeds");
	}

	/**
	 * Flattens the feeds to name=url; pairs in order, so one string comparison checks names, urls,
	 * count and order together; an empty vector gives an empty string.
	 */
	private static String names(Vector feeds)
	{
		StringBuilder sb = new StringBuilder();
		for (Object f : feeds)
		{
			sb.append(((Feed) f).name).append('=').append(((Feed) f).url).append(';');
		}
		return sb.toString();
	}

	/**
	 * Field 0 is the name and field 1 the url, the order in which startApp builds the form.
	 */
	private static Form fillForm(String name, String url) throws Exception
	{
		Form form = Phone.waitFor(Form.class);
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(url);
		return form;
	}

	@Test
	public void startShowsTheStoredFeedsOnTheDeviceScreen() throws Exception
	{
		Phone.start("One", "http://127.0.0.1/one", "Two", "http://127.0.0.1/two");
		Displayable list = Phone.current();
		// The list must match the size that startApp measured on a full-screen Canvas, since the
		// layout constants are derived from it.
		assertEquals(list.getWidth(), Constants.screenWidth);
		assertEquals(list.getHeight(), Constants.screenHeight);
		assertTrue(Constants.softKeyBarY > 0);
		String text = Phone.text();
		// Phone.text logs each drawn string as its own line, so a name and its url drawn apart
		// show up as two consecutive lines.
		assertTrue(text, text.contains("One\nhttp://127.0.0.1/one\n"));
		assertTrue(text, text.contains("Two\nhttp://127.0.0.1/two\n"));
	}

	@Test
	public void addSavesTheFeedAndSelectsItBackAddsNothing() throws Exception
	{
		Phone.start("One", "http://127.0.0.1/one");
		// Options, then Add (the second entry)
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
		fillForm("Ignored", "http://127.0.0.1/ignored");
		// Back leaves the list as it was even with both fields filled, because commandAction saves
		// only on OK.
		Phone.command("Back");
		Phone.waitFor(FeedListCanvas.class);
		assertEquals("One=http://127.0.0.1/one;", names(feeds()));

		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
		assertEquals("", ((TextField) fillForm("", "").get(0)).getString());
		fillForm("Two", "http://127.0.0.1/two");
		Phone.command("OK");
		FeedListCanvas list = Phone.waitFor(FeedListCanvas.class);
		// An added feed goes last and selectLast moves the selection onto it, index 1 with one
		// feed before it.
		assertEquals(1, list.getSelected());
		// Read from the store rather than the vector, so the add must also have been saved.
		assertEquals("One=http://127.0.0.1/one;Two=http://127.0.0.1/two;", names(FeedStore.loadFeeds()));
		assertTrue(Phone.text().contains("Two\n"));
	}

	@Test
	public void okWithAnEmptyNameOrUrlSavesNothingAndKeepsTheForm() throws Exception
	{
		Phone.start("One", "http://127.0.0.1/one");
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
		fillForm("", "http://127.0.0.1/two");
		// With an empty name, commandAction returns early, so the form stays current and keeps the
		// url typed into it.
		Phone.command("OK");
		assertEquals("http://127.0.0.1/two", ((TextField) Phone.waitFor(Form.class).get(1)).getString());
		fillForm("Two", "");
		Phone.command("OK");
		Phone.waitFor(Form.class);
		Phone.command("Back");
		// boot restarts the MIDlet without seeding the store again, so feeds() now shows only what
		// was saved; neither OK added a record.
		Phone.boot();
		assertEquals("One=http://127.0.0.1/one;", names(feeds()));
	}

	@Test
	public void editChangesTheSelectedFeedBackKeepsIt() throws Exception
	{
		Phone.start("One", "http://127.0.0.1/one", "Two", "http://127.0.0.1/two");
		// DOWN selects the second feed, then Options and its third entry open the edit form filled
		// from that feed.
		Phone.press(Phone.DOWN, Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		Form form = Phone.waitFor(Form.class);
		assertEquals("Two", ((TextField) form.get(0)).getString());
		assertEquals("http://127.0.0.1/two", ((TextField) form.get(1)).getString());
		fillForm("Changed", "http://127.0.0.1/changed");
		// Back keeps the feed as it was; the edited values are written into the Feed only on OK.
		Phone.command("Back");
		Phone.waitFor(FeedListCanvas.class);
		assertEquals("One=http://127.0.0.1/one;Two=http://127.0.0.1/two;", names(feeds()));

		// The selection is still on the second feed, so no DOWN is needed before the menu this
		// time.
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		fillForm("Changed", "http://127.0.0.1/changed");
		Phone.command("OK");
		Phone.waitFor(FeedListCanvas.class);
		// An edit changes the feed where it stands, keeping its place in the list.
		assertEquals("One=http://127.0.0.1/one;Changed=http://127.0.0.1/changed;",
				names(FeedStore.loadFeeds()));
	}

	@Test
	public void removeAsksAndRemovesOnYesOnly() throws Exception
	{
		Phone.start("One", "http://127.0.0.1/one", "A feed with a rather long name",
				"http://127.0.0.1/two");
		// Options, Remove (the fourth entry), on the second feed
		Phone.press(Phone.DOWN, Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		// Newlines from Phone.text are removed so that a question drawn as several strings can be
		// matched as one.
		String question = Phone.text().replace("\n", "");
		assertTrue(question, question.contains(
				"Are you sure you want to remove feed \"A feed with a rather long name\"?"));
		// SOFT2 answers no, so both feeds stay in the store.
		Phone.press(Phone.SOFT2);
		assertEquals(2, FeedStore.loadFeeds().size());

		// Options, the fourth entry, then SOFT1 again as yes; clearFeeds removes the selected feed
		// and saves the list.
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT1, Phone.SOFT1);
		assertEquals("One=http://127.0.0.1/one;", names(FeedStore.loadFeeds()));
		assertEquals("One=http://127.0.0.1/one;", names(feeds()));
	}

	@Test
	public void aTapOnTheEmptyListOrWhereARemovedRowWasLeavesTheKeysWorking() throws Exception
	{
		// With no feeds stored the tap lands on no row.
		Phone.start();
		Phone.tap(10, 10);
		// Options, Add (the first entry enabled)
		Phone.press(Phone.SOFT1, Phone.SOFT1);
		Phone.waitFor(Form.class);

		Phone.start("One", "http://127.0.0.1/one", "Two", "http://127.0.0.1/two");
		FeedListCanvas list = (FeedListCanvas) Phone.current();
		Phone.text();
		// One pixel below the top of the second row, a point inside that row while it still
		// exists.
		int y = ((int[]) Phone.get(list, "rowTops"))[1] + 1;
		// Options, Remove, Yes on the second feed, then a tap where it was
		Phone.press(Phone.DOWN, Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT1,
				Phone.SOFT1);
		// The row under this tap has just been removed.
		Phone.tap(3, y);
		// Options and its second entry must still open the add form after that tap.
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
		Phone.waitFor(Form.class);
	}

	@Test
	public void infoOfAFeedNotFetchedSaysSoAndOkReturns() throws Exception
	{
		Phone.start("One", "http://127.0.0.1/one");
		// Options and its fifth entry, View info, on a feed that has never been fetched.
		Phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		Phone.waitFor(ArticleDetailCanvas.class);
		assertTrue(Phone.text().startsWith("No info!\n"));
		// SOFT2 leaves the info screen for the feed list.
		Phone.press(Phone.SOFT2);
		Phone.waitFor(FeedListCanvas.class);
	}

	@Test
	public void exitClosesTheStoreAndEndsTheMidlet() throws Exception
	{
		GatacaMain midlet = Phone.start("One", "http://127.0.0.1/one");
		// On the feed list, SOFT2 is Exit, which closes the store and calls notifyDestroyed.
		Phone.press(Phone.SOFT2);
		Phone.waitForEnd();
		// Once the MIDlet has ended, the emulator no longer reports it as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// a closed store reads as empty
		assertEquals(0, FeedStore.loadFeeds().size());
	}
}
