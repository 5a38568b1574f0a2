/*
 * Edits one saved place: a name plus either a typed address or a device location, stored through
 * the places content provider. Static helpers open this screen for a new or existing row, with the
 * row URI carried in an intent extra, and hide or delete rows directly. A Google API client
 * supplies a last-known or freshly requested location, which a geocoder task turns into the
 * address field; a typed address can instead be checked by a background task whose matches fill a
 * spinner. saveItem inserts the row the first time and updates it after that, and it runs from the
 * add button, on pause and when instance state is saved.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.database.sqlite.SQLiteConstraintException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenbetra.gothere.db.PlacesContentProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlaceActivity
        extends MyActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private EditText nameText;
    private EditText addressText;
    private EditText latlonText;
    private ImageButton checkBtn;
    private Spinner choiceSel;
    private ImageButton hereBtn;
    private ProgressBar locationProg;

    /**
     * Name as loaded by fillData; a failed update puts it back in the name field.
     */
    private String originalName;

    /**
     * Latest device fix; it is written as "lat,lon" on save, and typing in the address field
     * resets it to null.
     */
    private Location location;

    /**
     * Row being edited; null until the first successful insert, after which every save is an
     * update.
     */
    private Uri placeUri = null;

    private LocationListener locationListener;

    private GoogleApiClient google;

    /**
     * Attached only while the address field has focus, so only typing clears the location; text
     * set by code while the field is unfocused keeps it.
     */
    private TextWatcher addressWatcher;

    /**
     * Last "here" or "retry" state recorded by setHereBtn; cancelLocation restores the button to
     * this text and icon.
     */
    private int hereRes = R.string.btn_waiting;
    private int hereDraw = android.R.drawable.ic_menu_agenda;

    public PlaceActivity() {
        super(R.layout.activity_place);
    }

    // DEBUG METHOD
    public static void debugAdd(Activity activity) {
        ContentValues values = new ContentValues();
        Date now = new Date();
        long millis = now.getTime();
        // Keeps the low 8 bits, so the name is a binary string of at most eight digits; for
        // example, millis ending in 0x2A gives "101010".
        millis = millis & 0xFFL;
        String name = Integer.toBinaryString((int)millis);
        values.put("name", name);
        values.put("address", "nothing to see here");
        values.put("shown", 1);
        activity.getContentResolver().insert(PlacesContentProvider.CONTENT_URI, values);
    }

    static void editPlace(Context context, long placeId) {
        Uri placeUri = ContentUris.withAppendedId(PlacesContentProvider.CONTENT_URI, placeId);
        Intent intent = new Intent(context, PlaceActivity.class);
        // onCreate reads this extra back under the same key to load the row.
        intent.putExtra(PlacesContentProvider.CONTENT_ITEM_TYPE, placeUri);
        context.startActivity(intent);
    }

    static void hidePlace(Context context, long placeId) {
        Uri placeUri = ContentUris.withAppendedId(PlacesContentProvider.CONTENT_URI, placeId);
        ContentValues placeValues = new ContentValues();

        // Hiding only clears the shown flag, so the row and its data remain.
        placeValues.put("shown", 0);
        context.getContentResolver().update(placeUri, placeValues, null, null);
    }

    static void deletePlace(Context context, long placeId) {
        Uri placeUri = ContentUris.withAppendedId(PlacesContentProvider.CONTENT_URI, placeId);

        context.getContentResolver().delete(placeUri, null, null);
    }

    static void addPlace(Context context) {
        Intent intent = new Intent(context, PlaceActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        google = new GoogleApiClient.Builder(THIS)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        google.connect();

        nameText = (EditText) findViewById(R.id.place_name);
        addressText = (EditText) findViewById(R.id.place_address);
        latlonText = (EditText) findViewById(R.id.place_latlon);

        Button addBtn = (Button) findViewById(R.id.place_add);
        Button removeBtn = (Button) findViewById(R.id.place_remove);
        hereBtn = (ImageButton) findViewById(R.id.place_here);
        checkBtn = (ImageButton) findViewById(R.id.place_check);
        choiceSel = (Spinner) findViewById(R.id.place_choose);
        locationProg = (ProgressBar) findViewById(R.id.place_wait);

        Bundle extras = getIntent().getExtras();

        // Restores the URI of a row inserted before the activity was recreated, so the next save
        // updates it instead of inserting it again.
        placeUri = (savedInstanceState == null)
                ?  null
                : (Uri) savedInstanceState.getParcelable(PlacesContentProvider.CONTENT_ITEM_TYPE);

        // When the launching intent has extras, its URI replaces the restored one and the form is
        // filled from that row.
        if (extras != null) {
            placeUri = (Uri) extras.getParcelable(PlacesContentProvider.CONTENT_ITEM_TYPE);
            fillData(placeUri);
        }

        addressWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check button is enabled only when there is address text; a non-empty typed
                // address replaces any fetched location.
                Util.setImageButtonEnabled(checkBtn, s.length() > 0);
                if (s.length() != 0) {
                    latlonText.setText(null);
                    location = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        addressText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    addressText.addTextChangedListener(addressWatcher);
                } else {
                    addressText.removeTextChangedListener(addressWatcher);
                }
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveItem(false) reports errors as alerts and keeps the screen open on failure;
                // on success finish() triggers onPause, whose save finds placeUri set and only
                // updates the row.
                setResult(RESULT_OK);
                if (saveItem(false))
                    finish();
            }
        });

        removeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both steps must come before finish(): with the form empty and placeUri nulled,
                // the save in onPause returns early instead of inserting the row again.
                clearForm();
                removeItem();
                finish();
            }
        });

        setHereBtn(R.string.btn_waiting, R.drawable.ic_menu_moreoverflow);
        hereBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress bar means a request is running, so a click cancels it;
                // otherwise "here" reads the last known fix and "retry" asks for a fresh one.
                if (locationProg.getVisibility() == View.GONE) {
                    if (hereRes == R.string.btn_here) {
                        getLocation();
                    } else if (hereRes == R.string.btn_retry) {
                        requestLocation();
                    }
                } else {
                    cancelLocation();
                }
            }
        });

        hereBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press always starts a fresh request, whatever the button state.
                requestLocation();
                return true;
            }
        });

        Util.setImageButtonEnabled(hereBtn, false);

        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressText.getText().toString().trim();
                if (address.length() == 0)
                    return;
                checkAddress(address);
            }
        });

        Util.setImageButtonEnabled(checkBtn, false);

        choiceSel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the count header, which is also selected when the adapter is set,
                // so only real choices copy their tag text into the address field and swap the
                // views back.
                if (i != 0) {
                    String address = (String)view.getTag();
                    addressText.setText(address);
                    choiceSel.setVisibility(View.GONE);
                    addressText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> adapterView) {

            }
        } );

        locationProg.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves before the URI is written, so a row inserted by this save is the one recorded.
        saveItem(true);
        outState.putParcelable(PlacesContentProvider.CONTENT_ITEM_TYPE, placeUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates before saving so that no listener outlives the visible screen.
        cancelLocation();
        saveItem(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        google.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Util.log("==============================");
        Util.log("==============================");
        Util.log("==============================");
        Util.log("onConnected with %s", bundle);
        // The "here" button stays disabled, with the waiting text, until the client connects.
        setHereBtn(R.string.btn_here, android.R.drawable.ic_menu_compass);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Util.log("==============================");
        Util.log("==============================");
        Util.log("==============================");
        Util.log("onConnectionSuspended with %d", i);
        setHereBtn(R.string.btn_waiting, android.R.drawable.ic_dialog_alert);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Util.log("==============================");
        Util.log("==============================");
        Util.log("==============================");
        Util.log("onConnectoinFailed with %s", connectionResult);
        setHereBtn(R.string.btn_waiting, android.R.drawable.ic_dialog_alert);
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // These three controls are gone unless isPremium is true.
        Util.setVisibleOrGone(checkBtn, isPremium);
        Util.setVisibleOrGone(hereBtn, isPremium);
        Util.setVisibleOrGone(latlonText, isPremium);
    }

    private void getLocation() {
        if (google == null) {
            Util.showAlert(THIS, R.string.no_play);
        } else {
            // May return null when no recent fix exists; the fallback then asks for live updates.
            Location loc = LocationServices.FusedLocationApi.getLastLocation(google);
            if (loc == null) {
                Util.toast(THIS, R.string.req_location);
                requestLocation();
            } else {
                setLocation(loc);
            }
        }
    }

    private void checkAddress(String address) {
        AddressCheckMaster master = new MyAddressCheckMaster(address);
        AddressCheckTask task = new AddressCheckTask(THIS, master);

        task.execute(address);
    }

    private void setLocation(Location loc) {
        GeocoderMaster master = new MyGeocoderMaster();
        GeocoderTask task = new GeocoderTask(THIS, master);

        // Reverse geocoding runs in the background; its result later overwrites the address field
        // through MyGeocoderMaster.
        task.execute(loc);

        location = loc;
        // The display uses ", " between the values, while saveItem stores them joined by ","
        // alone.
        String latLon = String.valueOf(location.getLatitude())
                + ", "
                + String.valueOf(location.getLongitude());
        latlonText.setText(latLon);
        setHereBtn(R.string.btn_retry, R.drawable.ic_menu_refresh);
    }

    private void requestLocation() {
        setHereBtn(R.string.btn_cancel, android.R.drawable.ic_menu_close_clear_cancel);
        locationProg.setVisibility(View.VISIBLE);
        Util.log("==============================");
        Util.log("==============================");
        Util.log("==============================");
        Util.log("about to request location");
        LocationRequest r = new LocationRequest();
        r.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Balanced-power updates every 15 seconds, but the listener below takes the first fix and
        // cancels, so each request acts as one-shot.
        r.setInterval(15 * 1000);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The parameter hides the field of the same name; setLocation is what stores it in
                // the field.
                setLocation(location);
                cancelLocation();
            }
        };

        LocationServices.FusedLocationApi.requestLocationUpdates( google, r, locationListener);
    }

    private void cancelLocation() {
        // Restores the recorded state, not "cancel", because setHereBtn never records the cancel
        // text.
        setHereBtn(hereRes, hereDraw);
        locationProg.setVisibility(View.GONE);
        // The listener is kept after removal, so later cancels remove the same listener again.
        if (locationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(google, locationListener);
        }
    }

    /**
     * The background icon is always set, but the state is recorded only for "here" and "retry";
     * "here" falls through to the "cancel" case to become enabled, and any other text, such as
     * "waiting", leaves the button disabled.
     */
    private void setHereBtn(int textId, int iconId) {
        hereBtn.setBackgroundResource(iconId);
        boolean flag;
        switch (textId) {
            case R.string.btn_here:
                hereRes = textId;
                hereDraw = iconId;
            case R.string.btn_cancel:
                flag = true;
                break;
            case R.string.btn_retry:
                hereRes = textId;
                hereDraw = iconId;
                flag = true;
                break;
            default:
                flag = false;
        }
        Util.setImageButtonEnabled(hereBtn, flag);
    }

    private void removeItem() {
        if (placeUri != null) {
            Util.log("this is a delete of %s", placeUri);
            getContentResolver().delete(placeUri, null, null);
            placeUri = null;
        }
    }

    private void clearForm() {
        nameText.setText(null);
        addressText.setText(null);
        Util.setImageButtonEnabled(checkBtn, false);
        latlonText.setText(null);
    }

    /**
     * The latlon text is only shown; location stays null, so an update leaves the stored latlon
     * unchanged unless a new fix is taken.
     */
    private void fillData(Uri placeUri) {

        String[] projection = { "name",
                                "address",
                                "latlon" };
        Cursor cursor = getContentResolver().query(placeUri,
                projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();

            originalName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            nameText.setText(originalName);
            addressText.setText(cursor.getString(cursor.getColumnIndexOrThrow("address")));
            latlonText.setText(cursor.getString(cursor.getColumnIndexOrThrow("latlon")));

            cursor.close();
        }
    }

    /**
     * partial is true for the automatic saves on pause and state save, which show a toast; false
     * for the add button, which shows an alert. It returns false if validation or the database
     * write fails.
     */
    private boolean saveItem(boolean partial) {
        boolean ok = true;
        String name = nameText.getText().toString().trim();
        String address = addressText.getText().toString().trim();

        // A new place with a blank name and blank address is not saved, and this still counts as
        // success.
        if (placeUri == null && address.length() == 0 && name.length() == 0)
            return ok;

        // A blank name defaults to the current date and time in the default locale format, which
        // is also shown in the field.
        if (name.length() == 0) {
            DateFormat date = DateFormat.getDateTimeInstance();
            name = date.format(new Date());
            nameText.setText(name);
        }

        try {
            // A place needs either a fix or an address; any exception raised here is reported and
            // the save is dropped before anything is written.
            if (location == null && address.length() == 0) {
                Util.thrower(THIS, R.string.addr_empty);
            }
        } catch (Exception e) {
            String text = e.getMessage();
            if (partial) {
                Util.toast(THIS, text);
            } else {
                Util.showAlert(THIS, text, e);
            }
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        // A blank address is stored as null, not as an empty string.
        values.put("address", address.length() == 0 ? null : address);
        if (location != null) {
            String coord = location.getLatitude() + ","
                         + location.getLongitude();
            values.put("latlon", coord);
        }
        if (placeUri == null) {
            values.put("shown", 1);
            // New rows are created visible, with the largest ord value.
            values.put("ord", Integer.MAX_VALUE);
            Util.log("this is an insert of %s", values.toString());
            try {
                placeUri = getContentResolver().insert(PlacesContentProvider.CONTENT_URI, values);
                Util.log("placeUri is now %s", placeUri);
            } catch (SQLException e) {
                String text;
                ok = false;
                Class clazz = e.getClass();
                Util.log("sql exception %s", clazz.getSimpleName());
                // A failed insert clears the name; a constraint failure is reported with the
                // "place exists" message.
                nameText.setText(null);
                if (e instanceof SQLiteConstraintException) {
                    text = getString(R.string.place_exists);
                } else {
                    text = Util.getMessage(e);
                }
                if (partial) {
                    Util.toast(THIS, text);
                } else {
                    Util.showAlert(THIS, text);
                }
            }
        } else {
            Util.log("this is an update of %s from %s", placeUri.toString(), values.toString());
            try {
                getContentResolver().update(placeUri, values, null, null);
            } catch (SQLException e) {
                String text;
                ok = false;
                Class clazz = e.getClass();
                Util.log("sql exception %s", clazz.getSimpleName());
                // A failed update puts back the name loaded by fillData.
                nameText.setText(originalName);
                if (e instanceof SQLiteConstraintException) {
                    text = getString(R.string.place_exists2);
                } else {
                    text = Util.getMessage(e);
                }
                if (partial) {
                    Util.toast(THIS, text);
                } else {
                    Util.showAlert(THIS, text);
                }
            }
        }

        return ok;
    }

    /**
     * Handles the result of an address check for the typed address in original, which becomes the
     * first real choice in the spinner.
     */
    private class MyAddressCheckMaster extends AddressCheckMaster {

        private final String original;

        protected MyAddressCheckMaster(String address) {
            super(PlaceActivity.this.THIS);
            this.original = address;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPostExecute(AddressCheckTask.Data result) {
            String text;
            int resId;
            try {
                // A null result, a stored exception or a result without addresses all end in the
                // alert in the catch block.
                if (result == null)
                    throw new Exception("No result returned");
                if (result.hasException())
                    throw result.getException();
                if (!result.hasAddresses()) {
                    String clazz = result.getClass().getSimpleName();
                    text = getString(R.string.unexpected_result, clazz);
                    throw new Exception(text);
                }
                ArrayList<String> addresses = new ArrayList<String>(result.getAddresses());
                for (String one: addresses) {
                    Util.log("result: %s", one);
                }
                int size = addresses.size();
                if (size == 1) {
                    resId = R.string.address_count1;
                } else {
                    resId = R.string.address_count;
                }
                // The count text is chosen for singular or plural; for example, 3 matches use
                // address_count formatted with 3.
                text = getString(resId, size);
                if (size == 0) {
                    choiceSel.setVisibility(View.GONE);
                    addressText.setVisibility(View.VISIBLE);
                    Util.toast(THIS, text);
                } else {
                    // With 2 matches a and b, the spinner list becomes [count text, original, a,
                    // b]; the header at position 0 is hidden from the drop-down by MyAdapter.
                    addresses.add(0, text);
                    addresses.add(1, original);
                    SpinnerAdapter adapter = new MyAdapter(addresses);
                    choiceSel.setAdapter(adapter);
                    choiceSel.setVisibility(View.VISIBLE);
                    addressText.setVisibility(View.GONE);
                }

            } catch (Throwable t) {
                t.printStackTrace();
                text = Util.getMessage(t);
                Util.showAlert(THIS, text, t);
            }
        }
    }

    private class MyGeocoderMaster extends GeocoderMaster {

        protected MyGeocoderMaster() {
            super(PlaceActivity.this.THIS);
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        /**
         * Puts the reverse-geocoded address into the address field; on failure it shows an alert
         * instead.
         */
        @Override
        public void onPostExecute(GeocoderTask.Data result) {
            String text = null;
            try {
                if (result == null)
                    throw new Exception("No address was returned.");
                if (result.hasException())
                    throw result.getException();
                if (!result.hasAddress()) {
                    String clazz = result.getClass().getSimpleName();
                    String message = getString(R.string.unexpected_result, clazz);
                    throw new Exception(message);
                }
                text = result.getAddress();
            } catch (Throwable t) {
                Util.showAlert(THIS, t);
                return;
            } finally {
                // finally also runs after the catch returns. On failure text is still null, so the
                // address field is cleared, and a blank name still gets the date-time default. The
                // watcher is off for this text, even in a focused field, so the location stays.
                addressText.removeTextChangedListener(addressWatcher);
                addressText.setText(text);
                if (addressText.hasFocus()) addressText.addTextChangedListener(addressWatcher);
                if (nameText.getText().toString().trim().length() == 0) {
                    DateFormat date = DateFormat.getDateTimeInstance();
                    text = date.format(new Date());
                    nameText.setText(text);
                }
            }
        }
    }

    /**
     * Spinner adapter whose item 0 is a header that shows only in the closed spinner and whose
     * item 1 is the typed address.
     */
    private class MyAdapter extends ArrayAdapter<String> {

        public MyAdapter(ArrayList<String> list) {
            super(THIS, R.layout.spinner_item, android.R.id.text1, list);

            setDropDownViewResource(R.layout.spinner_dropdown_item);
        }

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // The item text is stored as the view tag because the selection listener reads the
            // chosen address from view.getTag().
            v.setTag(getItem(position));
            return v;
        }

        @Override
        public View getDropDownView(
                int position,
                View convertView,
                ViewGroup parent) {
            View v;
            // The header returns a zero-height, gone view, so it takes no room and cannot be
            // picked in the drop-down.
            if (position == 0) {
                TextView tv = new TextView(getContext());
                tv.setHeight(0);
                tv.setVisibility(View.GONE);
                v = tv;
            } else {
                // Passing null instead of convertView stops a recycled zero-height header view
                // from being reused for a real row.
                v = super.getDropDownView(position, null, parent);
                // Position 1, the typed address, has an opaque light grey background; the matches
                // are white.
                v.setBackgroundColor((position == 1) ? 0xFFDDDDDD : Color.WHITE);
            }

            parent.setVerticalScrollBarEnabled(false);

            return v;
        }
    }

}
