package com.GalviTra.music;

final class Audio587217$17 implements TrackDetailsListener {
	final Audio587217 outer;
	final AudioItem item;
	Audio587217$17(Audio587217 audio587217, AudioItem audioitem) {
		outer = audio587217;
		item = audioitem;
	}

	/**
	 * Removes dialog 3, fills the track-info fields and only then shows dialog 2. When details are
	 * null, artist, album and year become empty strings rather than null.
	 */
	@Override
	public final void onTrackDetails(TrackDetails details) {
		outer.removeDialog(3);
		Audio587217.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio587217.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio587217.access$5500(outer);
		outer.showDialog(2);
	}
}
