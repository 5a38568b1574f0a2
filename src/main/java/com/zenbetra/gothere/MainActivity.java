/*
 * Shows the user's saved places as a grid of tiles, loaded through a CursorLoader from the places
 * content provider; a tap or an automatic countdown then opens turn-by-turn navigation to that
 * place and closes the activity. displayData reads the cursor into Data objects, keeps the first
 * shown place in first, lays the tiles out in rows sized by count and orientation, and starts the
 * countdown when the autostart preference is on. A Timer ticks every 100 ms, posts runCount to the
 * UI thread, and runCount launches first through goData once the deadline passes. Pause, destroy,
 * the stop button and menu use all go through stopCount, which cancels the countdown for good.
 * Without premium, only the first shown place is loaded.
 */
package com.zenbetra.gothere;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbetra.gothere.db.PlacesContentProvider;
import com.zenbetra.gothere.db.PlacesTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends MyActivity implements Thread.UncaughtExceptionHandler, View.OnClickListener, View.OnTouchListener, LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnCancelListener {

    /**
     * Rebuilt by every displayData call as a readable trace of each cursor row it read; it is
     * static and public, so it outlives the activity instance.
     */
    public static StringBuilder latest = new StringBuilder();

    // Set by displayData
    boolean isEmpty = true;

    // Set by onStart, onCreateContextMenu, onContextMenuClosed and onTouch
    private boolean buttonsDisabled = false;

    // Set by onCreateContextMenu
    private View currview = null;

    // Set by onPrepareOptionsMenu
    private boolean prepareDone = false;

    // Set by onCreate: the crash handler that was in place before this one
    private Thread.UncaughtExceptionHandler previousHandler;

    // Set by onLoadFinished
    private Data first; // null if empty

    // Set by onCreate
    private TextView countTxt;
    private LinearLayout panel;
    private LinearLayout empty;
    private LinearLayout wait;
    private LinearLayout startPanel;

    // Set by onCreate
    private Timer startTimer;
    /**
     * The single tick task; a TimerTask can be scheduled only once, which is why startStarted
     * guards the schedule call in startCount.
     */
    private TimerTask startTask;
    /**
     * Once true, no later load restarts the countdown and runCount will not launch; it survives
     * recreation through the saved instance state.
     */
    private boolean startCancel;
    private boolean startStarted;

    // Set by onCreate, startCount or stopCount
    private long startTarget;

    // Set by startCount
    private transient String countFmt; // not serializable
    /**
     * Format used when exactly one second is left; unlike countFmt it takes only the place name,
     * not a count.
     */
    private transient String countFmt1; // not serializable

    /***********************************************************************
     * ACTIVITY
     ***********************************************************************/

    public MainActivity() {
        super(R.layout.activity_main);
    }

    @Override
    protected void onCreate(final Bundle inState) {
        super.onCreate(inState);
        // The crash handler below is installed only for debuggable builds on Jelly Bean or later.
        boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The earlier handler is kept so uncaughtException can pass the crash on after logging
            // it.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        // UI
        this.wait = (LinearLayout) findViewById(R.id.wait);
        this.panel = (LinearLayout) findViewById(R.id.panel);
        this.empty = (LinearLayout) findViewById(R.id.empty);
        this.startPanel = (LinearLayout) findViewById(R.id.pnl_autostart);
        this.countTxt = (TextView) findViewById(R.id.txt_count);
        final Button stopBtn = (Button) findViewById(R.id.btn_stop);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCount();
            }
        });

        // Timer
        this.startStarted = false;
        startTimer = new Timer();
        // The Timer runs startTask on its own background thread, so the task posts runCount to the
        // UI thread, because runCount changes views.
        final Runnable runner = new Runnable() {

            @Override
            public void run() {
                runCount();
            }

        };
        this.startTask = new TimerTask() {

            @Override
            public void run() {
                MainActivity.this.runOnUiThread(runner);
            }

        };

        // Instance
        if (inState != null) {
            // Keys match onSaveInstanceState, which writes them only when they differ from these
            // defaults; 0 and false mean no countdown is pending.
            this.startTarget = inState.getLong("startTarget", 0);
            this.startCancel = inState.getBoolean("startCancel", false);
        } else {
            this.startTarget = 0;
            this.startCancel = false;
        }

        // Load
        fillData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A tap that navigates sets buttonsDisabled in onTouch, so tiles are re-enabled whenever
        // the activity comes back.
        buttonsDisabled = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The first prepare happens without user action, so it only forces another prepare and
        // sets prepareDone; every later prepare means the user opened the menu, which stops the
        // countdown.
        if (this.prepareDone) {
            stopCount();
        } else {
            invalidateOptionsMenu();
            supportInvalidateOptionsMenu();
            prepareDone = true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        stopCount();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Touches are ignored while the context menu is open, and the long-pressed tile is
        // remembered because onContextItemSelected and onContextMenuClosed both read it.
        this.buttonsDisabled = true;
        this.currview = v;
        final Data data = (Data) this.currview.getTag();
        menu.setHeaderTitle(data.getName());
        getMenuInflater().inflate(R.menu.menu_place, menu);
        // Premium-only items are greyed out here, and onContextItemSelected checks isPremium again
        // before acting on them.
        menu.findItem(R.id.place_add).setEnabled(this.isPremium);
        menu.findItem(R.id.place_hide).setEnabled(this.isPremium);
        menu.findItem(R.id.place_order).setEnabled(this.isPremium);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Stays false for ids not handled below, and for add or order without premium; the
        // superclass is not consulted.
        boolean result = false;
        final Data data = (Data) this.currview.getTag();
        switch (item.getItemId()) {
            case R.id.place_add:
                if (this.isPremium) {
                    addPlace();
                    result = true;
                }
                break;
            case R.id.place_edit:
                editPlace(data);
                result = true;
                break;
            case R.id.place_delete:
                deletePlace(data);
                result = true;
                break;
            case R.id.place_hide:
                hidePlace(data);
                result = true;
                break;
            case R.id.place_order:
                if (this.isPremium) {
                    managePlaces();
                    result = true;
                }
                break;
        }
        return result;
    }

    @Override
    public void onContextMenuClosed(final Menu menu) {
        this.buttonsDisabled = false;
        // The press left the tile grey in onTouch, so it is reset to the normal black background
        // here.
        this.currview.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // Logs the thread and the exception and finishes this activity before the crash is handed
        // on.
        final String msg = String.format("Uncaught exception in %s", thread.toString());
        Util.log("%s", msg);
        Util.log(ex);
        finish();
        // The previous handler still ends the process as it would have without this one.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    @Override
    public void onClick(final View v) {
        // The superclass sees the click first; only views tagged with a Data place trigger
        // navigation.
        super.onClick(v);

        final Object o = v.getTag();
        if (o != null && o instanceof Data) {
            final Data f = (Data) o;
            goData(f);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returns true for every event it handles, so the caller treats them as consumed; while
        // buttonsDisabled is set it returns false for all events.
        boolean done = false;
        if (!this.buttonsDisabled) {
            final int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final int w = v.getWidth();
            final int h = v.getHeight();
            // getX and getY are relative to the view, so the view's own bounds at the origin
            // decide whether the finger is still on the tile.
            final Rect rect = new Rect(0, 0, w, h);
            final boolean isIn = rect.contains(x, y);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false on ACTION_DOWN lets the view's own touch handling still see
                    // the press, which is what lets a long press open the registered context menu.
                    v.setBackgroundColor(0xFF7F7F7F);
                    return done;
                case MotionEvent.ACTION_MOVE:
                    if (isIn) {
                        v.setBackgroundColor(0xFF7F7F7F);
                    } else {
                        v.setBackgroundColor(Color.BLACK);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(Color.BLACK);
                    if (isIn) {
                        // Further touches are blocked before navigating so a second tap cannot
                        // launch twice; onStart clears the flag.
                        this.buttonsDisabled = true;
                        onClick(v);
                    }
                    break;
            }
            done = true;
        }
        return done;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // No selection is passed, so hidden places come back too and displayData skips rows whose
        // shown value is 0.
        final String[] proj = PlacesTable.getAll();
        final String order = PlacesTable.getDefaultSort();
        return new CursorLoader(this, PlacesContentProvider.CONTENT_URI, proj, null, null, order);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        displayData(data);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Nothing
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only values that differ from the defaults in onCreate are written.
        if (startTarget > 0) {
            outState.putLong("startTarget", startTarget);
        }
        if (startCancel) {
            outState.putBoolean("startCancel", startCancel);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopCount also sets startCancel, so returning to the activity never resumes an
        // interrupted countdown.
        stopCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCount();
    }

    /***********************************************************************
     * UTILITY
     ***********************************************************************/

    @Override
    protected void updateUI() {
        super.updateUI();
        // initLoader with the same id reuses the existing loader, so this redelivers its data
        // instead of creating a second loader.
        fillData();
    }

    private void managePlaces() {
        final Intent i = new Intent(THIS, OrderActivity.class);
        startActivity(i);
    }

    private void addPlace() {
        // In debuggable builds the DEBUG_ADD preference switches to PlaceActivity's debug add
        // path.
        if (Util.isDebug(THIS) && PreferenceManager.getDefaultSharedPreferences(THIS).getBoolean("DEBUG_ADD", false)) {
            PlaceActivity.debugAdd(THIS);
        } else {
            PlaceActivity.addPlace(THIS);
        }
    }

    private void editPlace(final Data data) {
        PlaceActivity.editPlace(THIS, data.getId());
    }

    private void hidePlace(final Data data) {
        PlaceActivity.hidePlace(THIS, data.getId());
    }

    private void deletePlace(final Data data) {
        PlaceActivity.deletePlace(THIS, data.getId());
    }

    private void displayData(final Cursor cursor) {
        final List<Data> list;

        //*********************************************************************
        // Initialize

        this.wait.setVisibility(View.GONE);
        // Cleared because the loop below both fills it and uses it to stop early for non-premium
        // users.
        this.first = null;

        list = new ArrayList<Data>();

        //*********************************************************************
        // Load

        final String[] cols = cursor.getColumnNames();
        for (int i = 0; i < cols.length; ++i) {
            Util.log("name #%d: '%s'", i, cols[i]);
        }

        // Cleared so the trace describes only this load.
        latest.setLength(0);
        // Premium reads every row; otherwise the loop stops right after the first shown row.
        // Example: rows hidden, A, B without premium reads rows 0 and 1 and yields the list [A].
        for (int i = 0; i < cursor.getCount() && (isPremium || this.first == null); ++i) {
            if (latest.length() > 0) {
                latest.append("; ");
            }
            latest.append(i);
            cursor.moveToPosition(i);

            latest.append(". id: ");
            final long id = cursor.getLong(PlacesTable.IND_ID);
            latest.append(id);

            latest.append(". shown: ");
            final int shown = cursor.getInt(PlacesTable.IND_SHOWN);
            latest.append(shown);
            // Hidden rows are traced but produce no tile.
            if (shown != 0) {
                latest.append(", name: ");
                final String name = cursor.getString(PlacesTable.IND_NAME);
                latest.append(name);

                latest.append(", address: ");
                final String address = cursor.getString(PlacesTable.IND_ADDRESS);
                latest.append(address);

                latest.append(", lat/lon: ");
                final String ll = cursor.getString(PlacesTable.IND_LATLON);
                latest.append(ll);

                final Data data = new Data(id, name, address, ll);
                // The first shown row in the loader's sort order becomes the countdown target.
                if (this.first == null) {
                    this.first = data;
                }
                list.add(data);
            }
        }

        //*********************************************************************
        // Display

        this.isEmpty = this.first == null;

        Util.setVisibleOrGone(this.panel, !this.isEmpty);
        Util.setVisibleOrGone(this.empty, this.isEmpty);
        if (!isEmpty) {
            // Earlier tiles are removed because each new load rebuilds the whole grid.
            this.panel.removeAllViews();

            final boolean autostart = Prefs.isAutostart(THIS);
            // The countdown panel shows only when autostart is on and the user has not cancelled
            // it.
            Util.setVisibleOrGone(this.startPanel, autostart && !this.startCancel);
            if (autostart && !this.startCancel) {
                final int seconds = Prefs.getSeconds(THIS);
                startCount(seconds);
            }

            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final List<List<Data>> disp = new ArrayList<List<Data>>();
            final int count = list.size();
            final int columns;
            // Column count depends on orientation and place count. Example: 5 places in landscape
            // fall in the range below 9, so 3 columns; 5 in portrait stay at 1 column.
            final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait) {
                if (count <= 6) {
                    columns = 1;
                } else {
                    columns = 2;
                }
            } else {
                if (count == 1) {
                    columns = 1;
                } else if (count < 5) {
                    columns = 2;
                } else if (count < 9) {
                    columns = 3;
                } else {
                    columns = 4;
                }
            }
            // The leftover places that don't fill a whole row go into a shorter first row
            final int prefRows = count % columns;
            // Example: 7 places in portrait gives columns = 2 and prefRows = 1, so there is one row
            // of 1, then three rows of 2, for 4 rows in all. After this, count - prefRows is a
            // multiple of columns, so list.get(i + j) stays in range.
            if (prefRows != 0) {
                final List<Data> l = new ArrayList<Data>();
                for (int i = 0; i < prefRows; ++i) {
                    l.add(list.get(i));
                }
                disp.add(l);
            }
            // Starting at prefRows, each pass takes one full row of exactly columns places.
            for (int i = prefRows; i < count; i += columns) {
                final List<Data> l = new ArrayList<Data>();
                for (int j = 0; j < columns; ++j) {
                    l.add(list.get(i + j));
                }
                disp.add(l);
            }

            final int rows = disp.size();
            // Text size shrinks as rows grow, with a floor of 12 dip. Example: portrait with 4
            // rows gives 48 minus 12, so 36 dip; landscape with 7 rows gives 51 minus 42, which is
            // 9, so 12 is used.
            final int orientFactor = isPortrait ? 3 : 6;
            final float baseSize = 45 + orientFactor;
            final float recSize0 = baseSize - (orientFactor * rows);
            final float recSize = recSize0 < 12? 12: recSize0;
            // Each row is added with weight 1, so the rows share the panel height equally.
            this.panel.setWeightSum(rows);
            final LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < rows; ++i) {
                if (i > 0) {
                    // A spacer goes between rows, never before the first.
                    final View view = inflater.inflate(R.layout.space, null);
                    this.panel.addView(view);
                }

                final List<Data> l = disp.get(i);
                final LinearLayout rowPanel;
                // A row holding one place puts its tile straight into the vertical panel without a
                // row wrapper.
                if (l.size() == 1) {
                    rowPanel = this.panel;
                } else {
                    rowPanel = new LinearLayout(THIS);
                    // A wider row gets a horizontal layout of weight 1 whose weight sum equals its
                    // tile count, so its tiles split the width evenly.
                    rowPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    rowPanel.setOrientation(LinearLayout.HORIZONTAL);
                    rowPanel.setBackgroundColor(Color.BLACK);
                    rowPanel.setWeightSum(l.size());
                    this.panel.addView(rowPanel);
                }

                for (int j = 0; j < l.size(); ++j) {
                    if (j > 0) {
                        // Vertical spacers go between tiles in the row, attached directly to
                        // rowPanel.
                        inflater.inflate(R.layout.vspace, rowPanel, true);
                    }

                    final Data data = l.get(j);
                    final View item = inflater.inflate(R.layout.item, null);
                    item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    rowPanel.addView(item);

                    final TextView name = (TextView) item.findViewById(R.id.name);
                    name.setText(data.getName());
                    name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recSize);

                    // The tag is what onClick, onCreateContextMenu and onContextItemSelected read
                    // to find the place behind a tile.
                    item.setTag(data);
                    item.setOnTouchListener(this);
                    // Registering the tile for a context menu makes a long press open the place
                    // menu built in onCreateContextMenu.
                    registerForContextMenu(item);
                }
            }
        }
    }

    private void startCount(final int seconds) {
        this.countFmt = getString(R.string.countFormat);
        this.countFmt1 = getString(R.string.countFormat1);
        // An existing deadline is kept, so a reload or a restored state does not push the
        // countdown back. Example: seconds = 5 sets the target 5,000,000,000 ns after now;
        // nanoTime is monotonic, so clock changes do not affect it.
        if (this.startTarget == 0) {
            final long now = System.nanoTime();
            this.startTarget = now + 1000000000L * seconds;
        }

        new Exception("startCount").printStackTrace();
        // The task is scheduled at most once per activity: the first tick runs at once, then one
        // every 100 ms.
        if (!this.startStarted) {
            this.startStarted = true;
            this.startTimer.scheduleAtFixedRate(this.startTask, 0, 100);
        }
    }

    private void runCount() {
        final long now = System.nanoTime();
        final long diff = this.startTarget - now;
        final float secs = (float) diff / 1000000000.0f;
        // Whole seconds left, rounded down. Example: 2.3 s left gives 2 and countFmt; 1.6 s gives
        // 1 and countFmt1; 0.6 s gives 0 and clears the text.
        final int isec = (int) Math.floor(secs);
        final String message;
        if (isec > 1) {
            message = String.format(this.countFmt, this.first.getName(), isec);
        } else if (isec == 1) {
            message = String.format(this.countFmt1, this.first.getName());
        } else {
            message = null;
        }
        this.countTxt.setText(message);
        // A tick already posted to the UI thread can still run after stopCount, which sets
        // startTarget to 0 and makes secs very negative; the startCancel check keeps that tick
        // from launching.
        if (secs < 0.25 && !this.startCancel) {
            // The countdown is stopped before leaving so no further tick fires.
            stopCount();
            goData(this.first);
        }
    }

    private void stopCount() {
        // Clearing the target and setting startCancel make the stop permanent for this activity
        // and its saved state; a cancelled Timer cannot schedule again.
        this.startTarget = 0;
        this.startCancel = true;
        this.startTimer.cancel();
        this.startPanel.setVisibility(View.GONE);
    }

    private void fillData() {
        // Loader id 0 with this activity as callbacks; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void goData(final Data data) {
        final String address = data.getAddress();
        final String latlon = data.getLatlon();

        final String q;
        // The address is preferred; coordinates are used only when there is no address.
        if (address != null) {
            q = address;
        } else if (latlon != null) {
            q = latlon;
        } else {
            q = null;
        }
        // A place with neither address nor coordinates shows an alert and does not navigate.
        if (q == null) {
            final Exception e = new Exception("No data");
            Util.showAlert(THIS, R.string.no_data, e);
        } else {
            // Runs of whitespace become '+' in the navigation query, and the intent's URI encodes
            // the rest. For example, "10  Main St #2" becomes "10+Main+St+%232".
            final String q2 = q.replaceAll("\\s+", "+");
            // In debuggable builds the DEBUG_GO preference shows the query as a toast instead of
            // launching navigation.
            if (Util.isDebug(THIS) && PreferenceManager.getDefaultSharedPreferences(THIS).getBoolean("DEBUG_GO", false)) {
                Util.toast(THIS, q2);
            } else {
                // Plus signs and commas are left unencoded, so the space separators and coordinate
                // pairs reach the Maps app literally, and the package pin sends the intent only to
                // that app.
                final Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(q2, "+,"));
                final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
                // The activity closes once navigation has been launched.
                finish();
            }
        }
    }

}
