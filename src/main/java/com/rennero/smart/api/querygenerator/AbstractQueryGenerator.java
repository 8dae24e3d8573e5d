/*
 * Generates SQL text (select, count, insert, update, delete and record-exists statements) from a
 * segment and resource metamodel, using named parameters of the form :name for values the caller
 * binds later. Each public method assembles its statement from shared protected builders:
 * getFields, getFrom, getJoins and the getWhereClause overloads for reads, and getInsertFields and
 * getUpdateFields for writes. Table and column identifiers go through toDBName, so a subclass can
 * change identifier rendering in one place. The per-resource methods build the root segment with
 * its id or searches, and each other segment through its association from the root segment, keyed
 * by segment name.
 */
package com.rennero.smart.api.querygenerator;

import com.rennero.smart.api.cache.TemplateCache;
import com.rennero.smart.api.metamodel.Association;
import com.rennero.smart.api.metamodel.AssociationFilter;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ForeignKey;
import com.rennero.smart.api.metamodel.Join;
import com.rennero.smart.api.metamodel.JoinCondition;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Order;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;

/**
 * Abstract base that holds the SQL-building logic; subclasses supply the rest of the
 * QueryGenerator contract and may override the protected builders, toDBName or the ROW_NUMBER
 * paging.
 */
public abstract class AbstractQueryGenerator implements QueryGenerator {
	private static final Logger logger = Logger.getLogger(AbstractQueryGenerator.class.getName());
	/**
	 * Column alias given to the count in getCountQuery, so a caller can read the result by this
	 * name.
	 */
	public static final String ROW_COUNT = "row_count";

	/**
	 * Builds the select query of the root segment and, when fetchAll is set,
	 * one query per associated segment, keyed by segment name.
	 */
	@Override
	public Map<String, String> getSelectQueries(  Resource resource, String[] fields, List<Search> searches, String orderBy,
			int startPage, int noPerPage, boolean fetchAll) throws QueryGenerationException {
		Segment rootSegment = resource.getRootSegment();
		if (rootSegment == null) {
			throw new QueryGenerationException("Found null root segment for resource : " + resource.getName());
		}
		
		// Sized for the root plus every other segment; a HashMap keeps no insertion order, so
		// callers look queries up by segment name.
		Map<String, String> orderedQueries = new HashMap<String, String>(resource.getSegments().size() + 1);
		String selectQuery = getSelectQuery(rootSegment, fields, searches, orderBy, startPage, noPerPage);
		orderedQueries.put(rootSegment.getName(), selectQuery);
		if (fetchAll) {
			for (Segment segment : resource.getSegments()) {
				// Child queries take no searches, paging or field list: the association's foreign
				// keys become named parameters, so a child query is run once per parent row with
				// those keys bound.
				selectQuery = getSelectQuery(segment, rootSegment.getAssociation(segment.getName()), null);
				orderedQueries.put(segment.getName(), selectQuery);
			}
		}

		return orderedQueries;
	}

	@Override
	public String getSelectQuery( Segment segment, String[] fields, List<Search> searches, String orderBy, int startPage,
			int noPerPage) throws QueryGenerationException {
		// Clauses are appended in SQL order (fields, FROM, joins, WHERE); orderBy is used only
		// inside the paging wrapper, so an unpaged query carries no ORDER BY at all.
		StringBuilder select = new StringBuilder(100);
		select.append("SELECT ");
		select.append(getFields(segment, fields));
		select.append(this.getFrom(segment));
		select.append(this.getJoins(segment));
		select.append(this.getWhereClause(searches));
		// A page size of zero or less returns every matching row unwrapped.
		if (noPerPage > 0) {
			return this.getOrderAndLimitClause(segment, select.toString(), orderBy, startPage, noPerPage);
		}
		return select.toString();	 
	}

