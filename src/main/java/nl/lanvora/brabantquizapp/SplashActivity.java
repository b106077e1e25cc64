/*
 * Plays a muted splash video, chosen by device type, and then opens MainActivity and finishes. The
 * video finishing, a playback error, or a return after any pause each lead to openNextActivity.
 * mInterrupted links onPause to onResume, so a splash that was put in the background skips the
 * rest of the video instead of replaying it.
 */
package nl.lanvora.brabantquizapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import nl.lanvora.brabantquizapp.utils.Helper;
import nl.lanvora.brabantquizapp.views.MutedVideoView;

public class SplashActivity extends AppCompatActivity {

	private MutedVideoView mVideoView;

	/**
	 * Set in onPause; the first onResume after onCreate sees false, so the video plays.
	 */
	private boolean mInterrupted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean isTablet = Helper.isTablet(this);
		setRequestedOrientation(isTablet
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_splash);

		// Translucent status bar on Lollipop and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		mVideoView = findViewById(R.id.splash_video);

		// setVideoURI below starts preparation; playback begins once the player is ready.
		mVideoView.setOnPreparedListener(MediaPlayer::start);

		mVideoView.setOnCompletionListener((MediaPlayer mp) -> openNextActivity());

		// Returning true marks the error as handled, so VideoView shows no error dialog and the
		// app moves on.
		mVideoView.setOnErrorListener((MediaPlayer mp, int what, int extra) -> {
			openNextActivity();
			return true;
		});

		int videoId = isTablet ? R.raw.splash_tablet : R.raw.splash_mobile;
		mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoId));
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mInterrupted) {
			openNextActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mVideoView != null) {
			// Playback is stopped on pause, and onResume then skips ahead rather than restarting
			// the video.
			mVideoView.stopPlayback();
		}

		mInterrupted = true;
	}

	private void openNextActivity() {
		startActivity(new Intent(this, MainActivity.class));
		// finish removes the splash so back from MainActivity does not return to it.
		finish();
	}

}
