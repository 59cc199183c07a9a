/*
 * Runs the processing step on a DOT call graph whose node labels give method body lines, as a
 * bytecode tool reports them, rather than declaration lines. It then checks that each method is
 * still matched to its source by signature. The run returns four JSON objects keyed by node id: a
 * text per method, flows between callees, callee counts and callee lists.
 */
package org.example;

import static org.example.Fixture.AREA;
import static org.example.Fixture.CTOR;
import static org.example.Fixture.INIT;
import static org.example.Fixture.PRINTLN;
import static org.example.Fixture.SCALE;
import static org.example.Fixture.SHAPES_CLASS;
import static org.example.Fixture.TOTAL;
import static org.example.Fixture.edge;
import static org.example.Fixture.external;
import static org.example.Fixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class U539fprocessTest {
    @TempDir
    Path dir;

    @Test
    void findsDeclarationsBySignatureWhateverTheLabelsLines() throws Exception {
        String src = Fixture.sources(dir);
        // body lines, as a bytecode tool gives them: Process would find no declaration at them
        Path in = Fixture.dot(dir, "in.dot",
                node(CTOR, SHAPES_CLASS, 8, 9), node(INIT, SHAPES_CLASS, 12, 13),
                node(TOTAL, SHAPES_CLASS, 17, 18), node(AREA, SHAPES_CLASS, 23, 23),
                node(SCALE, SHAPES_CLASS, 27, 27), external(PRINTLN),
                edge(CTOR, INIT), edge(INIT, PRINTLN), edge(TOTAL, AREA), edge(TOTAL, SCALE));

        JsonObject[] json = ProcessTest.runOn(dir, src, in, true);

        assertEquals("Sums the areas.", json[0].get(TOTAL).getAsString());
        assertEquals("Makes a shape set.", json[0].get(CTOR).getAsString());
        assertEquals("Area of a square.", json[0].get(AREA).getAsString());
        // TOTAL's edges reach AREA and SCALE, and the expected flows pair those two callees in
        // both orders.
        assertEquals(Set.of("area>scale", "scale>area"), ProcessTest.flows(json[1], TOTAL));
        // CTOR's only edge goes to INIT, and its flow entry is JSON null rather than an empty set.
        assertTrue(json[1].get(CTOR).isJsonNull());
        // Counts are keyed by simple method name, and the graph's single TOTAL edge to each callee
        // still yields 2.
        assertEquals("{\"area\":2,\"scale\":2}", json[2].get(TOTAL).toString());
        // INIT's callee is the external PRINTLN node, and it is counted under its simple name as
        // well.
        assertEquals("{\"println\":1}", json[2].get(INIT).toString());
        // The list is compared as exact JSON text, so the order area before scale is part of the
        // check.
        assertEquals("[\"area\",\"scale\"]", json[3].get(TOTAL).toString());
        assertEquals("[\"init\"]", json[3].get(CTOR).toString());
    }
}
