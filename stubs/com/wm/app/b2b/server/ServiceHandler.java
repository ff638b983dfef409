/* Stand-in for the host server API (com.wm.app.b2b.server): written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * The body of a service registered with {@link Service#register}. It reads its inputs from the
 * pipeline and returns its outputs: either the same IData or a new one whose entries the
 * dispatcher merges into the pipeline. Returning null means "no outputs".
 */
@FunctionalInterface
public interface ServiceHandler {
    IData invoke(IData pipeline) throws Exception;
}
