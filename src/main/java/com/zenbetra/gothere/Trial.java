package com.zenbetra.gothere;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import stubs.TrialService;

/**
 * The free trial, as the trial service reports it. Nothing is stored: the time left comes from
 * the service and is counted down on the monotonic clock.
 */
public class Trial
{
	/**
	 * Trial events. They may arrive off the main thread.
	 */
	public interface Listener
	{
		void onTrialUpdate(boolean active);

		void onTrialPurchase(boolean purchased, long exp);

		void onTrialError(String msg);

		void onTrialProgress(boolean isStart);
	}

	private final Activity activity;
	private Listener listener;
	// Monotonic end of the trial (SystemClock.elapsedRealtime), 0 when there is none
	private volatile long end = 0;
	private Runnable counter;

	/**
	 * Asks the trial service at once, off the main thread.
	 */
	public Trial(Activity activity, Listener listener)
	{
		this.activity = activity;
		this.listener = listener;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Listener l = Trial.this.listener;
				if (l != null)
					l.onTrialProgress(true);
				try
				{
					long left = TrialService.getRemaining(Trial.this.activity.getPackageName());
					end = left > 0 ? SystemClock.elapsedRealtime() + left : 0;
				}
				catch (Exception e)
				{
					if (l != null)
					{
						l.onTrialProgress(false);
						l.onTrialError(Util.getMessage(e));
					}
					return;
				}
				if (l != null)
				{
					l.onTrialProgress(false);
					l.onTrialUpdate(isActive());
				}
			}
		}).start();
	}

	public boolean isActive()
	{
		return remaining() > 0;
	}

	private long remaining()
	{
		return end == 0 ? 0 : Math.max(0, end - SystemClock.elapsedRealtime());
	}

	/**
	 * The time left, or the error text when the service failed.
	 */
	public String getText(Context context, boolean wasError)
	{
		if (wasError)
			return context.getString(R.string.trial_error);
		long minutes = remaining() / 60000;
		return context.getString(R.string.trial_left, minutes / 1440, minutes / 60 % 24, minutes % 60);
	}

	/**
	 * Keep the text current every second while it shows; when the trial runs out, report it.
	 */
	public void setupTrialCounter(final Activity act, final TextView text)
	{
		if (text == null || counter != null || !isActive())
			return;
		counter = new Runnable()
		{
			@Override
			public void run()
			{
				if (counter != this)
					return;
				if (!isActive())
				{
					counter = null;
					if (listener != null)
						listener.onTrialUpdate(false);
					return;
				}
				if (text.getVisibility() == View.VISIBLE)
					text.setText(getText(act, false));
				text.postDelayed(this, 1000);
			}
		};
		text.post(counter);
	}

	public void onDestroy()
	{
		counter = null;
		listener = null;
	}
}
