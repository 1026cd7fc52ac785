/*
 * Installs a process-wide uncaught-exception handler. The handler reports the throwable to
 * Firebase Crashlytics, schedules the Connection activity to relaunch about one second later with
 * a crash extra, then finishes the given activity and exits the process. The handler keeps the
 * activity passed to setupHandleCrash and uses it for both the restart and the finish.
 */
package com.obrorix.loyaltyoperator.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obrorix.loyaltyoperator.Connection;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SetupCrash {

    private static final String TAG = "SetupCrash";

    public static void setupHandleCrash(final Activity activity) {
        setup(activity);
    }

    private static void setup(final Activity activity) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Thread.setDefaultUncaughtExceptionHandler((paramThread, paramThrowable) -> {
            FirebaseCrashlytics.getInstance().recordException(paramThrowable);
            restartAppDelayed(activity);
            killApp(activity);
        });
    }

    private static void restartAppDelayed(final Activity activity) {

        // Init at Connection
        Intent intent = new Intent(activity, Connection.class);
        intent.putExtra("crash", true);

        // These flags start a new task and clear the old one, so the relaunch starts from
        // Connection alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Restart the app in one second
        PendingIntent mPendingIntent = PendingIntent.getActivity(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager mgr = (AlarmManager) activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            // RTC alarm at the current wall-clock time plus 1000 ms. It is set before System.exit,
            // and the alarm is kept by the system after the process dies.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        }
    }

    private static void killApp(final Activity activity) {
        activity.finish();
        System.exit(2);
    }
}
