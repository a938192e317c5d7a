/*
 * An immutable name/version pair, created only through create, with value equality so a HashSet
 * keeps one entry per distinct pair.
 */
package com.google.firebase.p;

/**
 * A library's name and version. Two are equal when both their names and versions are.
 */
final class LibraryVersion {
  private final String libraryName;
  private final String version;

  private LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersion(libraryName, version);
  }

  String getLibraryName() {
    return libraryName;
  }

  String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LibraryVersion)) {
      return false;
    }
    LibraryVersion other = (LibraryVersion) o;
    return libraryName.equals(other.libraryName) && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    // Combines both fields as hash(name)*31 + hash(version), consistent with equals; a null name
    // or version throws NullPointerException here and in equals.
    return libraryName.hashCode() * 31 + version.hashCode();
  }
}
