/*
 * Loads the orders and security fixtures, then checks access at three levels. Token checks and the
 * permissions table are tested over HTTP. Session login is tested with Fakes proxies standing in
 * for the request and session. The route switches and roles that APIRoutes reads from routes.yml
 * are tested by direct calls.
 */
package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennero.smart.api.core.APIRoutes;
import com.rennero.smart.api.security.SmartAPISecurity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/** J10: tokens, sessions, the permissions table and the roles and switches of routes.yml. */
public class SecurityTest extends WebAppTest {

    @BeforeClass
    public static void users() throws Exception {
        runSql("orders.sql");
        runSql("security.sql");
    }

    @Test
    public void tokensAndPermissionsOverHttp() throws Exception {
        // A request with no token, or with an unknown token, gets 401.
        assertEquals(401, http("GET", "/api/v1/orders", null).status);
        assertEquals(401, http("GET", "/api/v1/orders", null, "X-Auth-Token", "no-such-token").status);
        // viewer: a permissions row allows GET, not POST
        assertEquals(200, http("GET", "/api/v1/orders", null, "X-Auth-Token", "viewer-token").status);
        // The viewer's permission row covers GET only, so a POST gets 403.
        assertEquals(403, http("POST", "/api/v1/orders", "{\"order\":{\"code\":\"V1\"}}", "X-Auth-Token", "viewer-token").status);
        // tester: no permissions row, role clerk allowed by routes.yml
        assertEquals(200, http("GET", "/api/v1/orders", null, "X-Auth-Token", "tester-token").status);
    }

    @Test
    public void sessionLoginIdAuthenticatesWithoutToken() throws Exception {
        // The session proxy answers "tester" to getAttribute for any attribute name, and the
        // request proxy hands out that session from getSession.
        Fakes session = new Fakes();
        session.answers.put("getAttribute", "tester");
        Fakes request = new Fakes();
        request.answers.put("getSession", session.as(HttpSession.class));
        assertTrue(new SmartAPISecurity().isAuthenticatedUser(request.as(HttpServletRequest.class)));
        // calls keeps only the last arguments for each method name, so [1] is the value given to
        // the most recent setAttribute.
        assertEquals("tester", request.calls.get("setAttribute")[1]);

        // A bare Fakes session returns null from getAttribute, so there is no login id and
        // authentication fails.
        request.answers.put("getSession", new Fakes().as(HttpSession.class));
        assertFalse(new SmartAPISecurity().isAuthenticatedUser(request.as(HttpServletRequest.class)));
    }

    @Test
    public void routeSwitchesAndRoles() {
        assertFalse(APIRoutes.isAuthenticationRequired("people", "GET"));
        assertTrue(APIRoutes.isAuthenticationRequired("people", "POST"));
        // no authentication switches: authorization decides
        assertTrue(APIRoutes.isAuthenticationRequired("orders", "GET"));
        assertFalse(APIRoutes.isAuthorizationRequired("notes", "GET"));
        assertTrue(APIRoutes.isAuthorizationRequired("unlisted", "GET"));
        // "Clerk" is permitted where the route lists clerk, so the role match ignores case. An
        // empty role is never permitted.
        assertTrue(APIRoutes.isRolePermitted("Clerk", "orders", "DELETE"));
        assertFalse(APIRoutes.isRolePermitted("viewer", "orders", "GET"));
        assertFalse(APIRoutes.isRolePermitted("", "orders", "GET"));
    }
}
