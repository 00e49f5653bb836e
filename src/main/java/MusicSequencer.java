public class MusicSequencer {
	private MidiPlayer player;
	private int lastTrack = -1;
	// Set by stopAndReset(); update() waits until stopCountdown runs out
	private boolean pendingStop = false;
	private int stopCountdown;
	private int lastVolume = GameConfig.musicSetting;
	public boolean forceRestart = false;

	public MusicSequencer() {
		player = new MidiPlayer();
	}

	/**
	 * Music (musicSetting) and sound effects (soundSetting) share one player, so an effect is only
	 * played while music is off or not ready.
	 */
	public void update() {
		if (pendingStop) {
			--stopCountdown;
			// While the countdown from stopAndReset runs, every request is held back, including
			// pendingMusic.
			if (stopCountdown > 0) return;
		}
		if (!GameConfig.soundReady) return;
		// -2 stops whatever is currently playing.
		if (GameConfig.pendingMusic == -2) {
			if (player.isPlaying()) player.stop();
			GameConfig.pendingMusic = -1;
		}
		if (GameConfig.musicReady && GameConfig.musicSetting != 0) {
			if (GameConfig.musicSetting > 0) {
				if (!player.isPlaying() || pendingStop) {
					if (GameConfig.pendingMusic == 0 || forceRestart) {
						pendingStop = false;
						// The second operand is always true, so the theme is always reloaded here.
						if (lastTrack != 0 || 1 != 0) {
							player.currentTrack = "dummy";
							player.play(GameConfig.soundNames[0], GameConfig.volumeLevels[GameConfig.musicSetting]);
							lastTrack = 0;
						}
						player.restart();
					}
				}
				if (GameConfig.musicSetting != lastVolume) {
					lastVolume = GameConfig.musicSetting;
					player.setVolume(GameConfig.volumeLevels[lastVolume]);
				}
			}
		} else {
			if (lastTrack == 0) {
				if (player.isPlaying()) player.stop();
				lastTrack = -1;
			}
			lastVolume = 0;
		}
		if (GameConfig.soundSetting > 0 && (GameConfig.musicSetting == 0 || !GameConfig.musicReady)) {
			if (GameConfig.pendingMusic != -1 && GameConfig.pendingMusic != 0) {
				if (lastTrack != GameConfig.pendingMusic) {
					player.play(GameConfig.soundNames[GameConfig.pendingMusic], GameConfig.volumeLevels[GameConfig.soundSetting]);
					lastTrack = GameConfig.pendingMusic;
				}
				if (GameConfig.soundSetting != lastVolume) {
					lastVolume = GameConfig.soundSetting;
					player.setVolume(GameConfig.volumeLevels[lastVolume]);
				}
				player.restart();
			}
		}
		GameConfig.pendingMusic = -1;
	}

	public synchronized void stopAndReset() {
		pendingStop = true;
		player.stop();
		player.currentTrack = "d";
		lastTrack = -1;
		// The delay is counted in update() calls and equals framesPerSecond, so a zero or negative
		// framesPerSecond means no wait.
		stopCountdown = GameConfig.framesPerSecond;
	}

	public void release() {
		player.release();
	}
}
