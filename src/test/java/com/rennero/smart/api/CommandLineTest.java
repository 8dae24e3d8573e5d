/*
 * Starts the bin scripts as child processes on YAML api trees written under target/cli, checking
 * their merged output and exit codes. It also calls APIMergeUtil.findAPIVersion and
 * APITokenGenerator directly. Each fixture tree is deleted and rewritten before use, and the
 * relative paths need the project root as the working directory.
 */
package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennero.smart.api.security.APITokenGenerator;
import com.rennero.smart.api.util.APIMergeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** J15 to J19: the command-line tools as their wrappers run them, and the token generator. */
public class CommandLineTest {

    /**
     * The one handler line of every written resource; the validate test replaces it to give a
     * resource a missing GET handler class and a POST handler without a POST route.
     */
    private static final String HANDLER = "readHandler: com.rennero.smart.api.handler.DefaultAPIRead\n";

    /**
     * Builds a resource file whose single segment is the root, with name and table taken from the
     * id; the attribute lines are appended under it and must carry six spaces of indent.
     */
    private static String resource(String id, String attributes) {
        return "id: " + id + "\nname: " + id + "\nstatus: Active\n" + HANDLER + "segments:\n  - id: 1\n    name: " + id
            + "\n    isRoot: true\n    tableName: " + id + "\n    attributes:\n" + attributes;
    }

    private static final String ATTRIBUTES = "      - {name: id, columnName: id, type: Number, isId: true}\n"
        + "      - {name: title, columnName: title, type: Text, dataLength: 20}\n";

    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each name gets a list route and an id route: routes("people") gives "- resource: people"
     * followed by "  get: [/people, /people/(\d+)]".
     */
    private static String routes(String... resources) {
        StringBuilder yaml = new StringBuilder();
        for (String name : resources) {
            yaml.append("- resource: ").append(name).append("\n  get: [/").append(name).append(", /").append(name).append("/(\\d+)]\n");
        }
        return yaml.toString();
    }

    /** A clean api dir: people and teams in v1, badges in v2. */
    private static File cleanApiDir() throws Exception {
        // Deleting first keeps files from an earlier run or test, such as nameless.yml, out of the
        // tree.
        File dir = new File("target/cli/clean/api");
        FileUtils.deleteQuietly(dir);
        write(dir, "v1/routes.yml", routes("people", "teams"));
        write(dir, "v1/resources/people.yml", resource("people", ATTRIBUTES));
        write(dir, "v1/resources/teams.yml", resource("teams", ATTRIBUTES));
        write(dir, "v2/routes.yml", routes("badges"));
        write(dir, "v2/resources/badges.yml", resource("badges", ATTRIBUTES));
        return dir;
    }

    private static final class Run {
        int exitCode;
        String output;
    }

    private static Run run(String... command) throws Exception {
        // Standard error is merged into the output, and the stream is read to its end before
        // waitFor, so a child that fills the pipe cannot stall.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Run run = new Run();
        run.output = new String(IOUtils.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
        run.exitCode = process.waitFor();
        return run;
    }

    @Test
    public void apiResourceListsResourcesAndReportsAnEmptyId() throws Exception {
        File dir = cleanApiDir();
        Run run = run("bin/apiresource.sh", dir.getPath());
        assertTrue(run.output, run.output.contains("API Resources :{v1={"));
        assertTrue(run.output, run.output.contains("people=") && run.output.contains("teams=") && run.output.contains("v2={badges="));

        // The tool must name the file whose resource has an empty id.
        write(dir, "v1/resources/nameless.yml", resource("", ATTRIBUTES));
        assertTrue(run("bin/apiresource.sh", dir.getPath()).output.contains("Resource id is null or empty : nameless.yml"));
    }

    @Test
    public void apiRoutesListsRoutesOfEachVersion() throws Exception {
        Run run = run("bin/apiroutes.sh", cleanApiDir().getPath());
        assertTrue(run.output, run.output.contains("/v1/people/(\\d+)"));
        assertTrue(run.output, run.output.contains("/v2/badges"));
        // teams is written only under v1, yet the test expects the tool to list its route under v2
        // as well.
        assertTrue(run.output, run.output.contains("/v2/teams"));
    }

    @Test
    public void aMissingVersionIsPassedOver() throws Exception {
        File dir = cleanApiDir();
        // Moving v2 to v3 leaves no v2 after v1; the v3 badges file is then rewritten with an
        // association to people.
        FileUtils.moveDirectory(new File(dir, "v2"), new File(dir, "v3"));
        write(dir, "v3/resources/badges.yml", resource("badges", ATTRIBUTES + "    associations:\n"
            + "      - {name: people, associatedWith: RESOURCE, type: HAS_ONE, foreignKeys: [{fk: id, refKey: id}]}\n"));
        Run run = run("bin/apiresource.sh", dir.getPath());
        assertTrue(run.output, run.output.contains("v3={badges="));
        run = run("bin/apiroutes.sh", dir.getPath());
        assertTrue(run.output, run.output.contains("/v3/badges"));
    }

    @Test
    public void apiValidateListsEachErrorAndExits1() throws Exception {
        File dir = cleanApiDir();
        Run run = run("bin/apivalidate.sh", dir.getPath());
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("No errors found"));

        // The broken teams file pairs with the listed errors: a Money id without isId, a List
        // attribute without listId, a Text attribute without dataLength and with a null allowNull,
        // and handlers naming a class that does not exist and a POST handler with no POST route.
        write(dir, "v1/resources/teams.yml", resource("teams",
            "      - {name: id, columnName: id, type: Money}\n"
            + "      - {name: kind, columnName: kind, type: List, listValues: [A], listIdDataType: Number}\n"
            + "      - {name: note, columnName: note, type: Text, allowNull: null}\n")
            .replace(HANDLER, "readHandler: com.example.NoSuchHandler\ncreateHandler: com.rennero.smart.api.handler.DefaultAPISave\n"));
        run = run("bin/apivalidate.sh", dir.getPath());
        assertEquals(run.output, 1, run.exitCode);
        for (String error : new String[] {"type is not valid", "listId is null", "Attribute with 'isId: true' required",
            "GET Handler: com.example.NoSuchHandler", "POST route not available", "dataLength is mandatory",
            "Allow Null is null or empty"}) {
            assertTrue(error, run.output.contains("Error: " + error));
        }
    }

