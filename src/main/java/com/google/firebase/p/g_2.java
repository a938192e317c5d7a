package com.google.firebase.p;

import android.content.Context;

/**
 * Factory that builds the {@link f_2} of a library whose version is taken from the container's
 * Context. Used in dependency injection.
 */
final class g_2 implements com.google.firebase.components.ComponentFactory {
  private final String a;
  private final h_2.a<Context> b;

  private g_2(String libraryName, h_2.a<Context> versionExtractor) {
    this.a = libraryName;
    this.b = versionExtractor;
  }

  public static com.google.firebase.components.ComponentFactory b(
      String libraryName, h_2.a<Context> versionExtractor) {
    return new g_2(libraryName, versionExtractor);
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    return h_2.access$2100(a, b, container);
  }
}
