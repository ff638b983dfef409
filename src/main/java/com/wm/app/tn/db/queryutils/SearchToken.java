package com.wm.app.tn.db.queryutils;

/**
 * Each implementation must advance the index on consume or the tokenize loop will never end.
 */
interface SearchToken
{
    // Peeks at the StringWithIndex to see if this token can consume the string
    boolean canConsume(StringWithIndex string);

    // Consumes the StringWithIndex and returns the String consumed. 
    // The StringWithIndex is already pointed at the start of the consumable.
    // Move the StringWithIndex to the start of the next consumable before
    // returning the String. Null indicates no consumable.
    String consume(StringWithIndex string);
}
