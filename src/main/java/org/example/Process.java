/*
 * Builds per-method metadata from a call graph in DOT format, whose node labels carry a method
 * signature, a compiled-class path and a source line range. `run` imports the graph and keeps each
 * node's label in a map. It then walks the nodes in reverse topological order and decodes each
 * label with `MethodNodeInfo`. For each method whose `.java` file exists under the project root,
 * it reads the Javadoc through JavaParser. For methods that have children in the graph, it also
 * gathers dataflow edges between the called child methods, per-name call counts and the order in
 * which child calls first appear. The four maps are keyed by signature and written as indented
 * JSON to four output files.
 */
package org.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithRange;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.ImportException;
import org.jgrapht.nio.dot.DOTImporter;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * Every member is static or a static nested helper; `run` is the only method that chains the
 * others together.
 */
public class Process {
    /**
     * Collects the JGraphT topological order and reverses it. With edges pointing from caller to
     * callee in an acyclic graph, each callee then comes before every method that calls it.
     */
    public static List<String> computeReverseTopologicalOrder(Graph<String, DefaultEdge> graph) {
        List<String> topoOrder = new ArrayList<>();
        TopologicalOrderIterator<String, DefaultEdge> iterator = new TopologicalOrderIterator<>(graph);
        while (iterator.hasNext()) {
            topoOrder.add(iterator.next());
        }
        Collections.reverse(topoOrder);
        return topoOrder;
    }

    /**
     * Decoded view of one graph node. The line fields are boxed so that null can mark a node
     * without a usable source range, such as an external method.
     */
    public static class MethodNodeInfo {
        public String methodName;
        public String className;
        public String filePath;
        public Integer startLine;
        public Integer endLine;
        /**
         * Set only by the six-argument constructor; instances built from a label leave it null.
         */
        public String comment;

        public MethodNodeInfo(String methodName, String className, String filePath, int startLine, int endLine, String comment) {
            this.methodName = methodName;
            this.className = className;
            this.filePath = filePath;
            this.startLine = startLine;
            this.endLine = endLine;
            this.comment = comment;
        }

        /**
         * Decodes a DOT node label; `run` relies on this to get the signature, simple class name,
         * class path and lines.
         */
        public MethodNodeInfo(String label) {
            parseLabel(label);
        }

        // 标签格式：<签名>路径.class:起始行-结束行
        private void parseLabel(String label) {
            // Trimming first keeps stray whitespace in the label from shifting the `indexOf`
            // positions below.
            label = label.trim();
            // External methods keep only the text up to the first ')' as their name. For example,
            // "java.util.List:add(java.lang.Object) (external)" becomes
            // "java.util.List:add(java.lang.Object)", with every location field null.
            if (label.contains("(external)")) {
                int idx = label.indexOf(")");
                this.methodName = label.substring(0, idx + 1);
                this.className = null;
                this.filePath = null;
                this.startLine = null;
                this.endLine = null;
                return;
            }
            // The first ')' is taken as the end of the parameter list, so the signature is
            // everything up to and including it.
            int idx = label.indexOf(")");
            if (idx != -1) {
                String name = label.substring(0, idx + 1);
                this.methodName = name;
                // The signature must contain a ':' between the class and the method name; without
                // one, `substring(0, -1)` throws. For "org.example.A$B:foo(int)", the text before
                // the colon is "org.example.A$B".
                int methodColonIndex = name.indexOf(':');
                name = name.substring(0,methodColonIndex);
                int lastid = name.lastIndexOf('.');
                String typeName = name.substring(lastid + 1);
                // A nested class keeps only the part after the last '$', so "A$B" yields "B". This
                // matches the simple name JavaParser reports for the nested declaration.
                if (typeName.contains("$")) {
                    lastid = typeName.lastIndexOf('$');
                    this.className = typeName.substring(lastid + 1);
                }else  this.className = typeName;

                // The rest of the label, such as "org/example/A$B.class:10-20", holds the
                // class-file path before the first ':' and the line range after it, split at the
                // first '-'.
                String fileAndLine = label.substring(idx + 1);
                int colonIndex = fileAndLine.indexOf(':');
                int dashIndex = fileAndLine.indexOf('-');
                if (colonIndex != -1 && dashIndex != -1) {
                    String classFilePath = fileAndLine.substring(0, colonIndex);
                    // The path is cut at ".class", so "org/example/A$B.class" gives
                    // "org/example/A$B"; `run` later removes the "$B" part.
                    int classSuffixIndex = fileAndLine.indexOf(".class");
                    this.filePath = classFilePath.substring(0, classSuffixIndex);
                    String startStr = fileAndLine.substring(colonIndex + 1, dashIndex);
                    String endStr = fileAndLine.substring(dashIndex + 1);
                    // If either number does not parse, both lines become null, and `run` then
                    // skips every source lookup for this node.
                    try {
                        this.startLine = Integer.parseInt(startStr);
                        this.endLine = Integer.parseInt(endStr);
                    } catch (NumberFormatException e) {
                        this.startLine = null;
                        this.endLine = null;
                    }
                }
            } else {
                // A label with no ')' is treated as a bare name with no location.
                this.methodName = label;
                this.className = null;
                this.filePath = null;
                this.startLine = null;
                this.endLine = null;
            }
        }

