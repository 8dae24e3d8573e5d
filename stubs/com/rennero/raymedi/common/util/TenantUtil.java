/*
 * Stand-in for TenantUtil of the maker's shared library, which is not to be had. It reads a tenant
 * from a real etcd server through its v3 JSON gateway, at the address of the setting servquick.etcd
 * (e.g. http://localhost:2379). The key is /servquick/tenants/<domain name>; its value is a JSON
 * object: {"status": 1, "dbURL": "jdbc:...", "dbUserName": "...", "dbPassword": "..."}.
 */
package com.rennero.raymedi.common.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class TenantUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	private TenantUtil() {
	}

	public static TenantInfo getTenantByDomainNameUsingEtcd(String domainName) throws Exception {
		ObjectNode request = mapper.createObjectNode();
		request.put("key", Base64.getEncoder().encodeToString(
				("/servquick/tenants/" + domainName).getBytes(StandardCharsets.UTF_8)));

		HttpURLConnection connection = (HttpURLConnection) new URL(SetupConfig.get("servquick.etcd", "")
				+ "/v3/kv/range").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			mapper.writeValue(out, request);
		}
		JsonNode response;
		try (InputStream in = connection.getInputStream()) {
			response = mapper.readTree(in);
		}
		JsonNode kvs = response.path("kvs");
		if (kvs.size() == 0) {
			return null;
		}
		JsonNode value = mapper.readTree(Base64.getDecoder().decode(kvs.get(0).path("value").asText()));
		TenantInfo tenant = new TenantInfo();
		tenant.setTenantDomainName(domainName);
		tenant.setTenantStatus(value.path("status").asInt());
		tenant.setDbURL(value.path("dbURL").asText(null));
		tenant.dbUserName = value.path("dbUserName").asText(null);
		tenant.dbPassword = value.path("dbPassword").asText(null);
		return tenant;
	}
}
