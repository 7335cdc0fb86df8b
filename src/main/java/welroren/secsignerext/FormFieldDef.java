package welroren.secsignerext;

/**
 * A field of a form definition placed on a PDF page: its ID (the key of its value), name, type,
 * page (from 0) and box (x from the left, the y offset from the top of the page, width, height,
 * in PDF points).
 */
public class FormFieldDef {

	/**
	 * Boxed values: any of these may be null, since nothing here checks them.
	 */
	private final Integer id;
	private final String name;
	private final FieldTypeInfo typeInfo;
	private final Integer pageIndex;
	private final Integer x;
	/**
	 * PDF user space counts y up from the bottom, so this offset from the top must be turned
	 * around against the page height.
	 */
	private final Integer yOffset;
	private final Integer width;
	private final Integer height;

	public FormFieldDef(Integer id, String name, FieldTypeInfo typeInfo, Integer pageIndex, Integer x, Integer yOffset,
			Integer width, Integer height) {
		this.id = id;
		this.name = name;
		this.typeInfo = typeInfo;
		this.pageIndex = pageIndex;
		this.x = x;
		this.yOffset = yOffset;
		this.width = width;
		this.height = height;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public FieldTypeInfo getTypeInfo() {
		return typeInfo;
	}

	public Integer getPageIndex() {
		return pageIndex;
	}

	public Integer getX() {
		return x;
	}

	public Integer getYOffset() {
		return yOffset;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}
}
