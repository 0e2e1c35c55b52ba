import java.util.TimerTask;

/**
 * One scroll of a Waitable: calls pending() every 50 ms until it returns 0, then onDone().
 */
public final class WaitTask extends TimerTask
{
	private Waitable waitable;

	public WaitTask(Waitable waitable)
	{
		this.waitable = waitable;
	}

	public final void run()
	{
		while (waitable.pending() != 0)
		{
			try { Thread.sleep(50L); } catch (InterruptedException ex) {}
		}
		try
		{
			waitable.onDone();
		}
		catch (IllegalStateException ex)
		{
			// The screen cancelled its timer while this scroll ran, so no next one is scheduled.
		}
	}
}
