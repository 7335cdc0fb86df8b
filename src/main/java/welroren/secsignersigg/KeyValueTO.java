package welroren.secsignersigg;

/**
 * <p>A value sent by the user for a setting: the setting's type as key (e.g. "boolean"), its name as
 * label, and the value.
 */
public class KeyValueTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	private String key;
	private String label;
	/**
	 * The value is typed Object because its Java type depends on the setting type named in key.
	 */
	private Object value;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