	@Override
	public String getSelectQuery(Segment segment, Association association, String[] fields) throws QueryGenerationException {
		if (association == null) {
			throw new QueryGenerationException("Empty association found for segment " + segment.getName()
					+ " expected minimum one");
		}
		StringBuilder select = new StringBuilder(100);
		select.append("SELECT ");
		select.append(getFields(segment, fields));
		select.append(this.getFrom(segment));
		select.append(this.getJoins(segment));
		// The WHERE clause comes from the association's foreign keys and filters rather than from
		// searches, tying the rows to one parent record.
		select.append(this.getWhereClause(segment, association));
		return select.toString();
	}

	protected String getMacroExpandedQuery(  String query,  Map<String, String> macroMap)
			throws QueryGenerationException {
		StringWriter sw = new StringWriter();
		try {
			// The macro map becomes the Velocity context, so each $name reference in the query
			// text is replaced by that map entry; the parsed template is fetched from
			// TemplateCache by the raw query string.
			VelocityContext macroContext = new VelocityContext(macroMap);
			TemplateCache.get(query).merge(macroContext, sw);
		} catch (MethodInvocationException  me) {
			logger.log(Level.INFO, "Query before expansion: " + query + ", Macro Context map: " + macroMap);
			logger.log(Level.SEVERE, "Undefined Macros in template: ", me);
			throw new QueryGenerationException(me.getMessage());
		}catch (Exception e) {
			logger.log(Level.INFO, "Query before expansion: " + query + ", Macro Context map: " + macroMap);
			logger.log(Level.SEVERE, "Exception while expanding macros: ", e);
			throw new QueryGenerationException(e.getMessage());
		}
		
		return sw.toString();
	}

