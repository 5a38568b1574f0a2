/*
 * STAND-IN for Google Play services' LocationRequest: only the interval is used; the priority is
 * left to Android's LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest
{
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval = 60000;

	public LocationRequest setPriority(int priority)
	{
		return this;
	}

	public LocationRequest setInterval(long millis)
	{
		this.interval = millis;
		return this;
	}

	public long getInterval()
	{
		return interval;
	}
}
