package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Dependency;

/**
 * Creates components that register a library's name and version.
 */
public class h_2 {

  /**
   * Extracts the library version String from a value of type T.
   *
   * @param <T> the type that the version String is extracted from.
   */
  public interface a<T> {
    String a(T input);
  }

  /**
   * Creates a component that registers a library's name and version.
   * @param libraryName The library's name.
   * @param version The library's version.
   */
  public static com.google.firebase.components.Component<?> a(final String libraryName, final String version) {
    // The version is fixed at registration; the component just supplies this f_2 value.
    return com.google.firebase.components.Component.intoSet(f_2.a(libraryName, version), f_2.class);
  }

  /**
   * Creates a component that registers a library's name and a version extracted from the
   * application {@link Context}.
   *
   * @param libraryName The library's name.
   * @param versionExtractor an object that will extract the library's version from the context.
   */
  public static com.google.firebase.components.Component<?> b(
      final String libraryName, final a<Context> versionExtractor) {
    // Needs the container's Context, so the version is not known at registration; the extractor
    // runs only when this component's factory is invoked.
    return com.google.firebase.components.Component.intoSetBuilder(f_2.class)
            .add(Dependency.required(Context.class))
            .factory(g_2.b(
              libraryName, versionExtractor))
            .build();
  }

  /**
   * Looks up Context from the container on each call and uses the extractor's result as the
   * version exactly as returned.
   */
  static f_2 access$2100(String libraryName, a<Context> versionExtractor, com.google.firebase.components.ComponentContainer container) {
    return f_2.a(libraryName, versionExtractor.a((Context) container.get(Context.class)));
  }
}
