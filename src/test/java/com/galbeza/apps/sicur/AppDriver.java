/*
 * Helpers shared by the job tests that run the app under Robolectric and make it behave as in use.
 * start launches one server on loopback per JVM, records its URL in a system property, and makes
 * AsyncTask work run on the calling thread. settle drains the main looper, with short sleeps in
 * between, and is called after every step that posts work. The other helpers launch activities,
 * follow started intents, cut the server off, long-press views and rebuild a fragment's view.
 */
package com.galbeza.apps.sicur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ViewSwitcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import sicurserver.SicurServer;

/**
 * Runs the app as a person would: one stand-in server on loopback for the whole run, the app's
 * async tasks run at once, the main looper drained, and each activity the app starts launched.
 */
public class AppDriver {

    /**
     * The real server URL, kept so that offline can put it back after changing the system
     * property.
     */
    private static String serverUrl;

    /** Starts the stand-in server once and points the app at it; tasks run on the calling thread. */
    public static String start() throws java.io.IOException {
        // The system property is visible to the whole process, so the check and the start are
        // locked on one object; the server is started only on the first call.
        synchronized (System.class) {
            if (System.getProperty("sicur.server") == null) {
                System.setProperty("sicur.server", SicurServer.start(0).baseUrl());
            }
            serverUrl = System.getProperty("sicur.server");
        }
        // Background work then runs at once on the caller; results posted back to the main thread
        // still need settle to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return serverUrl;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drains the main looper, giving background threads (images, C2DM service) time to post. */
    public static void settle() {
        // Five rounds of idle, each followed by a 20 ms sleep (about 100 ms in all), then one last
        // idle to run whatever the final sleep let other threads post.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start and resume, then settle runs what those
        // steps posted.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle();
        return activity;
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Launches the activity that the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        // Only for explicit intents, since the class to launch is read from the component.
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Runs the action while the server cannot be reached, as when the network is down. */
    public static void offline(Runnable action) {
        // No server listens at this address, so calls fail as if the network were down; finally
        // restores the real URL even if the action throws.
        System.setProperty("sicur.server", "http://127.0.0.1:1/");
        try {
            action.run();
        } finally {
            System.setProperty("sicur.server", serverUrl);
        }
    }

    /** Holds a finger on the view for a long press, then lifts it. */
    public static void longPress(View v) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advances the looper's clock 100 ms past the long-press timeout, so the long press fires
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    /**
     * Launches the host, takes its fragment's view down and builds it again, as coming back from
     * the back stack does, and returns the child that the view's switcher then shows.
     */
    public static int shownAfterViewRebuilt(Class<? extends FragmentActivity> host, int switcherId) {
        FragmentManager fm = launch(host, new Intent()).getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.root_container);
        // Detach then attach destroys the fragment's view and creates it again, while the fragment
        // itself is kept; executePendingTransactions applies each commit at once.
        fm.beginTransaction().detach(f).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(f).commit();
        fm.executePendingTransactions();
        settle();
        return ((ViewSwitcher) f.getView().findViewById(switcherId)).getDisplayedChild();
    }
}
