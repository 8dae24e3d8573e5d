/*
 * Holds one join definition: the join type, the joined table and its alias, the table it joins
 * with, and the column conditions that link them. getJoin builds a copy with a new condition list
 * and new condition objects. The five-argument constructor and setJoinConditions keep the caller's
 * list as given, so later changes to that list show up in this join.
 */
package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * holds join defination
 * join [type] [table_name] with [table2_name]
 * [table2_name].[field2] = [table_name].[field1]
 */
public final class Join {
	private String type;
	private String table;
	private String alias;
	private String withTable;
	private List<JoinCondition> joinConditions;

	public Join() {
	}

	private Join(Join join) {
		this.type = join.type;
		this.table = join.table;
		this.withTable = join.withTable;
		this.alias = join.alias;
		// A null list and an empty list both leave the copy's list null. Callers of
		// getJoinConditions on a copy must therefore handle null even when the source had an empty
		// list.
		if(join.joinConditions != null && !join.joinConditions.isEmpty()) {
			this.joinConditions = new ArrayList<>(join.joinConditions.size());
			
			for (JoinCondition condition : join.joinConditions) {
				this.joinConditions.add(JoinCondition.getJoinCondition(condition));
			}
		}
    }
	
	public Join(String joinType, String table, String withTable, String alias, List<JoinCondition> join) {
		this.type = joinType;
		this.table = table;
		this.alias = alias;
		this.withTable = withTable;
		this.joinConditions = join;
	}

	public static Join getJoin(Join join) {
		return new Join(join);
    }
	public final String getType() {
		return this.type;
	}

	public final String getTable() {
		return table;
	}

	public final String getAlias() {
		return alias;
	}

	public final String getWithTable() {
		return withTable;
	}

	public final List<JoinCondition> getJoinConditions() {
		return joinConditions;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final void setTable(String table) {
		this.table = table;
	}

	public final void setAlias(String alias) {
		this.alias = alias;
	}

	public final void setWithTable(String withTable) {
		this.withTable = withTable;
	}

	public final void setJoinConditions(List<JoinCondition> joinConditions) {
		this.joinConditions = joinConditions;
	}
}
