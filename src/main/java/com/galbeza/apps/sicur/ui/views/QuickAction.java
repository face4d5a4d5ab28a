/*
 * Builds a focusable PopupWindow from a layout that holds a row container and two arrows. Each
 * action becomes an inflated row in that container. show() measures the finished content against
 * the anchor's place on screen, chooses whether the popup goes above or below, turns on the
 * matching arrow, and places the popup with its left edge on the anchor's left. Add every item
 * before calling show(), because the size is measured only at that moment.
 */
package com.galbeza.apps.sicur.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galbeza.apps.sicur.R;

/**
 * A popup of titled, iconed actions anchored on a view: below it, or above it when there is no
 * room below, with an arrow pointing at it.
 */
public class QuickAction {

	public static final int ANIM_NONE = 0;

	private final View anchor;
	private final PopupWindow window;
	private final View root;
	private final ViewGroup tracks;
	private int animStyle = ANIM_NONE;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		Context context = anchor.getContext();
		// Inflated with no parent because the popup window becomes the content's only container.
		root = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Setting a background drawable lets the popup react to touches outside it, so such a
		// touch can dismiss it.
		window.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// Inflated against tracks without attaching, so the row gets the container's layout
		// params; addView attaches it afterwards.
		View item = LayoutInflater.from(anchor.getContext()).inflate(R.layout.action_item, tracks, false);
		((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
		item.setOnClickListener(action.getListener());
		tracks.addView(item);
	}

	/** Any style but ANIM_NONE makes the popup appear and vanish with the framework's dialog animation. */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
		// Example: the anchor's bottom is at 1700, the content is 300 tall and the screen is 1920
		// tall; 1700 + 300 = 2000 > 1920, so the popup goes above and the down arrow shows. If the
		// content were 200 tall, 1900 fits, so it goes below with the up arrow.
		boolean onTop = anchorRect.bottom + root.getMeasuredHeight() > screenHeight;
		root.findViewById(R.id.arrow_down).setVisibility(onTop ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.arrow_up).setVisibility(onTop ? View.GONE : View.VISIBLE);
		window.setAnimationStyle(animStyle == ANIM_NONE ? 0 : android.R.style.Animation_Dialog);
		// Above means the content's bottom meets the anchor's top; below means its top meets the
		// anchor's bottom.
		int y = onTop ? anchorRect.top - root.getMeasuredHeight() : anchorRect.bottom;
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
