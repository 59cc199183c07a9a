/*
 * Runs find_depository end to end against a local fake search service and a local git repository.
 * A repository holding one Java file is committed, and a socket thread answers each search with
 * that repository's file URI as clone_url. The test checks that the JSON results file has one
 * entry with its Javadoc counts. A second run over a corrupted results file must throw and leave
 * the file as it was. The results file lives in the working directory, so any existing copy is
 * saved first and restored in finally.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindDepositoryTest {
    @TempDir
    Path dir;

    @Test
    void clonesEachFoundRepositoryAndAppendsItsJavadocCounts() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo/src/main/java"));
        // Three methods, and only a() has a Javadoc comment; the line comment before b() must not
        // count, which gives totalMethods 3 and documentedMethods 1.
        Files.writeString(repo.resolve("A.java"),
                "class A {\n  /** Documented. */\n  void a() {}\n  // plain\n  void b() {}\n  void c() {}\n}\n");
        Path root = dir.resolve("repo");
        Files.writeString(root.resolve("pom.xml"), "<project/>\n");
        try (Git git = Git.init().setDirectory(root.toFile()).call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.org").setCommitter("t", "t@example.org").call();
        }
        // A file URI lets the repository be cloned without any network access.
        String cloneUrl = root.toUri().toString();

        Path output = Path.of("qualified_java_repos.json");
        byte[] earlier = Files.exists(output) ? Files.readAllBytes(output) : null;
        Files.deleteIfExists(output);
        // A plain socket: the query's raw '>' (stars:>100) is refused by the JDK's HttpServer.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-slot array lets the lambda hand the request line back to the test thread;
            // after join() it holds the line from the second run.
            String[] requestLine = new String[1];
            Thread answer = new Thread(() -> {
                // Each of the two main calls is expected to make one request, so the thread
                // accepts exactly two connections and then ends, which lets join() return.
                for (int run = 0; run < 2; run++) try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    requestLine[0] = in.readLine();
                    // Header lines are read and ignored up to the empty line that ends them, so
                    // the reply is sent only after the whole request has been consumed.
                    while (!in.readLine().isEmpty()) {
                        // headers
                    }
                    byte[] body = ("{\"items\": [{\"clone_url\": \"" + cloneUrl + "\"}]}").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // Content-Length and Connection: close tell the client where the body ends and
                    // that the connection will not be reused.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            // Points find_depository's search requests at the local socket; finally clears it so
            // later code sees no override.
            System.setProperty("github.api", "http://127.0.0.1:" + server.getLocalPort());

            find_depository.main(new String[0]);

            JsonArray results = JsonParser.parseString(Files.readString(output)).getAsJsonArray();
            assertEquals(1, results.size());
            JsonObject stats = results.get(0).getAsJsonObject();
            assertEquals(cloneUrl, stats.get("url").getAsString());
            assertEquals(3, stats.get("totalMethods").getAsInt());
            assertEquals(1, stats.get("documentedMethods").getAsInt());

            // A results file that can't be read stops the run, and the file stays as it was.
            Files.writeString(output, "{not json");
            assertThrows(JsonSyntaxException.class, () -> find_depository.main(new String[0]));
            assertEquals("{not json", Files.readString(output));
            answer.join();
            // The request line is compared verbatim, so changing the query order, the paging or
            // how '>' is encoded breaks this assertion.
            assertEquals("GET /search/repositories?q=language:java+stars:>100&sort=stars&order=desc&per_page=20&page=4 HTTP/1.1",
                    requestLine[0]);
        } finally {
            System.clearProperty("github.api");
            Files.deleteIfExists(output);
            if (earlier != null) Files.write(output, earlier);
        }
    }
}
