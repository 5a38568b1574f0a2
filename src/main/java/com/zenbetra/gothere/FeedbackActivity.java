/*
 * Gathers diagnostic details on creation into a Bundle: app version, install and data paths, a
 * listing of the data directory, the application info dump, Util's property dump and the external
 * storage state. The user then adds free text and, optionally, an email address before sending
 * everything as a mail report. Ticking the email box opens a dialog whose OK button follows
 * whether the typed text passes the commons-validator email check, and a confirmed address is kept
 * in a field until send time. Sending turns every Bundle entry into a plain-text body and an HTML
 * table on the UI thread, then mails both from a new thread. That thread returns to the UI thread
 * to close the screen on success, or to show an alert with a share option on failure.
 */
package com.zenbetra.gothere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.StringBuilderPrinter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenbetra.gothere.mail.MailUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.BodyPart;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * The layout passed to the superclass supplies the buttons, text field and check boxes looked up
 * in onCreate and sendReport.
 */
public class FeedbackActivity extends MyActivity {
	/**
	 * Keeps the activity as a Context so anonymous listeners, where this means the listener, can
	 * hand it to dialogs, views and toasts.
	 */
	private final Context	THIS	= this;

	/**
	 * Report bodies filled by sendReport on the UI thread before the mailing thread starts; that
	 * thread only reads them afterwards.
	 */
	private StringBuffer		plain;
	private StringBuffer		html;

	/**
	 * Every entry of this Bundle becomes one row of the report. Putting a key again replaces its
	 * earlier value.
	 */
	private Bundle				extras;
	private EditText			txtContent;
	private CheckBox			reportEmail;
	/**
	 * Last address confirmed in the email dialog, null until one is. It is kept when the box is
	 * unticked, so the dialog shows it again as preset text.
	 */
	private String				emailAddress;

