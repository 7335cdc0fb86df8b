package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welroren.bo.BoErrorType;

/**
 * <p>Data access for one entity class: reads and writes the rows of its table through JDBC, with
 * an entity as the pattern of the rows meant (see {@link BaseConfig}). Values always go to the
 * database as statement parameters.
 *
 * @param <T> the entity class
 */
public abstract class BaseDao<T extends BaseConfig>
{
	/** An order term: a column of the queried table (which may be named by its alias "A."), ASC or DESC. */
	private static final Pattern ORDER_TERM = Pattern.compile("\\s*(?:A\\.)?([A-Za-z_][A-Za-z0-9_]*)(\\s+(?i:ASC|DESC))?\\s*");

	protected final RequestContext requestContext;
	protected final DbContext dbContext;

	public BaseDao(RequestContext requestContext, DbContext dbContext)
	{
		this.requestContext = requestContext;
		this.dbContext = dbContext;
	}

	/**
	 * A new, empty entity: the pattern that matches all rows and the object each row is read into.
	 */
	protected abstract T newEntity();

	/**
	 * The audit log, written on the DAO's context.
	 */
	protected AuditLog auditLog()
	{
		return new AuditLog(requestContext, dbContext);
	}

	/**
	 * Whether the table has the generated id column; link tables have none.
	 */
	protected boolean hasIdColumn()
	{
		return true;
	}

	/**
	 * The rows matching the pattern, in its order; with a {@link BaseConfig#setSelection selection},
	 * only its set columns and the id are read.
	 */
	public List<T> find(T pattern, Connection connection) throws SQLException
	{
		Query q = new Query();
		BaseConfig selection = pattern.getMetadata().selectPattern;
		List<String> selected = selection == null ? List.of() : selection.getSetFieldNames();
		// A linked set keeps the order and drops the id if the selection names it too.
		java.util.Set<String> columns = new java.util.LinkedHashSet<>();
		if (!selected.isEmpty() && hasIdColumn())
		{
			// The id comes first so that read entities carry it; a table without an id column
			// gives only the selected columns.
			columns.add("t0." + quote(pattern.getIdFieldName()));
		}
		for (String column : selected)
		{
			columns.add("t0." + quote(column));
		}
		// The outer row is t0; joins and IN subqueries use t1, t2 and onward.
		q.sql.append("SELECT ").append(columns.isEmpty() ? "t0.*" : String.join(", ", columns)).append(" FROM ").append(quote(pattern.tableName())).append(" t0");
		q.where(pattern, "t0");
		String orderBy = pattern.getMetadata().orderBy;
		if (orderBy != null && !orderBy.trim().isEmpty())
		{
			q.sql.append(" ORDER BY ").append(orderBy(orderBy));
		}
		EntityMetadata m = pattern.getMetadata();
		if (m.offset > 0)
		{
			// OFFSET must come before FETCH FIRST; without an order, the rows skipped are those
			// the database happens to return first.
			q.sql.append(" OFFSET ? ROWS");
			q.params.add(m.offset);
		}
		if (m.limit > 0)
		{
			q.sql.append(" FETCH FIRST ? ROWS ONLY");
			q.params.add(m.limit);
		}
		List<T> result = new ArrayList<>();
		try (PreparedStatement ps = q.prepare(connection, false); ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			// Index 0 stays empty so that indexes match JDBC's 1-based columns.
			String[] attributes = new String[md.getColumnCount() + 1];
			T sample = newEntity();
			for (int i = 1; i < attributes.length; i++)
			{
				// Columns are mapped to attributes by label in any case, once per query; a column
				// the entity does not hold maps to null and is skipped.
				attributes[i] = sample.attributeName(md.getColumnLabel(i));
			}
			while (rs.next())
			{
				T entity = newEntity();
				for (int i = 1; i < attributes.length; i++)
				{
					if (attributes[i] != null)
					{
						entity.assignAttribute(attributes[i], rs.getObject(i));
					}
				}
				result.add(entity);
			}
		}
		return result;
	}

