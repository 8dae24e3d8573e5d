/*
 * Holds one column and value pair that constrains an association. The setters accept anything,
 * while getAssociationFilter copies a filter and rejects it if its column or value is null or
 * empty.
 */
package com.rennero.smart.api.metamodel;

import org.apache.commons.lang.StringUtils;

public final class AssociationFilter {

    private String column;
    private String value;

    public AssociationFilter() {
    }

    /**
     * Validation happens only here, after the fields are copied, so a bad filter surfaces when an
     * Association holding it is copied.
     */
    private AssociationFilter(AssociationFilter associationFilter) throws ModelDefinitionException {
        this.column = associationFilter.column;
        this.value = associationFilter.value;

        if (StringUtils.isEmpty(this.column) || StringUtils.isEmpty(this.value)) {
            throw new ModelDefinitionException("Empty value found for column or value");
        }
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getColumn() {
        return this.column;
    }

    public final void setColumn(String column) {
        this.column = column;
    }

    public static AssociationFilter getAssociationFilter(AssociationFilter associationFilter)
            throws ModelDefinitionException {
        return new AssociationFilter(associationFilter);
    }

}
