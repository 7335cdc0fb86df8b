/*
 * Named business record with a short and a long name; it sorts by id and prints the best name it
 * has.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignerext.HtmlUtils;

public class DataProcess extends BaseConfig implements Comparable<DataProcess>{

	private static final long serialVersionUID = 20191030001L;

	private static final String[] defaultAttributes = new String[] {
			"shortName",
			"parentId",
			"childNr"
	};
	private String shortName;
	private String longName;
	
	@Override
	public String[] defAttributes() {
		return defaultAttributes;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	@Override
	public String toString() {
		// Falls back from shortName to longName to getName(). For example, with shortName null and
		// longName "Invoices", it prints "Invoices".
		String shortName = getShortName();
		if (HtmlUtils.isEmpty(shortName))
			shortName = getLongName();
		if (HtmlUtils.isEmpty(shortName))
			shortName = getName();
		return shortName;
	}

	@Override
	public int compareTo(DataProcess dp) {
		// A null argument ranks below this object, so nulls sort first.
		if (dp == null) return 1;
		return id.compareTo(dp.id);
	}

}
