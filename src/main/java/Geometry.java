/**
 * Frame sizes for cutting sprite strips. The screen is drawn 1:1, so a whole pixel count snaps to
 * itself and scales back to the same count: the frames fill the strip's columns one after another.
 */
public final class Geometry {

	/**
	 * At 1:1 both methods return their argument as is: a 32-pixel frame snaps to 32 and scales
	 * back to 32.
	 */
	public static int snap(int pixels) {
		return pixels;
	}

	public static int scale(int pixels) {
		return pixels;
	}

}
