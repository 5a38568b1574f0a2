/*
 * Base for geocoder task callbacks that ignores the start and cancel events, leaving subclasses to
 * handle progress and the result.
 */
package com.zenbetra.gothere;

import android.app.Activity;

public abstract class GeocoderMaster implements GeocoderTask.TaskMaster
{
	private final Activity activity;

	protected GeocoderMaster(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onPreExecute()
	{
		/* do nothing */
	}

	@Override
	public void onCancelled(Object result)
	{
		/* do nothing */
	}
}
