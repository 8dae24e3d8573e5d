/*
 * Describes a metamodel association that points at either a resource or a segment. It holds the
 * association's name, type, foreign keys, alias, attribute include and exclude lists, and fixed
 * column filters. Instances are filled through setters, and only associatedWith is checked there.
 * getAssociation makes a copy with freshly built lists, so adding to or removing from a list in
 * the copy leaves the source unchanged.
 */
package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class Association {

    /**
     * These are the only two values setAssociatedWith accepts, and the comparison is
     * case-sensitive.
     */
    public static final String ASSOCIATION_RESOURCE = "RESOURCE";
    public static final String ASSOCIATION_SEGMENT = "SEGMENT";

    private String name;
    private String associatedWith;
    private String type;
    private List<ForeignKey> foreignKeys;
    private String alias;
    private List<String> includeAttributes;
    private List<String> excludeAttributes;
    private List<AssociationFilter> filters;

    public Association() {
    }

    /**
     * Copies the scalar fields directly and rebuilds each list; foreign keys and filters are
     * copied through their own factories. An empty source list becomes null in the copy rather
     * than an empty list. Copying a filter that lacks a column or value throws
     * ModelDefinitionException, so a copy also checks the filters.
     */
    private Association(Association association) throws ModelDefinitionException {
        this.name = association.name;
        this.associatedWith = association.associatedWith;
        this.type = association.type;

        if (association.foreignKeys != null && !association.foreignKeys.isEmpty()) {
            this.foreignKeys = new ArrayList<ForeignKey>(association.foreignKeys.size());

            for (ForeignKey foreignKey : association.foreignKeys) {
                this.foreignKeys.add(ForeignKey.getForeignKey(foreignKey));
            }
        }

        this.alias = association.alias;
        if (association.includeAttributes != null && !association.includeAttributes.isEmpty()) {
            this.includeAttributes = new ArrayList<String>(association.includeAttributes.size());

            for (String attribute : association.includeAttributes) {
                this.includeAttributes.add(attribute);
            }
        }

        if (association.excludeAttributes != null && !association.excludeAttributes.isEmpty()) {
            this.excludeAttributes = new ArrayList<String>(association.excludeAttributes.size());

            for (String attribute : association.excludeAttributes) {
                this.excludeAttributes.add(attribute);
            }
        }

        if (association.filters != null && !association.filters.isEmpty()) {
            this.filters = new ArrayList<AssociationFilter>(association.filters.size());
            for (AssociationFilter filter : association.filters) {
                this.filters.add(AssociationFilter.getAssociationFilter(filter));
            }
        }
    }

    public final String getAssociatedWith() {
        return associatedWith;
    }

    /**
     * Rejects null, empty or any other value, so "resource" in lower case fails. On failure the
     * field keeps its previous value.
     */
    public final void setAssociatedWith(String associatedWith) throws ModelDefinitionException {
        if (StringUtils.isEmpty(associatedWith)
                || (!ASSOCIATION_RESOURCE.equals(associatedWith) && !ASSOCIATION_SEGMENT.equals(associatedWith))) {
            throw new ModelDefinitionException("Invalid associatedWith value. Expected values : RESOURCE or SEGMENT");
        }

        this.associatedWith = associatedWith;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final List<ForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    public final void setForeignKeys(List<ForeignKey> foreignKeys) {
        this.foreignKeys = foreignKeys;
    }

    public final String getAlias() {
        return alias;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final List<String> getIncludeAttributes() {
        return includeAttributes;
    }

    public final void setIncludeAttributes(List<String> includeAttributes) {
        this.includeAttributes = includeAttributes;
    }

    public final List<String> getExcludeAttributes() {
        return excludeAttributes;
    }

    public final void setExcludeAttributes(List<String> excludeAttributes) {
        this.excludeAttributes = excludeAttributes;
    }

    public final List<AssociationFilter> getFilters() {
        return filters;
    }

    public final void setFilters(List<AssociationFilter> filters) {
        this.filters = filters;
    }

    /**
     * Searches the foreign keys in order by their fk name and stops at the first match. Returns
     * false when the list is null or empty. A key whose getFk() returns null causes a
     * NullPointerException on equals.
     */
    public final boolean containsFk(String fk) {

        boolean containsFk = false;
        if (foreignKeys != null && !foreignKeys.isEmpty()) {
            for (ForeignKey foreignKey : foreignKeys) {
                if (foreignKey.getFk().equals(fk)) {
                    containsFk = true;
                    break;
                }
            }
        }

        return containsFk;
    }

    public static Association getAssociation(Association association) throws ModelDefinitionException {
        return new Association(association);
    }

    /**
     * Returns false only for exactly one foreign key; zero keys or two or more count as multi-key,
     * so an empty list returns true. A null list throws an exception that names the association.
     */
    public final boolean isMultiKey() throws ModelDefinitionException {
        if (this.foreignKeys == null) {
            throw new ModelDefinitionException("Null foreign keys found " + this.name);
        }

        if (this.foreignKeys.size() != 1) {
            return true;
        }

        return false;
    }
}
