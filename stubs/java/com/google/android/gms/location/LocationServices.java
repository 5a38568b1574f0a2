/*
 * STAND-IN for Google Play services' LocationServices. The fused location hands on to
 * Android's own LocationManager: its newest last-known fix, and its updates.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices
{
	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi
	{
		private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

		private static LocationManager manager(GoogleApiClient client)
		{
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		/** The newest last-known fix of all providers, or null. */
		public Location getLastLocation(GoogleApiClient client)
		{
			LocationManager lm = manager(client);
			Location best = null;
			for (String provider : lm.getAllProviders())
			{
				Location loc = lm.getLastKnownLocation(provider);
				// The newest fix by time wins, not the most accurate one.
				if (loc != null && (best == null || loc.getTime() > best.getTime()))
					best = loc;
			}
			return best;
		}

		/** Deliver the providers' updates to the listener on the main thread. */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
		{
			LocationManager lm = manager(client);
			android.location.LocationListener relay = new android.location.LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{
				}

				@Override
				public void onProviderEnabled(String provider)
				{
				}

				@Override
				public void onProviderDisabled(String provider)
				{
				}
			};
			synchronized (active)
			{
				active.put(listener, relay);
			}
			// Each non-passive provider is asked separately at the request's interval, and updates
			// come on the main looper; Play services instead fuses its sources by priority and
			// calls back on the caller's looper.
			for (String provider : lm.getAllProviders())
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
					lm.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
		}

		/** Stop the listener's updates. */
		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
		{
			android.location.LocationListener relay;
			synchronized (active)
			{
				relay = active.remove(listener);
			}
			if (relay != null)
				manager(client).removeUpdates(relay);
		}
	}
}
