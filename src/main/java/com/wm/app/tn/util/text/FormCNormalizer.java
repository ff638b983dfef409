package com.wm.app.tn.util.text;

// Use ICU4J to normalize text (form C).
//
public class FormCNormalizer implements Normalizer {
    public FormCNormalizer() {
    }

    public String normalize(String text) {
        // Canonical composition only; compatibility characters are left unchanged, unlike the KC
        // form.
        return com.ibm.icu.text.Normalizer.normalize(text, com.ibm.icu.text.Normalizer.NFC, 0);
    }
}
