/*
 * Gives all test classes one shared Jetty server. startWebApp runs before each subclass but starts
 * the server only once per JVM, because baseUrl stays set. It points SetupConfig at the test app
 * dir and the real webapp dir, loads people.sql, and binds to loopback on a free port. runSql and
 * queryOne reach the database directly through ConnectionUtil, while http sends a single request
 * and returns its status, two headers and body as an Answer.
 */
package com.rennero.smart.api;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.BeforeClass;

/**
 * Starts the web app once, as web.xml joins it, in Jetty on loopback, on the tests' own api dir
 * (src/test/resources/app/api) and the MariaDB database of the settings.
 */
public abstract class WebAppTest {

    /**
     * This is null until the server has started, and it also serves as the started flag.
     */
    protected static String baseUrl;

    /** An HTTP answer: status, Content-Range and Content-Type headers and body. */
    protected static final class Answer {
        public int status;
        public String contentRange;
        public String contentType;
        public String body;
    }

    @BeforeClass
    public static void startWebApp() throws Exception {
        // Returns here for every subclass after the first.
        if (baseUrl != null) {
            return;
        }
        // Both dirs are set before people.sql runs and before the server starts.
        SetupConfig.appDir = new File("src/test/resources/app").getAbsolutePath();
        SetupConfig.webDir = new File("src/main/webapp").getAbsolutePath() + File.separator;
        runSql("people.sql");
        // Port 0 lets the OS pick a free port, which is read back once the server has started.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext("src/main/webapp", "/servquick");
        // Classes on the test class path win over those in WEB-INF/lib, so the app and the tests
        // share the same static SetupConfig and APIRoutes.
        context.setParentLoaderPriority(true);
        // Only these four configurations apply: WEB-INF, web.xml, env entries and JNDI plus.
        context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
            new EnvConfiguration(), new PlusConfiguration()});
        server.setHandler(context);
        server.start();
        // The first connector is the one the constructor made from the loopback address.
        baseUrl = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/servquick";
    }

    protected static void runSql(String resource) throws Exception {
        String sql = new String(Files.readAllBytes(new File("src/test/resources/" + resource).toPath()), StandardCharsets.UTF_8);
        try (Connection connection = ConnectionUtil.getConnection(); Statement statement = connection.createStatement()) {
            // Splits on a semicolon followed by a line break, with any spaces between. A semicolon
            // inside a line stays part of its statement, blank pieces are skipped, and a last
            // statement with no semicolon still runs.
            for (String command : sql.split(";\\s*\n")) {
                if (!command.trim().isEmpty()) {
                    statement.execute(command);
                }
            }
        }
    }

    protected static String queryOne(String sql) throws Exception {
        try (Connection connection = ConnectionUtil.getConnection(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            // Returns the first column of the first row as text, or null when there are no rows.
            // Any further rows are ignored.
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    protected static Answer http(String method, String path, String body, String... headers) throws Exception {
        // Only spaces are encoded. Characters such as | and > go through as they are.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path.replace(" ", "%20")).openConnection();
        connection.setRequestMethod(method);
        // Headers are read as name and value pairs. A trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // A body always goes as JSON, and writing it makes a GET into a POST.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        // Sends the request and waits for the status.
        answer.status = connection.getResponseCode();
        answer.contentRange = connection.getHeaderField("Content-Range");
        answer.contentType = connection.getContentType();
        // A status of 400 or more has its body read from the error stream, which can be null when
        // there is no body.
        InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Stops at the end of the stream, and also if a read returns 0.
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        // With no stream the body is the empty string, not null.
        answer.body = bytes.toString("UTF-8");
        return answer;
    }
}
