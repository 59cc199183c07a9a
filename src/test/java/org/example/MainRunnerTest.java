/*
 * Checks that MainRunner, given one JSON config, runs DotGraphProcessor, UpdateCallGraph and
 * Process in turn, with each stage reading the file the previous stage wrote.
 */
package org.example;

import static org.example.Fixture.CTOR;
import static org.example.Fixture.TOTAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainRunnerTest {
    @TempDir
    Path dir;

    @Test
    void runsTheThreeStagesInOrderFromOneConfig() throws Exception {
        String src = Fixture.sources(dir);
        Fixture.bodyLineGraph(dir);
        // %1$s is the temp directory and %2$s the source root. filtered.dot feeds the second stage
        // and updated.dot the third, so the chain only works if the stages run in that order. All
        // values are strings, including process and start.
        String config = """
                {"DotGraphProcessor": {"process": "true", "dotFilePath": "%1$s/in.dot", "outputFile": "%1$s/filtered.dot"},
                 "UpdateCallGraph": {"dotFilePath": "%1$s/filtered.dot", "outputDotPath": "%1$s/updated.dot",
                   "projectPath": "%2$s", "removedNodesFilePath": "%1$s/removed.txt", "start": "0",
                   "labelPath": "%1$s/labels.ser", "topoPath": "%1$s/topo.txt"},
                 "Process": {"dotFilePath": "%1$s/updated.dot", "projectPath": "%2$s",
                   "outputcommentPath": "%1$s/comments.json", "outputDataFlowPath": "%1$s/dataflow.json",
                   "outputCountsPath": "%1$s/counts.json", "outputOrderPath": "%1$s/order.json"}}
                """.formatted(dir, src);
        Path configFile = Files.writeString(dir.resolve("config.json"), config);

        MainRunner.main(new String[] {configFile.toString()});

        // The remaining checks read the third stage's outputs: Javadoc for total and the
        // constructor, and the order of calls inside total.
        assertTrue(Files.exists(dir.resolve("filtered.dot")));
        JsonObject comments = Fixture.json(dir.resolve("comments.json"));
        assertEquals("Sums the areas.", comments.get(TOTAL).getAsString());
        assertEquals("Makes a shape set.", comments.get(CTOR).getAsString());
        assertEquals("[\"area\",\"scale\"]", Fixture.json(dir.resolve("order.json")).get(TOTAL).toString());
    }
}
