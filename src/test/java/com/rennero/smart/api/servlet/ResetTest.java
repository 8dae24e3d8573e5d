/*
 * Checks that a GET on /reset from loopback reloads the API definitions from the current app dir,
 * and that a request from another address is refused. The first test serves a changed copy of the
 * app dir, then switches back and resets again so later tests see the original. The second calls
 * the servlet directly with fakes that record calls and give canned answers.
 */
package com.rennero.smart.api.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.Fakes;
import com.rennero.smart.api.WebAppTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** J12: a reset from loopback reloads the api dir and its routes; from elsewhere it is refused. */
public class ResetTest extends WebAppTest {

    @Test
    public void resetFromLoopbackServesTheChangedResource() throws Exception {
        String appDir = SetupConfig.appDir;
        File changed = new File("target/reset-app");
        // The copy goes under target so the test resources stay untouched.
        FileUtils.copyDirectory(new File(appDir), changed);
        File teams = new File(changed, "api/v2/resources/teams.yml");
        String yaml = new String(Files.readAllBytes(teams.toPath()), StandardCharsets.UTF_8);
        Files.write(teams.toPath(), yaml.replace("{name: title,", "{name: label,").getBytes(StandardCharsets.UTF_8));
        File routes = new File(changed, "api/v1/routes.yml");
        String routesYaml = new String(Files.readAllBytes(routes.toPath()), StandardCharsets.UTF_8);
        // Drops the members entry: its "- resource: members" line and every following line
        // indented two spaces.
        Files.write(routes.toPath(), routesYaml.replaceAll("- resource: members\n(  .*\n)+", "").getBytes(StandardCharsets.UTF_8));
        // The route still answers before the reset, so the later 404 comes from the reload.
        assertEquals(200, http("GET", "/api/v1/members?team=2", null).status);
        try {
            SetupConfig.appDir = changed.getAbsolutePath();
            assertEquals(200, http("GET", "/reset", null).status);
            assertTrue(http("GET", "/api/v2/teams", null).body.contains("\"label\":\"Analysts\""));
            // a route taken out of routes.yml is gone after the reset
            assertEquals(404, http("GET", "/api/v1/members?team=2", null).status);
        } finally {
            SetupConfig.appDir = appDir;
            // Switching back and resetting in finally keeps a failure from leaving the changed
            // definitions live.
            assertEquals(200, http("GET", "/reset", null).status);
        }
        assertTrue(http("GET", "/api/v2/teams", null).body.contains("\"title\":\"Analysts\""));
    }

    @Test
    public void resetFromElsewhereIsForbidden() {
        Fakes request = new Fakes();
        // The fake answers getRemoteAddr with an address outside loopback.
        request.answers.put("getRemoteAddr", "203.0.113.7");
        Fakes response = new Fakes();
        new ResetServlet().doGet(request.as(HttpServletRequest.class), response.as(HttpServletResponse.class));
        assertEquals(403, response.calls.get("setStatus")[0]);
        // The refusal happens before any session is touched.
        assertFalse(request.calls.containsKey("getSession"));
    }
}
