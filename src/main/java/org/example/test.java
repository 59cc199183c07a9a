/*
 * Rewrites the line ranges in a DOT call graph whose vertex labels hold a method signature, a
 * class-file path and a start-end line pair, by finding each method's declaration in the Java
 * sources under a project root. run imports the graph and a map of vertex labels, removes random
 * edges until no cycle remains, then visits vertices in reverse topological order so that callees
 * come before their callers. Each vertex is looked up first with symbol-resolved parameter types,
 * then by simple type names, then through a callee with the same name and parameters. Its label is
 * rebuilt on success, and the vertex is removed otherwise. The graph and the label map are shared
 * mutable state; the output DOT file is rewritten after every 100 labelled vertices handled and at
 * the end, and most removed vertices are appended to a log.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.Graph;
import org.jgrapht.Graphs;
import org.jgrapht.alg.cycle.TarjanSimpleCycles;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.dot.DOTExporter;
import org.jgrapht.nio.dot.DOTImporter;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * Holds only static members and nested helper types; main passes its four arguments to run, which
 * drives everything else.
 */
public class test {

    /**
     * run calls breakCyclesRandomly before computeReverseTopologicalOrder because a topological
     * order exists only for a graph without cycles; both methods work on the graph passed in and
     * keep no state of their own.
     */
    static class graphprocess {

        // 在每个环中随机删除一条边，直到图中无环
        public void breakCyclesRandomly(Graph<String, DefaultEdge> graph) {
            // findSimpleCycles lists every simple cycle as its vertex sequence, and their number
            // can grow exponentially with how densely vertices are connected, so this enumeration
            // can be slow on tangled call graphs.
            TarjanSimpleCycles<String, DefaultEdge> cycleFinder = new TarjanSimpleCycles<>(graph);
            List<List<String>> cycles = cycleFinder.findSimpleCycles();
            // Unseeded, so which edge goes, and with it the processing order and which callees
            // handleInheritedMethodAndUpdate sees, can differ between runs on the same input.
            Random random = new Random();

            while (!cycles.isEmpty()) {
                for (List<String> cycle : cycles) {
                    List<DefaultEdge> cycleEdges = new ArrayList<>();
                    for (int i = 0; i < cycle.size(); i++) {
                        String src = cycle.get(i);
                        // The modulo closes the cycle: for [a, b, c] the pairs are a-b, b-c and
                        // c-a, and a self-loop listed as [a] yields the single pair a-a.
                        String tgt = cycle.get((i + 1) % cycle.size());
                        DefaultEdge edge = graph.getEdge(src, tgt);
                        // An edge removed earlier in this pass gives null and is skipped, so a
                        // cycle already broken by that removal still loses one of its remaining
                        // edges.
                        if (edge != null) {
                            cycleEdges.add(edge);
                        }
                    }
                    if (!cycleEdges.isEmpty()) {
                        DefaultEdge toRemove = cycleEdges.get(random.nextInt(cycleEdges.size()));
                        graph.removeEdge(toRemove);
                    }
                }
                // After one pass every listed cycle is broken, and removing edges cannot create a
                // cycle, so this re-check normally finds none and ends the loop.
                cycles = new TarjanSimpleCycles<>(graph).findSimpleCycles();
            }
        }

        /**
         * TopologicalOrderIterator yields each vertex after all of its predecessors; reversing
         * puts callees first, e.g. edges a->b->c give a, b, c, returned as c, b, a, so a caller is
         * visited only after the methods it calls have been relabelled or removed.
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
     * Pairs a class-file path with a start line and an end line.
     */
    public static class Methodlocattion {
        public String classFilePath;
        public Integer startLine;
        public Integer endLine;

        public Methodlocattion(String path, int startLine, int endLine) {
            classFilePath = path;
            this.startLine = startLine;
            this.endLine = endLine;
        }
    }

