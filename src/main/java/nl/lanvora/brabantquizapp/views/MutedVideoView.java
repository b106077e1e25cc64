package nl.lanvora.brabantquizapp.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that plays with its sound off.
 */
public class MutedVideoView extends VideoView {

	public MutedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The volume is set to 0 once the player is prepared, before the given listener runs.
	 */
	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener((MediaPlayer mp) -> {
			mp.setVolume(0f, 0f);
			if (listener != null) {
				listener.onPrepared(mp);
			}
		});
	}
}
