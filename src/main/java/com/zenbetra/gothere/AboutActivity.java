/*
 * Fills in the about screen: version and icon from the package manager, a debug or production
 * phase line, a version history list, a feedback button, and a privacy text. The privacy text is
 * fetched from the privacy_url string on a background thread and reduced with Jsoup to the trimmed
 * text of the first div.post-body. It is then posted to the UI thread, which reads didcancel, set
 * by onCancel, so a late download does not replace the cancel message. onSaveInstanceState keeps
 * the shown text so a recreated screen reuses it.
 */
package com.zenbetra.gothere;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Displays version information about the app.
 */
public class AboutActivity extends MyActivity implements DialogInterface.OnCancelListener {
    /** Whether the cancel has been pushed. */
    private boolean didcancel;

    /** Constructs an instance of the class. */
    public AboutActivity() {
        super(R.layout.activity_about);
    }

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        TextView titleTxt = (TextView)findViewById(R.id.title);
        final TextView phaseTxt = (TextView)findViewById(R.id.txt_phase);
        final TextView versionTxt = (TextView)findViewById(R.id.txt_version);
        ImageView iconImg = (ImageView)findViewById(R.id.img_icon);
        TextView historyTxt = (TextView)findViewById(R.id.txt_history);
        Button feedbackBtn = (Button)findViewById(R.id.btn_feedback);
        final TextView privacyTxt = (TextView)findViewById(R.id.txt_privacy);

        titleTxt.setText(R.string.title_about);

        ApplicationInfo appInfo = this.getApplicationInfo();
        // Any nonzero result of the mask means a debuggable build, which picks the debug phase
        // string below.
        boolean isDebug = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        try {
            PackageInfo pkgInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionTxt.setText(getString(R.string.version, pkgInfo.versionCode, pkgInfo.versionName));
            versionTxt.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup hides the version line rather than showing it blank.
            versionTxt.setVisibility(View.GONE);
        }

        try {
            Drawable icon = this.getPackageManager().getApplicationIcon(this.getPackageName());
            iconImg.setImageDrawable(icon);
            iconImg.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            iconImg.setVisibility(View.GONE);
        }

        String phaseStr = getString(isDebug ? R.string.phase_debug : R.string.phase_prod);
        String appnameStr = getString(R.string.app_name);
        phaseTxt.setText(getString(R.string.phase, phaseStr, appnameStr));

        StringBuilder vsb = new StringBuilder();
        vsb.append(getString(R.string.versions));
        // Each string id in this array becomes one history line, after a newline and an indented
        // dash, in array order.
        for (int ver : new int[] {R.string.version100}) {
            vsb.append("\n  - ").append(getString(ver));
        }
        historyTxt.setText(vsb.toString());

        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, FeedbackActivity.class));
                // Finishing here means Back from the feedback screen does not return to this
                // screen.
                finish();
            }
        });

        String privacyStr = null;
        // A fresh start has no saved text, so the download runs. The saved value is the view's
        // text, which is never null, so a restore that finds the key skips the download.
        if (inState == null) {
            // ok - start download
        } else {
            privacyStr = inState.getString("privacyStr");
            privacyTxt.setText(privacyStr);
        }

        if (privacyStr == null) {
            // This activity is handed over as the DialogInterface.OnCancelListener. Its onCancel
            // sets didcancel and shows the cancel message.
            showProgress(this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Content privacyCont = Content.getHttpContent(getString(R.string.privacy_url));

                    String html = privacyCont.getHtml();
                    // When there is no page or the page is empty, the thread ends with the
                    // progress hidden and the privacy view unchanged.
                    if ((html == null) || (html.length() == 0)) {
                        hideProgress();
                        return;
                    }

                    Document doc = Jsoup.parse(html);

                    // collect the text paragraphs of the post body
                    do {
                        // The do-while(false) lets break leave early when there is no post body.
                        // textNodes gives only the div's direct text children, so text inside
                        // child elements such as links is left out.
                        Elements els = doc.select("div.post-body");
                        if (els.size() < 1) {
                            hideProgress();
                            break;
                        }

                        List<TextNode> textNodes = els.get(0).textNodes();
                        StringBuilder sb = new StringBuilder();
                        for (TextNode textNode : textNodes) {
                            String text = textNode.text().trim();
                            if (0 == text.length()) continue;
                            // Blank nodes are skipped and each kept node gets a blank line before
                            // it, so nodes " A " and "B" give \n\nA\n\nB.
                            sb.append("\n\n").append(text);
                        }

                        final String privacyStr = sb.toString();
                        // Views may only be changed on the UI thread. didcancel is read there too,
                        // so a cancel that happened during the download wins.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (! didcancel) {
                                    privacyTxt.setText(getString(R.string.title_privacy, privacyStr));
                                }
                            }
                        });
                    } while (false);
                }
            }).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        TextView privacyTxt = (TextView)findViewById(R.id.txt_privacy);
        outState.putString("privacyStr", privacyTxt.getText().toString());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is set before the text is changed, so a download that finishes later keeps this
        // cancel message and its URL.
        didcancel = true;

        hideProgress();

        TextView privacyTxt = (TextView)findViewById(R.id.txt_privacy);
        String privacyUrl = getString(R.string.privacy_url);
        privacyTxt.setText(getString(R.string.title_privacy_cancel, privacyUrl));
    }
}
