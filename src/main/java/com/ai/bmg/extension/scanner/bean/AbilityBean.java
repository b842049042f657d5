package com.ai.bmg.extension.scanner.bean;

import java.util.List;

/**
 * A business module's ability (商业能力) and the operations it declares.
 */
public class AbilityBean {

    private final String abilityCode;

    private final List<String> operations;

    public AbilityBean(String abilityCode, List<String> operations) {
        this.abilityCode = abilityCode;
        this.operations = operations;
    }
}
