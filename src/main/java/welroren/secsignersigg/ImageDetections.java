package welroren.secsignersigg;

import java.util.List;

/**
 * The detections on one page image (see {@link DetectionParser}): the image's path, its size as
 * width and height in pixels, and the detections found on it.
 */
public class ImageDetections {

	private final String imagePath;
	private final Pair<Integer, Integer> size;
	private final List<Detection> detections;

	/**
	 * Keeps the list as given without copying it, so later changes to it show in getDetections.
	 */
	public ImageDetections(String imagePath, Pair<Integer, Integer> size, List<Detection> detections) {
		this.imagePath = imagePath;
		this.size = size;
		this.detections = detections;
	}

	/**
	 * Width (key) and height (value) in pixels.
	 */
	public Pair<Integer, Integer> getSize() {
		return size;
	}

	public List<Detection> getDetections() {
		return detections;
	}

	@Override
	public String toString() {
		// A null size throws here. Prints e.g. "p1.png 800x600: [...]".
		return imagePath + " " + size.getKey() + "x" + size.getValue() + ": " + detections;
	}
}
