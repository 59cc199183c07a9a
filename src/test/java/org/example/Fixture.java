/*
 * Shared test data and helpers: a fixed two-file demo source tree, signature strings of the form
 * class:method(params), and builders that write DOT call-graph text and read it back through
 * JGraphT. Other tests' expected labels depend on the line numbers marked in SHAPES, so editing
 * SHAPES means updating those ranges too. Each node is written with its signature as the id and a
 * label made of signature, class-file path and line range.
 */
package org.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.dot.DOTImporter;

/** A small source tree with known lines and Javadoc, and DOT call graphs over it. */
final class Fixture {
    /**
     * Line numbers in the trailing comments are 1-based. For example, area spans 22-24 from
     * signature to closing brace, while bodyLineGraph labels it 23-23, the body only. The trailing
     * empty string makes the text end with a newline.
     */
    static final String SHAPES = String.join("\n",
            "package demo;",                                          // 1
            "",
            "import java.util.List;",
            "",
            "public class Shapes {",                                  // 5
            "    /** Makes a shape set. */",
            "    public Shapes(int n) {",                             // 7
            "        init(n);",
            "    }",                                                  // 9
            "",
            "    private void init(int n) {",                         // 11
            "        System.out.println(n);",
            "    }",                                                  // 13
            "",
            "    /** Sums the areas. */",
            "    public double total(double[] sizes) {",              // 16
            "        double a = area(sizes[0]);",
            "        return scale(a) + area(scale(sizes[1]));",
            "    }",                                                  // 19
            "",
            "    /** Area of a square. */",
            "    public double area(double x) {",                     // 22
            "        return x * x;",
            "    }",                                                  // 24
            "",
            "    public double scale(double x) {",                    // 26
            "        return x * 2;",
            "    }",                                                  // 28
            "",
            "    /** Joins names. */",
            "    public String join(List<String> names, String... extra) {", // 31
            "        return String.join(\",\", names) + extra.length;",
            "    }",                                                  // 33
            "",
            "    public static class Inner {",
            "        /** Depth of the inner. */",
            "        public <T> int depth(T item) {",                  // 37
            "            return 1;",
            "        }",                                              // 39
            "    }",
            "}",
            "");

    /**
     * Square declares only a constructor, so it has no area method of its own.
     */
    static final String SQUARE = "package demo;\n\npublic class Square extends Shapes {\n"
            + "    public Square() {\n        super(1);\n    }\n}\n";

    /**
     * Signatures use the binary class name, then ':', then the erased, fully qualified parameter
     * types; constructors are <init> and nested classes use '$'.
     */
    static final String CTOR = "demo.Shapes:<init>(int)";
    static final String INIT = "demo.Shapes:init(int)";
    static final String TOTAL = "demo.Shapes:total(double[])";
    static final String AREA = "demo.Shapes:area(double)";
    static final String SCALE = "demo.Shapes:scale(double)";
    /**
     * Parameter types are separated by a comma and a space, and varargs are written as an array.
     */
    static final String JOIN = "demo.Shapes:join(java.util.List, java.lang.String[])";
    static final String DEPTH = "demo.Shapes$Inner:depth(java.lang.Object)";
    /**
     * GONE names a method Shapes does not declare, and BROKEN lacks its closing parenthesis; tests
     * use them as nodes that must be removed.
     */
    static final String GONE = "demo.Shapes:gone()";
    static final String BROKEN = "demo.Shapes:broken(int";
    static final String SQUARE_AREA = "demo.Square:area(double)";
    static final String PRINTLN = "java.io.PrintStream:println(int)";

    /**
     * The class-file path follows the signature directly in a label, with no separator between
     * them.
     */
    static final String SHAPES_CLASS = "demo/Shapes.class";

    private Fixture() {
    }

    /** Writes the sources under dir/src and returns that source root, ending with a separator. */
    static String sources(Path dir) throws IOException {
        Path demo = Files.createDirectories(dir.resolve("src/demo"));
        Files.writeString(demo.resolve("Shapes.java"), SHAPES);
        Files.writeString(demo.resolve("Square.java"), SQUARE);
        // A Path's string form has no trailing separator, so '/' is appended and callers can add a
        // relative path such as demo/Shapes.java directly.
        return dir.resolve("src") + "/";
    }

    /** A located node: its label is the signature, the class file and the line range. */
    static String node(String signature, String classFile, int start, int end) {
        // For example, node(AREA, SHAPES_CLASS, 22, 24) gives the label
        // demo.Shapes:area(double)demo/Shapes.class:22-24.
        return "\"" + signature + "\" [label=\"" + signature + classFile + ":" + start + "-" + end + "\"];\n";
    }

    /** A node whose label is its id alone, with no location. */
    static String unlocated(String signature) {
        return "\"" + signature + "\" [label=\"" + signature + "\"];\n";
    }

    static String external(String signature) {
        // External callees carry the suffix (external) where a located node would have its class
        // file and lines.
        return "\"" + signature + "\" [label=\"" + signature + "(external)\"];\n";
    }

    static String edge(String from, String to) {
        return "\"" + from + "\" -> \"" + to + "\";\n";
    }

    static Path dot(Path dir, String name, String... statements) throws IOException {
        // Statements are joined as given, so each one must already end with ';' and a newline.
        return Files.writeString(dir.resolve(name), "digraph G {\n" + String.join("", statements) + "}\n");
    }

    /** The graph as a bytecode tool gives it: body lines, an external callee, one unplaceable node. */
    static Path bodyLineGraph(Path dir) throws IOException {
        // These ranges cover method bodies only, for example the constructor as 8-9 rather than
        // its declaration 7-9; GONE points past the file's 41 lines.
        return dot(dir, "in.dot",
                node(CTOR, SHAPES_CLASS, 8, 9),
                node(INIT, SHAPES_CLASS, 12, 13),
                node(TOTAL, SHAPES_CLASS, 17, 18),
                node(AREA, SHAPES_CLASS, 23, 23),
                node(SCALE, SHAPES_CLASS, 27, 27),
                node(JOIN, SHAPES_CLASS, 32, 32),
                node(GONE, SHAPES_CLASS, 50, 51),
                external(PRINTLN),
                edge(CTOR, INIT), edge(INIT, PRINTLN), edge(TOTAL, AREA), edge(TOTAL, SCALE));
    }

    /** The label a located node carries in the fixture's Shapes.class. */
    static String at(String signature, int start, int end) {
        // Uses the same layout node() writes, so the result can be compared directly with labels
        // read back from the output.
        return signature + SHAPES_CLASS + ":" + start + "-" + end;
    }

    /** Reads a DOT file into graph and returns each node's label. */
    static Map<String, String> read(Path dot, Graph<String, DefaultEdge> graph) throws IOException {
        Map<String, String> labels = new HashMap<>();
        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        // Each DOT id is used unchanged as the vertex, so vertices equal the signature constants.
        importer.setVertexFactory(id -> id);
        importer.addVertexAttributeConsumer((pair, attr) -> {
            // Only the label attribute is recorded, so a node without a label has no entry in the
            // returned map.
            if ("label".equals(pair.getSecond())) labels.put(pair.getFirst(), attr.getValue());
        });
        try (Reader reader = Files.newBufferedReader(dot)) {
            importer.importGraph(graph, reader);
        }
        return labels;
    }

    static Map<String, String> read(Path dot) throws IOException {
        // For tests that need only the labels; the graph is built and then discarded.
        return read(dot, new DefaultDirectedGraph<>(DefaultEdge.class));
    }

    static JsonObject json(Path file) throws IOException {
        // getAsJsonObject throws if the file holds an array or any other non-object value.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
