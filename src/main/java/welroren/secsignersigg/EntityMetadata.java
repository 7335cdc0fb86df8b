package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>The query state of an entity used as a pattern: the operators and values set per field
 * (keyed by the lower-cased field name), column functions, fields left out, AND-ed sub-patterns,
 * OR-ed alternatives, criteria of which one must hold, an excluded pattern, joins, order and table name. Kept by {@link BaseConfig}, read by
 * {@link BaseDao} and the in-memory repository.
 */
public class EntityMetadata
{
	/** One join: the rows of the pattern's table whose columns equal the columns of the other entity's matching rows. */
	static final class Join
	{
		final BaseConfig other;
		final String[] columns;
		final String[] otherColumns;

		Join(BaseConfig other, String[] columns, String[] otherColumns)
		{
			this.other = other;
			this.columns = columns;
			this.otherColumns = otherColumns;
		}
	}

	/** The spelling of each field as the caller gave it, keyed by lower-cased name. */
	final Map<String, String> fieldNames = new LinkedHashMap<>();
	private final Map<String, Integer> operators = new HashMap<>();
	private final Map<String, Object> operatorValues = new HashMap<>();
	final Map<String, Integer> columnFunctions = new HashMap<>();
	final Set<String> unsetFields = new LinkedHashSet<>();
	/** Fields (lower-cased) that are null in this pattern: written as NULL, matched with IS NULL. */
	final Set<String> nullFields = new LinkedHashSet<>();
	final List<BaseConfig> subPatterns = new ArrayList<>();
	private List<BaseConfig> alternatives;
	/** Patterns of which a row matches at least one (AND-ed with the other conditions). */
	final List<BaseConfig> criteria = new ArrayList<>();
	/** A pattern the rows must not match; null for none. */
	BaseConfig exclusion;
	final List<Join> joins = new ArrayList<>();
	BaseConfig selectPattern;
	String orderBy;
	String tableName;
	/** The most rows to read, 0 for all; the rows to skip first. */
	long limit;
	long offset;

	/**
	 * The collections are copied but not their elements: the patterns, joins and values are shared
	 * between original and copy, so changing one of them changes both.
	 */
	EntityMetadata copy()
	{
		EntityMetadata c = new EntityMetadata();
		c.fieldNames.putAll(fieldNames);
		c.operators.putAll(operators);
		c.operatorValues.putAll(operatorValues);
		c.columnFunctions.putAll(columnFunctions);
		c.unsetFields.addAll(unsetFields);
		c.nullFields.addAll(nullFields);
		c.subPatterns.addAll(subPatterns);
		// Stays null when the original has none, so getAlternatives tells the copy's state the
		// same way.
		c.alternatives = alternatives == null ? null : new ArrayList<>(alternatives);
		c.criteria.addAll(criteria);
		c.exclusion = exclusion;
		c.joins.addAll(joins);
		c.selectPattern = selectPattern;
		c.orderBy = orderBy;
		c.tableName = tableName;
		c.limit = limit;
		c.offset = offset;
		return c;
	}

	/**
	 * The OR-ed alternatives, or null when there are none.
	 */
	public List<BaseConfig> getAlternatives()
	{
		return alternatives;
	}

	void addAlternative(BaseConfig alternative)
	{
		// Created on the first add; until then getAlternatives returns null, never an empty list.
		if (alternatives == null)
		{
			alternatives = new ArrayList<>();
		}
		alternatives.add(alternative);
	}

	/**
	 * Lower-cased field name to operator code.
	 */
	public Map<String, Integer> getOperators()
	{
		// Returns the live map, so the caller's changes change this pattern.
		return operators;
	}

	/**
	 * Lower-cased field name to the value given with its operator.
	 */
	public Map<String, Object> getOperatorValues()
	{
		// Live map as well; it shares its keys with the operators map.
		return operatorValues;
	}
}
