/*
 * A JUnit extension shared by the integration test classes. The first beforeAll resets the schema,
 * points four settings at a fresh folder, writes three fake releases, starts Payara Micro and
 * polls until the API answers. Because the process field is static, every later beforeAll returns
 * at once, so one server and one database serve the whole run. The static helpers then talk to
 * that server, and close stops it when the run ends.
 */
package org.cytevik.artisan.web.api;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonValue;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loads the schema afresh, points the settings at a new folder holding three releases, starts the
 * application with the README's command on a port of its own, and stops it after all tests.
 */
public class Deployment implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

    public static final String PORT = "18080";
    public static final String ACCOUNT = "artisan:artisan";
    /**
     * The folder that the base_directory setting points at, and the one tests resolve customer
     * folders against. It stays null until beforeAll runs.
     */
    public static Path base;
    private static Process payara;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        if (payara != null) {
            return;
        }
        // Putting this instance in the root context's store makes JUnit call close when the root
        // closes, after all test classes rather than after this one.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(Deployment.class.getName(), this);
        base = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "base");
        try (Connection connection = DriverManager.getConnection(
                "jdbc:postgresql://localhost:5432/artisan", "artisan", "artisan");
                Statement statement = connection.createStatement();
                PreparedStatement update = connection.prepareStatement("UPDATE settings SET value = ? WHERE name = ?")) {
            statement.execute("DROP TABLE IF EXISTS customers, id_gen, settings, users");
            statement.execute(Files.readString(Paths.get("../sql/artisan.sql")));
            // Each pair is a setting name and its new value. A %s is filled with the customer's
            // key, as the tests show: key get yields the homepage ending in /get/.
            String[][] settings = {
                {"base_directory", base.toString()},
                {"htpasswd_path", base + "/%s.htpasswd"},
                {"codebase", "http://localhost/%s/codebase"},
                {"homepage", "http://localhost/%s/"}};
            for (String[] setting : settings) {
                // The value is parameter 1 and the name parameter 2, matching the SQL. Exactly one
                // row must change, so the schema script must already insert each of these names.
                update.setString(1, setting[1]);
                update.setString(2, setting[0]);
                assertEquals(1, update.executeUpdate());
            }
        }
        // Written out of version order. ReleaseResourceIT expects them back as 2.9/rev10,
        // 2.10/rev9, 2.10/rev10, and only 2.10/rev10 has api level 1.
        release("lite-2.10/rev10", 1);
        release("lite-2.9/rev10", 0);
        release("lite-2.10/rev9", 0);

        // Runs the tests' own java binary from the parent folder, so the jar, war, library and
        // boot-command paths resolve there. Output and errors are merged into one log.
        payara = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "002_api/target/dependency/payara-micro.jar", "--nocluster",
                "--addlibs", "002_api/target/dependency/postgresql.jar",
                "--postbootcommandfile", "payara/post-boot-commands.asadmin",
                "--deploy", "002_api/target/artisan.war", "--port", PORT)
                .directory(Paths.get("..").toFile())
                .redirectErrorStream(true)
                .redirectOutput(Paths.get("target/payara.log").toFile())
                .start();
        // Up to 180 tries a second apart allows about three minutes. Checking isAlive first fails
        // at once if the server has exited, instead of waiting out the loop.
        for (int i = 0; i < 180; i++) {
            assertTrue(payara.isAlive(), "Payara Micro stopped, see target/payara.log");
            try {
                if (call("GET", "releases", null, ACCOUNT).statusCode() == 200) {
                    return;
                }
            } catch (ConnectException ex) {
                // not listening yet
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("the application did not answer, see target/payara.log");
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor holds close until the process has ended, so its port and open files are
        // released.
        payara.destroy();
        payara.waitFor();
    }

    private static void release(String path, int apiLevel) throws IOException {
        Path dir = base.resolve("_codebase").resolve(path);
        Files.createDirectories(dir.resolve("templates"));
        // The version is cut from index 5 to the first slash, so the prefix must be five
        // characters long: lite-2.10/rev10 has its slash at 9, giving 2.10.
        Files.writeString(dir.resolve("release.properties"), "path=" + path
                + "\nversion=" + path.substring(5, path.indexOf('/')) + "\napi_level=" + apiLevel + "\n");
        Files.writeString(dir.resolve("templates/2c8Lite.jnlp"), "<jnlp codebase=\"%CODEBASE%\" "
                + "href=\"%HOMEPAGE%\" title=\"%TITLE%\">%SHORTCUT%|%MT_JAR_RELATIVE_CODEBASE%|%CUSTOM_ARGUMENTS%</jnlp>");
        Files.writeString(dir.resolve("templates/default_env.properties"),
                "shortcut=<shortcut/>\nmtjar_codebase=mt/\nmtjar_filename=mt.jar\n");
        Files.writeString(dir.resolve("templates/index.html"), "<h1>%NAME%</h1>");
        Files.writeString(dir.resolve("templates/rebuild.sh"),
                "#!/bin/sh\necho \"$MODELING_TOOL_JAR_NAME $LOG_SUFFIX\" > rebuilt\n");
        Files.writeString(dir.resolve("mt.jar"), "");
    }

    /**
     * Answers the paths of the files that the application holds open, a line each.
     */
    public static String openFiles() throws IOException {
        // Each entry under /proc/<pid>/fd links to something the process holds open, and
        // getCanonicalPath follows the link. Without /proc, listFiles answers null and the loop
        // throws NullPointerException.
        String files = "";
        for (File fd : new File("/proc/" + payara.pid() + "/fd").listFiles()) {
            files += fd.getCanonicalPath() + "\n";
        }
        return files;
    }

    public static HttpResponse<String> call(String method, String path, String json) throws Exception {
        return call(method, path, json, ACCOUNT);
    }

    /**
     * A null json sends no body and no Content-Type. A null account sends no Authorization header,
     * which the sign-in test uses to expect 401. Each call builds a new HttpClient.
     */
    public static HttpResponse<String> call(String method, String path, String json, String account) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + PORT + "/artisan/ws/api/v1/" + path))
                .method(method, json == null
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (account != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Posts a customer and answers its id.
     */
    public static String create(String json) throws Exception {
        HttpResponse<String> reply = call("POST", "customers", json);
        assertEquals(201, reply.statusCode(), reply.body());
        // The id must also end the Location header. get throws if that header is missing.
        String id = json(reply.body()).asJsonObject().getString("id");
        assertTrue(reply.headers().firstValue("Location").get().endsWith("/customers/" + id));
        return id;
    }

    public static JsonValue json(String text) {
        return Json.createReader(new StringReader(text)).readValue();
    }
}
