/*
 * Metamodel description of one segment of a resource: a table (or a query, read as INQR) with its
 * attributes, the associations to its child segments, its joins and its sections. A resource file
 * lists the root segment (isRoot: true) and its child segments. createFilteredSegment makes a copy
 * through the copy factories of Attribute, Association and Join.
 */
package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Segment {

    public static final String QUERY_ALIAS = "INQR";

    private Integer id;
    private String name;
    private Boolean isRoot = false;
    private Boolean hasMany = false;
    private String tableName;
    private String query;
    private List<Attribute> attributes = new ArrayList<Attribute>();
    private List<Association> associations;
    private List<Join> joins;
    private List<Section> sections;
    private boolean macroExpansionEnabled;
    private Map<String, String> macroContext = new HashMap<String, String>();

    public Segment() {
    }

    /**
     * Copies the segment, keeping only the attributes that support the given market and vertical
     * (0 matches every one).
     */
    public static Segment createFilteredSegment(Segment segment, int marketId, int verticalId)
            throws ModelDefinitionException {
        Segment copy = new Segment();
        copy.id = segment.id;
        copy.name = segment.name;
        copy.isRoot = segment.isRoot;
        copy.hasMany = segment.hasMany;
        copy.tableName = segment.tableName;
        copy.query = segment.query;
        copy.sections = segment.sections;
        copy.macroExpansionEnabled = segment.macroExpansionEnabled;
        copy.macroContext = segment.macroContext;
        for (Attribute attribute : segment.attributes) {
            if (attribute.supportsMarket(marketId) && attribute.supportsVertical(verticalId)) {
                copy.attributes.add(Attribute.getAttribute(attribute));
            }
        }
        if (segment.associations != null) {
            copy.associations = new ArrayList<Association>(segment.associations.size());
            for (Association association : segment.associations) {
                copy.associations.add(Association.getAssociation(association));
            }
        }
        if (segment.joins != null) {
            copy.joins = new ArrayList<Join>(segment.joins.size());
            for (Join join : segment.joins) {
                copy.joins.add(Join.getJoin(join));
            }
        }
        return copy;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(Boolean isRoot) {
        this.isRoot = isRoot;
    }

    public Boolean getHasMany() {
        return hasMany;
    }

    public void setHasMany(Boolean hasMany) {
        this.hasMany = hasMany;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public List<Association> getAssociations() {
        return associations;
    }

    public void setAssociations(List<Association> associations) {
        this.associations = associations;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public boolean isMacroExpansionEnabled() {
        return macroExpansionEnabled;
    }

    public Map<String, String> getMacroContext() {
        return macroContext;
    }

    void setMacroContext(boolean enabled, Map<String, String> context) {
        this.macroExpansionEnabled = enabled;
        this.macroContext = context;
    }

    /** The name the queries use for this segment's table: INQR for a segment defined by a query. */
    public String getTableNameForGet() {
        return query == null ? tableName : QUERY_ALIAS;
    }

    public Attribute getAttributeByName(String attributeName) {
        for (Attribute attribute : attributes) {
            if (attribute.getName().equals(attributeName)) {
                return attribute;
            }
        }
        return null;
    }

    public Attribute getAttributeByColumnName(String column) {
        for (Attribute attribute : attributes) {
            if (attribute.getColumnName().equals(column)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * The attributes with the given names, in that order; names that are no attribute are passed
     * over. For a create, attributes whose value the database or a key generator makes are left out.
     */
    public Attribute[] getAttributesByName(String[] names, boolean forCreate) throws ModelDefinitionException {
        List<Attribute> found = new ArrayList<Attribute>();
        if (names != null) {
            for (String attributeName : names) {
                Attribute attribute = getAttributeByName(attributeName);
                if (attribute != null && !(forCreate && (attribute.getAutoGenerated() || attribute.getAutoKeyGenerator() != null))) {
                    found.add(attribute);
                }
            }
        }
        return found.toArray(new Attribute[found.size()]);
    }

    /** The attributes a new row gets: those given, those with a default and those a key generator fills. */
    public Attribute[] getAttributesForCreate(String[] names) throws ModelDefinitionException {
        List<String> given = Arrays.asList(names);
        List<Attribute> found = new ArrayList<Attribute>();
        for (Attribute attribute : attributes) {
            if (given.contains(attribute.getName()) || attribute.getDefaultValue() != null
                    || attribute.getAutoKeyGenerator() != null) {
                found.add(attribute);
            }
        }
        return found.toArray(new Attribute[found.size()]);
    }

    public Attribute[] getAttributesForUpdate(String[] names) throws ModelDefinitionException {
        return getAttributesByName(names, false);
    }

    /** The attributes a new row must have: the id and those that do not allow null. */
    public List<Attribute> getRequiredAttributes() {
        List<Attribute> required = new ArrayList<Attribute>();
        for (Attribute attribute : attributes) {
            if (attribute.getIsId() || !attribute.getAllowNull()) {
                required.add(attribute);
            }
        }
        return required;
    }

    public List<Attribute> getAttributesWithKeyGenerators() {
        List<Attribute> found = new ArrayList<Attribute>();
        for (Attribute attribute : attributes) {
            if (attribute.getAutoKeyGenerator() != null) {
                found.add(attribute);
            }
        }
        return found;
    }

    public boolean hasAutoKeyGenerators() {
        return !getAttributesWithKeyGenerators().isEmpty();
    }

    /** The names of the given fields that are attributes here, or of every shown attribute when none is given. */
    public String[] getAttributeNamesToShow(String[] fields) {
        List<String> fieldList = fields == null ? null : Arrays.asList(fields);
        List<String> names = new ArrayList<String>();
        for (Attribute attribute : attributes) {
            if (fieldList == null ? !attribute.getHidden() : fieldList.contains(attribute.getName())) {
                names.add(attribute.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public Attribute getIdAttribute() {
        for (Attribute attribute : attributes) {
            if (attribute.getIsId()) {
                return attribute;
            }
        }
        return null;
    }

    public String getIdAttributeName() {
        Attribute idAttribute = getIdAttribute();
        return idAttribute == null ? null : idAttribute.getName();
    }

    public String getIdColumnName() {
        Attribute idAttribute = getIdAttribute();
        return idAttribute == null ? null : idAttribute.getColumnName();
    }

    /** The association to the child segment of that name (an association's alias names its segment). */
    public Association getAssociation(String segmentName) {
        if (associations != null) {
            for (Association association : associations) {
                if (segmentName.equals(association.getName()) || segmentName.equals(association.getAlias())) {
                    return association;
                }
            }
        }
        return null;
    }

    public boolean isAssociationName(String segmentName) {
        return getAssociation(segmentName) != null;
    }

    public boolean containsColumn(String column) {
        return getAttributeByColumnName(column) != null;
    }

    /** True when each field names an attribute or an associated segment. */
    public boolean containsAll(String[] fields) {
        for (String field : fields) {
            if (getAttributeByName(field) == null && !isAssociationName(field)) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the included attributes (all when none is listed) less the excluded ones. */
    public void setFilteredAttributes(List<String> includeAttributes, List<String> excludeAttributes) {
        List<Attribute> kept = new ArrayList<Attribute>();
        for (Attribute attribute : attributes) {
            if ((includeAttributes == null || includeAttributes.contains(attribute.getName()))
                    && (excludeAttributes == null || !excludeAttributes.contains(attribute.getName()))) {
                kept.add(attribute);
            }
        }
        this.attributes = kept;
    }
}
