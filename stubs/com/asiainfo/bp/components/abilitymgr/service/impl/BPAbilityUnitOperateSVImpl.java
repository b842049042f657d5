package com.asiainfo.bp.components.abilitymgr.service.impl;

import com.ai.bmg.extension.scanner.bean.ExtensionImplBean;
import com.asiainfo.bp.components.collectmgr.service.impl.BPCollectSVImpl;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the BP platform's ability-unit service, whose database can't be had here: it keeps
 * each scanned extension implementation in .bmg/extension-impl.properties under the user's home.
 */
public class BPAbilityUnitOperateSVImpl {

    // The last two arguments are left unused.
    public static void saveBatchScanToExtensionImpl(List<ExtensionImplBean> extensionImplBeanList, String unused1,
                                                    String unused2) throws IOException {
        BPCollectSVImpl.saveEntries("extension-impl.properties", extensionImplBeanList,
                ExtensionImplBean::getImplClassName, ExtensionImplBean::getExtensionCodes);
    }
}
