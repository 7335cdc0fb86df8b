package welroren.secsignersigg;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.BoErrorType;

/**
 * <p>Base of the persisted business objects. An entity is one row of the table named as its class;
 * the id column is the class name + "Id", the other columns are the attributes of
 * {@link #defAttributes()}. An attribute is read and written through the getter/setter of the same
 * name (compared lower-cased), else through the field of that name.
 *
 * <p>An entity also serves as a query pattern: its set attributes (not null) are AND-ed equality
 * conditions; {@link #addCondition(String, int, Object)} gives a field another operator, and
 * sub-patterns, alternatives (OR), joins and an order refine it (see {@link EntityMetadata}).
 */
public abstract class BaseConfig implements Serializable, Cloneable
{
	/**
	 * Java serialization refuses instances written with a different value, so keep it unless the
	 * serialized form changes.
	 */
	private static final long serialVersionUID = 20250301001L;

	/** Operator codes of {@link #addCondition(String, int, Object)}. */
	public static final int EQ = 0, LIKE = 5, GT = 6, GE = 7, LT = 8, LE = 9, NE = 11, IN = 12, NOT_IN = 13;
	/** Column function lower(), for {@link #setColumnFunction(String, int)}. */
	public static final int LOWER = 23;
	/** Between two values, both included (see {@link #addCondition(String, int, Object, Object)}). */
	public static final int BETWEEN = 10;

	/** Length of the base-held name and description columns. */
	private static final int TEXT_LENGTH = 255;

	/**
	 * Fields of each entity class, keyed by lower-cased name, built once per class and shared; a
	 * concurrent map because threads may fill it at the same time.
	 */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

	protected Long id;
	private String name;
	private String description;
	private Date dateCreated;
	private Long createdBy;
	private Date dateChanged;
	private Long modifiedBy;

	/**
	 * Query state is not serialized; after deserialization getMetadata starts an empty one.
	 */
	private transient EntityMetadata metadata;

	/**
	 * The persisted attributes (columns) except the id.
	 */
	public abstract String[] defAttributes();

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * The id column: the simple class name + "Id".
	 */
	public String getIdFieldName()
	{
		// For example class Workflow gives "WorkflowId", written as "WORKFLOWID" by BaseDao.quote.
		return getClass().getSimpleName() + "Id";
	}

	/**
	 * The fields that identify a row, separated by commas; the id field unless overridden.
	 */
	public String getKeyFields()
	{
		return getIdFieldName();
	}

	/**
	 * Whether the DAO stamps dateCreated on insert and dateChanged on update (when the entity
	 * persists them).
	 */
	public boolean isAuditable()
	{
		return true;
	}

	public boolean isVersioned()
	{
		return true;
	}

	public boolean isCacheable()
	{
		return true;
	}

	public boolean isDeletable()
	{
		return true;
	}

	/**
	 * Whether an org may have many rows of this entity, each known by its generated id; false for
	 * a config with one row per org, whose key field is the orgId.
	 */
	public boolean isOrgScoped()
	{
		// The whole key list is compared, so "orgId" (any case) gives false but "orgId, name"
		// gives true.
		return !"orgId".equalsIgnoreCase(getKeyFields());
	}

	/**
	 * Whether the entity is a template, of which a tenant gets no default row.
	 */
	public boolean isTemplate()
	{
		return false;
	}

	/**
	 * Checks the values before they are written. The base checks the name and description it
	 * holds itself; subclasses add their rules and call super.
	 *
	 * @throws ValidationException2 on the first value that breaks a rule
	 */
	public void validate() throws ValidationException2
	{
		checkMaxLength("name", name, TEXT_LENGTH);
		checkMaxLength("description", description, TEXT_LENGTH);
	}

	protected void checkNotNull(String attribute, Object value) throws ValidationException2
	{
		if (value == null)
		{
			throw new ValidationException2(this, attribute, BoErrorType.VALUE_MISSING);
		}
	}

	/**
	 * A null value passes.
	 */
	protected void checkMaxLength(String attribute, String value, int maxLength) throws ValidationException2
	{
		// Length counts UTF-16 chars, not bytes of the column's encoding.
		if (value != null && value.length() > maxLength)
		{
			throw new ValidationException2(this, attribute, BoErrorType.VALUE_TOO_LONG, maxLength);
		}
	}

