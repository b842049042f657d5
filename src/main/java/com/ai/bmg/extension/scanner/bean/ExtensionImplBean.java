package com.ai.bmg.extension.scanner.bean;

import java.util.List;

/**
 * A tenant package's extension implementation (定制实现) and the extension points it implements.
 */
public class ExtensionImplBean {

    private final String implClassName;

    private final List<String> extensionCodes;

    public ExtensionImplBean(String implClassName, List<String> extensionCodes) {
        this.implClassName = implClassName;
        this.extensionCodes = extensionCodes;
    }

    public String getImplClassName() {
        return implClassName;
    }

    public List<String> getExtensionCodes() {
        return extensionCodes;
    }
}
