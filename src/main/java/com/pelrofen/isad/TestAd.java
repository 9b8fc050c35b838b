/*
 * Shows the about layout and opens SecondActivity when the message view is tapped or when the Go
 * menu item is chosen.
 */
package com.pelrofen.isad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelrofen.camdict.R;

public class TestAd extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain a view with id message, or the listener call below throws.
		setContentView(R.layout.about);
		
		findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TestAd.this,SecondActivity.class);
				startActivity(intent);
			}
		});
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Go").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(TestAd.this,SecondActivity.class);
				startActivity(intent);
				// Returning true marks the click handled, so the menu does not process it further.
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
}
