package com.ai.bmg.extension.scanner.bean;

import java.util.List;

/**
 * A domain package's Java package and the extension points (定制点) found in it.
 */
public class DomainBean {

    private final String domainCode;

    private final List<String> extensionCodes;

    public DomainBean(String domainCode, List<String> extensionCodes) {
        this.domainCode = domainCode;
        this.extensionCodes = extensionCodes;
    }

    public String getDomainCode() {
        return domainCode;
    }

    public List<String> getExtensionCodes() {
        return extensionCodes;
    }
}
