/*
 * Puts a header row at the top of the list whose text, arrow and spinner follow a small state
 * machine. A touch begins tracking only when the first row is visible. Moving down pads the
 * header's top by half the distance pulled, and switches to the release state once that half
 * exceeds the header's height. Releasing in that state, or tapping the header, enters REFRESHING
 * and calls the listener. While refreshing, touches are no longer tracked until the owner calls
 * onRefreshComplete.
 */
package com.quatera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose first row is a header: pulled down past its height and released, or tapped, it
 * refreshes the list through the OnRefreshListener until onRefreshComplete is called.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        public void onRefresh();
    }

    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    private static final int TAP_TO_REFRESH = 4;

    private OnRefreshListener mOnRefreshListener;
    private final View mHeader;
    private final TextView mHeaderText;
    private final View mHeaderImage;
    private final View mHeaderProgress;
    private int mState;
    /**
     * The y of the last down event, or -1 when no pull can start because the list was not at its
     * top.
     */
    private float mDownY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
        mHeaderImage = mHeader.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
        mHeader.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A tap during a refresh is ignored, so the listener never runs twice at once.
                if (mState != REFRESHING) {
                    onRefresh();
                }
            }
        });
        // Added before any adapter is set, as older ListView versions require for header views.
        addHeaderView(mHeader);
        setState(TAP_TO_REFRESH);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /** Shows the refreshing header and asks the listener to refresh the list. */
    public void onRefresh() {
        setState(REFRESHING);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    /** Called once the list is refreshed: the header goes back to its resting state. */
    public void onRefreshComplete() {
        setState(TAP_TO_REFRESH);
    }

    /** A down on a row or on the header reaches the list here first; a pull may start there too. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mState != REFRESHING && event.getAction() == MotionEvent.ACTION_DOWN) {
            // Recording the start here as well catches downs that child rows consume and that
            // never reach onTouchEvent.
            mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mState != REFRESHING) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0) {
                    // Example: down at y 100, move to 340: pulled is 240 and the top padding
                    // becomes 120. Moving back to y 60 gives -40, clamped to 0 padding; the state
                    // is PULL_TO_REFRESH unless half the pull exceeds the header's height.
                    int pulled = (int) (event.getY() - mDownY);
                    mHeader.setPadding(0, Math.max(0, pulled / 2), 0, 0);
                    setState(pulled / 2 > mHeader.getHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The header always snaps back to no padding when the finger lifts or the gesture
                // is cancelled.
                mHeader.setPadding(0, 0, 0, 0);
                // A cancel never triggers a refresh, even when the pull had reached the release
                // point.
                if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
                    onRefresh();
                } else if (mDownY >= 0) {
                    setState(TAP_TO_REFRESH);
                }
                // Clearing the start means the next gesture must begin with a fresh down at the
                // top.
                mDownY = -1;
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void setState(int state) {
        mState = state;
        int label;
        switch (state) {
        case PULL_TO_REFRESH:
            label = R.string.pull_to_refresh_pull_label;
            break;
        case RELEASE_TO_REFRESH:
            label = R.string.pull_to_refresh_release_label;
            break;
        case REFRESHING:
            label = R.string.pull_to_refresh_refreshing_label;
            break;
        default:
            label = R.string.pull_to_refresh_tap_label;
            break;
        }
        mHeaderText.setText(label);
        mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        mHeaderImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
        // The arrow turns upside down only in the release state, showing that letting go will
        // refresh.
        mHeaderImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
    }
}
