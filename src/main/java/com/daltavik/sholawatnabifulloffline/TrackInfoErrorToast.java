/*
 * A Runnable that reports a failed track-info fetch. It removes a managed dialog and shows a
 * Toast, so it needs to be posted to the owner's main thread.
 */
package com.daltavik.sholawatnabifulloffline;

import android.widget.Toast;

	// OnReceiveTrackInfoError
	
	final class TrackInfoErrorToast implements Runnable {
		final Audio547281 owner;
		TrackInfoErrorToast(Audio547281 owner) {this.owner = owner;}
		/**
		 * Only the progress dialog is closed and a toast is shown. The owner's track info fields
		 * stay as they were.
		 */
		@Override public final void run() {
			owner.removeDialog(3); // dialog shown while fetching track info
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
