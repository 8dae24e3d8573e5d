/*
 * One join condition: a column matched against withColumn, with a withValue string kept alongside.
 * getJoinCondition returns a new object with the same three strings, which is how Join copies
 * avoid sharing conditions.
 */
package com.rennero.smart.api.metamodel;

public final class JoinCondition {
	private String column;
	private String withColumn;
	private String withValue;

	public JoinCondition() {
	}

	private JoinCondition(JoinCondition condition) {
		this.column = condition.column;
		this.withColumn = condition.withColumn;
		this.withValue = condition.withValue;
    }
	
	public final String getColumn() {
		return column;
	}

	public final void setColumn(String column) {
		this.column = column;
	}

	public final String getWithColumn() {
		return withColumn;
	}

	public final void setWithColumn(String withColumn) {
		this.withColumn = withColumn;
	}

	public final String getWithValue() {
		return withValue;
	}

	public final void setWithValue(String withValue) {
		this.withValue = withValue;
	}

	public static JoinCondition getJoinCondition(JoinCondition condition) {
		return new JoinCondition(condition);
    }
}
