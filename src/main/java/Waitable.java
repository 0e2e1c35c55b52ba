/**
 * A screen whose heading scrolls on a timer, driven by WaitTask.
 */
public interface Waitable
{
	/**
	 * Moves the scroll one step and returns the new position, or 0 once a whole scroll is done.
	 */
	int pending();

	/**
	 * Called after a whole scroll; schedules the next WaitTask.
	 */
	void onDone();
}
