/*
 * Shows a help screen as a list of collapsible topics, with at most one topic open at a time.
 * showHelp inflates one row per topic and records its arrow button and text view in maps keyed by
 * the topic's title string resource, plus a reverse map from each view to that title. Every click
 * on a row goes through switcheroo, which closes the previously open topic and toggles the clicked
 * one, tracking the arrow state in the button's tag. Callers open a topic through the static
 * gotoHelp, and the open topic is saved and reopened when the activity is recreated.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends MyActivity implements View.OnClickListener
{
	/**
	 * Key for both the launch extra and the saved state; its value is the title string resource of
	 * the topic to open.
	 */
	private static final String TITLE = "TITLE";
	
	private LinearLayout contentPanel;

	private TextView titleText;

	private Map<Integer, TextView> topicViews;

	private Map<Integer, ImageButton> discoImages;
	
	/**
	 * Reverse lookup from a row's arrow or text view to its title resource, used when saving
	 * state.
	 */
	private Map<View, Integer> viewTitles;
	
	/**
	 * The open topic's views; switcheroo sets and clears them as a pair, both null when no topic
	 * is open.
	 */
	private TextView currentTV;
	
	private ImageButton currentDI;

	public HelpActivity()
	{
		super(R.layout.activity_help);
	}
	
	public static void gotoHelp(Activity activity, int title)
	{
		Intent intent = new Intent(activity, HelpActivity.class);
		intent.putExtra(TITLE, title);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		Util.init(this);
		titleText = (TextView) findViewById(R.id.title);
		contentPanel = (LinearLayout) findViewById(R.id.content);
		discoImages = new HashMap<>();
		topicViews = new HashMap<>();
		viewTitles = new HashMap<>();
		// Topics must exist before a title can be looked up, so showHelp runs first. Saved state
		// takes priority over the launch extras, and a missing or non-positive title opens
		// nothing.
		showHelp();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (inState != null) {
			int title = inState.getInt(TITLE, -1);
			if (title > 0) {
				Util.log("we got TITLE: %d", title);
				gotoHelp(title);
			}
		}
		else if (extras != null) {
			int title = extras.getInt(TITLE, -1);
			if (title > 0) {
				ImageButton discoImage = discoImages.get(title);
				TextView topicView = topicViews.get(title); 
				if (topicView != null)
					switcheroo(discoImage, topicView);		
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (currentDI != null && currentTV != null) {
			int title1 = viewTitles.get(currentDI);
			int title2 = viewTitles.get(currentTV);
			// Both views map to the same title when switcheroo set them as a pair; only then is
			// that title saved for gotoHelp to reopen.
			if (title1 == title2) {
				Util.log("saving TITLE: %d", title1);
				outState.putInt(TITLE, title1);
			}
		}
	}

	/**
	 * Opens the topic with this title resource; a title with no row leaves every topic unchanged.
	 */
	private void gotoHelp(int title)
	{
		ImageButton discoImage = discoImages.get(title);
		TextView topicView = topicViews.get(title); 
		if (topicView != null)
			switcheroo(discoImage, topicView);		
	}
	
	private void showHelp()
	{
		titleText.setText(R.string.title_help);

		addTopic(R.string.title_help_warning, R.string.help_warning);
		addTopic(R.string.title_help_getting_started, R.string.help_getting_started);
		addTopic(R.string.title_help_add_place, R.string.help_add_place);
		addTopic(R.string.title_help_manage_places, R.string.help_manage_places);
		addTopic(R.string.title_help_settings, R.string.help_settings);
		addTopic(R.string.title_help_pro_mode, R.string.help_pro_mode);
		addTopic(R.string.title_help_free_trial, R.string.help_free_trial);
		addTopic(R.string.title_help_feedback, R.string.help_feedback);
	}

	private void addTopic(int subtitle, int content)
	{
		View item = getLayoutInflater().inflate(R.layout.item_help, null);
		final ImageButton discoImage = (ImageButton) item.findViewById(R.id.disclosure);
		final TextView subtitleText = (TextView) item.findViewById(R.id.title);
		final TextView topicView = (TextView) item.findViewById(R.id.content);
		// The maps are keyed by title, so adding the same title twice would make the later row
		// replace the earlier one's entries.
		discoImages.put(subtitle, discoImage);
		topicViews.put(subtitle, topicView);
		viewTitles.put(discoImage, subtitle);
		viewTitles.put(topicView, subtitle);
		subtitleText.setText(subtitle);
		topicView.setText(content);
		contentPanel.addView(item);
		// The arrow, the subtitle and the text all toggle the same topic.
		discoImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switcheroo(discoImage, topicView);
			}
		});
		subtitleText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switcheroo(discoImage, topicView);
			}
		});
		topicView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switcheroo(discoImage, topicView);
			}
		});
	}

	private void switcheroo(ImageButton discoImage, TextView topicView)
	{
		// Any other open topic is closed first: its arrow points right again and its text is
		// hidden.
		if (currentDI != null && currentDI != discoImage) {
			currentDI.setBackgroundResource(R.drawable.black_rightpointing_triangle);
			currentDI.setTag(R.drawable.black_rightpointing_triangle);
		}
		if (currentTV != null && currentTV != topicView) {
			currentTV.setVisibility(View.GONE);
		}
		// The tag records the arrow drawable now shown; a null tag, as on a row never clicked,
		// counts as closed, so the first click opens it. Example: clicking topic A opens it,
		// clicking B closes A and opens B, and clicking B again closes it and clears both current
		// views.
		Integer curImage = (Integer) discoImage.getTag();
		if (curImage == null || curImage == R.drawable.black_rightpointing_triangle) {	
			discoImage.setBackgroundResource(R.drawable.black_downpointing_triangle);
			discoImage.setTag(R.drawable.black_downpointing_triangle);
			topicView.setVisibility(View.VISIBLE);
			currentDI = discoImage;
			currentTV = topicView;
		}
		else if (curImage == R.drawable.black_downpointing_triangle) {
			discoImage.setBackgroundResource(R.drawable.black_rightpointing_triangle);
			discoImage.setTag(R.drawable.black_rightpointing_triangle);
			topicView.setVisibility(View.GONE);
			currentDI = null;
			currentTV = null;
		}		
	}
}
