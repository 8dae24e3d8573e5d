/*
 * Runs the web app on PostgreSQL for this class only. Before the tests it saves the MariaDB URL
 * and data source, points servquick.jdbcUrl at the pgJdbcUrl property, installs a new
 * DefaultDataSource and loads the PostgreSQL fixtures. After them it puts both back, so classes
 * that run later in the same JVM see MariaDB again. The tests check paging, a read with child
 * rows, and an order's create, update and delete, both over HTTP and by SQL.
 */
package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennero.smart.api.db.ConnectionFactory;
import com.rennero.smart.api.db.DataSourceProvider;
import com.rennero.smart.api.db.DefaultDataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J20: list, read one, create, update and delete with the web app on PostgreSQL. */
public class PostgresTest extends WebAppTest {

    /**
     * The header name and value come in the order that http's varargs pairs expect.
     */
    private static final String[] TOKEN = {"X-Auth-Token", "tester-token"};
    private static String mariaDbUrl;
    private static DataSourceProvider mariaDbSource;

    @BeforeClass
    public static void onPostgres() throws Exception {
        mariaDbUrl = System.getProperty("servquick.jdbcUrl");
        mariaDbSource = ConnectionFactory.getDataSource();
        // The URL is switched before the new DefaultDataSource is created and before the fixture
        // scripts run.
        System.setProperty("servquick.jdbcUrl", System.getProperty("servquick.pgJdbcUrl"));
        ConnectionFactory.setDataSource(new DefaultDataSource());
        runSql("pg/people.sql");
        runSql("pg/orders.sql");
    }

    @AfterClass
    public static void backOnMariaDb() {
        System.setProperty("servquick.jdbcUrl", mariaDbUrl);
        ConnectionFactory.setDataSource(mariaDbSource);
    }

    @Test
    public void listAndReadOne() throws Exception {
        // The filter name~~a is applied with page 2 and a limit of 1 in id order, which gives the
        // second of the three matches. total_pages is 3/1 = 3, and Content-Range 2-2/3 means rows
        // 2 to 2 of 3.
        Answer answer = http("GET", "/api/v1/people?q=name~~a&page=2&limit=1&fields=id,name&order=id", null);
        assertEquals("{\"people\":[{\"id\":2,\"name\":\"Alan\"}],\"count\":1,\"total_records\":3,\"current_page\":2,\"per_page\":1,\"total_pages\":3}", answer.body);
        assertEquals("2-2/3", answer.contentRange);
        assertTrue(http("GET", "/api/v1/people/1", null).body.contains("\"phones\":[{\"id\":1,\"number\":\"555-1\"},{\"id\":2,\"number\":\"555-2\"}]"));
    }

    @Test
    public void createUpdateAndDelete() throws Exception {
        // The token's user fills created_by. The new order's id, 101, is the one the SQL checks
        // below rely on.
        Answer answer = http("POST", "/api/v1/orders", "{\"order\":{\"code\":\"A1\",\"due\":\"2026-03-01 12:00:00\",\"lines\":[{\"item\":\"nut\",\"qty\":2}]}}", TOKEN);
        assertEquals(answer.body, 201, answer.status);
        // || is PostgreSQL string concatenation, so code, creator and due date come back as one
        // value.
        assertEquals("A1|tester|2026-03-01 12:00:00", queryOne("SELECT code || '|' || created_by || '|' || due FROM orders WHERE id = 101"));
        assertEquals("nut", queryOne("SELECT item FROM order_lines WHERE order_id = 101"));

        answer = http("PUT", "/api/v1/orders/101", "{\"order\":{\"id\":101,\"code\":\"A2\",\"lines\":[{\"item\":\"bolt\",\"qty\":1}]}}", TOKEN);
        assertEquals(answer.body, 200, answer.status);
        // The update sets updated_at, and that is how the query finds the row.
        assertEquals("A2", queryOne("SELECT code FROM orders WHERE updated_at IS NOT NULL"));
        assertEquals("2", queryOne("SELECT COUNT(*) FROM order_lines"));

        assertEquals(200, http("DELETE", "/api/v1/orders/101", null, TOKEN).status);
        // No orders row is left, so queryOne returns null.
        assertNull(queryOne("SELECT code FROM orders"));
    }
}
