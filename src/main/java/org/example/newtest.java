/*
 * Rewrites the line ranges in a call graph's node labels so they point at method declarations in
 * Java sources, and drops nodes it cannot place. run imports a DOT graph and its labels, breaks
 * every cycle by deleting random edges, and walks the vertices in reverse topological order; that
 * order is saved to a file and reused on a later run. Each label is split by MethodNodeInfo and
 * parseFullSignature. The method is looked up with a symbol-solving parser that compares resolved
 * parameter types, then with a plain parser that compares normalized simple names, and finally
 * through a callee with the same name and parameters. Found ranges are written back into the
 * shared label map, failures remove the vertex and append its label to a log, and every hundred
 * handled vertices the graph and the map are saved so a stopped run can resume.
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
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.nodeTypes.NodeWithParameters;
import com.github.javaparser.ast.nodeTypes.NodeWithRange;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.Graph;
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
 * The graph and the label map are created in run and passed to each helper as arguments; the only
 * static state is the STRIP_INNER pattern.
 */
public class newtest {
    /**
     * Keeps what precedes the first '$' in a path, so "com/x/Outer$In" becomes "com/x/Outer" and
     * inner classes are looked up in the outer class's .java file; a path that begins with '$'
     * does not match, and callers then use the path unchanged.
     */
    private static final Pattern STRIP_INNER = Pattern.compile("^([^$]+)(?:\\$.*)?$");
    //进程条
    public static void progressBar(int current, int total) {
        // The percentage is truncated, and total is raised to at least 1 to avoid division by
        // zero; for 37 of 200 it is 18, which fills 9 of the 50 cells.
        int percent = (int) (current * 100.0 / Math.max(total, 1));

        int barLen = 50;                      // 进度条宽度
        int filled = (int) (barLen * percent / 100.0);

        // 预分配 80 个字符，足够装进度条+百分比
        StringBuilder sb = new StringBuilder(80);

        // The leading carriage return moves the cursor to the start of the line, so each call
        // overwrites the previous bar instead of printing a new line.
        sb.append("\rProgress: [");
        for (int i = 0; i < filled; i++)
            sb.append('\u2588');          // █
        for (int i = filled; i < barLen; i++)
            sb.append(' ');

        sb.append("] ");
        // Pads the number to three columns: 5 gets two spaces, 18 gets one and 100 gets none, so
        // the text after the bar keeps its width.
        if (percent < 100) {
            if (percent < 10)  sb.append(' ');
            if (percent < 100) sb.append(' ');
        }

        sb.append(percent).append("% (").append(current).append("/").append(total).append(")");

        System.out.print(sb.toString());

        // A newline is printed only when current equals total, which ends the overwritten line.
        if (current == total) {
            System.out.println();
        }
        System.out.flush();             // 及时刷新，避免延迟
    }
    /**
     * Cycle removal and ordering for the call graph; run calls breakCyclesRandomly before
     * computeReverseTopologicalOrder because a topological order exists only for an acyclic graph.
     */
    static class graphprocess{
    // === 打断调用环 ===
        public void breakCyclesRandomly(Graph<String, DefaultEdge> graph) {
            // All simple cycles are listed up front. Within one pass, each listed cycle loses one
            // random edge among those still present, and a cycle whose edges were all removed
            // earlier in the pass is skipped. The first cycle of a pass always has all its edges,
            // so every pass removes at least one edge and the loop ends. Random is unseeded, so
            // which edges go differs between runs.
            TarjanSimpleCycles<String, DefaultEdge> cycleFinder = new TarjanSimpleCycles<>(graph);
            List<List<String>> cycles = cycleFinder.findSimpleCycles(); // 当前环列表
            Random random = new Random();
            while (!cycles.isEmpty()) {
                for (List<String> cycle : cycles) {
                    List<DefaultEdge> cycleEdges = new ArrayList<>();
                    for (int i = 0; i < cycle.size(); i++) {
                        String src = cycle.get(i);
                        // The modulo closes the cycle: for [a, b, c] the pairs are a-b, b-c and
                        // c-a, and a one-vertex cycle checks the self-loop a-a.
                        String tgt = cycle.get((i + 1) % cycle.size());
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
                // 重新运行 Tarjan
                cycles = new TarjanSimpleCycles<>(graph).findSimpleCycles();
            }
        }

        // === 逆拓扑排序 ===
        public List<String> computeReverseTopologicalOrder(Graph<String, DefaultEdge> graph) {
            // The iterator yields each vertex after all its predecessors, and reversing puts each
            // vertex before them. With edges from caller to callee, the callees therefore come
            // first: edges a→b→c give a, b, c, reversed to c, b, a.
            List<String> topoOrder = new ArrayList<>();
            TopologicalOrderIterator<String, DefaultEdge> iterator = new TopologicalOrderIterator<>(graph);
            while (iterator.hasNext()) {
                topoOrder.add(iterator.next());
            }
            Collections.reverse(topoOrder); // 逆拓扑序
            return topoOrder;
        }
    }
    //保存nodelabel到文件
    private static void saveNodeLabelMap(Map<String, String> nodeLabelMap, String filePath) throws IOException {
        // Writes the map with Java serialization; loadNodeLabelMap reads it back on a later run so
        // that updated labels survive an interruption.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filePath))) {
            out.writeObject(nodeLabelMap);
        }
    }
    /**
     * The cast checks only that the object is a Map; the types of its keys and values are not
     * checked.
     */
    private static Map<String, String> loadNodeLabelMap(String filePath) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filePath))) {
            return (Map<String, String>) in.readObject();
        }
    }
    // === MethodNodeInfo 类 ===
    public static class MethodNodeInfo {
        /**
         * One call-graph node as read from its label. For a label like
         * "com.x.Outer$In:run(int)com/x/Outer$In.class:12-30", methodName is
         * "com.x.Outer$In:run(int)", classFilePath is "com/x/Outer$In.class", filePath is
         * "com/x/Outer$In", and the lines are 12 and 30. filePath, classFilePath and both lines stay
         * null for external or unparsable labels.
         */
        public String methodName;
        /**
         * Source path without the ".class" suffix, still holding any '$' inner-class part; run
         * strips that part and appends ".java".
         */
        public String filePath;
        /**
         * Kept as read from the label and reused as the path text when the label is rewritten.
         */
        public String classFilePath;
        public Integer startLine; // 可以设置为null
        public Integer endLine;   // 可以设置为null
        /**
         * Set only by the six-argument constructor; parsing a label leaves it null.
         */
        public String comment;  // 可以设置为null
        /**
         * The Integer fields are filled by autoboxing, so this constructor never leaves the lines
         * null.
         */
        public MethodNodeInfo(String methodName, String filePath,String classFilePath, int startLine, int endLine, String comment) {
            this.methodName = methodName;
            this.filePath = filePath;
            this.classFilePath=classFilePath;
            this.startLine = startLine;
            this.endLine = endLine;
            this.comment=comment;
        }
        // 从标签字符串直接构造
        public MethodNodeInfo(String label) {
            parseLabel(label);
        }
        // 解析标签字符串的私有方法
        private void parseLabel(String label) {
            // 移除可能的前后空白字符
            label = label.trim();
            // 处理外部方法的情况
            if (label.contains("(external)")) {
                // 找到第一个右括号
                int idx = label.indexOf(")");
                // The method name runs to the first ')'; file and lines stay null, so run removes
                // the node.
                methodName = label.substring(0, idx + 1);
                filePath = null;
                classFilePath=null;
                startLine = null;
                endLine = null;
                return;
            }
            // 查找方法名部分结束的右括号
            int idx = label.indexOf(")");
            // A label without ')' is taken whole as the method name. A label with ')' but no ':'
            // or '-' after it keeps only the name, because the other fields stay at their default
            // null.
            if (idx != -1) {
                // 提取方法名部分（包括括号内参数）
                methodName = label.substring(0, idx + 1);
                // 提取剩余部分
                String fileAndLine = label.substring(idx + 1);
                // 查找冒号分隔点和破折号
                int colonIndex = fileAndLine.indexOf(':');
                // The first '-' after ')' ends the start line, so the label must have no '-'
                // before its colon and must hold ".class" before the colon.
                int dashIndex = fileAndLine.indexOf('-');
                if (colonIndex != -1 && dashIndex != -1) {
                    // 提取文件路径部分
                    String classFilePath= fileAndLine.substring(0, colonIndex);
                    this.classFilePath=classFilePath;
                    // filePath is the part of classFilePath before ".class"; later steps turn it
                    // into a .java source path.
                    int classSuffixIndex=fileAndLine.indexOf(".class");
                    // The index of ".class" is taken in fileAndLine but used on classFilePath;
                    // both strings start at the same character, so the offset is the same as long
                    // as ".class" comes before the colon.
                    filePath =classFilePath.substring(0, classSuffixIndex);
                    // 提取起始和结束行号
                    String startStr = fileAndLine.substring(colonIndex + 1, dashIndex);
                    String endStr = fileAndLine.substring(dashIndex + 1);

                    // Non-numeric line text leaves both lines null, but the paths stay set, so run
                    // still looks the method up.
                    try {
                        // 解析行号
                        startLine = Integer.parseInt(startStr);
                        endLine = Integer.parseInt(endStr);
                    } catch (NumberFormatException e) {
                        // 如果解析失败，设置为null
                        startLine = null;
                        endLine = null;
                    }
                }
            } else {
                // 如果没有找到右括号，整个标签就是方法名
                methodName = label;
                filePath = null;
                classFilePath=null;
                startLine = null;
                endLine = null;
            }
        }
        @Override
        public String toString() {
            return "Method: " + methodName + "\nFile: " + filePath + "\nLines: " + startLine + "-" + endLine;
        }
    }

    // === MethodInfo 类 ===
    public static class MethodInfo {
        /**
         * Filled by extractInfo with 1-based lines, or -1 when the declaration has no source
         * range; javadoc is the trimmed text or null.
         */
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
    // === 解析 fullSig ===
    public static Map<String, Object> parseFullSignature(String fullSig) {
        // Splits "pkg.Outer$In:name(T1, T2)" into the class name without its package, the method
        // name, the trimmed parameter types and whether the name is "<init>". For example,
        // "com.x.Outer$In:run(int, java.lang.String)" gives "Outer$In", "run", ["int",
        // "java.lang.String"] and false.
        Map<String, Object> result = new HashMap<>(4);

        int lastColon = fullSig.lastIndexOf(":");
        String classPath = "";
        String methodSig = fullSig;

        // The colon must come after the first character; with none, classPath stays empty and the
        // finders fall back to the file's primary type.
        if (lastColon > 0) {
            classPath = fullSig.substring(0, lastColon);
            // Only the part after the last '.' is kept, so "com.x.Outer$In" becomes "Outer$In";
            // the type finders split the '$' parts later.
            classPath = classPath.substring(classPath.lastIndexOf(".") + 1);
            methodSig = fullSig.substring(lastColon + 1);
        }

        // The signature must contain '(' and a later ')', or substring throws; "run()" gives empty
        // parameter text and an empty list.
        String methodName = methodSig.substring(0, methodSig.indexOf('('));
        String paramList = methodSig.substring(methodSig.indexOf('(') + 1, methodSig.indexOf(')'));

        List<String> params = new ArrayList<>();
        // Parameters are split on every comma, so the types are expected without generic
        // arguments.
        if (!paramList.isEmpty()) {
            for (String param : paramList.split(",")) {
                params.add(param.trim());
            }
        }

        result.put("classPath", classPath);
        result.put("methodName", methodName);
        result.put("paramTypes", params);
        // The name "<init>" marks a constructor; the finders then search constructors and do not
        // compare the name.
        result.put("isConstructor", methodName.equals("<init>"));
        return result;
    }

    /**
     * Reduces a type to its simple name plus array brackets, so that source types and label types
     * can be compared as text; null stays null.
     */
    private static String normalizeType(String type) {
        if (type == null) return null;

        String s = type.trim();

        // 1. 去掉泛型（包括嵌套泛型）    List<String>   -> List   Map<K, V>  -> Map
        while (s.contains("<")) {
            // Each pass removes the innermost brackets: "Map<String, List<Integer>>" becomes
            // "Map<String, List>" and then "Map".
            s = s.replaceAll("<[^<>]*>", "");
        }

        // 2. 去掉注解          @NonNull String -> String   @Nullable java.lang.String -> java.lang.String
        s = s.replaceAll("@[^\\s]+\\s*", "");

        // 3. 提取末尾数组维度 [] / [][] ... 单独存起来最后再拼
        StringBuilder arraySuffix = new StringBuilder();
        // The brackets are set aside so the type-variable and package rules below see the bare
        // name; "java.lang.String[][]" ends as "String[][]".
        while (s.endsWith("[]")) {
            arraySuffix.append("[]");
            s = s.substring(0, s.length() - 2).trim();
        }

        // 4. 类型变量（单个大写字母，可带一位数字）直接变 Object
        if (s.matches("^[A-Z]$") || s.matches("^[A-Z][0-9]?$") || s.matches("^(T|E|K|V|R)$")) {
            // The second pattern already covers the other two. Any single capital letter,
            // optionally followed by one digit, such as "T" or "T1", counts as a type variable, so
            // "T[]" becomes "Object[]". A class whose name is one capital letter is treated the
            // same way.
            return "Object" + arraySuffix;
        }

        // 5. 去掉包名（和任意层级内部类前缀）
        // 规则：从后往前找最后一个 '.' 或最后一个 '$'，保留后边的简单名
        // 如果同时有 . 和 $，最后出现的优先
        int lastDot = s.lastIndexOf('.');
        int lastDollar = s.lastIndexOf('$');
        // Whichever separator comes last wins: "com.x.Outer$Inner" and "Outer.Inner" both give
        // "Inner".
        int cut = Math.max(lastDot, lastDollar);

        String simple;
        if (cut >= 0) {
            simple = s.substring(cut + 1).trim();
        } else {
            simple = s.trim();
        }

        // 6. 拼回数组维度
        return simple + arraySuffix;
    }
    // ------------------- 查找方法定义 -------------------
    public static Optional<MethodInfo> findMethodInfoLenient(File javaFile, String classPath,
                                                      String methodName, List<String> paramTypes,
                                                      boolean isConstructor, JavaParser plainParser) throws Exception {

        // The plain parser has no symbol resolver, so this lookup compares only normalized names;
        // run tries it when findMethodInfo finds nothing or throws.
        ParseResult<CompilationUnit> result = plainParser.parse(javaFile);
        if (!result.isSuccessful() || result.getResult().isEmpty()) {
            return Optional.empty();
        }
        CompilationUnit cu = result.getResult().get();

        Optional<Node> targetType = findTargetTypeLenient(cu, classPath);
        if (targetType.isEmpty()) return Optional.empty();

        return findMethodInTypeLenient(targetType.get(), methodName, paramTypes, isConstructor);
    }
    /**
     * Numeric '$' segments are dropped, so a method of "Outer$1" is searched directly in Outer,
     * and one of "Outer$1$Local" in a member Local of Outer. If every segment is numeric, nothing
     * is searched and the result is empty.
     */
    private static Optional<Node> findTargetTypeLenient(CompilationUnit cu, String classPath) {
        if (classPath == null || classPath.trim().isEmpty()) {
            return cu.getPrimaryType().map(Node.class::cast);
        }

        String[] typeNames = Arrays.stream(classPath.split("\\$"))
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.matches("\\d+")) // 过滤纯数字
                .toArray(String[]::new);

        // Each segment must be a direct member of the type found for the previous one; the first
        // miss ends the walk with an empty result.
        Optional<Node> currentType = Optional.empty();
        for (int i = 0; i < typeNames.length; i++) {
            String currentName = typeNames[i];
            if (i == 0) {
                currentType = findTopLevelTypeLenient(cu, currentName);
            } else if (currentType.isPresent()) {
                currentType = findNestedTypeLenient(currentType.get(), currentName);
            }
            if (currentType.isEmpty()) break;
        }
        return currentType;
    }

    /**
     * Only top-level declarations of this file are searched, in the order class, interface, enum;
     * other kinds of type, such as records, are not found.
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
     * Only direct members are checked, and the first one with the given name wins, in declaration
     * order.
     */
    private static Optional<Node> findNestedTypeLenient(Node parentType, String name) {
        List<Node> members = new ArrayList<>();
        if (parentType instanceof ClassOrInterfaceDeclaration) {
            members.addAll(((ClassOrInterfaceDeclaration)parentType).getMembers());
        } else if (parentType instanceof EnumDeclaration) {
            // Enum constants are searched as well. A constant found this way still yields no
            // method, because findMethodInTypeLenient only searches class, interface and enum
            // declarations.
            members.addAll(((EnumDeclaration)parentType).getEntries());
            members.addAll(((EnumDeclaration)parentType).getMembers());
        }
        for (Node member : members) {
            if (member instanceof ClassOrInterfaceDeclaration) {
                if (((ClassOrInterfaceDeclaration) member).getNameAsString().equals(name))
                    return Optional.of(member);
            } else if (member instanceof EnumDeclaration) {
                if (((EnumDeclaration) member).getNameAsString().equals(name))
                    return Optional.of(member);
            } else if (member instanceof EnumConstantDeclaration) {
                if (((EnumConstantDeclaration) member).getNameAsString().equals(name))
                    return Optional.of(member);
            }
        }
        return Optional.empty();
    }

    /**
     * The first matching declaration wins, in declaration order. For constructors only the
     * parameters are compared, not the name. An enum's constructors are not searched, so a
     * "<init>" lookup in an enum finds nothing.
     */
    private static Optional<MethodInfo> findMethodInTypeLenient(Node typeNode, String methodName,List<String> paramTypes, boolean isConstructor) {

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
     * The counts must match first; then each parameter is compared after normalizeType. For
     * example, source "List<String> xs, int... n" and label "java.util.List, int[]" both give
     * "List" and "int[]".
     */
    private static boolean matchMethod(List<Parameter> parameters, List<String> expectedTypes) {
        if (parameters.size() != expectedTypes.size()) return false;
        for (int i = 0; i < parameters.size(); i++) {
            String actualparameter=parameters.get(i).toString();
            // The whole parameter text is checked for "...", because the declared type alone does
            // not show varargs; "String... args" then compares as "String[]".
            boolean hasEllipsis = actualparameter.matches(".*\\s*\\.\\.\\..*");
            String actual= normalizeType(parameters.get(i).getType().toString());
            String expected=normalizeType(expectedTypes.get(i));
            if(hasEllipsis)
                actual=actual+"[]";
            if (!actual.equals(expected)) return false;
        }
        return true;
    }
    // ------------------- 查找方法定义 -------------------
    public static Optional<MethodInfo> findMethodInfo(File javaFile, String classPath,
                                                      String methodName, List<String> paramTypes,
                                                      boolean isConstructor, String projectPath, JavaParser symbolParser) throws Exception {

        // The symbol parser resolves names against the JDK and the sources under projectPath, so
        // matching can compare fully qualified erased types.
        ParseResult<CompilationUnit> result = symbolParser.parse(javaFile);
        if (!result.isSuccessful() || result.getResult().isEmpty()) {
            return Optional.empty();
        }
        CompilationUnit cu = result.getResult().get();

        Optional<Node> targetType = findTargetType(cu, classPath);
        if (targetType.isEmpty()) return Optional.empty();

        return findMethodInType(targetType.get(), methodName, paramTypes, isConstructor);
    }
    /**
     * Each '$' segment must name a class, interface or enum nested in the previous one. A numeric
     * anonymous-class segment fails, which leaves the match to findTargetTypeLenient.
     */
    private static Optional<Node> findTargetType(CompilationUnit cu, String classPath) {
        if (classPath == null || classPath.trim().isEmpty()) {
            return cu.getPrimaryType().map(Node.class::cast);
        }

        String[] typeNames = classPath.split("\\$");
        Optional<Node> currentType = Optional.empty();

        for (int i = 0; i < typeNames.length; i++) {
            String currentName = typeNames[i];
            if (i == 0) {
                currentType = findTopLevelType(cu, currentName);
            } else if (currentType.isPresent()) {
                currentType = findNestedType(currentType.get(), currentName);
            }
            if (currentType.isEmpty()) break;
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
     * Unlike findNestedTypeLenient, this does not search enum constants.
     */
    private static Optional<Node> findNestedType(Node parentType, String name) {
        List<Node> members = new ArrayList<>();
        if (parentType instanceof ClassOrInterfaceDeclaration) {
            members.addAll(((ClassOrInterfaceDeclaration)parentType).getMembers());
        } else if (parentType instanceof EnumDeclaration) {
            members.addAll(((EnumDeclaration)parentType).getMembers());
        }

        for (Node member : members) {
            if (member instanceof ClassOrInterfaceDeclaration) {
                if (((ClassOrInterfaceDeclaration) member).getNameAsString().equals(name))
                    return Optional.of(member);
            } else if (member instanceof EnumDeclaration) {
                if (((EnumDeclaration) member).getNameAsString().equals(name))
                    return Optional.of(member);
            }
        }
        return Optional.empty();
    }

    /**
     * Searches in the same order as findMethodInTypeLenient, but the parameters must match by
     * their resolved type names.
     */
    private static Optional<MethodInfo> findMethodInType(Node typeNode, String methodName,
                                                         List<String> paramTypes, boolean isConstructor) {
        if (typeNode instanceof ClassOrInterfaceDeclaration) {
            ClassOrInterfaceDeclaration cls = (ClassOrInterfaceDeclaration) typeNode;
            if (isConstructor) {
                for (ConstructorDeclaration ctor : cls.getConstructors()) {
                    if (matchMethodByFQN(ctor, paramTypes))
                        return Optional.of(extractInfo(ctor));
                }
            } else {
                for (MethodDeclaration method : cls.getMethods()) {
                    if (method.getNameAsString().equals(methodName) &&
                            matchMethodByFQN(method, paramTypes))
                        return Optional.of(extractInfo(method));
                }
            }
        } else if (typeNode instanceof EnumDeclaration) {
            EnumDeclaration enm = (EnumDeclaration) typeNode;
            for (MethodDeclaration method : enm.getMethods()) {
                if (method.getNameAsString().equals(methodName) &&
                        matchMethodByFQN(method, paramTypes))
                    return Optional.of(extractInfo(method));
            }
        }
        return Optional.empty();
    }

    /**
     * Each parameter type is resolved and erased, and its description must equal the label text
     * exactly. List<String> is described as "java.util.List", so a label giving "java.util.List"
     * matches and one giving "List" does not. Varargs get no "[]" here, unlike in matchMethod.
     */
    private static boolean matchMethodByFQN(NodeWithParameters<?> method, List<String> expectedTypes) {
        if (method.getParameters().size() != expectedTypes.size()) return false;

        for (int i = 0; i < method.getParameters().size(); i++) {
            Type paramType = method.getParameter(i).getType();
            try {
                // One failed resolution ends the whole match as false, not just this parameter, so
                // findMethodInfo returns empty and run moves on to the lenient lookup.
                ResolvedType resolved = paramType.resolve();
                String actualFQN = resolved.erasure().describe();
                String expectedFQN = expectedTypes.get(i);
                if (!actualFQN.equals(expectedFQN)) return false;
            } catch (Exception e) {
                // 解析失败直接认为不匹配
                return false;
            }
        }
        return true;
    }

    /**
     * Works for methods and constructors. A node without a range gets -1 for both lines, and only
     * methods and constructors can carry a javadoc here.
     */
    private static MethodInfo extractInfo(NodeWithRange<?> node) {
        int start = node.getRange().map(r -> r.begin.line).orElse(-1);
        int end = node.getRange().map(r -> r.end.line).orElse(-1);
        String javadoc = null;
        if (node instanceof MethodDeclaration) {
            javadoc = ((MethodDeclaration) node).getJavadocComment()
                    .map(JavadocComment::getContent)
                    .map(String::trim)
                    .orElse(null);
        } else if (node instanceof ConstructorDeclaration) {
            javadoc = ((ConstructorDeclaration) node).getJavadocComment()
                    .map(JavadocComment::getContent)
                    .map(String::trim)
                    .orElse(null);
        }
        return new MethodInfo(start, end, javadoc);
    }
    /**
     * Used when neither lookup finds the node's own method. It looks among the node's callees for
     * a non-constructor with the same simple name and the same parameter texts, and adopts that
     * callee's class file and declaration range. Returns true at the first such callee whose
     * source file exists and whose lookup does not throw; returns false if none qualifies or the
     * node itself is a constructor.
     */
    private static boolean handleInheritedMethodAndUpdate(String nodeId,
                                                           MethodNodeInfo methodNodeInfo,
                                                           Graph<String, DefaultEdge> graph,
                                                           Map<String, String> nodeLabelMap,
                                                           String projectPath,
                                                           JavaParser symbolParser, JavaParser plainParser) {
        // 遍历所有调用的方法
        for (DefaultEdge e : graph.outgoingEdgesOf(nodeId)) {
            // In the reverse topological order, callees are handled before their callers, so a
            // callee's label may already be rewritten, and a callee that was removed has no edge
            // left here.
            String calledNode = graph.getEdgeTarget(e);
            String calledNodeLabel = nodeLabelMap.get(calledNode);
            if (calledNodeLabel == null) continue;

            MethodNodeInfo calledMethodInfo = new MethodNodeInfo(calledNodeLabel);
            Map<String, Object> calledParsed = parseFullSignature(calledMethodInfo.methodName);

            String calledMethodName = (String) calledParsed.get("methodName");
            List<String> calledParamTypes = (List<String>) calledParsed.get("paramTypes");
            boolean calledIsConstructor = (Boolean) calledParsed.get("isConstructor");

            if (calledIsConstructor) continue; // 构造函数不处理继承

            Map<String, Object> currentParsed = parseFullSignature(methodNodeInfo.methodName);
            String currentMethodName = (String) currentParsed.get("methodName");
            List<String> currentParamTypes = (List<String>) currentParsed.get("paramTypes");
            boolean currentIsConstructor = (Boolean) currentParsed.get("isConstructor");

            // This check sits inside the loop, so a constructor node returns false at its first
            // non-constructor callee; with no such callee it reaches the final return false.
            if (currentIsConstructor) return false;

            // 只处理方法名和参数都一致的情况
            if (currentMethodName.equals(calledMethodName) &&
                    currentParamTypes.equals(calledParamTypes)) {

                // 拼接文件路径并检查存在
                if (calledMethodInfo.filePath == null || calledMethodInfo.startLine == null || calledMethodInfo.endLine == null)
                    continue;
                // As in run, the inner-class part of the path is dropped to find the outer class's
                // .java file.
                Matcher m = STRIP_INNER.matcher(calledMethodInfo.filePath);
                String simplePath = m.matches() ? m.group(1) : calledMethodInfo.filePath;
                String filePath = projectPath + simplePath + ".java";
                if (!Files.exists(Paths.get(filePath))) continue;

                File file = new File(filePath);
                String calledClassPath = (String) calledParsed.get("classPath");
                // Always false here, since constructor callees were skipped above.
                boolean isCtor = (Boolean) calledParsed.get("isConstructor");

                try {
                    // 调用 findMethodInfo 正式获取 MethodInfo
                    Optional<MethodInfo> info = findMethodInfo(file, calledClassPath, calledMethodName, calledParamTypes, isCtor,projectPath,symbolParser);

                    // If the callee's method cannot be located in source, the line numbers from
                    // its label are used instead; either way the label then points at the callee's
                    // class file.
                    if (info.isPresent()) {
                        MethodInfo inherited = info.get();
                        updateNodeLabelInMap(nodeId, calledMethodInfo.classFilePath, inherited.startLine, inherited.endLine, nodeLabelMap);
                        return true;
                    } else {
                        // 定位不到时，回退使用被调用方法标签中的行号
                        updateNodeLabelInMap(nodeId, calledMethodInfo.classFilePath, calledMethodInfo.startLine, calledMethodInfo.endLine, nodeLabelMap);
                        return true;
                    }
                } catch (Exception ex) {
                    // The error is printed, and the loop goes on to the next callee.
                    System.err.println("继承方法定位异常: " + ex.getMessage());
                }
            }
        }
        return false;
    }

    // ------------------- 更新 nodeLabelMap -------------------
    private static void updateNodeLabelInMap(String nodeId, String path, int startLine, int endLine, Map<String, String> nodeLabelMap) {
        String newLabel = nodeId  + path + ":" + startLine + "-" + endLine;
        nodeLabelMap.put(nodeId, newLabel);
    }

    // ------------------- 将当前图写入 DOT -------------------
    private static void flushGraphToDot(Graph<String, DefaultEdge> graph,
                                        Map<String, String> nodeLabelMap,
                                        String outputDotPath,String labelPath) throws IOException {
        // Vertex ids are wrapped in double quotes so that ids containing ':' or '(' stay valid DOT
        // identifiers; each vertex gets a label attribute, which is the id itself when the map has
        // none.
        DOTExporter<String, DefaultEdge> exporter = new DOTExporter<>(v -> "\"" + v + "\"");
        exporter.setVertexAttributeProvider(nodeId -> {
            Map<String, Attribute> attr = new LinkedHashMap<>(1);
            String label = nodeLabelMap.getOrDefault(nodeId, nodeId);
            attr.put("label", DefaultAttribute.createAttribute(label));
            return attr;
        });
        // Each call overwrites the output file with the whole current graph, and the label map is
        // saved right after it.
        try (Writer w = new FileWriter(outputDotPath)) {
            exporter.exportGraph(graph, w);
        }
        //存下 nodeLabelMap（支持中断后继续）
        saveNodeLabelMap(nodeLabelMap, labelPath);
    }

    // ------------------- 删除节点&记录被删除的id -------------------
    private static void removeNodeNow(Graph<String, DefaultEdge> graph,
                                      Map<String, String> nodeLabelMap,
                                      PrintWriter removedWriter,
                                      String nodeId) {
        // 写入到被删除日志文件
        String label = nodeLabelMap.get(nodeId);
        // External nodes and nodes without a label are removed without a log entry; other entries
        // are written as DOT node lines with the label in quotes.
        if (label != null && !label.contains("(external)")) {
            removedWriter.println(nodeId + " [label=\"" + label + "\"]");
        }
        // 立即从图里去除，以免后续操作误读
        graph.removeVertex(nodeId);
        // removeVertex also drops the vertex's edges, so later callers no longer see this node as
        // a callee.
        nodeLabelMap.remove(nodeId);
    }
    /**
     * Expects seven arguments in the order of run's parameters, and the fifth is parsed as an int.
     */
    public static void main(String[] args) throws Exception {
       run(args[0],args[1],args[2],args[3],Integer.parseInt(args[4]),args[5],args[6]);

    }
    /**
     * projectPath is joined to the package path by plain concatenation, so it must end with a
     * separator, for example "/src/main/java/". Whether the topo file exists decides whether this
     * is a resume. If it does, both the order and the label map come from the earlier run, and
     * start gives how many entries of the order to skip.
     */
    public static void run(String dotFilePath, String outputDotPath, String projectPath,String removedNodesFilePath, int start,String labelPath,String topoPath) throws Exception {


        System.out.println("更新调用图中的行号....");
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        File topoFile = new File(topoPath);
        // Imported labels are always collected but are used only on a fresh run; on a resume, the
        // map saved at the last flush replaces them.
        Map<String,String> nodeLabelMap= new HashMap<>();
        Map<String,String> importedLabelMap= new HashMap<>();


        // =====================
        // 读取 DOT 文件
        // =====================
        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        // Vertex ids are kept as written in the DOT file, so they match the ids in the label map
        // and the topo file.
        importer.setVertexFactory(id -> id);
        importer.addVertexAttributeConsumer((pair, attr) -> {
            if (attr != null && "label".equals(pair.getSecond())) {
                String nodeId = pair.getFirst();
                importedLabelMap.put(nodeId, attr.getValue());
            }
        });

        try (Reader reader = new FileReader(dotFilePath)) {
            importer.importGraph(graph, reader);
        } catch (ImportException e) {
            System.err.println("DOT 解析错误: " + e.getMessage());
            return;
        }
        // If the saved map cannot be read, the empty map stays, and every vertex is later skipped
        // as unlabeled.
        if(topoFile.exists()) {
            Map<String,String> savedLabelMap= new HashMap<>();
            try {
                 savedLabelMap = loadNodeLabelMap(labelPath);
            } catch (Exception e) {
                System.err.println("无法加载之前的 nodeLabelMap"+e.getMessage() );
            }
            nodeLabelMap=savedLabelMap;
        }
        else
        {
            nodeLabelMap=importedLabelMap;
        }
        System.out.println("图中环处理前边数："+ graph.edgeSet().size());
        // Cycles are broken on every run, resumes included, because the graph is always rebuilt
        // from dotFilePath.
        new graphprocess().breakCyclesRandomly(graph);
        List<String> reverseTopoOrder;
        // The first run writes the order one id per line. Later runs read the same file, so start
        // indexes the same sequence even though the random cycle removal above differs between
        // runs.
        if (topoFile.exists()) {
            // 文件存在，直接读取入队
            reverseTopoOrder= Files.readAllLines(topoFile.toPath());
        } else {
            reverseTopoOrder= new graphprocess().computeReverseTopologicalOrder(graph);
            Files.write(topoFile.toPath(), reverseTopoOrder);
        }


        // Both parsers are created once and reused for every vertex; type solving against the
        // project happens only through symbolParser.
        JavaParser plainParser= new JavaParser();
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();
        typeSolver.add(new ReflectionTypeSolver());
        typeSolver.add(new JavaParserTypeSolver(new File(projectPath)));
        ParserConfiguration config = new ParserConfiguration()
                .setSymbolResolver(new JavaSymbolSolver(typeSolver));
        JavaParser symbolParser = new JavaParser(config);
        // 预创建两个解析器复用
        // =====================
        // 扫描所有方法，逐个更新并删除，并实时写 DOT
        // =====================
        final int FLUSH_EVERY = 100; // 每处理多少个节点写一次 DOT（更频繁=更安全，但略慢）
        // Counts vertices handled since the last save, removals included; skipped and unlabeled
        // entries do not count.
        int sinceLastFlush = 0;
        int i=0;
        // 边处理边删除的日志文件（保持写入，防中断丢失）
        try (PrintWriter removedWriter = new PrintWriter(new FileWriter(removedNodesFilePath, true))) {

            // The bar's total is the vertex count of the freshly imported graph, and the bar also
            // advances for skipped entries.
            int totalMethods = graph.vertexSet().size();
            int processedMethods = 0;

            for (String method : reverseTopoOrder) {
                i++;
                processedMethods++;
                progressBar(processedMethods, totalMethods);
                // i counts entries of the order from 1, so start 200 skips the first 200 and
                // processing resumes at the 201st.
                if(i<=start)continue;
                String label = nodeLabelMap.get(method);
                // A vertex missing from the map, such as one removed before the last save of an
                // earlier run, is passed over.
                if (label == null) continue;

                MethodNodeInfo methodNodeInfo = new MethodNodeInfo(label);
                // 直接从 nodeLabelMap 获取 filePath 和行号范围

                // 如果 filePath 为空（例如 external 方法），删除该节点
                boolean resolved = false;
                // A null filePath comes from an external label or from one lacking ')', ':' or
                // '-'.
                if (methodNodeInfo.filePath ==null){
                    removeNodeNow(graph, nodeLabelMap, removedWriter, method);
                    if (++sinceLastFlush >= FLUSH_EVERY) {
                        flushGraphToDot(graph, nodeLabelMap, outputDotPath,labelPath);
                        sinceLastFlush = 0;
                    }
                    continue;
                }

                // 解析 fullSig -> classPath, methodName, paramTypes, isConstructor
                Map<String, Object> parsed = parseFullSignature(methodNodeInfo.methodName);
                String classPath = (String) parsed.get("classPath");
                String methodName = (String) parsed.get("methodName");
                List<String> paramTypes = (List<String>) parsed.get("paramTypes");
                boolean isConstructor = (Boolean) parsed.get("isConstructor");

                // "com/x/Outer$In" becomes "com/x/Outer", so inner and anonymous classes are found
                // in the outer class's file.
                Matcher m = STRIP_INNER.matcher(methodNodeInfo.filePath);
                String path = m.matches() ? m.group(1) : methodNodeInfo.filePath;


                String filePath = projectPath + path + ".java";
                if (!Files.exists(Paths.get(filePath))) {
                    removeNodeNow(graph, nodeLabelMap, removedWriter, method);
                    if (++sinceLastFlush >= FLUSH_EVERY) {
                        flushGraphToDot(graph, nodeLabelMap, outputDotPath,labelPath);
                        sinceLastFlush = 0;
                    }
                    continue;
                }
                // 调用 findMethodInfo 正式获取 MethodInfo
                File file= new File(filePath);

                try {
                    // The exact lookup runs first; an exception from it is printed and treated
                    // like a miss, so the lenient lookup still runs.
                    Optional<MethodInfo> info = findMethodInfo(file,classPath, methodName, paramTypes, isConstructor, projectPath,symbolParser);
                    if (info.isPresent()) {
                        MethodInfo mi = info.get();
                        updateNodeLabelInMap(method, methodNodeInfo.classFilePath, mi.startLine, mi.endLine, nodeLabelMap);
                        resolved = true;
                    }
                } catch (Exception e) {
                    System.err.println("findMethodInfo 异常: " + e.getMessage());
                }

                if (!resolved)
                {
                    // Runs only when the exact lookup found nothing or threw; because it matches
                    // by simple names, it also accepts labels whose types the solver cannot
                    // resolve.
                    Optional<MethodInfo> lenientInfo =findMethodInfoLenient(file,classPath, methodName, paramTypes, isConstructor, plainParser);
                    if (lenientInfo.isPresent()) {
                        MethodInfo mi = lenientInfo.get();
                        updateNodeLabelInMap(method, methodNodeInfo.classFilePath, mi.startLine, mi.endLine, nodeLabelMap);
                        resolved = true;
                    }
                }

                if (!resolved) {
                    // Last step before removal; handleInheritedMethodAndUpdate adopts a callee's
                    // range for this vertex.
                    resolved= handleInheritedMethodAndUpdate(method, methodNodeInfo, graph, nodeLabelMap, projectPath,symbolParser,plainParser);
                }

                // A vertex that no lookup places is removed and logged, which also takes it out of
                // its callers' callee lists.
                if (!resolved) {
                    removeNodeNow(graph, nodeLabelMap, removedWriter, method);
                }

                // 控制 DOT 实时刷盘频率
                if (++sinceLastFlush >= FLUSH_EVERY) {
                    flushGraphToDot(graph, nodeLabelMap, outputDotPath,labelPath);
                    sinceLastFlush = 0;
                }
            }

            // 结束前再刷一次，确保最后状态也写入
            if (sinceLastFlush > 0) {
                // Saves the changes made since the last periodic save, so the output matches the
                // final state.
                flushGraphToDot(graph, nodeLabelMap, outputDotPath,labelPath);
            }
        }


        System.out.println("DOT 文件已逐步更新并保存到：" + outputDotPath);
        System.out.println("被删除节点信息已追加到：" + removedNodesFilePath);
    }



}
