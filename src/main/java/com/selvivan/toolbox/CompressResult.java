package com.selvivan.toolbox;

import java.io.File;

/** A finished local job: the output file, the name and type it is saved under, and a summary. */
public final class CompressResult {
    public final File file;
    public final String fileName;
    public final String mimeType;
    public final String summary;

    public CompressResult(File file, String fileName, String mimeType, String summary) {
        this.file = file;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.summary = summary;
    }
}
