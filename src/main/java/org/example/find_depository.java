/*
 * Surveys popular Java repositories on GitHub for Javadoc coverage. fetchGithubRepos asks the
 * search API for clone URLs, and main passes each one to analyzeJavaRepo, which clones it into a
 * temporary directory, counts methods and Javadoc-commented methods, and deletes the clone.
 * Non-null results are appended to those already in qualified_java_repos.json and the whole list
 * is written back. Repeated runs therefore accumulate entries, and the same repository can appear
 * more than once.
 */
package org.example;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.utils.SourceRoot;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;

public class find_depository {

    static final String GITHUB_TOKEN = "YOUR_GITHUB_TOKEN"; // 可替换为自己的Token
    static final int MAX_REPOS = 5; // 已获取仓库数达到该值后不再翻页

    /**
     * One JSON record per analysed repository; Gson maps the field names directly, so renaming a
     * field changes the file format and stops older files from reading back into it.
     */
    static class RepoStats {
        String url;
        int totalMethods;
        int documentedMethods;

        public RepoStats(String url, int total, int documented) {
            this.url = url;
            this.totalMethods = total;
            this.documentedMethods = documented;
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> repos = fetchGithubRepos();
        List<RepoStats> qualified = new ArrayList<>();

        // 尝试读取已有文件
        File outputFile = new File("qualified_java_repos.json");
        // Existing results are loaded first so the final write keeps them; an empty file parses to
        // null and is treated as no results.
        if (outputFile.exists()) {
            try (Reader reader = new FileReader(outputFile)) {
                RepoStats[] existing = new Gson().fromJson(reader, RepoStats[].class);
                if (existing != null) qualified.addAll(Arrays.asList(existing));
            } catch (Exception e) {
                // If the file can't be read, the run stops, so the file is not rewritten and its
                // earlier results are kept.
                System.err.println("读取已有 JSON 文件失败: " + e.getMessage());
                throw e;
            }
        }

        int index = 1;
        for (String repoUrl : repos) {
            System.out.printf("[%d/%d] Analyzing %s...\n", index++, repos.size(), repoUrl);
            // Repositories that are not Maven projects, or that fail to clone or parse, come back
            // null and are left out of the file.
            RepoStats stats = analyzeJavaRepo(repoUrl);
            if (stats != null) {
                qualified.add(stats);
            }
        }

        // The file is rewritten in full only after the loop over all repositories finishes.
        try (Writer writer = new FileWriter(outputFile)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(qualified, writer);
        }

        System.out.println("Done. Qualified repos: " + qualified.size());
    }

    static List<String> fetchGithubRepos() throws IOException {
        List<String> repoUrls = new ArrayList<>();
        // The loop covers page 4 only, so at most one request of up to 20 results is made per run;
        // the MAX_REPOS check is made before the request, not per item.
        for (int page = 4; page <= 4 && repoUrls.size() < MAX_REPOS; page++) {
            // The API base comes from the github.api system property when it is set, otherwise
            // from the public GitHub API.
            String query = System.getProperty("github.api", "https://api.github.com") + "/search/repositories?q=language:java+stars:>100&sort=stars&order=desc&per_page=20&page=" + page;
            HttpURLConnection conn = (HttpURLConnection) new URL(query).openConnection();
            conn.setRequestProperty("Authorization", "token " + GITHUB_TOKEN);
            conn.setRequestProperty("Accept", "application/vnd.github.v3+json");

            // An error status from the API makes getInputStream throw, and that IOException leaves
            // main before the results file is read or written.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray items = obj.getAsJsonArray("items");
                for (JsonElement item : items) {
                    // clone_url gives the HTTPS address that JGit clones in analyzeJavaRepo.
                    repoUrls.add(item.getAsJsonObject().get("clone_url").getAsString());
                }
            }
        }
        return repoUrls;
    }

    static RepoStats analyzeJavaRepo(String repoUrl) {
        Path tempDir = null;
        try {
            // A fresh directory per repository keeps clones apart; the finally block removes it
            // whatever the outcome.
            tempDir = Files.createTempDirectory("java_repo_");
            Git.cloneRepository()
                    .setURI(repoUrl)
                    .setDirectory(tempDir.toFile())
                    .call().close();

            Path pomPath = tempDir.resolve("pom.xml");
            // Only a pom.xml at the repository root counts; other builds return null here.
            if (!Files.exists(pomPath)) {
                System.out.println("Not a Maven project (missing pom.xml): " + repoUrl);
                return null;
            }

            // Single-element arrays let the parse callback increment counters, since a lambda
            // cannot reassign local variables.
            int[] total = { 0 };
            int[] documented = { 0 };

            JavaParser parser = new JavaParser();
            SourceRoot sourceRoot = new SourceRoot(tempDir);

            // Parses every Java file under the clone; files that fail to parse are skipped and add
            // nothing to either count.
            sourceRoot.parse("", (localPath, absolutePath, result) -> {
                if (result.isSuccessful() && result.getResult().isPresent()) {
                    CompilationUnit cu = result.getResult().get();
                    for (MethodDeclaration method : cu.findAll(MethodDeclaration.class)) {
                        total[0]++;
                        Optional<Comment> comment = method.getComment();
                        // Only a Javadoc comment counts, so a method preceded by a line or block
                        // comment is not documented; e.g. 10 methods with 3 Javadocs give
                        // RepoStats(url, 10, 3).
                        if (comment.isPresent() && comment.get() instanceof JavadocComment) {
                            documented[0]++;
                        }
                    }
                }
                // DONT_SAVE leaves the cloned sources unmodified on disk.
                return SourceRoot.Callback.Result.DONT_SAVE;
            });

            return new RepoStats(repoUrl, total[0], documented[0]);

        } catch (Exception e) {
            // Any failure in cloning, I/O or parsing is reported and turned into null, so one bad
            // repository does not stop the loop in main.
            System.err.println("分析失败: " + repoUrl + " -> " + e.getMessage());
            return null;
        } finally {
            if (tempDir != null) {
                try (Stream<Path> walk = Files.walk(tempDir)) {
                    // Reverse order puts children before their parents, so each directory is empty
                    // when it is deleted; delete failures and walk errors are ignored.
                    walk
                            .sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                } catch (IOException ignored) {}
            }
        }
    }
}
