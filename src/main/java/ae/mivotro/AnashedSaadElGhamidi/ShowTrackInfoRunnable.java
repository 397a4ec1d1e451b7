/*
 * A Runnable that removes the owner's dialog 3 and shows dialog 2 for an AudioItem. It fills the
 * track-info fields only from the item's title and description and blanks artist, album, year and
 * shoutcast before notifying the owner.
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast28686 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast28686 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Runs before the fields below are set, while notifyTrackInfoChanged runs after them.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
