/* Stand-in for the maker's deployer framework (com.zallador.deployer.common.persistence): written from this project's callers; does the real work. */
package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

/**
 * The state of one asset saved at a checkpoint: its binary, or, for an asset that did not exist
 * then, the "missing" flag and no binary.
 */
public class CheckpointedArtifact {
    private final String artifactId;
    private final boolean missing;
    private final InputStream binary;
    private final Properties properties;

    public CheckpointedArtifact(String artifactId, boolean missing, InputStream binary, Properties properties) {
        this.artifactId = artifactId;
        this.missing = missing;
        this.binary = binary;
        this.properties = properties;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public boolean isMissingArtifact() {
        return missing;
    }

    public InputStream getArtifactBinary() {
        return binary;
    }

    Properties getProperties() {
        return properties;
    }
}
