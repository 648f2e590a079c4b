/*
 * Callback through which ArchiveCompressor sends status text during compression.
 */
package com.selvivan.toolbox;

public interface ProgressListener { void report(String message); }
