package com.selvivan.toolbox;

import java.io.File;
import java.util.ArrayList;

/**
 * One ZIP member in ArchiveCompressor: versionName is the name read from the archive, downloadUrl
 * the name written back, checksum the full path across nesting levels, verified marks a directory,
 * apkFile the extracted original, partialFile the current best copy, errorMessage its status, and
 * entries the members of a nested ZIP.
 */
public final class UpdateInfo {
    public String versionName;
    public String downloadUrl;
    public String checksum;
    public boolean verified;
    public File apkFile;
    public File partialFile;
    public String errorMessage;
    public ArrayList<UpdateInfo> entries;
}
