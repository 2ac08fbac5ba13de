/*
 * A started-only service that creates one MediaPlayer for raw/test on its first start command,
 * then starts or pauses that same player on each later intent, and releases it on destroy.
 */
package com.obretor.colloa.colloa;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * 提示音服务：extra "playing" 为 true 时播放 raw/test，为 false 时暂停。
 */
public class SoundService extends Service {

	private MediaPlayer mediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.test);
		}
		// A null intent, or a missing "playing" extra, counts as false and pauses the player.
		if (intent != null && intent.getBooleanExtra("playing", false)) {
			mediaPlayer.start();
		} else {
			mediaPlayer.pause();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}
}
