package document;

import android.content.Context;
import android.net.Uri;

/**
 * A document named by its content URI, queried through the context's content resolver.
 */
public final class DocumentUriRef extends DocumentFile {
    public final Context context;
    public final Uri uri;

    public DocumentUriRef(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }
}
