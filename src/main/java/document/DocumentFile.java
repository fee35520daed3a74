package document;

/**
 * A document reached through the storage access framework.
 */
public abstract class DocumentFile {
}
