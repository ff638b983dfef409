/* Stand-in for the maker's deployer framework (com.webmethods.deployer.common.acdl): written from this project's callers; does the real work. */
package com.webmethods.deployer.common.acdl;

/** A failure while reading or building an asset composite. */
public class AcdlException extends Exception {

    public AcdlException(String message, Throwable cause) {
        super(message, cause);
    }

    public AcdlException(Throwable cause) {
        super(cause);
    }
}
