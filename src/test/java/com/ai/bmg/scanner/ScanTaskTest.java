/*
 * Builds throwaway Gradle projects in a temporary folder, runs the jar and scan tasks with each
 * scan type, and checks the log text and the properties files left under .bmg. Tests add sources
 * with write, run the build with scan, then read results back with saved.
 */
package com.ai.bmg.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the real Gradle on small projects that apply the plugin, as a user does.
public class ScanTaskTest {

    /**
     * Each test gets a new folder that is deleted afterwards, so .bmg files from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void write(String path, String text) throws Exception {
        File file = new File(dir.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String scan(String name, String scanType) throws Exception {
        Properties metadata = new Properties();
        // This resource gives the classpath of the code under test, which build.gradle puts on its
        // buildscript classpath so the plugin id resolves.
        metadata.load(getClass().getResourceAsStream("/plugin-under-test-metadata.properties"));
        // The sdk subproject is always included and the root compiles against it, so tenant tests
        // can put domain interfaces there.
        write("settings.gradle", "rootProject.name = '" + name + "'\ninclude 'sdk'\n");
        write("build.gradle", "buildscript { dependencies { classpath files('"
                + metadata.getProperty("implementation-classpath") + "'.split(File.pathSeparator)) } }\n"
                + "allprojects { apply plugin: 'java' }\nversion = '1.0'\n"
                + "dependencies { compile project(':sdk') }\napply plugin: 'com.ai.bmg.scanner'\n");
        File log = dir.newFile();
        // Pointing user.home at the temp folder makes the saved files land in its .bmg directory,
        // and --info makes the info-level scan logs show in the output.
        ProcessBuilder builder = new ProcessBuilder("gradle", "--no-daemon", "-Duser.home=" + dir.getRoot(),
                "jar", "scan", "-PscanType=" + scanType, "--info").directory(dir.getRoot())
                .redirectErrorStream(true).redirectOutput(log);
        // Forces a UTF-8 locale so the Chinese log messages come out readable for the contains
        // checks.
        builder.environment().put("LC_ALL", "C.UTF-8");
        builder.start().waitFor();
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The whole output is the failure message, so a failed build shows its log.
        assertTrue(output, output.contains("BUILD SUCCESSFUL"));
        return output;
    }

    private String saved(String fileName) throws Exception {
        List<String> lines = Files.readAllLines(new File(dir.getRoot(), ".bmg/" + fileName).toPath());
        // Properties.store starts the file with a date comment line, which is skipped, and the
        // rest is sorted because store writes keys in no set order, giving for example
        // [a=a.A1,a.A2, b=b.B].
        return new TreeSet<>(lines.subList(1, lines.size())).toString();
    }

    @Test
    public void unknownScanTypeIsLogged() throws Exception {
        write("src/main/resources/application.properties", "");
        assertTrue(scan("demo-sdk", "X").contains("输入的扫描方式有误"));
    }

    @Test
    public void domainScanSavesEachPackagesPublicInterfacesOnlyForAnSdk() throws Exception {
        write("src/main/java/a/A1.java", "package a; public interface A1 {} class Impl implements A1 {}");
        write("src/main/java/a/A2.java", "package a; public interface A2 {}");
        write("src/main/java/b/B.java", "package b; public interface B {}");
        scan("demo-sdk", "D");
        assertEquals("[a=a.A1,a.A2, b=b.B]", saved("domain.properties"));

        write("src/main/java/a/A3.java", "package a; public interface A3 {}");
        // A project name without sdk is refused, and the unchanged file shows that A3 was not
        // saved.
        assertTrue(scan("demo", "D").contains("领域包名需包含sdk"));
        assertEquals("[a=a.A1,a.A2, b=b.B]", saved("domain.properties"));
    }

    @Test
    public void tenantScanSavesImplementationsOfDomainInterfacesOnly() throws Exception {
        write("sdk/src/main/java/dom/Pay.java", "package dom; public interface Pay {}");
        // Only PayImpl should count: Own is declared in this same jar, and Serializable is a java.
        // interface.
        write("src/main/java/shop/PayImpl.java", "package shop; public class PayImpl implements dom.Pay {}"
                + " interface Own {} class OwnImpl implements Own {} class Ser implements java.io.Serializable {}");
        scan("shop", "T");
        assertEquals("[shop.PayImpl=dom.Pay]", saved("extension-impl.properties"));
    }

    @Test
    public void abilityScanLogsEachAbilityWithItsOperations() throws Exception {
        write("src/main/java/biz/Order.java", "package biz; public interface Order { void create(); void cancel(); }");
        // Operations are logged sorted, so cancel comes before create.
        assertTrue(scan("biz", "A").contains("biz.Order，操作：[cancel, create]"));

        write("src/main/java/biz/Order.java", "package biz; public class Order {}");
        // A class is not an interface, so no ability is found.
        assertTrue(scan("biz", "A").contains("未扫到商业能力信息"));
    }
}
