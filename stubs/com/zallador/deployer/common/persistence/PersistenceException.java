/* Stand-in for the maker's deployer framework (com.zallador.deployer.common.persistence): written from this project's callers; does the real work. */
package com.zallador.deployer.common.persistence;

/** A failure of the deployer's store. */
public class PersistenceException extends Exception {

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
