/*
 * STAND-IN for the trial service, which is not here. It refuses a trial (answers 0 ms left)
 * unless a test's own call to setTrial gives one. Nothing in the app sets it.
 */
package stubs;

public class TrialService
{
	private static volatile long expiry = 0;

	/** For tests only: grant a trial that runs for the given milliseconds from now. */
	public static void setTrial(long millis)
	{
		expiry = millis > 0 ? System.currentTimeMillis() + millis : 0;
	}

	/** Ask the service how many milliseconds of trial this package has left; 0 means none. */
	public static long getRemaining(String packageName)
	{
		return Math.max(0, expiry - System.currentTimeMillis());
	}
}
