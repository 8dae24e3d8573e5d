/*
 * Describes how a key is generated. It holds a name, a target table, a key field and a list of
 * parameters. getConditions turns those parameters into a key-to-value map for one data record.
 * Copies made through getAutoKeyGenerator get their own parameter objects, so editing a copy's
 * parameters leaves the source unchanged.
 */
package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Holds AutoIds information
 */
public final class AutoKeyGenerator {

	private String name = null;
	
	private String table = null;
	
	private String keyField = null;
	
	private List<AutoKeyParam> params;

	public AutoKeyGenerator() {
	}

	/**
	 * If the source's params list is null, the copy's list stays null; an empty list is copied as
	 * an empty list.
	 */
	private AutoKeyGenerator(AutoKeyGenerator autoKeyGenerator) {
		this.name = autoKeyGenerator.name;
		this.table = autoKeyGenerator.table;
		this.keyField = autoKeyGenerator.keyField;
		if(autoKeyGenerator.params != null) {
			params = new ArrayList<>(autoKeyGenerator.params.size());
			
			for (AutoKeyParam param: autoKeyGenerator.params) {
				params.add(AutoKeyParam.getAutoKeyParam(param));
			}
		}
    }
	
	public final String getTable(){
		return this.table;
	}

	public final void setTable(String table) {
		this.table = table;
	}

	public final String getKeyField() {
		return this.keyField;
	}

	public final void setKeyField(String keyField) {
		this.keyField = keyField;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final List<AutoKeyParam> getParams() {
		return params;
	}

	public final void setParams(List<AutoKeyParam> params) {
		this.params = params;
	}

	public static AutoKeyGenerator getAutoKeyGenerator(AutoKeyGenerator autoKeyGenerator) {
		return new AutoKeyGenerator(autoKeyGenerator);
    }

    /**
     * params must be set, and each param must have a non-null type. For a VALUE param, the entry
     * is read from data under the param's key; for any other param, its fixed value is used. When
     * two params share a key, the later one overwrites the earlier one.
     */
    public final Map<String, Object> getConditions(Map<String, Object> data) {

		Map<String, Object> params = new HashMap<>();

		for (AutoKeyParam param : this.params) {
			if( param.isValueParam() ) {
				
				params.put(param.getKey(), param.getValueFromData(data));
				
			} else {
				params.put(param.getKey(), param.getValue());
			}
		}

		return params;
	}

}
