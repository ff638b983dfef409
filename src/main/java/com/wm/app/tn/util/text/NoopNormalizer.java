/*
 * Returns its input unchanged, so selecting it turns normalization off.
 */
package com.wm.app.tn.util.text;

// This Normalizer does nothing.
//
public class NoopNormalizer implements Normalizer {
    public NoopNormalizer() {
    }

    public String normalize(String text) {
        return text;
    }
}
