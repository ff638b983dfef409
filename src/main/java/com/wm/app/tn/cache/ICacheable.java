package com.wm.app.tn.cache;

/**
 * Marker interface for cacheable objects.
 */

public interface ICacheable {

}
