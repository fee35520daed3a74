/*
 * Produces a space-separated list of name/version pairs. The pairs from the set passed in are
 * joined once, at construction. The registry's libraries are read on every call and appended after
 * them.
 */
package app.components;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionProvider implements VersionProvider {
    public final String versionString;
    public final LibraryVersionRegistry versionedLibraryRegistry;

    public LibraryVersionProvider(Set<VersionedLibrary> set, LibraryVersionRegistry versionedLibraryRegistry) {
        this.versionString = joinVersions(set);
        this.versionedLibraryRegistry = versionedLibraryRegistry;
    }

    /**
     * For libraries a at 1 and b at 2 this gives "a/1 b/2", in the set's iteration order; an empty
     * set gives "".
     */
    public static String joinVersions(Set<VersionedLibrary> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<VersionedLibrary> it = set.iterator();
        while (it.hasNext()) {
            VersionedLibrary next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public final String getVersionString() {
        LibraryVersionRegistry registry = this.versionedLibraryRegistry;
        Set<VersionedLibrary> registered;
        synchronized (registry.libraries) {
            registered = Collections.unmodifiableSet(registry.libraries);
        }
        // With no registered libraries the cached string is returned unchanged, which avoids a
        // trailing space.
        if (registered.isEmpty()) {
            return this.versionString;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.versionString);
        sb.append(' ');
        synchronized (registry.libraries) {
            // Iterated under the lock too, so a library added meanwhile can't break the walk.
            sb.append(joinVersions(Collections.unmodifiableSet(registry.libraries)));
        }
        return sb.toString();
    }
}
