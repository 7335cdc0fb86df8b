/*
 * Holds a user's signature image as raw bytes together with the user's id; these are the two
 * attributes defAttributes lists, in field order.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A signature image of a user.
 */
public class SigImg extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "userIdId", "image" };

	private Long userIdId;
	/**
	 * Kept as the caller's array, not copied.
	 */
	private byte[] image;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public byte[] getImage()
	{
		return image;
	}

	public void setImage(byte[] image)
	{
		this.image = image;
	}
}
