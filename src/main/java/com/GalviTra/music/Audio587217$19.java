package com.GalviTra.music;

import android.widget.Toast;

final class Audio587217$19 implements Runnable {
	final Audio587217 outer;
	Audio587217$19(Audio587217 audio587217) {
		outer = audio587217;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Removes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
