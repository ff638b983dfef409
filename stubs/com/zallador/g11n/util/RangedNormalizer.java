/* Stand-in for the maker's globalization library (com.zallador.g11n.util): written from this project's callers; does the real work with icu4j's Normalizer2. */
package com.zallador.g11n.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UProperty;
import com.ibm.icu.text.Normalizer2;

import java.util.BitSet;

/**
 * Normalization limited to chosen compatibility classes (the Unicode decomposition types such as
 * "circle", "wide", "font"; "main" stands for the canonical mappings, always applied). Characters
 * of a registered class get their compatibility decomposition, the others only their canonical one.
 * Mode 1 then composes canonically (form C / limited KC); mode 0 leaves the text decomposed.
 * With digit folding, every decimal digit becomes its ASCII digit.
 */
public class RangedNormalizer {
    private final BitSet classes = new BitSet();
    private int mode = 1;
    private boolean foldDigits;

    public void setMode(int mode) { this.mode = mode; }

    public void setFoldDigits(boolean foldDigits) { this.foldDigits = foldDigits; }

    public void addCompatClassByName(String name) {
        if ("main".equalsIgnoreCase(name)) return;
        classes.set(UCharacter.getPropertyValueEnum(UProperty.DECOMPOSITION_TYPE, name));
    }

    public String normalize(String text) {
        if (text == null) return null;
        Normalizer2 nfkd = Normalizer2.getNFKDInstance();
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (classes.get(UCharacter.getIntPropertyValue(cp, UProperty.DECOMPOSITION_TYPE)))
                sb.append(nfkd.normalize(new String(Character.toChars(cp))));
            else
                sb.appendCodePoint(cp);
        }
        String out = sb.toString();
        if (foldDigits) {
            sb.setLength(0);
            for (int i = 0; i < out.length(); ) {
                int cp = out.codePointAt(i);
                i += Character.charCount(cp);
                int d = UCharacter.getType(cp) == UCharacter.DECIMAL_DIGIT_NUMBER ? UCharacter.digit(cp, 10) : -1;
                if (d >= 0) sb.append((char) ('0' + d)); else sb.appendCodePoint(cp);
            }
            out = sb.toString();
        }
        return (mode == 1 ? Normalizer2.getNFCInstance() : Normalizer2.getNFDInstance()).normalize(out);
    }
}
