/*
 * Starts a Spring Boot application and adds one export task whose content is the program
 * arguments. It then polls the task until the task leaves the waiting and handling states or about
 * 60 seconds pass, and prints its status and result as JSON. LinesExportHandler writes the lines
 * into the output resource given by its base class, and LocalFolderUploader copies the finished
 * file into a configured folder and returns the file's file: URI.
 */
package org.zj2.lite.example;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;
import org.zj2.lite.sdk.asynctask.AsyncTask;
import org.zj2.lite.sdk.asynctask.AsyncTaskManager;
import org.zj2.lite.sdk.asynctask.AsyncTaskReference;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleContext;
import org.zj2.lite.sdk.asynctask.handler.fileexport.AsyncExportFile;
import org.zj2.lite.sdk.asynctask.handler.fileexport.AsyncExportFileUploader;
import org.zj2.lite.sdk.asynctask.handler.fileexport.AsyncExportTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportInputResource;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportOutputResource;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * Example: exports the program arguments as lines of a text file and "uploads" it into a local
 * folder, which stands in for a file server.
 */
@SpringBootApplication
public class ExportExampleApplication {
    public static void main(String[] args) throws InterruptedException {
        // Try-with-resources closes the context once the result is printed.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExportExampleApplication.class, args)) {
            String taskId = context.getBean(LinesExportHandler.class).addExportTask(Arrays.asList(args));
            AsyncTask task = context.getBean(AsyncTaskManager.class).getTask(taskId);
            HandleStatusEnum status = task.getStatus();
            // Polls at most 600 times with a 100 ms sleep, about 60 seconds; only WAIT_HANDLE and
            // HANDLING keep it polling.
            for (int i = 0; i < 600 && (status == HandleStatusEnum.WAIT_HANDLE || status == HandleStatusEnum.HANDLING); i++) {
                Thread.sleep(100);
                status = task.getStatus();
            }
            System.out.println("task " + taskId + " " + status + " " + JSON.toJSONString(task.getResult()));
        }
    }

    @Component
    @AsyncTaskReference(domain = "LINES_EXPORT")
    public static class LinesExportHandler extends AsyncExportTaskHandler<List<String>> {
        @Override
        protected void doExport(AsyncTaskSingleContext<List<String>> context, List<String> lines, ExportOutputResource resource) throws Throwable {
            // One step more than the number of lines. The export test expects current progress to
            // equal this total once the task ends, for example 3 of 3 for two lines.
            context.setTotalProcess(lines.size() + 1);
            try (OutputStream out = resource.createOutputStream()) {
                // Joined without a trailing newline, so ["a", "b"] becomes a, newline, b, the
                // exact text the export test reads back. No arguments give an empty file.
                out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            }
            context.updateProcess(lines.size(), "写入完成");
        }

        @Override
        protected String getFileName(AsyncTaskSingleContext<List<String>> context, List<String> lines) {
            // Contains the task id, so each task's upload gets its own name in the folder.
            return "lines-" + context.getTaskId() + ".txt";
        }
    }

    @Component
    public static class LocalFolderUploader implements AsyncExportFileUploader {
        @Value("${example.upload-folder}")
        private File folder;

        @Override
        public AsyncExportFile uploadFile(AsyncTaskSingleContext<?> context, String fileName, ExportInputResource resource) throws Throwable {
            File target = new File(folder, fileName);
            Files.createDirectories(folder.toPath());
            try (InputStream in = resource.createInputStream()) {
                // REPLACE_EXISTING overwrites an earlier file of the same name instead of failing.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The export test turns this URI back into a path with Path.of(URI.create(...)) to
            // read the content.
            return new AsyncExportFile(fileName, target.toURI().toString());
        }
    }
}