	protected String getFields(  Segment segment,  String[] fields)
			throws QueryGenerationException {
		if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
			throw new QueryGenerationException("Null or empty attribute list passed to getFields method");
		}
		List<String> fieldList = new ArrayList<String>(10);
		String alCol = null;
		// With no field list every attribute is selected; otherwise only the named ones are, in
		// the order given.
		if (fields == null || fields.length == 0) {
			for (Attribute attribute : segment.getAttributes()) {
				alCol = this.getAliasedColumn(segment.getTableNameForGet(), attribute.getTableName(),
						attribute.getColumnName(), attribute.getName());
				fieldList.add(alCol);
			}
		} else {
			Attribute attr = null;
			for (String field : fields) {
				if ((attr = segment.getAttributeByName(field)) != null) {
					alCol = this.getAliasedColumn(segment.getTableNameForGet(), attr.getTableName(), attr.getColumnName(), attr
							.getName());
					fieldList.add(alCol);
				} else if (!segment.isAssociationName(field)) {
					throw new QueryGenerationException("Attribute / Association not found for field : " + field);
				}
			}
		}
		String[] strFields = new String[fieldList.size()];
		strFields = fieldList.toArray(strFields);
		return StringUtils.join(strFields, ", ");
	}

	private String getAliasedColumn(  String defaultTable,  String segTableName,
			 String alCol,  String alias) {
		StringBuilder aliasedColumn = new StringBuilder(100);
		// An attribute with its own table name (for example a joined column) is qualified by that
		// table; otherwise by the segment's table, giving e.g. orders.total AS orderTotal.
		String table = segTableName;
		if (StringUtils.isEmpty(table)) {
			table = defaultTable;
		}
		aliasedColumn.append(this.toDBName(table + "." + alCol));
		aliasedColumn.append(" AS " + alias);
		return aliasedColumn.toString();
	}

	protected String getFrom(  Segment segment)
			throws QueryGenerationException {
		if (StringUtils.isEmpty(segment.getTableName()) && StringUtils.isEmpty(segment.getQuery())) {
			throw new QueryGenerationException("Invalid or null - (tableName or query) for segment : " + segment.getName());
		}
		StringBuilder builder = new StringBuilder(100);
		// A segment backed by a query becomes an inline view aliased INQR; a plain table is used
		// directly.
		if (segment.getQuery() == null) {
			builder.append(" FROM ").append(this.toDBName(segment.getTableName()));
		} else {
			String query = segment.getQuery();
			// Macros are expanded before wrapping, so the subquery text is final SQL by the time
			// it is embedded.
			if (segment.isMacroExpansionEnabled()) {
				query = this.getMacroExpandedQuery(query, segment.getMacroContext());
			}
			builder.append(" FROM ").append("( " + query + " ) INQR ");
		}
		return builder.toString();
	}

	protected String getJoins(  Segment segment)
			throws QueryGenerationException {
		StringBuilder joins = new StringBuilder(100);
		List<Join> segmentJoinList = segment.getJoins();
		if (segmentJoinList != null) {
			// Each join is validated before any text is added for it, so the first bad join aborts
			// with an exception and no partial clause is returned.
			for (Join join : segmentJoinList) {
				if (this.isInvalidJoinType(join.getType())) {
					throw new QueryGenerationException("Invalid join type " + join.getType());
				} else if (StringUtils.isEmpty(segment.getTableName()) && StringUtils.isEmpty(segment.getQuery())) {
					throw new QueryGenerationException("Not able to create join statement, empty or null table name for segment "
							+ segment.getName());
				} else if (this.isInvalidJoin(join)) {
					throw new QueryGenerationException("Invalid join element for segment " + segment.getName());
				} else {
					joins.append(this.getJoinString(join.getType()));
					// Renders e.g. " LEFT OUTER JOIN  address a ON ..."; with no alias the table
					// name is followed by an empty string.
					joins.append(" ").append(this.toDBName(join.getTable())).append(" ").append(
							join.getAlias() != null ? this.toDBName(join.getAlias()) : "");
					joins.append(" ON ").append(this.getJoinConditions(segment, join));
				}
			}
		}
		return joins.toString();
	}

	protected String getJoinConditions(  Segment segment,  Join join)
			throws QueryGenerationException {
		List<String> joinConditions = new ArrayList<String>();

		StringBuilder joinConditionQuery = new StringBuilder();
		// The left side of each condition uses the join alias when present, since an aliased table
		// can only be referenced by its alias.
		String joinTableName = this.toDBName(join.getAlias() != null ? join.getAlias() : join.getTable());
		// The right side defaults to the segment's table unless the join names another table
		// through withTable.
		String tableNameToJoin = join.getWithTable() != null ? join.getWithTable() : segment.getTableNameForGet();

		for (JoinCondition joinCondition : join.getJoinConditions()) {
			joinConditionQuery = new StringBuilder();
			joinConditionQuery.append(joinTableName).append(".").append(this.toDBName(joinCondition.getColumn())).append("=");
			String joinWithColumn = joinCondition.getWithColumn();
			String joinWithValue = joinCondition.getWithValue();
			String toColumn = null;

			// A withColumn containing a dot is taken as already qualified; otherwise it is
			// qualified with tableNameToJoin, e.g. column cust_id, withColumn id and segment table
			// customer give a.cust_id=customer.id.
			if (!StringUtils.isEmpty(joinWithColumn)) {
				if (joinWithColumn.contains(".")) {
					toColumn = this.toDBName(joinWithColumn);
				} else {
					toColumn = this.toDBName(tableNameToJoin) + "." + this.toDBName(joinWithColumn);
				}
			} else if (!StringUtils.isEmpty(joinWithValue)) {
				toColumn = "'" + joinWithValue + "'";
			} else {
				throw new QueryGenerationException(
						"Invalid join condition, either with column or with value has to be present");
			}

			joinConditionQuery.append(toColumn);
			joinConditions.add(joinConditionQuery.toString());
		}

		// Conditions are ANDed together; the trailing space keeps the next appended clause
		// separated.
		String joinString = StringUtils.join(joinConditions.toArray(), " AND ");

		joinString += " ";

		return joinString;
	}

	protected boolean isInvalidJoin(  Join join) {
		if (StringUtils.isEmpty(join.getType()) || StringUtils.isEmpty(join.getTable())) {
			return true;
		}
		for (JoinCondition condition : join.getJoinConditions()) {
			if (StringUtils.isEmpty(condition.getColumn()) || StringUtils.isEmpty(condition.getColumn())) {
				return true;
			}
		}
		return false;
	}

	protected boolean isInvalidJoinType(  String type) {
		// Only the three upper-case type names are accepted; the comparison is case-sensitive, so
		// "inner" is rejected.
		if (!(type.equals("INNER") || type.equals("LEFT_OUTER") || type.equals("RIGHT_OUTER"))) {
			return true;
		}
		return false;
	}

	protected String getJoinString(  String type) {
		if (type.equals("INNER")) {
			return " INNER JOIN ";
		} else if (type.equals("LEFT_OUTER")) {
			return " LEFT OUTER JOIN ";
		} else if (type.equals("RIGHT_OUTER")) {
			return " RIGHT OUTER JOIN ";
		}
		// Fallback for any other type; getJoins rejects other types before calling this, so it
		// applies only to direct callers.
		return " INNER JOIN ";
	}

	protected String getWhereClause(  List<Search> searchList) {
		StringBuilder whereClause = new StringBuilder(100);
		List<String> orList = new ArrayList<String>(10);
		List<String> andList = new ArrayList<String>(10);
		// No searches yields an empty string, so callers can append the result unconditionally.
		if (searchList == null || searchList.isEmpty()) {
			return whereClause.toString();
		}
		for (Search search : searchList) {
			// Each search becomes table.column followed by its operator and a named parameter from
			// its key, e.g. c.name=:custName; searches whose connector is neither AND nor OR are
			// dropped.
			if (search.getAndOrOperator().equalsIgnoreCase("AND")) {
				andList.add(this.toDBName(search.getTableName()) + "." + this.toDBName(search.getColumnName())
						+ search.getOperator() + ":" + search.getKey());
			} else if (search.getAndOrOperator().equalsIgnoreCase("OR")) {
				orList.add(this.toDBName(search.getTableName()) + "." + this.toDBName(search.getColumnName())
						+ search.getOperator() + ":" + search.getKey());
			}
		}
		whereClause.append(" WHERE ");
		if (!andList.isEmpty()) {
			whereClause.append(StringUtils.join(andList.toArray(), " AND "));
		}
		// OR searches are grouped in parentheses and ANDed onto the AND list, e.g. a=:x AND b=:y
		// AND  (c=:z OR d=:w); they never loosen the AND conditions.
		if (!orList.isEmpty()) {
			if (!andList.isEmpty()) {
				whereClause.append(" AND  (").append(StringUtils.join(orList.toArray(), " OR ")).append(") ");
			} else {
				whereClause.append(" (").append(StringUtils.join(orList.toArray(), " OR ")).append(") ");
			}
		}
		return whereClause.toString();
	}

	protected String getWhereClause(  Segment segment,
			 Association association) throws QueryGenerationException {
		StringBuilder whereClause = new StringBuilder(100);
		List<ForeignKey> fkList = association.getForeignKeys();
		List<AssociationFilter> associationFilters = association.getFilters();
		List<String> joinList = new ArrayList<String>();
		if (fkList == null || fkList.isEmpty()) {
			throw new QueryGenerationException("Empty foreign keys found for segment " + segment.getName()
					+ " association " + association.getAlias());
		}
		// The parameter name is the raw foreign key name, so a caller binds the parent's key value
		// under that same name.
		for (ForeignKey foreignKey : fkList) {
			joinList.add(this.toDBName(segment.getTableNameForGet()) + "." + this.toDBName(foreignKey.getFk()) + "=:"
					+ foreignKey.getFk());
		}
		if (associationFilters != null && !associationFilters.isEmpty()) {
			for (AssociationFilter filter : associationFilters) {
				// Association filters are fixed literal values added to the key match, narrowing
				// which child rows belong to the association.
				joinList.add(this.toDBName(segment.getTableNameForGet()) + "." + this.toDBName(filter.getColumn()) + "='"
						+ filter.getValue() + "'");
			}
		}
		whereClause.append(" WHERE ").append(StringUtils.join(joinList.toArray(), " AND "));
		return whereClause.toString();
	}

	protected String getWhereClause(  Segment segment) {
		StringBuilder whereClause = new StringBuilder(100);
		// The id column name also serves as the parameter name, e.g. WHERE cust_id=:cust_id.
		whereClause.append(" WHERE ").append(this.toDBName(segment.getIdColumnName())).append("=:").append(
				segment.getIdColumnName());
		return whereClause.toString();
	}

	@Override
	public String getCountQuery( Resource resource,  List<Search> searches)
			throws QueryGenerationException {
		return this.getCountQuery(resource.getRootSegment(), searches);
	}

	@Override
	public String getCountQuery( Segment segment,   List<Search> searches)
			throws QueryGenerationException {
		if (segment == null) {
			throw new QueryGenerationException("Found null segment to for generating count queries ");
		}
		StringBuilder select = new StringBuilder(100);
		// Uses the same FROM, joins and WHERE as the unpaged select, so the count equals the
		// number of rows that query would return before paging.
		select.append("SELECT  count(0) ");
		select.append(" AS " + ROW_COUNT);
		select.append(this.getFrom(segment));
		select.append(this.getJoins(segment));
		select.append(this.getWhereClause(searches));
		return select.toString();
	}

	 

	@Override
	public Map<String, String> getInsertQueries( Resource resource) throws QueryGenerationException {
		Segment rootSegment = resource.getRootSegment();
		if (rootSegment == null) {
			throw new QueryGenerationException(
					"Could not generate insert queries found null root segment for resource : " + resource.getName());
		}

		Map<String, String> orderedQueries = new HashMap<String, String>(resource.getSegments().size() + 1);
		// The root insert gets no association, so it holds only its own attributes.
		String insertQuery = getInsertQuery(resource.getRootSegment(), null, null);
		orderedQueries.put(resource.getRootSegment().getName(), insertQuery);
		try {
			for (Segment segment : resource.getSegments()) {
				Association association = rootSegment.getAssociation(segment.getName());
				// Multi-key associations are rejected before any child insert is built; isMultiKey
				// may throw ModelDefinitionException, which is rewrapped below.
				if (association.isMultiKey()) {
					throw new QueryGenerationException("Cannot generate insert queries for multi key association for segment "
							+ segment.getName());
				}
				// Passing the association lets getInsertFields add foreign key columns the child
				// segment lacks, so child rows carry the parent key.
				insertQuery = this.getInsertQuery(segment, null, association);
				orderedQueries.put(segment.getName(), insertQuery);
			}
		} catch (ModelDefinitionException e) {
			throw new QueryGenerationException(
					"Unable to get the association's multi key property in method getInsertQueries (resource)", e);
		}

		return orderedQueries;
	}

	/**
	 * When an association is given, its foreign key columns that the segment
	 * does not already contain are added to the insert; without attributes all
	 * attributes of the segment are used.
	 */
	@Override
	public String getInsertQuery( Segment segment,
			 Attribute[] attributeArray,  Association association) throws QueryGenerationException {

		StringBuilder prepareStatement = new StringBuilder(100);
		prepareStatement.append(" INSERT INTO ").append(this.toDBName(segment.getTableName()));
		prepareStatement.append(this.getInsertFields(segment, attributeArray, association));
		return prepareStatement.toString();
	}

	protected String getInsertFields( Segment segment,
			 Attribute[] attributeArray,  Association association) throws QueryGenerationException {
		if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
			throw new QueryGenerationException("Null attribute list passed for insert generation, segment : "
					+ segment.getName());
		}
		List<String> fields = new ArrayList<String>();
		List<String> values = new ArrayList<String>();

		attributeArray = this.getAttributesForGeneration(segment, attributeArray);
		for (Attribute attribute : attributeArray) { 
			 
			// Attributes belonging to another table (joined columns) are not written to this
			// table.
			if (!StringUtils.isEmpty(attribute.getTableName()) && !segment.getTableName().equals(attribute.getTableName())) {
				continue;
			}
		 
			if (attribute.getAutoGenerated()) {
				continue;
			}
			fields.add(this.toDBName(attribute.getColumnName()));
			values.add(":" + attribute.getColumnName());
		}
		 
		if (association != null) {
			List<ForeignKey> foreignKeys = association.getForeignKeys();
			// A foreign key is added only when the segment does not already have that column, so
			// it is not listed twice, e.g. attributes name and cust_id with fk cust_id still give
			// (name, cust_id).
			for (ForeignKey foreignKey : foreignKeys) {
				if (segment.containsColumn(foreignKey.getFk())) {
					continue;
				}
				fields.add(this.toDBName(foreignKey.getFk()));
				values.add(":" + foreignKey.getFk());
			}
		}
		StringBuilder prepareFields = new StringBuilder(100);
		// Fields and values are built in step, so the i-th column pairs with the i-th :parameter.
		prepareFields.append(" (").append(StringUtils.join(fields.toArray(), ", ")).append(")  VALUES ");
		prepareFields.append(" (").append(StringUtils.join(values.toArray(), ", ")).append(") ");
		return prepareFields.toString();
	}

	@Override
	public Map<String, String> getUpdateQueries( Resource resource) throws QueryGenerationException {

		if (resource.getRootSegment() == null) {
			throw new QueryGenerationException(
					"Could not generate update queries found null root segment for resource : " + resource.getName());
		}

		Map<String, String> orderedQueries = new HashMap<String, String>(resource.getSegments().size() + 1);
		String updateQuery = getUpdateQuery(resource.getRootSegment(), null);
		orderedQueries.put(resource.getRootSegment().getName(), updateQuery);
		try {
			for (Segment segment : resource.getSegments()) {
				// The association is looked up only for the multi-key check; the child update
				// itself is keyed by the child's id column, like the root.
				Association association = resource.getRootSegment().getAssociation(segment.getName());
				if (association.isMultiKey()) {
					throw new QueryGenerationException("Cannot generate update queries for multi key association for segment "
							+ segment.getName());
				}
				updateQuery = getUpdateQuery(segment, null);
				orderedQueries.put(segment.getName(), updateQuery);
			}

		} catch (ModelDefinitionException e) {
			throw new QueryGenerationException(
					"Unable to get the association's multi key property in method getUpdateQueries (resource)", e);
		}
		return orderedQueries;
	}

	@Override
	public String getUpdateQuery( Segment segment,
			 Attribute[] attributeArray) throws QueryGenerationException {
		StringBuilder prepareStatement = new StringBuilder(100);
		prepareStatement.append(" UPDATE ").append(this.toDBName(segment.getTableName())).append(" SET ");
		prepareStatement.append(getUpdateFields(segment, attributeArray)).append(" WHERE ").append(
				this.toDBName(segment.getIdColumnName())).append("=:").append(segment.getIdColumnName());
		return prepareStatement.toString();
	}

	protected String getUpdateFields( Segment segment,
			 Attribute[] attributeArray) throws QueryGenerationException {
		if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
			throw new QueryGenerationException("Null attribute list passed for update query generation, segment : "
					+ segment.getName());
		}
		List<String> fields = new ArrayList<String>();
		attributeArray = this.getAttributesForGeneration(segment, attributeArray);
		String updateField = null;
		for (Attribute attribute : attributeArray) {
			// The id column is left out of SET because getUpdateQuery uses it in the WHERE clause.
			if (attribute.getIsId()) {
				continue;
			}
			updateField = this.getUpdateField(segment, attribute);
			// Attributes of other tables return an empty string from getUpdateField and are
			// skipped here, keeping stray commas out of the SET list.
			if(!StringUtils.isEmpty(updateField)) fields.add(updateField);
		}
		return StringUtils.join(fields.toArray(), ", ");
	}

	protected String getUpdateField( Segment segment,  Attribute attribute) {
		StringBuilder updateField = new StringBuilder(100);
		if(!StringUtils.isEmpty(attribute.getTableName()) && !segment.getTableName().equals(attribute.getTableName())){
			return updateField.toString();
		}
		updateField.append(this.toDBName(attribute.getColumnName())).append("=:").append(attribute.getColumnName());
		return updateField.toString();
	}

	@Override
	public Map<String, String> getDeleteQueries( Resource resource) throws QueryGenerationException {

		if (resource.getRootSegment() == null) {
			throw new QueryGenerationException(
					"Could not generate delete queries found null root segment for resource : " + resource.getName());
		}
		Map<String, String> orderedQueries = new HashMap<String, String>(resource.getSegments().size() + 1);
		String deleteQuery = null;
		try {
			// Child deletes are built first, matched by foreign key; the root delete, matched by
			// id, is added after the loop.
			for (Segment segment : resource.getSegments()) { // for other than
																// root
																// segment
				Association association = resource.getRootSegment().getAssociation(segment.getName());
				if (association.isMultiKey()) {
					throw new QueryGenerationException("Cannot generate delete queries for multi key association for segment "
							+ segment.getName());
				}
				deleteQuery = this.getDeleteQuery(segment, association);
				orderedQueries.put(segment.getName(), deleteQuery);
			}

		} catch (ModelDefinitionException e) {
			throw new QueryGenerationException(
					"Unable to get the association's multi key property in method getDeleteQueries (resource)", e);
		}
		// A null association makes getDeleteQuery fall back to the id-column WHERE clause.
		deleteQuery = this.getDeleteQuery(resource.getRootSegment(), null);
		orderedQueries.put(resource.getRootSegment().getName(), deleteQuery);
		return orderedQueries;
	}

	/**
	 * With an association the where clause is built from its foreign keys and
	 * filters, otherwise from the id column of the segment.
	 */
	@Override
	public String getDeleteQuery( Segment segment, Association association)
			throws QueryGenerationException {
		StringBuilder prepareStatement = new StringBuilder(100);
		String whereClause = null;
		// Deleting by association removes every child row matching the parent's keys and filters;
		// without one, a single row is removed by id.
		if (association != null) {
			whereClause = this.getWhereClause(segment, association);
		} else {
			whereClause = this.getWhereClause(segment);
		}

		prepareStatement.append(" DELETE  FROM ").append(this.toDBName(segment.getTableName())).append(whereClause);
		return prepareStatement.toString();
	}

	@Override
	public String getRecordExistsQuery( Segment segment)
			throws QueryGenerationException {
		StringBuilder prepareStatement = new StringBuilder(100);
		// Both names are required, since the query selects the id from the table and filters on
		// it.
		if (StringUtils.isEmpty(segment.getIdColumnName()) || StringUtils.isEmpty(segment.getTableName())) {
			throw new QueryGenerationException("Empty or null idColumn or tableName sent for exists query generation");
		}
		prepareStatement.append("SELECT ").append(this.toDBName(segment.getIdColumnName())).append(" FROM ").append(
				this.toDBName(segment.getTableName())).append(" WHERE ").append(this.toDBName(segment.getIdColumnName()))
				.append("=:").append(segment.getIdColumnName());
		return prepareStatement.toString();
	}

	/**
	 * Null or empty names become an empty string; other names pass through unchanged, so
	 * overriding this alone changes how every table and column identifier is rendered.
	 */
	protected String toDBName(  String column) {
		if(StringUtils.isEmpty(column)){
			return "";
		}
		return column;
	}

	protected Attribute[] getAttributesForGeneration(  Segment segment,
			 Attribute[] attributeArray) {
		// Only null means all attributes; an empty array stays empty and selects nothing.
		if (attributeArray == null) {
			List<Attribute> attributeList = segment.getAttributes();
			attributeArray = attributeList.toArray(new Attribute[attributeList.size()]);
		}
		return attributeArray;
	}

	/**
	 * Wraps the query in a ROW_NUMBER() window to return a single page.
	 */
	protected String getOrderAndLimitClause( Segment segment,  String query,  String orderBy,
			int pageNumber, int pageSize) throws QueryGenerationException {
		StringBuilder prepareStatement = new StringBuilder(100);
		int startPosition = this.getStartPosition(pageNumber, pageSize);
		// RN counts from 1 and both bounds are exclusive: page 3 of size 10 gives start 20 and end
		// 31, so rows 21 to 30 are kept; page 1 gives rows 1 to 10.
		int endPosition = startPosition + pageSize + 1;
		if (StringUtils.isEmpty(orderBy)) {
			// Without an explicit order the id attribute is used, so ROW_NUMBER() always has an
			// ORDER BY and pages come out in a fixed order.
			orderBy = segment.getIdAttribute().getName();
		}
		prepareStatement.append("SELECT  * ").append(" FROM  (").append("SELECT  ROW_NUMBER() ").append(" OVER  (").append(
				" ORDER BY ").append(getOrderByFields(segment, orderBy)).append(")  AS ").append(" RN , ");
		// Stripping the leading SELECT turns the inner query into a continuation of "SELECT
		// ROW_NUMBER() ... AS RN , ", so RN becomes an extra column of the same select, wrapped as
		// QR.
		query = query.replaceFirst("SELECT ", "");
		prepareStatement.append(query).append(")  QR ").append(" WHERE  RN ").append(" > ").append(startPosition).append(
				" AND  RN ").append(" < ").append(endPosition).append(" ORDER BY  RN ");
		return prepareStatement.toString();
	}

	protected String getOrderByFields(  Segment segment,  String orderString)
			throws QueryGenerationException {
		StringBuilder orderby = new StringBuilder(100);
		List<String> orderByFields = new ArrayList<String>();
		try {

			if (StringUtils.isEmpty(orderString) == false) {

				// Order.getOrder splits the string into field names and an optional direction; the
				// names are matched to attributes and qualified like the select columns.
				Order order = Order.getOrder(orderString);
				Attribute[] fields = segment.getAttributesByName(order.getFields(), false);
				// If no attributes match, the result is an empty string.
				if (fields != null && fields.length > 0) {
					for (Attribute attribute : fields) {
						orderByFields.add(this.toDBName((StringUtils.isEmpty(attribute.getTableName()) ? segment
								.getTableNameForGet() : attribute.getTableName()) + "." + attribute.getColumnName()));
					}

					String orderFields = StringUtils.join(orderByFields.toArray(), ", ");
					orderby.append(orderFields);
					// And a Order Type to it
					String orderType = order.getOrderType();
					if (StringUtils.isEmpty(orderType) == false) {
						String direction = orderType.trim();
						// The direction is compared case-insensitively and appended trimmed but
						// with its original case.
						if (!"ASC".equalsIgnoreCase(direction) && !"DESC".equalsIgnoreCase(direction)) {
							throw new QueryGenerationException("Invalid order type : " + orderType);
						}
						orderby.append(" ").append(direction);
					}
				}
			}

		} catch (ModelDefinitionException e) {
			throw new QueryGenerationException("Unable to get attributes by names ", e);
		}
		return orderby.toString();
	}

	protected int getStartPosition(int pageNumber, int pageSize) {
		// Page numbers below 2, including 0 and negatives, all map to the first page.
		if (pageNumber < 2) {
			return 0;
		}
		return (pageNumber - 1) * pageSize;
	}
}
