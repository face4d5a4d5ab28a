/*
 * A plain holder for the three values QuickAction.addActionItem reads: the title goes into the
 * row's text, the icon into its image, and the listener onto the row itself.
 */
package com.galbeza.apps.sicur.ui.views;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One titled, iconed action of a QuickAction popup.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
