/*
 * Scans the jar this build produces and hands what it finds to persistence calls, with the scanner
 * chosen by the scanType extra property. The task action builds the jar's path and name, then
 * makes a class loader over the injected classpath the thread's context loader before any scanner
 * runs. For D, T or A it calls domainScanner, tenantScanner or abilityScanner on that one jar; D
 * and T results are saved in batch. Any Exception is caught and logged rather than rethrown.
 */
package com.ai.bmg.scanner;

import com.ai.bmg.extension.scanner.api.ExtensionScannerAPI;
import com.ai.bmg.extension.scanner.bean.AbilityBean;
import com.ai.bmg.extension.scanner.bean.DomainBean;
import com.ai.bmg.extension.scanner.bean.ExtensionImplBean;
import com.asiainfo.bp.components.abilitymgr.service.impl.BPAbilityUnitOperateSVImpl;
import com.asiainfo.bp.components.collectmgr.service.impl.BPCollectSVImpl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanTask extends DefaultTask {

    /**
     * Constant names are compared with the scanType string using equals, so matching is
     * case-sensitive and "d" reaches the error branch.
     */
    public enum ScanType {D, A, T}

    private static final Logger log = LoggerFactory.getLogger(ScanTask.class);

    /**
     * Assigned by ScannerPlugin.apply; addFilesToClassPath iterates it, so it must be set before
     * scan runs.
     */
    @InputFiles
    Set<File> classpath;

    @TaskAction
    public void scan() {
        try {
            Project project = getProject();
            String artifactId = project.getRootProject().getName();// rootProject.name
            String version = project.getVersion().toString();
            // For root project bmg-sdk at version 1.0 this gives build/libs/bmg-sdk-1.0.jar,
            // combining the root project's name with this project's version and build directory.
            String path = project.getBuildDir().getAbsolutePath();
            path += File.separator + "libs" + File.separator;
            String jarFileName = artifactId + "-" + version + ".jar";
            List<String> fileNamesList = new ArrayList<>();
            // Scanners take a directory plus file names, and only the one built jar is listed.
            fileNamesList.add(jarFileName);
            // Runs before any scanner so that classes the jar refers to resolve through the context
            // class loader.
            addFilesToClassPath();
            // 通过'扫描类型'来决定执行不同的库的内容
            ExtraPropertiesExtension extraProperties = (ExtraPropertiesExtension) project.getExtensions().getByName("ext");
            // ExtraPropertiesExtension.get throws when scanType is undefined, and that exception
            // is only logged by the catch below.
            String type = (String) extraProperties.get("scanType");
            // 执行扫描任务
            if (type.equals(ScanType.D.name())) {// 如果是领域包，走扫描领域包的逻辑。---------------------------------------------------
                // 校验领域包为xxx-sdk命名
                if (artifactId.contains("-sdk")) {
                    // The -sdk check also applies to the root project name, the same name used for
                    // the jar.
                    List<DomainBean> domainBeanList = ExtensionScannerAPI.domainScanner(path, fileNamesList);
                    // 达标后，进入后续落库流程
                    if (!domainBeanList.isEmpty()) {
                        BPCollectSVImpl.saveScanToDomain(domainBeanList);
                    } else {
                        log.info("未扫到领域定制点信息。扫描结束");
                    }
                } else {
                    // Thrown inside the try, so it surfaces only as logged text.
                    throw new Exception("领域包名需包含sdk");
                }
            } else if (type.equals(ScanType.T.name())) {// 如果是租户包，走扫描租户实现逻辑。-------------------------------------------
                List<ExtensionImplBean> extensionImplBeanList = ExtensionScannerAPI.tenantScanner(path, fileNamesList);
                // Unlike the D branch, a null result is tolerated here.
                if (null != extensionImplBeanList && !extensionImplBeanList.isEmpty()) {
                    BPAbilityUnitOperateSVImpl.saveBatchScanToExtensionImpl(extensionImplBeanList, null, null);
                } else {
                    log.info("未扫到租户定制实现信息。扫描结束");
                }
            } else if (type.equals(ScanType.A.name())) {// 如果是业务模块，走扫描能力的逻辑。---------------------------------------------------
                // Ability results are only checked for emptiness; nothing is saved in this branch.
                List<AbilityBean> abilityBeanList = ExtensionScannerAPI.abilityScanner(path, fileNamesList);
                if (null == abilityBeanList || abilityBeanList.isEmpty()) {
                    log.info("未扫到商业能力信息。扫描结束");
                }
            } else {// 类型设置有错误
                log.error("输入的扫描方式有误，请输入D(领域包)或T(租户定制包)！");
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Every classpath entry becomes a URL of a new URLClassLoader; it then reads
     * application.properties, if that loader finds it, and logs its property names.
     */
    private void addFilesToClassPath() throws Exception {
        List<URL> classpathUrls = new ArrayList<>();

        // 将classpath中的文件加载到系统类加载器中
        for (File file : classpath) {
            URL url = file.toURI().toURL();
            log.error("url是：" + url.getPath());
            classpathUrls.add(url);
        }
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        // The system loader is only the parent; the new loader is not added to it, so lookups go
        // to the parent first.
        URLClassLoader sysloader = new URLClassLoader(classpathUrls.toArray(new URL[0]), cl);
        // Scanner code that loads classes through the context loader then sees the project's
        // runtime classpath.
        Thread.currentThread().setContextClassLoader(sysloader);
        URL[] urls = sysloader.getURLs();
        for (URL url : urls) {
            log.error(url.getFile());
        }
        InputStream in = sysloader.getResourceAsStream("application.properties");
        if (null == in) {
            // A missing application.properties is not an error.
            return;
        }
        Properties pro = new Properties();
        pro.load(in);
        in.close();
        log.error(pro.propertyNames().toString());
    }
}
