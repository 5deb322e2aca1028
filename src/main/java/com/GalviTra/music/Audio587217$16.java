package com.GalviTra.music;

final class Audio587217$16 implements TrackMetadataLoader.Listener {
	final Audio587217 outer;
	final AudioItem item;
	Audio587217$16(Audio587217 audio587217, AudioItem audioitem) {
		outer = audio587217;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata itrackmetadata) {
		Audio587217.access$3300(outer, item, itrackmetadata);
	}

	/**
	 * Only error codes -3 and -1 record the URL in lastBadUrl. Every other code is ignored.
	 */
	@Override
	public final void onMetadataError(String s, int i) {
		switch (i) {
		case -3: 
		case -1: 
			outer.lastBadUrl = s;
			break;
		}
	}
}
