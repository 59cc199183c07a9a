/*
 * Reads a call graph in DOT format whose node labels carry a method signature, a class-file path
 * and a line range, and walks the nodes so that every edge target comes before its source. For
 * each node whose label names a source location, it finds the matching declaration in the
 * project's Java sources with JavaParser and records its Javadoc. For nodes that have children in
 * the graph, it also derives data-flow edges between the child methods, counts of every call by
 * simple name, and the order in which child names first appear in the method text. run drives this
 * pipeline, collects results in four maps keyed by the label's signature, and writes them as
 * indented JSON files.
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
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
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
import java.util.LinkedHashMap;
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
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.ImportException;
import org.jgrapht.nio.dot.DOTExporter;
import org.jgrapht.nio.dot.DOTImporter;
import org.jgrapht.traverse.TopologicalOrderIterator;

public class u539fprocess {
    /**
     * TopologicalOrderIterator emits each vertex after all of its predecessors, so reversing the
     * list puts every edge target before its source: edges A→B and B→C give A, B, C, reversed to
     * C, B, A. The graph must be acyclic for a topological order to exist.
     */
    public static List<String> computeReverseTopologicalOrder(Graph<String, DefaultEdge> graph) {

        List<String> topoOrder = new ArrayList<>();
        TopologicalOrderIterator<String, DefaultEdge> iterator = new TopologicalOrderIterator<>(graph);
        while (iterator.hasNext()) {
            topoOrder.add(iterator.next());
        }

        // 反转成逆拓扑顺序
        Collections.reverse(topoOrder);
        return topoOrder;
    }

    /**
     * One graph node, parsed from its DOT label. Line fields are boxed so that null can mark a
     * label without a usable location. run builds it from a label first, then rebuilds it with the
     * parser's exact lines and Javadoc through the six-argument constructor.
     */
    public static class MethodNodeInfo {
        public String methodName;
        public String className;
        public String filePath;
        public Integer startLine;
        public Integer endLine;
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
         * The label must be non-null, because parseLabel trims it before doing anything else.
         */
        public MethodNodeInfo(String label) {
            parseLabel(label);
        }

        private void parseLabel(String label) {
            label=label.trim();
            // External nodes keep only the text up to the first ')'. All location fields are null,
            // so run never looks them up in source.
            if (label.contains("(external)")) {
                int idx = label.indexOf(")");
                methodName = label.substring(0, idx + 1);
                className = null;
                filePath = null;
                startLine = null;
                endLine = null;
                return;
            }
            int idx = label.indexOf(")");
            if (idx != -1) {
                String name = label.substring(0, idx + 1); // 方法签名
//                    包名类名
                methodName = name;
                // The signature must contain a ':' between the qualified type and the method name.
                // Everything before the colon is treated as the type.
                int methodColonIndex = name.indexOf(':');
                name = name.substring(0, methodColonIndex);
                int lastid = name.lastIndexOf('.');
                String typeName = name.substring(lastid + 1);
                // For a nested type, only the segment after the last '$' is kept, e.g.
                // "Outer$Inner" becomes "Inner". countMethodCalls later compares this value with
                // constructor names.
                if (typeName.contains("$")) {
                    lastid = typeName.lastIndexOf('$');
                    className = typeName.substring(lastid + 1);
                } else {
                    className = typeName;
                }
//                    文件、startline、endline
                String fileAndLine = label.substring(idx + 1);
                int colonIndex = fileAndLine.indexOf(':');
                int dashIndex = fileAndLine.indexOf('-');
                // If either the colon or the dash is absent, filePath and both lines keep their
                // null defaults, and run skips the node.
                if (colonIndex != -1 && dashIndex != -1) {
                    String classFilePath = fileAndLine.substring(0, colonIndex);
                    // The index is taken in fileAndLine but is valid for classFilePath because
                    // ".class" must appear before the colon.
                    int classSuffixIndex = fileAndLine.indexOf(".class");
                    filePath = classFilePath.substring(0, classSuffixIndex);
                    String startStr = fileAndLine.substring(colonIndex + 1, dashIndex);
                    String endStr = fileAndLine.substring(dashIndex + 1);
                    try {
                        startLine = Integer.parseInt(startStr);
                        endLine = Integer.parseInt(endStr);
                    } catch (NumberFormatException e) {
                        // 如果有解析错误，设置默认值
                        startLine = null;
                        endLine = null;
                    }
                }
            } else {
                // 如果找不到括号，则认为是格式不正确的情况
                methodName = label;
                className = null;
                filePath = null;
                startLine = null;
                endLine = null;
            }
        }


        @Override
        public String toString() {
            return "Method: " + methodName + "\n" +
                    "File: " + filePath + "\n" +
                    "Lines: " + startLine + "-" + endLine;
        }
    }


    /**
     * Result of locating a declaration in source: the first and last lines of its JavaParser range
     * (1-based) and its trimmed Javadoc text, or null when it has none.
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
     * Parses the whole file and returns the first declaration, in tree order, that matches.
     * Methods must match both the simple name and the parameters. Constructors are matched by
     * parameter list alone, whatever class declares them. A parse failure or no match gives an
     * empty Optional.
     */
    public static Optional<MethodInfo> findMethodInfo(File javaFile, String methodName, List<String> paramTypes, boolean isConstructor) throws Exception {
        JavaParser parser = new JavaParser();
        ParseResult<CompilationUnit> result = parser.parse(javaFile);

        if (!result.isSuccessful() || !result.getResult().isPresent()) {
            System.err.println("解析失败：" + javaFile.getPath());
            return Optional.empty();
        }

        CompilationUnit cu = result.getResult().get();
        if (isConstructor) {
            for (ConstructorDeclaration ctor : cu.findAll(ConstructorDeclaration.class)) {
                if (matchMethod(ctor.getParameters(), paramTypes)) {
                    return Optional.of(extractInfo(ctor));
                }
            }
        } else {
            for (MethodDeclaration method : cu.findAll(MethodDeclaration.class)) {
                if (method.getNameAsString().equals(methodName) &&
                        matchMethod(method.getParameters(), paramTypes)) {
                    return Optional.of(extractInfo(method));
                }
            }
        }

        return Optional.empty();
    }

    // 仅匹配参数个数和类型
    private static boolean matchMethod(List<Parameter> parameters, List<String> expectedTypes) {
        // A count mismatch rejects the candidate immediately, and two empty lists match. Each
        // declared type, as written in source, must end with the simple form of the expected type:
        // "java.lang.String" becomes "String", which matches a declared "String" or
        // "java.lang.String".
        if (parameters.size() != expectedTypes.size()) return false;
        for (int i = 0; i < parameters.size(); i++) {
            String actual = parameters.get(i).getType().toString();
            String expected = simpleName(expectedTypes.get(i));
            if (!actual.endsWith(expected)) return false;
        }
        return true;
    }

    // com.pkg.Class → Class
    private static String simpleName(String fullName) {
        // Cuts at the last '.', so "java.lang.String[]" becomes "String[]" and "a.b.Outer$Inner"
        // becomes "Outer$Inner".
        if (fullName.contains(".")) {
            return fullName.substring(fullName.lastIndexOf('.') + 1);
        }
        return fullName;
    }

    // 提取行号与 JavaDoc
    private static MethodInfo extractInfo(NodeWithRange<?> node) {
        // A node without a range reports -1 for both lines. Only a Javadoc-style comment is taken;
        // any other comment form leaves javadoc null.
        int start = node.getRange().map(r -> r.begin.line).orElse(-1);
        int end = node.getRange().map(r -> r.end.line).orElse(-1);
        String javadoc = null;

        if (node instanceof MethodDeclaration) {
            javadoc = ((MethodDeclaration) node).getJavadocComment()
                    .map(c -> c.getContent().trim()).orElse(null);
        } else if (node instanceof ConstructorDeclaration) {
            javadoc = ((ConstructorDeclaration) node).getJavadocComment()
                    .map(c -> c.getContent().trim()).orElse(null);
        }

        return new MethodInfo(start, end, javadoc);
    }

    // 从类似 pkg.Class:methodName(paramType1, paramType2) 的签名中解析方法名与参数类型
    public static Map<String, Object> parseMethodSignature(String fullSig) {
        // Takes the text after the last ':' and splits the parenthesised part on commas. Example:
        // "pkg.Cls:bar(int, java.lang.String)" gives "bar" and ["int", "java.lang.String"]. Empty
        // parentheses give an empty list, and the name "<init>" marks a constructor.
        Map<String, Object> result = new HashMap<>();
        String nameWithParams = fullSig.substring(fullSig.lastIndexOf(":") + 1);
        String methodName = nameWithParams.substring(0, nameWithParams.indexOf('('));
        String paramList = nameWithParams.substring(nameWithParams.indexOf('(') + 1, nameWithParams.indexOf(')'));

        List<String> params = new ArrayList<>();
        if (!paramList.isEmpty()) {
            for (String param : paramList.split(",")) {
                params.add(param.trim());
            }
        }

        result.put("methodName", methodName);
        result.put("paramTypes", params);
        result.put("isConstructor", methodName.equals("<init>"));

        return result;
    }

    /**
     * Imports the DOT file a second time, using raw node ids as vertices. Every vertex gets an
     * entry, and leaves map to an empty set. Any read or parse failure yields an empty map rather
     * than an exception.
     */
    public static Map<String, Set<String>> extractChildrenFromDOT(String dotFilePath) {
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        importer.setVertexFactory(label -> label);

        try (Reader reader = new FileReader(dotFilePath)) {
            importer.importGraph(graph, reader);
        } catch (Exception e) {
            System.err.println("读取 DOT 文件失败: " + e.getMessage());
            return Collections.emptyMap();
        }

        Map<String, Set<String>> childrenMap = new HashMap<>();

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
     * Lines are 1-based and inclusive: start 3 and end 5 copy list indices 2 to 4, each followed
     * by the platform line separator. Files.readAllLines decodes the file as UTF-8.
     */
    public static String extractMethodCode(String filePath, int startLine, int endLine) throws IOException {
        List<String> code = Files.readAllLines(Paths.get(filePath));

        if (startLine < 1 || endLine > code.size() || startLine > endLine) {
            throw new IllegalArgumentException("行号范围无效: start=" + startLine + ", end=" + endLine);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = startLine - 1; i < endLine; i++) {
            sb.append(code.get(i)).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * 数据流边类，表示从sourceMethod到targetMethod的数据流
     */
    public static class DataflowEdge {
        /**
         * Edges with the same (source, target) pair are equal, so the LinkedHashSet keeps each
         * pair once. Jackson writes the two public fields.
         */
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
     * 分析指定方法的数据流关系
     */
    public static Set<DataflowEdge> analyzeMethodDataflow(
            Path javaFilePath,
            String targetMethodName,
            int startLine,
            int endLine,
            Set<String> subMethodNames) throws Exception {

        // 配置解析器
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();
        // Resolves types through the running JVM's classpath. The file is then parsed, and the
        // first method with the given name whose range overlaps [startLine, endLine] is walked by
        // DataflowVisitor.
        typeSolver.add(new ReflectionTypeSolver());
        ParserConfiguration config = new ParserConfiguration()
                .setSymbolResolver(new JavaSymbolSolver(typeSolver));

        JavaParser parser = new JavaParser(config);

        // 解析源代码
        try (FileInputStream in = new FileInputStream(javaFilePath.toFile())) {
            // If parsing yields no CompilationUnit, orElseThrow raises NoSuchElementException.
            CompilationUnit cu = parser.parse(in).getResult()
                    .orElseThrow();

            // 定位目标方法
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

            // 分析数据流
            DataflowVisitor visitor = new DataflowVisitor(subMethodNames);
            // VoidVisitorAdapter walks the declaration's children in source order. A declarator is
            // therefore visited before a later call that uses its variable, and its sources are
            // already recorded when that call is seen.
            visitor.visit(targetMethod, null);

            return visitor.getDataflowEdges();
        }
    }

    /**
     * AST访问器，用于收集数据流关系
     */
    private static class DataflowVisitor extends VoidVisitorAdapter<Void> {
        /**
         * Simple names of the child methods. Edges and variable sources are recorded only for
         * calls whose name is in this set.
         */
        private final Set<String> trackedMethods;
        /**
         * The insertion-ordered set keeps edges in discovery order and drops repeated pairs.
         */
        private final Set<DataflowEdge> edges = new LinkedHashSet<>();
        /**
         * Maps a variable name to the tracked methods called in its initializer. Only the name is
         * used as key, so a later declaration of the same name with tracked calls replaces the
         * entry.
         */
        private final Map<String, Set<String>> variableSources = new HashMap<>();

        public DataflowVisitor(Set<String> trackedMethods) {
            this.trackedMethods = trackedMethods;
        }

        /**
         * Only declarations with an initializer are recorded, so a plain assignment such as "x =
         * load()" adds nothing. The inner visitor sees nested calls too: "int x = a(b())" with a
         * and b tracked records {a, b}. Calling super afterwards lets the outer visitor also
         * handle calls inside the initializer.
         */
        @Override
        public void visit(VariableDeclarator varDecl, Void arg) {
            if (varDecl.getInitializer().isPresent()) {
                String varName = varDecl.getNameAsString();
                Set<String> sources = new HashSet<>();

                varDecl.getInitializer().get().accept(new VoidVisitorAdapter<Void>() {
                    @Override
                    public void visit(MethodCallExpr call, Void arg) {
                        if (trackedMethods.contains(call.getNameAsString())) {
                            sources.add(call.getNameAsString());
                        }
                        super.visit(call, arg);
                    }
                }, null);

                if (!sources.isEmpty()) {
                    variableSources.put(varName, sources);
                }
            }
            super.visit(varDecl, arg);
        }

        /**
         * For a tracked callee, each argument contributes sources in one of two ways. A direct
         * tracked call counts itself. Any other argument's full text is compared with recorded
         * variable names, so only a bare "s" matches, not "s + 1" or "this.s". Example: "String s
         * = load(); save(s);" with both tracked gives the edge (load, save). Any exception is
         * printed, and the children of that call are then not visited.
         */
        @Override
        public void visit(MethodCallExpr callExpr, Void arg) {
            try {
                String callee = callExpr.getNameAsString();
                if (trackedMethods.contains(callee)) {
                    Set<String> paramSources = new HashSet<>();

                    for (Expression argExpr : callExpr.getArguments()) {
                        // 参数本身是被跟踪的方法调用
                        if (argExpr.isMethodCallExpr()) {
                            MethodCallExpr mce = argExpr.asMethodCallExpr();
                            if (trackedMethods.contains(mce.getNameAsString())) {
                                paramSources.add(mce.getNameAsString());
                            }
                        } else {
                            // 参数是变量时，沿用该变量记录的数据来源
                            String exprStr = argExpr.toString();
                            variableSources.forEach((varName, sources) -> {
                                if (exprStr.equals(varName)) {
                                    paramSources.addAll(sources);
                                }
                            });
                        }
                    }

                    for (String source : paramSources) {
                        edges.add(new DataflowEdge(source, callee));
                    }
                }
                super.visit(callExpr, arg);
            } catch (Exception e) {
                System.err.println("解析方法调用失败: " + callExpr + ", 原因: " + e.getMessage());
            }
        }

        /**
         * The visitor descends only when a direct operand is a method call. Otherwise the whole
         * subtree is skipped: in "(a() + 1) * 2" the left operand is a parenthesised expression,
         * so a() is never visited.
         */
        @Override
        public void visit(BinaryExpr expr, Void arg) {
            // 只有左右操作数之一为方法调用时才访问子节点
            if (expr.getLeft().isMethodCallExpr() || expr.getRight().isMethodCallExpr()) {
                super.visit(expr, arg);
            }
        }

        public Set<DataflowEdge> getDataflowEdges() {
            return edges;
        }
    }

    /**
     * Works on DOT node ids. The reluctant group cannot cross ':', so "pkg.Cls:run(int)" gives
     * "run" and "pkg.Cls:<init>()" gives "<init>". Ids without a match are dropped, and same-named
     * methods of different classes collapse into one name.
     */
    public static Set<String> extractMethodNames(Set<String> fullSignatures) {
        Set<String> methodNames = new HashSet<>();

        // 正则表达式匹配格式：...:methodName(
        Pattern pattern = Pattern.compile(":([^:]+?)\\(");

        for (String signature : fullSignatures) {
            Matcher matcher = pattern.matcher(signature);
            if (matcher.find()) {
                methodNames.add(matcher.group(1));
            }
        }

        return methodNames;
    }
    /**
     * 根据方法在代码中的出现顺序对方法名列表进行排序
     * @param methodCode 方法体代码
     * @param methodNames 待排序的方法名集合
     * @return 按代码中调用顺序排序的方法名列表
     */
    public static List<String> sortMethodCalls(String methodCode, Set<String> methodNames) {
        // 使用LinkedHashSet保持插入顺序
        LinkedHashSet<String> result = new LinkedHashSet<>();

        // 首先处理<init>方法
        List<String> others = new ArrayList<>();
        // Constructor calls appear in source as "new X(" and never as "<init>", so no text search
        // could place them. They are put first instead.
        for (String name : methodNames) {
            if ("<init>".equals(name)) {
                result.add(name);
            } else {
                others.add(name);
            }
        }

        // 处理其他方法
        List<MethodPosition> positions = new ArrayList<>();
        for (String name : others) {
            String regex = "\\b" + name + "\\s*\\(";
            Matcher matcher = Pattern.compile(regex).matcher(methodCode);

            if (matcher.find()) {
                int start = matcher.start();
                int line = methodCode.substring(0, start).split("\n", -1).length;
                int col = start - methodCode.lastIndexOf('\n', start - 1);
                positions.add(new MethodPosition(name, line, col));
            }
        }

        // 按位置排序
        positions.sort((a, b) -> {
            if (a.line != b.line) return Integer.compare(a.line, b.line);
            return Integer.compare(a.col, b.col);
        });

        // 添加到结果集
        for (MethodPosition pos : positions) {
            result.add(pos.name);
        }

        // 添加未找到的方法
        for (String name : methodNames) {
            result.add(name);
        }

        return new ArrayList<>(result);
    }

    /**
     * First textual position of one method name, used only as a sort key in sortMethodCalls.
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
     * 统计指定范围方法中调用的子方法及其调用次数
     * @param javaFilePath Java源文件路径
     * @param targetMethodName 目标方法名
     * @param startLine 目标方法开始行
     * @param endLine 目标方法结束行
     * @param className 目标方法所在的类名，用于处理构造函数
     * @return 包含子方法调用次数的Map，key为方法名，value为调用次数
     */
    public static Map<String, Integer> countMethodCalls(
            Path javaFilePath,
            String targetMethodName,
            int startLine,
            int endLine,
            String className) throws Exception {

        // 基本解析器配置
        JavaParser parser = new JavaParser(new ParserConfiguration());

        // 解析源代码
        CompilationUnit cu = parser.parse(new FileInputStream(javaFilePath.toFile()))
                .getResult()
                .orElseThrow(() -> new RuntimeException("解析文件失败"));

        // 支持普通方法和构造函数
        BodyDeclaration<?> targetDecl = null;

        // Constructors are matched by declared name against className, which is the last '$'
        // segment from the label, plus range overlap. A missing constructor gives an empty map,
        // while a missing method throws IllegalArgumentException.
        if ("<init>".equals(targetMethodName)) {
            // 查找构造函数
            Optional<ConstructorDeclaration> ctorOpt = cu.findAll(ConstructorDeclaration.class).stream()
                    .filter(c -> c.getNameAsString().equals(className))
                    .filter(c -> c.getRange().isPresent())
                    .filter(c -> {
                        int begin = c.getRange().get().begin.line;
                        int end = c.getRange().get().end.line;
                        return begin <= endLine && end >= startLine;
                    })
                    .findFirst();

            if (!ctorOpt.isPresent()) {
                return Collections.emptyMap();
            }

            targetDecl = ctorOpt.get();
        } else {
            // 查找普通方法
            targetDecl = cu.findAll(MethodDeclaration.class).stream()
                    .filter(m -> m.getNameAsString().equals(targetMethodName))
                    .filter(m -> m.getRange().isPresent())
                    .filter(m -> {
                        int begin = m.getRange().get().begin.line;
                        int end = m.getRange().get().end.line;
                        return begin <= endLine && end >= startLine;
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "在指定范围内未找到方法: " + targetMethodName));
        }

        if (targetDecl != null) {
            MethodCallVisitor visitor = new MethodCallVisitor();
            // Every call inside the declaration is counted by simple name, tracked or not,
            // including those in lambdas and anonymous classes. "foo(); bar(foo());" gives foo=2
            // and bar=1.
            targetDecl.accept(visitor, null);
            return visitor.getMethodCallCounts();
        }

        return Collections.emptyMap();
    }

    /**
     * 方法调用访问器，用于统计方法调用次数
     */
    private static class MethodCallVisitor extends VoidVisitorAdapter<Void> {
        private final Map<String, Integer> methodCallCounts = new HashMap<>();

        @Override
        public void visit(MethodCallExpr methodCall, Void arg) {
            String methodName = methodCall.getNameAsString();
            // merge starts a new name at 1 and adds 1 on each later hit. Calling super afterwards
            // counts calls in the scope and arguments too, so "a().b()" counts both a and b.
            methodCallCounts.merge(methodName, 1, Integer::sum);
            super.visit(methodCall, arg);
        }

        public Map<String, Integer> getMethodCallCounts() {
            return methodCallCounts;
        }
    }
    /**
     * Six arguments in this order: DOT file, project source prefix, then the output paths for
     * Javadoc, data flow, call counts and call order. Fewer arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        run(args[0], args[1],args[2], args[3], args[4], args[5]);
    }

    public static void run(String dotFilePath, String projectPath, String outputcommentPath, String outputDataFlowPath,
                           String outputCountsPath, String outputOrderPath) throws Exception {

        System.out.println("");
        // 解析 DOT 文件
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        // Maps each DOT node id to its label attribute, which is where the signature and location
        // text live.
        Map<String, String> nodeLabelMap = new HashMap<>();

        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        importer.setVertexFactory(id -> id);
        // The pair holds the vertex and the attribute name. Only "label" is kept.
        importer.addVertexAttributeConsumer((pair, attr) -> {
            if (attr == null) return;

            if ("label".equals(pair.getSecond())) {
                String nodeId = pair.getFirst();
                nodeLabelMap.put(nodeId, attr.getValue());
            }
        });

        // On any import failure the error is printed and run returns before any output file is
        // written.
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
        List<String> reverseTopoOrder = computeReverseTopologicalOrder(graph);
        // Maps a signature to its node info carrying the exact source lines. Only nodes found in
        // source get an entry.
        Map<String,MethodNodeInfo> map= new HashMap<>();
        // Maps a signature to its Javadoc. The value is "" until a declaration is found, and null
        // when the declaration has no Javadoc.
        Map<String,String> result= new HashMap<>();
        Map<String, Set<String>> childrenMap=extractChildrenFromDOT(dotFilePath);
        // The next three maps hold, per signature, the data-flow edges, the ordered child names
        // and the call counts. They are filled only for located methods that have children.
        Map<String,Set> dataflow=new HashMap<>();
        Map<String,List> sort=new HashMap<>();
        Map<String,Map> callCounts = new HashMap<>();
        for(String method: reverseTopoOrder){
            String label=nodeLabelMap.get(method);
            MethodNodeInfo methodNodeInfo=new MethodNodeInfo(label);
            Map<String, Object> parsed=parseMethodSignature(methodNodeInfo.methodName);
            String methodName=(String) parsed.get("methodName");
            // Inserted before any check, so every node, including external or unlocated ones,
            // appears in the Javadoc output.
            result.put(methodNodeInfo.methodName,"");
            List<String> paramTypes=(List<String>) parsed.get("paramTypes");
            boolean isConstructor=(Boolean) parsed.get("isConstructor");
          // Only labels that yielded a class path and both line numbers go on to source lookup.
          if(methodNodeInfo.filePath!= null && methodNodeInfo.startLine!= null&&methodNodeInfo.endLine!= null){
                Pattern pattern = Pattern.compile("^([^$]+)(?:\\$.*)?$");
                Matcher m = pattern.matcher(methodNodeInfo.filePath);
                // Drops everything from the first '$', because nested types live in the outer
                // type's file: "org/x/Outer$Inner" becomes "org/x/Outer". The prefix is joined by
                // plain concatenation, so projectPath must end with a separator, e.g. "/proj/src/"
                // + "org/x/Outer" + ".java".
                String path= m.matches() ? m.group(1) : methodNodeInfo.filePath;
                String filePath=projectPath+path+".java";
              boolean exists = Files.exists(Paths.get(filePath));
              // A node whose source file does not exist is skipped and keeps "" in the Javadoc
              // output.
              if(!exists) continue;
              else {
                  File file=new File(filePath);
                  Optional<MethodInfo> info=findMethodInfo(file,methodName,paramTypes,isConstructor);
                  if(info.isPresent()){
                      MethodInfo methodInfo=info.get();
                      // Lookup uses only name and parameter types. The label's class-file lines
                      // are replaced by the parser's declaration range, and the Javadoc is
                      // attached.
                      MethodNodeInfo updatedMethodInfo=new MethodNodeInfo(methodNodeInfo.methodName,methodNodeInfo.className,methodNodeInfo.filePath,methodInfo.startLine,methodInfo.endLine,methodInfo.javadoc);
                      map.put(methodNodeInfo.methodName,updatedMethodInfo);
                      result.replace(methodNodeInfo.methodName,methodInfo.javadoc);
                      // childrenMap is keyed by DOT node id, while this lookup uses the signature
                      // parsed from the label. It only hits when the node id equals that signature,
                      // and the same holds for map and result keys.
                      Set<String> children=childrenMap.get(methodNodeInfo.methodName);
                     // The method text is read even for leaf nodes, but it is used only by
                     // sortMethodCalls.
                     String code =extractMethodCode(filePath,methodInfo.startLine,methodInfo.endLine);
                      // Leaf nodes get no data-flow, count or order entries.
                      if(children==null||children.isEmpty()){
                          continue;
                      }
                          Set<String> names=extractMethodNames(childrenMap.get(methodNodeInfo.methodName));
                          Path sourcePath = Path.of(filePath);
                          if(methodName.equals("<init>")){
                            // analyzeMethodDataflow searches only method declarations, so
                            // constructors store null here and come out as JSON null.
                            dataflow.put(methodNodeInfo.methodName,null);
                              Map<String,Integer> counts = countMethodCalls(sourcePath,methodName, methodInfo.startLine, methodInfo.endLine, methodNodeInfo.className);
                              callCounts.put(methodNodeInfo.methodName,counts);
                              List<String> sorted=sortMethodCalls(code,names);
                              sort.put(methodNodeInfo.methodName,sorted);
                              continue;
                          }
                          // All three analyses share the same file and the same line span from
                          // findMethodInfo. The overlap search therefore finds the declaration
                          // that was just located.
                          Set<DataflowEdge> edges=analyzeMethodDataflow(sourcePath,methodName, methodInfo.startLine, methodInfo.endLine, names);
                          dataflow.put(methodNodeInfo.methodName,edges);
                          Map<String,Integer> counts = countMethodCalls(sourcePath,methodName, methodInfo.startLine, methodInfo.endLine, methodNodeInfo.className);
                          callCounts.put(methodNodeInfo.methodName,counts);
                          List<String> sorted=sortMethodCalls(code,names);
                          sort.put(methodNodeInfo.methodName,sorted);
                      }
                  }
              }

        }
        System.out.println("图中边数：" + graph.edgeSet().size());
        DOTExporter<String, DefaultEdge> exporter = new DOTExporter<>(v -> "\"" + v + "\"");
      exporter.setVertexAttributeProvider(nodeId -> {
          Map<String, Attribute> attr = new LinkedHashMap<>();
          String label=nodeLabelMap.getOrDefault(nodeId, nodeId);
          if(map.containsKey(nodeId)){
              MethodNodeInfo info=map.get(nodeId);
              if(info.filePath!= null && info.startLine!= null&&info.endLine!= null){

              label= nodeId+ info.filePath +':'+info.startLine+'-'+info.endLine;}
          }
          attr.put("label", DefaultAttribute.createAttribute(label));
          return attr;
      });
                ObjectMapper mapper = new ObjectMapper();
        // Pretty-prints all four JSON files.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // This write is not caught: an IOException here leaves run, and the other three files are
        // not written.
        mapper.writeValue(new File(outputcommentPath), result);
        System.out.println("注释成功保存到文件：" + outputcommentPath);
        try {
            // Each set becomes a JSON array of edge objects. Each of the three remaining writes
            // catches its own IOException, so a failure does not stop the files after it.
            mapper.writeValue(new File(outputDataFlowPath), dataflow);
            System.out.println("数据流关系成功保存到文件：" + outputDataFlowPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Each entry becomes a nested JSON object mapping a called name to its count.
            mapper.writeValue(new File(outputCountsPath), callCounts);
            System.out.println("子方法调用次数成功保存到文件：" + outputCountsPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Each entry becomes a JSON array of child names in first-appearance order, with
            // "<init>" first when present.
            mapper.writeValue(new File(outputOrderPath), sort);
            System.out.println("子方法出现顺序保存到文件：" + outputOrderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
}}