	protected void checkRequiredMaxLength(String attribute, String value, int maxLength) throws ValidationException2
	{
		checkNotNull(attribute, value);
		checkMaxLength(attribute, value, maxLength);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public Long getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(Long createdBy)
	{
		this.createdBy = createdBy;
	}

	public Date getDateChanged()
	{
		return dateChanged;
	}

	public void setDateChanged(Date dateChanged)
	{
		this.dateChanged = dateChanged;
	}

	public Long getModifiedBy()
	{
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}

	/**
	 * The query state of this pattern (created on first use).
	 */
	public EntityMetadata getMetadata()
	{
		// Created lazily, so entities read from the database carry no query state until a
		// condition or option is set.
		if (metadata == null)
		{
			metadata = new EntityMetadata();
		}
		return metadata;
	}

	/**
	 * Adds the condition "field op value". IN and NOT IN take a collection or another entity,
	 * whose matching rows give the values (their id, or the field set in its
	 * {@link #setSelectPattern(BaseConfig) select pattern}).
	 *
	 * @throws QueryException if the entity has no such field, the operator is unknown or the value
	 *         does not fit it
	 */
	public void addCondition(String field, int operator, Object value) throws QueryException
	{
		// The field must be the id field or one of defAttributes, in any case.
		if (attributeName(field) == null)
		{
			throw new QueryException(getClass().getSimpleName() + " has no attribute " + field, BoErrorType.INVALID_VALUE);
		}
		switch (operator)
		{
			// LOWER used as an operator passes and compares as equality in BaseDao.
			case EQ: case LIKE: case GT: case GE: case LT: case LE: case NE: case LOWER:
				break;
			case IN: case NOT_IN:
				// Only IN and NOT IN check their value's type; the other operators take any value,
				// null included.
				if (value instanceof Collection || value instanceof BaseConfig)
				{
					break;
				}
				throw new QueryException("IN on " + field + " needs a collection or an entity", BoErrorType.INVALID_VALUE);
			default:
				throw new QueryException("Unknown operator " + operator + " on " + field, BoErrorType.INVALID_VALUE);
		}
		// Keys are lower-cased so conditions find attributes in any case; fieldNames keeps the
		// spelling given.
		String key = field.toLowerCase(Locale.ROOT);
		EntityMetadata m = getMetadata();
		// A second condition on the same field replaces the first, since a field holds one
		// operator and one value.
		m.fieldNames.put(key, field);
		m.getOperators().put(key, operator);
		m.getOperatorValues().put(key, value);
		// A condition brings a field back into the pattern even after unsetFields left it out.
		m.unsetFields.remove(key);
	}

	/**
	 * Adds the condition "from <= field <= to" (operator {@link #BETWEEN}).
	 *
	 * @throws QueryException if the operator is not BETWEEN or the entity has no such field
	 */
	public void addCondition(String field, int operator, Object from, Object to) throws QueryException
	{
		if (operator != BETWEEN)
		{
			throw new QueryException("Operator " + operator + " on " + field + " takes one value", BoErrorType.INVALID_VALUE);
		}
		// The lower bound stays on this pattern and the upper goes to a sub-pattern, because two
		// conditions on one field here would leave only the last.
		addCondition(field, GE, from);
		try
		{
			// Needs an accessible no-argument constructor; without one this fails as a
			// QueryException.
			BaseConfig upper = getClass().getDeclaredConstructor().newInstance();
			upper.addCondition(field, LE, to);
			addCondition(upper);
		}
		catch (ReflectiveOperationException e)
		{
			throw new QueryException("Cannot make a pattern of " + getClass().getSimpleName(), BoErrorType.INVALID_VALUE);
		}
	}

	/**
	 * AND-s the conditions of another pattern on the same rows.
	 */
	public void addCondition(BaseConfig pattern)
	{
		getMetadata().subPatterns.add(pattern);
	}

	/**
	 * OR-s the conditions of another pattern on the same rows.
	 */
	public void addAlternative(BaseConfig alternative)
	{
		getMetadata().addAlternative(alternative);
	}

	/**
	 * Keeps the rows that have a row of the other pattern's table matching it with
	 * columns[i] = otherColumns[i].
	 *
	 * @throws SdeException if the column lists are empty or differ in length
	 */
	public void addJoin(BaseConfig other, String[] columns, String[] otherColumns)
	{
		if (columns.length == 0 || columns.length != otherColumns.length)
		{
			throw new SdeException("A join needs the same number of columns on both sides");
		}
		getMetadata().joins.add(new EntityMetadata.Join(other, columns, otherColumns));
	}

	/**
	 * Applies a column function ({@link #LOWER}) to the field in the conditions.
	 */
	public void setColumnFunction(String field, int function)
	{
		String key = field.toLowerCase(Locale.ROOT);
		getMetadata().columnFunctions.put(key, function);
		// putIfAbsent keeps the operator of an existing condition; a field without one gets LOWER,
		// which compares as equality.
		getMetadata().getOperators().putIfAbsent(key, function);
	}

	/**
	 * The SQL order, e.g. "name DESC, dateCreated"; null for none.
	 */
	public void setOrderBy(String orderBy)
	{
		getMetadata().orderBy = orderBy;
	}

	/**
	 * Makes the fields null in this entity and part of its set fields, so that an update writes
	 * them as NULL and a pattern matches rows where they are NULL. Names (any case) of fields the
	 * entity does not hold are skipped, as in {@link #assignAttribute}.
	 */
	public void setNullFields(String... fields)
	{
		for (String field : fields)
		{
			// A null field overrides any value its getter or field holds and still counts as set,
			// so it is written or matched as NULL.
			getMetadata().nullFields.add(field.toLowerCase(Locale.ROOT));
			getMetadata().unsetFields.remove(field.toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * Reads at most this many rows (0: all).
	 */
	public void setLimit(long limit)
	{
		// Only a value above 0 limits the read; 0 or a negative reads all rows.
		getMetadata().limit = limit;
	}

	/**
	 * Skips this many rows (in the pattern's order) before reading.
	 */
	public void setOffset(long offset)
	{
		getMetadata().offset = offset;
	}

	/**
	 * Leaves the fields out of the set fields (names compared case-insensitively).
	 */
	public void unsetFields(String[] fields)
	{
		for (String field : fields)
		{
			// An unset field stays out of the pattern whatever its value or condition, until
			// addCondition, setNullFields or setNotNullFields adds it again.
			getMetadata().unsetFields.add(field.toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * Used as the value of an IN condition, this pattern selects the field set in the given pattern
	 * instead of its id.
	 */
	public void setSelectPattern(BaseConfig selectPattern)
	{
		getMetadata().selectPattern = selectPattern;
	}

	public void setTableName(String tableName)
	{
		getMetadata().tableName = tableName;
	}

	/**
	 * The entity (table) the pattern queries, as {@link #setTableName}.
	 */
	public void setEntityName(String entityName)
	{
		setTableName(entityName);
	}

	/**
	 * The pattern whose set fields name the columns to read; used as the value of an IN
	 * condition, the first of them is the column selected (see {@link #setSelectPattern}). A read
	 * gives only these columns and the id.
	 */
	public void setSelection(BaseConfig selection)
	{
		setSelectPattern(selection);
	}

	/** As {@link #setSelection}. */
	public void setFilter(BaseConfig filter)
	{
		setSelectPattern(filter);
	}

	/** As {@link #setSelection}. */
	public void setTemplate(BaseConfig template)
	{
		setSelectPattern(template);
	}

	/** As {@link #setSelection}. */
	public void setSelectColumns(BaseConfig columns)
	{
		setSelectPattern(columns);
	}

	/** As {@link #setSelection}. */
	public void setColumnTemplate(BaseConfig template)
	{
		setSelectPattern(template);
	}

	/** As {@link #setSelection}. */
	public void setResultTemplate(BaseConfig template)
	{
		setSelectPattern(template);
	}

	/**
	 * Adds a criterion: a row matches the pattern if it matches its other conditions and at least
	 * one of its criteria.
	 */
	public void addCriteria(BaseConfig criterion)
	{
		getMetadata().criteria.add(criterion);
	}

	/**
	 * Adds the rows of another pattern of the same entity, as {@link #addCriteria}: a row matches if
	 * it matches one of the united patterns (and the other conditions of this one).
	 *
	 * @throws QueryException if the other pattern is of another entity
	 */
	public void addUnion(BaseConfig other) throws QueryException
	{
		requireSameEntity(other);
		addCriteria(other);
	}

	/**
	 * Restricts the rows to those that also match another pattern of the same entity, as
	 * {@link #addCondition(BaseConfig)}.
	 *
	 * @throws QueryException if the other pattern is of another entity
	 */
	public void addRestriction(BaseConfig other) throws QueryException
	{
		requireSameEntity(other);
		addCondition(other);
	}

	private void requireSameEntity(BaseConfig other) throws QueryException
	{
		// The classes must be identical; a pattern of a subclass is refused too.
		if (other == null || other.getClass() != getClass())
		{
			throw new QueryException("A " + getClass().getSimpleName() + " pattern cannot take the rows of "
				+ (other == null ? "no pattern" : other.getClass().getSimpleName()), BoErrorType.INVALID_VALUE);
		}
	}

	/** As {@link #addCriteria}. */
	public void addOrFilter(BaseConfig criterion)
	{
		addCriteria(criterion);
	}

	/** As {@link #addCriteria}. */
	public void addSubQuery(BaseConfig criterion)
	{
		addCriteria(criterion);
	}

	/**
	 * Leaves out the rows that match the other pattern.
	 */
	public void setExclusion(BaseConfig exclusion)
	{
		getMetadata().exclusion = exclusion;
	}

	/** As {@link #setNullFields}. */
	public void setNullConditions(String[] fields)
	{
		setNullFields(fields);
	}

	/**
	 * Matches only rows where the fields are not null; names of fields the entity does not hold
	 * are skipped, as in {@link #setNullFields}.
	 */
	public void setNotNullFields(String... fields)
	{
		for (String field : fields)
		{
			if (attributeName(field) != null)
			{
				String key = field.toLowerCase(Locale.ROOT);
				getMetadata().fieldNames.put(key, field);
				getMetadata().getOperators().put(key, NE);
				// NE with a null value is rendered as IS NOT NULL.
				getMetadata().getOperatorValues().put(key, null);
				getMetadata().unsetFields.remove(key);
			}
		}
	}

	/** As {@link #setColumnFunction}. */
	public void setFieldMode(String field, int function)
	{
		setColumnFunction(field, function);
	}

	/**
	 * The table: the simple class name unless set.
	 */
	String tableName()
	{
		// Reads the field directly so that asking for the table does not create query state.
		return metadata != null && metadata.tableName != null ? metadata.tableName : getClass().getSimpleName();
	}

	/**
	 * The id field followed by the attributes.
	 */
	List<String> allAttributes()
	{
		List<String> all = new ArrayList<>();
		all.add(getIdFieldName());
		for (String attribute : defAttributes())
		{
			all.add(attribute);
		}
		return all;
	}

	/**
	 * The fields that take part in a pattern: those with a condition or a value, less the unset
	 * ones; spelled as in {@link #defAttributes()}.
	 */
	public List<String> getSetFieldNames()
	{
		List<String> names = new ArrayList<>();
		for (String attribute : allAttributes())
		{
			String key = attribute.toLowerCase(Locale.ROOT);
			boolean unset = metadata != null && metadata.unsetFields.contains(key);
			// A condition or null field counts even though its value is null.
			boolean condition = metadata != null && (metadata.getOperatorValues().containsKey(key) || metadata.nullFields.contains(key));
			// The id counts as soon as it is set, so findById matches on it alone.
			if (!unset && (condition || attributeValue(attribute) != null))
			{
				names.add(attribute);
			}
		}
		return names;
	}

	/**
	 * The attribute of this entity with the given name (any case), or null.
	 */
	String attributeName(String field)
	{
		for (String attribute : allAttributes())
		{
			if (attribute.equalsIgnoreCase(field))
			{
				return attribute;
			}
		}
		return null;
	}

	/**
	 * The value of the attribute: the id for the id field, else the getter's or the field's value;
	 * null for an attribute the class does not hold.
	 */
	Object attributeValue(String attribute)
	{
		// Checked first, so null fields, getters and fields never apply to the id.
		if (attribute.equalsIgnoreCase(getIdFieldName()))
		{
			return getId();
		}
		String key = attribute.toLowerCase(Locale.ROOT);
		if (metadata != null && metadata.nullFields.contains(key))
		{
			return null;
		}
		try
		{
			Method getter = BeanAccessors.getGetter(this, key);
			Field field = field(key);
			// the field holds the value as stored: a getter may turn "not set" into false or a default
			if (getter != null && field == null)
			{
				return getter.invoke(this);
			}
			return field == null ? null : field.get(this);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot read " + getClass().getSimpleName() + "." + attribute, e);
		}
	}

	/**
	 * Sets the attribute through its setter or field, converting the value to its type; an
	 * attribute the class does not hold is skipped.
	 */
	void assignAttribute(String attribute, Object value)
	{
		String key = attribute.toLowerCase(Locale.ROOT);
		try
		{
			if (attribute.equalsIgnoreCase(getIdFieldName()))
			{
				// The id is converted to Long, e.g. an Integer 7 or BigDecimal 7 from the database
				// becomes 7L.
				setId((Long) convert(value, Long.class));
				return;
			}
			Method setter = BeanAccessors.getSetter(this, key);
			// Only a one-parameter setter is used; otherwise the field is set directly.
			if (setter != null && setter.getParameterCount() == 1)
			{
				setter.invoke(this, convert(value, setter.getParameterTypes()[0]));
				return;
			}
			Field field = field(key);
			// An attribute with neither setter nor field is skipped without error.
			if (field != null)
			{
				field.set(this, convert(value, field.getType()));
			}
		}
		catch (ReflectiveOperationException | java.sql.SQLException e)
		{
			throw new IllegalStateException("Cannot set " + getClass().getSimpleName() + "." + attribute, e);
		}
	}

	private Field field(String key)
	{
		return FIELDS.computeIfAbsent(getClass(), c -> {
			Map<String, Field> fields = new HashMap<>();
			// Walks up to Object; the first name found wins, so a subclass field hides a
			// superclass field of the same name in any case.
			for (Class<?> k = c; k != Object.class; k = k.getSuperclass())
			{
				for (Field f : k.getDeclaredFields())
				{
					if (!Modifier.isStatic(f.getModifiers()) && !fields.containsKey(f.getName().toLowerCase(Locale.ROOT)))
					{
						// Private fields are opened once and then served from the cache.
						f.setAccessible(true);
						fields.put(f.getName().toLowerCase(Locale.ROOT), f);
					}
				}
			}
			return fields;
		}).get(key);
	}

	/**
	 * Converts a value read from the database to the type of a setter or field.
	 */
	static Object convert(Object value, Class<?> type) throws java.sql.SQLException
	{
		// A Timestamp is a Date but is not passed through: it is turned into a plain Date below.
		if (value == null || type.isInstance(value) && !(value instanceof java.sql.Timestamp))
		{
			return value;
		}
		if (type == BinaryValue.class)
		{
			// Converts first, so a Blob becomes the bytes the BinaryValue holds.
			return new BinaryValue((byte[]) convert(value, byte[].class));
		}
		if (value instanceof java.sql.Blob)
		{
			java.sql.Blob blob = (java.sql.Blob) value;
			// Blob positions start at 1; the length is cast to int, so more than Integer.MAX_VALUE
			// bytes cannot be read this way.
			return blob.getBytes(1, (int) blob.length());
		}
		if (value instanceof java.sql.Clob)
		{
			java.sql.Clob clob = (java.sql.Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		if (value instanceof Date && (type == Date.class || type == Long.class || type == long.class))
		{
			// A Date to Long gives epoch milliseconds, e.g. 1970-01-01T00:00:01Z gives 1000.
			long time = ((Date) value).getTime();
			return type == Date.class ? new Date(time) : (Object) time;
		}
		if (value instanceof Number)
		{
			Number n = (Number) value;
			if (type == Long.class || type == long.class) return n.longValue();
			if (type == Integer.class || type == int.class) return n.intValue();
			if (type == Short.class || type == short.class) return n.shortValue();
			if (type == Double.class || type == double.class) return n.doubleValue();
			// 0 is false and any other number true, e.g. 2 gives true.
			if (type == Boolean.class || type == boolean.class) return n.intValue() != 0;
			if (type == String.class) return n.toString();
		}
		// A value of any other type stays as it is; if it does not fit, the setter or field fails
		// with IllegalArgumentException.
		return value;
	}

	/**
	 * A copy with its own query state.
	 */
	@Override
	public BaseConfig clone() throws CloneNotSupportedException
	{
		BaseConfig copy = (BaseConfig) super.clone();
		// The copy gets its own query state, so conditions added to one do not change the other;
		// attribute values are shared by the shallow clone.
		copy.metadata = metadata == null ? null : metadata.copy();
		return copy;
	}
}
