/*
 * Runs argUser.main end to end against local HTTP and FTP servers, then checks the files it leaves
 * under a temporary directory and what it prints. setUp points user.dir and System.out at per-test
 * targets, and tearDown restores them. publish builds release pages, a library jar and a source
 * zip in a folder that GitHubStub serves, and run starts that server before calling main with
 * -run.
 */
package cz.syrevio.ghcloner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.FtpStub;
import stubs.GitHubStub;

class ArgUserTest {
    @TempDir
    Path dir;
    /**
     * These fields are captured when the test instance is built, before setUp overrides them, so
     * tearDown can restore JVM-wide values that later tests rely on.
     */
    String userDir = System.getProperty("user.dir");
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() {
        // The assertions look for working/ and finalized/ under dir, so the program's output paths
        // follow user.dir.
        System.setProperty("user.dir", dir.toString());
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.dir", userDir);
        System.setOut(stdout);
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // Publishes a release of each project to the GitHub stand-in's folder; the zip's entries are name, text pairs.
    static void publish(Path site, String version, String libVersion, String... entries) throws IOException {
        // The empty index files make the tag pages answer 200 with no body. Only the ProtocolLib
        // jar has content, and that text names its version so assertions can tell releases apart.
        write(site.resolve("oraxen/oraxen/releases/tag/" + version + "/index"), "");
        write(site.resolve("dmulloy2/ProtocolLib/releases/tag/" + libVersion + "/index"), "");
        write(site.resolve("dmulloy2/ProtocolLib/releases/download/" + libVersion + "/ProtocolLib.jar"), "lib " + libVersion);
        Path zip = site.resolve("oraxen/oraxen/archive/refs/tags/" + version + ".zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                // Every entry sits under an oraxen-VERSION/ top folder, yet the tests expect files
                // directly under working/oraxen. An odd number of entries throws
                // ArrayIndexOutOfBoundsException.
                zipOut.putNextEntry(new ZipEntry("oraxen-" + version + "/" + entries[i]));
                zipOut.write(entries[i + 1].getBytes());
            }
        }
    }

    void run(Path site) throws IOException {
        // Port 0 lets the OS pick a free port. The finally block stops the server even when main
        // throws, so a failing test leaves no listener behind.
        HttpServer server = GitHubStub.start(0, site.toFile());
        System.setProperty("github.url", "http://localhost:" + server.getAddress().getPort());
        try {
            argUser.main(new String[]{"-run"});
        } finally {
            server.stop(0);
        }
    }

    @Test
    void runTakesNewestReleasesAndFixesPaperweightVersion() throws IOException {
        Path site = dir.resolve("site");
        publish(site, "1.160.0", "5.2.0", "build.gradle.kts", "old");
        publish(site, "1.170.0", "5.3.0",
                "build.gradle.kts", "plugins {\n    id(\"io.papermc.paperweight.userdev\") version \"1.5.5\" apply false\n    java\n}",
                "libs/dep.jar", "dep");
        // With releases 1.160.0 and 1.170.0 both present, the assertions expect several results.
        // The newer pair (1.170.0 with 5.3.0) is used, paperweight userdev 1.5.5 is rewritten to
        // 1.7.1, and the downloaded zip is gone after extraction.
        run(site);

        assertEquals("lib 5.3.0", Files.readString(dir.resolve("finalized/pplib.jar")));
        assertEquals(List.of("plugins {", "    id(\"io.papermc.paperweight.userdev\") version \"1.7.1\" apply false", "    java", "}"),
                Files.readAllLines(dir.resolve("working/oraxen/build.gradle.kts")));
        assertEquals("dep", Files.readString(dir.resolve("working/oraxen/libs/dep.jar")));
        assertFalse(Files.exists(dir.resolve("working/oraxen_src.zip")));
        assertTrue(out.toString().contains("Run finished!"));
    }

    @Test
    void runAgainReplacesSourcesWithNewerPatchAndMinorZeroOrOneReleases() throws IOException {
        Path site = dir.resolve("site");
        publish(site, "1.170.0", "5.0.0", "README.md", "old", "old.txt", "old");
        // A second run in the same dir must replace working/oraxen rather than merge into it, so
        // old.txt from 1.170.0 has to disappear.
        run(site);
        publish(site, "1.170.1", "5.1.0", "README.md", "new");
        run(site);

        assertEquals("lib 5.1.0", Files.readString(dir.resolve("finalized/pplib.jar")));
        assertEquals("new", Files.readString(dir.resolve("working/oraxen/README.md")));
        assertFalse(Files.exists(dir.resolve("working/oraxen/old.txt")));
    }

    @Test
    void runWithoutGradleBuildReportsItAndFinishes() throws IOException {
        Path site = dir.resolve("site");
        publish(site, "1.170.0", "5.3.0", "README.md", "no build");
        run(site);

        assertTrue(out.toString().contains("Error: build.gradle.kts doesnt exist!"));
        assertTrue(out.toString().contains("Run finished!"));
    }

    @Test
    void noOrUnknownArgumentRunsNothing() {
        // Each call must print exactly that one line and nothing else, so out holds it twice.
        argUser.main(new String[0]);
        argUser.main(new String[]{"-unknown"});

        assertEquals(("No run specified!" + System.lineSeparator()).repeat(2), out.toString());
    }

    @Test
    void uploadSendsEveryLibJarAndPplib() throws Exception {
        Path deps = Files.createDirectories(dir.resolve("ftp/domains/dev.example/public_html/assets/deps"));
        write(dir.resolve("working/oraxen/libs/a.jar"), "a");
        write(dir.resolve("working/oraxen/libs/b.jar"), "b");
        write(dir.resolve("working/oraxen/libs/notes.txt"), "not a jar");
        write(dir.resolve("finalized/pplib.jar"), "pplib");
        int port;
        // Binding a ServerSocket to port 0 and closing it finds a free port, which is then handed
        // to FtpStub.start and the ftp.port property.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServer server = FtpStub.start(port, dir.resolve("ftp").toFile());
        System.setProperty("ftp.server", "localhost");
        System.setProperty("ftp.port", String.valueOf(port));
        try {
            argUser.main(new String[]{"-upload"});
        } finally {
            server.stop();
        }

        // Only the .jar files from libs, plus pplib.jar, must reach the deps folder under the FTP
        // home; notes.txt stays behind.
        assertEquals("a", Files.readString(deps.resolve("a.jar")));
        assertEquals("b", Files.readString(deps.resolve("b.jar")));
        assertEquals("pplib", Files.readString(deps.resolve("pplib.jar")));
        assertFalse(Files.exists(deps.resolve("notes.txt")));
    }
}
