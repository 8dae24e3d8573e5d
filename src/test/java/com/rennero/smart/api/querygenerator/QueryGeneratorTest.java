/*
 * Builds select, insert, update and delete SQL for the people resource with the Oracle and SQL
 * Server generators and expects identical text from both. The resource is loaded once from the
 * test api dir. assertQueries holds the shared expectations, and each test adds one check of a
 * timestamp function.
 */
package com.rennero.smart.api.querygenerator;

import static org.junit.Assert.assertEquals;

import com.rennero.smart.api.core.APIResource;
import com.rennero.smart.api.core.APISearchHelper;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** J21: the SQL of the Oracle and SQL Server generators, followed on the tests' people resource. */
public class QueryGeneratorTest {

    private static Resource people;

    @BeforeClass
    public static void loadResources() throws Exception {
        APIResource.initializeAllAPIResources("src/test/resources/app/api");
        people = APIResource.getResource("v1", "people");
    }

    private static void assertQueries(QueryGenerator generator) throws Exception {
        Segment root = people.getRootSegment();
        Segment phones = people.getSegment("phones");
        // The first search has no connector and joins with AND; the two marked OR are grouped in
        // parentheses.
        List<Search> searches = Arrays.asList(APISearchHelper.getSearchCriteria("name~~a", people, false),
            APISearchHelper.getSearchCriteria("teamId==1", people, false, "OR"), APISearchHelper.getSearchCriteria("teamId==2", people, false, "OR"));
        // Page 2 of size 10 keeps row numbers 11 to 20, hence RN > 10 and RN < 21.
        assertEquals("SELECT  *  FROM  (SELECT  ROW_NUMBER()  OVER  ( ORDER BY people.name desc)  AS  RN , people.id AS id,"
            + " people.name AS name FROM people WHERE people.name like :name_sN AND  (people.team_id=:teamId_sN OR people.team_id=:teamId_sN) )"
            + "  QR  WHERE  RN  > 10 AND  RN  < 21 ORDER BY  RN ",
            generator.getSelectQuery(root, new String[] {"id", "name"}, searches, "name desc", 2, 10).replaceAll("_s\\d+", "_sN"));
        assertEquals(" INSERT INTO phones (number, person_id)  VALUES  (:number, :person_id) ",
            generator.getInsertQuery(phones, phones.getAttributesByName(new String[] {"number"}, true), root.getAssociation("phones")));
        assertEquals(" UPDATE people SET name=:name, born=:born WHERE id=:id",
            generator.getUpdateQuery(root, root.getAttributesByName(new String[] {"id", "name", "born"}, false)));
        assertEquals(" DELETE  FROM people WHERE id=:id", generator.getDeleteQuery(root, null));
    }

    @Test
    public void oracleQueries() throws Exception {
        assertQueries(QueryGeneratorFactory.getQueryGenerator(QueryGeneratorFactory.DatabaseType.ORACLE));
        assertEquals("SYSDATE", new OracleQueryGenerator().getCurrentTimestamp());
    }

    @Test
    public void sqlServerQueries() throws Exception {
        assertQueries(QueryGeneratorFactory.getQueryGenerator(QueryGeneratorFactory.DatabaseType.MSSQL));
        assertEquals("getutcdate()", new SQLServerQueryGenerator().getUTCCurrentTimestamp());
    }
}
