/* Stand-in for the maker's security library (com.zallador.security.sin.esapi): written from this project's callers. */
package com.zallador.security.sin.esapi;

import java.util.Set;

/** Random values for secrets. */
public interface IRandomizer {
    /** A string of the given length drawn from the given characters. */
    String getRandomString(int length, Set<Character> characters);
}
