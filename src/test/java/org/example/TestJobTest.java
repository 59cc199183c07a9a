/*
 * Tests class test, which relabels call-graph nodes with their declaration ranges, drops external
 * and unplaceable nodes, appends the removed ones to a log, and breaks cycles. It also covers the
 * lenient lookup, the lookup that resolves types against the source root, and the graphprocess
 * cycle breaker.
 */
package org.example;

import static org.example.Fixture.AREA;
import static org.example.Fixture.BROKEN;
import static org.example.Fixture.GONE;
import static org.example.Fixture.INIT;
import static org.example.Fixture.JOIN;
import static org.example.Fixture.PRINTLN;
import static org.example.Fixture.SCALE;
import static org.example.Fixture.SHAPES_CLASS;
import static org.example.Fixture.at;
import static org.example.Fixture.edge;
import static org.example.Fixture.external;
import static org.example.Fixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;
import org.jgrapht.alg.cycle.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job of class test: update line numbers, flushing as it goes. */
class TestJobTest {
    @TempDir
    Path dir;

    @Test
    void relabelsAfterBreakingCyclesAndAppendsRemovedNodes() throws Exception {
        String src = Fixture.sources(dir);
        Path in = Fixture.dot(dir, "in.dot",
                node(INIT, SHAPES_CLASS, 12, 13), node(AREA, SHAPES_CLASS, 23, 23),
                node(SCALE, SHAPES_CLASS, 27, 27), node(JOIN, SHAPES_CLASS, 32, 32),
                node(GONE, SHAPES_CLASS, 50, 51), external(PRINTLN),
                edge(INIT, PRINTLN), edge(AREA, SCALE), edge(SCALE, AREA));
        Path out = dir.resolve("out.dot");
        // removed.txt already holds a line, and the expected output keeps it, so run appends
        // rather than overwriting.
        Path removed = Files.writeString(dir.resolve("removed.txt"), "earlier\n");

        test.run(in.toString(), out.toString(), src, removed.toString());

        Map<String, String> labels = Fixture.read(out);
        // Body ranges become declaration ranges, for example INIT 12-13 becomes 11-13.
        assertEquals(at(INIT, 11, 13), labels.get(INIT));
        assertEquals(at(AREA, 22, 24), labels.get(AREA));
        assertEquals(at(SCALE, 26, 28), labels.get(SCALE));
        assertEquals(at(JOIN, 31, 33), labels.get(JOIN));
        // The external println is dropped from the output but not logged; only GONE is added to
        // removed.txt.
        assertFalse(labels.containsKey(PRINTLN));
        assertFalse(labels.containsKey(GONE));
        assertEquals(List.of("earlier", GONE + " [label=\"" + at(GONE, 50, 51) + "\"]"), Files.readAllLines(removed));
    }

    @Test
    void removesALabelWithoutParenthesis() throws Exception {
        Path in = Fixture.dot(dir, "in.dot", node(AREA, SHAPES_CLASS, 23, 23), Fixture.unlocated(BROKEN));
        Path out = dir.resolve("out.dot");
        Path removed = dir.resolve("removed.txt");

        test.run(in.toString(), out.toString(), Fixture.sources(dir), removed.toString());

        // BROKEN has no closing parenthesis, so it is left out of the output and logged with its
        // original label.
        assertEquals(Map.of(AREA, at(AREA, 22, 24)), Fixture.read(out));
        assertEquals(List.of(BROKEN + " [label=\"" + BROKEN + "\"]"), Files.readAllLines(removed));
    }

    @Test
    void parametersMatchVarargsGenericsAndTypeVariablesBySimpleName() throws Exception {
        File shapes = new File(Fixture.sources(dir) + "demo/Shapes.java");
        // The lenient lookup compares simple names, so qualified List and String[] match join's
        // List<String> and String... parameters.
        assertEquals(31, test.findMethodInfoLenient(shapes, "Shapes", "join",
                List.of("java.util.List", "java.lang.String[]"), false).get().startLine);
        assertEquals(37, test.findMethodInfoLenient(shapes, "Shapes$Inner", "depth",
                List.of("java.lang.Object"), false).get().startLine);
        // Simple names must still agree, so int does not match double.
        assertFalse(test.findMethodInfoLenient(shapes, "Shapes", "area", List.of("int"), false).isPresent());
        // The resolved lookup needs the qualified, erased name.
        String src = dir.resolve("src") + "/";
        assertEquals(22, test.findMethodInfo(shapes, "Shapes", "area", List.of("double"), false, src).get().startLine);
        assertFalse(test.findMethodInfo(shapes, "Shapes", "join", List.of("List", "String[]"), false, src).isPresent());
        assertEquals(7, test.findMethodInfo(shapes, "", "<init>", List.of("int"), true, src).get().startLine);
        assertEquals(37, test.findMethodInfo(shapes, "Shapes$Inner", "depth", List.of("java.lang.Object"), false, src).get().startLine);
    }

    @Test
    void breakingCyclesLeavesNoCycleAndKeepsEveryVertex() {
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        // a, b and c form the cycles a>b>c>a and a>b>a, d has a self-loop, and c>d lies on no
        // cycle.
        for (String v : List.of("a", "b", "c", "d")) graph.addVertex(v);
        graph.addEdge("a", "b");
        graph.addEdge("b", "c");
        graph.addEdge("c", "a");
        graph.addEdge("b", "a");
        graph.addEdge("c", "d");
        graph.addEdge("d", "d");

        new test.graphprocess().breakCyclesRandomly(graph);

        assertFalse(new CycleDetector<>(graph).detectCycles());
        assertEquals(4, graph.vertexSet().size());
        // All vertices remain and c>d, which is on no cycle, survives; the test leaves open which
        // cycle edges are removed.
        assertTrue(graph.containsEdge("c", "d"));
    }
}
