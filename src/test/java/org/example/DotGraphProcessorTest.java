/*
 * Checks DotGraphProcessor, which reads a DOT call graph and writes a filtered copy, and its check
 * for lambda names. The first test builds a graph with located, external, lambda, unlocated and
 * unlabelled nodes plus a two-node cycle. It runs the processor, reads the output back through
 * Fixture.read, and asserts which nodes remain, what their labels are, and that no cycle is left.
 */
package org.example;

import static org.example.Fixture.AREA;
import static org.example.Fixture.PRINTLN;
import static org.example.Fixture.SCALE;
import static org.example.Fixture.SHAPES_CLASS;
import static org.example.Fixture.edge;
import static org.example.Fixture.external;
import static org.example.Fixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.alg.cycle.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DotGraphProcessorTest {
    @TempDir
    Path dir;

    @Test
    void keepsLocatedAndExternalNodesAndBreaksCycles() throws Exception {
        // A lambda's method name starts with lambda$, so this node is expected to be dropped even
        // though its label carries a location.
        String lambda = "demo.Shapes:lambda$total$0(double)";
        String unlocated = "demo.Shapes:noLocation()";
        String unlabelled = "demo.Shapes:bare()";
        // The unlocated node's label has no class file or lines, and the unlabelled node has no
        // attributes at all; both are expected to disappear along with the lambda.
        Path in = Fixture.dot(dir, "in.dot",
                node(AREA, SHAPES_CLASS, 23, 23),
                node(SCALE, SHAPES_CLASS, 27, 27),
                external(PRINTLN),
                node(lambda, SHAPES_CLASS, 18, 18),
                "\"" + unlocated + "\" [label=\"" + unlocated + "\"];\n",
                "\"" + unlabelled + "\";\n",
                edge(AREA, SCALE), edge(SCALE, AREA), edge(SCALE, PRINTLN), edge(AREA, lambda), edge(AREA, unlabelled));
        Path out = dir.resolve("out.dot");

        DotGraphProcessor.run(in.toString(), out.toString());

        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Map<String, String> labels = Fixture.read(out, graph);
        assertEquals(Set.of(AREA, SCALE, PRINTLN), graph.vertexSet());
        assertEquals(Fixture.at(AREA, 23, 23), labels.get(AREA));
        assertEquals(PRINTLN + "(external)", labels.get(PRINTLN));
        // AREA and SCALE call each other, so one of those two edges has to go; the test does not
        // fix which one, only that no cycle remains and the SCALE to PRINTLN edge is kept.
        assertFalse(new CycleDetector<>(graph).detectCycles());
        assertTrue(graph.containsEdge(SCALE, PRINTLN));
    }

    @Test
    void lambdaNamesAreMethodNamesThatStartWithLambdaDollar() {
        // Only the method part after the colon counts: a class name containing lambda or a package
        // ending in lambda$ gives false, and null gives false rather than throwing.
        assertTrue(DotGraphProcessor.hasLambdaRegex("demo.Shapes:lambda$total$0(double)demo/Shapes.class:18-18"));
        assertFalse(DotGraphProcessor.hasLambdaRegex("demo.LambdaShapes:lambdaLike(double)"));
        assertFalse(DotGraphProcessor.hasLambdaRegex("demo.lambda$Shapes:area(double)"));
        assertFalse(DotGraphProcessor.hasLambdaRegex(null));
    }
}
