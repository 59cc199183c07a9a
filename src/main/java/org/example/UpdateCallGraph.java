/*
 * Updates the line ranges in a DOT call graph whose vertex labels carry a method signature, a
 * class-file path and a line range, so that they match the current Java sources. run imports the
 * graph, removes random edges until no cycle is left, then visits vertices callee-first in reverse
 * topological order. Each label is parsed by MethodNodeInfo and parseFullSignature. The
 * declaration is then looked up under projectPath: first by symbol-resolved erased types, then by
 * normalized simple type names, then through a same-signature callee. Hits go into one map keyed
 * by the label's signature; labelled, non-external vertices missing from it are removed and listed
 * to a file, and the rest are exported with rebuilt labels.
 */
package org.example;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.nodeTypes.NodeWithParameters;
import com.github.javaparser.ast.nodeTypes.NodeWithRange;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.Graph;
import org.jgrapht.Graphs;
import org.jgrapht.alg.cycle.TarjanSimpleCycles;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.ImportException;
import org.jgrapht.nio.dot.DOTExporter;
import org.jgrapht.nio.dot.DOTImporter;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * Holds only static helpers and nested types; all state for one pass lives in locals of run and is
 * passed to handleInheritedMethod as arguments.
 */
public class UpdateCallGraph {
    /**
     * Graph steps run needs before the walk: cycle removal must come first because a topological
     * order exists only for an acyclic graph.
     */
    static class graphprocess {
        /**
         * Mutates the given graph in place. Each round enumerates every simple cycle and removes
         * one random edge from each cycle that still has one. An edge removed for an earlier cycle
         * may already have broken a later one, leaving fewer or no candidates there. Rounds repeat
         * until a fresh search finds no cycle. The Random is unseeded, so which edges go, and so
         * the exported edge set, can differ between runs on the same input.
         */
        public void breakCyclesRandomly(Graph<String, DefaultEdge> graph) {
            TarjanSimpleCycles<String, DefaultEdge> cycleFinder = new TarjanSimpleCycles<>(graph);
            List<List<String>> cycles = cycleFinder.findSimpleCycles();
            Random random = new Random();

            while (!cycles.isEmpty()) {
                for (List<String> cycle : cycles) {
                    List<DefaultEdge> cycleEdges = new ArrayList<>();
                    for (int i = 0; i < cycle.size(); i++) {
                        String src = cycle.get(i);
                        // The modulo wraps the last vertex back to the first, so a cycle [a, b, c]
                        // yields edges a->b, b->c and c->a, and a self-loop [a] yields a->a.
                        String tgt = cycle.get((i + 1) % cycle.size());
                        // getEdge returns null once an edge was dropped earlier in this same
                        // round, which is why edges are gathered only when still present.
                        DefaultEdge edge = graph.getEdge(src, tgt);
                        if (edge != null) {
                            cycleEdges.add(edge);
                        }
                    }
                    if (!cycleEdges.isEmpty()) {
                        DefaultEdge toRemove = cycleEdges.get(random.nextInt(cycleEdges.size()));
                        graph.removeEdge(toRemove);
                    }
                }
                cycles = new TarjanSimpleCycles<>(graph).findSimpleCycles();
            }
        }

        /**
         * Expects an acyclic graph, which breakCyclesRandomly provides; with a cycle left the
         * iterator cannot produce an order. Reversing puts callees before callers: for edges
         * A->B->C the list is C, B, A.
         */
        public List<String> computeReverseTopologicalOrder(Graph<String, DefaultEdge> graph) {
            List<String> topoOrder = new ArrayList<>();
            TopologicalOrderIterator<String, DefaultEdge> iterator = new TopologicalOrderIterator<>(graph);
            while (iterator.hasNext()) {
                topoOrder.add(iterator.next());
            }
            Collections.reverse(topoOrder);
            return topoOrder;
        }
    }

    /**
     * One vertex's location: the signature, the class path without ".class", the path with it, the
     * start and end lines, and a note. The boxed Integer lines allow null for a label that carries
     * no lines.
     */
    public static class MethodNodeInfo {
        public String methodName;
        public String filePath;
        public String classFilePath;
        public Integer startLine;
        public Integer endLine;
        /**
         * Holds the Javadoc found for the method, or an "Inherited from" note; run never writes it
         * into the exported graph.
         */
        public String comment;
        public MethodNodeInfo(String methodName, String filePath, String classFilePath,int startLine, int endLine,String comment) {
            this.methodName = methodName;
            this.filePath = filePath;
            this.classFilePath = classFilePath;
            this.startLine = startLine;
            this.endLine = endLine;
            this.comment=comment;
        }
        /**
         * Fills the fields from a DOT label; comment is left null here.
         */
        public MethodNodeInfo(String label) {
            parseLabel(label);
        }

