/*
 * Prints the visible text of whatever screen the launcher intent opens. It looks up the package's
 * launch intent, builds that activity through its full setup, waits until the wait view is gone
 * and either txt_purch shows or the activity is finishing, and then walks the window's view tree
 * depth first, printing each shown non-empty TextView.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: Robolectric, the host here, opens the manifest's launcher activity, and
 * this prints the text that its screen shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        T.idle(() -> a.findViewById(R.id.wait).getVisibility() == View.GONE);
        // Finishing is accepted too, for a launcher screen that closes itself instead of showing
        // the purchase text.
        T.idle(() -> a.findViewById(R.id.txt_purch).getVisibility() == View.VISIBLE || a.isFinishing());
        System.out.println("=== " + cls.getSimpleName() + " ===");
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // isShown is false for any view under a hidden parent, so a hidden branch is skipped
        // whole.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
