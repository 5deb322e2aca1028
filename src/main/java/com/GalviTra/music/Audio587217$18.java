package com.GalviTra.music;

final class Audio587217$18 implements Runnable {
	final Audio587217 outer;
	final AudioItem item;
	Audio587217$18(Audio587217 audio587217, AudioItem audioitem) {
		outer = audio587217;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same result as a details callback with no details, except that access$5500 runs here
		// before the fields are assigned.
		outer.removeDialog(3);
		Audio587217.access$5300(outer);
		Audio587217.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio587217.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
