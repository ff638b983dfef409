/* Stand-in for the maker's deployer framework (com.zallador.deployer.common.persistence): written from this project's callers; does the real work. */
package com.zallador.deployer.common.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An artifact delivered for a deployment: its descriptor (ACDL) and its binary, read into memory
 * when it is made; each getter gives a fresh stream over them.
 */
public class DeliveredArtifact {
    private final byte[] acdl;
    private final byte[] binary;
    private final Properties properties;

    public DeliveredArtifact(InputStream acdl, InputStream binary, Properties properties) throws IOException {
        this.acdl = acdl.readAllBytes();
        this.binary = binary.readAllBytes();
        this.properties = properties;
    }

    public InputStream getACDL() {
        return new ByteArrayInputStream(acdl);
    }

    public InputStream getArtifactBinary() {
        return new ByteArrayInputStream(binary);
    }

    Properties getProperties() {
        return properties;
    }
}
