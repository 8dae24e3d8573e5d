package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the web app starts in Jetty, loads the api dir and answers a list read from MariaDB. */
public class StartTest extends WebAppTest {

    @Test
    public void listsRowsOfATestResource() throws Exception {
        Answer answer = http("GET", "/api/v1/people?order=id", null);
        assertEquals(200, answer.status);
        // enableUTF8Encoding of the tests' config.yml
        assertEquals("application/json;charset=utf-8", answer.contentType.toLowerCase());
        assertTrue(answer.body, answer.body.startsWith("{\"people\":[{\"id\":1,\"name\":\"Ada\""));
        assertTrue(answer.body, answer.body.contains("\"total_records\":3"));
    }
}
