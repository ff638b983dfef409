package com.wm.app.tn.util.text;

// Define a simple interface for text normalization.  
// The type of the instance returned from a factory method, for example, can then be hidden from the caller.
//
public interface Normalizer {
    
    // Normalize the given text, returning the result.
    //
    public String normalize(String text);
}
