/*
 * Stand-in for Google's C2DM client library (com.google.android.c2dm), which no registry serves.
 * Takes the C2DM broadcasts and hands them on to the app's C2DMReceiver service.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent);
    }
}
