/*
 * Checks that the Host header picks the tenant once multi-tenancy is on. With type 0 the tenants
 * table maps t1.test and t2.test to their own data and time zone, and schema classification strips
 * some fields. With type 1 the tenant is read from etcd. The SetupConfig switches are static and
 * shared by the running web app, so the @After method puts single-tenant mode back after each
 * test.
 */
package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.util.APIUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** J11: the Host header picks the tenant, from the tenants table or from etcd, each on its own database. */
public class TenantTest extends WebAppTest {

    @BeforeClass
    public static void tenants() throws Exception {
        runSql("tenants.sql");
    }

    @After
    public void singleTenant() {
        // Without this reset, a switch left on by one test would carry into the next test class in
        // the same JVM.
        SetupConfig.IS_MULTI_TENANT_ENABLED = false;
        SetupConfig.MULTI_TENANT_TYPE = 0;
        APIUtils.setSchemaClassification(false);
    }

    @Test
    public void tenantsTablePicksCatalogAndTimeZone() throws Exception {
        SetupConfig.IS_MULTI_TENANT_ENABLED = true;
        Answer first = http("GET", "/api/v1/notes", null, "Host", "t1.test");
        // The created value carries the tenant's offset, not the server's.
        assertTrue(first.body, first.body.contains("{\"id\":1,\"text\":\"first tenant\",\"created\":\"2026-01-01T15:30:00+05:30\",\"secret\":\"s1\",\"extra\":\"e1\"}"));
        assertTrue(http("GET", "/api/v1/notes", null, "Host", "t2.test").body.contains("\"text\":\"second tenant\""));

        Answer unknown = http("GET", "/api/v1/notes", null, "Host", "nowhere.test");
        // A host that is not in the tenants table gets 404 and the message "Domain not found".
        assertEquals(404, unknown.status);
        assertTrue(unknown.body, unknown.body.contains("Domain not found"));
    }

    @Test
    public void schemaClassificationLeavesOutOtherMarketsAndVerticals() throws Exception {
        SetupConfig.IS_MULTI_TENANT_ENABLED = true;
        APIUtils.setSchemaClassification(true);
        String body = http("GET", "/api/v1/notes", null, "Host", "t1.test").body;
        assertTrue(body, body.contains("\"text\":\"first tenant\""));
        // With classification on, the secret and extra fields are left out of the note.
        assertFalse(body, body.contains("secret"));
        assertFalse(body, body.contains("extra"));
    }

    @Test
    public void etcdTenantHasItsOwnDatabase() throws Exception {
        // etcd's v3 JSON gateway takes keys and values base64-encoded, which is why both go
        // through base64 below.
        HttpURLConnection put = (HttpURLConnection) new URL(SetupConfig.get("servquick.etcd", "") + "/v3/kv/put").openConnection();
        put.setRequestMethod("POST");
        put.setDoOutput(true);
        // replace changes every "/servquick" in the URL, so a URL ending in /servquick points at
        // the servquick_t3 database.
        String value = "{\"status\":1,\"dbURL\":\"" + SetupConfig.get("servquick.jdbcUrl", "").replace("/servquick", "/servquick_t3")
            + "\",\"dbUserName\":\"servquick\",\"dbPassword\":\"servquick\"}";
        try (OutputStream out = put.getOutputStream()) {
            out.write(("{\"key\":\"" + base64("/servquick/tenants/t3.test") + "\",\"value\":\"" + base64(value) + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());

        SetupConfig.IS_MULTI_TENANT_ENABLED = true;
        SetupConfig.MULTI_TENANT_TYPE = 1;
        assertTrue(http("GET", "/api/v1/notes", null, "Host", "t3.test").body.contains("\"text\":\"etcd tenant\""));
        // In etcd mode, t1.test exists only in the table, so it is not found.
        assertEquals(404, http("GET", "/api/v1/notes", null, "Host", "t1.test").status);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
