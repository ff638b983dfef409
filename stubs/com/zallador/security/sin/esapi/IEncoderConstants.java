/* Stand-in for the maker's security library (com.zallador.security.sin.esapi): written from this project's callers; does the real work. */
package com.zallador.security.sin.esapi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Character sets for generated secrets. */
public interface IEncoderConstants {
    /** Letters, digits and the specials .-_*!@$^+=? (in that order, no repeats). */
    Set<Character> ALNUM_SPECIALS = Chars.of("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_*!@$^+=?");

    final class Chars {
        private Chars() {
        }

        static Set<Character> of(String s) {
            Set<Character> set = new LinkedHashSet<Character>();
            for (char c : s.toCharArray()) set.add(Character.valueOf(c));
            return Collections.unmodifiableSet(set);
        }
    }
}
