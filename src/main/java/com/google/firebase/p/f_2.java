package com.google.firebase.p;

/**
 * A library's name and version. Two are equal when both their names and versions are.
 */
final class f_2 {
  private final String a;
  private final String b;

  private f_2(String libraryName, String version) {
    this.a = libraryName;
    this.b = version;
  }

  static f_2 a(String libraryName, String version) {
    return new f_2(libraryName, version);
  }

  String b() {
    return a;
  }

  String c() {
    return b;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof f_2)) {
      return false;
    }
    f_2 other = (f_2) o;
    return a.equals(other.a) && b.equals(other.b);
  }

  @Override
  public int hashCode() {
    return a.hashCode() * 31 + b.hashCode();
  }
}
