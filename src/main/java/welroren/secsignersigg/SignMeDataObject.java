package welroren.secsignersigg;

import java.util.Map;

/**
 * Base class of sign-me data objects.
 */
abstract class SignMeDataObject {

	/**
	 * Excludes the names in BeanAccessors.excludedNames from the property map.
	 */
	public Map<String, Object> toMap() {
	   return BeanMapper.toPropertyMap(this, false, BeanAccessors.excludedNames);
	}
	
}
