package com.zenbetra.gothere;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zenbetra.gothere.model.Geocode;
import com.zenbetra.gothere.model.GeocoderResults;

import java.net.URLEncoder;
import java.util.ArrayList;

/** Check that an address can be resolved. */
public class AddressCheckTask extends AsyncTask<String, Integer, AddressCheckTask.Data> {
    /** The container activity. */
    private final Activity activity;

    /** The master. */
    private final TaskMaster master;

    /** Results of the class. */
    public class Data {
        /** The list of offered addresses. */
        private final ArrayList<String> addresses;

        /** The exception. May be <code>null</code>. */
        private final Exception exception;

        /**
         * Constructs an instance of the class.
         * 
         * @param exception The exception.
         */
        public Data(Exception exception) {
            // Each constructor sets one field and nulls the other. Passing null needs a cast to
            // pick an overload. Data((ArrayList<String>) null) leaves both null, so hasException
            // and hasAddresses can both be false.
            this.exception = exception;
            this.addresses = null;
        }

        /**
         * Constructs an instance of the class.
         * 
         * @param addresses The list of offered addresses. May be <code>null</code>.
         */
        public Data(ArrayList<String> addresses) {
            this.addresses = addresses;
            this.exception = null;
        }

        /**
         * Get the exception.
         * 
         * @return The exception. May be <code>null</code>.
         */
        public Exception getException() {
            return exception;
        }

        /**
         * Get the list of offered addresses.
         * 
         * @return The list of offered addresses. May be <code>null</code>.
         */
        public ArrayList<String> getAddresses() {
            return addresses;
        }

        /**
         * Does it have an exception?
         * 
         * @return Yes if there is one.
         */
        public boolean hasException() {
            return exception != null;
        }

        /**
         * Does it have addresses?
         * 
         * @return Yes if it has addresses.
         */
        public boolean hasAddresses() {
            return addresses != null;
        }
    }

    /** Master-related methods. */
    public interface TaskMaster {
        /** Called before.*/
        public void onPreExecute();

        /**
         * Called during.
         * 
         * @param values The progress.
         */
        public void onProgressUpdate(Integer... values);

        /**
         * Called after.
         * 
         * @param data The data.
         */
        public void onPostExecute(Data data);

        /** Called if cancelled.. */
        public void onCancelled(Object data);
    }

    /**
     * Constructs an instance of the class.
     * 
     * @param activity The host activity.
     * @param master The master.
     */
    AddressCheckTask(Activity activity, TaskMaster master) {
        this.activity = activity;
        this.master = master;
    }

    @Override
    protected Data doInBackground(String... params) {
        try {
            // Only the first parameter is read; any others are ignored. With no parameters, the
            // index error is caught below and returned as Data.
            String spaceAddressString = params[0];
            // Encoded for the query string. For example, "1 Main St" becomes "1+Main+St".
            String addressString = URLEncoder.encode(spaceAddressString, "UTF-8");

            String urlStr = String.format("https://maps.googleapis.com/maps/api/geocode/json?address=%s", addressString);
            Util.log("url: %s", urlStr);
            Content urlCont = Content.getBinaryContent(urlStr);
            byte[] buffer = urlCont.getBuffer();
            // A missing buffer is reported through the exception recorded by Content when there is
            // one. Otherwise it goes through Util.thrower with the no_geocode message.
            if (buffer == null) {
                Exception ex = urlCont.getException();
                if (ex != null) {
                    return new Data(ex);
                }

                Util.thrower(activity, R.string.no_geocode);
            }

            // Decoded with the platform default charset, which is UTF-8 on Android.
            String json = new String(buffer);
            Util.log("********** buffer ********** %s", json);

            Gson gson = new Gson();
            GeocoderResults results = gson.fromJson(json, GeocoderResults.class);

            for (Geocode result : results.getResults()) {
                Util.log("result: %s", result.getFormatted_address());
            }

            // Addresses keep the geocoder's order. No match gives an empty list, not null, so
            // hasAddresses is still true.
            ArrayList<String> addresses = new ArrayList<>();
            for (Geocode result : results.getResults()) {
                addresses.add(result.getFormatted_address());
            }

            return new Data(addresses);
        } catch (Exception e) {
            return new Data(e);
        }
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
    protected void onPostExecute(Data data) {
        master.onPostExecute(data);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute after a cancel; the master gets a new exception here in
        // place of a result.
        master.onCancelled(new Exception("Cancelled"));
    }
}
