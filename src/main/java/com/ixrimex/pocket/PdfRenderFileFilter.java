package com.ixrimex.pocket;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only regular files whose name starts with ixrimex-pdf-render-; directories never
 * match.
 */
public final class PdfRenderFileFilter implements FileFilter {

    @Override
    public boolean accept(File it) {
        return it.isFile() && it.getName().startsWith("ixrimex-pdf-render-");
    }
}
