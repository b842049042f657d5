package com.asiainfo.bp.components.collectmgr.service.impl;

import com.ai.bmg.extension.scanner.bean.DomainBean;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * Stand-in for the BP platform's collect service, whose database can't be had here: it keeps each
 * scanned domain in .bmg/domain.properties under the user's home.
 */
public class BPCollectSVImpl {

    public static void saveScanToDomain(List<DomainBean> domainBeanList) throws IOException {
        saveEntries("domain.properties", domainBeanList, DomainBean::getDomainCode, DomainBean::getExtensionCodes);
    }

    /**
     * Sets each bean's key in .bmg/fileName under the user's home to its codes joined by commas,
     * keeping the file's other keys.
     */
    public static <T> void saveEntries(String fileName, List<T> beans, Function<T, String> key,
                                       Function<T, List<String>> codes) throws IOException {
        Path file = Paths.get(System.getProperty("user.home"), ".bmg", fileName);
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        for (T bean : beans) {
            properties.setProperty(key.apply(bean), String.join(",", codes.apply(bean)));
        }
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        }
    }
}
