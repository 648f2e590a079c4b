package com.selvivan.toolbox;

/** Passes a member's progress to the archive's reporter, with the member's label in front. */
public final class PrefixedLogger implements ProgressListener {
    public final ArchiveCompressor owner;
    public final String label;

    public PrefixedLogger(ArchiveCompressor owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void report(String message) {
        owner.reporter.report(label + "\n" + message);
    }
}
