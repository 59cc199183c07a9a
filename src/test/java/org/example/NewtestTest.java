/*
 * Tests newtest, which rewrites call-graph labels to the declaration ranges found in the source
 * and removes nodes it cannot place. It also saves a topological order and the labels, so that a
 * later run can resume from an index into that order. The helper tests fix how labels are split,
 * how signatures are parsed, and how lenient parameter matching finds declarations.
 */
package org.example;

import static org.example.Fixture.AREA;
import static org.example.Fixture.BROKEN;
import static org.example.Fixture.CTOR;
import static org.example.Fixture.DEPTH;
import static org.example.Fixture.GONE;
import static org.example.Fixture.JOIN;
import static org.example.Fixture.SCALE;
import static org.example.Fixture.SHAPES_CLASS;
import static org.example.Fixture.SQUARE_AREA;
import static org.example.Fixture.TOTAL;
import static org.example.Fixture.at;
import static org.example.Fixture.edge;
import static org.example.Fixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javaparser.JavaParser;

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

class NewtestTest {
    @TempDir
    Path dir;

    @Test
    void relabelsRemovesAndResumesFromTheSavedOrderAndLabels() throws Exception {
        String src = Fixture.sources(dir);
        Path in = Fixture.dot(dir, "in.dot",
                node(CTOR, SHAPES_CLASS, 8, 9), node(TOTAL, SHAPES_CLASS, 17, 18),
                node(AREA, SHAPES_CLASS, 23, 23), node(SCALE, SHAPES_CLASS, 27, 27),
                node(GONE, SHAPES_CLASS, 50, 51), node(SQUARE_AREA, "demo/Square.class", 5, 5),
                edge(TOTAL, AREA), edge(TOTAL, SCALE), edge(SQUARE_AREA, AREA));
        String out = dir.resolve("out.dot").toString();
        Path removed = dir.resolve("removed.txt");
        Path topo = dir.resolve("topo.txt");
        String labels = dir.resolve("labels.ser").toString();

        // With start index 0 every node is processed; the labels and topo files written here are
        // what the resumed run reads.
        newtest.run(in.toString(), out, src, removed.toString(), 0, labels, topo.toString());

        // Body ranges from the input become full declaration ranges, from the signature line to
        // the closing brace.
        Map<String, String> declared = Map.of(CTOR, at(CTOR, 7, 9), TOTAL, at(TOTAL, 16, 19),
                AREA, at(AREA, 22, 24), SCALE, at(SCALE, 26, 28),
                // Square declares no area: its callee with the same signature lends its declaration.
                SQUARE_AREA, at(SQUARE_AREA, 22, 24));
        Map<String, String> result = Fixture.read(Path.of(out));
        declared.forEach((signature, label) -> assertEquals(label, result.get(signature)));
        assertFalse(result.containsKey(GONE));
        // The removed file gets one line per dropped node: its id followed by its original label
        // attribute.
        assertEquals(List.of(GONE + " [label=\"" + at(GONE, 50, 51) + "\"]"), Files.readAllLines(removed));

        // Every declaration moves one line down; the resumed run skips the entries before TOTAL.
        Files.writeString(dir.resolve("src/demo/Shapes.java"), "\n" + Fixture.SHAPES);
        List<String> order = Files.readAllLines(topo);
        int start = order.indexOf(TOTAL);
        // TOTAL calls AREA and AREA sits earlier in the saved order, so at least one entry lies
        // before start and must keep its saved label.
        assertTrue(order.indexOf(AREA) < start);

        newtest.run(in.toString(), out, src, removed.toString(), start, labels, topo.toString());

        Map<String, String> resumed = Fixture.read(Path.of(out));
        declared.forEach((signature, label) -> {
            // Entries before start keep the labels saved by the first run; from start on, they are
            // recomputed from the shifted file, so TOTAL 16-19 becomes 17-20.
            String expected = order.indexOf(signature) < start ? label : shifted(label);
            assertEquals(expected, resumed.get(signature), signature);
        });
    }

    @Test
    void aFreshRunBreaksCyclesAndRemovesALabelWithoutParenthesis() throws Exception {
        // AREA and SCALE call each other, and BROKEN's label has no closing parenthesis.
        Path in = Fixture.dot(dir, "in.dot", node(AREA, SHAPES_CLASS, 23, 23), node(SCALE, SHAPES_CLASS, 27, 27),
                Fixture.unlocated(BROKEN), edge(AREA, SCALE), edge(SCALE, AREA));
        Path out = dir.resolve("out.dot");
        Path removed = dir.resolve("removed.txt");

        newtest.run(in.toString(), out.toString(), Fixture.sources(dir), removed.toString(), 0,
                dir.resolve("labels.ser").toString(), dir.resolve("topo.txt").toString());

        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Map<String, String> labels = Fixture.read(out, graph);
        // Exactly two labels remain, so BROKEN is gone from the output graph.
        assertEquals(Map.of(AREA, at(AREA, 22, 24), SCALE, at(SCALE, 26, 28)), labels);
        assertFalse(new CycleDetector<>(graph).detectCycles());
        assertEquals(List.of(BROKEN + " [label=\"" + BROKEN + "\"]"), Files.readAllLines(removed));
    }

