/*
 * Holds at most one MMAPI Player in a static field and wraps load, loop, start and stop so that
 * none of them throws; the int methods return -1 on success and 0 on failure.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

	private static Player player = null;

	public static int load(String trackPath, String trackExtension) {
		try {
			if (player != null) {
				// The earlier player is closed so it does not keep holding audio resources.
				player.close();
			}
			player = Manager
					.createPlayer(FW.instance.getClass().getResourceAsStream(trackPath), trackExtension);
			player.realize();
			player.prefetch();
			return -1;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int play() {
		try {
			if (player == null) {
				return 0;
			}
			player.start();
			return -1;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception ex) {
		}
	}

	public static int loopPlayback() {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					return 0;
				}
				// MMAPI refuses setLoopCount once a player has started, hence the check above; -1
				// means loop forever.
				player.setLoopCount(-1);
				return -1;
			}
		} catch (Exception ex) {
		}
		return 0;
	}

}
