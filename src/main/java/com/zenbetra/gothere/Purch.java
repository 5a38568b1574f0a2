package com.zenbetra.gothere;

import android.app.Activity;
import android.content.Intent;

import stubs.StoreBilling;
import stubs.StorePurchaseActivity;

/**
 * The upgrade purchase, as the app store's billing reports it. Nothing is stored: every answer
 * comes from the store.
 */
public class Purch
{
	/**
	 * Purchase events. They may arrive off the main thread.
	 */
	public interface Listener
	{
		void onPurchaseUpdate(boolean isPurchased);

		void onPurchaseCompleted();

		void onPurchaseError(String msg);

		void onPurchaseUnavailable();
	}

	private static final int REQUEST_PURCHASE = 6001;

	private final Activity activity;
	private Listener listener;
	private volatile boolean purchased = false;

	/**
	 * Asks the store at once; the answer comes back through onPurchaseUpdate.
	 */
	public Purch(Activity activity, Listener listener)
	{
		this.activity = activity;
		this.listener = listener;
		refresh();
	}

	public boolean isPurchased()
	{
		return purchased;
	}

	/**
	 * Ask the store again, off the main thread.
	 */
	public void refresh()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Listener l = listener;
				try
				{
					purchased = StoreBilling.isPurchased(activity.getPackageName());
				}
				catch (Exception e)
				{
					Util.log(e);
					if (l != null)
						l.onPurchaseUnavailable();
					return;
				}
				if (l != null)
					l.onPurchaseUpdate(purchased);
			}
		}).start();
	}

	/**
	 * Start the store's purchase flow; its outcome comes back through onActivityResult.
	 */
	public void onUpgradeAppButtonClicked()
	{
		activity.startActivityForResult(StoreBilling.getPurchaseIntent(activity), REQUEST_PURCHASE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_PURCHASE || listener == null)
			return;
		// The flow's result is not trusted by itself: the store is asked again.
		purchased = resultCode == Activity.RESULT_OK && StoreBilling.isPurchased(activity.getPackageName());
		if (purchased)
			listener.onPurchaseCompleted();
		else
		{
			String msg = data == null ? null : data.getStringExtra(StorePurchaseActivity.MESSAGE);
			listener.onPurchaseError(msg == null ? "Cancelled" : msg);
		}
	}

	public void onDestroy()
	{
		listener = null;
	}
}
