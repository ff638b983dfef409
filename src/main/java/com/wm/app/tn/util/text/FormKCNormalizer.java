/*
 * Normalizes text through one shared RangedNormalizer, which is configured on first use with a
 * fixed set of compatibility classes and digit folding and then reused by every instance.
 */
package com.wm.app.tn.util.text;

import com.zallador.g11n.util.RangedNormalizer;

// Use a RangedNormalizer to normalize text (form KC), limited to the
// compatibility classes registered below, with digit folding enabled.
//
public class FormKCNormalizer implements Normalizer {

    /**
     * Shared by all instances; it stays null until getRangedNormalizer first runs.
     */
    private static RangedNormalizer rNorm = null;
    
    public FormKCNormalizer() {
    }
    
    private static RangedNormalizer getRangedNormalizer() {
        // The setup runs only on the first call, so later calls return the same configured object
        // without repeating it.
        if (rNorm == null) {
            rNorm = new RangedNormalizer();
            rNorm.setMode(1);
            rNorm.addCompatClassByName("main");
            rNorm.addCompatClassByName("circle");
            rNorm.addCompatClassByName("compat");
            rNorm.addCompatClassByName("final");
            rNorm.addCompatClassByName("font");
            rNorm.addCompatClassByName("fraction");
            rNorm.addCompatClassByName("initial");
            rNorm.addCompatClassByName("isolated");
            rNorm.addCompatClassByName("medial");
            rNorm.addCompatClassByName("narrow");
            rNorm.addCompatClassByName("noBreak");
            rNorm.addCompatClassByName("small");
            rNorm.addCompatClassByName("square");
            rNorm.addCompatClassByName("vertical");
            rNorm.addCompatClassByName("wide");
            rNorm.setFoldDigits(true);
        }
        return rNorm;
    }

    public String normalize(String text) {
        // The local name shadows the static field but holds the same shared object.
        RangedNormalizer rNorm = getRangedNormalizer();
        return rNorm.normalize(text);
    }
}
