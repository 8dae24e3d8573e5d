/*
 * Turns search expressions of the form field, two-character operator, value into Search criteria
 * against a segment's table. It returns null when the expression does not parse, the field is
 * unknown or not searchable, or the value does not suit the field's type. It also builds equality
 * criteria for id lookups and for an association's foreign keys. Expression and id criteria pass
 * through isSearchValid before they are returned, and foreign-key criteria do not.
 */
package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.Association;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ForeignKey;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Class to help with search operations.
 */
public final class APISearchHelper {
    /**
     * Group 1 is a word-character field name, group 2 one of eight two-character operators, and
     * group 3 the rest, which must be non-empty and contain no $. For age>>30 this gives age, >>
     * and 30.
     */
    private static final Pattern searchPattern = Pattern.compile("^(\\w+)((?:==)|(?:~=)|(?:>=)|(?:<=)|(?:~~)|(?:<<)|(?:>>)|(?:<>))([^$]+)$");
    /**
     * Maps each operator to its SQL form. Both ~~ and ~= become like, and they differ only in the
     * wildcard added to the value.
     */
    private static final Map<String, String> operatorSqlMap = new HashMap<String, String>(8);
    static {
        operatorSqlMap.put("~~", " like ");
        operatorSqlMap.put("==", "=");
        operatorSqlMap.put(">>", ">");
        operatorSqlMap.put(">=", ">=");
        operatorSqlMap.put("<<", "<");
        operatorSqlMap.put("<=", "<=");
        operatorSqlMap.put("<>", "<>");
        operatorSqlMap.put("~=", " like ");
    }

    private APISearchHelper() {}

    /**
     * Searches from the resource's root segment and joins with AND.
     */
    public static Search getSearchCriteria(final String search, final Resource resource, boolean allowUtcSearch) {
        return getSearchCriteria(search, resource.getRootSegment(), allowUtcSearch, "AND");
    }

    public static Search getSearchCriteria(final String search, final Resource resource, boolean allowUtcSearch, String joinOperator) {
        return getSearchCriteria(search, resource.getRootSegment(), allowUtcSearch, joinOperator);
    }

    public static Search getSearchCriteria(final String search, final Segment segment, boolean allowUtcSearch, String joinOperator) {
        final Matcher m = searchPattern.matcher(search);
        if (!m.matches()) {
            return null;
        }
        final String fieldName = m.group(1);
        final String operator = m.group(2);
        String value = m.group(3);
        String sqlOperator = operatorSqlMap.get(operator);

        String tableName = segment.getTableNameForGet();
        Attribute attribute = segment.getAttributeByName(fieldName);
        if (attribute == null || !attribute.getAllowSearch()) {
            return null;
        }

        if (value != null && value.length() > 0) {
            // A List value is swapped for its list id. A Date value goes through the attribute's
            // create-mode transform, honouring the UTC flag.
            if (attribute.getType().equals("List")) {
                value = attribute.getListIdFromValue(value);
            } else if (attribute.getType().equals("Date")) {
                value = attribute.getTransformedValue(value, RequestData.MODES.CREATE, allowUtcSearch).toString();
            }
        }

        if ("~~".equals(operator)) {
            // Puts the value into the template, so ~~ turns bob into the contains pattern %bob%
            // and ~= turns it into the prefix pattern bob%.
            value = StringUtils.replaceOnce("%<field>%", "<field>", value);
        } else if ("~=".equals(operator)) {
                value = StringUtils.replaceOnce("<field>%", "<field>", value);
        }

        // An attribute with its own table name overrides the segment's table.
        final Search searchObj = new Search(StringUtils.isEmpty(attribute.getTableName())? tableName: attribute.getTableName(),
                attribute, sqlOperator, value, joinOperator);
        if (isSearchValid(searchObj)) {
            return searchObj;
        } else {
            return null;
        }
    }

    public static Search getSearchByIdCriteria(String id, Resource resource) {
        return getSearchByIdCriteria(id, resource.getRootSegment());
    }

    /**
     * Equality on the segment's id attribute, still checked by isSearchValid, so a non-numeric id
     * for a Number id attribute yields null.
     */
    public static Search getSearchByIdCriteria(String id, Segment segment) {
        Search search = new Search(segment.getTableNameForGet(), segment.getIdAttribute(), "=", id,
                "AND");
        if (isSearchValid(search)) {
            return search;
        }
        return null;
    }

    public static List<Search> getSearchCriteriaList(Segment parentSegment,
        Association association) {
        List<Search> searchList = new ArrayList<Search>();
        for (ForeignKey fkStruct : association.getForeignKeys()) {
            // One equality per foreign key, valued with that key's reference key.
            searchList.add(new Search(parentSegment.getTableNameForGet(), parentSegment.getAttributeByColumnName(fkStruct.getFk()),
                        "=", fkStruct.getRefKey(), "AND"));
        }
        return searchList;
    }

    private static boolean isSearchValid(Search search) {
        if(search.getAttribute()==null || StringUtils.isEmpty(search.getOperator())) {
            return false;
        }

        // Number and Decimal values must parse as numbers, which also rejects like patterns such
        // as %5% on them.
        if(search.getAttribute().getType().equals("Number") || search.getAttribute().getType().equals("Decimal")) {
            if(!NumberUtils.isNumber(search.getValue().toString())) {
                return false;
            }
        }

        // List is tested first, so a List attribute never reaches the like check. Its value,
        // already converted to an id, must map back to a list value.
        if(search.getAttribute().getType().equals("List")) {
            String listValue = search.getAttribute().getListValueFromId((String)search.getValue());
            if(listValue == null) {
                return false;
            }
        } else if(search.getOperator().equals(" like ") && !(search.getAttribute().getType().equals("Text") || search.getAttribute().getType().equals("Clob"))) {
            // like is allowed only on Text and Clob attributes.
            return false;
        } else if (search.getAttribute().getType().equals("Boolean")) {
            final String value = search.getValue().toString();
            // Only the exact lower-case literals true and false are accepted.
            if (!(value.equals("true") || value.equals("false"))) {
                return false;
            }
        } else if (search.getAttribute().getType().equals("Date")) {
            // For Date, the result of APIUtils.isValidDate is the final answer.
            return APIUtils.isValidDate(search.getValue().toString());
        }

        return true;
    }
}
