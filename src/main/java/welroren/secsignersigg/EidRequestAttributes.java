package welroren.secsignersigg;

import java.util.List;

/**
 * <p>The data an eID identification asks the ID card for, by the names of the eID attributes
 * (e.g. "GivenNames", "FamilyNames", "DateOfBirth", "PlaceOfResidence").
 */
public class EidRequestAttributes
{
	private final List<String> names;

	public EidRequestAttributes(String... names)
	{
		// List.of keeps the names in an unmodifiable list and throws NullPointerException on a
		// null name. No names gives an empty list and an empty toString.
		this.names = List.of(names);
	}

	@Override
	public String toString()
	{
		// For example, ("GivenNames", "FamilyNames") gives "GivenNames, FamilyNames".
		return String.join(", ", names);
	}
}
