package com.wm.app.tn.util.text;

// A simple means of getting a reference to some implementation of Normalizer.
// Users should not be forced to know the particular implementation used.
//
public class NormalizerFactory {
    public static final int NORM_FORM_NONE = 0;
    public static final int NORM_FORM_C = 1;
    public static final int NORM_FORM_KC = 2;

    private static final String JAVA_VERSION_PROP = "java.version";
    private static final String VERSION_ONE_ONE = "1.1";

    /**
     * Defaults to form C.
     */
    public static Normalizer getInstance() {
        return getInstance(NORM_FORM_C);
    }
    
    public static Normalizer getInstance(int normForm) {
        // Reads the property on every call; if the property is missing this throws a
        // NullPointerException.
        String version = System.getProperty(JAVA_VERSION_PROP);
            
        // On Java 1.1 no normalization is done.
        //
        if (version.startsWith(VERSION_ONE_ONE)) return new com.wm.app.tn.util.text.NoopNormalizer();

        if (normForm == NORM_FORM_NONE) {
            return new com.wm.app.tn.util.text.NoopNormalizer();
        } else if (normForm == NORM_FORM_C) {
            return new com.wm.app.tn.util.text.FormCNormalizer();
        } else if (normForm == NORM_FORM_KC) {
            return new com.wm.app.tn.util.text.FormKCNormalizer();
        } else {
            // Any value other than 0, 1 or 2 is rejected here.
            throw new IllegalArgumentException("form = " + normForm);
        }
    }
        
}
