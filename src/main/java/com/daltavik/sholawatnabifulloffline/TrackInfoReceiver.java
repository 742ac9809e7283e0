/*
 * Turns fetched tags into the owner's track info dialog. It closes the progress dialog, resets the
 * owner's fields, then writes the title, tags and description. Finally it sets showingTrackInfo,
 * refreshes the display and opens dialog 2.
 */
package com.daltavik.sholawatnabifulloffline;

	// OnReceiveTrackInfo
	final class TrackInfoReceiver implements TrackInfoCallback {
		final Audio547281 owner;
		final AudioItem item;
		
		TrackInfoReceiver(Audio547281 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3); // dialog shown while fetching track info
			
			// Resetting first ensures no field from a previously shown track survives.
			owner.resetTrackInfo();
			owner.trackInfoTitle = item.title;
			
			// A null result still opens the dialog, with empty artist, album and year.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// The shoutcast text is always blank on this path, whatever the tags hold.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Called once every field has been written, so the views never show a mix of old and
			// new values.
			owner.updateTrackInfoViews();
			
			// The fields are filled and the flag is set before refreshTrackInfoDisplay() and
			// showDialog(2) run.
			owner.showingTrackInfo = true;
			owner.refreshTrackInfoDisplay();
			
			owner.showDialog(2); // track info dialog
		}
	}
