package com.zenbetra.gothere;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Assorted utility methods.
 * 
 */
public class Util {

	/**
	 * Guards init so only the first Activity to call it sets the names, logger mode and params;
	 * later calls change nothing.
	 */
	private static boolean inited = false;
	private static String TAG; // used for debugging (lowercase, no spaces)
	private static String APP_NAME;
	private static String APP_NAME_LC; // used in file paths (lowercase, no
										// spaces)
	private static List<NameValuePair> params;
	private static int loggerOption = 0; // 0 = off, 1 = developer, 2 = network
	private static String loggerPath;

	/**
	 * Initialize this utility. Only the first call has any effect.
	 */
	public static synchronized void init(Activity activity) {
		if (!inited) {
			inited = true;

			// TAG and APP_NAME_LC are derived from this, so it must be set before any log call
			// below.
			APP_NAME = activity.getString(R.string.app_name);
			// Logger
			TAG = APP_NAME_LC = APP_NAME.toLowerCase(Locale.getDefault())
					.replaceAll(" ", "");
			boolean isDebug = isDebug(activity);
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			// File logging starts on only for debuggable builds on SDK 16 or later; otherwise the
			// logger stays at 0 until logger() changes it.
			if (isDebug && sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				loggerOption = 1;

			// The log file sits in the shared parent folder beside the app folder, not inside
			// getExtFileDir(); for an app name "Go There" the file is "gothere_log.txt".
			loggerPath = Environment.getExternalStorageDirectory()
					+ File.separator + "northwindapps" + File.separator
					+ APP_NAME_LC + "_log.txt";

			log("********************************");
			log("********************************");
			log("********************************");
			log("********** Welcome to %s - SDK version: %d, debug: %b, logger: %d",
					APP_NAME, sdkVersion, isDebug, loggerOption);
			try {
				PackageInfo pkgInfo = activity.getPackageManager()
						.getPackageInfo(activity.getPackageName(), 0);
				log("********** %s",
						activity.getString(R.string.version,
								pkgInfo.versionCode, pkgInfo.versionName));
			} catch (PackageManager.NameNotFoundException e) {
				log("********** Version unknown (%s)", e.getMessage());
			}
			log("********** Initialized by %s", activity.getClass()
					.getSimpleName());

			Log.d(TAG, String.format(
					"********** Welcome to %s - SDK version: %d, "
							+ "debug: %b, logger: %d, initialized by %s",
					APP_NAME, sdkVersion, isDebug, loggerOption, activity
							.getClass().getSimpleName()));

			// Runs last, so the welcome lines are logged even if building the params fails.
			initParams(activity);
		}
	}

	/**
	 * Dump all relevant properties to the supplied printer. This includes build
	 * properties from Build.
	 */
	public static void dumpProperties(Printer printer) {
		// Requires init to have run: params is null until then, and its toString() is evaluated
		// before print can catch anything.
		print(printer, "sdk %s", android.os.Build.VERSION.SDK_INT);
		print(printer, "BOARD %s", Build.BOARD);
		print(printer, "BOOTLOADER %s", Build.BOOTLOADER);
		print(printer, "BRAND %s", Build.BRAND);
		print(printer, "DEVICE %s", Build.DEVICE);
		print(printer, "DISPLAY %s", Build.DISPLAY);
		print(printer, "FINGERPRINT %s", Build.FINGERPRINT);
		print(printer, "HARDWARE %s", Build.HARDWARE);
		print(printer, "HOST %s", Build.HOST);
		print(printer, "ID %s", Build.ID);
		print(printer, "MANUFACTURER %s", Build.MANUFACTURER);
		print(printer, "MODEL %s", Build.MODEL);
		print(printer, "PRODUCT %s", Build.PRODUCT);
		print(printer, "SERIAL %s", Build.SERIAL);
		print(printer, "TIME %s", new Date(Build.TIME));
		print(printer, "TYPE %s", Build.TYPE);
		print(printer, "USER %s", Build.USER);

		print(printer, "app_name %s", APP_NAME);
		print(printer, "tag %s", TAG);
		print(printer, "params %s", params.toString());
	}

	/**
	 * Return the essential web post parameters.
	 */
	public static List<NameValuePair> getParams() {
		// Returns the same list that initParams built, not a copy, and null before init.
		return params;
	}

	/** Is network available? */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Only checks that an active network exists, not that it can reach any server.
		return activeNetworkInfo != null;
	}

