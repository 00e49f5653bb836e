public class MusicSequencer {
	private MidiPlayer player;
	private int lastTrack = -1;
	// Set by stopAndReset(); update() waits until stopCountdown runs out
	private boolean pendingStop = false;
	private int stopCountdown;
	private int lastVolume = GameConfig.musicIndex;
	public boolean forceRestart = false;

	public MusicSequencer() {
		player = new MidiPlayer();
	}

	/**
	 * Music (musicIndex) and sound effects (volumeLevel) share one player, so an effect is only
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
		if (GameConfig.musicReady && GameConfig.musicIndex != 0) {
			if (GameConfig.musicIndex > 0) {
				if (!player.isPlaying() || pendingStop) {
					if (GameConfig.pendingMusic == 0 || forceRestart) {
						pendingStop = false;
						// The second operand is always true, so the theme is always reloaded here.
						if (lastTrack != 0 || 1 != 0) {
							player.currentTrack = "dummy";
							player.play(GameConfig.soundNames[0], GameConfig.levelCounts[GameConfig.musicIndex]);
							lastTrack = 0;
						}
						player.restart();
					}
				}
				if (GameConfig.musicIndex != lastVolume) {
					lastVolume = GameConfig.musicIndex;
					player.setVolume(GameConfig.levelCounts[lastVolume]);
				}
			}
		} else {
			if (lastTrack == 0) {
				if (player.isPlaying()) player.stop();
				lastTrack = -1;
			}
			lastVolume = 0;
		}
		if (GameConfig.volumeLevel > 0 && (GameConfig.musicIndex == 0 || !GameConfig.musicReady)) {
			if (GameConfig.pendingMusic != -1 && GameConfig.pendingMusic != 0) {
				if (lastTrack != GameConfig.pendingMusic) {
					player.play(GameConfig.soundNames[GameConfig.pendingMusic], GameConfig.levelCounts[GameConfig.volumeLevel]);
					lastTrack = GameConfig.pendingMusic;
				}
				if (GameConfig.volumeLevel != lastVolume) {
					lastVolume = GameConfig.volumeLevel;
					player.setVolume(GameConfig.levelCounts[lastVolume]);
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
		// The delay is counted in update() calls and equals levelIndex, so a zero or negative
		// levelIndex means no wait.
		stopCountdown = GameConfig.levelIndex * 1;
	}

	public void release() {
		player.release();
	}
}
