package com.selvivan.toolbox;

import java.io.File;
import java.util.ArrayList;

/**
 * One ZIP member in ArchiveCompressor: name is the name read from the archive, outputName the name
 * written back, path the full path across nesting levels, directory marks a directory,
 * originalFile the extracted original, currentFile the current best copy, status its status, and
 * children the members of a nested ZIP.
 */
public final class ArchiveEntry {
    public String name;
    public String outputName;
    public String path;
    public boolean directory;
    public File originalFile;
    public File currentFile;
    public String status;
    public ArrayList<ArchiveEntry> children;
}