        @Override
        public String toString() {
            // Multi-line summary for printing; `className` and `comment` are not included.
            return "Method: " + methodName + "\nFile: " + filePath + "\nLines: " + startLine + "-" + endLine;
        }
    }

    /**
     * Parses the file again on each call and returns the trimmed Javadoc of the declaration whose
     * range matches `startLine`–`endLine` exactly. It returns "" when the parse fails or nothing
     * matches, and null when the match has no Javadoc.
     */
    public static String findMethodDoc(File javaFile, String methodName, String className, boolean isConstructor,
                                       int startLine, int endLine) throws Exception {

        JavaParser parser = new JavaParser();
        ParseResult<CompilationUnit> result = parser.parse(javaFile);

        if (result.isSuccessful() && result.getResult().isPresent()) {
            CompilationUnit cu = result.getResult().get();

            // Constructors are found by exact line range rather than by name, because the
            // signature name is "<init>". Classes whose simple name equals `className` are
            // searched first.
            if (isConstructor) {
                for (ClassOrInterfaceDeclaration classDecl : cu.findAll(ClassOrInterfaceDeclaration.class)) {
                    if (classDecl.getNameAsString().equals(className)) {
                        for (ConstructorDeclaration ctor : classDecl.getConstructors()) {
                            Range range = ctor.getRange().orElse(null);
                            if (range != null &&
                                    range.begin.line == startLine &&
                                    range.end.line == endLine) {
                                return extractInfo(ctor);
                            }
                        }
                    }
                }

                // Fallback search over every constructor in the file, whatever its class, so a
                // class-name mismatch (for example, a nested class named differently) can still
                // match on lines alone.
                for (ConstructorDeclaration ctor : cu.findAll(ConstructorDeclaration.class)) {
                    Range range = ctor.getRange().orElse(null);
                    if (range != null &&
                            range.begin.line == startLine &&
                            range.end.line == endLine) {
                        return extractInfo(ctor);
                    }
                }
            } else {
                // Methods need both the exact line range and the same simple name. Overloads are
                // told apart only by their lines.
                for (MethodDeclaration method : cu.findAll(MethodDeclaration.class)) {
                    Range range = method.getRange().orElse(null);
                    if (range != null &&  // range非空检查
                            range.begin.line == startLine &&
                            range.end.line == endLine &&
                            method.getNameAsString().equals(methodName)) {
                        return extractInfo(method);
                    }
                }
            }
            // No matching declaration gives "", which `run` stores as the comment for that
            // signature.
            return "";
        } else {
            System.err.println("解析失败：" + javaFile.getPath());
            return "";
        }
    }

