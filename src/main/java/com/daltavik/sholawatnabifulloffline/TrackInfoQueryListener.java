/*
 * A TrackInfoRetriever.Listener bound to one owner and one item. On success it hands that item and
 * the StreamInfo to the owner's showTrackInfo, and on failure it may store the failing page in the
 * owner's lastBadHtml.
 */
package com.daltavik.sholawatnabifulloffline;

// handler helper classes
	// OnQueryTrackInfoComplete
	final class TrackInfoQueryListener implements TrackInfoRetriever.Listener {
		final Audio547281 owner;
		final AudioItem item;
		
		/**
		 * The item is fixed at construction, so a result that arrives late is still shown against
		 * the track it was requested for.
		 */
		TrackInfoQueryListener(Audio547281 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override public final void onSuccess(StreamInfo result) {
			// The item captured at creation is paired with the result.
			owner.showTrackInfo(item, result);
		}

		/**
		 * The html is kept only for codes -3 and -1, and it replaces any earlier value. All other
		 * codes are dropped.
		 */
		@Override public final void onFailure(String html, int errCode) {
			
			// for these error codes, remember the HTML of the failing page
			switch (errCode) {
				case -3:
				case -1:
						owner.lastBadHtml = html;
						break;
				default:
						break;		
			}
		}
	}
