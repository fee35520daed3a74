/*
 * Immutable name-and-version pair that serves as the VersionedLibrary value that components
 * provide. Both fields are required: the constructor throws NullPointerException if either is
 * null, so the getters never return null.
 */
package app.components;

import javax.annotation.Nonnull;

public final class LibraryVersion extends VersionedLibrary {
  public final String libraryName;
  public final String version;

  public LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  @Nonnull
  public final String getLibraryName() {
    return this.libraryName;
  }

  @Override
  @Nonnull
  public final String getVersion() {
    return this.version;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Equality compares name and version against any VersionedLibrary, not only LibraryVersion
    // instances, so two libraries with the same pair match.
    if (obj instanceof VersionedLibrary) {
      VersionedLibrary versionedLibrary = (VersionedLibrary) obj;
      if (this.libraryName.equals(versionedLibrary.getLibraryName()) && this.version.equals(versionedLibrary.getVersion())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The hash mixes both fields, so equal pairs hash alike within this class.
    return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
  }

  @Override
  public final String toString() {
    return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
  }
}
