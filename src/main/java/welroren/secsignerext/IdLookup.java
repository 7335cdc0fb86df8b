package welroren.secsignerext;

/**
 * A value of a code table, stored by its numeric id.
 */
public class IdLookup {

	/**
	 * Set once and boxed, so it may be null.
	 */
	public final Integer id;

	public IdLookup(Integer id) {
		this.id = id;
	}
}