	/** Long toast */
	public static void toast(Context context, String string) {
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}

	/** Long toast */
	public static void toast(Context context, int res) {
		Toast.makeText(context, res, Toast.LENGTH_LONG).show();
	}

	/** Convenience method */
	public static void toast(Context context, String format, Object... args) {
		String string;
		try {
			string = String.format(format, args);
		} catch (Throwable t) {
			t.printStackTrace();
			// A bad format or mismatched args falls back to the raw format, so a message is still
			// shown.
			string = format;
		}
		toast(context, string);
	}

	/**
	 * Log string with the given context: just call log(fmt, ...).
	 */
	public static void log(Context context, String format, Object... args) {
		// The context is ignored.
		log(format, args);
	}

	/** Log string. */
	public static void log(String format, Object... args) {
		String string;
		try {
			string = String.format(format, args);
		} catch (Throwable t) {
			t.printStackTrace();
			string = format;
		}
		Log.d(TAG, string);
		// Once external storage is seen unmounted, file logging is switched off for the rest of
		// the process; a later mount does not restore it.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
			loggerOption = 0;
		// Option 2 writes nothing here, so only logcat gets the message.
		if (loggerOption == 1)
			try {
				File file = new File(loggerPath);
				file.getParentFile().mkdirs();
				// Opened in append mode and closed per call, so every line is flushed and the file
				// grows across runs.
				FileWriter fw = new FileWriter(file, true);
				PrintWriter pw = new PrintWriter(fw, true);
				pw.print(new Date().toString());
				pw.print(" ");
				pw.print(string);
				pw.println();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/** Log a message plus a stack trace of the supplied Throwable */
	public static void log(String msg, Throwable t) {
		log(msg);
		log("%s", getStackTrace(t));
	}

	/** Log a stack trace of the supplied Throwable */
	public static void log(Throwable t) {
		log("%s", getStackTrace(t));
	}

	/** Get a stack trace from the supplied Throwable */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Takes an option to log path: "off", "dev", or "net" -> true = success;
	 */
	public static boolean logger(final String option) {
		boolean rc = true;
		// A null option throws NullPointerException, since a String switch dereferences its value.
		switch (option) {
		case "off":
			loggerOption = 0;
			break;
		case "dev":
			loggerOption = 1;
			break;
		case "net":
			loggerOption = 2;
			break;
		default:
			rc = false;
		}
		return rc;
	}

	/**
	 * Get the path to an external file in our app folder. Returns null if
	 * fileName is null.
	 */
	public static String getExtFilePath(String name) {
		// A null name returns null rather than the folder path.
		if (name == null) {
			return null;
		} else {
			File appDir = getExtFileDir();
			return appDir + File.separator + name;
		}
	}

	/** Get folder for external files owned by this app. */
	public static File getExtFileDir() {
		File baseDir = Environment.getExternalStorageDirectory();
		File myDir = new File(baseDir + File.separator + "northwindapps");
		File appDir = new File(myDir + File.separator + APP_NAME_LC);
		return appDir;
	}

	/**
	 * Show an error alert with a button that lets the user report the error.
	 * The report starts the Feedback activity with the throwable as Error and
	 * its message as ErrorMsg. It must be on the UI thread.
	 * 
	 * @param context
	 *            - the calling activity (e.g., this)
	 * @param throwable
	 *            - the error to show and allow the user to report.
	 */
	public static void showAlert(Context context, Throwable throwable) {
		// With the logger on, getMessage includes the full stack trace in the alert text.
		showAlert(context, getMessage(throwable), throwable);
	}

	/**
	 * Show an error alert on the ui thread.
	 * 
	 * @param context
	 *            - the calling activity (e.g., this)
	 * @param msg
	 *            - a custom error message with no call stack
	 */
	public static void showAlert(Context context, String msg) {
		showAlert(context, msg, (Throwable) null);
	}

	public static void showAlert(final Context context, String msg,
			final Throwable t) {
		int title = R.string.dlg_title_alert;
		OnClickListener onClick = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		showAlert(context, msg, title, t, onClick, null);
	}

	/** Like the message-based call, except with res id */
	public static void showAlert(final Context context, int msg) {
		showAlert(context, msg, (Throwable) null);
	}

	/** Like the message-based call, except with res id */
	public static void showAlert(final Context context, int msg,
			final Throwable t) {
		int title = R.string.dlg_title_alert;
		OnClickListener onClick = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		showAlert(context, msg, title, t, onClick, null);
	}

	/**
	 * Show an error alert on the ui thread with a custom OK handler.
	 * 
	 * @param context
	 *            - the calling activity (e.g., this)
	 * @param msg
	 *            - a custom error message with no call stack
	 * @param callback
	 *            - called when the user selects OK or cancels the alert
	 */
	public static void showAlert(final Context context, String msg,
			final AlertCallback callback) {
		int title = R.string.dlg_title_alert;
		OnClickListener onClick = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The callback runs on both OK and cancel, so it must cope with either; a null
				// callback throws only when the user responds.
				callback.onAlertCallback();
			}
		};
		OnCancelListener onCancel = new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				callback.onAlertCallback();
			}
		};
		showAlert(context, msg, title, null, onClick, onCancel);
	}

	/** Like the message-based call, except with res id */
	public static void showAlert(final Context context, int msg,
			final AlertCallback callback) {
		int title = R.string.dlg_title_alert;
		OnClickListener onClick = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				callback.onAlertCallback();
			}
		};
		OnCancelListener onCancel = new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				callback.onAlertCallback();
			}
		};
		showAlert(context, msg, title, null, onClick, onCancel);
	}

	public static void showAlert(final Context context, String msg, int title,
			final Throwable t, OnClickListener onClick, OnCancelListener onCancel) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(msg);
		b.setTitle(title);
		b.setPositiveButton(android.R.string.ok, onClick);
		b.setOnCancelListener(onCancel);
		// The report button is added only when there is a throwable to send.
		if (t != null) {
			b.setNeutralButton(R.string.report_error,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							startFeedback(context, t);
						}
					});
		}
		b.show();
	}

	/** Like the message-based call, except with res id */
	public static void showAlert(final Context context, int msg, int title,
			final Throwable t, OnClickListener onClick, OnCancelListener onCancel) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(msg);
		b.setTitle(title);
		b.setPositiveButton(android.R.string.ok, onClick);
		b.setOnCancelListener(onCancel);
		if (t != null) {
			b.setNeutralButton(R.string.report_error,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							startFeedback(context, t);
						}
					});
		}
		b.show();
	}

	private static void startFeedback(Context context, final Throwable t) {
		Intent intent = new Intent(context, FeedbackActivity.class);
		// Throwable is Serializable, so the whole throwable travels in the extra, not just its
		// message.
		intent.putExtra("Error", t);
		intent.putExtra("ErrorMsg", getMessage(t));
		context.startActivity(intent);
	}

	/**
	 * Determine the message of the first non-null argument.
	 * 
	 * @param args
	 *            array of objects -- if an object is a String, getMessage
	 *            returns it. If the object is an Exception, its simple class
	 *            name is returned, followed by the detail message (or the stack
	 *            trace when logging is on) if it has one. Any other object
	 *            gives its toString(). If all args are null, the method
	 *            returns null.
	 */
	public static String getMessage(Object... args) {
		String s;
		// Only the first non-null argument counts; an empty or all-null list returns null.
		for (Object o : args) {
			if (o == null) {
				continue;
			} else if (o instanceof Exception) {
				Exception e = (Exception) o;
				StringBuilder sb = new StringBuilder();
				sb.append(e.getClass().getSimpleName());
				// An exception with a null message yields just its simple class name.
				if (e.getMessage() != null) {
					sb.append(": ");
					if (loggerOption == 0)
						sb.append(e.getMessage());
					else
						sb.append(getStackTrace(e));
				}
				s = sb.toString();
			} else if (o instanceof String) {
				s = (String) o;
			} else {
				s = o.toString();
			}
			return s;
		}
		return null;
	}

	/**
	 * Share a picture via an android Uri. The user has to select the share
	 * intent and destination (e.g., from a list of installed apps).
	 */
	public static void sharePicture(Context context, Uri uri) {
		// Passing "" rather than null means an empty EXTRA_TEXT is still attached.
		Intent chooser = shareExludingApp(context, context.getPackageName(),
				uri, "");
		if (chooser != null)
			context.startActivity(chooser);
	}

	/**
	 * Build a share chooser that leaves out the given package.
	 * 
	 * @param ctx
	 * @param packageNameToExclude
	 * @param uri
	 * @param text
	 *            - Text to accompany message or share, null if not needed.
	 * @return An intent that excludes the given package name or null if no
	 *         displayable activities could be found.
	 */
	public static Intent shareExludingApp(Context ctx,
			String packageNameToExclude, Uri uri, String text) {
		List<Intent> intents = new ArrayList<Intent>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		share.putExtra("sms_body", "");
		Intent chooser = null;
		// The query uses the same intent shape every target gets, so the list matches what each
		// target will receive.
		List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(createShareIntent(text, uri) , 0);
		// Nothing resolves: chooser stays null and that is returned.
		if (resInfo.isEmpty()) {

		} else {
			for (ResolveInfo info : resInfo) {
				Intent targetedShare = createShareIntent(text, uri);
				// Package names are compared case-insensitively.
				if (info.activityInfo.packageName
						.equalsIgnoreCase(packageNameToExclude))
					continue;
				// Each target gets its own fresh intent pinned to its package, so picking it skips
				// any further resolution.
				targetedShare.setPackage(info.activityInfo.packageName);
				intents.add(targetedShare);
			}
			// Only the excluded package resolves: no chooser.
			if (intents.isEmpty())
				return null;
			// The last target becomes the chooser's main intent; the rest go in as extra initial
			// intents so all appear in one list.
			Intent lastIntent = intents.remove(intents.size() - 1);
			chooser = Intent.createChooser(lastIntent,
					ctx.getString(R.string.share_with));
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					intents.toArray(new Parcelable[] {}));
		}
		return chooser;
	}

	private static Intent createShareIntent(String text, Uri uri) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/*");
		if (text != null)
			share.putExtra(Intent.EXTRA_TEXT, text);
		share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		return share;
	}

	/**
	 * Convenience method for converting bytes into a byte-specific
	 * abbreviation, e.g., 1200000 -> 1MB.
	 */
	public static String byteMe(int len) {
		// Decimal units with integer division and strict comparison: 1200000 gives "1MB", 1500
		// gives "1KB", and exactly 1000 gives "1000B".
		return (len > 1000000000 ? len / 1000000000 + "GB" : len > 1000000 ? len
				/ 1000000 + "MB" : len > 1000 ? len / 1000 + "KB" : len + "B");
	}

	static void syncFile(Context ctx, File file) {
		// Asks the media scanner to rescan the path so the media store reflects the file's current
		// state.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		ctx.sendBroadcast(intent);
	}

	static void deleteFiles(final Activity activity, final File[] files,
			final Runnable callback) {
		// Deletion runs off the UI thread; the check, media sync and callback run back on it.
		new Thread(new Runnable() {

			public void run() {
				for (File f : files)
					if (f != null)
						f.delete();
				activity.runOnUiThread(new Runnable() {

					public void run() {
						// If the activity is finishing, nothing is synced and the callback is
						// never run.
						if (!activity.isFinishing()) {
							int n = 0;
							for (File f : files)
								if (f != null && !f.exists()) {
									syncFile(activity, f);
									n++;
								}
							if (callback != null)
								callback.run();
						}
					}
				});
			}
		}).start();
	}

	public static void setVisibleOrGone(View v, boolean on) {
		v.setVisibility(visibleOrGone(on));
	}

	static private int visibleOrGone(boolean on) {
		return (on ? View.VISIBLE : View.GONE);
	}

	public static void setVisibleOrInvis(View v, boolean on) {
		v.setVisibility(visibleOrInvis(on));
	}

	static private int visibleOrInvis(boolean on) {
		return (on ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * MD5 hash, as lowercase hex, of the string with a derived hex value
	 * inserted at a derived position. Returns null on failure.
	 */
	public static String hash(String string) {
		String hex = null;
		try {
			int sum = 0;
			for (int i = 0; i < string.length(); i++) {
				sum += string.charAt(i);
			}
			// Example: "ab" sums 97+98=195, 195%2=1, so "1" is inserted at index 1 giving "a1b"
			// before hashing. An empty or null string throws inside the try and the method returns
			// null.
			int idx = sum % string.length();
			string = string.substring(0, idx)
					+ Integer.toString(idx, 16) + string.substring(idx);

			// get byte representation
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(string.getBytes("UTF8"));
			byte[] sig = digest.digest();

			// convert to hex string
			hex = "";
			for (byte b : sig) {
				// Masking with 0xFF treats the byte as unsigned and the padding keeps two digits
				// per byte, so the result is always 32 characters.
				String chr = Integer.toHexString(0xFF & b);
				if (chr.length() == 1)
					hex += "0";
				hex += chr;
			}
			return hex;
		} catch (Exception e) {
			Log.e(TAG, "error from hash", e);
			return null;
		}
	}

	/**
	 * Get an id for this device: the hardware serial if there is one, else the
	 * Android id, else a random UUID kept in the default preferences.
	 */
	public static String getUniqueness(Context context) {
		String uniqueId = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// SDK_INT 9 introduced SERIAL
			uniqueId = Build.SERIAL;
		} else {
			// runtime reflection lets us use Build.SERIAL on older SDKs
			try {
				Field field = Build.class.getField("SERIAL");
				uniqueId = (String) field.get(null);
			} catch (Exception e) {
			}
		}
		// Falls back when no serial was found, from either branch, or it reads as unknown.
		if (uniqueId == null || uniqueId.equals(Build.UNKNOWN)) {
			uniqueId = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			// This specific Android id value is treated the same as a missing one.
			if (uniqueId == null
					|| uniqueId.equals("9774d56d682e549c")) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				uniqueId = pref.getString("UUID", null);
				// The random id is saved under "UUID" in the default preferences, so it stays the
				// same on later calls until app data is cleared.
				if (uniqueId == null) {
					uniqueId = UUID.randomUUID().toString();
					pref.edit().putString("UUID", uniqueId)
							.apply();
				}
			}
		}
		return uniqueId;
	}

	/**
	 * Percent-encode control characters, space and other characters that are
	 * not allowed in a URL.
	 */
	static String fixupURL(String url) {
		String spec = "";
		for (int i = 0; i < url.length(); i++) {
			// Each char index is handled separately; the char cast in default keeps only the low
			// 16 bits.
			int cp = url.codePointAt(i);

			switch (cp) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 34:
			case 60:
			case 62:
			case 91:
			case 93:
			case 94:
			case 96:
			case 123:
			case 124:
			case 125:
			case 127:
				// Two lowercase hex digits: a space (32) becomes "%20" and '"' (34) becomes "%22".
				spec += String.format("%%%02x", cp);
				break;
			default:
				spec += (char) cp;
				break;
			}
		}
		return spec;
	}

	/**
	 * Find a URL in a block of text. A URL is assumed to start with a protocol
	 * (scheme) and terminate with the end of the string or a space.
	 * 
	 * @throws Exception
	 *             if the text is null, or has no URL and spans several lines.
	 */
	public static String findURL(String value) throws Exception {
		log("findURL input: '%s'", value);
		if (value == null)
			throw new Exception("Null text");

		// Trim outer whitespace
		value = value.trim();

		// Does value contain a URL? If so, just return that. Otherwise,
		// pretend to find one by inserting a protocol.
		String text = value;
		String url;
		// "s*" accepts "http" or "https"; the match ends only at a space, so tabs and newlines
		// after a URL stay part of it.
		Pattern p = Pattern.compile("\\bhttps*://[^ ]+");
		Matcher m = p.matcher(text);
		if (m.find()) {
			url = m.group(0);
			log("findURL returning: '%s'", url);
		} else {
			// Text with no scheme is accepted as a URL only if it is one line; trimming first
			// means a trailing newline does not count.
			if (text.contains("\n")) {
				throw new Exception("URL not found");
			} else {
				// Pretend we think user intended to use value entirely as URL
				url = "http://" + text;
				log("findURL returning: '%s'", url);
			}
		}
		return url;
	}

	/**
	 * Get a localized filename -- appends the current language if other than
	 * English.
	 */
	public static String getLocalizedFilename(String name, String type) {
		StringBuilder sb = new StringBuilder(name);
		String lang = Locale.getDefault().getLanguage();
		// Example: name "help", type ".html" gives "help_de.html" in German and "help.html" in
		// English; type must carry its own dot.
		if (lang != null && lang.length() > 0
				&& !lang.equalsIgnoreCase("en"))
			sb.append("_").append(lang);
		sb.append(type);
		return sb.toString();
	}

	/** Throw a checked exception based on res */
	public static void thrower(Context context, int res) throws Exception {
		String msg = context.getString(res);
		throw new Exception(msg);
	}

	/** Dump the file tree below f. */
	public static void dumpFiles(File f, Printer printer) {
		dumpFiles(f, printer, 0);
	}

	/** Dump the file tree below f, indented by level. */
	public static void dumpFiles(File f, Printer printer, int level) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append("  ");
		}
		String spc = sb.toString();
		// f must be a readable directory; otherwise listFiles returns null and this loop throws
		// NullPointerException.
		for (File file : f.listFiles()) {
			String typeStr = file.isDirectory() ? "d" : "f";
			// Indent is two spaces per level, "d" for directories and "f" for files.
			print(printer, "%s%s %s%s", spc, typeStr, file,
					(file.isHidden() ? " (hidden)" : ""));
			if (file.isDirectory()) {
				dumpFiles(file, printer, level + 1);
			}
		}
	}

	private static void initParams(Activity activity) {
		// The hash is derived from the id, so the id must be fetched first; if hashing fails, the
		// hash param holds null.
		String id = Util.getUniqueness(activity);
		String hash = Util.hash(id);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app", "YOUR_APP_ID"));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("hash", hash));
	}

	private static void print(Printer printer, String format, Object... args) {
		try {
			String string = String.format(format, args);
			printer.println(string);
		} catch (Throwable t) {

			/*
			 * An exception thrown by dumpProperties would not inform the caller
			 * of the underlying problem. Simply dumping the exception, format
			 * and parameters to printer is better.
			 */

			StringBuilder sb = new StringBuilder();
			// On a bad format this prints the format, the exception and each indexed argument, so
			// a dump keeps going instead of failing.
			sb.append(format);
			sb.append(" -> ");
			sb.append(t.getClass().getSimpleName());
			sb.append("/");
			sb.append(t.getMessage());
			sb.append("... ");
			for (int i = 0; i < args.length; i++) {
				if (i > 0)
					sb.append("; ");
				sb.append(i);
				sb.append(": ");
				sb.append(args[i]);
			}
			printer.println(sb.toString());
		}
	}

	public static boolean isDebug(Context context) {
		// True when the manifest or build marks the app debuggable.
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * The lint warning is suppressed because setAlpha is called only behind the SDK 11 check.
	 */
	@SuppressLint("NewApi")
	public static void setImageButtonEnabled(ImageButton btn, boolean enabled) {
		// Clicks are blocked by these flags; the alpha only signals the state.
		btn.setClickable(enabled);
		btn.setLongClickable(enabled);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btn.setAlpha(enabled ? 1.0f : 0.5f);
		} else {
			Drawable bg = btn.getBackground();
			// Before SDK 11 only the background fades: 255*0.5 gives 127, while the icon keeps
			// full opacity.
			bg.setAlpha(enabled ? 255 : (int) (255 * 0.5));
		}
	}

	/**
	 * Convert first character to upper case.
	 */
	public static String capitalize(String input) {
		if (input == null) {
			// no-op
		} else if (input.length() == 0) {
			// no-op
		} else if (input.length() == 1) {
			// Case conversion uses the default locale, so results can differ between device
			// languages.
			input = input.toUpperCase();
		} else {
			input = input.substring(0, 1).toUpperCase() + input.substring(1);
		}
		return input;
	}

	public static interface AlertCallback {

		void onAlertCallback();
	}
}