    @Test
    public void moduleMergeJoinsLayersIntoTheDestination() throws Exception {
        File root = new File("target/cli/merge");
        FileUtils.deleteQuietly(root);
        // Both layers name shop as their destination, so their api trees are merged into api/shop.
        write(root, "web/WEB-INF/module_api_config.xml",
            "<modules><layer path=\"one\" destination=\"shop\"/><layer path=\"two\" destination=\"shop\"/></modules>");
        write(root, "one/api/v1/routes.yml", routes("people"));
        write(root, "one/api/v1/resources/people.yml", resource("people", ATTRIBUTES));
        // Layer two adds a post route for people, which layer one already routes, plus a teams
        // resource of its own.
        write(root, "two/api/v1/routes.yml", "- resource: people\n  post: [/people]\n" + routes("teams"));
        write(root, "two/api/v1/resources/teams.yml", resource("teams", ATTRIBUTES));
        run("bin/run-main.sh", "com.rennero.smart.api.util.APIMergeUtil", "-root_dir", root.getPath());

        String merged = new String(Files.readAllBytes(new File(root, "api/shop/v1/routes.yml").toPath()), StandardCharsets.UTF_8);
        // The merged file must hold one people entry whose get route from layer one is followed by
        // the post route from layer two, then the teams entry.
        assertTrue(merged, merged.matches("(?s)- resource: people\n  get: .*\n  post: \\[/people\\]\n- resource: teams\n.*"));
        assertTrue(new File(root, "api/shop/v1/resources/people.yml").exists());
        assertTrue(new File(root, "api/shop/v1/resources/teams.yml").exists());

        // With a layer's routes.yml gone, the merge tool must report it in its output; the exit
        // code is not checked.
        new File(root, "two/api/v1/routes.yml").delete();
        Run run = run("bin/run-main.sh", "com.rennero.smart.api.util.APIMergeUtil", "-root_dir", root.getPath());
        assertTrue(run.output, run.output.contains("doesn't contain routes.yml"));
        // a version directory is found with either separator
        assertEquals(2, APIMergeUtil.findAPIVersion("C:\\shop\\api\\v2"));
    }

    @Test
    public void tokenIsABlowfishEncryptedGuid() throws Exception {
        String login = "someone@example.com";
        String token = APITokenGenerator.generateToken(login);
        // The test expects two tokens for the same login to differ.
        assertNotEquals(token, APITokenGenerator.generateToken(login));
        assertTrue(token, token.matches("[0-9a-f]+"));
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        // Decrypts with Blowfish in ECB mode with PKCS5 padding, keyed by the first 16 characters
        // of the login, so the login must be at least 16 characters long; the hex token is turned
        // into bytes two characters at a time.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(login.substring(0, 16).getBytes(StandardCharsets.UTF_8), "Blowfish"));
        byte[] encrypted = new byte[token.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
        }
        String guid = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        // The decrypted text must be a lowercase version-4 UUID, and an empty login must give no
        // token at all.
        assertTrue(guid, guid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNull(APITokenGenerator.generateToken(""));
    }
}
