import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** This class paints and animates
 * a "Fetching feed..." message to the user
 * while a feed is being fetched.
 * 
 */
public final class FeedLoadingCanvas extends Canvas 
	implements Runnable {
	
	private GatacaMain midlet;
	
	/**
	 * volatile because keyPressed sets this on the event thread while run polls it on the
	 * animation thread.
	 */
	public volatile boolean stopped = false;
	
	/** Current animation frame. */
	private int frame = -1;
	/** Number of animation frames in one cycle. */
	private int framePeriod = Constants.blockCount + 3;
	
	public FeedLoadingCanvas(GatacaMain midlet) {
		super();
		this.midlet = midlet;
		setFullScreenMode(true);
	}
	
	private static void drawCancelBar(Graphics g) {
		g.setColor(0x99CC33);
		g.fillRect(0, Constants.softKeyBarY, Constants.screenWidth
			, Constants.screenHeight);
		g.setColor(0x006600);
		// line at top of command bar
		g.drawLine(0, Constants.softKeyBarY, Constants.screenWidth
			, Constants.softKeyBarY);
		// make it thicker
		g.drawLine(0, (Constants.softKeyBarY + 1), Constants.screenWidth
			, Constants.softKeyBarY + 1);
		g.setFont(Constants.boldSmallFont);
		// right softkey
		g.setColor(0x000000);
		g.drawString("Cancel", Constants.screenWidth - 3 - Constants.boldSmallFont.stringWidth("Cancel")
			, Constants.softKeyBarY + 5, Graphics.TOP | Graphics.LEFT);
	}
	
	/** Draw the user interface.
	 * @param g the graphics object to draw with.
	 */
	public final void paint(Graphics g) {
		// white background
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
		// draw the "Fetching feed..." text
		g.setColor(0x000000);
		g.setFont(Constants.headerFont);
		g.drawString("Fetching feed...", Constants.progressX + 5
			, Constants.centerY - Constants.headerFont.getHeight() - 5, Graphics.LEFT | Graphics.TOP);
		// draw the animated blocks within a box:
		// three blocks slide across the box, one step per frame
		g.setColor(0x000000);
		g.fillRoundRect(Constants.progressX, Constants.centerY
			, Constants.progressWidth, Constants.progressHeight, 8, 8);
		g.setColor(0xFFFFFF);
		g.fillRoundRect(Constants.progressX + 2, Constants.centerY + 2
			, Constants.progressWidth - 4
			, Constants.progressHeight - 4
			, 2, 2);
		int startX = Constants.progressX + 8;
		int startY = Constants.centerY + 4;
		frame++;
		frame %= framePeriod;
		// Starting two steps back keeps the leading blocks off the left edge for the first frames,
		// because negative steps are not drawn.
		int step = frame - 2;
		// The clip stops blocks that slide past the right of the box from drawing over its border.
		g.setClip(Constants.progressX, Constants.centerY
			, Constants.progressWidth - 4
			, Constants.progressHeight);
		// Each frame moves the blocks blockWidth + 1 pixels. For example, with blockWidth 4,
		// step 3 puts the first block 15 px right of startX.
		int blockX = startX + step * (Constants.blockWidth + 1);
		for (int block = 0; block < 3; block++) {
			if (step >= 0 && step <= framePeriod + 2) {
				g.setColor(0xCC0000);
				g.fillRect(blockX, startY, Constants.blockWidth, Constants.blockHeight);
				g.setColor(0xFF6666);
				g.drawRect(blockX, startY, Constants.blockWidth, Constants.blockHeight);
			}
			// Blocks are placed blockWidth + 2 apart, which is one pixel more than the per-frame
			// step.
			blockX += Constants.blockWidth + 2;
			step++;
		}
		// Restore the full-screen clip so the cancel bar below is not cut off.
		g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
		drawCancelBar(g);
	}
	
	/**
	 * Handles the user's input to the keyboard.<br>
	 * <b>3 - </b>cancel the fetch.<br>
	 *
	 * @param keyCode the keyCode that was created
	 */
	public final void keyPressed(int keyCode) {
		switch (Constants.translateKeyCode(keyCode)) {
			// After asking the main object to cancel, this also stops the animation thread on its
			// next wake-up.
			case Canvas.KEY_NUM3 : midlet.cancelFetch();
				stopped = true;
				break;
			default : break;
		}
		repaint();
	}
	
	/**
	 * Repaints the animation every 100 ms until stopped.
	 */
	public final void run()  {
		while (true) {
			// Sleeping first spaces repaints about 100 ms apart. An interrupt only shortens one
			// wait.
			try{ Thread.sleep(100L); } catch (Exception ex) {}
			// The flag is checked after each sleep, so the thread exits within about one period of
			// a cancel.
			if (stopped) return;
			repaint();
		}
	}
	
}
