package com.obrorix.smartLib.common;

import java.io.Serializable;

/**
 * One query criterion: a key, a value and an operator. The operators are SQL fragments that the
 * DAOs paste between key and placeholder (key + op + "?"); ObrorixApiBuilder.buildKey turns them
 * into key suffixes for the web API instead.
 */
public class Criteria implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String OP_EQ = "=";
	public static final String OP_NOT_EQ = "<>";
	public static final String OP_GE = ">=";
	public static final String OP_LE = "<=";
	/**
	 * Contains: the DAOs bind the value as "%value%".
	 */
	public static final String OP_LIKE = " LIKE ";
	/**
	 * Starts with: the DAOs bind the value as "value%". Also SQL LIKE, but spelled in lower case so
	 * that it stays a different string from OP_LIKE.
	 */
	public static final String OP_STARTS_WITH = " like ";
	/**
	 * Web API "_contains" filter. SQL LIKE again, spelled differently from OP_LIKE and
	 * OP_STARTS_WITH; the DAOs bind its value unchanged.
	 */
	public static final String OP_CONTAINS = " Like ";
	/**
	 * The value is pasted into the SQL as given, e.g. "(1,2,3)"; nothing is bound.
	 */
	public static final String OP_IN = " IN ";
	/**
	 * Nothing is bound; the value is not used in SQL.
	 */
	public static final String OP_IS_NULL = " IS NULL";
	/**
	 * A criterion with this op holds its alternatives, a Criteria[], as value.
	 */
	public static final String OP_OR = " OR ";

	private final String key;
	private final Object value;
	private final String op;

	/**
	 * An equality criterion, e.g. ("name", "Smith") for name = 'Smith'.
	 */
	public Criteria(String key, Object value) {
		this(key, value, OP_EQ);
	}

	public Criteria(String key, Object value, String op) {
		this.key = key;
		this.value = value;
		this.op = op;
	}

	/**
	 * Alternatives: any of criterias may match. Used with op OP_OR; there is no key and the value
	 * is the Criteria[].
	 */
	public Criteria(String op, Criteria... criterias) {
		this(null, criterias, op);
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public String getOp() {
		return op;
	}

}
