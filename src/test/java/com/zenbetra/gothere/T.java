package com.zenbetra.gothere;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetra.gothere.db.PlacesContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers. */
class T {
    /** Idle the main looper (its clock too) until the condition holds: loaders and stand-ins answer on other threads. */
    static void idle(BooleanSupplier until) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (until.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("condition not met", until.getAsBoolean());
    }

    /** Insert a place as the app stores it. */
    static Uri place(String name, String address, String latlon, int ord, int shown) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("address", address);
        v.put("latlon", latlon);
        v.put("ord", ord);
        v.put("shown", shown);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(PlacesContentProvider.CONTENT_URI, v);
    }

    /** The texts of the views with this id below the root, in layout order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    /** A user's tap: down and up inside the view. */
    static void tap(View v) {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // let a layout pass size it
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Long-press the view and pick the context menu item with this title. */
    static void contextItem(View v, String title) {
        v.performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = findList(d.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no context item " + title);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** The options menu as the action bar holds it. */
    static android.view.Menu menu(Activity a) {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return findToolbar(a.getWindow().getDecorView()).getMenu();
    }

    private static android.support.v7.widget.Toolbar findToolbar(View v) {
        if (v instanceof android.support.v7.widget.Toolbar) return (android.support.v7.widget.Toolbar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    /** The texts of the help topics that are open. */
    static List<String> openTopics(HelpActivity h) {
        List<String> out = new ArrayList<>();
        ViewGroup content = (ViewGroup) h.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView t = (TextView) content.getChildAt(i).findViewById(R.id.content);
            if (t.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        }
        return out;
    }

    /** The text of the latest toast. */
    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