        // Label format: "<signature>(<params>)<path>.class:<start>-<end>"
        private void parseLabel(String label) {
            // For "org.example.Foo:bar(int)org/example/Foo.class:12-30" this gives methodName
            // "org.example.Foo:bar(int)", classFilePath "org/example/Foo.class", filePath
            // "org/example/Foo" and lines 12 and 30. The first ':' and the first '-' after the ')' are the
            // separators, so the path may hold neither. Without both, only methodName is set and
            // the other fields stay null.
            label = label.trim();
            // External labels keep just the text up to the first ')' as the signature and have no
            // location, so run skips them and never removes them.
            if (label.contains("(external)")) {
                int idx = label.indexOf(")");
                methodName = label.substring(0, idx + 1);
                filePath = null;
                classFilePath = null;
                startLine = null;
                endLine = null;
                return;
            }
            int idx = label.indexOf(")");
            if (idx != -1) {
                methodName = label.substring(0, idx + 1);
                String fileAndLine = label.substring(idx + 1);
                int colonIndex = fileAndLine.indexOf(':');
                int dashIndex = fileAndLine.indexOf('-');
                if (colonIndex != -1 && dashIndex != -1) {
                    String classFilePath= fileAndLine.substring(0, colonIndex);
                    this.classFilePath=classFilePath;
                    // The ".class" position is taken from the whole remainder, so a remainder with
                    // a colon and a dash but no ".class" makes substring throw.
                    int classSuffixIndex=fileAndLine.indexOf(".class");
                    filePath=classFilePath.substring(0,classSuffixIndex);
                    String startStr = fileAndLine.substring(colonIndex + 1, dashIndex);
                    String endStr = fileAndLine.substring(dashIndex + 1);
                    try {
                        startLine = Integer.parseInt(startStr);
                        endLine = Integer.parseInt(endStr);
                    } catch (NumberFormatException e) {
                        // Lines that do not parse as integers leave both lines null while the
                        // paths stay set, so run treats the vertex as having no location.
                        startLine = null;
                        endLine = null;
                    }
                }
            } else {
                methodName = label;
                filePath = null;
                classFilePath=null;
                startLine = null;
                endLine = null;
            }
        }

        @Override
        public String toString() {
            // Omits classFilePath and comment.
            return "Method: " + methodName + "\nFile: " + filePath + "\nLines: " + startLine + "-" + endLine;
        }
    }

    /**
     * Location found in source: begin and end line of the declaration from the parser range, or -1
     * where the node has no range, and the trimmed Javadoc text or null.
     */
    public static class MethodInfo {
        public int startLine;
        public int endLine;
        public String javadoc;

        public MethodInfo(int start, int end, String doc) {
            this.startLine = start;
            this.endLine = end;
            this.javadoc = doc;
        }

        @Override
        public String toString() {
            return "Start line: " + startLine + "\nEnd line: " + endLine + "\nJavadoc: " + javadoc;
        }
    }

    /**
     * Splits a signature like "org.example.Outer$Inner:<init>(int, java.lang.String)" at its last
     * ':'. That gives classPath "Outer$Inner" (the text after the last '.'), methodName "<init>",
     * paramTypes ["int", "java.lang.String"] and isConstructor true. With no ':' after the first
     * character, classPath stays "" and the lookups fall back to the file's primary type. A
     * signature without '(' or ')' makes substring throw. Values come back as Objects, so every
     * caller casts them.
     */
    public static Map<String, Object> parseFullSignature(String fullSig) {
        Map<String, Object> result = new HashMap<>();
        int lastColon = fullSig.lastIndexOf(":");
        String classPath = "";
        String methodSig = fullSig;
        if (lastColon > 0) {
            classPath = fullSig.substring(0, lastColon);
            classPath = classPath.substring(classPath.lastIndexOf(".") + 1);
            methodSig = fullSig.substring(lastColon + 1);
        }
        String methodName = methodSig.substring(0, methodSig.indexOf('('));
        String paramList = methodSig.substring(methodSig.indexOf('(') + 1, methodSig.indexOf(')'));
        List<String> params = new ArrayList<>();
        // "()" gives an empty list, not one empty string, so a no-argument method matches a
        // declaration with zero parameters.
        if (!paramList.isEmpty()) {
            for (String param : paramList.split(",")) {
                params.add(param.trim());
            }
        }
        result.put("classPath", classPath);
        result.put("methodName", methodName);
        result.put("paramTypes", params);
        result.put("isConstructor", methodName.equals("<init>"));
        return result;
    }