	public FeedbackActivity()
	{
		super(R.layout.activity_feedback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		extras = intent.getExtras();
		// Falls back to an empty Bundle so the put calls below never run on null.
		if (extras == null)
		{
			extras = new Bundle();
		}

		PackageInfo pkgInfo;
		// If the package lookup fails, only the two version entries are left out and the rest of
		// the report is still gathered.
		try
		{
			pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			extras.putString("versionCode", Integer.toString(pkgInfo.versionCode));
			extras.putString("versionName", pkgInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		ApplicationInfo appInfo = getApplicationInfo();

		String psd = appInfo.publicSourceDir;
		extras.putString("publicSourceDir", psd);

		String sd = appInfo.sourceDir;
		extras.putString("sourceDir", sd);

		String dd = appInfo.dataDir;
		extras.putString("dataDir", dd);
		File ddir = new File(dd);
		StringBuilder dataFilesSB = new StringBuilder();
		// The printer writes into dataFilesSB, so the listing is available as text once the call
		// returns.
		Util.dumpFiles(ddir, new StringBuilderPrinter(dataFilesSB));
		extras.putString("dataFiles", dataFilesSB.toString());

		StringBuilder appInfoSB = new StringBuilder();
		appInfo.dump(new StringBuilderPrinter(appInfoSB), "");
		extras.putString("appInfo", appInfoSB.toString());

		StringBuilder utilSB = new StringBuilder();
		Util.dumpProperties(new StringBuilderPrinter(utilSB));
		extras.putString("Util", utilSB.toString());

		extras.putString("externStorage", Environment.getExternalStorageState());

		Button btnSend = (Button) findViewById(R.id.reportSend);
		Button btnCancel = (Button) findViewById(R.id.reportCancel);
		txtContent = (EditText) findViewById(R.id.reportContent);
		reportEmail = (CheckBox) findViewById(R.id.reportEmail);
		// Only ticking opens the dialog; unticking does nothing here, and sendReport then leaves
		// the address out.
		reportEmail
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{

					if (isChecked)
					{
						// action stores the confirmed address. cancel unticks the box, which fires
						// this listener again with isChecked false and so does not reopen the
						// dialog.
						PromptDialog.PromptDialogListener listener = new PromptDialog.PromptDialogListener() {
							public void action(String v)
							{
								emailAddress = v;
							}

							public void cancel()
							{
								reportEmail.setChecked(false);
							}
						};

						// A one-element array lets the listeners below, created before the dialog
						// exists, reach it once builder.show() fills slot 0.
						final AlertDialog[] dialog = new AlertDialog[1];
						final EditText box = new EditText(THIS);
						box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						box.setText(emailAddress);
						box.selectAll();
						box.setBackgroundColor(Color.argb(255, 245, 245, 245));
						box.setTextColor(Color.BLACK);
						box.addTextChangedListener(new TextWatcher() {
							public void beforeTextChanged(CharSequence s, int start, int before,
								int after)
							{
							}

							public void onTextChanged(CharSequence s, int start, int before,
								int count)
							{
							}

							public void afterTextChanged(Editable s)
							{
								String inputValue = box.getText().toString().trim();

								EmailValidator validator = EmailValidator.getInstance();
								boolean valid = validator.isValid(inputValue);
								Button ok = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
								ok.setEnabled(valid);
							}
						});
						box.setOnKeyListener(new View.OnKeyListener() {
							// Enter confirms only a valid address, otherwise the key is not
							// handled. Back closes the dialog and counts as cancel, so the box
							// gets unticked.
							public boolean onKey(View v, int keyCode, KeyEvent event)
							{
								boolean handled = false;
								if (keyCode == KeyEvent.KEYCODE_ENTER)
								{
									String inputValue = box.getText().toString().trim();

									EmailValidator validator = EmailValidator.getInstance();
									boolean valid = validator.isValid(inputValue);
									if (valid)
									{
										dialog[0].dismiss();
										listener.action(box.getText().toString().trim());
										handled = true;
									}
								}
								else if (keyCode == KeyEvent.KEYCODE_BACK)
								{
									dialog[0].dismiss();
									listener.cancel();
									handled = true;
								}
								return handled;
							}
						});

						LinearLayout ll = new LinearLayout(THIS);
						ll.setOrientation(LinearLayout.VERTICAL);
						ll.setGravity(Gravity.CENTER_HORIZONTAL);
						ll.setPadding(8, 8, 8, 8);
						ll.addView(box);

						AlertDialog.Builder builder = new AlertDialog.Builder(THIS);
						builder.setTitle(R.string.report_email);
						builder.setView(ll);

						// OK checks the address again itself and shows a toast instead of passing
						// on text the validator rejects.
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								String inputValue = box.getText().toString().trim();

								EmailValidator validator = EmailValidator.getInstance();
								boolean valid = validator.isValid(inputValue);
								if (!valid)
								{
									Util.toast(THIS, R.string.invalid_email);
								}
								else
								{
									dialog.dismiss();

									listener.action(inputValue);
								}
							}
						};

						// Cancel goes through listener.cancel, so it unticks the box just as Back
						// does.
						DialogInterface.OnClickListener canListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

								listener.cancel();
							}
						};

						builder.setPositiveButton(android.R.string.ok, okListener);
						builder.setNegativeButton(android.R.string.cancel, canListener);
						// show() both displays the dialog and returns it. Slot 0 is filled here,
						// before the user can type, and the text watcher and key listener read it.
						dialog[0] = builder.show();

						// OK is enabled only when the preset address is valid
						String inputValue = box.getText().toString().trim();

						EmailValidator validator = EmailValidator.getInstance();
						boolean valid = validator.isValid(inputValue);
						Button ok = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
						ok.setEnabled(valid);
					}

				}
			});

		btnSend.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	/**
	 * Handles the two buttons registered in onCreate; any other view id throws, with the id shown
	 * in hexadecimal.
	 */
	public void onClick(View v)
	{
		final int id = v.getId();

		switch (id)
		{
			case R.id.reportSend:
				sendReport();
				break;

			case R.id.reportCancel:
				finish();
				break;

			default:
				throw new RuntimeException("Report.onClick, id: " + Integer.toString(id, 16));
		}
	}

	/**
	 * Adds the optional app data, preferences, address and typed text to extras, then builds both
	 * bodies. The mail call is made on a new thread so it does not block the UI thread.
	 */
	private void sendReport()
	{

		CheckBox chkAppdata = (CheckBox) findViewById(R.id.chk_appdata);
		// With the app-data box unticked, neither AppData nor Prefs is added. A missing
		// MainActivity.latest is written as the text null.
		if (chkAppdata.isChecked())
		{
			if (MainActivity.latest == null)
			{
				extras.putString("AppData", "null");
			}
			else
			{
				extras.putString("AppData", MainActivity.latest.toString());
			}
			extras.putString("Prefs", Prefs.getAll(THIS));
		}
		// The address goes only while the box is ticked. A null address is stored as is and later
		// appended as "null" by StringBuffer.
		extras.putString("EmailAddress", reportEmail.isChecked() ? emailAddress : null);
		// Stored on every send, even when the text is empty.
		extras.putString("REPORT_PLUS", txtContent.getText().toString());

		showProgress(null);
		// New buffers on each send, so a second attempt does not add to the first report.
		plain = new StringBuffer();
		html = new StringBuffer();

		html.append("<html>");
		{
			html.append("<head>");
			{
				html.append("<title>");
				html.append(getString(R.string.report_title));
				html.append("</title>");
			}
			html.append("</head>");
			html.append("<body>");
			{
				html.append("<table border='1'>");

				// Rows follow the Bundle's key iteration order. For example, entries
				// versionName=1.2 and sourceDir=/a.apk give the plain text "versionName:
				// 1.2\n\nsourceDir: /a.apk" and two table rows.
				for (String key : extras.keySet())
				{
					Object value = extras.get(key);

					// A blank line separates entries, with none before the first.
					if (plain.length() > 0)
					{
						plain.append("\n\n");
					}
					html.append("<tr>");
					// Key cell
					html.append("<td>");
					html.append(key);
					plain.append(key);
					html.append("</td>");
					plain.append(": ");
					// Value cell
					html.append("<td>");
					{
						html.append("<pre>");
						// A Throwable value, such as one passed in the launching extras, is
						// written as its full stack trace instead of its string form.
						if (value instanceof Throwable)
						{
							Throwable t = (Throwable) value;
							String dump = Util.getStackTrace(t);
							html.append(TextUtils.htmlEncode(dump));
							plain.append(dump);
						}
						else
						{
							// The HTML body shows the value as text, its markup characters escaped.
							html.append(TextUtils.htmlEncode(String.valueOf(value)));
							plain.append(value);
						}
						html.append("</pre>");
					}
					html.append("</td>");
					html.append("</tr>");
				}

				html.append("</table>");
			}
			html.append("</body>");
		}
		html.append("</html>");

		// Runs the mail call off the UI thread. Any result that touches views is posted back with
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					// Sender name, address, credential, host and recipients all come from string
					// resources.
					String senderPersonal = getString(R.string.report_personal);
					String senderAddress = getString(R.string.report_fromaddr);
					String senderPassword = getString(R.string.configuration);
					String senderHost = getString(R.string.report_host);
					String recipients = getString(R.string.report_toaddr);
					// The subject ends with the current date and time in the default locale
					// format.
					String title = getString(R.string.report_title) + " - "
						+ DateFormat.getDateTimeInstance().format(new Date());
					ArrayList<BodyPart> parts = new ArrayList<BodyPart>();

					MailUtil.send(senderPersonal, senderAddress, senderPassword, senderHost,
						recipients, title, plain.toString(), html.toString(), parts);

					// On success the progress is hidden, a toast confirms the send and the screen
					// closes.
					runOnUiThread(new Runnable() {
						public void run()
						{
							hideProgress();
							Util.toast(THIS, R.string.report_sent);
							finish();
						}
					});
				}
				catch (Exception e)
				{
					// Any exception from the send lands here; it is logged, then its message is
					// shown in an alert.
					Util.log("Feedback Send Error", e);

					runOnUiThread(new Runnable() {
						public void run()
						{
							hideProgress();
							final String problem = Util.getMessage(e);
							final String toAddr = getString(R.string.report_toaddr);
							final String message = getString(R.string.report_senderror, toAddr,
								problem);

							// Both OK and cancelling the alert close the activity through this one
							// callback.
							Util.AlertCallback callback = new Util.AlertCallback() {
								public void onAlertCallback()
								{
									finish();
								}
							};

							final int title = R.string.dlg_title_alert;
							DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									callback.onAlertCallback();
								}
							};
							DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog)
								{
									callback.onAlertCallback();
								}
							};

							AlertDialog.Builder adb = new AlertDialog.Builder(THIS);
							adb.setMessage(message);
							adb.setTitle(title);
							adb.setPositiveButton(android.R.string.ok, onClick);
							adb.setOnCancelListener(onCancel);
							// Share offers a mailto draft to the report address carrying the error
							// text, for sending through another app. A button click dismisses the
							// alert without calling onCancel, so the activity stays open after
							// sharing.
							adb.setNeutralButton(R.string.report_share, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									// A mailto URI limits the chooser to apps that handle mailto.
									// Subject and body are URI-encoded, and the error text is also
									// put in EXTRA_TEXT.
									Intent intent = new Intent(Intent.ACTION_SENDTO);
									intent.setType("text/plain");
									String uriText = "mailto:" + toAddr + "?subject="
										+ Uri.encode(getString(R.string.report_subject)) + "&body="
										+ Uri.encode(problem);
									Uri data = Uri.parse(uriText);
									intent.setData(data);
									intent.putExtra(Intent.EXTRA_TEXT, problem);
									startActivity(Intent.createChooser(intent,
										getString(R.string.msg_pickApp)));
								}
							});
							adb.show();
						}
					});
				}
			}
		}).start();
	}

}
