/*
 * Shared set of extra libraries; LibraryVersionProvider appends them to its version string.
 */
package app.components;

import java.util.HashSet;

public final class LibraryVersionRegistry {
    public static volatile LibraryVersionRegistry instance;
    public final HashSet<VersionedLibrary> libraries = new HashSet<>();
}