    /**
     * Holds one parsed vertex label; filePath is null when the label gives no file, and run
     * removes any vertex whose filePath is null.
     */
    public static class MethodNodeInfo {
        /**
         * Everything up to and including the first ')', such as "pkg.A:run(int)", which
         * parseFullSignature splits further.
         */
        public String methodName;
        public String filePath;
        public String classFilePath;
        public Integer startLine;
        public Integer endLine;
        public String comment;

        public MethodNodeInfo(String methodName, String filePath, String classFilePath, int startLine, int endLine, String comment) {
            this.methodName = methodName;
            this.filePath = filePath;
            this.classFilePath = classFilePath;
            this.startLine = startLine;
            this.endLine = endLine;
            this.comment = comment;
        }

        /**
         * Fields that parseLabel does not assign keep their null defaults, e.g. every location
         * field when a ')' is found but ':' or '-' is missing.
         */
        public MethodNodeInfo(String label) {
            parseLabel(label);
        }

        /**
         * Reads labels shaped "<signature><classFilePath>:<start>-<end>". The signature ends at the
         * first ')', classFilePath runs to the first ':', and filePath is the text before ".class".
         * "pkg.A:run(int)pkg/A.class:12-30" gives methodName "pkg.A:run(int)", classFilePath
         * "pkg/A.class", filePath "pkg/A" and lines 12 and 30.
         */
        private void parseLabel(String label) {
            label = label.trim();
            // Labels marked "(external)" keep only the text through the first ')' as the name;
            // with filePath null, run removes them, and removeNodeNow does not log them.
            if (label.contains("(external)")) {
                int idx = label.indexOf(")");
                this.methodName = label.substring(0, idx + 1);
                this.filePath = null;
                this.classFilePath = null;
                this.startLine = null;
                this.endLine = null;
                return;
            }

            int idx = label.indexOf(")");
            if (idx != -1) {
                this.methodName = label.substring(0, idx + 1);
                String fileAndLine = label.substring(idx + 1);
                int colonIndex = fileAndLine.indexOf(':');
                int dashIndex = fileAndLine.indexOf('-');

                // Without both separators, methodName is set but every location field keeps its
                // null default, so run removes the vertex.
                if (colonIndex != -1 && dashIndex != -1) {
                    String classFilePath = fileAndLine.substring(0, colonIndex);
                    this.classFilePath = classFilePath;
                    // The index is found in fileAndLine but cuts classFilePath at the right place
                    // because both strings begin at the same character.
                    int classSuffixIndex = fileAndLine.indexOf(".class");
                    this.filePath = classFilePath.substring(0, classSuffixIndex);
                    String startStr = fileAndLine.substring(colonIndex + 1, dashIndex);
                    String endStr = fileAndLine.substring(dashIndex + 1);
                    try {
                        this.startLine = Integer.parseInt(startStr);
                        this.endLine = Integer.parseInt(endStr);
                    } catch (NumberFormatException e) {
                        this.startLine = null;
                        this.endLine = null;
                    }
                }
            } else {
                // A label with no ')' becomes the whole method name. With no file, run removes
                // the node before parseFullSignature, which needs a '(' and a ')'.
                this.methodName = label;
                this.filePath = null;
                this.classFilePath = null;
                this.startLine = null;
                this.endLine = null;
            }
        }

        @Override
        public String toString() {
            return "Method: " + methodName + "\nFile: " + filePath + "\nLines: " + startLine + "-" + endLine;
        }
    }

