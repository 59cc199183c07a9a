/*
 * Cleans a call graph stored as DOT. It reads the file into a directed graph and keeps each node's
 * label in a side map, drops nodes whose labels fail the keep rules, passes the rest to
 * breakCyclesRandomly, and writes the result back as DOT with those labels. The label map is
 * filled by the importer's attribute callback and read again by the exporter's attribute provider,
 * so it is the only link between input labels and output labels. run must therefore import before
 * it filters and exports.
 */
package org.example;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class DotGraphProcessor {
    // Lambda 检测规则（匹配 ":lambda$..." 形式的方法名）
    private static final Pattern LAMBDA_PATTERN =
            Pattern.compile(":(?:lambda\\$[A-Za-z0-9_\\$]*)");

    /**
     * 判断方法名是否包含 lambda 表达式（通过正则匹配）
     * @param methodName 原始方法名（可能包含 lambda 格式）
     * @return 是否包含 lambda
     */
    public static boolean hasLambdaRegex(String methodName) {
        // A null name counts as no lambda.
        if (methodName == null) return false;
        // find, not matches, so the colon and lambda$ name may sit anywhere in the label; for
        // example "Foo.class:3-9:lambda$run$0" matches, while "lambda$run$0" with no colon before
        // it does not.
        Matcher m = LAMBDA_PATTERN.matcher(methodName);
        return m.find();
    }
    public static void main(String[] args) throws IOException {
        // Expects the input DOT path, then the output path; with fewer than two arguments the
        // array access throws before any work is done.
        run(args[0], args[1]);
    }

    public static void run(String dotFilePath, String outputFile) throws IOException {
        System.out.println("删除调用图中一些找不到的无效节点和去除环结构....");
        // 读取 DOT 文件
        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        // 存储节点的label属性
        final Map<String, String> nodeLabelMap = new HashMap<>();

        // 配置 DOTImporter：顶点工厂 + 属性消费器
        DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
        // Each DOT node id is used unchanged as the vertex, so the same ids key nodeLabelMap and
        // come back out, quoted, in the export.
        importer.setVertexFactory(id -> id);  // 顶点ID即名称
        // 捕获label属性并存储到nodeLabelMap
        importer.addVertexAttributeConsumer((pair, attr) -> {
            // Only the label attribute is kept; if a node's label is given more than once, the
            // last one seen wins because put replaces it.
            if (attr != null && "label".equals(pair.getSecond())) {
                String nodeId = pair.getFirst();
                nodeLabelMap.put(nodeId, attr.getValue()); // 存储节点ID与label的映射
            }
        });

        try (Reader reader = new FileReader(dotFilePath)) {
            importer.importGraph(graph, reader);
        } catch (ImportException e) {
            System.err.println("DOT 解析错误: " + e.getMessage());
            // Rethrown without writing the output file, so the caller does not go on to its next
            // stages.
            throw e;
        } catch (Exception e) {
            System.err.println("读取失败: " + e.getClass().getName());
            e.printStackTrace();
            throw e;
        }

        // 收集要删除的节点（基于原始label过滤）
        List<String> nodesToRemove = new ArrayList<>();
        // Requires a class file followed by a colon and a line range with digits on both sides of
        // the dash, e.g. "Foo.class:12-30".
        Pattern sourceLocationPattern = Pattern.compile("\\.class:\\d+-\\d+");

        // Nodes are only collected here and removed afterwards, because removing vertices while
        // iterating vertexSet would break the iteration.
        for (String node : graph.vertexSet()) {
            // 获取节点的原始label（从nodeLabelMap）
            String label = nodeLabelMap.get(node);
            if (label != null) {
                // 检查是否符合保留条件（存在源码位置或包含(external)）
                boolean hasSourceLocation = sourceLocationPattern.matcher(label).find();
                boolean isExternal = label.contains("(external)");

                // Example: "Foo.class:3-9" and "bar (external)" pass this check, while
                // "Foo.foo()", with neither, is listed.
                if (!hasSourceLocation && !isExternal) {
                    nodesToRemove.add(node);
                }
                // A lambda node is listed here only if the check above kept it, so it is counted
                // once.
                boolean haslambda=hasLambdaRegex(label);
                // Together with the check above, every node whose label matches the lambda pattern
                // ends up listed, whatever its location.
                if(haslambda && (hasSourceLocation || isExternal)){
                    nodesToRemove.add(node);
                }
            } else {
                // 若无label属性，默认删除
                nodesToRemove.add(node);
            }
        }

        // 删除节点（会自动移除关联边）
        for (String node : nodesToRemove) {
            // removeVertex also drops the edges touching the node, so no edge is left pointing at
            // a deleted node.
            graph.removeVertex(node);
        }

        // 删除环路
        test.graphprocess graphProcess=new test.graphprocess();
        // Runs on the already filtered graph, so whatever it changes is what gets exported.
        graphProcess.breakCyclesRandomly(graph);

        // 配置 DOTExporter：确保导出时保留nodeLabelMap中的label属性
        DOTExporter<String, DefaultEdge> exporter = new DOTExporter<>(v -> "\"" + v + "\"");
        // 为每个顶点设置label属性（从nodeLabelMap获取）
        exporter.setVertexAttributeProvider(v -> {
            Map<String, Attribute> attrs = new HashMap<>();
            // 从映射中获取当前顶点的label并添加到属性中
            String nodeLabel = nodeLabelMap.get(v);
            // Vertices without a stored label are written with no attributes; entries for removed
            // nodes stay in the map but are never asked for.
            if (nodeLabel != null) {
                attrs.put("label", DefaultAttribute.createAttribute(nodeLabel));
            }
            return attrs; // 返回当前顶点的属性映射
        });
        try (Writer writer = new FileWriter(outputFile)) {
            exporter.exportGraph(graph, writer);
        }

        // 输出结果
        System.out.println("处理完成！移除了 " + nodesToRemove.size() + " 个无效节点");
        // These counts are taken after both the filtering and the breakCyclesRandomly call.
        System.out.println("剩余节点数量: " + graph.vertexSet().size());
        System.out.println("剩余边数量: " + graph.edgeSet().size());
    }
}
