/*
 * Tests reads over HTTP on the fixture rows. It covers q search expressions, fields and order,
 * paging with a summary and Content-Range, error codes for bad names, single reads with child and
 * associated segments, grouped multi-list resources, macro expansion and routing across versions.
 * One test uses a DataAccessor directly.
 */
package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.core.APIResource;
import com.rennero.smart.api.db.DataAccessor;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/** J2 to J5 and J9: reads through the web app, on the tests' resources and rows. */
public class ReadTest extends WebAppTest {

    /**
     * Checks the status first and then checks that each fragment is a substring of the body, so
     * text outside the fragments can be in any order. The body is the failure message.
     */
    private static void assertAnswer(Answer answer, int status, String... parts) {
        assertEquals(answer.body, status, answer.status);
        for (String part : parts) {
            assertTrue(answer.body, answer.body.contains(part));
        }
    }

    @Test
    public void listSearchesWithAndOrFieldsAndOrder() throws Exception {
        // A comma joins conditions with AND, so the rows returned have a name containing "a" and
        // teamId 1.
        assertAnswer(http("GET", "/api/v1/people?q=name~~a,teamId==1&fields=id,name&order=id", null), 200,
            "{\"people\":[{\"id\":1,\"name\":\"Ada\"},{\"id\":2,\"name\":\"Alan\"}],\"count\":2");
        // A | joins conditions with OR.
        assertAnswer(http("GET", "/api/v1/people?q=name==Ada|name==Grace&fields=id", null), 200,
            "[{\"id\":1},{\"id\":3}]");
        // A trailing | with nothing after it still answers with only the first condition's match.
        assertAnswer(http("GET", "/api/v1/people?q=name==Ada|&fields=id", null), 200, "{\"people\":[{\"id\":1}],");
        // >> is greater than. http encodes the spaces as %20, and "desc" after the field name
        // reverses the order.
        assertAnswer(http("GET", "/api/v1/people?q=born>>1986-01-01 00:00:00&fields=name&order=name desc", null), 200,
            "[{\"name\":\"Grace\"},{\"name\":\"Alan\"}]");
    }

    @Test
    public void listPagesWithSummaryAndContentRange() throws Exception {
        Answer answer = http("GET", "/api/v1/people?page=2&limit=1&fields=id&order=id", null);
        assertAnswer(answer, 200, "[{\"id\":2}],\"count\":1,\"total_records\":3,\"current_page\":2,\"per_page\":1,\"total_pages\":3");
        assertEquals("2-2/3", answer.contentRange);
    }

    @Test
    public void badSearchFieldOrOrderAnswers400() throws Exception {
        // A field name that does not exist, or ~~ used on teamId, gives 4420. An unknown name in
        // fields or order gives 4401.
        assertAnswer(http("GET", "/api/v1/people?q=nope==1", null), 400, "\"code\":4420");
        assertAnswer(http("GET", "/api/v1/people?q=teamId~~1", null), 400, "\"code\":4420");
        assertAnswer(http("GET", "/api/v1/people?fields=id,nope", null), 400, "\"code\":4401");
        assertAnswer(http("GET", "/api/v1/people?order=nope desc", null), 400, "\"code\":4401");
    }

    @Test
    public void readOneWithChildSegmentsAndAssociatedResource() throws Exception {
        Answer answer = http("GET", "/api/v1/people/1", null);
        assertAnswer(answer, 200, "{\"person\":{\"id\":1,\"name\":\"Ada\",\"born\":\"1985-12-10T10:00:00",
            "\"phones\":[{\"id\":1,\"number\":\"555-1\"},{\"id\":2,\"number\":\"555-2\"}]",
            "\"address\":{\"id\":1,\"city\":\"London\"}", "\"team\":{\"id\":1,\"title\":\"Analysts\"}");
        // no address row: the HAS_ONE segment is left out
        assertAnswer(http("GET", "/api/v1/people/3", null), 200, "\"phones\":[],\"team\":{\"id\":2,");
        // A row that does not exist gives 200 with an error object of code 4410, not a 404.
        assertAnswer(http("GET", "/api/v1/people/99", null), 200, "{\"error\":{\"code\":4410");
    }

    @Test
    public void multiListGroupsRowsById() throws Exception {
        // The rows are grouped by id into one roster that holds both phones, so the count is 1.
        assertAnswer(http("GET", "/api/v1/rosters", null), 200,
            "\"phones\":[{\"number\":\"555-1\"},{\"number\":\"555-2\"}]", "\"count\":1");
        // irregulars of config.yml: the singular of rosters is rota
        assertAnswer(http("GET", "/api/v1/rosters/1", null), 200, "{\"rota\":{");
        // no attribute in a section: each row still gets its child rows; an order field may hold "desc"
        Answer answer = http("GET", "/api/v1/crews?order=description desc", null);
        assertAnswer(answer, 200, "\"people\":[{", "\"name\":\"Grace\"");
        // Sorting descending on description puts Compilers before Analysts.
        assertTrue(answer.body, answer.body.indexOf("Compilers") < answer.body.indexOf("Analysts"));
    }

    @Test
    public void oneAccessorAnswersEachFindWithItsOwnQuery() throws Exception {
        try (Connection connection = ConnectionUtil.getConnection()) {
            // The accessor is closed explicitly, because the try closes only the connection. Two
            // findAll calls on one accessor each return their own result.
            DataAccessor accessor = new DataAccessor(APIResource.getResource("v1", "people").getRootSegment(), connection, "READ");
            ResultSet first = accessor.findAll(new String[] {"id"}, null, "id", 1, 1);
            assertTrue(first.next());
            assertEquals(1, first.getInt("id"));
            ResultSet second = accessor.findAll(new String[] {"id"}, null, "id", 2, 1);
            assertTrue(second.next());
            assertEquals(2, second.getInt("id"));
            accessor.close();
        }
    }

    @Test
    public void querySegmentExpandsMacrosFromParameters() throws Exception {
        // The team parameter fills the query segment's macro, so only the member of team 2 comes
        // back.
        assertAnswer(http("GET", "/api/v1/members?team=2", null), 200, "{\"members\":[{\"id\":3,\"name\":\"Grace\"}],");
    }

    @Test
    public void routingAndVersions() throws Exception {
        // An unknown resource gives 404, and so does a POST to teams.
        assertEquals(404, http("GET", "/api/v1/nothing", null).status);
        assertEquals(404, http("POST", "/api/v1/teams", "{}").status);
        // A path without a version still answers, and v2 serves people and teams too.
        assertAnswer(http("GET", "/api/people/2?fields=name", null), 200, "{\"person\":{\"name\":\"Alan\"");
        assertAnswer(http("GET", "/api/v2/people/3?fields=name", null), 200, "{\"person\":{\"name\":\"Grace\"");
        assertAnswer(http("GET", "/api/v2/teams", null), 200, "\"title\":\"Compilers\"");
        // An Accept of text/xml gets 415.
        assertEquals(415, http("GET", "/api/v2/teams", null, "Accept", "text/xml").status);
        // ghosts answers 400 with code 4404, and badges answers 500 with code 4500.
        assertAnswer(http("GET", "/api/v1/ghosts", null), 400, "\"code\":4404");
        assertAnswer(http("GET", "/api/v1/badges", null), 500, "\"code\":4500");
    }
}
