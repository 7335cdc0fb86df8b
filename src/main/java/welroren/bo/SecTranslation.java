/*
 * Holds one translated text by its text id and language id; defAttributes lists the three names,
 * each matching a field declared here.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The text of one text key (Text) in one language.
 */
public class SecTranslation extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "textId", "languageId", "text" };

	private Long textId;
	private Long languageId;
	/**
	 * Any string is stored; there is no length or null check here.
	 */
	private String text;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getTextId()
	{
		return textId;
	}

	public void setTextId(Long textId)
	{
		this.textId = textId;
	}

	public Long getLanguageId()
	{
		return languageId;
	}

	public void setLanguageId(Long languageId)
	{
		this.languageId = languageId;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
