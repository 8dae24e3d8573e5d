/*
 * Checks how APISearchHelper turns q expressions into column, operator and value for the people
 * and orders resources, loaded once from the test api dir, and that invalid expressions give null.
 */
package com.rennero.smart.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;

import org.junit.BeforeClass;
import org.junit.Test;

/** The search operators of q and the searches they reject. */
public class APISearchHelperTest {

    private static Resource people;
    private static Resource orders;

    @BeforeClass
    public static void loadResources() throws Exception {
        APIResource.initializeAllAPIResources("src/test/resources/app/api");
        people = APIResource.getResource("v1", "people");
        orders = APIResource.getResource("v1", "orders");
    }

    /**
     * Joins column, operator and value into one string, or gives null when the expression is
     * rejected.
     */
    private static String sql(Resource resource, String q) {
        Search search = APISearchHelper.getSearchCriteria(q, resource, false);
        return search == null ? null : search.getColumnName() + search.getOperator() + search.getValue();
    }

    @Test
    public void operatorsMapToSql() {
        // Doubled symbols stand for =, > and <, and attribute names map to columns, e.g. teamId to
        // team_id.
        assertEquals("team_id=1", sql(people, "teamId==1"));
        assertEquals("team_id>1", sql(people, "teamId>>1"));
        assertEquals("team_id>=1", sql(people, "teamId>=1"));
        assertEquals("team_id<1", sql(people, "teamId<<1"));
        assertEquals("team_id<=1", sql(people, "teamId<=1"));
        assertEquals("team_id<>1", sql(people, "teamId<>1"));
        // ~~ matches anywhere in the value and ~= matches a prefix.
        assertEquals("name like %da%", sql(people, "name~~da"));
        assertEquals("name like Ad%", sql(people, "name~=Ad"));
        // A status name is searched by its stored code, here 2.
        assertEquals("status=2", sql(orders, "status==Closed"));
    }

    @Test
    public void badSearchesAreRejected() {
        // Rejected in turn: text for a number, like on a number, an unreadable date, an unknown
        // attribute, a single = and an unknown status name.
        assertNull(sql(people, "teamId==one"));
        assertNull(sql(people, "teamId~~1"));
        assertNull(sql(people, "born==yesterday"));
        assertNull(sql(people, "nobody==1"));
        assertNull(sql(people, "name=Ada"));
        assertNull(sql(orders, "status==Lost"));
        // createdBy does not allow search
        assertNull(sql(orders, "createdBy==tester"));
    }
}