    /**
     * Result of a declaration lookup: the begin and end lines of the JavaParser range, -1 if the
     * node has no range, and the trimmed Javadoc text or null.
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
     * Splits at the last ':' into a class part and a method part. "pkg.Outer$Inner:run(int,
     * java.lang.String)" gives classPath "Outer$Inner" (the text after the last '.'), methodName
     * "run" and paramTypes ["int", "java.lang.String"]. With no ':' at index 1 or later, classPath
     * is "" and the whole string is the method part, which must contain '(' and ')'. isConstructor
     * is true only for the name "<init>".
     */
    public static Map<String, Object> parseFullSignature(String fullSig) {
        Map<String, Object> result = new HashMap<>();
        int lastColon = fullSig.lastIndexOf(":");
        String classPath = "";
        String methodSig = fullSig;
        if (lastColon > 0) {
            classPath = fullSig.substring(0, lastColon);
            // lastIndexOf returns -1 when there is no '.', so the +1 keeps the whole class part,
            // e.g. "Outer" stays "Outer".
            classPath = classPath.substring(classPath.lastIndexOf(".") + 1);
            methodSig = fullSig.substring(lastColon + 1);
        }
        String methodName = methodSig.substring(0, methodSig.indexOf('('));
        String paramList = methodSig.substring(methodSig.indexOf('(') + 1, methodSig.indexOf(')'));
        List<String> params = new ArrayList<>();
        // "()" gives an empty parameter list rather than a list holding one empty string.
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

    // 不使用符号解析，按简单类型名匹配参数
    public static Optional<MethodInfo> findMethodInfoLenient(File javaFile, String classPath, String methodName, List<String> paramTypes, boolean isConstructor) throws Exception {
        // No symbol resolver is set, so types are compared as written in the source after
        // normalizeType; a parse failure is reported on stderr and yields empty.
        JavaParser parser = new JavaParser();
        ParseResult<CompilationUnit> result = parser.parse(javaFile);

        if (!result.isSuccessful() || !result.getResult().isPresent()) {
            System.err.println("解析失败：" + javaFile.getPath());
            return Optional.empty();
        }
        CompilationUnit cu = result.getResult().get();
        Optional<Node> targetType = findTargetTypeLenient(cu, classPath);
        if (!targetType.isPresent()) return Optional.empty();

        return findMethodInTypeLenient(targetType.get(), methodName, paramTypes, isConstructor);
    }

    private static Optional<Node> findTargetTypeLenient(CompilationUnit cu, String classPath) {
        if (classPath == null || classPath.trim().isEmpty()) {
            // An empty classPath falls back to the compilation unit's primary type, the top-level
            // type named like the file.
            return cu.getPrimaryType().map(Node.class::cast);
        }

        String[] typeNames = classPath.split("\\$");
        Optional<Node> currentType = Optional.empty();

        // 去掉匿名类的数字编号
        typeNames=java.util.Arrays.stream(typeNames)
                .filter(s -> s != null)
                .map(String::trim)
                .filter(s -> !s.matches("\\d+"))
                .toArray(String[]::new);
        // The first name is looked up among top-level types and each later one inside the type
        // found before it; the first miss ends the walk with empty. For "Outer$1$Inner" the filter
        // above leaves Outer, then Inner.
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
     * Tries classes, then interfaces, then enums declared at top level; other kinds of type
     * declaration are not matched.
     */
    private static Optional<Node> findTopLevelTypeLenient(CompilationUnit cu, String name) {
        Optional<ClassOrInterfaceDeclaration> cls = cu.getClassByName(name);
        if (cls.isPresent()) return Optional.of(cls.get());

        Optional<ClassOrInterfaceDeclaration> itf = cu.getInterfaceByName(name);
        if (itf.isPresent()) return Optional.of(itf.get());

        Optional<EnumDeclaration> enm = cu.getEnumByName(name);
        return enm.map(Node.class::cast);
    }

    private static Optional<Node> findNestedTypeLenient(Node parentType, String name) {
        List<Node> members = new ArrayList<>();

        if (parentType instanceof ClassOrInterfaceDeclaration) {
            members.addAll(((ClassOrInterfaceDeclaration) parentType).getMembers());
        } else if (parentType instanceof EnumDeclaration) {
            // Enum constants are checked before the enum's members, so a constant wins over a
            // nested type of the same name.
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
     * Returns the first match in declaration order. Constructors are matched by parameters alone,
     * methods by name and parameters. For an enum only methods are searched, so a constructor
     * request on an enum yields empty.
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
                    if (method.getNameAsString().equals(methodName)) {
                        if (matchMethod(method.getParameters(), paramTypes)) {
                            return Optional.of(extractInfo(method));
                        }
                    }
                }
            }
        } else if (typeNode instanceof EnumDeclaration) {
            EnumDeclaration enm = (EnumDeclaration) typeNode;
            for (MethodDeclaration method : enm.getMethods()) {
                if (method.getNameAsString().equals(methodName)) {
                    if (matchMethod(method.getParameters(), paramTypes)) {
                        return Optional.of(extractInfo(method));
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Both lists must have the same length and agree position by position after normalizeType.
     */
    private static boolean matchMethod(List<Parameter> parameters, List<String> expectedTypes) {
        if (parameters.size() != expectedTypes.size()) return false;
        for (int i = 0; i < parameters.size(); i++) {
            // getType gives the element type of a varargs parameter, so "..." is appended to make
            // "String... args" read "String...", which normalizeType turns into "String[]".
            String actualRaw = parameters.get(i).getType() + (parameters.get(i).isVarArgs() ? "..." : "");
            String actual = normalizeType(actualRaw);

            String expectedRaw = expectedTypes.get(i);
            String expected = normalizeType(expectedRaw);

            if (!actual.equals(expected)) return false;
        }
        return true;
    }

    // 去掉泛型、注解和包名，类型变量统一为 Object
    private static String normalizeType(String type) {
        if (type == null) return null;
        String s = type.trim();
        s = s.replaceAll("\\s*\\.\\.\\.", "[]");
        while (s.contains("<")) s = s.replaceAll("<[^<>]*>", "");
        // Drops each annotation up to the next whitespace, so "@NonNull String" becomes "String".
        s = s.replaceAll("@[^\\s]+\\s*", "");
        StringBuilder arraySuffix = new StringBuilder();
        // Array suffixes are set aside so the base name can be tested and shortened, then
        // restored: "java.lang.String[][]" ends as "String[][]".
        while (s.endsWith("[]")) {
            arraySuffix.append("[]");
            s = s.substring(0, s.length() - 2).trim();
        }
        // A single capital letter, optionally followed by one digit, counts as a type variable, so
        // "T[]" becomes "Object[]"; a class named with one capital letter is treated the same way.
        if (s.matches("^[A-Z]$") || s.matches("^[A-Z][0-9]?$") || s.matches("^(T|E|K|V|R)$")) {
            return "Object" + arraySuffix.toString();
        }
        int lastDot = s.lastIndexOf('.');
        int lastDollar = s.lastIndexOf('$');
        // Keeps the part after the last '.' or '$', so "java.util.Map$Entry" and "Map.Entry" both
        // give "Entry".
        int cut = Math.max(lastDot, lastDollar);
        String simple = (cut >= 0) ? s.substring(cut + 1).trim() : s.trim();
        return simple + arraySuffix.toString();
    }

    // 使用符号解析，按全限定类型名匹配参数
    public static Optional<MethodInfo> findMethodInfo(File javaFile, String classPath, String methodName, List<String> paramTypes, boolean isConstructor, String projectPath) throws Exception {
        // A new solver and parser are built on each call; types resolve against the JDK by
        // reflection and against the sources under projectPath.
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();
        typeSolver.add(new ReflectionTypeSolver());
        typeSolver.add(new JavaParserTypeSolver(new File(projectPath)));
        ParserConfiguration config = new ParserConfiguration().setSymbolResolver(new JavaSymbolSolver(typeSolver));
        JavaParser parser = new JavaParser(config);

        ParseResult<CompilationUnit> result = parser.parse(javaFile);
        // On this failure run goes on to the lenient lookup, which parses the same file again.
        if (!result.isSuccessful() || !result.getResult().isPresent()) {
            System.err.println("解析失败：" + javaFile.getPath());
            return Optional.empty();
        }

        CompilationUnit cu = result.getResult().get();
        Optional<Node> targetType = findTargetType(cu, classPath);
        if (!targetType.isPresent()) return Optional.empty();

        return findMethodInType(targetType.get(), methodName, paramTypes, isConstructor);
    }

    /**
     * Unlike findTargetTypeLenient, numeric segments are kept, so "Outer$1" finds no type here.
     */
    private static Optional<Node> findTargetType(CompilationUnit cu, String classPath) {
        if (classPath == null || classPath.trim().isEmpty()) {
            return cu.getPrimaryType().map(Node.class::cast);
        }

        // classPath is split on '$' without dropping numbered segments.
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
     * Unlike findNestedTypeLenient, enum constants are not considered here.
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
     * Same search order as findMethodInTypeLenient, but parameters are compared by resolved,
     * erased type names.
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
                    if (method.getNameAsString().equals(methodName)) {
                        if (matchMethodByFQN(method, paramTypes)) {
                            return Optional.of(extractInfo(method));
                        }
                    }
                }
            }
        } else if (typeNode instanceof EnumDeclaration) {
            EnumDeclaration enm = (EnumDeclaration) typeNode;
            for (MethodDeclaration method : enm.getMethods()) {
                if (method.getNameAsString().equals(methodName)) {
                    if (matchMethodByFQN(method, paramTypes)) {
                        return Optional.of(extractInfo(method));
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Returns false on a count mismatch, on any differing type, or when a parameter type cannot be
     * resolved; in every such case run goes on to the lenient lookup.
     */
    private static boolean matchMethodByFQN(NodeWithParameters<?> method, List<String> expectedTypes) {
        if (method.getParameters().size() != expectedTypes.size()) return false;

        for (int i = 0; i < method.getParameters().size(); i++) {
            Type paramType = method.getParameter(i).getType();

            try {
                // erasure().describe() yields names such as "java.util.List" for List<String>,
                // "int" for a primitive and "java.lang.String[]" for String[], so the label must
                // write expected types the same way. A varargs parameter resolves to its element
                // type here, without the suffix that matchMethod adds.
                ResolvedType resolved = paramType.resolve();
                String actualFQN = resolved.erasure().describe();
                String expectedFQN = expectedTypes.get(i);
                if (!actualFQN.equals(expectedFQN)) return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Line numbers are 1-based from the parsed file; -1 appears only when a node carries no range.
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
     * Runs when a vertex's own file has no matching declaration. It looks among the vertex's
     * callees for one with the same simple name and exactly equal parameter strings whose label
     * has a file and both lines. It then gives the vertex that callee's class-file path, with
     * lines from findMethodInfo or, when that lookup is empty, the callee's recorded lines. The
     * first such callee wins; constructors always return false.
     */
    private static boolean handleInheritedMethodAndUpdate(
            String nodeId,
            MethodNodeInfo methodNodeInfo,
            Graph<String, DefaultEdge> graph,
            Map<String, String> nodeLabelMap,
            String projectPath) {

        // Removed vertices are no longer in the graph, so only callees still present are
        // considered, all of them already visited by run because of the reverse topological order.
        List<String> calledNodes = Graphs.successorListOf(graph, nodeId);
        Map<String, Object> currentParsed = test.parseFullSignature(methodNodeInfo.methodName);
        String currentMethodName = (String) currentParsed.get("methodName");
        List<String> currentParamTypes = (List<String>) currentParsed.get("paramTypes");
        boolean currentIsConstructor = (boolean) currentParsed.get("isConstructor");

        if (currentIsConstructor) return false;

        for (String calledNode : calledNodes) {
            String calledNodeLabel = nodeLabelMap.get(calledNode);
            if (calledNodeLabel == null) continue;

            MethodNodeInfo calledMethodInfo = new MethodNodeInfo(calledNodeLabel);
            Map<String, Object> calledParsed = test.parseFullSignature(calledMethodInfo.methodName);
            String calledMethodName = (String) calledParsed.get("methodName");
            List<String> calledParamTypes = (List<String>) calledParsed.get("paramTypes");
            boolean calledIsConstructor = (boolean) calledParsed.get("isConstructor");

            if (calledIsConstructor) continue;

            // Parameter lists are compared as raw strings, so "java.lang.String" and "String" do
            // not match here.
            if (currentMethodName.equals(calledMethodName)
                    && currentParamTypes.equals(calledParamTypes)
                    && calledMethodInfo.filePath != null
                    && calledMethodInfo.startLine != null
                    && calledMethodInfo.endLine != null) {

                // Keeps the text before the first '$', since nested types live in their outer
                // type's source file: "pkg/Outer$Inner" becomes "pkg/Outer", read as projectPath +
                // "pkg/Outer.java". projectPath is joined without a separator, so it needs a
                // trailing one.
                Pattern pattern = Pattern.compile("^([^$]+)(?:\\$.*)?$");
                Matcher m = pattern.matcher(calledMethodInfo.filePath);
                String simplePath = m.matches() ? m.group(1) : calledMethodInfo.filePath;
                String filePath = projectPath + simplePath + ".java";

                if (!Files.exists(Paths.get(filePath))) continue;
                File file = new File(filePath);

                String calledClassPath = (String) calledParsed.get("classPath");
                boolean isCtor = (boolean) calledParsed.get("isConstructor");
                try {
                    Optional<test.MethodInfo> info = test.findMethodInfo(file, calledClassPath, calledMethodName, calledParamTypes, isCtor,projectPath);
                    if (info.isPresent()) {
                        test.MethodInfo inherited = info.get();
                        // The current node takes the called node's classFilePath, so its label now
                        // points at that declaration.
                        updateNodeLabelInMap(nodeId, calledMethodInfo.classFilePath, inherited.startLine, inherited.endLine, nodeLabelMap);
                        return true;
                    } else {
                        // Falls back to the callee's own recorded lines when its declaration is
                        // not found again.
                        updateNodeLabelInMap(nodeId, calledMethodInfo.classFilePath, calledMethodInfo.startLine, calledMethodInfo.endLine, nodeLabelMap);
                        return true;
                    }
                } catch (Exception e) {
                    // A failing lookup moves on to the next matching callee instead of ending the
                    // search.
                    System.err.println("继承方法定位异常: " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Redraws a 50-cell bar on the same console line by starting with a carriage return. For 37 of
     * 120, percent is 30 after truncation and 15 cells are filled; a newline ends the bar only
     * when current equals total. total must be positive.
     */
    public static void progressBar(int current, int total) {
        int percent = (int) (current * 100.0 / total);
        int barLen = 50;
        int filled = (int) (barLen * percent / 100.0);
        String bar = "█".repeat(filled) + " ".repeat(barLen - filled);
        String line = String.format("\rProgress: [%s] %3d%% (%d/%d)", bar, percent, current, total);
        System.out.print(line);
        if (current == total) System.out.println();
        System.out.flush();
    }

    /**
     * Rebuilds the label in parseLabel's shape, taking the vertex id as the signature through ')':
     * id "pkg.A:run(int)", path "pkg/A.class", 12 and 30 give "pkg.A:run(int)pkg/A.class:12-30".
     * Only the map changes; the graph is untouched.
     */
    private static void updateNodeLabelInMap(String nodeId, String path, int startLine, int endLine, Map<String, String> nodeLabelMap) {
        String newLabel = nodeId + path + ":" + startLine + "-" + endLine;
        nodeLabelMap.put(nodeId, newLabel);
    }

    // 写当前图到dot文件
    private static void flushGraphToDot(Graph<String, DefaultEdge> graph, Map<String, String> nodeLabelMap, String outputDotPath) throws IOException {
        // Vertex ids are written as quoted DOT ids, and each label comes from the map, falling
        // back to the id; the file is overwritten in full on every call, and label is the only
        // attribute written.
        DOTExporter<String, DefaultEdge> exporter = new DOTExporter<>(v -> "\"" + v + "\"");
        exporter.setVertexAttributeProvider(nodeId -> {
            Map<String, Attribute> attr = new LinkedHashMap<>();
            String label = nodeLabelMap.getOrDefault(nodeId, nodeId);
            attr.put("label", DefaultAttribute.createAttribute(label));
            return attr;
        });
        try (Writer w = new FileWriter(outputDotPath)) {
            exporter.exportGraph(graph, w);
        }
    }

    // 立刻移除节点并写删除文件
    private static void removeNodeNow(Graph<String, DefaultEdge> graph, Map<String, String> nodeLabelMap, PrintWriter removedWriter, String nodeId) {
        // The log line uses DOT node syntax with the latest label; vertices with no label or an
        // "(external)" label are removed without being logged.
        String label = nodeLabelMap.get(nodeId);
        if (label != null && !label.contains("(external)")) {
            removedWriter.println(nodeId + " [label=\"" + label + "\"]");
        }
        // removeVertex also drops every edge touching the vertex, so its callers no longer see it
        // when they are visited.
        graph.removeVertex(nodeId);
        nodeLabelMap.remove(nodeId);
    }

    // 参数：输入的DOT文件路径、输出的DOT文件路径、项目根目录、记录删除节点信息的文件路径
    public static void main(String[] args) throws Exception {
        // Expects four arguments in this order; with fewer, an exception is thrown before anything
        // is read.
        run(args[0], args[1], args[2], args[3]);
    }

    // 更新节点行号，批量写dot文件并立即写删除节点
    public static void run(String dotFilePath, String outputDotPath, String projectPath, String removedNodesFilePath) throws Exception {
        System.out.println("更新调用图中的行号....");

        // 读取DOT文件，构建有向图，并提取节点标签信息
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Map<String, String> nodeLabelMap = new HashMap<>();

        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        // The DOT id itself becomes the vertex, which is also the key of nodeLabelMap.
        importer.setVertexFactory(id -> id);

        // Only each vertex's label attribute is kept; every other vertex and edge attribute is
        // dropped and never reaches the output.
        importer.addVertexAttributeConsumer((pair, attr) -> {
            if (attr != null && "label".equals(pair.getSecond())) {
                String nodeId = pair.getFirst();
                nodeLabelMap.put(nodeId, attr.getValue());
            }
        });

        // On a read or parse failure run returns before any output or log file is opened.
        try (Reader reader = new FileReader(dotFilePath)) {
            importer.importGraph(graph, reader);
        } catch (org.jgrapht.nio.ImportException e) {
            System.err.println("DOT 解析错误: " + e.getMessage());
            return;
        } catch (Exception e) {
            System.err.println("读取失败: " + e.getClass().getName());
            e.printStackTrace();
            return;
        }

        System.out.println("图中环处理前边数：" + graph.edgeSet().size());

        test.graphprocess graphprocess = new test.graphprocess();
        // Edges removed here are absent from every DOT file written later.
        graphprocess.breakCyclesRandomly(graph);

        // 计算反向拓扑排序
        List<String> reverseTopoOrder = graphprocess.computeReverseTopologicalOrder(graph);

        // Counts handled labelled vertices, whether relabelled or removed; unlabelled vertices do
        // not count.
        int FLUSH_EVERY = 100;
        int sinceLastFlush = 0;

        // Opened in append mode, so removal logs from repeated runs accumulate in the same file.
        try (PrintWriter removedWriter = new PrintWriter(new FileWriter(removedNodesFilePath, true))) {
            int totalMethods = reverseTopoOrder.size();
            int processedMethods = 0;

            for (String method : reverseTopoOrder) {
                processedMethods++;
                test.progressBar(processedMethods, totalMethods);

                // A vertex with no label stays in the graph unchanged and is not counted toward
                // the next flush.
                String label = nodeLabelMap.get(method);
                if (label == null) continue;
                MethodNodeInfo methodNodeInfo = new MethodNodeInfo(label);

                // Covers "(external)" labels and labels lacking a ')', a ':' or a '-'.
                if (methodNodeInfo.filePath == null) {
                    removeNodeNow(graph, nodeLabelMap, removedWriter, method);
                    sinceLastFlush++;
                    if (sinceLastFlush >= FLUSH_EVERY) {
                        flushGraphToDot(graph, nodeLabelMap, outputDotPath);
                        sinceLastFlush = 0;
                    }
                    continue;
                }
                Map<String, Object> parsed = test.parseFullSignature(methodNodeInfo.methodName);
                String classPath = (String) parsed.get("classPath");
                String methodName = (String) parsed.get("methodName");
                List<String> paramTypes = (List<String>) parsed.get("paramTypes");
                boolean isConstructor = (boolean) parsed.get("isConstructor");

                // Same reduction as in handleInheritedMethodAndUpdate: "pkg/Outer$Inner" is looked
                // up in projectPath + "pkg/Outer.java".
                Pattern pattern = Pattern.compile("^([^$]+)(?:\\$.*)?$");
                Matcher m = pattern.matcher(methodNodeInfo.filePath);
                String path = m.matches() ? m.group(1) : methodNodeInfo.filePath;

                String filePath = projectPath + path + ".java";
                if (!Files.exists(Paths.get(filePath))) {
                    removeNodeNow(graph, nodeLabelMap, removedWriter, method);
                    sinceLastFlush++;
                    if (sinceLastFlush >= FLUSH_EVERY) {
                        flushGraphToDot(graph, nodeLabelMap, outputDotPath);
                        sinceLastFlush = 0;
                    }
                    continue;
                }
                File file = new File(filePath);

                // Three strategies are tried in order, strict, lenient, then inherited, each only
                // if the earlier ones failed.
                boolean resolved = false;
                try {
                    Optional<test.MethodInfo> info = test.findMethodInfo(file, classPath, methodName, paramTypes, isConstructor, projectPath);
                    if (info.isPresent()) {
                        test.MethodInfo mi = info.get();
                        // The vertex keeps its own classFilePath; only the line pair is replaced.
                        updateNodeLabelInMap(method, methodNodeInfo.classFilePath, mi.startLine, mi.endLine, nodeLabelMap);
                        resolved = true;
                    }
                } catch (Exception e) {
                    // A strict-lookup exception is logged, and the lenient lookup runs next.
                    System.err.println("findMethodInfo 异常: " + e.getMessage());
                }

                if (!resolved) {
                    // Exceptions from this lookup are not caught and end run; the output DOT file
                    // stays as last flushed.
                    Optional<test.MethodInfo> lenientInfo = test.findMethodInfoLenient(file, classPath, methodName, paramTypes, isConstructor);
                    if (lenientInfo.isPresent()) {
                        test.MethodInfo mi = lenientInfo.get();
                        updateNodeLabelInMap(method, methodNodeInfo.classFilePath, mi.startLine, mi.endLine, nodeLabelMap);
                        resolved = true;
                    }
                }

                if (!resolved) {
                    resolved = handleInheritedMethodAndUpdate(method, methodNodeInfo, graph, nodeLabelMap, projectPath);
                }

                if (!resolved) {
                    removeNodeNow(graph, nodeLabelMap, removedWriter, method);
                }

                sinceLastFlush++;
                if (sinceLastFlush >= FLUSH_EVERY) {
                    flushGraphToDot(graph, nodeLabelMap, outputDotPath);
                    sinceLastFlush = 0;
                }
            }

            // Writes the remainder; when nothing has been handled since the last flush, no extra
            // write happens, and a run that handles no labelled vertex writes no output DOT file
            // at all.
            if (sinceLastFlush > 0) {
                flushGraphToDot(graph, nodeLabelMap, outputDotPath);
            }
        }

        System.out.println("DOT 文件已逐步更新并保存到：" + outputDotPath);
        System.out.println("被删除节点信息已追加到：" + removedNodesFilePath);
    }
}
