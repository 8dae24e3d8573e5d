/*
 * Drives the orders resource of the running web app with HTTP writes as user tester, then checks
 * the database with SQL. orders.sql is rerun before every test, so the ids, counts and audit rows
 * each test asserts start from the same state. Requests go through send, which puts the token
 * header first, and createdId, which requires a 201 answer and pulls the new id out of the body.
 * One test calls the key generator directly, and one swaps in a UTC-enabled configuration and then
 * restores it.
 */
package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.db.DefaultKeyGenerator;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.util.APIDefaults;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/** J6 to J8: creates, updates and deletes through the web app, as user tester (role clerk). */
public class WriteTest extends WebAppTest {

    /**
     * Header name and value that send places ahead of any caller headers.
     */
    private static final String[] TOKEN = {"X-Auth-Token", "tester-token"};

    @Before
    public void freshOrders() throws Exception {
        // The asserts that the first new order gets id 101 and that an emptied table counts 0 rely
        // on this reload.
        runSql("orders.sql");
    }

    private static Answer send(String method, String path, String body, String... headers) throws Exception {
        // Headers travel as a flat name, value, name, value array, so the token fills slots 0 and
        // 1 and the caller's pairs follow; one override header makes 4 entries.
        String[] all = new String[headers.length + 2];
        System.arraycopy(TOKEN, 0, all, 0, 2);
        System.arraycopy(headers, 0, all, 2, headers.length);
        return http(method, path, body, all);
    }

