/*
 * Metamodel description of one API resource, loaded from its YAML file: id, name, status, the
 * handler classes of each HTTP method, and its segments (the root segment, isRoot: true, and the
 * child segments). The loaded resource is shared by every request: withMacroContext and
 * getFilteredResource return copies.
 */
package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The loaded instance keeps its segments as the YAML loader set them and splits them into root and
 * children on first use; copies are built already split.
 */
public final class Resource {

    private String id;
    private String name;
    private String status;
    private String alias;
    private String readHandler;
    private String createHandler;
    private String updateHandler;
    private String deleteHandler;
    private boolean macroExpansionEnabled;
    private boolean returnEmptyRow;
    /** The segments of the resource file, root first; the YAML loader sets this field itself. */
    private List<Segment> segments;
    /**
     * Both are filled by splitLoadedSegments; a null childSegments means the split has not run
     * yet.
     */
    private Segment rootSegment;
    private List<Segment> childSegments;

    public Resource() {
    }

    /**
     * The copy gets new attribute, association and join lists for each segment, while the sections
     * and macro context of the source segments are shared. With a null macroContext, each segment
     * keeps the macro flag and context copied from its source.
     */
    private Resource copy(Map<String, String> macroContext, int marketId, int verticalId) throws ModelDefinitionException {
        Resource copy = new Resource();
        copy.id = id;
        copy.name = name;
        copy.status = status;
        copy.alias = alias;
        copy.readHandler = readHandler;
        copy.createHandler = createHandler;
        copy.updateHandler = updateHandler;
        copy.deleteHandler = deleteHandler;
        copy.macroExpansionEnabled = macroExpansionEnabled;
        copy.returnEmptyRow = returnEmptyRow;
        // getRootSegment runs the split first, and the loop below relies on that when it reads the
        // childSegments field directly.
        copy.rootSegment = Segment.createFilteredSegment(getRootSegment(), marketId, verticalId);
        copy.childSegments = new ArrayList<Segment>();
        for (Segment segment : childSegments) {
            copy.childSegments.add(Segment.createFilteredSegment(segment, marketId, verticalId));
        }
        // The resource's macroExpansionEnabled flag replaces each segment's own flag, in the copy
        // only; the loaded segments are left unchanged.
        if (macroContext != null) {
            copy.rootSegment.setMacroContext(macroExpansionEnabled, macroContext);
            for (Segment segment : copy.childSegments) {
                segment.setMacroContext(macroExpansionEnabled, macroContext);
            }
        }
        return copy;
    }

    /** A copy whose segments expand their query macros from the given context. */
    public Resource withMacroContext(Map<String, String> macroContext) {
        // The checked exception of the copy is turned into an IllegalStateException, because this
        // method declares none.
        try {
            return copy(macroContext, 0, 0);
        } catch (ModelDefinitionException e) {
            throw new IllegalStateException("Invalid model for resource " + id, e);
        }
    }

    /** A copy holding only the attributes that support the given market and vertical. */
    public Resource getFilteredResource(int marketId, int verticalId) throws ModelDefinitionException {
        return copy(null, marketId, verticalId);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getReadHandler() {
        return readHandler;
    }

    public void setReadHandler(String readHandler) {
        this.readHandler = readHandler;
    }

    public String getCreateHandler() {
        return createHandler;
    }

    public void setCreateHandler(String createHandler) {
        this.createHandler = createHandler;
    }

    public String getUpdateHandler() {
        return updateHandler;
    }

    public void setUpdateHandler(String updateHandler) {
        this.updateHandler = updateHandler;
    }

    public String getDeleteHandler() {
        return deleteHandler;
    }

    public void setDeleteHandler(String deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    public boolean isMacroExpansionEnabled() {
        return macroExpansionEnabled;
    }

    public void setMacroExpansionEnabled(boolean macroExpansionEnabled) {
        this.macroExpansionEnabled = macroExpansionEnabled;
    }

    public boolean getReturnEmptyRow() {
        return returnEmptyRow;
    }

    public void setReturnEmptyRow(boolean returnEmptyRow) {
        this.returnEmptyRow = returnEmptyRow;
    }

    public Segment getRootSegment() {
        splitLoadedSegments();
        return rootSegment;
    }

    /** The child segments; the root segment is not among them. */
    public List<Segment> getSegments() {
        splitLoadedSegments();
        return childSegments;
    }

    /**
     * Runs once: it returns at once when childSegments is set, as in every copy. The first segment
     * with isRoot true becomes the root, and every other segment becomes a child, including a
     * later isRoot one. For [A root, B, C root], the root is A and the children are B and C. With
     * no loaded segments, the root stays null and the child list is empty.
     */
    private void splitLoadedSegments() {
        if (childSegments != null) {
            return;
        }
        childSegments = new ArrayList<Segment>();
        if (segments != null) {
            for (Segment segment : segments) {
                if (segment.getIsRoot() && rootSegment == null) {
                    rootSegment = segment;
                } else {
                    childSegments.add(segment);
                }
            }
        }
    }

    /** The child segments named in the fields, or all of them when no field is given. */
    public List<Segment> getSegments(String[] fields) {
        // An empty array counts as no fields. Segment names are matched exactly, names that match
        // no child are ignored, and the root segment is never returned.
        if (fields == null || fields.length == 0) {
            return getSegments();
        }
        List<String> fieldList = Arrays.asList(fields);
        List<Segment> named = new ArrayList<Segment>();
        for (Segment segment : getSegments()) {
            if (fieldList.contains(segment.getName())) {
                named.add(segment);
            }
        }
        return named;
    }

    public Segment getSegment(String segmentName) {
        // Calling getRootSegment runs the split before the loop reads childSegments; the root is
        // checked first, so a child with the root's name is never found.
        if (getRootSegment() != null && rootSegment.getName().equals(segmentName)) {
            return rootSegment;
        }
        for (Segment segment : childSegments) {
            if (segment.getName().equals(segmentName)) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Appends to the live child list after the split, so an added segment is a child even when its
     * isRoot is true.
     */
    public void addSegment(Segment segment) {
        getSegments().add(segment);
    }

    /**
     * Null when the root segment has no attribute marked isId.
     */
    public String getIdAttributeName() {
        return getRootSegment().getIdAttributeName();
    }
}
