/* Stand-in for the maker's security library (com.zallador.security.sin.esapi): written from this project's callers; does the real work. */
package com.zallador.security.sin.esapi;

import java.security.SecureRandom;
import java.util.Set;

/** {@link IRandomizer} on java.security.SecureRandom. */
public class SecureRandomizer implements IRandomizer {
    private final SecureRandom random = new SecureRandom();

    public String getRandomString(int length, Set<Character> characters) {
        Character[] pool = characters.toArray(new Character[0]);
        if (pool.length == 0) throw new IllegalArgumentException("No characters to choose from");
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(pool[random.nextInt(pool.length)].charValue());
        return sb.toString();
    }
}
