package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

// Class implements logic for parsing the detections of the documents and scaling them to a given size

public class DetectionParser {
	
	// generates an Arraylist of imageDetection Elements consisting of a path, a size pair and a nested detections list from the given JSON object 
	public static List<ImageDetections> parseDetections(CheckoutSession jsonString) throws TypeMismatchException {		
		List<ImageDetections> imageDetections = new ArrayList<ImageDetections>();
		 //parse json
		for (CheckoutSession jsonObject : jsonString.getArray("results")) {
	        String imagePath = jsonObject.getString("image_path");
	        
	        JsonArray dimensionsArray = jsonObject.getArray("dimensions");
	        // The width and height items are cast to String before parsing. A non-string item
	        // throws ClassCastException, and a non-numeric one throws NumberFormatException.
	        Pair<Integer, Integer> dimensions = new Pair<Integer, Integer>(Integer.parseInt((String) dimensionsArray.getItems().get(0)), Integer.parseInt((String) dimensionsArray.getItems().get(1)));

	        // Generate the list of detections for each jsonObject
	        List<Detection> detections = new ArrayList<Detection>();
	        for (CheckoutSession detection : jsonObject.getArray("detections")) {
	            // confidence is read as a string and parsed; missing or non-numeric text throws.
	            double confidence = Double.parseDouble(detection.getString("confidence"));
	            String classLabel = detection.getString("class_label");
	            
	            // parse the box (positionsList)
	    		ArrayList<Double> box = new ArrayList<Double>();
	    		JsonArray boxArray = detection.getArray("box");
	    		for (Object dim : boxArray) { 
	    			// Each box value is parsed from its toString form, so both numeric and string
	    			// JSON items are accepted.
	    			box.add(Double.valueOf(dim.toString())); 
	    		    
	    		}
	    		
	    		// parse the signature_position (positionsList)
	    		ArrayList<Integer> signaturePosition = new ArrayList<Integer>();
	    		JsonArray sigPosArray = detection.getArray("signature_position");
	    		for (Object sigPos : sigPosArray) { 
	    			// Signature positions must be integer text; a value like "3.5" throws
	    			// NumberFormatException.
	    			signaturePosition.add(Integer.valueOf(sigPos.toString())); 
	    		    
	    		}

	            Detection det = new Detection(box, confidence, classLabel, signaturePosition);
	            detections.add(det);
	        }
	        
	    // generate the Container Elements	
		ImageDetections imageDetection = new ImageDetections(imagePath, dimensions, detections);
		// One entry is added per result, in input order, even if it has no detections.
		imageDetections.add(imageDetection);
		}
		
		return imageDetections;
	}
	
	// This method scales the detection boxes from each image's size to the given width and height and replaces the boxes of the detections
	public static void scaleDetectionBoxes(Float scaleFactorWidth, Float scaleFactorHeight,  List<ImageDetections> imageDetections) {

		for (ImageDetections imageDetection : imageDetections) {
			// The scale is the target size divided by the image size. For example, a target width
			// of 1000 on a 2000-pixel-wide image gives 0.5. An image size of 0 gives Infinity.
			float scaleX = scaleFactorWidth/imageDetection.getSize().getKey();
			float scaleY = scaleFactorHeight/imageDetection.getSize().getValue();
			for (Detection detection : imageDetection.getDetections()) {
				List<Integer> scaleBox = new ArrayList<>();
				List<Integer> box = detection.getBox();
				// x values use scaleX and y values use scaleY, so the box is taken as x1, y1, x2,
				// y2. A box with fewer than 4 values throws.
				scaleBox.add(Math.round(box.get(0)*scaleX));
				scaleBox.add(Math.round(box.get(1)*scaleY));
				scaleBox.add(Math.round(box.get(2)*scaleX));
				scaleBox.add(Math.round(box.get(3)*scaleY));
				// Replaces the box with a new list and does not change the old one.
				detection.setBox(scaleBox);
			}
			
		}
		
		


	}
	

}
