package com.selvivan.toolbox;

import java.util.function.Predicate;

/** Matches a ZIP path segment that must not be extracted: empty, "." or "..". */
public final class UnsafeSegmentFilter implements Predicate<String> {
    @Override
    public boolean test(String segment) {
        return segment.isEmpty() || segment.equals(".") || segment.equals("..");
    }
}
