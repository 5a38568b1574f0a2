/*
 * STAND-IN for the app store's billing service, which is not here. It answers "not purchased"
 * unless a test's own call to setPurchased(true) says otherwise. Nothing in the app sets it.
 */
package stubs;

import android.content.Context;
import android.content.Intent;

public class StoreBilling
{
	private static volatile boolean purchased = false;

	/** For tests only: what the store answers from now on. */
	public static void setPurchased(boolean value)
	{
		purchased = value;
	}

	/** Ask the store whether this package's upgrade was bought. */
	public static boolean isPurchased(String packageName)
	{
		return purchased;
	}

	/** The store's purchase flow, an activity that answers with its result. */
	public static Intent getPurchaseIntent(Context context)
	{
		return new Intent(context, StorePurchaseActivity.class);
	}
}
