/*
 * Declares an empty public class with no fields or methods.
 */
package com.wm.app.tn.acdl;

public class TNSourcesCreator {
}
