/*
 * Carries the outcome of a write as a growing list of string identifiers and a rows-affected count
 * that can be changed later.
 */
package com.rennero.smart.api.db;

import java.util.ArrayList;
import java.util.List;

public final class DataAccessResult {

    private transient final List<String> identifiers = new ArrayList<String>();

    private transient Long rowsAffected;

    /**
     * The Long is stored through toString, so 42L becomes "42", and a null identifier throws
     * NullPointerException.
     */
    public DataAccessResult(Long identifier, Long rowsAffected) {
        this.identifiers.add(identifier.toString());
        this.rowsAffected = rowsAffected;
    }

    public DataAccessResult(String identifier, Long rowsAffected) {
        this.identifiers.add(identifier);
        this.rowsAffected = rowsAffected;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it change this result.
     */
    public final List<String> getIdentifiers() {
        return identifiers;
    }

    public final void addIdentifiers(List<String> ids) {
        this.identifiers.addAll(ids);
    }

    public final void addIdentifier(String id) {
        this.identifiers.add(id);
    }

    public final Long getRowsAffected() {
        return rowsAffected;
    }

    public final void setRowsAffected(Long rowsAffected) {
        this.rowsAffected = rowsAffected;
    }
}
