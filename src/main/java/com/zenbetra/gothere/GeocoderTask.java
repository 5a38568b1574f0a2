/*
 * Looks up a street address for a location on a background thread by calling the Google Maps
 * Geocoding web service and parsing its JSON reply with Gson. Each AsyncTask lifecycle step is
 * forwarded to a TaskMaster, which gets the outcome as a Data holding either an address or an
 * exception, or null when nothing was found.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zenbetra.gothere.model.Geocode;
import com.zenbetra.gothere.model.GeocoderResults;

import java.util.List;
import java.util.Locale;

/***
 * GeocoderTask is an AsyncTask to decode a location into an address.
 * 
 */
public class GeocoderTask extends
		AsyncTask<Location, Integer, GeocoderTask.Data>
{
	public interface TaskMaster
	{
		void onPreExecute();

		void onProgressUpdate(Integer... values);

		void onPostExecute(Data result);

		void onCancelled(Object result);
	}

	/**
	 * Each constructor sets one of address and exception and nulls the other, so hasException and
	 * hasAddress tell which outcome occurred.
	 */
	public class Data
	{
		private final Exception exception;

		private final String address;

		public Data(Exception exception)
		{
			this.exception = exception;
			this.address = null;
		}

		public Data(String address)
		{
			this.address = address;
			this.exception = null;
		}

		public Exception getException()
		{
			return exception;
		}

		public String getAddress()
		{
			return address;
		}

		public boolean hasException()
		{
			return exception != null;
		}

		public boolean hasAddress()
		{
			return address != null;
		}
	}

	private final TaskMaster master;

	private final Activity activity;

	GeocoderTask(Activity activity, TaskMaster master) {
		this.activity = activity;
		this.master = master;
	}

	/**
	 * Only the first location passed to execute is used; exceptions from fetching or parsing are
	 * caught and returned as a Data rather than thrown.
	 */
	@Override
	protected Data doInBackground(Location... params)
	{
		Data ret;
		try {
			Location location = params[0];
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			// Locale.US keeps a dot as the decimal point, and %f writes six decimals, e.g.
			// latlng=48.858370,2.294481.
			String url = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f",
					lat, lng);
			Util.log("url: %s", url);
			Content content = Content.getBinaryContent(url);
			byte[] buffer = content.getBuffer();
			if (buffer == null) {
				Exception e = content.getException();
				if (e != null) {
					return new Data(e);
				}
				Util.thrower(activity, R.string.no_geocode);
			}
	
			// new String(buffer) decodes the reply with the platform's default charset.
			String json = new String(buffer);
			Util.log("********** buffer ********** %s", json);
	
			Gson gson = new Gson();
			GeocoderResults gc = gson.fromJson(json, GeocoderResults.class);
			for (Geocode g : gc.getResults()) {
				Util.log("result: %s", g.getFormatted_address());
			}
			List<Geocode> gcl = gc.getResults();
			// An empty result list yields null rather than a Data, so onPostExecute must accept
			// null; otherwise the first result's formatted address is used.
			if (gcl.size() == 0) {
				ret = null;
			}
			else {						
				Geocode g = gc.getResults().get(0);
				String addr = g.getFormatted_address();
				ret = new Data(addr);
			}
		} catch (Exception e) {
			ret = new Data(e);
		}
		return ret;
	}

	@Override
	protected void onPreExecute() {
		master.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		master.onProgressUpdate(values);
	}

    @Override
    protected void onPostExecute(Data result) {
    	master.onPostExecute(result);
    }

    /**
     * Only the no-argument onCancelled is overridden, so the master receives a new "Cancelled"
     * exception instead of any partial result.
     */
    @Override
    protected void onCancelled() {
    	master.onCancelled(new Exception("Cancelled"));
    }

}