    /**
     * Fallback for run when findMethodInfo finds nothing. The parser here has no symbol solver, so
     * matching goes by matchMethod's normalized type names rather than resolved types. A parse
     * failure prints the file path to standard error and returns empty.
     */
    public static Optional<MethodInfo> findMethodInfoLenient(File javaFile,
                                                       String classPath,
                                                       String methodName,
                                                       List<String> paramTypes,
                                                       boolean isConstructor) throws Exception {
        JavaParser parser = new JavaParser();
        ParseResult<CompilationUnit> result = parser.parse(javaFile);
        if (result.isSuccessful() && result.getResult().isPresent()) {
            CompilationUnit cu = result.getResult().get();
            Optional<Node> targetType = findTargetTypeLenient(cu, classPath);
            if (!targetType.isPresent()) return Optional.empty();
            return findMethodInTypeLenient(targetType.get(), methodName, paramTypes, isConstructor);
        } else {
            System.err.println("解析失败：" + javaFile.getPath());
            return Optional.empty();
        }
    }

    /**
     * Walks the '$'-separated path from a top-level type into nested ones, stopping at the first
     * segment that is not found. For "Outer$1$Inner" the segments become Outer and Inner; if every
     * segment is numeric, nothing is searched and the result is empty.
     */
    private static Optional<Node> findTargetTypeLenient(CompilationUnit cu, String classPath) {
        if (classPath == null || classPath.trim().isEmpty()) {
            return cu.getPrimaryType().map(Node.class::cast);
        }
        String[] typeNames = classPath.split("\\$");
        Optional<Node> currentType = Optional.empty();
        // Skip numeric segments (anonymous classes)
        typeNames = Arrays.stream(typeNames)
                .filter(s -> s != null)
                .map(String::trim)
                .filter(s -> !s.matches("\\d+"))
                .toArray(String[]::new);
        for (int i = 0; i < typeNames.length; i++) {
            String currentName = typeNames[i];
            if (i == 0) {
                currentType = findTopLevelTypeLenient(cu, currentName);
            } else {
                if (currentType.isPresent()) {
                    currentType = findNestedTypeLenient(currentType.get(), currentName);
                }
            }
            if (!currentType.isPresent()) break;
        }
        return currentType;
    }

    /**
     * Tries a top-level class, then an interface, then an enum of that name; no other kind of type
     * declaration is looked up.
     */
    private static Optional<Node> findTopLevelTypeLenient(CompilationUnit cu, String name) {
        Optional<ClassOrInterfaceDeclaration> cls = cu.getClassByName(name);
        if (cls.isPresent()) return Optional.of(cls.get());
        Optional<ClassOrInterfaceDeclaration> itf = cu.getInterfaceByName(name);
        if (itf.isPresent()) return Optional.of(itf.get());
        Optional<EnumDeclaration> enm = cu.getEnumByName(name);
        return enm.map(Node.class::cast);
    }

