/*
 * Tests Process and u539fprocess, which read a call graph and write four JSON files: Javadoc per
 * method, data flow between callees, callee call counts, and callee order. runOn drives either
 * class over the same four paths. The other tests call the helpers directly: label and signature
 * parsing, exact-line Javadoc lookup, data-flow extraction, call counting, line-range code
 * extraction and call ordering.
 */
package org.example;

import static org.example.Fixture.AREA;
import static org.example.Fixture.CTOR;
import static org.example.Fixture.DEPTH;
import static org.example.Fixture.INIT;
import static org.example.Fixture.PRINTLN;
import static org.example.Fixture.SCALE;
import static org.example.Fixture.SHAPES_CLASS;
import static org.example.Fixture.TOTAL;
import static org.example.Fixture.edge;
import static org.example.Fixture.external;
import static org.example.Fixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessTest {
    @TempDir
    Path dir;

    /** The four outputs of Process.run or u539fprocess.run, in their argument order. */
    static JsonObject[] runOn(Path dir, String src, Path in, boolean bySignature) throws Exception {
        String[] out = {"comments", "dataflow", "counts", "order"};
        String[] paths = new String[4];
        for (int i = 0; i < 4; i++) paths[i] = dir.resolve(out[i] + ".json").toString();
        if (bySignature) {
            u539fprocess.run(in.toString(), src, paths[0], paths[1], paths[2], paths[3]);
        } else {
            Process.run(in.toString(), src, paths[0], paths[1], paths[2], paths[3]);
        }
        JsonObject[] json = new JsonObject[4];
        for (int i = 0; i < 4; i++) json[i] = Fixture.json(Path.of(paths[i]));
        return json;
    }

    static Set<String> flows(JsonObject dataflow, String method) {
        // Each edge becomes source>target and they are collected into a set, so edge order and
        // duplicates do not affect the comparison.
        return dataflow.getAsJsonArray(method).asList().stream()
                .map(e -> e.getAsJsonObject().get("sourceMethod").getAsString() + ">"
                        + e.getAsJsonObject().get("targetMethod").getAsString())
                .collect(Collectors.toSet());
    }

    @Test
    void writesJavadocDataFlowCountsAndOrderForTheLabelsLines() throws Exception {
        String src = Fixture.sources(dir);
        // Labels carry the declaration ranges from SHAPES, for example TOTAL as 16-19.
        Path in = Fixture.dot(dir, "in.dot",
                node(CTOR, SHAPES_CLASS, 7, 9), node(INIT, SHAPES_CLASS, 11, 13),
                node(TOTAL, SHAPES_CLASS, 16, 19), node(AREA, SHAPES_CLASS, 22, 24),
                node(SCALE, SHAPES_CLASS, 26, 28), node(DEPTH, "demo/Shapes$Inner.class", 37, 39),
                external(PRINTLN),
                edge(CTOR, INIT), edge(INIT, PRINTLN), edge(TOTAL, AREA), edge(TOTAL, SCALE));

        JsonObject[] json = runOn(dir, src, in, false);

        JsonObject comments = json[0];
        assertEquals("Sums the areas.", comments.get(TOTAL).getAsString());
        assertEquals("Makes a shape set.", comments.get(CTOR).getAsString());
        assertEquals("Depth of the inner.", comments.get(DEPTH).getAsString());
        // Two cases are told apart: scale was found but has no Javadoc, so it maps to JSON null,
        // while the external println maps to an empty string.
        assertTrue(comments.get(SCALE).isJsonNull());
        assertEquals("", comments.get(PRINTLN).getAsString());
        // a = area(..) reaches scale(a); scale(..) is an argument of area(..)
        assertEquals(Set.of("area>scale", "scale>area"), flows(json[1], TOTAL));
        assertEquals(0, json[1].getAsJsonArray(CTOR).size());
        // total calls area twice and scale twice; counts are keyed by simple method name.
        assertEquals("{\"area\":2,\"scale\":2}", json[2].get(TOTAL).toString());
        assertEquals("{\"init\":1}", json[2].get(CTOR).toString());
        assertEquals("[\"area\",\"scale\"]", json[3].get(TOTAL).toString());
        // Only nodes with outgoing edges get an order entry; area, scale, depth and println call
        // nothing in this graph.
        assertEquals(Set.of(CTOR, INIT, TOTAL), json[3].keySet());
    }

    @Test
    void labelsAndSignaturesGiveClassNameAndConstructorFlag() {
        Process.MethodNodeInfo nested = new Process.MethodNodeInfo(DEPTH + "demo/Shapes$Inner.class:37-39");
        // className is the simple name after the last '$', here Inner, while filePath keeps the
        // full nested path.
        assertEquals("Inner", nested.className);
        assertEquals("demo/Shapes$Inner", nested.filePath);
        assertEquals(37, nested.startLine);
        Process.MethodNodeInfo badLines = new Process.MethodNodeInfo(AREA + "demo/Shapes.class:22-x");
        assertNull(badLines.startLine);
        assertNull(new Process.MethodNodeInfo(PRINTLN + "(external)").filePath);

        Map<String, Object> ctor = Process.parseMethodSignature("demo.Shapes$Inner:<init>()");
        assertEquals("<init>", ctor.get("methodName"));
        assertEquals(true, ctor.get("isConstructor"));
        assertEquals(List.of(), ctor.get("paramTypes"));
        // Names are taken between ':' and '(', so a string without a signature contributes
        // nothing.
        assertEquals(Set.of("area", "<init>"), Process.extractMethodNames(Set.of(AREA, CTOR, "noSignature")));
    }

    @Test
    void javadocIsFoundOnlyAtTheDeclarationsExactLines() throws Exception {
        File shapes = new File(Fixture.sources(dir) + "demo/Shapes.java");
        // The range must match the declaration exactly, from signature line to closing brace. A
        // found method without Javadoc gives null, as for scale, while a range that matches no
        // declaration, as in the last three calls, gives an empty string.
        assertEquals("Makes a shape set.", Process.findMethodDoc(shapes, "<init>", "Shapes", true, 7, 9));
        assertEquals("Depth of the inner.", Process.findMethodDoc(shapes, "depth", "Inner", false, 37, 39));
        assertNull(Process.findMethodDoc(shapes, "scale", "Shapes", false, 26, 28));
        assertEquals("", Process.findMethodDoc(shapes, "total", "Shapes", false, 17, 19));
        assertEquals("", Process.findMethodDoc(shapes, "area", "Shapes", false, 16, 19));
        assertEquals("", Process.findMethodDoc(shapes, "<init>", "Shapes", true, 8, 9));
    }

    @Test
    void dataFlowFollowsArgumentsLocalVariablesAndNestedCalls() throws Exception {
        Path flow = Files.writeString(dir.resolve("Flow.java"), String.join("\n",
                "class Flow {",
                "    void run(int x) {",
                "        int a = f();",
                "        h(a);",
                "        g(k(x));",
                "        k(g(f()));",
                "        g(z(), a + 1);",
                "    }",
                "}"));
        // An edge links two tracked calls when one call's result reaches the other, through a
        // local (f>h via a) or as an argument (k>g, g>k, f>g from the nested calls). In g(z(), a +
        // 1), z is not tracked, and f>g is already present.
        Set<String> edges = Process.analyzeMethodDataflow(flow, "run", 2, 8, Set.of("f", "g", "h", "k")).stream()
                .map(e -> e.sourceMethod + ">" + e.targetMethod).collect(Collectors.toSet());
        assertEquals(Set.of("f>h", "k>g", "g>k", "f>g"), edges);
        assertThrows(IllegalArgumentException.class,
                () -> Process.analyzeMethodDataflow(flow, "run", 20, 30, Set.of("f")));
    }

    @Test
    void callsAreCountedInTheDeclarationThatOverlapsTheLines() throws Exception {
        Path shapes = Path.of(Fixture.sources(dir) + "demo/Shapes.java");
        assertEquals(Map.of("area", 2, "scale", 2), Process.countMethodCalls(shapes, "total", 17, 17, "Shapes"));
        assertEquals(Map.of("init", 1), Process.countMethodCalls(shapes, "<init>", 8, 8, "Shapes"));
        // The class name must match: asking for the constructor under Square in this file gives an
        // empty map, not an exception.
        assertEquals(Map.of(), Process.countMethodCalls(shapes, "<init>", 8, 8, "Square"));
        assertThrows(IllegalArgumentException.class, () -> Process.countMethodCalls(shapes, "total", 22, 24, "Shapes"));
    }

    @Test
    void methodCodeIsTheInclusiveLineRangeWithinTheFile() throws Exception {
        String shapes = Fixture.sources(dir) + "demo/Shapes.java";
        // Lines are 1-based and inclusive at both ends.
        String code = Process.extractMethodCode(shapes, 22, 24);
        assertEquals(List.of("    public double area(double x) {", "        return x * x;", "    }"), code.lines().toList());
        assertEquals("package demo;", Process.extractMethodCode(shapes, 1, 1).strip());
        assertEquals("}", Process.extractMethodCode(shapes, 41, 41).strip());
        assertThrows(IllegalArgumentException.class, () -> Process.extractMethodCode(shapes, 0, 3));
        assertThrows(IllegalArgumentException.class, () -> Process.extractMethodCode(shapes, 40, 42));
        assertThrows(IllegalArgumentException.class, () -> Process.extractMethodCode(shapes, 5, 4));
    }

    @Test
    void callsAreOrderedConstructorFirstThenByLineAndColumnThenUnseen() {
        // b and a share one line, so column order puts b before a; c is on the next line.
        String code = "void m() {\n    b(); a(x);\nc();\n}\n";
        // <init> comes first wherever it sits, and names that never appear in the code go last;
        // the insertion-ordered set fixes the input order.
        assertEquals(List.of("<init>", "b", "a", "c", "missing"),
                Process.sortMethodCalls(code, new java.util.LinkedHashSet<>(List.of("missing", "c", "a", "<init>", "b"))));
        // u539fprocess also orders by position, so b comes before c.
        assertEquals(List.of("b", "c"), u539fprocess.sortMethodCalls(code, Set.of("c", "b")));
    }
}