	/**
	 * The rows matching the pattern, as {@link #find}.
	 */
	public List<T> select(T pattern, Connection connection) throws SQLException
	{
		return find(pattern, connection);
	}

	/**
	 * Whether the failure of a write is a row with the same key (a unique constraint) that is
	 * there already.
	 */
	public boolean isDuplicateKey(Exception e)
	{
		for (Throwable t = e; t != null; t = t.getCause())
		{
			// SQLState 23505 is a unique-key violation; the cause chain is walked because wrapping
			// exceptions hide it.
			if (t instanceof SQLException && "23505".equals(((SQLException) t).getSQLState()))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isDuplicateKeyError(Exception e)
	{
		return isDuplicateKey(e);
	}

	/**
	 * Whether the failure of a write broke a constraint of the database (a duplicate key, a
	 * reference to or from another row, a missing value).
	 */
	public boolean isConstraintViolation(Exception e)
	{
		for (Throwable t = e; t != null; t = t.getCause())
		{
			// SQLState class 23 is an integrity constraint violation; exceptions without a state
			// are passed over.
			if (t instanceof SQLException && ((SQLException) t).getSQLState() != null && ((SQLException) t).getSQLState().startsWith("23"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The entity with the id, or null.
	 */
	public T findById(Long id, Connection connection) throws SQLException
	{
		if (id == null)
		{
			return null;
		}
		T pattern = newEntity();
		pattern.setId(id);
		List<T> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The number of rows matching the pattern.
	 */
	public long count(T pattern, Connection connection) throws SQLException
	{
		Query q = new Query();
		q.sql.append("SELECT COUNT(*) FROM ").append(quote(pattern.tableName())).append(" t0");
		q.where(pattern, "t0");
		try (PreparedStatement ps = q.prepare(connection, false); ResultSet rs = ps.executeQuery())
		{
			// COUNT(*) always returns exactly one row, even when no row matches.
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Validates the entity and inserts its set values; the generated id is set on the entity. An
	 * auditable entity without dateCreated gets the current time.
	 *
	 * @throws QueryException if the entity breaks its validation (the cause) or a value is too
	 *         long for its column
	 * @throws ConfigException if the entity's table is missing
	 */
	public void insert(T entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		try
		{
			entity.validate();
		}
		catch (ValidationException2 e)
		{
			throw new QueryException(e.getMessage(), e.getErrorType(), e);
		}
		String created = entity.attributeName("dateCreated");
		// Only an entity with a dateCreated attribute gets it, and only when none is set.
		if (entity.isAuditable() && created != null && entity.attributeValue(created) == null)
		{
			entity.assignAttribute(created, new Date());
		}
		Query q = new Query();
		StringBuilder columns = new StringBuilder();
		for (String attribute : entity.allAttributes())
		{
			boolean isId = attribute.equals(entity.getIdFieldName());
			Object value = entity.attributeValue(attribute);
			// Null values are left out so that column defaults apply; an id set beforehand is
			// written unless the table has no id column.
			if (value != null && (!isId || hasIdColumn()))
			{
				columns.append(columns.length() == 0 ? "" : ", ").append(quote(attribute));
				q.params.add(value);
			}
		}
		q.sql.append("INSERT INTO ").append(quote(entity.tableName()));
		if (q.params.isEmpty())
		{
			// With no value set at all, the database fills every column with its default.
			q.sql.append(" DEFAULT VALUES");
		}
		else
		{
			// For example 3 values give "VALUES (?, ?, ?)".
			q.sql.append(" (").append(columns).append(") VALUES (?").append(", ?".repeat(q.params.size() - 1)).append(')');
		}
		// Generated keys are asked for only when the database makes the id.
		boolean generated = hasIdColumn() && entity.getId() == null;
		try (PreparedStatement ps = q.prepare(connection, generated))
		{
			ps.executeUpdate();
			if (generated)
			{
				try (ResultSet keys = ps.getGeneratedKeys())
				{
					if (keys.next())
					{
						entity.setId(keys.getLong(1));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw refused(e, entity);
		}
	}

	public void insertAll(List<T> entities, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// Each insert is separate: when one fails, the earlier ones stay on the connection unless
		// its transaction is rolled back.
		for (T entity : entities)
		{
			insert(entity, connection);
		}
	}

	/**
	 * Writes the set values (not the id) to the rows matching the pattern; an auditable entity
	 * also gets dateChanged. Nothing set, nothing written.
	 *
	 * @return the number of rows changed
	 */
	public long update(T values, T where, Connection connection) throws SQLException, QueryException, ConfigException
	{
		Query q = new Query();
		StringBuilder set = new StringBuilder();
		for (String attribute : values.getSetFieldNames())
		{
			// The id is never written by an update.
			if (!attribute.equals(values.getIdFieldName()))
			{
				set.append(set.length() == 0 ? "" : ", ").append(quote(attribute)).append(" = ?");
				// SET values go in before the WHERE values, matching the order of the placeholders
				// in the statement.
				q.params.add(values.attributeValue(attribute));
			}
		}
		// Tested before dateChanged is added, so a pattern with nothing set issues no statement.
		if (set.length() == 0)
		{
			return 0;
		}
		String changed = values.attributeName("dateChanged");
		// An explicitly set dateChanged is kept.
		if (values.isAuditable() && changed != null && !values.getSetFieldNames().contains(changed))
		{
			set.append(", ").append(quote(changed)).append(" = ?");
			q.params.add(new Date());
		}
		// The alias t0 lets the WHERE conditions and their subqueries name the updated row.
		q.sql.append("UPDATE ").append(quote(where.tableName())).append(" t0 SET ").append(set);
		q.where(where, "t0");
		try (PreparedStatement ps = q.prepare(connection, false))
		{
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw refused(e, values);
		}
	}

	/**
	 * Writes the entity's set values to the row its key fields (the id unless overridden) name.
	 *
	 * @return the number of rows changed
	 * @throws SQLException also if a key field has no value or the values cannot be written
	 */
	public long update(T entity, Connection connection) throws SQLException
	{
		T where = newEntity();
		// Key fields may be a list, e.g. "orgId, name", each matched by equality.
		for (String key : entity.getKeyFields().split(","))
		{
			String attribute = entity.attributeName(key.trim());
			Object value = attribute == null ? null : entity.attributeValue(attribute);
			if (value == null)
			{
				// Refused because a pattern without this key would match more rows, and without
				// any key every row.
				throw new SQLException("Cannot update " + entity.tableName() + ": its key field " + key.trim() + " has no value.");
			}
			where.assignAttribute(attribute, value);
		}
		try
		{
			return update(entity, where, connection);
		}
		catch (QueryException | ConfigException e)
		{
			throw new SQLException("Cannot update " + entity.tableName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Updates pairwise: the n-th values with the n-th pattern.
	 *
	 * @return the number of rows changed
	 */
	public long updateAll(Iterator<T> values, Iterator<T> where, Connection connection) throws SQLException, QueryException, ConfigException
	{
		long rows = 0;
		// Stops at the end of the shorter iterator; the rest of the longer one is ignored.
		while (values.hasNext() && where.hasNext())
		{
			rows += update(values.next(), where.next(), connection);
		}
		return rows;
	}

	/**
	 * Deletes the rows matching the pattern.
	 *
	 * @return the number of rows deleted
	 */
	public long delete(T pattern, Connection connection) throws SQLException, ConfigException
	{
		Query q = new Query();
		q.sql.append("DELETE FROM ").append(quote(pattern.tableName())).append(" t0");
		q.where(pattern, "t0");
		try (PreparedStatement ps = q.prepare(connection, false))
		{
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			// Only a missing table is mapped here; other failures are returned and thrown as they
			// are.
			throw missingTable(e, pattern);
		}
	}

	/**
	 * Copies the attributes (all, or only the set ones) of one entity onto another; the id stays.
	 */
	public static void copyFields(BaseConfig from, BaseConfig to, boolean onlySet)
	{
		for (String attribute : onlySet ? from.getSetFieldNames() : from.allAttributes())
		{
			if (!attribute.equals(from.getIdFieldName()))
			{
				to.assignAttribute(attribute, from.attributeValue(attribute));
			}
		}
	}

	/**
	 * Copies all attributes of one entity onto another (of any class holding them); the id stays.
	 *
	 * @return the other entity
	 */
	public static <D extends BaseConfig> D copyProperties(BaseConfig from, D to)
	{
		copyFields(from, to, false);
		return to;
	}

	/**
	 * The entity as a map for the REST side: its attributes under their lower-cased names, the id
	 * first when asked for; with onlySet, only the attributes that have a value. No entity gives an
	 * empty map.
	 */
	public static Map<String, Object> toMap(BaseConfig entity, boolean withId, boolean onlySet)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		if (entity == null)
		{
			return map;
		}
		for (String attribute : onlySet ? entity.getSetFieldNames() : entity.allAttributes())
		{
			if (withId || !attribute.equals(entity.getIdFieldName()))
			{
				// Keys are lower-cased, e.g. "dateCreated" becomes "datecreated".
				map.put(attribute.toLowerCase(Locale.ROOT), entity.attributeValue(attribute));
			}
		}
		return map;
	}

	/**
	 * The entities as maps (see {@link #toMap(BaseConfig, boolean, boolean)}) under their keys.
	 */
	public static Map<String, Object> toMap(Map<String, ? extends BaseConfig> entities, boolean withId, boolean onlySet)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, ? extends BaseConfig> entry : entities.entrySet())
		{
			map.put(entry.getKey(), toMap(entry.getValue(), withId, onlySet));
		}
		return map;
	}

	/**
	 * The entities, each turned into a value by the function, under their ids (as text), in the
	 * list's order.
	 */
	public static <E extends BaseConfig> Map<String, Object> toMap(List<E> entities, Function<? super E, ?> toEntry)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (E entity : entities)
		{
			// A null id gives the key "null"; entities with the same id keep only the last value.
			map.put(String.valueOf(entity.getId()), toEntry.apply(entity));
		}
		return map;
	}

	/**
	 * All attributes of the entity with its id, as a map (see {@link #toMap(BaseConfig, boolean, boolean)}).
	 */
	public static Map<String, Object> toDetailMap(BaseConfig entity)
	{
		return toMap(entity, true, false);
	}

	/**
	 * Sets the entity's attributes from the map's values (not null), the keys compared in any case;
	 * "id" is the entity's id. Keys that name no attribute are skipped. Returns the entity.
	 *
	 * @throws ConditionException if a value does not fit the type of its attribute
	 */
	public static <B extends BaseConfig> B fromMap(Map<String, ?> values, B entity) throws ConditionException
	{
		for (Map.Entry<String, ?> entry : values.entrySet())
		{
			// "id" in any case names the id, as does the id field's own name.
			String attribute = entry.getKey().equalsIgnoreCase("id") ? entity.getIdFieldName() : entity.attributeName(entry.getKey());
			// Null values are skipped, so a map cannot clear an attribute.
			if (attribute != null && entry.getValue() != null)
			{
				try
				{
					entity.assignAttribute(attribute, entry.getValue());
				}
				catch (IllegalArgumentException | ClassCastException e)
				{
					// An id given as text, e.g. "12", fails the Long cast with ClassCastException;
					// a wrong type for a setter or field fails with IllegalArgumentException.
					throw new ConditionException("The value " + entry.getValue() + " does not fit " + entity.getClass().getSimpleName() + "." + attribute);
				}
			}
		}
		return entity;
	}

	/**
	 * The value of a field of a pattern: the value given with its condition, else the attribute's.
	 */
	public static Object getFieldValue(BaseConfig config, String field) throws IllegalAccessException, InvocationTargetException
	{
		Map<String, Object> values = config.getMetadata().getOperatorValues();
		String key = field.toLowerCase(Locale.ROOT);
		// containsKey tells a condition with a null value apart from no condition.
		return values.containsKey(key) ? values.get(key) : config.attributeValue(field);
	}

	/**
	 * The first of the rows found for the org, or the supplier's value when there is none; more
	 * than one row is logged.
	 */
	public static <T> T firstOrDefault(List<T> found, String name, Long orgId, Supplier<T> orElse)
	{
		if (found.size() > 1)
		{
			// More than one row is only logged, not refused.
			Log.warn("Found " + found.size() + " " + name + " for org " + orgId + " where one is expected; the first is used.");
		}
		return found.isEmpty() ? orElse.get() : found.get(0);
	}

	/**
	 * The one row found for the org.
	 *
	 * @throws E the supplier's exception when there is none
	 * @throws ConfigException when there is more than one
	 */
	public static <T, E extends Exception> T requireSingleResult(List<T> found, String name, Long orgId, Supplier<E> notFound) throws E, ConfigException
	{
		if (found.isEmpty())
		{
			throw notFound.get();
		}
		if (found.size() > 1)
		{
			throw new ConfigException("Found " + found.size() + " " + name + " for org with ID '" + orgId + "'. Must be exactly 1!");
		}
		return found.get(0);
	}

	/**
	 * A missing table is a ConfigException; other failures stay as they are.
	 */
	private static SQLException missingTable(SQLException e, BaseConfig entity) throws ConfigException
	{
		if ("42S02".equals(e.getSQLState()) || "42S04".equals(e.getSQLState()))
		{
			throw new ConfigException("The table " + entity.tableName() + " is missing in the database: " + e.getMessage(), e);
		}
		return e;
	}

	/**
	 * As {@link #missingTable}; a value too long for its column is a QueryException.
	 */
	private static SQLException refused(SQLException e, BaseConfig entity) throws ConfigException, QueryException
	{
		// SQLState 22001 is string data right truncation: a value longer than its column.
		if ("22001".equals(e.getSQLState()))
		{
			throw new QueryException(e.getMessage(), BoErrorType.VALUE_TOO_LONG, e);
		}
		return missingTable(e, entity);
	}

	static String quote(String name)
	{
		// Names are upper-cased, then quoted, so they match unquoted identifiers the database
		// folds to upper case; e.g. dateCreated becomes "DATECREATED".
		return '"' + name.toUpperCase(Locale.ROOT) + '"';
	}

	/**
	 * Rebuilds an order ("col [ASC|DESC], ...") with quoted names.
	 *
	 * @throws SQLException if a term is not a column name with an optional direction
	 */
	private static String orderBy(String orderBy) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		for (String term : orderBy.split(","))
		{
			// Each term is rebuilt from its matched parts, so only a quoted column name and a
			// direction reach the SQL; "name desc, A.dateCreated" gives "NAME" DESC,
			// "DATECREATED".
			Matcher m = ORDER_TERM.matcher(term);
			if (!m.matches())
			{
				throw new SQLException("Invalid order: " + orderBy);
			}
			sql.append(sql.length() == 0 ? "" : ", ").append(quote(m.group(1))).append(m.group(2) == null ? "" : m.group(2).toUpperCase(Locale.ROOT));
		}
		return sql.toString();
	}

	/**
	 * A statement being built, with its parameters.
	 */
	private static final class Query
	{
		final StringBuilder sql = new StringBuilder();
		final List<Object> params = new ArrayList<>();
		/**
		 * One counter for the whole statement, so nested joins and IN subqueries never share an
		 * alias.
		 */
		private int aliases;

		void where(BaseConfig pattern, String alias) throws SQLException
		{
			String condition = condition(pattern, alias);
			if (!condition.isEmpty())
			{
				sql.append(" WHERE ").append(condition);
			}
		}

		/**
		 * The pattern's conditions on the row named by the alias; empty for none.
		 */
		private String condition(BaseConfig pattern, String alias) throws SQLException
		{
			EntityMetadata m = pattern.getMetadata();
			List<String> parts = new ArrayList<>();
			for (String field : pattern.getSetFieldNames())
			{
				// Parameters are appended as the text is built, so parts must be joined in the
				// order they were made.
				parts.add(fieldCondition(pattern, field, alias));
			}
			for (BaseConfig sub : m.subPatterns)
			{
				String c = condition(sub, alias);
				if (!c.isEmpty())
				{
					parts.add('(' + c + ')');
				}
			}
			for (EntityMetadata.Join join : m.joins)
			{
				// Pre-increment: the first join is t1, since t0 is the outer row.
				String other = "t" + ++aliases;
				StringBuilder exists = new StringBuilder("EXISTS (SELECT 1 FROM ").append(quote(join.other.tableName())).append(' ').append(other).append(" WHERE ");
				for (int i = 0; i < join.columns.length; i++)
				{
					exists.append(i == 0 ? "" : " AND ").append(other).append('.').append(quote(join.otherColumns[i].trim()))
						.append(" = ").append(alias).append('.').append(quote(join.columns[i].trim()));
				}
				String c = condition(join.other, other);
				parts.add(exists.append(c.isEmpty() ? "" : " AND " + c).append(')').toString());
			}
			if (!m.criteria.isEmpty())
			{
				List<String> any = new ArrayList<>();
				for (BaseConfig criterion : m.criteria)
				{
					String c = condition(criterion, alias);
					// An empty criterion matches every row.
					any.add('(' + (c.isEmpty() ? "1=1" : c) + ')');
				}
				parts.add('(' + String.join(" OR ", any) + ')');
			}
			if (m.exclusion != null)
			{
				String c = condition(m.exclusion, alias);
				// COALESCE makes an unknown (NULL) exclusion keep the row; NOT NULL would be
				// unknown and drop it.
				parts.add("NOT COALESCE(" + (c.isEmpty() ? "1=1" : c) + ", FALSE)");
			}
			String condition = String.join(" AND ", parts);
			if (m.getAlternatives() != null)
			{
				// a pattern without conditions of its own matches the rows of any alternative
				StringBuilder any = new StringBuilder("(");
				if (!condition.isEmpty())
				{
					any.append('(').append(condition).append(") OR ");
				}
				boolean first = true;
				for (BaseConfig alternative : m.getAlternatives())
				{
					String c = condition(alternative, alias);
					any.append(first ? "" : " OR ").append('(').append(c.isEmpty() ? "1=1" : c).append(')');
					first = false;
				}
				condition = any.append(')').toString();
			}
			return condition;
		}

		private String fieldCondition(BaseConfig pattern, String field, String alias) throws SQLException
		{
			EntityMetadata m = pattern.getMetadata();
			String key = field.toLowerCase(Locale.ROOT);
			boolean explicit = m.getOperatorValues().containsKey(key);
			Object value = explicit ? m.getOperatorValues().get(key) : pattern.attributeValue(field);
			// Without an explicit condition, a set value compares by equality.
			int op = explicit ? m.getOperators().get(key) : BaseConfig.EQ;
			String column = alias + '.' + quote(field);
			Integer function = m.columnFunctions.get(key);
			if (function != null)
			{
				if (function != BaseConfig.LOWER)
				{
					throw new SQLException("Unknown column function " + function + " on " + field);
				}
				column = "LOWER(" + column + ')';
			}
			switch (op)
			{
				case BaseConfig.EQ: case BaseConfig.LOWER:
					// "= NULL" never matches in SQL, so a null value becomes IS NULL.
					return value == null ? column + " IS NULL" : param(column + " = ?", value);
				case BaseConfig.NE:
					return value == null ? column + " IS NOT NULL" : param(column + " <> ?", value);
				case BaseConfig.LIKE:
					return param(column + " LIKE ?", value);
				case BaseConfig.GT:
					return param(column + " > ?", value);
				case BaseConfig.GE:
					return param(column + " >= ?", value);
				case BaseConfig.LT:
					return param(column + " < ?", value);
				case BaseConfig.LE:
					return param(column + " <= ?", value);
				default:
					// Only IN and NOT IN get here; addCondition admits no other operator.
					return in(column, op == BaseConfig.NOT_IN ? " NOT IN " : " IN ", value);
			}
		}

		private String in(String column, String in, Object value) throws SQLException
		{
			if (value instanceof BaseConfig)
			{
				BaseConfig sub = (BaseConfig) value;
				String alias = "t" + ++aliases;
				BaseConfig select = sub.getMetadata().selectPattern;
				List<String> selected = select == null ? null : select.getSetFieldNames();
				// The column taken is the first field set in the sub-pattern's select pattern,
				// else its id.
				String column2 = selected == null || selected.isEmpty() ? sub.getIdFieldName() : selected.get(0);
				String c = condition(sub, alias);
				return column + in + "(SELECT " + alias + '.' + quote(column2) + " FROM " + quote(sub.tableName()) + ' ' + alias
					+ (c.isEmpty() ? "" : " WHERE " + c) + ')';
			}
			Collection<?> values = (Collection<?>) value;
			if (values.isEmpty())
			{
				// "IN ()" is not valid SQL; an empty IN matches nothing and an empty NOT IN
				// matches everything.
				return in.equals(" IN ") ? "1=0" : "1=1";
			}
			params.addAll(values);
			return column + in + "(?" + ", ?".repeat(values.size() - 1) + ')';
		}

		private String param(String condition, Object value)
		{
			params.add(value);
			return condition;
		}

		PreparedStatement prepare(Connection connection, boolean generatedKeys) throws SQLException
		{
			PreparedStatement ps = generatedKeys ? connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)
				: connection.prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++)
			{
				Object value = params.get(i) instanceof BinaryValue ? ((BinaryValue) params.get(i)).getBytes() : params.get(i);
				// A java.util.Date is sent as a Timestamp so that the time of day is kept; a
				// java.sql.Date stays a date.
				ps.setObject(i + 1, value instanceof Date && !(value instanceof java.sql.Date) ? new Timestamp(((Date) value).getTime()) : value);
			}
			return ps;
		}
	}

	/**
	 * The ids of the entities, in their order.
	 */
	public static List<Long> getIds(List<? extends BaseConfig> entities)
	{
		List<Long> ids = new ArrayList<>(entities.size());
		for (BaseConfig entity : entities)
		{
			ids.add(entity.getId());
		}
		return ids;
	}

	/**
	 * Stores the entity: inserts it if it has no id yet, else updates its row (the DAOs' save).
	 *
	 * @return its id
	 */
	protected Long insertOrUpdate(T entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// Only a null id gives an insert; an entity with an id is always updated, and changes 0
		// rows when no row has that id.
		if (entity.getId() == null)
		{
			insert(entity, connection);
		}
		else
		{
			update(entity, connection);
		}
		return entity.getId();
	}

	/**
	 * Copies the attributes of one entity onto another, except those whose getters are named (e.g.
	 * "getWorkflowId"); the id stays.
	 */
	public static <D extends BaseConfig> D copyProperties(BaseConfig from, D to, String[] skippedGetters)
	{
		java.util.Set<String> skipped = new java.util.HashSet<>();
		for (String getter : skippedGetters)
		{
			// "getWorkflowId" skips workflowid and "isActive" skips active; a name without prefix
			// is used as it is.
			String name = getter.startsWith("get") ? getter.substring(3) : getter.startsWith("is") ? getter.substring(2) : getter;
			skipped.add(name.toLowerCase(Locale.ROOT));
		}
		for (String attribute : from.allAttributes())
		{
			// Only attributes the target also holds are copied.
			if (!attribute.equals(from.getIdFieldName()) && !skipped.contains(attribute.toLowerCase(Locale.ROOT)) && to.attributeName(attribute) != null)
			{
				to.assignAttribute(attribute, from.attributeValue(attribute));
			}
		}
		return to;
	}

	/**
	 * The id the portfolio's signing settings (its annotation options, its revisions' seals) are
	 * kept under: the portfolio's id; null without portfolio.
	 */
	public static Long getConfId(welroren.workflow.bo.WorkflPortfolio portfolio)
	{
		return portfolio == null ? null : portfolio.getId();
	}
}
