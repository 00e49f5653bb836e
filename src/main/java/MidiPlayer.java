/*
 * Wraps one MMAPI Player that plays a MIDI resource and replaces it whenever a different track
 * name is requested. play loads and prepares a track without starting it; restart then plays it
 * from the beginning, stop halts it, and isPlaying reports whether it is running. Media errors are
 * caught around each step, so a track that fails to load is closed and dropped.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener {
	private Player player = null; // Created per track by play()
	private VolumeControl volumeControl; // Cached control for MIDP level changes
	public String currentTrack;
	public long mediaTimeCache = 0L;

	public MidiPlayer() {
	}

	public void playerUpdate(Player player2, String event, Object eventData) {
	}

	public void play(String name, int level) {
		// Nothing happens when the same name is already loaded; a caller that needs a reload, as
		// MusicSequencer does, first overwrites currentTrack. A null name only tears down the
		// current player.
		if (name == null || !name.equals(currentTrack)) {
			if (player != null) {
				try {
					Player p = player;
					if (p.getState() == Player.STARTED) {
						p.stop();
					}
				} catch (Exception e) {
				}
				try {
					Player p = player;
					if (p.getState() != Player.CLOSED && p.getState() != Player.UNREALIZED) {
						p.deallocate();
					}
				} catch (Exception e) {
				}
				try {
					player.close();
				} catch (Exception e3) {
				}
				// Waits in 10 ms sleeps for at most about 250 ms for the close to finish, then
				// continues even if it has not finished.
				long closeDeadline = System.currentTimeMillis() + 250;
				while (player.getState() != Player.CLOSED) {
					try {
						Thread.sleep(10L);
					} catch (Exception e4) {
					}
					if (System.currentTimeMillis() >= closeDeadline) {
						break;
					}
				}
				currentTrack = null;
				player = null;
			}
			if (name != null) {
				try {
					String path = "/" + name + ".mid";
					// The name becomes a root resource path, so "game_theme" becomes
					// "/game_theme.mid".
					player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
					player.realize();
					long realizeDeadline = System.currentTimeMillis() + 250;
					while (player.getState() != Player.REALIZED) {
						try {
							Thread.sleep(10L);
						} catch (Exception e5) {
						}
						if (System.currentTimeMillis() >= realizeDeadline) {
							break;
						}
					}
					// Volume is applied only if the player reached REALIZED within the wait, since
					// MMAPI refuses control lookups on an unrealized player.
					if (player.getState() == Player.REALIZED) {
						VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
						if (vc != null) {
							vc.setLevel(level);
						}
					}
					player.prefetch();
					long prefetchDeadline = System.currentTimeMillis() + 250;
					while (player.getState() != Player.PREFETCHED) {
						try {
							Thread.sleep(10L);
						} catch (Exception e6) {
						}
						if (System.currentTimeMillis() >= prefetchDeadline) {
							break;
						}
					}
					// Reached only when no exception occurred, so a failed load leaves
					// currentTrack different from name and is retried on the next call with the
					// same name.
					currentTrack = name;
				} catch (Exception e7) {
					if (player != null) {
						player.close();
					}
					player = null;
				}
			}
		}
	}

	public synchronized void restart() {
		if (player != null) {
			long mediaTime = 0;
			try {
				mediaTime = player.getMediaTime();
			} catch (Exception e) {
			}
			try {
				// Rewinds only when playback has moved, so restart always begins at the start of
				// the track. Each call sits in its own try, so a failing rewind still lets start
				// run.
				if (mediaTime > 0) {
					player.setMediaTime(0L);
				}
			} catch (Exception e2) {
			}
			try {
				player.start();
			} catch (Exception e3) {
			}
		}
	}

	public synchronized void stop() {
		if (player != null) {
			try {
				Player p = player;
				if (p.getState() == Player.STARTED) {
					p.stop();
				}
			} catch (Exception e) {
			}
		}
	}

	public boolean isPlaying() {
		if (player == null) {
			return false;
		}
		try {
			Player p = player;
			// Only STARTED counts as playing; a prefetched or stopped player reports false.
			if (p.getState() != Player.STARTED) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setVolume(int level) {
		try {
			if (volumeControl == null || 1 != 0) {
				Player p = player;
				volumeControl = (VolumeControl) p.getControl("VolumeControl");
			}
		} catch (Exception e) {
		}
		if (volumeControl == null) {
			return;
		}
		try {
			// VolumeControl levels run from 0 to 100, and MMAPI clamps values outside that range.
			volumeControl.setLevel(level);
		} catch (Exception e2) {
		}
	}

	public void release() {
	}
}
