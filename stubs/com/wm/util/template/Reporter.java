/* Stand-in for the host server API (com.wm.util.template): written from this project's callers; does the real work. */
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.lang.flow.MapSet;
import com.wm.util.Values;

import java.nio.charset.Charset;

/**
 * Fills a text template from a pipeline: each %name% (or %a/b%, %list[n]%) is replaced by the
 * value found there, "%%" gives a percent sign, unknown names stay as written. The result is
 * encoded in the template's encoding.
 */
public class Reporter {

    private final Object[] parts;
    private final Charset charset;

    public Reporter(String template, String encoding) {
        this.parts = MapSet.processPath(MapSet.parseVars(template == null ? "" : template));
        this.charset = Charset.forName(encoding == null ? "UTF-8" : encoding);
    }

    public byte[] report(Values values) {
        return reportIData(values);
    }

    public byte[] reportIData(IData data) {
        return MapSet.substituteVars(parts, data).getBytes(charset);
    }
}
