package welroren.secsignersigg;

/**
 * <p>The signing method a signer chose in the signature editor: the workflow action (its type id or
 * name, see {@link AnnotationTypeUtil#parseAction(Object)}).
 */
public class SigMethod extends TransferObject
{
	/**
	 * Fixed serial version; change it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Typed as Object because the action may be a type id or a name.
	 */
	private Object action;

	public Object getAction()
	{
		return action;
	}

	public void setAction(Object action)
	{
		this.action = action;
	}
}
