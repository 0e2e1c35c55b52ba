import java.util.TimerTask;

/**
 * One scroll of a Waitable: calls pending() every 50 ms until it returns 0, then onDone(). Once
 * cancelled, a scroll that is running stops and schedules no next one.
 */
public final class WaitTask extends TimerTask
{
	private Waitable waitable;
	private volatile boolean cancelled;

	public WaitTask(Waitable waitable)
	{
		this.waitable = waitable;
	}

	public final boolean cancel()
	{
		// Set before super.cancel, because TimerTask.cancel does not stop a run that is already
		// under way.
		cancelled = true;
		return super.cancel();
	}

	public final void run()
	{
		// cancelled is volatile, so a cancel from another thread is seen on the next 50 ms pass.
		while (!cancelled && waitable.pending() != 0)
		{
			try { Thread.sleep(50L); } catch (InterruptedException ex) {}
		}
		try
		{
			// the screen's lock keeps a cancel from coming between this check and onDone()
			synchronized (waitable)
			{
				if (!cancelled) waitable.onDone();
			}
		}
		catch (IllegalStateException ex)
		{
			// The screen cancelled its timer while this scroll ran, so no next one is scheduled.
		}
	}
}