    /**
     * Unlike findNestedType, this also searches enum constants. A constant matched here yields no
     * method in findMethodInTypeLenient, which only searches class, interface and enum
     * declarations.
     */
    private static Optional<Node> findNestedTypeLenient(Node parentType, String name) {
        List<Node> members = new ArrayList<>();
        if (parentType instanceof ClassOrInterfaceDeclaration) {
            members.addAll(((ClassOrInterfaceDeclaration) parentType).getMembers());
        } else if (parentType instanceof EnumDeclaration) {
            // Enum entries are added ahead of members, so a constant wins over a nested type of
            // the same name.
            members.addAll(((EnumDeclaration) parentType).getEntries());
            members.addAll(((EnumDeclaration) parentType).getMembers());
        }
        for (Node member : members) {
            if (member instanceof ClassOrInterfaceDeclaration) {
                ClassOrInterfaceDeclaration c = (ClassOrInterfaceDeclaration) member;
                if (c.getNameAsString().equals(name)) return Optional.of(c);
            } else if (member instanceof EnumDeclaration) {
                EnumDeclaration e = (EnumDeclaration) member;
                if (e.getNameAsString().equals(name)) return Optional.of(e);
            } else if (member instanceof EnumConstantDeclaration) {
                EnumConstantDeclaration ec = (EnumConstantDeclaration) member;
                if (ec.getNameAsString().equals(name)) return Optional.of(ec);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the first declaration in source order whose name and parameters match. Constructors
     * are matched on parameters alone, since methodName is "<init>". For an enum only methods are
     * scanned, and no method can be named "<init>", so a constructor lookup there comes back
     * empty.
     */
    private static Optional<MethodInfo> findMethodInTypeLenient(Node typeNode, String methodName, List<String> paramTypes, boolean isConstructor) {
        if (typeNode instanceof ClassOrInterfaceDeclaration) {
            ClassOrInterfaceDeclaration cls = (ClassOrInterfaceDeclaration) typeNode;
            if (isConstructor) {
                for (ConstructorDeclaration ctor : cls.getConstructors()) {
                    if (matchMethod(ctor.getParameters(), paramTypes)) {
                        return Optional.of(extractInfo(ctor));
                    }
                }
            } else {
                for (MethodDeclaration method : cls.getMethods()) {
                    if (method.getNameAsString().equals(methodName) &&
                            matchMethod(method.getParameters(), paramTypes)) {
                        return Optional.of(extractInfo(method));
                    }
                }
            }
        } else if (typeNode instanceof EnumDeclaration) {
            EnumDeclaration enm = (EnumDeclaration) typeNode;
            for (MethodDeclaration method : enm.getMethods()) {
                if (method.getNameAsString().equals(methodName) &&
                        matchMethod(method.getParameters(), paramTypes)) {
                    return Optional.of(extractInfo(method));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Compares parameter lists by position after normalizeType on both sides. A declared
     * "List<String> xs" and an expected "java.util.List" both become "List". A varargs "String...
     * s" gets "..." appended, since the parameter's type excludes it, and becomes "String[]",
     * matching "java.lang.String[]".
     */
    private static boolean matchMethod(List<Parameter> parameters, List<String> expectedTypes) {
        if (parameters.size() != expectedTypes.size()) return false;
        for (int i = 0; i < parameters.size(); i++) {
            String actualRaw = parameters.get(i).getType() + (parameters.get(i).isVarArgs() ? "..." : "");
            String actual = normalizeType(actualRaw);

            String expectedRaw = expectedTypes.get(i);
            String expected = normalizeType(expectedRaw);

            if (!actual.equals(expected)) return false;
        }
        return true;
    }

    private static String normalizeType(String type) {
        if (type == null) return null;

        String s = type.trim();
        s = s.replaceAll("\\s*\\.\\.\\.", "[]");
        // One pass only removes brackets with no brackets inside, so nesting needs the loop:
        // "Map<String, List<Integer>>" goes to "Map<String, List>" and then "Map".
        while (s.contains("<")) {
            s = s.replaceAll("<[^<>]*>", "");
        }
        s = s.replaceAll("@[^\\s]+\\s*", "");

        StringBuilder arraySuffix = new StringBuilder();
        while (s.endsWith("[]")) {
            arraySuffix.append("[]");
            s = s.substring(0, s.length() - 2).trim();
        }
        // Type variables are treated as Object
        if(s.matches("^[A-Z]$") || s.matches("^[A-Z][0-9]?$") || s.matches("^(T|E|K|V|R)$")) {
            return "Object" + arraySuffix.toString();
        }
        int lastDot = s.lastIndexOf('.');
        int lastDollar = s.lastIndexOf('$');
        // Whichever of '.' or '$' comes last decides the cut, so both "Map.Entry" and
        // "java.util.Map$Entry" become "Entry"; -1 from both means the name is kept whole.
        int cut = Math.max(lastDot, lastDollar);
        String simple = (cut >= 0) ? s.substring(cut + 1).trim() : s.trim();

        return simple + arraySuffix.toString();
    }

    /**
     * Primary lookup for run and handleInheritedMethod. The solver combines reflection, for JDK
     * types, with the sources under projectPath, so matchMethodByFQN can resolve project types. It
     * is built anew on every call. Parse failures print and return empty.
     */
    public static Optional<MethodInfo> findMethodInfo(File javaFile,
                                                      String classPath,
                                                      String methodName,
                                                      List<String> paramTypes,
                                                      boolean isConstructor,
                                                      String projectPath) throws Exception {
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();
        typeSolver.add(new ReflectionTypeSolver());
        typeSolver.add(new JavaParserTypeSolver(new File(projectPath)));
        ParserConfiguration config = new ParserConfiguration().setSymbolResolver(new JavaSymbolSolver(typeSolver));
        JavaParser parser = new JavaParser(config);
        ParseResult<CompilationUnit> result = parser.parse(javaFile);
        if (result.isSuccessful() && result.getResult().isPresent()) {
            CompilationUnit cu = result.getResult().get();
            Optional<Node> targetType = findTargetType(cu, classPath);
            if (!targetType.isPresent()) return Optional.empty();
            return findMethodInType(targetType.get(), methodName, paramTypes, isConstructor);
        } else {
            System.err.println("解析失败：" + javaFile.getPath());
            return Optional.empty();
        }
    }

    /**
     * Strict counterpart of findTargetTypeLenient, sharing its empty-path rule and its stop at the
     * first missing segment.
     */
    private static Optional<Node> findTargetType(CompilationUnit cu, String classPath) {
        if (classPath == null || classPath.trim().isEmpty()) {
            return cu.getPrimaryType().map(Node.class::cast);
        }
        // Numeric segments are not skipped here, so a path through an anonymous class finds
        // nothing and run falls back to findMethodInfoLenient.
        String[] typeNames = classPath.split("\\$");
        Optional<Node> currentType = Optional.empty();
        for (int i = 0; i < typeNames.length; i++) {
            String currentName = typeNames[i];
            if (i == 0) {
                currentType = findTopLevelType(cu, currentName);
            } else {
                if (currentType.isPresent()) {
                    currentType = findNestedType(currentType.get(), currentName);
                }
            }
            if (!currentType.isPresent()) break;
        }
        return currentType;
    }

    private static Optional<Node> findTopLevelType(CompilationUnit cu, String name) {
        Optional<ClassOrInterfaceDeclaration> cls = cu.getClassByName(name);
        if (cls.isPresent()) return Optional.of(cls.get());
        Optional<ClassOrInterfaceDeclaration> itf = cu.getInterfaceByName(name);
        if (itf.isPresent()) return Optional.of(itf.get());
        Optional<EnumDeclaration> enm = cu.getEnumByName(name);
        return enm.map(Node.class::cast);
    }

    /**
     * Searches only nested classes, interfaces and enums, not enum constants.
     */
    private static Optional<Node> findNestedType(Node parentType, String name) {
        List<Node> members = new ArrayList<>();
        if (parentType instanceof ClassOrInterfaceDeclaration) {
            members.addAll(((ClassOrInterfaceDeclaration) parentType).getMembers());
        } else if (parentType instanceof EnumDeclaration) {
            members.addAll(((EnumDeclaration) parentType).getMembers());
        }
        for (Node member : members) {
            if (member instanceof ClassOrInterfaceDeclaration) {
                if (((ClassOrInterfaceDeclaration) member).getNameAsString().equals(name)) {
                    return Optional.of(member);
                }
            } else if (member instanceof EnumDeclaration) {
                if (((EnumDeclaration) member).getNameAsString().equals(name)) {
                    return Optional.of(member);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Same search order and enum handling as findMethodInTypeLenient, but parameters are compared
     * by resolved type through matchMethodByFQN.
     */
    private static Optional<MethodInfo> findMethodInType(Node typeNode, String methodName, List<String> paramTypes, boolean isConstructor) {
        if (typeNode instanceof ClassOrInterfaceDeclaration) {
            ClassOrInterfaceDeclaration cls = (ClassOrInterfaceDeclaration) typeNode;
            if (isConstructor) {
                for (ConstructorDeclaration ctor : cls.getConstructors()) {
                    if (matchMethodByFQN(ctor, paramTypes)) {
                        return Optional.of(extractInfo(ctor));
                    }
                }
            } else {
                for (MethodDeclaration method : cls.getMethods()) {
                    if (method.getNameAsString().equals(methodName) &&
                            matchMethodByFQN(method, paramTypes)) {
                        return Optional.of(extractInfo(method));
                    }
                }
            }
        } else if (typeNode instanceof EnumDeclaration) {
            EnumDeclaration enm = (EnumDeclaration) typeNode;
            for (MethodDeclaration method : enm.getMethods()) {
                if (method.getNameAsString().equals(methodName) &&
                        matchMethodByFQN(method, paramTypes)) {
                    return Optional.of(extractInfo(method));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Resolves each declared parameter type and compares the full name of its erasure with the
     * expected string exactly. So "List<String>" must be expected as "java.util.List" and an int
     * as "int". Any resolution failure counts as a mismatch rather than an error, so run falls
     * back to the lenient lookup when no declaration matched. The varargs flag is not consulted
     * here, unlike matchMethod.
     */
    private static boolean matchMethodByFQN(NodeWithParameters<?> method, List<String> expectedTypes) {
        if (method.getParameters().size() != expectedTypes.size()) return false;
        for (int i = 0; i < method.getParameters().size(); i++) {
            Type paramType = method.getParameter(i).getType();
            try {
                ResolvedType resolved = paramType.resolve();
                String actualFQN = resolved.erasure().describe();
                String expectedFQN = expectedTypes.get(i);
                if (!actualFQN.equals(expectedFQN)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 stands for a node without a range. Only methods and constructors carry a Javadoc here;
     * getContent gives the text between the comment delimiters, trimmed.
     */
    private static MethodInfo extractInfo(NodeWithRange<?> node) {
        int start = node.getRange().map(r -> r.begin.line).orElse(-1);
        int end = node.getRange().map(r -> r.end.line).orElse(-1);
        String javadoc = null;
        if (node instanceof MethodDeclaration) {
            javadoc = ((MethodDeclaration) node).getJavadocComment().map(c -> c.getContent().trim()).orElse(null);
        } else if (node instanceof ConstructorDeclaration) {
            javadoc = ((ConstructorDeclaration) node).getJavadocComment().map(c -> c.getContent().trim()).orElse(null);
        }
        return new MethodInfo(start, end, javadoc);
    }

    /**
     * Last resort in run for a method whose own source holds no match. It scans the method's
     * callees in successor order and takes the first non-constructor whose simple name and
     * parameter strings equal the current ones exactly, without normalization. That callee's
     * location is looked up in its own source. The current signature is then stored with the
     * callee's paths and either the found lines or the callee's label lines. The first name match
     * ends the search whether or not it yields an entry, and constructors never get one.
     */
    private static void handleInheritedMethod(String method,
                                              MethodNodeInfo methodNodeInfo,
                                              Graph<String, DefaultEdge> graph,
                                              Map<String, MethodNodeInfo> map,
                                              Map<String, String> nodeLabelMap,
                                              String projectPath) {
        // Successors are read from the graph after cycle breaking, so a callee whose edge was
        // dropped is not considered.
        List<String> calledNodes = Graphs.successorListOf(graph, method);

        Map<String, Object> currentParsed = parseFullSignature(methodNodeInfo.methodName);
        String currentMethodName = (String) currentParsed.get("methodName");
        List<String> currentParamTypes = (List<String>) currentParsed.get("paramTypes");
        boolean currentIsConstructor = (Boolean) currentParsed.get("isConstructor");

        if (currentIsConstructor) {
            return;
        }

        for (String calledNode : calledNodes) {
            // Uses the original label, not an entry already placed in map, so the callee's
            // location comes from the input file.
            String calledNodeLabel = nodeLabelMap.get(calledNode);
            if (calledNodeLabel == null) continue;

            MethodNodeInfo calledMethodInfo = new MethodNodeInfo(calledNodeLabel);
            // A label with no ')' holds no signature to parse or match.
            if (!calledMethodInfo.methodName.contains(")")) continue;

            Map<String, Object> calledParsed = parseFullSignature(calledMethodInfo.methodName);
            String calledMethodName = (String) calledParsed.get("methodName");
            List<String> calledParamTypes = (List<String>) calledParsed.get("paramTypes");
            boolean calledIsConstructor = (Boolean) calledParsed.get("isConstructor");

            if (calledIsConstructor) {
                continue;
            }

            // Parameter lists compare as raw strings, so "java.util.List" and "List" differ here.
            if (currentMethodName.equals(calledMethodName) && currentParamTypes.equals(calledParamTypes)) {
                // A match without a location, or with no source file below, still ends the loop,
                // leaving the current method out of map.
                if (calledMethodInfo.filePath == null || calledMethodInfo.startLine == null || calledMethodInfo.endLine == null) {
                    break;
                }
                // Strip inner class suffix to get the source file path
                Pattern pattern = Pattern.compile("^([^$]+)(?:\\$.*)?$");
                Matcher m = pattern.matcher(calledMethodInfo.filePath);
                String path = m.matches() ? m.group(1) : calledMethodInfo.filePath;
                // projectPath is joined by plain concatenation, so it must end with a separator;
                // "src/" and "org/example/Base" give "src/org/example/Base.java".
                String filePath=projectPath+path+".java";
                boolean exists = Files.exists(Paths.get(filePath));
                if(!exists){
                    break;
                }
                File file = new File(filePath);
                String calledClassPath = (String) calledParsed.get("classPath");
                boolean isConstructor = (Boolean) calledParsed.get("isConstructor");

                try {
                    // Only the strict lookup is tried for the callee, no lenient one; when it
                    // misses, the lines already in the callee's label are used.
                    Optional<MethodInfo> info = findMethodInfo(file, calledClassPath, calledMethodName, calledParamTypes, isConstructor,projectPath);
                    if (info.isPresent()) {
                        MethodInfo inheritedMethodInfo = info.get();
                        MethodNodeInfo updatedCurrentMethodInfo = new MethodNodeInfo(
                                methodNodeInfo.methodName,
                                calledMethodInfo.filePath,
                                calledMethodInfo.classFilePath,
                                inheritedMethodInfo.startLine,
                                inheritedMethodInfo.endLine,
                                "Inherited from " + calledMethodInfo.filePath
                        );
                        map.put(methodNodeInfo.methodName, updatedCurrentMethodInfo);
                    } else {
                        MethodNodeInfo updatedCurrentMethodInfo = new MethodNodeInfo(
                                methodNodeInfo.methodName,
                                calledMethodInfo.filePath,
                                calledMethodInfo.classFilePath,
                                calledMethodInfo.startLine,
                                calledMethodInfo.endLine,
                                "Inherited from " + calledMethodInfo.filePath
                        );
                        map.put(methodNodeInfo.methodName, updatedCurrentMethodInfo);
                    }
                } catch (Exception e) {
                    // Errors are printed and swallowed, so run continues and the current method
                    // stays out of map.
                    System.err.println("查找继承方法信息时出错: " + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Draws a 50-cell bar on one console line; the '\r' moves back so each call overwrites the
     * last. For 3 of 8, percent is 37 (37.5 truncated) and filled is 18 (18.5 truncated). A
     * newline is printed once current reaches total. run only calls it inside its loop, so total
     * is at least 1.
     */
    public static void progressBar(int current, int total) {
        int percent = (int) ((current * 100.0) / total);
        int barLen = 50;
        int filled = (int) ((barLen * percent) / 100.0);
        String bar = "█".repeat(filled) + " ".repeat(barLen - filled);
        String line = String.format("\rProgress: [%s] %3d%% (%d/%d)", bar, percent, current, total);
        System.out.print(line);
        if (current == total) System.out.println();
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        // Arguments by position are the input DOT, output DOT, source root and removed-node list;
        // fewer than four throws.
        run(args[0], args[1], args[2], args[3]);
    }

    /**
     * One full pass from input file to the two output files; an import failure prints and returns
     * before either output is written.
     */
    public static void run(String dotFilePath, String outputDotPath, String projectPath, String removedNodesFilePath) throws Exception {
        System.out.println("更新调用图中的行号....");
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Map<String, String> nodeLabelMap = new HashMap<>();

        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        // Vertices are the raw DOT ids, and labels are kept aside in nodeLabelMap under those ids;
        // a vertex that appears only in an edge gets no entry.
        importer.setVertexFactory(id -> id);
        importer.addVertexAttributeConsumer((pair, attr) -> {
            if (attr != null && "label".equals(pair.getSecond())) {
                String nodeId = pair.getFirst();
                nodeLabelMap.put(nodeId, attr.getValue());
            }
        });

        try (Reader reader = new FileReader(dotFilePath)) {
            importer.importGraph(graph, reader);
        } catch (ImportException e) {
            System.err.println("DOT 解析错误: " + e.getMessage());
            return;
        } catch (Exception e) {
            System.err.println("读取失败: " + e.getClass().getName());
            e.printStackTrace();
            return;
        }
        // Counted before cycle breaking; the later count is taken after both the edge removal and
        // the walk.
        System.out.println("图中环处理前边数："+graph.edgeSet().size());
        graphprocess graphprocess = new graphprocess();
        // Must precede the order computation; the edges it removes stay removed in the exported
        // graph.
        graphprocess.breakCyclesRandomly(graph);
        List<String> reverseTopoOrder = graphprocess.computeReverseTopologicalOrder(graph);
        // Keyed by the label's signature text, while removal and export below look vertices up by
        // DOT id, so a vertex counts as resolved only when its id equals that signature.
        Map<String, MethodNodeInfo> map = new HashMap<>();

        int totalMethods = reverseTopoOrder.size();
        int processedMethods = 0;

        for (String method : reverseTopoOrder) {
            processedMethods++;
            progressBar(processedMethods, totalMethods);
            // A vertex without a label (one named only in an edge) is skipped and kept, like the
            // removal below keeps it.
            String label = nodeLabelMap.get(method);
            if (label == null) continue;
            MethodNodeInfo methodNodeInfo = new MethodNodeInfo(label);
            // A label without a path and both lines gets no entry; later it is removed unless it
            // is external.
            if (methodNodeInfo.filePath != null && methodNodeInfo.startLine != null && methodNodeInfo.endLine != null) {
                Map<String, Object> parsed = parseFullSignature(methodNodeInfo.methodName);
                String classPath = (String) parsed.get("classPath");
                String methodName = (String) parsed.get("methodName");
                List<String> paramTypes = (List<String>) parsed.get("paramTypes");
                boolean isConstructor = (Boolean) parsed.get("isConstructor");
                // Everything from the first '$' is dropped, since nested classes live in the outer
                // class's source: "org/example/Outer$Inner" leads to projectPath +
                // "org/example/Outer.java".
                Pattern pattern = Pattern.compile("^([^$]+)(?:\\$.*)?$");
                Matcher m = pattern.matcher(methodNodeInfo.filePath);
                String path = m.matches() ? m.group(1) : methodNodeInfo.filePath;
                String filePath = projectPath + path + ".java";
                boolean exists = Files.exists(Paths.get(filePath));
                // Without a source file the vertex gets no entry and is removed later.
                if (!exists) {
                    continue;
                }
                File file = new File(filePath);
                // Three tiers in order: resolved types, then normalized names, then a
                // same-signature callee.
                Optional<MethodInfo> info = findMethodInfo(file, classPath, methodName, paramTypes, isConstructor, projectPath);
                if (info.isPresent()) {
                    MethodInfo methodInfo = info.get();
                    // Keeps the label's paths and signature; only the lines and Javadoc come from
                    // the source.
                    MethodNodeInfo updatedMethodInfo = new MethodNodeInfo(methodNodeInfo.methodName, methodNodeInfo.filePath, methodNodeInfo.classFilePath, methodInfo.startLine, methodInfo.endLine, methodInfo.javadoc);
                    map.put(methodNodeInfo.methodName, updatedMethodInfo);
                } else {
                    Optional<MethodInfo> lenientInfo = findMethodInfoLenient(file, classPath, methodName, paramTypes, isConstructor);
                    if (lenientInfo.isPresent()) {
                        MethodInfo methodInfo = lenientInfo.get();
                        MethodNodeInfo updatedMethodInfo = new MethodNodeInfo(methodNodeInfo.methodName, methodNodeInfo.filePath, methodNodeInfo.classFilePath, methodInfo.startLine, methodInfo.endLine, methodInfo.javadoc);
                        map.put(methodNodeInfo.methodName, updatedMethodInfo);
                    } else {
                        handleInheritedMethod(method, methodNodeInfo, graph, map, nodeLabelMap, projectPath);
                    }
                }
            }
        }
        System.out.println("图中环处理后边数："+graph.edgeSet().size());
        System.out.println("删除节点中......");
        Set<String> nodesToRemove = new HashSet<>();
        Set<String> removedNodesInfo = new HashSet<>();
        // Only labelled vertices are candidates, so edge-only vertices survive as well as external
        // ones.
        for (String nodeId : graph.vertexSet()) {
            String label = nodeLabelMap.get(nodeId);
            if (label != null && !map.containsKey(nodeId) && !label.contains("(external)")) {
                nodesToRemove.add(nodeId);
                removedNodesInfo.add(nodeId + " [label=\"" + label + "\"]");
            }
        }

        // Collected first and removed afterwards, because removing from the graph while iterating
        // its vertex set would break the iteration; each removal also drops the vertex's edges.
        for (String nodeId : nodesToRemove) {
            graph.removeVertex(nodeId);
        }

        // One line per removed vertex in DOT node syntax, id [label="..."]; the HashSet gives no
        // fixed order. A write error is printed and the export still runs.
        try (PrintWriter writer = new PrintWriter(new FileWriter(removedNodesFilePath))) {
            for (String removedNodeInfo : removedNodesInfo) {
                writer.println(removedNodeInfo);
            }
        } catch (IOException e) {
            System.err.println("保存删除节点信息时出错: " + e.getMessage());
        }

        // Ids are wrapped in quotes since signatures contain characters such as '.', ':' and '('
        // that bare DOT ids cannot hold.
        DOTExporter<String, DefaultEdge> exporter = new DOTExporter<>(v -> "\"" + v + "\"");
        exporter.setVertexAttributeProvider(nodeId -> {
            Map<String, Attribute> attr = new LinkedHashMap<>();
            // Falls back to the id itself for a vertex without a label.
            String label = nodeLabelMap.getOrDefault(nodeId, nodeId);
            if (map.containsKey(nodeId)) {
                MethodNodeInfo info = map.get(nodeId);
                if (info.filePath != null && info.startLine != null && info.endLine != null) {
                    label = nodeId + info.classFilePath + ":" + info.startLine + "-" + info.endLine;
                }
            }
            attr.put("label", DefaultAttribute.createAttribute(label));
            return attr;
        });

        // The printed count is of removed vertices only; the edges that went with them are not
        // counted.
        Writer writer = new FileWriter(outputDotPath);
        exporter.exportGraph(graph, writer);
        writer.close();
        System.out.println("删除了 " + nodesToRemove.size() + " 个节点");
        System.out.println("DOT 文件已更新并保存到：" + outputDotPath);
        System.out.println("被删除节点信息已保存到：" + removedNodesFilePath);
    }
}
