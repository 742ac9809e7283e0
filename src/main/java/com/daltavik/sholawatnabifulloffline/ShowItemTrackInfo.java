/*
 * A Runnable that opens the owner activity's track info dialog from the AudioItem alone, without
 * any fetched tags. It closes the progress dialog, resets and refills the owner's trackInfo
 * fields, pushes them to the views, sets showingTrackInfo and then shows dialog 2.
 */
package com.daltavik.sholawatnabifulloffline;

		// shows the track info dialog with the item's own title and description
	
		final class ShowItemTrackInfo implements Runnable {
			final Audio547281 owner;
			final AudioItem item;
			
			ShowItemTrackInfo(Audio547281 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
			}
			/**
			 * Shows the dialog without fetched info. Only the item's title and description are
			 * filled.
			 */
			@Override public final void run() {
				owner.removeDialog(3); // dialog shown while fetching track info
				
				// Clears whatever an earlier track left, before any field is written.
				owner.resetTrackInfo();
				// Here the refresh runs before the fields are filled and before showingTrackInfo
				// becomes true.
				owner.refreshTrackInfoDisplay();
				
				// Artist, album, year and the shoutcast text are set to empty strings rather than
				// left null.
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				
				owner.trackInfoDescription = item.description;
				// Runs after every field is assigned, so the views show this item's values.
				owner.updateTrackInfoViews();
				
				owner.showingTrackInfo = true;
				
				owner.showDialog(2); // track info dialog
			}
		}
