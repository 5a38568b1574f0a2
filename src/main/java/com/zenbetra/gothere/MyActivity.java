/*
 * Shared base for the app's activities: a subclass passes its layout id to the constructor, and
 * onCreate shows that layout, finds the optional purchase and trial views, and creates a Purch
 * helper. Purch and Trial report back through listener callbacks, which may run off the UI thread,
 * so each one posts updateUI to the UI thread and skips it once the activity is finishing.
 * updateUI sets isPremium from the purchase and trial state. The static menu helpers read
 * isPremium, so activities outside this hierarchy can reuse them too.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Common code for all activities.
 */
public abstract class MyActivity extends ActionBarActivity
implements Purch.Listener, Trial.Listener, View.OnClickListener
{
	/**
	 * Layout resource id fixed by the subclass constructor and applied in onCreate.
	 */
	private final int layout;
	private Button purchBtn;
	private TextView purchTxt;
	private TextView trialTxt;

	public MyActivity(int layout)
	{
		super();
		this.layout = layout;
	}

	/**
	 * Starts true and changes only in updateUI, so the premium menu items are enabled until the
	 * first update marks the user non-premium.
	 */
	protected boolean isPremium = true;
	protected Activity THIS = this;
	protected ProgressDialog progress = null;
	private Purch purch = null;
	/**
	 * Created only in onPurchaseUpdate when the purchase is not active; while null, isTrialing
	 * returns false and getTrialText returns null.
	 */
	private Trial trial = null;
	/**
	 * Set by onTrialError and passed to trial.getText, so later trial text can reflect that an
	 * error occurred.
	 */
	private boolean mWasError = false;

	/**
	 * Enable and show the options menu items for the given activity.
	 */
	public static void prepareOptionsMenu(Activity act, android.view.Menu menu)
	{
		// Any activity that is not a MyActivity counts as non-premium, and only a MainActivity can
		// count as empty.
		boolean isPrem = act instanceof MyActivity && ((MyActivity)act).isPremium;
		boolean isEmpty = act instanceof MainActivity && ((MainActivity)act).isEmpty;

		// Add is enabled for premium users or an empty main list; for example, a non-premium
		// MainActivity with isEmpty true still enables it. It is disabled while PlaceActivity is
		// already showing.
		menu.findItem(R.id.action_add).setEnabled((isPrem || isEmpty) && !(act instanceof PlaceActivity));
		menu.findItem(R.id.action_order).setEnabled(isPrem && !(act instanceof OrderActivity));
		menu.findItem(R.id.action_settings).setEnabled(!(act instanceof Prefs));
		menu.findItem(R.id.action_notices).setEnabled(!(act instanceof NoticesActivity));
		menu.findItem(R.id.action_help).setEnabled(!(act instanceof HelpActivity));
		menu.findItem(R.id.action_about).setEnabled(!(act instanceof AboutActivity));
		// Export and import appear only in OrderActivity, which is the only case where
		// selectOptionsItem dispatches them.
		menu.findItem(R.id.action_export).setVisible(act instanceof OrderActivity);
		menu.findItem(R.id.action_import).setVisible(act instanceof OrderActivity);
		MenuItem item = menu.findItem(R.id.action_debug);
		item.setVisible(Util.isDebug(act));
		item.setEnabled(!(act instanceof DebugActivity));
		menu.findItem(R.id.action_settings).setVisible(!(act instanceof Prefs));
	}

	/**
	 * Create the options menu; very much like onCreateOptionsMenu()
	 */
	public static void createOptionsMenu(Activity act, android.view.Menu menu)
	{
		act.getMenuInflater().inflate(R.menu.menu_main, menu);
	}

	/**
	 * Handle the "selected menu item" event;
	 * very similar to onOptionsItemSelected(MenuItem item)
	 * @param item
	 * @return
	 */
	public static boolean selectOptionsItem(Activity act, MenuItem item)
	{
		// Becomes false for gated or unknown items, so onOptionsItemSelected passes them on to the
		// superclass.
		boolean didSomething = true;
		boolean isPrem = act instanceof MyActivity && ((MyActivity)act).isPremium;
		boolean isEmpty = act instanceof MainActivity && ((MainActivity)act).isEmpty;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_debug:
				startActivity(act, DebugActivity.class);
				break;
			
			case R.id.action_order:
				if(!isPrem)
					didSomething = false;
				else
					startActivity(act, OrderActivity.class);
				break;
				
			case R.id.action_add:
				// Repeats the condition used to enable Add, so the action runs only if it still
				// holds when selected. In a debug build with the DEBUG_ADD preference set, it
				// takes the PlaceActivity.debugAdd path instead of opening the screen.
				if(!isPrem && !isEmpty)
					didSomething = false;
				else if(Util.isDebug(act) &&
						PreferenceManager.getDefaultSharedPreferences(act).getBoolean("DEBUG_ADD", false))
					PlaceActivity.debugAdd(act);
				else
					startActivity(act, PlaceActivity.class);
				break;
				
			case R.id.action_export:
				if(!(act instanceof OrderActivity))
					didSomething = false;
				else
					((OrderActivity)act).exportPlaces();
				break;
	
			case R.id.action_import:
				if(!(act instanceof OrderActivity))
					didSomething = false;
				else
					((OrderActivity)act).importPlaces();
				break;
	
				
			case R.id.action_settings:
				startActivity(act, Prefs.class);
				break;

			case R.id.action_notices:
				startActivity(act, NoticesActivity.class);
				break;

			case R.id.action_help:
				startActivity(act, HelpActivity.class);
				break;

			case R.id.action_about:
				startActivity(act, AboutActivity.class);
				break;
					
			default:
				didSomething = false;
				break;
		}
		
		return didSomething;
	}

	/**
	 * Convenience method.
	 * @param act
	 * @param cls
	 */
	protected static void startActivity(Activity act, Class cls)
	{
        Intent intent = new Intent(act, cls);
        act.startActivity(intent);
        // MainActivity and OrderActivity stay on the back stack; any other caller finishes, so
        // going from Help to Settings replaces the Help screen.
        if(!(act instanceof MainActivity) && !(act instanceof OrderActivity))
        	act.finish();
	}

	/**
	 * Called when the activity is first created.
	 * This method must be called when overridden.
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set the layout
		Util.log("layout: %d", layout);
		// Must run before the findViewById calls below, which return null for views the layout
		// lacks.
		setContentView(layout);
        Util.init(this);

		// connect up UI elements
		purchTxt = (TextView) findViewById(R.id.txt_purch);
		purchBtn = (Button) findViewById(R.id.btn_purch);
		trialTxt = (TextView) findViewById(R.id.txt_trial);

		// setup the purchase listener
		purch = new Purch(this, this);
		// Listeners are attached only to views that exist; layouts without them are handled by
		// updateUI's first branch.
		if (purchTxt != null) purchTxt.setOnClickListener(this);
		if (purchBtn != null) purchBtn.setOnClickListener(this);
		if (trialTxt != null) trialTxt.setOnClickListener(this);
	}


	/**
	 * Update the UI depending on the purchased state.
	 */
	protected void updateUI()
	{
		// Update display
		if (purchTxt == null || purchBtn == null || trialTxt == null)
		{
			// If any of the three purchase views is missing, the activity counts as premium and no
			// purchase UI is touched.
			isPremium = true;
		}
		else if (isPurchased())
		{
			isPremium = true;
			purchTxt.setVisibility(View.GONE);
			purchBtn.setVisibility(View.GONE);
			trialTxt.setVisibility(View.GONE);
		}
		else if (isTrialing())
		{
			// A running trial counts as premium, but the buy button and the trial text stay
			// visible.
			isPremium = true;
			purchTxt.setVisibility(View.GONE);
			purchBtn.setVisibility(View.VISIBLE);
			trialTxt.setText(getTrialText());
			trialTxt.setVisibility(View.VISIBLE);
		}
		else
		{
			isPremium = false;
			purchTxt.setVisibility(View.VISIBLE);
			purchBtn.setVisibility(View.VISIBLE);
			trialTxt.setVisibility(View.GONE);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Release the purchase helper
		if (purch != null)
		{
			// Nulled after release, so isPurchased and isTrialing report false from here on.
			purch.onDestroy();
			purch = null;
		}
		
		// Release the trial helper
		if(trial != null)
		{
			trial.onDestroy();
			trial = null;
		}
	}


    /**
     * Allow options menu.
     * {@inheritDoc}
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		prepareOptionsMenu(this, menu);
		return true;
	}
	
    /**
     * Allow options menu.
     * {@inheritDoc}
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		createOptionsMenu(this, menu);
		return true;
	}

	/**
	 * Handle the "selected menu item" event;
	 * very similar to onOptionsItemSelected(MenuItem item)
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = selectOptionsItem(this, item);
		// Unhandled items fall through to the framework's default handling.
		return ret ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPurchaseUpdate(boolean isPurchased)
	{
		if (isPurchased)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isFinishing())
					{
						// Show view according to purchase
						updateUI();
					}
				}
			});
		}
		else
		{
			// show remaining days if trialing
			trial = new Trial(this, this);
			// A new Trial is built on every non-purchased update. An inactive trial triggers no UI
			// update here; Trial's own callbacks refresh the UI later.
			boolean trialing = trial.isActive();
			if (trialing)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isFinishing())
						{
							// Show view according to purchase
							updateUI();
						}
					}
				});
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPurchaseCompleted()
	{
		// show a "thank you" message to user upon successful
		// completion of purchase.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					updateUI();
					Util.showAlert(THIS, R.string.purchase_thanks);
				}
			}
		});
	}

	/**
	 * Purchase error.
	 * @param msg
	 */
	@Override
	public void onPurchaseError(final String msg)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					updateUI();
					Exception e = new Exception("Purchase error: " + msg);
					Util.showAlert(THIS, msg, e);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPurchaseUnavailable()
	{
		// Update view
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					updateUI();
				}
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTrialUpdate(final boolean active)
	{
		Util.log("onTrialUpdate received %b", active);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					updateUI();

					// Runs after updateUI, so the counter is attached to trialTxt once its
					// visibility has been set.
					if (trial != null) trial.setupTrialCounter(THIS, trialTxt);
				}
			}
		});
		
		return;
	}
	

	/**
	 * Trial purchase state received.
	 */
	@Override
	public void onTrialPurchase(final boolean purchased, final long exp)
	{
		Util.log("onTrialPurchase received %b/%d", purchased, exp);

		// Asks Purch to re-query the purchase state before the UI is redrawn, since a trial
		// purchase may change it.
		purch.refresh();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					updateUI();
				}
			}
		});
	}

	/**
	 * Trial timer error.
	 * @param msg
	 */
	@Override
	public void onTrialError(final String msg)
	{
		// Set before the UI task is posted, so getTrialText inside updateUI already sees the
		// error.
		mWasError = true;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					updateUI();
					Exception e = new Exception("Trial Error: " + msg);
					Util.showAlert(THIS, msg, e);
				}
			}
		});
	}

	/**
	 * Trial progress notification.
	 * @param isStart
	 */
	@Override
	public void onTrialProgress(boolean isStart)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					updateUI();
				}
			}
		});
	}
	
	protected void showProgress(DialogInterface.OnCancelListener cancelListener)
	{
		// Indeterminate dialog that can be cancelled only when a listener is supplied.
		progress = ProgressDialog.show(this, "", getString(R.string.loading), true);
		progress.setCancelable(cancelListener != null);
		progress.setOnCancelListener(cancelListener);
	}
	
	protected void hideProgress()
	{
		try
		{
			if(progress != null && progress.isShowing())
				progress.dismiss();
		}
		catch(Throwable t)
		{
			// ignore failures while dismissing
		}
		finally
		{
			// Cleared in finally, so progress is null even if dismiss throws.
			progress = null;
		}
	}


	/**
	 * Return true if previously purchased.
	 * @return
	 */
	protected boolean isPurchased()
	{
		return purch != null && purch.isPurchased();
	}

	/**
	 * Return true if active on trial.
	 * @return
	 */
	protected boolean isTrialing()
	{
		return trial != null && trial.isActive();
	}

	/**
	 * Return the trial text.
	 * @return
	 */
	protected String getTrialText()
	{
		// Returns null when no trial helper exists, for example after onDestroy.
		return trial == null ? null : trial.getText(THIS, mWasError);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.txt_purch:
				HelpActivity.gotoHelp(this, R.string.title_help_pro_mode);
				break;
	
			case R.id.txt_trial:
				HelpActivity.gotoHelp(this, R.string.title_help_free_trial);
				break;

			case R.id.btn_purch:
				// Starts the purchase flow, whose result comes back through onActivityResult.
				purch.onUpgradeAppButtonClicked();
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result is forwarded to Purch, which completes the purchase and reports
		// through the listener callbacks.
		purch.onActivityResult(requestCode, resultCode, data);
	}
}
