/*
 * Pairs a referenced key with a foreign-key column name. getForeignKey returns a separate object
 * holding the same two strings. Both fields stay null until they are set.
 */
package com.rennero.smart.api.metamodel;

public final class ForeignKey {

	private String refKey;
	private String fk;

	public ForeignKey() {
	}

	private ForeignKey(ForeignKey foreignKey) {
		this.refKey = foreignKey.refKey;
		this.fk = foreignKey.fk;
    }

	public final String getRefKey() {
		return this.refKey;
	}

	public final void setRefKey(String refKey) {
		this.refKey = refKey;
	}

	public final String getFk() {
		return this.fk;
	}

	public final void setFk(String fk) {
		this.fk = fk;
	}

	public static ForeignKey getForeignKey(ForeignKey foreignKey) {
		return new ForeignKey(foreignKey);
    }
}
