/*
 * Shows an about screen with a styled action bar and two buttons: one opens a support web page in
 * a browser, and the other starts a plain-text email to a support address. onCreate styles the
 * action bar, loads the layout and then wires the buttons, whose listeners call getInstructions
 * and sendEmail; the up arrow closes the screen.
 */
package com.allebex.tempo_utility;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AboutActivity extends Activity {

	public static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		StyleOverride.setDefaultFont(findViewById(android.R.id.content)
				.getRootView(), this, "Montserrat-Regular.ttf");

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.graph_title_bar_back);
		final ActionBar ab = getActionBar();

		ab.setDisplayShowCustomEnabled(true);
		ab.setTitle(Html.fromHtml("<font color='#ffffff'>Tempo Utility App</font>"));
        ab.setIcon(new ColorDrawable(getResources().getColor(
                android.R.color.transparent)));
		ab.setHomeAsUpIndicator(R.drawable.ic_back_arrow);
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#046E9A")));

			setContentView(R.layout.start_screen);


        getActionBar().setDisplayHomeAsUpEnabled(true);
		// This must run after setContentView, because findViewById only finds views in the loaded
		// layout and would return null before it.
		setUpButtonsAndCallHandlersForIntroduction();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is the up arrow enabled in onCreate; it finishes the activity and reports
		// the event as handled, while any other item goes to the superclass.
		boolean val = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				val = true;
				break;
			}
			default: {
				val = super.onOptionsItemSelected(item);
			}
		}
		return val;
	}

	private void setUpButtonsAndCallHandlersForIntroduction() {
		Button emailBtn = (Button) findViewById(R.id.email_button);
		// setTextSize with a bare float uses scaled pixels, so 16 follows the user's font-size
		// setting.
		emailBtn.setTextSize(16);
		Button webBtn = (Button) findViewById(R.id.select_website_button);
		webBtn.setTextSize(16);
		emailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendEmail();
			}
		});
		webBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getInstructions();
			}
		});

	}

	public void getInstructions() {
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://www.vendor.example/support-and-resources/"));
				startActivity(browserIntent);
	}

	public void sendEmail() {
		// EXTRA_EMAIL has to be a String array. With no app able to handle the intent,
		// startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });

		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "App Contact");
		startActivity(i);
	}

}
