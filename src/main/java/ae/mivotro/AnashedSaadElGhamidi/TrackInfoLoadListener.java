/*
 * A callback that removes dialog 3 and fills the owner's track-info fields from the item and, when
 * it is non-null, from the loaded TrackInfo; otherwise artist, album and year become empty. Unlike
 * ShowTrackInfoRunnable, it calls prepareTrackInfoDialog after the fields are set and
 * notifyTrackInfoChanged has run.
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Podcast28686 owner;
	final AudioItem item;

	TrackInfoLoadListener(Podcast28686 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo ) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
