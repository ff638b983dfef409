/* Stand-in for the maker's deployer framework (com.webmethods.deployer.common.acdl): written from this project's callers; does the real work. */
package com.webmethods.deployer.common.acdl;

import java.io.File;
import java.util.List;

/** What the deployer asks of a product's partial composite builder. */
public interface PartialComposite {

    /** Writes a composite (descriptor and binary) holding only the requested asset ids. */
    boolean createPartialComposite(File fullAcdlFile, File fullBinFile, List<String> requestedAssets) throws AcdlException;

    File getPartialAcdl();

    File getPartialBinary();

    void setPatchId(String patchId);

    void setReplace(boolean replace);

    boolean isReplace();

    List<AcdlReportMessage> getReportMessages();

    boolean cleanup();
}
