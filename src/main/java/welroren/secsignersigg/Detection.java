package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * A signature block found on a page image by the detection service (see {@link DetectionParser}):
 * its box x1, y1, x2, y2 in whole pixels, the detection's confidence and class label, and the
 * signature position it stands for.
 */
public class Detection {

	private List<Integer> box;
	private final double confidence;
	private final String classLabel;
	private final List<Integer> signaturePosition;

	/**
	 * The box values are rounded to whole pixels.
	 */
	public Detection(List<Double> box, double confidence, String classLabel, List<Integer> signaturePosition) {
		this.box = new ArrayList<>(box.size());
		for (Double value : box) {
			this.box.add((int) Math.round(value));
		}
		this.confidence = confidence;
		this.classLabel = classLabel;
		this.signaturePosition = signaturePosition;
	}

	public List<Integer> getBox() {
		return box;
	}

	public void setBox(List<Integer> box) {
		this.box = box;
	}

	@Override
	public String toString() {
		return classLabel + " " + box + " (" + confidence + ") at " + signaturePosition;
	}
}
