/* Stand-in for the maker's deployer framework (com.zallador.deployer.common.persistence): written from this project's callers; does the real work. */
package com.zallador.deployer.common.persistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The deployer's file store. Delivered artifacts live under base/delivered/<deployment id>/ as
 * <n>.acdl and <n>.bin; checkpoints under base/checkpoint/<checkpoint id>/ as <n>.properties
 * (artifact id, missing flag, properties) and <n>.bin. Persisting under an id replaces what was
 * stored under it. Retrieved streams are in memory.
 */
public class PersistenceManager {
    private final File base;

    public PersistenceManager(File base) {
        this.base = base;
    }

    public void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts) throws PersistenceException {
        File dir = reset(dir("delivered", deploymentId));
        try {
            for (int i = 0; i < artifacts.size(); i++) {
                DeliveredArtifact a = artifacts.get(i);
                copy(a.getACDL(), new File(dir, i + ".acdl"));
                copy(a.getArtifactBinary(), new File(dir, i + ".bin"));
            }
        } catch (IOException e) {
            throw new PersistenceException("cannot store the artifacts of deployment " + deploymentId, e);
        }
    }

    /** The artifacts in the order they were delivered; an empty list for an unknown id. */
    public List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException {
        File dir = dir("delivered", deploymentId);
        List<DeliveredArtifact> list = new ArrayList<DeliveredArtifact>();
        try {
            for (int i = 0; new File(dir, i + ".bin").isFile(); i++) {
                list.add(new DeliveredArtifact(read(new File(dir, i + ".acdl")), read(new File(dir, i + ".bin")), null));
            }
        } catch (IOException e) {
            throw new PersistenceException("cannot read the artifacts of deployment " + deploymentId, e);
        }
        return list;
    }

    public void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException {
        delete(dir("delivered", deploymentId));
    }

    public void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts) throws PersistenceException {
        File dir = reset(dir("checkpoint", checkpointId));
        try {
            for (int i = 0; i < artifacts.size(); i++) {
                CheckpointedArtifact a = artifacts.get(i);
                Properties p = new Properties();
                if (a.getProperties() != null) p.putAll(a.getProperties());
                p.setProperty("artifactId", a.getArtifactId());
                p.setProperty("missing", String.valueOf(a.isMissingArtifact()));
                try (OutputStream out = new FileOutputStream(new File(dir, i + ".properties"))) {
                    p.store(out, null);
                }
                if (a.getArtifactBinary() != null) copy(a.getArtifactBinary(), new File(dir, i + ".bin"));
            }
        } catch (IOException e) {
            throw new PersistenceException("cannot store checkpoint " + checkpointId, e);
        }
    }

    /** The artifacts in the order they were saved; an empty list for an unknown id. */
    public List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        File dir = dir("checkpoint", checkpointId);
        List<CheckpointedArtifact> list = new ArrayList<CheckpointedArtifact>();
        try {
            for (int i = 0; new File(dir, i + ".properties").isFile(); i++) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(new File(dir, i + ".properties"))) {
                    p.load(in);
                }
                File bin = new File(dir, i + ".bin");
                String id = (String) p.remove("artifactId");
                boolean missing = Boolean.parseBoolean((String) p.remove("missing"));
                list.add(new CheckpointedArtifact(id, missing, bin.isFile() ? read(bin) : null, p));
            }
        } catch (IOException e) {
            throw new PersistenceException("cannot read checkpoint " + checkpointId, e);
        }
        return list;
    }

    public void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        delete(dir("checkpoint", checkpointId));
    }

    private File dir(String kind, String id) throws PersistenceException {
        try {
            return new File(new File(base, kind), URLEncoder.encode(String.valueOf(id), "UTF-8"));
        } catch (IOException e) {
            throw new PersistenceException("bad id " + id, e);
        }
    }

    private File reset(File dir) throws PersistenceException {
        delete(dir);
        if (!dir.mkdirs()) throw new PersistenceException("cannot create " + dir, null);
        return dir;
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    private static void copy(InputStream in, File f) throws IOException {
        try (InputStream i = in) {
            Files.copy(i, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static InputStream read(File f) throws IOException {
        return new ByteArrayInputStream(Files.readAllBytes(f.toPath()));
    }
}
