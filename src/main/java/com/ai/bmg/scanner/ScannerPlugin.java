/*
 * Gradle plugin that registers the scan task and supplies it with the main source set's runtime
 * classpath files.
 */
package com.ai.bmg.scanner;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerPlugin implements Plugin<Project> {

    private static final Logger log = LoggerFactory.getLogger(ScannerPlugin.class);

    @Override
    public void apply(Project project) {
        // The task is created before the java plugin is applied; its classpath is filled in only
        // afterwards.
        ScanTask scanTask = project.getTasks().create("scan", ScanTask.class);
        // 应用java插件，以便取得main源集的运行时classpath
        project.getPluginManager().apply("java");
        final JavaPluginConvention javaPluginConvention = (JavaPluginConvention) project.getConvention().getPlugin(JavaPluginConvention.class);
        final SourceSetContainer sourceSetContainer = javaPluginConvention.getSourceSets();
        final SourceSet mainSourceSet = sourceSetContainer.getByName(SourceSet.MAIN_SOURCE_SET_NAME);
        // Set some task's properties
        scanTask.classpath = mainSourceSet.getRuntimeClasspath().getFiles();
    }
}
