/*
 * Adapts the shared query generation to PostgreSQL by appending ORDER BY and OFFSET/LIMIT paging
 * to an already built query, and supplies PostgreSQL's current-time expressions.
 */
package com.rennero.smart.api.querygenerator;

import com.rennero.smart.api.metamodel.Segment;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Query Generator for PostgreSQL
 *
 */
public class PostgresQueryGenerator extends AbstractQueryGenerator {
	
	private static final Pattern dotPattern = Pattern.compile("\\.");

	@Override
	protected String getOrderAndLimitClause(Segment resourceSegment, String query, String orderBy, int pageNumber, int pageSize)
			throws QueryGenerationException {
		StringBuilder resultSqlString = new StringBuilder(query);

		// Add Order By 
		 StringBuilder orderBySql = new StringBuilder(100);
		 // With a null or empty order string no ORDER BY is added, so row order within pages is
		 // left to the database.
		 if(!StringUtils.isEmpty(orderBy)) {
			 orderBySql.append(" ORDER BY ").append(getOrderByFields(resourceSegment, orderBy));
		 }
		resultSqlString.append(orderBySql.toString());
		
		// Add Limit Clause
		StringBuilder limitSql = new StringBuilder(100);
		int offSet = getStartPosition(pageNumber, pageSize);
		// A page size of zero or less turns paging off; otherwise an offset of 40 with size 20
		// appends " OFFSET 40  LIMIT  20 ".
		if (pageSize > 0) {
			limitSql.append(" OFFSET ").append(offSet).append("  LIMIT ").append(" ").append(pageSize).append(" ");
		}
		resultSqlString.append(limitSql.toString());
		
		return resultSqlString.toString();
    }

	@Override
	public String getCurrentTimestamp() {
		return "now()";
	}

	@Override
	public String getUTCCurrentTimestamp() {
		return "timezone('UTC',now())";
	}

}
