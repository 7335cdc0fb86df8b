/*
 * Maps annotation content item kinds to the integer codes 1, 2 and 3 and back.
 */
package welroren.pdf;

/**
 * Data item type for PDF annotation content items.
 */
public enum PDFAnnotationDataItemType 
{
	STANDARD(1),
	LINK(2),
	QR_CODE(3); 
    
	private final int value;
	
    private PDFAnnotationDataItemType(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
	public boolean equalsValue(int val) {
		return this.value == val;
	}    
	
    /**
     * Never fails: 2 gives LINK, 3 gives QR_CODE, and every other int, such as 0, 1, 7 or a
     * negative code, gives STANDARD.
     */
    public static PDFAnnotationDataItemType fromValue(int dataItemType) {
    	
    	switch (dataItemType) {
    		case 2:
    			return PDFAnnotationDataItemType.LINK;
    		case 3:
    			return PDFAnnotationDataItemType.QR_CODE;
    		default: // including type 1
    			return PDFAnnotationDataItemType.STANDARD;
    	}
    }
	
    
}
