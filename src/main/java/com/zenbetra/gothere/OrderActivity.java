/*
 * Shows the stored places in a reorderable list and exports or imports them as an XML file. A
 * cursor loader queries the places content provider. onLoadFinished copies each row into the Data
 * object used for export, then hands the cursor to MyAdapter, which keeps each row's shown flag
 * and name by position. The up and down buttons rewrite every row's order in one batch, and the
 * check box updates one row's shown flag. Export and import first open FilePickerActivity;
 * onActivityResult then reads or writes the XML on a background thread and reports back on the UI
 * thread.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenbetra.gothere.db.PlacesContentProvider;
import com.zenbetra.gothere.db.PlacesTable;
import com.zenbetra.gothere.xml.Data;
import com.zenbetra.gothere.xml.Place;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class OrderActivity extends MyActivity implements LoaderManager.LoaderCallbacks<Cursor>, FilePickerActivity.Client {
    /**
     * Request codes that tell the two picker launches apart in onActivityResult; each is also put
     * into the picker's bundle.
     */
    private static final int CODE_PICKER_EXPORT = 8888;
    private static final int CODE_PICKER_IMPORT = 8887;

    /**
     * The loader's latest cursor, null before the first load and after a reset; doClick reads row
     * ids from it and only reports an alert while it is null.
     */
    private Cursor cursor = null;
    private SimpleCursorAdapter adapter;

    /**
     * Places of the last load as Place objects. Export writes a copy of this list and import takes
     * its names to number duplicates; the constructor gives it an empty list so both work before
     * any load.
     */
    private Data data = new Data();

    private ListView placesList;
    /**
     * Row whose context menu is open: set in onCreateContextMenu, read in onContextItemSelected
     * and cleared when the menu closes.
     */
    private View currview;

    public OrderActivity() {
        super(R.layout.activity_order);
        data.setPlaces(new ArrayList<>());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // find the list view
        placesList = (ListView) findViewById(R.id.places);

        fillData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        currview = v;
        // MyAdapter.getView sets this tag as position, name and row id, in that order.
        final Object[] tag = (Object[]) currview.getTag();
        final int position=(int) tag[0];
        menu.setHeaderTitle((String) tag[1]);
        Util.log("create: %s for pos: %d",menu,position);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_manage, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Index 2 of the row's tag is the row id from getItemId; the add action does not use it.
        final long id=(long) ((Object[]) currview.getTag())[2];
        boolean result;
        switch (item.getItemId()) {
            case R.id.place_add:
                PlaceActivity.addPlace(this);
                result=true;
                break;
            case R.id.place_edit:
                PlaceActivity.editPlace(this,id);
                result=true;
                break;
            case R.id.place_delete:
                PlaceActivity.deletePlace(this,id);
                result=true;
                break;
            default:
                result=false;
                break;
        }
        return result;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        currview=null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All columns in the default sort; the PlacesTable IND_ constants read elsewhere index
        // into this projection.
        final String[] proj = PlacesTable.getAll();
        final String sort = PlacesTable.getDefaultSort();
        return new CursorLoader(this, PlacesContentProvider.CONTENT_URI, proj, null, null, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.cursor=data;
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run and the
        // list stays empty.
        cursor.moveToFirst();
        // Cleared first so each load replaces the places instead of appending to them.
        this.data.getPlaces().clear();
        while(!cursor.isAfterLast()) {
            final Place place=new Place();
            place.setName(cursor.getString(PlacesTable.IND_NAME));
            place.setAddress(cursor.getString(PlacesTable.IND_ADDRESS));
            place.setLatlon(cursor.getString(PlacesTable.IND_LATLON));
            place.setOrder(cursor.getInt(PlacesTable.IND_ORDER));
            place.setShown(cursor.getInt(PlacesTable.IND_SHOWN));
            this.data.getPlaces().add(place);
            cursor.moveToNext();
        }
        Util.log("onloadfinished, cursor has %d items",data.getCount());
        // The adapter's swapCursor walks this same cursor again and moves its position.
        adapter.swapCursor(data);
        final LinearLayout empty=(LinearLayout) findViewById(R.id.empty);
        // The empty hint shows only when the query returned zero rows.
        Util.setVisibleOrGone(empty, data.getCount() == 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.cursor=null;
        // With a null cursor the adapter also drops its checks array.
        adapter.swapCursor(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case CODE_PICKER_IMPORT: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen path as a string extra.
                    final String path = intent.getStringExtra(RESULT_FILE);
                    final File file = new File(path);
                    if(file.exists()) {
                        final ArrayList<String> names=new ArrayList<>();
                        // Snapshot of the current names, taken here because a reload refills the
                        // list on this thread. makeName appends each name it produces, so
                        // duplicates inside the imported file are numbered too.
                        for(Place p:data.getPlaces()) names.add(p.getName());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Serializer serializer = new Persister();
                                    // This local shadows the field, so the file's places never
                                    // touch the list built from the loader.
                                    final Data data = serializer.read(Data.class, file);
                                    for(Place place:data.getPlaces()) {
                                        // Example: with "Home" already stored, an imported "Home"
                                        // is inserted as "Home #2", and a second "Home" in the
                                        // same file as "Home #3".
                                        final String name=makeName(names,place.getName());
                                        Util.log("Importing %s < %s %s %s %d %b",name,place.getName(),place.getAddress(),place.getLatlon(),place.getOrder(),place.isShown()>0);
                                        // Only the name, address and shown columns are put into
                                        // each insert.
                                        final ContentValues values=new ContentValues();
                                        values.put("name", name);
                                        values.put("address", place.getAddress());
                                        values.put("shown",place.isShown());
                                        getContentResolver().insert(PlacesContentProvider.CONTENT_URI,values);
                                    }
                                    // The count is of all places in the file, renamed ones
                                    // included.
                                    final String str=getString(R.string.imported,data.getPlaces().size());
                                    // The toast must be shown from the UI thread, so it is posted
                                    // with runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.toast(OrderActivity.this,str);
                                        }
                                    });
                                } catch (final Exception e) {
                                    // A failure while reading or inserting ends the loop; rows
                                    // already inserted stay in the provider.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.showAlert(OrderActivity.this,e);
                                        }
                                    });

                                }
                            }
                        }).start();
                    } else {
                        Util.toast(this, R.string.file_nosuch);
                    }
                } else if (resultCode == RESULT_ERR) {
                    // With an error result, an alert is shown only if the picker returned an
                    // exception.
                    final Exception ex = (Exception) intent.getSerializableExtra(ERROR);
                    if (ex != null) {
                        final String message = intent.getStringExtra(ERROR_MSG);
                        Util.showAlert(this, message, ex);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Util.toast(this, R.string.cancelled);
                } else {
                    // Any other result code is unexpected and shown as a bugcheck alert.
                    Util.showAlert(this, new Bugcheck(this, "OA:176"));
                }
                break;
            }
            case CODE_PICKER_EXPORT: {
                if (resultCode == Activity.RESULT_OK) {
                    final String path = intent.getStringExtra(RESULT_FILE);
                    final File file = new File(path);
                    // An existing file is overwritten only when the picker returned OVR_CONFIRM as
                    // true; otherwise the user just gets a toast.
                    if(file.exists() && !intent.getBooleanExtra(OVR_CONFIRM, false)) {
                        Util.toast(this, R.string.file_exists);
                    } else {
                        // A copy taken here, because a reload refills the list on this thread.
                        final Data out=new Data();
                        out.setPlaces(new ArrayList<>(data.getPlaces()));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Creates missing parent directories; its result is ignored,
                                    // so a failure surfaces from the write.
                                    file.getParentFile().mkdirs();
                                    final Serializer serializer = new Persister();
                                    serializer.write(out, file);
                                    final String str=getString(R.string.exported,out.getPlaces().size());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.toast(OrderActivity.this,str);
                                        }
                                    });
                                } catch (final Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.showAlert(OrderActivity.this, e);
                                        }
                                    });

                                }
                            }
                        }).start();
                    }
                } else if (resultCode == RESULT_ERR) {
                    final Exception ex = (Exception) intent.getSerializableExtra(ERROR);
                    if (ex != null) {
                        final String message = intent.getStringExtra(ERROR_MSG);
                        Util.showAlert(this, message, ex);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Util.toast(this, R.string.cancelled);
                } else {
                    Util.showAlert(this, new Bugcheck(this, "OA:175"));
                }
                break;
            }
            default:
                // A result for an unknown request code: every extra is listed as a "key->value"
                // line in the alert.
                StringBuilder sb = new StringBuilder();
                Throwable t;
                if (intent == null) {
                    final String str = "No intent returned";
                    sb.append(str);
                    t = new Exception(str);
                } else {
                    Bundle data = intent.getExtras();
                    // Missing extras give an empty listing instead of a null bundle.
                    if (data == null) data = new Bundle();
                    for (final String key : data.keySet()) {
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(key).append("->").append(data.get(key));
                    }
                    // Without an ERROR extra t is null.
                    t=(Throwable) data.get(ERROR);
                }
                Util.showAlert(this, sb.toString(), t);
                break;
        }
    }

    public void exportPlaces() {
        final Intent intent = new Intent(this, FilePickerActivity.class);
        final Bundle data=getExportImportBundle();
        // TYPE_SAVE or TYPE_OPEN sets the picker's mode; the request code also travels in the
        // bundle.
        data.putString(TYPE, TYPE_SAVE);
        data.putInt(REQUEST_CODE,CODE_PICKER_EXPORT);
        intent.putExtras(data);
        startActivityForResult(intent,CODE_PICKER_EXPORT);
    }

    public void importPlaces() {
        final Intent intent = new Intent(this, FilePickerActivity.class);
        final Bundle data=getExportImportBundle();
        data.putString(TYPE, TYPE_OPEN);
        data.putInt(REQUEST_CODE,CODE_PICKER_IMPORT);
        intent.putExtras(data);
        startActivityForResult(intent,CODE_PICKER_IMPORT);
    }

    private Bundle getExportImportBundle() {
        final Bundle data=new Bundle();
        final String iniDir;
        // Starts in the external files directory when external storage is mounted, else in the
        // app's internal files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final File extfiledir = Util.getExtFileDir();
            iniDir = extfiledir.getPath();
        } else {
            iniDir = getFilesDir().getPath();
        }
        data.putString(INITIAL_DIR,iniDir);
        data.putString(EXTENSION,".xml");
        return data;
    }

    /**
     * Returns a name unique among names and records it there. Exact matches and names starting
     * with "name #" are counted, and any hit gives "name #(count+1)", or the next number that is
     * free. Example: with "Home" and "Home #2" present, "Home" becomes "Home #3".
     */
    private String makeName(ArrayList<String> names, String name) {
        // Trace: names ["Home", "Home #2"], name "Home" gives cnt 2, so nm is "Home #3", which is
        // free and gets added.
        int cnt=0;
        for(String s:names) {
            if(s.equals(name)) {
                ++cnt;
            } else {
                if(s.startsWith(name+" #")) ++cnt;
            }
        }
        String nm;
        if(cnt==0) nm=name; else nm=name+" #"+Integer.toString(cnt+1);
        while(names.contains(nm)) nm=name+" #"+Integer.toString(++cnt+1);
        names.add(nm);
        return nm;
    }

    //-------------------------------------------------------------------------------
    // Private methods
    //-------------------------------------------------------------------------------

    /**
     * load data into list view
     */
    private void fillData() {
        final String[] from = new String[] { "_id", "name"};
        // Loader 0 reports to this activity's callbacks; the adapter starts with no cursor and
        // gets one in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        cursor=null;
        // Maps the _id and name columns to the R.id.id and R.id.name views of each row.
        adapter = new MyAdapter(cursor, from, new int[] {R.id.id, R.id.name});
        placesList.setAdapter(adapter);
    }

    private void doClick(int position, boolean isUp) {
        // Without a cursor there are no ids to reorder.
        if(cursor==null) {
            final String str=getString(R.string.bugcheck,"OrderActivity:175");
            final Exception ex=new Exception("Bugcheck: OrderActivity:175 with position: "+position+", isUp: "+isUp);
            Util.showAlert(this,str,ex);
        } else {
            // get the list of items
            final List<Long> ids = new ArrayList<>();
            // Ids are collected in the cursor's order, which is the loader's default sort.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ids.add(cursor.getLong(PlacesTable.IND_ID));
            }
            Util.log("item at %d wants to move %s", position, isUp ? "UP" : "DOWN");
            Util.log("before: %s", ids);
            // move the item one place up if isUp, one place down otherwise
            final Long mover = ids.remove(position);
            // Example: ids [7, 3, 9], position 1 moving up: removing gives [7, 9], inserting at 0
            // gives [3, 7, 9]. getView disables up on the first row and down on the last, so the
            // index stays in range.
            ids.add(isUp ? position - 1 : position + 1, mover);
            Util.log("after: %s", ids);
            // now update everything in the results array
            final ArrayList<ContentProviderOperation> operations=new ArrayList<>();
            // Every row gets ord set to its new index plus one, so the order becomes 1 to n
            // whatever the earlier values were.
            for (int i=0;i<ids.size();i++) {
                Long id=ids.get(i);
                final ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(PlacesContentProvider.CONTENT_URI);
                op.withSelection(PlacesTable.queryID(), new String[] {id.toString()});
                op.withValue("ord", i+1);
                operations.add(op.build());
            }
            // and go
            try {
                // All updates go in one batch; a failure is only printed.
                getContentResolver().applyBatch(PlacesContentProvider.AUTHORITY, operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateShown(long id, boolean b) {
        // The item uri limits the update to the single row, and the flag is stored as 1 or 0.
        final Uri uri = PlacesContentProvider.getItemUri(id);
        final ContentValues values = new ContentValues();
        values.put("shown", b?1:0);
        getContentResolver().update(uri, values, null, null);
    }

    /**
     * Provides a view for the places list of this activity
     */
    private class MyAdapter extends SimpleCursorAdapter {

        /**
         * Per-position copies of each row's shown flag and name, built in swapCursor and read in
         * getView.
         */
        private boolean[] checks =null;
        private String[] names =null;

        public MyAdapter(Cursor c, String[] from, int[] to) {
            super(OrderActivity.this, R.layout.item_order, c,from, to, 0);
            logCursor(c,"cx");
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            logCursor(c,"swap");
            if(c==null) {
                // Only checks is reset here; names keeps the previous cursor's values.
                checks=null;
            } else {
                final int count=c.getCount();
                checks=new boolean[count];
                names =new String[count];
                for(int i=0;i<count;i++) {
                    c.moveToPosition(i);
                    // Walking the cursor moves its position; the superclass's getView moves it
                    // back to each row it draws.
                    final int shown = c.getInt(PlacesTable.IND_SHOWN);
                    checks[i]=shown!=0;
                    names[i]=c.getString(PlacesTable.IND_NAME);
                }
            }
            return super.swapCursor(c);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);
            // Every row is registered for the context menu, and its tag carries what
            // onContextItemSelected and the menu title need.
            registerForContextMenu(v);
            // set tag for menu
            final Object[] tag=new Object[] { position, names[position], getItemId(position)};
            v.setTag(tag);
            // get subviews
            final ImageButton upBtn=(ImageButton) v.findViewById(R.id.up);
            final ImageButton downBtn=(ImageButton) v.findViewById(R.id.down);
            final CheckBox cbCheck=(CheckBox) v.findViewById(R.id.shown);
            // populate
            Util.log("#%d: setChecked(%b)",position,checks[position]);
            // The old listener is removed before setChecked, so filling a recycled view does not
            // write one row's flag to the provider under another row's id.
            cbCheck.setOnCheckedChangeListener(null);
            cbCheck.setChecked(checks[position]);
            // The end buttons are disabled so doClick never moves a row out of the list.
            if(position==0) upBtn.setEnabled(false);
            else upBtn.setEnabled(true);
            if(position==getCount()-1) downBtn.setEnabled(false);
            else downBtn.setEnabled(true);
            // add listeners
            upBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClick(position,true);
                }
            });
            downBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClick(position, false);
                }
            });
            cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The local array is updated too, so a redrawn row shows the new state.
                    checks[position]=isChecked;
                    updateShown(getItemId(position), isChecked);
                }
            });
            return v;
        }

        private void logCursor(Cursor cursor, String where) {
            // Logs the count and each row's name and shown flag; this moves the cursor's position.
            Util.log("in %s, cursor: %s",where,cursor==null?"null":"count: "+cursor.getCount());
            if(cursor!=null) {
                for(int i=0;i<cursor.getCount();i++) {
                    cursor.moveToPosition(i);
                    Util.log("i: %d, name: %s, shown: %d", i, cursor.getString(PlacesTable.IND_NAME), cursor.getInt(PlacesTable.IND_SHOWN));
                }
            }
        }
    }

}