    private static String shifted(String label) {
        // Takes the text after the last ':' as start-end and adds one to each, so
        // ...Shapes.class:22-24 becomes ...Shapes.class:23-25. The colon inside the signature
        // comes earlier, so it is not the one found.
        String[] lines = label.substring(label.lastIndexOf(':') + 1).split("-");
        return label.substring(0, label.lastIndexOf(':') + 1)
                + (Integer.parseInt(lines[0]) + 1) + "-" + (Integer.parseInt(lines[1]) + 1);
    }

    @Test
    void labelsSplitIntoSignaturePathAndLines() {
        // A label ending in (external) keeps only the signature and gets no file path.
        newtest.MethodNodeInfo external = new newtest.MethodNodeInfo("java.lang.String:trim()(external)");
        assertEquals("java.lang.String:trim()", external.methodName);
        assertNull(external.filePath);

        newtest.MethodNodeInfo noParen = new newtest.MethodNodeInfo("demo.Shapes:broken");
        assertEquals("demo.Shapes:broken", noParen.methodName);
        assertNull(noParen.filePath);

        // Non-numeric lines leave both line fields null, while the file path is still derived by
        // dropping .class.
        newtest.MethodNodeInfo badLines = new newtest.MethodNodeInfo("demo.Shapes:area(double)demo/Shapes.class:x-9");
        assertEquals("demo/Shapes", badLines.filePath);
        assertNull(badLines.startLine);
        assertNull(badLines.endLine);

        // Surrounding spaces are trimmed, and the nested class keeps its '$' in both the
        // class-file path and the file path.
        newtest.MethodNodeInfo nested = new newtest.MethodNodeInfo(" " + DEPTH + "demo/Shapes$Inner.class:37-39 ");
        assertEquals(DEPTH, nested.methodName);
        assertEquals("demo/Shapes$Inner.class", nested.classFilePath);
        assertEquals("demo/Shapes$Inner", nested.filePath);
        assertEquals(37, nested.startLine);
        assertEquals(39, nested.endLine);
    }

    @Test
    void signaturesSplitIntoNestedClassNameAndParameters() {
        // classPath keeps the simple class name with its nested part and drops the package; an
        // empty parameter list parses to an empty list.
        Map<String, Object> ctor = newtest.parseFullSignature("demo.Shapes$Inner:<init>()");
        assertEquals("Shapes$Inner", ctor.get("classPath"));
        assertEquals(true, ctor.get("isConstructor"));
        assertEquals(List.of(), ctor.get("paramTypes"));

        Map<String, Object> join = newtest.parseFullSignature(JOIN);
        assertEquals("join", join.get("methodName"));
        assertEquals(false, join.get("isConstructor"));
        assertEquals(List.of("java.util.List", "java.lang.String[]"), join.get("paramTypes"));
    }

    @Test
    void parametersMatchByResolvedTypeThenBySimpleName() throws Exception {
        File shapes = new File(Fixture.sources(dir) + "demo/Shapes.java");
        // A plain parser with no symbol resolver configured; the lookups below show join, depth
        // and the constructor still being found by simple type names.
        JavaParser plain = new JavaParser();
        // varargs against an array, generics erased, a type variable against Object
        assertEquals(31, newtest.findMethodInfoLenient(shapes, "Shapes", "join",
                List.of("java.util.List", "java.lang.String[]"), false, plain).get().startLine);
        assertEquals(37, newtest.findMethodInfoLenient(shapes, "Shapes$Inner", "depth",
                List.of("java.lang.Object"), false, plain).get().startLine);
        // Constructors are looked up as <init> with the flag set; 7 is the declaration line, not
        // the body.
        assertEquals(7, newtest.findMethodInfoLenient(shapes, "Shapes", "<init>", List.of("int"), true, plain).get().startLine);
        // A wrong parameter type or count finds nothing, because area takes exactly one double.
        assertFalse(newtest.findMethodInfoLenient(shapes, "Shapes", "area", List.of("int"), false, plain).isPresent());
        assertFalse(newtest.findMethodInfoLenient(shapes, "Shapes", "area", List.of(), false, plain).isPresent());
    }
}
