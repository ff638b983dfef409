/* Stand-in for the maker's deployer framework (com.zallador.deployer.common.persistence.factory): written from this project's callers; does the real work. */
package com.zallador.deployer.common.persistence.factory;

import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.io.File;

/** Makes the deployer's stores. */
public class PersistenceManagerFactory {

    /** A store in files under baseDir (created when missing). */
    public static PersistenceManager createFilePersistenceManager(String baseDir) throws PersistenceException {
        File dir = new File(baseDir);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new PersistenceException("cannot create " + dir, null);
        return new PersistenceManager(dir);
    }
}