    private static String createdId(Answer answer) {
        assertEquals(answer.body, 201, answer.status);
        // Takes the first id given as a quoted run of digits, e.g. 101 from {"id":"101"}; an
        // unquoted numeric id would not match.
        Matcher matcher = Pattern.compile("\"id\":\"(\\d+)\"").matcher(answer.body);
        assertTrue(answer.body, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void createWithChildRowsDefaultsKeysAuditAndSyncTimestamp() throws Exception {
        String id = createdId(send("POST", "/api/v1/orders",
            "{\"order\":{\"code\":\"A1\",\"due\":\"2026-03-01 12:00:00\",\"lines\":[{\"item\":\"nut\",\"qty\":2},{\"item\":\"bolt\",\"qty\":3}]}}"));
        assertEquals("101", id);
        // No status was sent, so 1 is the stored default; created_by is the token's user.
        assertEquals("1|tester|2026-03-01 12:00:00", queryOne("SELECT CONCAT(status, '|', created_by, '|', due) FROM orders WHERE id = 101"));
        // Only the shape is checked, fourteen digits, since the value follows the clock.
        assertTrue(queryOne("SELECT sync_ts FROM orders").matches("\\d{14}"));
        assertEquals("nut:2,bolt:3", queryOne("SELECT GROUP_CONCAT(item, ':', qty ORDER BY id) FROM order_lines WHERE order_id = 101"));
        assertEquals("POST|tester", queryOne("SELECT CONCAT(SAAL_OPER, '|', SAAL_USER) FROM smart_api_audit_log ORDER BY SAAL_ID DESC LIMIT 1"));
        assertTrue(queryOne("SELECT SYNC_TS FROM smart_api_resources WHERE resource_name = 'orders'").matches("\\d{14}"));
    }

    @Test
    public void decimalsReadBackFormattedWhateverTheServerLocale() throws Exception {
        createdId(send("POST", "/api/v1/orders", "{\"order\":{\"code\":\"D1\",\"total\":12.54}}"));
        Locale locale = Locale.getDefault();
        // Under this locale the decimal separator is a comma, which exposes locale-bound
        // formatting; finally restores the default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            Answer answer = send("GET", "/api/v1/orders/101", null);
            assertEquals(answer.body, 200, answer.status);
            // 12.54 posted reads back as 12.5, with a dot, and the trailing comma rules out
            // further digits.
            assertTrue(answer.body, answer.body.contains("\"total\":12.5,"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void keysOfAttributesComeFromTheirOwnGeneratorTables() throws Exception {
        Yaml yaml = new Yaml(new Constructor(Attribute.class));
        Attribute order = yaml.load("{name: order, autoKeyGenerator: {name: seq, table: api_keys, keyField: next_value,"
            + " params: [{type: FIXED, key: key_name, value: orders}]}}");
        Attribute line = yaml.load("{name: line, autoKeyGenerator: {name: seq, table: line_keys, keyField: last_id,"
            + " params: [{type: FIXED, key: kind, value: lines}]}}");
        try (Connection connection = ConnectionUtil.getConnection()) {
            // One key per attribute: order gets 101 from api_keys and line gets 501 from
            // line_keys, so each read went to its own table.
            Map<String, Long> keys = new DefaultKeyGenerator().generateKeys(connection, new Attribute[] {order, line},
                new HashMap<String, Object>(), 1);
            assertEquals(Long.valueOf(101), keys.get("order"));
            assertEquals(Long.valueOf(501), keys.get("line"));
        }
    }

    @Test
    public void bulkCreateAndRollbackOfAFailingEntry() throws Exception {
        Answer answer = send("POST", "/api/v1/orders", "{\"orders\":[{\"code\":\"B1\"},{\"code\":\"B2\",\"status\":\"Closed\"}]}");
        assertEquals(201, answer.status);
        assertTrue(answer.body, answer.body.contains("\"ids\":[{\"id\":\"101\"},{\"id\":\"102\"}]"));
        // The status name Closed is stored as 2.
        assertEquals("2", queryOne("SELECT status FROM orders WHERE code = 'B2'"));

        // B1 already exists, so the second entry fails; C1 was valid, but the count stays 2, so
        // the whole batch is rolled back.
        answer = send("POST", "/api/v1/orders", "{\"orders\":[{\"code\":\"C1\"},{\"code\":\"B1\"}]}");
        assertEquals(400, answer.status);
        assertTrue(answer.body, answer.body.contains("\"code\":4428"));
        assertEquals("2", queryOne("SELECT COUNT(*) FROM orders"));
    }

    @Test
    public void invalidDataAnswers400() throws Exception {
        // Each case pairs a body with the error code the answer must hold; a body without code and
        // an unknown status share one code, and the last body is cut off mid JSON.
        String[][] cases = {
            {"{\"order\":{\"due\":\"2026-03-01 12:00:00\"}}", "4415"},
            {"{\"order\":{\"code\":\"MUCH-TOO-LONG\"}}", "4421"},
            {"{\"order\":{\"code\":\"C1\",\"due\":\"yesterday\"}}", "4418"},
            {"{\"order\":{\"code\":\"C2\",\"status\":\"Lost\"}}", "4415"},
            {"{\"order\":{\"id\":5,\"code\":\"C3\"}}", "4422"},
            {"{\"order\":[]}", "4426"},
            {"{\"order\":", "4413"},
        };
        for (String[] testCase : cases) {
            Answer answer = send("POST", "/api/v1/orders", testCase[0]);
            assertEquals(answer.body, 400, answer.status);
            assertTrue(answer.body, answer.body.contains("\"code\":" + testCase[1]));
        }
        assertEquals("0", queryOne("SELECT COUNT(*) FROM orders"));
    }

    @Test
    public void updateWithChildRowsBulkAndIdCheck() throws Exception {
        String id = createdId(send("POST", "/api/v1/orders", "{\"order\":{\"code\":\"A1\",\"lines\":[{\"item\":\"nut\",\"qty\":2}]}}"));
        String lineId = queryOne("SELECT id FROM order_lines");
        // The first line carries its id and is updated; the second has none and is added.
        Answer answer = send("PUT", "/api/v1/orders/" + id, "{\"order\":{\"id\":" + id + ",\"code\":\"A2\",\"lines\":[{\"id\":"
            + lineId + ",\"item\":\"nut\",\"qty\":5},{\"item\":\"washer\",\"qty\":9}]}}");
        assertEquals(answer.body, 200, answer.status);
        assertEquals("A2", queryOne("SELECT code FROM orders WHERE updated_at IS NOT NULL"));
        assertEquals("nut:5,washer:9", queryOne("SELECT GROUP_CONCAT(item, ':', qty ORDER BY id) FROM order_lines"));

        // The body's id 999 differs from the path's id, which is refused with code 4405.
        answer = send("PUT", "/api/v1/orders/" + id, "{\"order\":{\"id\":999,\"code\":\"A3\"}}");
        assertEquals(400, answer.status);
        assertTrue(answer.body, answer.body.contains("\"code\":4405"));

        createdId(send("POST", "/api/v1/orders", "{\"order\":{\"code\":\"B1\"}}"));
        // Bulk update goes to the collection path and matches each entry by its own id, relying on
        // the creates having given 101 and 102.
        answer = send("PUT", "/api/v1/orders", "{\"orders\":[{\"id\":101,\"code\":\"X1\"},{\"id\":102,\"code\":\"X2\"}]}");
        assertEquals(answer.body, 200, answer.status);
        assertEquals("X1,X2", queryOne("SELECT GROUP_CONCAT(code ORDER BY id) FROM orders"));
    }

    @Test
    public void bulkUpdateEntriesKeepTheirOwnFields() throws Exception {
        assertEquals(201, send("POST", "/api/v1/orders", "{\"orders\":[{\"code\":\"A1\"},{\"code\":\"B1\"}]}").status);
        Answer answer = send("PUT", "/api/v1/orders", "{\"orders\":[{\"id\":101,\"code\":\"X1\"},{\"id\":102,\"status\":\"Closed\"}]}");
        assertEquals(answer.body, 200, answer.status);
        // Entry 101 sent no status and keeps 1; entry 102 sent no code and keeps B1, so one
        // entry's fields do not leak into another.
        assertEquals("X1:1,B1:2", queryOne("SELECT GROUP_CONCAT(code, ':', status ORDER BY id) FROM orders"));
    }

    @Test
    public void deleteRemovesTheRecordAndAnUnknownIdFails() throws Exception {
        String id = createdId(send("POST", "/api/v1/orders", "{\"order\":{\"code\":\"A1\"}}"));
        Answer answer = send("DELETE", "/api/v1/orders/" + id, null);
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.contains("\"id\":\"" + id + "\""));
        assertEquals("0", queryOne("SELECT COUNT(*) FROM orders"));
        assertEquals("DELETE|" + id, queryOne("SELECT CONCAT(SAAL_OPER, '|', SAAL_TRAN_KEY) FROM smart_api_audit_log ORDER BY SAAL_ID DESC LIMIT 1"));
        // Deleting an id that is already gone answers 500, not 404.
        assertEquals(500, send("DELETE", "/api/v1/orders/" + id, null).status);
    }

    @Test
    public void methodOverrideTurnsPostIntoPutOrDelete() throws Exception {
        String id = createdId(send("POST", "/api/v1/orders", "{\"order\":{\"code\":\"A1\"}}"));
        // The request goes out as POST; the override header makes the server treat it as PUT.
        assertEquals(200, send("POST", "/api/v1/orders/" + id, "{\"order\":{\"id\":" + id + ",\"code\":\"A2\"}}",
            "X-HTTP-Method-Override", "PUT").status);
        assertEquals("A2", queryOne("SELECT code FROM orders"));
        assertEquals(200, send("POST", "/api/v1/orders/" + id, "", "X-HTTP-Method-Override", "DELETE").status);
        // queryOne gives null once no row is left, which confirms the delete.
        assertNull(queryOne("SELECT code FROM orders"));
    }

    @Test
    public void utcEnabledStoresPostedDatesInUtc() throws Exception {
        File apiDir = new File("src/test/resources/app/api");
        File utcDir = new File("target/utc-api");
        utcDir.mkdirs();
        String config = new String(Files.readAllBytes(new File(apiDir, "config.yml").toPath()), StandardCharsets.UTF_8);
        // The changed copy goes under target, so the test resources stay as they are.
        Files.write(new File(utcDir, "config.yml").toPath(), config.replace("utcEnabled: false", "utcEnabled: true").getBytes(StandardCharsets.UTF_8));
        APIDefaults.configureSmartAPI(utcDir.getPath());
        try {
            createdId(send("POST", "/api/v1/orders", "{\"order\":{\"code\":\"U1\",\"due\":\"2026-03-01T12:00:00+02:00\"}}"));
        } finally {
            // Restored before the assertion, so a failure cannot leave other tests running with
            // UTC handling on.
            APIDefaults.configureSmartAPI(apiDir.getPath());
        }
        // 12:00 at offset +02:00 is stored as 10:00 UTC.
        assertEquals("2026-03-01 10:00:00", queryOne("SELECT due FROM orders"));
    }
}
