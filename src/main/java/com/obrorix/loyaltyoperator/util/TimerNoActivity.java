/*
 * Counts down a fixed number of seconds and, when it reaches zero, runs every registered Action,
 * newest first. The constructor starts counting at once. resetDelay cancels the running countdown
 * and starts a new full-length one, so calling it on each event delays the actions until that many
 * seconds pass without a reset. stop cancels the countdown without running them.
 */
package com.obrorix.loyaltyoperator.util;

import android.os.CountDownTimer;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TimerNoActivity {

	private static final String TAG = "TimerNoActivity";
	private CountDownTimer countDownTimer;
	private final ArrayList<Action> actions = new ArrayList<>();
	private boolean debug = false;
	/**
	 * Kept so that every reset restarts the countdown at the same length.
	 */
	private final long secondsInFuture;


	public TimerNoActivity(final long secondsInFuture, final Action originalAction) {
		this.secondsInFuture = secondsInFuture;
		addAction(originalAction);
		createCountDown(secondsInFuture);
	}

	public void addAction(final Action newAction) {
		// An action already in the list, by equals, is not added again.
		if(!actions.contains(newAction)) {
			actions.add(newAction);
		}
		if(debug) {
			Log.d(TAG, "Ajout d'une action pour un total de " + actions.size());
		}
	}

	public void removeAction(final Action oldAction) {
		actions.remove(oldAction);
		if(debug) {
			Log.d(TAG, "Suppression d'une action pour un total de " + actions.size());
		}
	}

	public void clearActions() {
		actions.clear();
		if(debug) {
			Log.d(TAG, "Clear de toutes les actions");
		}
	}

	public void stop() {
		countDownTimer.cancel();
		if(debug) {
			Log.d(TAG, "stop()");
		}
	}

	public void resetDelay() {
		createCountDown(secondsInFuture);
		if(debug) {
			Log.d(TAG, "resetDelay()");
		}
	}

	public void enableDebug() {
		debug = true;
		Log.d(TAG, "Init pour " + secondsInFuture + " secondes avec " + actions.size() + " actions.");
	}

	private void createCountDown(long secondsDuration) {
		// Durations below 1 are raised to 1, so 0 or -5 gives a 1000 ms countdown. The previous
		// timer is cancelled first, so each instance has at most one live countdown.
		if (secondsDuration < 1) {
			secondsDuration = 1;
		}
		if(countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(secondsDuration * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				if(debug) {
					// Integer division truncates, so 4999 ms remaining logs as 4s.
					Log.d(TAG, "onTick : " + new DecimalFormat("0").format(millisUntilFinished / 1000) + "s");
				}
			}

			public void onFinish() {
				if(debug) {
					Log.d(TAG, "onFinish !! Execution de " + actions.size() + " actions.");
				}

				// Runs from the end so that an action removing itself or a later-added action
				// during onFinish does not shift the actions not yet run.
				for (int i = actions.size() - 1; i >= 0; i--) {
					actions.get(i).onFinish();
				}
			}
		};
		countDownTimer.start();
	}

	public interface Action {
		void onFinish();
	}
}
