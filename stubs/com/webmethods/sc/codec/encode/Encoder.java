/* Stand-in for the maker's codec library (com.webmethods.sc.codec.encode): written from this project's callers. */
package com.webmethods.sc.codec.encode;

/** An encoder of text; the project only holds one (ACDLGenerator) and calls none of its members. */
public interface Encoder {
}
