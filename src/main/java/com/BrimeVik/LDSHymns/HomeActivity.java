/*
 * Shows the app's sections as a list and starts the tapped one by the class name found in
 * activity_000_classes.
 */
package com.BrimeVik.LDSHymns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's sections and opens the one tapped. Up from a section returns here. */
public class HomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// Final so the click listener can read it.
		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classes.length];
		// Titles are built in the array's order, so a tapped row's position indexes classes
		// directly.
		for (int i = 0; i < classes.length; i++) {
			titles[i] = ActivityHelper.getAppName(this, i);
		}
		ListView list = (ListView) findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The stop is passed to AppLifecycle after the superclass has handled it.
		AppLifecycle.onActivityStop(this);
	}
}
