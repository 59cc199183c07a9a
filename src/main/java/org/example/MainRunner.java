/*
 * Runs a three-stage pipeline from one JSON config file: DotGraphProcessor (only if its process
 * flag is "true"), then newtest.run, then Process.run, each reading its paths from its own named
 * section. The stages run in that fixed order on one thread, and an exception from any of them
 * stops the stages after it and skips the success message.
 */
package org.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;

public class MainRunner {
    public static void main(String[] args) {
        // 配置文件路径（可以从命令行参数或默认路径读取）
        String configFile = "C:\\Users\\user\\IdeaProjects\\java_call_graph\\src\\main\\java\\org\\example\\config.json";
        // An optional first argument replaces the default config path.
        if (args.length > 0) {
            configFile = args[0];
        }

        // 读取配置文件
        try (FileReader reader = new FileReader(configFile)) {
            // The root must be a JSON object; a missing section or key leads to a
            // NullPointerException, which the generic catch below wraps.
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();


            System.out.println("=== Starting pipeline execution ===");

            // 执行 DotGraphProcessor
            JsonObject dotConfig = config.getAsJsonObject("DotGraphProcessor");
            // Compared as a string, so both a JSON true and the string "true" enable the stage;
            // any other value skips it.
            if("true".equals(dotConfig.get("process").getAsString())){
                DotGraphProcessor.run(
                        dotConfig.get("dotFilePath").getAsString(),
                        dotConfig.get("outputFile").getAsString()
                );
            }




            // new-test 中 UpdateCallGraph
            JsonObject updateConfig = config.getAsJsonObject("UpdateCallGraph");
             // This stage runs whether or not DotGraphProcessor ran; a failed DotGraphProcessor
             // throws and ends the pipeline first. A non-numeric "start" throws
             // NumberFormatException.
             newtest.run(
                    updateConfig.get("dotFilePath").getAsString(),
                     updateConfig.get("outputDotPath").getAsString(),
                    updateConfig.get("projectPath").getAsString(),
                     updateConfig.get("removedNodesFilePath").getAsString(),
                     Integer.parseInt(updateConfig.get("start").getAsString()),
                     updateConfig.get("labelPath").getAsString(),
                     updateConfig.get("topoPath").getAsString()
             );

            // 执行 Process
            JsonObject processConfig = config.getAsJsonObject("Process");
            // Like the update stage, this one has no flag and always runs once the earlier stages
            // succeed.
            Process.run(
                    processConfig.get("dotFilePath").getAsString(),
                    processConfig.get("projectPath").getAsString(),
                    processConfig.get("outputcommentPath").getAsString(),
                    processConfig.get("outputDataFlowPath").getAsString(),
                    processConfig.get("outputCountsPath").getAsString(),
                    processConfig.get("outputOrderPath").getAsString()
            );

            System.out.println("=== Pipeline execution finished successfully ===");

        } catch (IOException e) {
            // Any IOException from the stages, such as an unreadable DOT file, also lands here,
            // not only a config read failure, and main then ends normally after printing.
            e.printStackTrace();
            System.err.println("Failed to read config file: " + e.getMessage());
        } catch (Exception e) {
            // Other failures are rethrown unchecked, so the JVM reports them.
            throw new RuntimeException(e);
        }
    }
}
