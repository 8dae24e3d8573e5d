/*
 * One parameter of a key generator. A param of type VALUE takes its value from a data record by
 * its key; any other param carries its own fixed value.
 */
package com.rennero.smart.api.metamodel;

import java.util.Map;

/**
 * Holds Auto key param value
 */
public class AutoKeyParam {
	private String type;
	private String key;
	private String value;

	public AutoKeyParam() {
	}

	private AutoKeyParam(AutoKeyParam param) {
		this.type = param.type;
		this.key = param.key;
		this.value = param.value;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The comparison is case-sensitive, so a type of "value" counts as a fixed param. The type
	 * must not be null.
	 */
	public boolean isValueParam(){
		return this.type.equals("VALUE");
	}

	public Object getValueFromData(Map<String, Object> data){
		return data.get(this.key);
	}

	public static AutoKeyParam getAutoKeyParam(AutoKeyParam param) {
		return new AutoKeyParam(param);
	}

}
