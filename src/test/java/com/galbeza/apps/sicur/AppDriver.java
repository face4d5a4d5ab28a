package com.galbeza.apps.sicur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sicurserver.SicurServer;

/**
 * Runs the app as a person would: one stand-in server on loopback for the whole run, the app's
 * async tasks run at once, the main looper drained, and each activity the app starts launched.
 */
public class AppDriver {

    private static String serverUrl;

    /** Starts the stand-in server once and points the app at it; tasks run on the calling thread. */
    public static String start() throws java.io.IOException {
        synchronized (System.class) {
            if (System.getProperty("sicur.server") == null) {
                System.setProperty("sicur.server", SicurServer.start(0).baseUrl());
            }
            serverUrl = System.getProperty("sicur.server");
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return serverUrl;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drains the main looper, giving background threads (images, C2DM service) time to post. */
    public static void settle() {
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
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }
}
