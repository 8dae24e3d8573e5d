/*
 * A section of a multi-list root segment: the attributes whose sectionId is this section's place
 * in the segment's list (1 for the first) are packed under its name.
 */
package com.rennero.smart.api.metamodel;

public final class Section {

    private Integer id;
    private String name;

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
}
