/*
 * Carries only a message, handed straight to WrappedException.
 */
package com.wm.app.tn.util;

import com.wm.app.tn.err.WrappedException;

public class RestrictedFeatureException extends WrappedException {

    public RestrictedFeatureException(String msg) {
        super(msg);
    }
}
