import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the real GatacaMain in MicroEmulator's headless mode and presses keys on it as a user does.
 */
final class Phone
{
	/**
	 * Negative codes for the named keys, as keyPressed takes them; printable keys are passed as
	 * their char, as '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static GatacaMain midlet;
	private static HttpServer server;

	/** Starts the MIDlet with these name/url pairs in its store, as an earlier run saved them. */
	static GatacaMain start(String... nameUrl) throws Exception
	{
		// On the first call no MIDlet runs yet, so one is booted before saving; the boot after the
		// save starts it again so startApp reads the feeds just saved.
		if (MIDletBridge.getCurrentMIDlet() == null)
		{
			boot();
		}
		Vector feeds = new Vector();
		for (int i = 0; i < nameUrl.length; i += 2)
		{
			Feed f = new Feed();
			f.name = nameUrl[i];
			f.url = nameUrl[i + 1];
			feeds.addElement(f);
		}
		FeedStore.saveFeeds(feeds);
		return boot();
	}

	static GatacaMain boot() throws Exception
	{
		// The system class loader is used so that the statics the tests read, as Constants, are
		// the ones the MIDlet sets.
		Headless.main(new String[] { "--usesystemclassloader", "GatacaMain" });
		midlet = (GatacaMain) MIDletBridge.getCurrentMIDlet();
		// startApp ends by showing the feed list.
		waitFor(FeedListCanvas.class);
		return midlet;
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	private static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses the keys one by one through the host, each handled before the next. */
	static void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			// Each key is drained before the next, so a key that changes the screen is handled
			// first.
			access().keyPressed(key);
			sync();
		}
	}

	/** Taps the screen at x, y through the host. */
	static void tap(int x, int y) throws Exception
	{
		access().pointerPressed(x, y);
		sync();
	}

	/** Waits until the events queued so far, and the ones they queue, have been handled. */
	static void sync() throws Exception
	{
		// a MIDlet that has ended handles no more events
		for (int i = 0; i < 2 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
		{
			// Two rounds, because an event handled in the first may queue one of its own.
			CountDownLatch done = new CountDownLatch(1);
			try
			{
				Display.getDisplay(midlet).callSerially(done::countDown);
			}
			catch (NullPointerException ended)
			{
				// it ended between the check and here
				return;
			}
			// A queue that stays stuck fails the assertion that follows instead of hanging the
			// run.
			done.await(5, TimeUnit.SECONDS);
		}
	}

	/** Waits until the MIDlet that the keys went to has ended. */
	static void waitForEnd() throws Exception
	{
		// Waits at most ten seconds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& MIDletBridge.getCurrentMIDlet() == midlet;)
		{
			Thread.sleep(20);
		}
	}

	/** Chooses the command with this label on the current screen, as its soft key does. */
	static void command(String label) throws Exception
	{
		Displayable d = current();
		// getCommands is not public, so it is read by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector) m.invoke(d))
		{
			if (((Command) c).getLabel().equals(label))
			{
				access().commandAction((Command) c, d);
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	static <T> T waitFor(Class<T> type) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;)
		{
			Displayable d = current();
			if (type.isInstance(d))
			{
				// Events still pending are drained so the new screen has finished setting up.
				sync();
				return type.cast(d);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("expected " + type.getName() + ", showing " + current());
	}

	/** Reads a field of a screen or of the MIDlet. */
	static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The text that the current canvas paints, one drawn string a line. */
	static String text() throws Exception
	{
		final Canvas canvas = (Canvas) current();
		final StringBuilder sb = new StringBuilder();
		// Painted into an image of the canvas size, so the display does not change.
		J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
		Graphics2D awt = ((BufferedImage) image.getImage()).createGraphics();
		awt.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		// drawChars draws through drawString
		final Graphics g = new J2SEDisplayGraphics(awt, image)
		{
			public void drawString(String s, int x, int y, int anchor)
			{
				super.drawString(s, x, y, anchor);
				sb.append(s).append('\n');
			}
		};
		final Method paint = canvas.getClass().getMethod("paint", Graphics.class);
		final Throwable[] failed = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		// paint runs on the event thread, between events, as the display would run it.
		Display.getDisplay(midlet).callSerially(() -> {
			try
			{
				paint.invoke(canvas, g);
			}
			catch (Throwable t)
			{
				failed[0] = t;
			}
			done.countDown();
		});
		done.await(5, TimeUnit.SECONDS);
		if (failed[0] != null)
		{
			throw new AssertionError("paint failed", failed[0]);
		}
		return sb.toString();
	}

	/** Serves body at path from 127.0.0.1 with this status, and returns its URL. */
	static String serve(String path, int status, String body) throws Exception
	{
		return serve(path, status, body, null);
	}

	/** As serve, holding the answer until release counts down. */
	static synchronized String serve(String path, int status, String body, CountDownLatch release)
			throws Exception
	{
		if (server == null)
		{
			// Port 0 takes any free port; one server holds every path served in the run.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		// createContext fails on a path that is already served, so each test serves its own path.
		server.createContext(path, exchange -> {
			try
			{
				if (release != null)
				{
					// At most 20 seconds, then it answers anyway.
					release.await(20, TimeUnit.SECONDS);
				}
			}
			catch (InterruptedException e)
			{
			}
			// The content length is the UTF-8 byte count, not the string's length.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
