/*
 * Stand-in for GitHub's repository search (GET /search/repositories), the one call that
 * find_depository.fetchGithubRepos makes. No machine here reaches GitHub, so this serves the git
 * repositories of a folder of this machine instead.
 *
 * Items are the folder's git repositories (sub-folders with a .git folder) whose work tree holds at
 * least one .java file, the query's language:java, in name order, paged by the request's own
 * per_page and page (GitHub's defaults, 30 and 1, when absent). Each item carries only clone_url,
 * the repository's file URI, which JGit clones. Left out: stars, the stars:>100 filter and the sort
 * by stars (local repositories have none), the token check, and every other field and endpoint.
 *
 * Runs with the JDK alone: java stubs/GithubSearchStub.java <reposFolder> <port>
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GithubSearchStub {

    // A plain socket rather than the JDK's HttpServer: the search query holds a raw '>'
    // (stars:>100), which HttpServer refuses as a malformed URI.
    public static void main(String[] args) throws IOException {
        Path reposFolder = Paths.get(args[0]).toAbsolutePath();
        int port = Integer.parseInt(args[1]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Serving the Java repositories of " + reposFolder + " on http://127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket, reposFolder);
                } catch (IOException | RuntimeException e) {
                    System.err.println("Request failed: " + e);
                }
            }
        }
    }

    private static void answer(Socket socket, Path reposFolder) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // Headers (the token among them) are read and ignored.
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        if (parts.length < 2 || !parts[0].equals("GET") || !path.equals("/search/repositories")) {
            send(socket, "404 Not Found", "{\"message\": \"Not Found\"}");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "30"));
        int page = Integer.parseInt(params.getOrDefault("page", "1"));

        List<Path> repos = javaRepositories(reposFolder);
        int from = Math.min((page - 1) * perPage, repos.size());
        int to = Math.min(from + perPage, repos.size());
        List<String> items = new ArrayList<>();
        for (Path repo : repos.subList(from, to)) {
            String url = repo.toUri().toString().replace("\\", "\\\\").replace("\"", "\\\"");
            items.add("{\"clone_url\": \"" + url + "\"}");
        }
        send(socket, "200 OK", "{\"total_count\": " + repos.size() + ", \"items\": [" + String.join(", ", items) + "]}");
    }

    private static void send(Socket socket, String status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static List<Path> javaRepositories(Path reposFolder) throws IOException {
        try (Stream<Path> children = Files.list(reposFolder)) {
            return children
                    .filter(dir -> Files.isDirectory(dir.resolve(".git")))
                    .filter(GithubSearchStub::holdsJava)
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private static boolean holdsJava(Path repo) {
        try (Stream<Path> files = Files.walk(repo)) {
            return files.anyMatch(f -> f.toString().endsWith(".java")
                    && !repo.relativize(f).startsWith(".git")
                    && Files.isRegularFile(f));
        } catch (IOException e) {
            return false;
        }
    }
}
