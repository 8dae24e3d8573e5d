/*
 * Checks the image upload endpoint from end to end. upload wraps a blank image in a multipart
 * POST, expects 201 and takes the stored URL out of the JSON answer, and fetch reads the image
 * back over HTTP. Name order runs the web-dir test before b, which initializes FileUploadFactory
 * with the S3 config and so changes where the uploads that follow go. c runs the upload tool in a
 * JVM of its own, and s3() opens a client that checks which keys exist on the emulator.
 */
package com.rennero.smart.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.file.AmazonS3FileUpload;
import com.rennero.smart.api.file.FileUploadFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J13 and J14: image upload to the web dir, then to the S3 emulator; the S3 upload tool. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImageUploadTest extends WebAppTest {

    /**
     * The whole body must match, spaces included. Group 1 is the URL, which in web-dir mode has no
     * scheme and starts with //.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("\\{ \"image\" : \\{\"url\" :\"([^\"]+)\"\\}\\}");

    private static String upload(int width, int height, String name) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The ImageIO format name is the text after the last dot, so "my.photo.png" gives "png". A
        // name with no dot gives the whole name, since lastIndexOf returns -1 and substring starts
        // at 0.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.lastIndexOf('.') + 1), image);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/imageupload").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The boundary XYZ must match the --XYZ delimiters written below, and the last delimiter
        // ends with an extra "--".
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZ");
        try (OutputStream out = connection.getOutputStream()) {
            // The first part, flowFilename, carries the name that the stored file's name is built
            // from: photo.png comes back as photo- plus five word characters plus .png. The file
            // part's own filename is not the one that appears in the URL.
            out.write(("--XYZ\r\nContent-Disposition: form-data; name=\"flowFilename\"\r\n\r\n" + name + "\r\n--XYZ\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(image.toByteArray());
            out.write("\r\n--XYZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. A status other than 201 fails here, before
        // getInputStream could throw on an error status.
        assertEquals(201, connection.getResponseCode());
        String body = new String(org.apache.commons.io.IOUtils.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8);
        Matcher matcher = URL_PATTERN.matcher(body);
        assertTrue(body, matcher.matches());
        return matcher.group(1);
    }

    private static BufferedImage fetch(String url) throws Exception {
        // Prefixing "http:" turns the scheme-less //host:port/... URL of web-dir mode into an
        // absolute one that ImageIO can open.
        return ImageIO.read(new URL("http:" + url));
    }

    @Test
    public void a_uploadsToTheWebDirShrinkingToFit() throws Exception {
        // 600x400 is stored at 220 wide, so the height scales to 400*220/600 = 146.67, which the
        // stored image rounds to 147.
        String url = upload(600, 400, "photo.png");
        assertTrue(url, url.matches("//127\\.0\\.0\\.1:\\d+/servquick/udata/images/photo-\\w{5}\\.png"));
        BufferedImage stored = fetch(url);
        assertEquals(220, stored.getWidth());
        assertEquals(147, stored.getHeight());

        // 100x50 is already within the limit, so its size is kept.
        stored = fetch(upload(100, 50, "small.jpg"));
        assertEquals(100, stored.getWidth());
        assertEquals(50, stored.getHeight());
        // the format is named by the last dot of the file name
        assertEquals(100, fetch(upload(100, 50, "my.photo.png")).getWidth());

        // A GET on the upload path gets 405, and a JSON POST that is not multipart gets 400.
        assertEquals(405, http("GET", "/imageupload", null).status);
        assertEquals(400, http("POST", "/imageupload", "{}").status);
    }

    @Test
    public void b_uploadsThroughTheQueueToS3() throws Exception {
        // Once this runs, uploads go to the S3 emulator through a queue, so the object may show up
        // only some time after the 201.
        FileUploadFactory.initialize("src/test/resources/s3/s3config.yml");
        String url = upload(600, 400, "photo.png");
        assertTrue(url, url.startsWith("https://127.0.0.1:4568/servquick/"));
        String name = url.substring(url.lastIndexOf('/') + 1);
        String key = "images/" + name;
        // Polls up to 50 times at 100 ms, about five seconds in all. The assert that follows
        // reports a timeout.
        for (int i = 0; i < 50 && !s3().doesObjectExist("servquick", key); i++) {
            Thread.sleep(100);
        }
        assertTrue(s3().doesObjectExist("servquick", key));
        // After the upload to S3, no copy stays under webDir.
        assertFalse(new File(SetupConfig.webDir + "udata/images/" + name).exists());
    }

    @Test
    public void c_uploadToolPutsAFileFromConfigFileOrTable() throws Exception {
        File file = new File("target/tool-upload.txt");
        Files.write(file.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        // The tool takes the config path, a key prefix and the file. The key becomes
        // prefix/filename, and the local file is removed once it is put.
        assertEquals(0, runTool("src/test/resources/s3/s3config.yml", "tool", file.getPath()));
        assertTrue(s3().doesObjectExist("servquick", "tool/tool-upload.txt"));
        assertFalse(file.exists());

        // With an empty config file the tool takes its S3 settings from the table that s3prop.sql
        // fills.
        runSql("s3prop.sql");
        File empty = new File("target/empty-s3config.yml");
        Files.write(empty.toPath(), new byte[0]);
        Files.write(file.toPath(), "two".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, runTool(empty.getPath(), "fromtable", file.getPath()));
        assertTrue(s3().doesObjectExist("servquick", "fromtable/tool-upload.txt"));

        // A file that does not exist still ends with exit code 0.
        assertEquals(0, runTool("src/test/resources/s3/s3config.yml", "tool", "target/no-such-file"));

        // an unknown region leaves the uploader disabled
        File badRegion = new File("target/bad-region-s3config.yml");
        Files.write(badRegion.toPath(), "accessKey: S3RVER\nsecretKey: S3RVER\nurl: https://127.0.0.1:4568/servquick\nregion: nowhere\n"
            .getBytes(StandardCharsets.UTF_8));
        AmazonS3FileUpload uploader = new AmazonS3FileUpload();
        // fail() makes the IllegalArgumentException required. The catch then checks that the
        // failed initialize left the uploader disabled.
        try {
            uploader.initialize(badRegion.getPath());
            fail();
        } catch (IllegalArgumentException e) {
            assertFalse(uploader.isEnabled());
        }
    }

    private static AmazonS3Client s3() {
        // The credentials match the emulator's. No endpoint is set here, so the client uses the
        // one the SDK resolves for US_EAST_1.
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials("S3RVER", "S3RVER"));
        client.setRegion(Region.getRegion(Regions.US_EAST_1));
        return client;
    }

    /** AmazonS3FileUpload's main in a JVM of its own, since it ends with System.exit. */
    private static int runTool(String... args) throws Exception {
        // There are nine fixed slots (java, -cp, the class path, five -D properties and the main
        // class), followed by the tool's arguments, so three arguments give twelve entries.
        String[] command = new String[args.length + 9];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        // These copy the parent JVM's database and SDK settings into the child. A property that is
        // unset is passed as the text "null" by the concatenation.
        String[] properties = {"servquick.jdbcUrl", "servquick.dbUser", "servquick.dbPassword",
            "com.amazonaws.regions.RegionUtils.fileOverride", "com.amazonaws.sdk.disableCertChecking"};
        for (int i = 0; i < properties.length; i++) {
            command[3 + i] = "-D" + properties[i] + "=" + System.getProperty(properties[i]);
        }
        command[8] = "com.rennero.smart.api.file.AmazonS3FileUpload";
        System.arraycopy(args, 0, command, 9, args.length);
        // inheritIO puts the child's output in the test log, and waitFor returns its exit code.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