    // 使用NodeWithRange<?>处理不同节点类型
    private static String extractInfo(NodeWithRange<?> node) {
        // Starts as "" so that any node other than a method or constructor yields "". A method or
        // constructor with no Javadoc yields null through `orElse(null)`.
        String javadoc = "";

        if (node instanceof MethodDeclaration) {

            javadoc = ((MethodDeclaration) node)
                    .getJavadocComment()
                    .map(c -> c.getContent().trim())
                    .orElse(null);
        } else if (node instanceof ConstructorDeclaration) {
            javadoc = ((ConstructorDeclaration) node)
                    .getJavadocComment()
                    .map(c -> c.getContent().trim())
                    .orElse(null);
        }

        return javadoc;
    }

    /**
     * Splits a signature into its simple name, trimmed parameter types and a constructor flag.
     */
    public static Map<String, Object> parseMethodSignature(String fullSig) {
        Map<String, Object> result = new HashMap<>();

        // Everything after the last ':' is the name plus its parameters. For example,
        // "org.A:foo(int, java.lang.String)" gives name "foo" and params ["int",
        // "java.lang.String"].
        String nameWithParams = fullSig.substring(fullSig.lastIndexOf(":")+1);

        String methodName = nameWithParams.substring(0, nameWithParams.indexOf('('));
        String paramList = nameWithParams.substring(
                nameWithParams.indexOf('(')+1,
                nameWithParams.indexOf(')')
        );

        List<String> params = new ArrayList<>();
        // "()" leaves `paramList` empty, so the list stays empty instead of holding one blank
        // entry.
        if (!paramList.isEmpty()) {
            String[] paramArray = paramList.split(",");
            for (String param : paramArray) {
                params.add(param.trim());
            }
        }

        result.put("methodName", methodName);
        result.put("paramTypes", params);

        // Bytecode-style constructor names are "<init>"; this flag drives the constructor branch
        // in `findMethodDoc`.
        boolean isConstructor = methodName.equals("<init>");
        result.put("isConstructor", isConstructor);

        return result;
    }

    /**
     * Imports the same DOT file a second time, this time without labels, and maps every node id to
     * the ids its outgoing edges point to.
     */
    public static Map<String, Set<String>> extractChildrenFromDOT(String dotFilePath) {

        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);


        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        // The vertex factory returns the DOT node id unchanged, so the map keys and children are
        // raw node ids, not labels.
        importer.setVertexFactory(label -> label);

        try (Reader reader = new FileReader(dotFilePath)) {
            importer.importGraph(graph, reader);
        } catch (Exception e) {
            System.err.println("读取 DOT 文件失败: " + e.getMessage());
            // Any read or parse error is logged and turned into an empty map. `run` then finds no
            // children and records only comments.
            return Collections.emptyMap();
        }


