/*
 * Parses a sort string into its field names and an optional asc or desc direction.
 */
package com.rennero.smart.api.metamodel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Holds the fields and direction of a sort order
 */
public final class Order {

	/**
	 * The lazy first group lets a trailing direction be captured on its own. For example, "name,
	 * age desc" gives group 1 "name, age" and group 2 "desc".
	 */
	private static final Pattern ORDER_PATTERN = Pattern.compile("^(.+?)\\s*(asc|desc)?$");
	
	private String[] fields = null;
	private String orderType;

	private Order() {
	}

	public final String[] getFields() {
		return fields == null ? null : fields.clone();
	}
	
	public final String getOrderType() {
		return orderType;
	}

	public final boolean isValid() {
		return (fields != null && fields.length > 0);
	}
	
	/**
	 * Removing whitespace and splitting on commas turns "name, age" into fields name and age. With
	 * no direction, orderType is null. An empty string does not match, which leaves fields null
	 * and orderType empty, so isValid returns false.
	 */
	public static Order getOrder(String val) {
		String[] fields = null;
		String orderType = "";
		
		Matcher m = ORDER_PATTERN.matcher(val);
		if (m.matches()) {
			String field = m.group(1);
			orderType = m.group(2);
            field = field.replaceAll("\\s+","");
			fields = field.split(",");
		}

		Order order = new Order();
		order.fields = fields;
		order.orderType = orderType;
		
		return order;
	}
}
