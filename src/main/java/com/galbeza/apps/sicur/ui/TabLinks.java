/*
 * Shows the event links tab by loading its layout; there is no other logic.
 */
package com.galbeza.apps.sicur.ui;

import android.app.Activity;
import android.os.Bundle;

import com.galbeza.apps.sicur.R;

public class TabLinks extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_event_links);
	}

}