        Map<String, Set<String>> childrenMap = new HashMap<>();
        // Every vertex gets an entry, and leaves get an empty set, so a null lookup means the key
        // is not a node id at all.
        for (String parent : graph.vertexSet()) {
            Set<String> children = new HashSet<>();

            for (DefaultEdge edge : graph.outgoingEdgesOf(parent)) {
                String child = graph.getEdgeTarget(edge);
                children.add(child);
            }
            childrenMap.put(parent, children);
        }
        return childrenMap;
    }

    /**
     * Returns the source lines `startLine`..`endLine` (1-based, inclusive), each followed by the
     * platform line separator.
     */
    public static String extractMethodCode(String filePath, int startLine, int endLine) throws IOException {
        List<String> code = Files.readAllLines(Paths.get(filePath));
        // Rejects ranges outside the file or reversed ranges. For a 10-line file, start 3 and end
        // 12 throws `IllegalArgumentException`.
        if (startLine < 1 || endLine > code.size() || startLine > endLine) {
            throw new IllegalArgumentException("行号范围无效: start=" + startLine + ", end=" + endLine);
        }
        StringBuilder sb = new StringBuilder();
        // Shifts to 0-based indices: start 3 and end 5 read list entries 2, 3 and 4.
        for (int i = startLine - 1; i < endLine; i++) {
            sb.append(code.get(i)).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Directed pair meaning that a value produced by `sourceMethod` is passed into a call of
     * `targetMethod`.
     */
    public static class DataflowEdge {
        public final String sourceMethod;
        public final String targetMethod;

        public DataflowEdge(String sourceMethod, String targetMethod) {
            this.sourceMethod = sourceMethod;
            this.targetMethod = targetMethod;
        }

        @Override
        public String toString() {
            return String.format("(%s, %s)", sourceMethod, targetMethod);
        }

        /**
         * Value equality on both names lets the visitor's `LinkedHashSet` drop repeated edges
         * while keeping first-seen order.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof DataflowEdge && Objects.equals(sourceMethod, ((DataflowEdge) o).sourceMethod)
                    && Objects.equals(targetMethod, ((DataflowEdge) o).targetMethod);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceMethod, targetMethod);
        }
    }

    /**
     * Finds the first method named `targetMethodName` whose range overlaps the given lines, then
     * collects dataflow edges among the calls it makes to `subMethodNames`, matched by simple
     * name.
     */
    public static Set<DataflowEdge> analyzeMethodDataflow(
            Path javaFilePath,
            String targetMethodName,
            int startLine,
            int endLine,
            Set<String> subMethodNames
    ) throws Exception {
        // The reflection type solver resolves only JDK types. The visitor below matches calls by
        // name and does not rely on resolution.
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();
        typeSolver.add(new ReflectionTypeSolver());
        ParserConfiguration config = new ParserConfiguration()
                .setSymbolResolver(new JavaSymbolSolver(typeSolver));
        JavaParser parser = new JavaParser(config);

        try (FileInputStream in = new FileInputStream(javaFilePath.toFile())) {
            // A failed parse throws `NoSuchElementException` from `orElseThrow`, which `run` does
            // not catch.
            CompilationUnit cu = parser.parse(in)
                    .getResult()
                    .orElseThrow();

            // The overlap test (begin <= endLine and end >= startLine) accepts any method touching
            // the range. With overloads, the first one in document order wins.
            Optional<MethodDeclaration> targetMethodOpt = cu.findAll(MethodDeclaration.class).stream()
                    .filter(m -> m.getNameAsString().equals(targetMethodName))
                    .filter(m -> m.getRange().isPresent())
                    .filter(m -> {
                        Range range = m.getRange().get();
                        return range.begin.line <= endLine && range.end.line >= startLine;
                    })
                    .findFirst();

            if (!targetMethodOpt.isPresent()) {
                throw new IllegalArgumentException("Method not found in specified range");
            }

            MethodDeclaration targetMethod = targetMethodOpt.get();
            DataflowVisitor visitor = new DataflowVisitor(subMethodNames);
            // Visits only the chosen method's subtree, in source order. A variable must therefore
            // be declared before the call that uses it for a link to form.
            visitor.visit(targetMethod, null);

            return visitor.getDataflowEdges();
        }
    }

    /**
     * Single-use visitor: `variableSources` grows as declarations are seen, and later calls read
     * it to build edges.
     */
    private static class DataflowVisitor extends VoidVisitorAdapter<Void> {
        private final Set<String> trackedMethods;
        private final Set<DataflowEdge> edges = new LinkedHashSet<>();
        /**
         * Variable name to the tracked methods called in its initializer. A later declaration with
         * the same name replaces the earlier entry.
         */
        private final Map<String, Set<String>> variableSources = new HashMap<>();

        public DataflowVisitor(Set<String> trackedMethods) {
            this.trackedMethods = trackedMethods;
        }

        @Override
        public void visit(VariableDeclarator varDecl, Void arg) {
            // Declarations without an initializer, and plain reassignments, add no sources.
            if (varDecl.getInitializer().isPresent()) {
                String varName = varDecl.getNameAsString();
                Set<String> sources = new HashSet<>();

                // Collects tracked calls at any depth of the initializer. For example, `x =
                // a(b())` records {a, b} for x.
                varDecl.getInitializer().get().accept(new VoidVisitorAdapter<Void>() {
                    @Override
                    public void visit(MethodCallExpr call, Void arg) {
                        if (trackedMethods.contains(call.getNameAsString())) {
                            sources.add(call.getNameAsString());
                        }
                        super.visit(call, arg);
                    }
                }, null);

                // Only variables fed by tracked calls are stored, so arguments naming other
                // variables contribute nothing.
                if (!sources.isEmpty()) {
                    variableSources.put(varName, sources);
                }
            }
            // Continuing into the initializer lets the outer visitor also link nested calls, so
            // `a(b())` yields edge (b, a).
            super.visit(varDecl, arg);
        }

        @Override
        public void visit(MethodCallExpr callExpr, Void arg) {
            try {
                String callee = callExpr.getNameAsString();
                // Only calls to tracked names produce edges; others are still descended into
                // below.
                if (trackedMethods.contains(callee)) {

                    Set<String> paramSources = new HashSet<>();

                    for (Expression argExpr : callExpr.getArguments()) {
                        // A direct tracked call as an argument is a source. For example, `b(c())`
                        // yields (c, b), but `b(1 + c())` does not.
                        if (argExpr.isMethodCallExpr()) {
                            MethodCallExpr mce = argExpr.asMethodCallExpr();
                            if (trackedMethods.contains(mce.getNameAsString())) {
                                paramSources.add(mce.getNameAsString());
                            }
                        } else {
                            // A non-call argument counts only when its printed text equals a
                            // recorded variable name. With `int x = a(); b(x);`, this gives edge
                            // (a, b).
                            String exprStr = argExpr.toString();
                            variableSources.forEach((varName, sources)->{
                                if (exprStr.equals(varName)) paramSources.addAll(sources);
                            });
                        }
                    }

                    // One edge per distinct source; a call with no tracked inputs adds none.
                    for (String source : paramSources) {
                        edges.add(new DataflowEdge(source, callee));
                    }
                }

                // Descending into the arguments lets nested tracked calls be processed with their
                // own arguments.
                super.visit(callExpr, arg);
            } catch (Exception e) {
                System.err.println("解析方法调用失败: " + callExpr + ", 原因: " + e.getMessage());
            }
        }

        @Override
        public void visit(BinaryExpr expr, Void arg) {
            // A binary expression is entered only when one operand is directly a method call.
            // Calls deeper inside, such as `(f(x)) + 1`, are never visited.
            if (expr.getLeft().isMethodCallExpr() || expr.getRight().isMethodCallExpr()) {
                super.visit(expr, arg);
            }
        }

        /**
         * Returns the live set, in first-seen order.
         */
        public Set<DataflowEdge> getDataflowEdges() {
            return edges;
        }
    }

    /**
     * Turns child signatures into a set of simple method names, so overloads collapse into one
     * name.
     */
    public static Set<String> extractMethodNames(Set<String> fullSignatures) {
        Set<String> methodNames = new HashSet<>();

        // 正则表达式解析
        Pattern pattern = Pattern.compile(":([^:]+?)\\(");

        // The regex takes the text between a ':' and the following '(' with no other ':' in
        // between. For example, "org.A:foo(int)" gives "foo" and "org.A:<init>()" gives "<init>";
        // signatures with no match are dropped.
        for (String signature : fullSignatures) {
            Matcher matcher = pattern.matcher(signature);
            if (matcher.find()) {
                String methodName = matcher.group(1);
                methodNames.add(methodName);
            }
        }

        return methodNames;
    }

    /**
     * Orders child method names for a method body: "<init>" first, then each name by its first
     * textual call in `methodCode`, then any names never found.
     */
    public static List<String> sortMethodCalls(String methodCode, Set<String> methodNames) {
        LinkedHashSet<String> result = new LinkedHashSet<>();


        List<String> others = new ArrayList<>();


        for (String name : methodNames) {
            // Constructors cannot be found by the call regex, so they are placed ahead of all
            // other names.
            if ("<init>".equals(name)) {
                result.add(name);
            } else {
                others.add(name);
            }
        }


        List<MethodPosition> positions = new ArrayList<>();
        for (String name : others) {
            // Matches the name as a whole word followed by optional spaces and '('. The search is
            // textual, so hits in comments, strings or the method's own declaration line also
            // count.
            String regex = "\\b" + name + "\\s*\\(";
            Matcher matcher = Pattern.compile(regex).matcher(methodCode);

            if (matcher.find()) {
                int start = matcher.start();
                int line = methodCode.substring(0, start).split("\n", -1).length;
                // Column is 1-based. On the first line, `lastIndexOf` returns -1, so offset 4
                // gives column 5; after a newline at offset 10, offset 14 gives column 4.
                int col = start - methodCode.lastIndexOf('\n', start - 1);
                positions.add(new MethodPosition(name, line, col));
            }
        }


        // Sorting by line and then column equals sorting by first-match offset.
        positions.sort((a, b) -> {
            if (a.line != b.line) return Integer.compare(a.line, b.line);
            return Integer.compare(a.col, b.col);
        });


        for (MethodPosition pos : positions) {
            result.add(pos.name);
        }


        // Re-adding every name appends only those not yet present, because `LinkedHashSet` keeps
        // the first insertion position.
        for (String name : methodNames) {

            result.add(name);
        }

        return new ArrayList<>(result);
    }

    /**
     * First-match location of one name, used only for sorting.
     */
    private static class MethodPosition {
        String name;
        int line;
        int col;

        MethodPosition(String name, int line, int col) {
            this.name = name;
            this.line = line;
            this.col = col;
        }
    }

    /**
     * Counts every method call by simple name inside the chosen method or constructor, not only
     * tracked children. For example, `a(); a(); b(a());` gives {a=3, b=1}.
     */
    public static Map<String, Integer> countMethodCalls(
            Path javaFilePath,
            String targetMethodName,
            int startLine,
            int endLine,
            String className
    ) throws Exception {

        JavaParser parser = new JavaParser(new ParserConfiguration());
        CompilationUnit cu;
        try (FileInputStream in = new FileInputStream(javaFilePath.toFile())) {
            cu = parser.parse(in)
                    .getResult()
                    .orElseThrow(() -> new RuntimeException("解析文件失败"));
        }


        BodyDeclaration<?> targetDecl = null;
        // Constructors are matched by simple class name and overlapping lines. If none matches, an
        // empty map is returned instead of an exception.
        if ("<init>".equals(targetMethodName)) {

            Optional<ConstructorDeclaration> ctorOpt = cu.findAll(ConstructorDeclaration.class).stream()
                    .filter(c -> c.getNameAsString().equals(className))
                    .filter(c -> c.getRange().isPresent())
                    .filter(c -> {
                        int begin = c.getRange().get().begin.line;
                        int end = c.getRange().get().end.line;
                        return begin <= endLine && end >= startLine;
                    })
                    .findFirst();
            if (!ctorOpt.isPresent()) return Collections.emptyMap();
            targetDecl = ctorOpt.get();
        } else {

            // Unlike the constructor branch, a missing method throws `IllegalArgumentException`,
            // which aborts `run`.
            targetDecl = cu.findAll(MethodDeclaration.class).stream()
                    .filter(m -> m.getNameAsString().equals(targetMethodName))
                    .filter(m -> m.getRange().isPresent())
                    .filter(m -> {
                        int begin = m.getRange().get().begin.line;
                        int end = m.getRange().get().end.line;
                        return begin <= endLine && end >= startLine;
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("在指定范围内未找到方法: " + targetMethodName));
        }

        if (targetDecl != null) {
            // The visitor walks the whole declaration, including lambdas and anonymous classes
            // inside it.
            MethodCallVisitor visitor = new MethodCallVisitor();
            targetDecl.accept(visitor, null);
            return visitor.getMethodCallCounts();
        }
        return Collections.emptyMap();
    }


    private static class MethodCallVisitor extends VoidVisitorAdapter<Void> {
        private final Map<String, Integer> methodCallCounts = new HashMap<>();

        @Override
        public void visit(MethodCallExpr methodCall, Void arg) {
            String methodName = methodCall.getNameAsString();
            // `merge` starts a name at 1 and adds 1 on each later call.
            methodCallCounts.merge(methodName, 1, Integer::sum);
            super.visit(methodCall, arg);
        }

        public Map<String, Integer> getMethodCallCounts() {
            return methodCallCounts;
        }
    }

    /**
     * Redraws one console line through '\r'. Each call overwrites the previous bar, and a newline
     * is printed once `current` reaches `total`.
     */
    public static void progressBar(int current, int total) {
        // Integer percent: 3 of 8 gives 37, which fills (int)(50*37/100.0) = 18 of the 50 cells.
        int percent = (int) ((current * 100.0) / total);
        int barLen = 50;
        int filled = (int) (barLen * percent / 100.0);
        String bar = "█".repeat(filled) + " ".repeat(barLen - filled);
        String line = String.format("\rProgress: [%s] %3d%% (%d/%d)", bar, percent, current, total);
        System.out.print(line);
        if (current == total)
            System.out.println();
        System.out.flush();
    }

    /**
     * Expects six arguments in the order of `run`'s parameters; fewer throws
     * `ArrayIndexOutOfBoundsException`.
     */
    public static void main(String[] args) throws Exception {
        run(args[0], args[1], args[2], args[3], args[4], args[5]);
    }

    /**
     * `projectPath` is joined to relative class paths without a separator, so it must end with
     * one.
     */
    public static void run(String dotFilePath, String projectPath, String outputcommentPath, String outputDataFlowPath, String outputCountsPath, String outputOrderPath) throws Exception {
        System.out.println("");
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Map<String, String> nodeLabelMap = new HashMap<>();

        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();


        // Vertices are keyed by DOT node id, and the label attribute of each node is captured into
        // `nodeLabelMap` while the import runs.
        importer.setVertexFactory(id -> id);
        importer.addVertexAttributeConsumer((pair, attr) -> {
            if (attr != null && "label".equals(pair.getSecond())) {
                String nodeId = pair.getFirst();
                nodeLabelMap.put(nodeId, attr.getValue());
            }
        });


        // Import or read errors end the run before any output file is written.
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


        System.out.println("图中边数：" + graph.edgeSet().size());

        // Reverse topological order processes callees before their callers.
        List<String> reverseTopoOrder = computeReverseTopologicalOrder(graph);
        Map<String, String> result = new HashMap<>();
        // Built from the same file but keyed by node id; it is looked up below with the signature
        // decoded from the label.
        Map<String, Set<String>> childrenMap = extractChildrenFromDOT(dotFilePath);
        Map<String, Set> dataflow = new HashMap<>();
        Map<String, List> sort = new HashMap<>();
        Map<String, Map> callCounts = new HashMap<>();
        int totalMethods = reverseTopoOrder.size();
        int processedMethods = 0;
        for (String method : reverseTopoOrder) {
            processedMethods++;
            progressBar(processedMethods, totalMethods);
            // Every vertex needs a label; a null label makes `MethodNodeInfo` throw a
            // `NullPointerException` on `trim`.
            String label = nodeLabelMap.get(method);
            MethodNodeInfo methodNodeInfo = new MethodNodeInfo(label);
            Map<String, Object> parsed = parseMethodSignature(methodNodeInfo.methodName);
            String methodName = (String) parsed.get("methodName");
            // Each signature first gets "", which stays as its comment when no source file or line
            // range is available.
            result.put(methodNodeInfo.methodName, "");
            List<String> paramTypes = (List<String>) parsed.get("paramTypes");
            boolean isConstructor = (boolean) parsed.get("isConstructor");
            // External nodes and labels without a parsable location stop here with only the ""
            // comment.
            if (methodNodeInfo.filePath != null ) {
                if (methodNodeInfo.startLine != null && methodNodeInfo.endLine != null) {
                    // 去掉内部类后缀（$...），得到源文件路径
                    Pattern pattern = Pattern.compile("^([^$]+)(?:\\$.*)?$");
                    // Removes any nested-class suffix, so "org/example/A$B" becomes
                    // "org/example/A" and then maps to "org/example/A.java" under the project
                    // root.
                    Matcher m = pattern.matcher(methodNodeInfo.filePath);
                    String path = m.matches() ? m.group(1) : methodNodeInfo.filePath;
                    String filePath = projectPath + path + ".java";

                    boolean exists = Files.exists(Paths.get(filePath));
                    // Methods whose source file is missing keep "" and get no dataflow, counts or
                    // order.
                    if (!exists) continue;
                    File file = new File(filePath);
                    // The Javadoc can be null here, and it is written to JSON as null.
                    String javadoc = findMethodDoc(file, methodName, methodNodeInfo.className, isConstructor, methodNodeInfo.startLine, methodNodeInfo.endLine);
                    result.replace(methodNodeInfo.methodName, javadoc);

                    // Children are found only when a DOT node id equals the signature text from
                    // the label.
                    Set<String> children = childrenMap.get(methodNodeInfo.methodName);
                    // Reads the raw body lines for `sortMethodCalls`; a range outside the file
                    // throws and aborts the run.
                    String code = extractMethodCode(filePath, methodNodeInfo.startLine, methodNodeInfo.endLine);

                    if (children != null && !children.isEmpty()) {
                        Set<String> names = extractMethodNames(childrenMap.get(methodNodeInfo.methodName));
                        Path sourcePath = Path.of(filePath);
                        // Constructors skip dataflow analysis and get an empty edge set, but still
                        // get counts and call order.
                        if (methodName.equals("<init>")) {
                            dataflow.put(methodNodeInfo.methodName, new HashSet<>());
                            Map<String, Integer> counts = countMethodCalls(sourcePath, methodName, methodNodeInfo.startLine, methodNodeInfo.endLine, methodNodeInfo.className);
                            callCounts.put(methodNodeInfo.methodName, counts);
                            List<String> sorted = sortMethodCalls(code, names);
                            sort.put(methodNodeInfo.methodName, sorted);
                            continue;
                        }
                        // Exceptions from the analysis propagate and stop the whole run before
                        // anything is written.
                        Set<DataflowEdge> edges = analyzeMethodDataflow(sourcePath, methodName, methodNodeInfo.startLine, methodNodeInfo.endLine, names);
                        dataflow.put(methodNodeInfo.methodName, edges);
                        Map<String, Integer> counts = countMethodCalls(sourcePath, methodName, methodNodeInfo.startLine, methodNodeInfo.endLine, methodNodeInfo.className);
                        callCounts.put(methodNodeInfo.methodName, counts);
                        List<String> sorted = sortMethodCalls(code, names);
                        sort.put(methodNodeInfo.methodName, sorted);
                    }

                }
            }
        }

        System.out.println("图中边数：" + graph.edgeSet().size());
        // Writes the comment map first; an `IOException` there propagates, so the other three
        // files are not written.
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.writeValue(new File(outputcommentPath), result);
        System.out.println("注释成功保存到文件：" + outputcommentPath);

        // Each of the remaining three writes has its own try block, so one failed file does not
        // prevent the others.
        try {
            mapper.writeValue(new File(outputDataFlowPath), dataflow);
            System.out.println("数据流关系成功保存到文件：" + outputDataFlowPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mapper.writeValue(new File(outputCountsPath), callCounts);
            System.out.println("子方法调用次数成功保存到文件：" + outputCountsPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mapper.writeValue(new File(outputOrderPath), sort);
            System.out.println("子方法出现顺序保存到文件：" + outputOrderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
