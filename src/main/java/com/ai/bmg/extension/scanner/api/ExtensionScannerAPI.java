/*
 * Loads every class from the named jars under one directory and reports, by reflection, one of
 * three views: public interfaces grouped by package as domains with extension points, concrete
 * classes that directly implement interfaces from outside the jars as extension implementations,
 * or public interfaces with their declared method names as abilities. Each scanner first calls
 * loadClasses, which returns the classes sorted by name, then filters them, logs each hit and
 * wraps it in a bean. The scanners share no state, so they can be called in any order.
 */
package com.ai.bmg.extension.scanner.api;

import com.ai.bmg.extension.scanner.bean.AbilityBean;
import com.ai.bmg.extension.scanner.bean.DomainBean;
import com.ai.bmg.extension.scanner.bean.ExtensionImplBean;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionScannerAPI {

    private static final Logger log = LoggerFactory.getLogger(ExtensionScannerAPI.class);

    // 领域包的定制点是它的公共接口，按所在的包归入领域
    public static List<DomainBean> domainScanner(String path, List<String> fileNames) throws Exception {
        // The TreeMap sorts domains by package name, and because the classes arrive sorted by
        // name, each list is sorted too: a.A1, a.A2 and b.B give a=[a.A1, a.A2] and then b=[b.B].
        Map<String, List<String>> domains = new TreeMap<>();
        for (Class<?> clazz : loadClasses(path, fileNames)) {
            // A public nested interface has its own class file, so it counts as well, under its
            // outer class's package.
            if (isPublicInterface(clazz)) {
                domains.computeIfAbsent(clazz.getPackage().getName(), code -> new ArrayList<>()).add(clazz.getName());
            }
        }
        List<DomainBean> domainBeanList = new ArrayList<>();
        domains.forEach((code, extensionCodes) -> {
            log.info("扫到领域：" + code + "，定制点：" + extensionCodes);
            domainBeanList.add(new DomainBean(code, extensionCodes));
        });
        return domainBeanList;
    }

    // 租户包的定制实现是直接实现了领域包定制点（不在本jar包内、也不是JDK的接口）的具体类
    public static List<ExtensionImplBean> tenantScanner(String path, List<String> fileNames) throws Exception {
        List<Class<?>> classes = loadClasses(path, fileNames);
        List<ExtensionImplBean> extensionImplBeanList = new ArrayList<>();
        for (Class<?> clazz : classes) {
            // The TreeSet sorts the codes and drops duplicates.
            Set<String> extensionCodes = new TreeSet<>();
            // getInterfaces gives only the interfaces this class names directly, so interfaces
            // inherited through a superclass are not counted.
            for (Class<?> extension : clazz.getInterfaces()) {
                String name = extension.getName();
                // contains compares Class objects, so an interface counts only when it is not one
                // of the loaded classes: OwnImpl implementing Own from the same jar is skipped,
                // and Serializable is skipped by its java. prefix.
                if (!classes.contains(extension) && !name.startsWith("java.") && !name.startsWith("javax.")) {
                    extensionCodes.add(name);
                }
            }
            // Interfaces are abstract as well, so this test drops them along with abstract
            // classes, even when they extend an outside interface.
            if (!Modifier.isAbstract(clazz.getModifiers()) && !extensionCodes.isEmpty()) {
                log.info("扫到定制实现：" + clazz.getName() + "，定制点：" + extensionCodes);
                extensionImplBeanList.add(new ExtensionImplBean(clazz.getName(), new ArrayList<>(extensionCodes)));
            }
        }
        return extensionImplBeanList;
    }

    // 业务模块的商业能力是它的公共接口，能力的操作是接口声明的方法
    public static List<AbilityBean> abilityScanner(String path, List<String> fileNames) throws Exception {
        List<AbilityBean> abilityBeanList = new ArrayList<>();
        for (Class<?> clazz : loadClasses(path, fileNames)) {
            if (isPublicInterface(clazz)) {
                Set<String> operations = new TreeSet<>();
                // getDeclaredMethods lists the interface's own methods but not inherited ones, and
                // the TreeSet merges overloads, so create() and create(int) give [create].
                for (Method method : clazz.getDeclaredMethods()) {
                    operations.add(method.getName());
                }
                log.info("扫到商业能力：" + clazz.getName() + "，操作：" + operations);
                abilityBeanList.add(new AbilityBean(clazz.getName(), new ArrayList<>(operations)));
            }
        }
        return abilityBeanList;
    }

    private static boolean isPublicInterface(Class<?> clazz) {
        // Reflection treats annotation types as interfaces, so isAnnotation keeps them out.
        return clazz.isInterface() && !clazz.isAnnotation() && Modifier.isPublic(clazz.getModifiers());
    }

    // 以线程上下文类加载器为父，载入各jar包的全部类，按类名排序
    private static List<Class<?>> loadClasses(String path, List<String> fileNames) throws Exception {
        // Keyed by class name, so when two jars hold the same class name, the later jar's class
        // replaces the earlier one.
        Map<String, Class<?>> classes = new TreeMap<>();
        for (String fileName : fileNames) {
            File file = new File(path, fileName);
            try (JarFile jar = new JarFile(file);
                 URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()},
                         Thread.currentThread().getContextClassLoader())) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (name.endsWith(".class")) {
                        // For example, a/b/C.class becomes a.b.C.
                        name = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                        // Passing false loads the class without running its static initializers.
                        classes.put(name, Class.forName(name, false, loader));
                    }
                }
            }
        }
        return new ArrayList<>(classes.values());
    }
}
