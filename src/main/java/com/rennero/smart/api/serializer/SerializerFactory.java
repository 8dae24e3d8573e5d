/*
 * Chooses a serializer from a media-type header value, binding JSON output to the given writer.
 */
package com.rennero.smart.api.serializer;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;

public final class SerializerFactory {
	
	private SerializerFactory() {} 
	
	public static SerializerInterface getSerializer(String header, Writer writer) throws IOException {
		SerializerInterface serializerObj = null;
		
		if (StringUtils.isEmpty(header) 
				|| header.toLowerCase().contains("application/json")
				|| header.toLowerCase().contains("*/*")) {
			serializerObj = new DefaultJsonSerializer(writer);
		}

		return serializerObj;
	}
}
