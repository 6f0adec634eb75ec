import javax.microedition.lcdui.Image;

/**
 * Prepares the wall images of a level. Each image is re-created through TextRenderer's source
 * image, so the wall that is drawn is an RGB copy of the one loaded.
 */
public final class ImageEffects {

	public static void prepare() {
		TextRenderer.collectGarbage();
	}

	public static Image process(Image image) {
		TextRenderer.setSourceImage(image);
		// The copy spans the whole image, from 0,0 to its full width and height, so nothing is
		// cropped.
		Image copy = TextRenderer.copySourceRegion(0, 0, image.getWidth(), image.getHeight());
		TextRenderer.reset();
		return copy;
	}

}
