/*
 * STAND-IN for Google Play services' GoogleApiClient. The Play services app is not here, so
 * connecting always succeeds at once; LocationServices works on Android's own LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addApi(Object api)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener)
		{
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks)
	{
		this.context = context;
		this.callbacks = callbacks;
	}

	public Context getContext()
	{
		return context;
	}

	/** Reports onConnected on the main thread. */
	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ConnectionCallbacks c : callbacks)
					c.onConnected(null);
			}
		});
	}

	/** Ends the connection: the callbacks are let go and hear nothing more. */
	public void disconnect()
	{
		callbacks.clear();
	}
}
