/*
 * Tests UpdateCallGraph, which reads a DOT call graph and a source folder and writes a relabeled
 * graph. It relabels each node with its declaration's line range, keeps external nodes and breaks
 * cycles. Nodes that cannot be placed are dropped from the graph and written, with their old
 * labels, to a separate file. The last test calls findMethodInfoLenient directly to check how
 * declared parameter types are matched against the types it is given.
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
import static org.example.Fixture.SQUARE_AREA;
import static org.example.Fixture.at;
import static org.example.Fixture.edge;
import static org.example.Fixture.external;
import static org.example.Fixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.alg.cycle.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCallGraphTest {
    @TempDir
    Path dir;

    @Test
    void relabelsKeepsExternalNodesAndRewritesTheRemovedFile() throws Exception {
        String src = Fixture.sources(dir);
        Path in = Fixture.dot(dir, "in.dot",
                node(INIT, SHAPES_CLASS, 12, 13), node(AREA, SHAPES_CLASS, 23, 23),
                node(SCALE, SHAPES_CLASS, 27, 27), node(JOIN, SHAPES_CLASS, 32, 32),
                node(GONE, SHAPES_CLASS, 50, 51), node(SQUARE_AREA, "demo/Square.class", 5, 5),
                external(PRINTLN),
                edge(INIT, PRINTLN), edge(AREA, SCALE), edge(SCALE, AREA), edge(SQUARE_AREA, AREA));
        Path out = dir.resolve("out.dot");
        // The removed file starts with a stale line, and the final assertion expects only GONE's
        // line, so the run replaces the file's content rather than appending to it.
        Path removed = Files.writeString(dir.resolve("removed.txt"), "earlier\n");

        UpdateCallGraph.run(in.toString(), out.toString(), src, removed.toString());

        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        // Fixture.read fills the graph with the output's nodes and edges and returns each node's
        // label by id.
        Map<String, String> labels = Fixture.read(out, graph);
        assertEquals(at(INIT, 11, 13), labels.get(INIT));
        assertEquals(at(AREA, 22, 24), labels.get(AREA));
        assertEquals(at(JOIN, 31, 33), labels.get(JOIN));
        assertEquals(at(SQUARE_AREA, 22, 24), labels.get(SQUARE_AREA));
        assertEquals(PRINTLN + "(external)", labels.get(PRINTLN));
        assertFalse(labels.containsKey(GONE));
        // The input's AREA and SCALE edges point at each other, and the output graph must hold no
        // cycle.
        assertFalse(new CycleDetector<>(graph).detectCycles());
        assertEquals(List.of(GONE + " [label=\"" + at(GONE, 50, 51) + "\"]"), Files.readAllLines(removed));
    }

    @Test
    void keepsANodeWithoutLabelAndRemovesALabelWithoutParenthesis() throws Exception {
        String ghost = "demo.Shapes:ghost()";
        // GONE is found by no lookup, so its callees are searched, BROKEN among them.
        Path in = Fixture.dot(dir, "in.dot", node(AREA, SHAPES_CLASS, 23, 23), node(GONE, SHAPES_CLASS, 50, 51),
                Fixture.unlocated(BROKEN), edge(AREA, ghost), edge(GONE, BROKEN));
        Path out = dir.resolve("out.dot");
        Path removed = dir.resolve("removed.txt");

        UpdateCallGraph.run(in.toString(), out.toString(), Fixture.sources(dir), removed.toString());

        // ghost has no node line of its own in the input, only AREA's edge to it, and it is kept
        // with its id as its label.
        assertEquals(Map.of(AREA, at(AREA, 22, 24), ghost, ghost), Fixture.read(out));
        // BROKEN's label has no parenthesis, so it is removed too and recorded with its bare
        // label. The set comparison ignores the order of lines.
        assertEquals(Set.of(GONE + " [label=\"" + at(GONE, 50, 51) + "\"]", BROKEN + " [label=\"" + BROKEN + "\"]"),
                Set.copyOf(Files.readAllLines(removed)));
    }

    @Test
    void parametersMatchVarargsGenericsAndTypeVariablesBySimpleName() throws Exception {
        File shapes = new File(Fixture.sources(dir) + "demo/Shapes.java");
        assertEquals(31, UpdateCallGraph.findMethodInfoLenient(shapes, "Shapes", "join",
                List.of("java.util.List", "java.lang.String[]"), false).get().startLine);
        // Shapes$Inner names a nested class, and a java.lang.Object argument matches depth's
        // parameter.
        assertEquals(37, UpdateCallGraph.findMethodInfoLenient(shapes, "Shapes$Inner", "depth",
                List.of("java.lang.Object"), false).get().startLine);
        // A parameter list that matches no declaration gives an empty Optional rather than an
        // exception.
        assertFalse(UpdateCallGraph.findMethodInfoLenient(shapes, "Shapes", "area", List.of("int"), false).isPresent());
    }
}
