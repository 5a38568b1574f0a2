package com.zenbetra.gothere;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Open source license notices.
 */
public class NoticesActivity extends MyActivity
{
	/**
	 * Kept in the saved state so rotation does not read the assets again.
	 */
	private String noticeText = null;

	public NoticesActivity()
	{
		super(R.layout.activity_notices);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		
		final TextView txtNotices = (TextView)findViewById(R.id.txtNotices);

		// A restored text skips the background load.
		if(inState != null)
		{
			String text = inState.getString("TEXT");
			if(text != null)
				noticeText = text;
		}
		
		if(noticeText != null)
		{
			txtNotices.setText(noticeText);
		}
		else
		{
			showProgress(null);
			
			// Open a new thread and get the notices asynchronously.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Asset reading and the Play Services lookup run on this worker thread. Only
					// view updates are posted to the main thread.
					AssetManager am = getAssets();
	
					// Get the base notices
					String body;
					// The reader and the asset stream close when the try ends, read error or not.
					try(InputStream is = am.open(Util.getLocalizedFilename("notices", ".txt"));
						BufferedReader br = new BufferedReader(new InputStreamReader(is)))
					{
						// read the rest...
						StringBuilder sb = new StringBuilder();
						for(;;)
						{
							String line = br.readLine();
							if(line == null)
								break;
							sb.append(line);
							// readLine strips line terminators, so one newline is added back per
							// line.
							sb.append('\n');
						}
						body = sb.toString();
					}
					catch(IOException e)
					{
						// On a read failure, noticeText stays null, so a later restore loads
						// again.
						final String text = getString(R.string.error_notices, e.toString());
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								txtNotices.setText(text);
								NoticesActivity.this.hideProgress();
							}
						});
						return;
					}
					
					// Try getting Google Play Services Notices
					String more = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(NoticesActivity.this.THIS);
					// Play Services notices are appended only when the call returns non-null.
					if(more != null)
						body += more;
					
					// Post the entire set of notices
					noticeText = body;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							txtNotices.setText(noticeText);
							// HACK: hide it after delay
							new Timer().schedule(new TimerTask()
							{
								@Override
								public void run()
								{
									NoticesActivity.this.hideProgress();
								}
							}, 500);
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves null while loading is unfinished, and onCreate then starts the load again.
		outState.putString("TEXT", noticeText);
	}


}
