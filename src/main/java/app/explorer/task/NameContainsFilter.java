package app.explorer.task;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter that accepts names containing the given query
 * (case-insensitive) — used by the file search.
 */
public final class NameContainsFilter implements FilenameFilter {
    public final String query;

    public NameContainsFilter(final String query) {
        this.query = query;
    }

    /**
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public final boolean accept(final File dir, final String name) {
        final String lower = name.toLowerCase();
        // The query is expected in lowercase already, as only the name is lowercased here. An
        // empty query rejects every name, and the directory is ignored.
        return query.length() > 0 && lower.contains(query);
    }
}
