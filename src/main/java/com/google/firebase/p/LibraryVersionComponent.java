/*
 * Offers two ways to add a LibraryVersion to the container's set. create wraps a fixed value,
 * while fromContext registers a set member that depends on Context and is built by
 * ContextLibraryVersionFactory, which calls back into fromContainer. DefaultUserAgentPublisher
 * then gathers every such member through Dependency.setOf.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Creates components that register a library's name and version.
 */
public class LibraryVersionComponent {

  /**
   * Extracts the library version String from a value of type T.
   *
   * @param <T> the type that the version String is extracted from.
   */
  public interface VersionExtractor<T> {
    /**
     * Called with the container's Context when the component is built; its return value becomes
     * the version unchanged.
     */
    String extract(T input);
  }

  /**
   * Creates a component that registers a library's name and version.
   * @param libraryName The library's name.
   * @param version The library's version.
   */
  public static Component<?> create(final String libraryName, final String version) {
    // The version is fixed at registration; the component just supplies this LibraryVersion value.
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Creates a component that registers a library's name and a version extracted from the
   * application {@link Context}.
   *
   * @param libraryName The library's name.
   * @param versionExtractor an object that will extract the library's version from the context.
   */
  public static Component<?> fromContext(
      final String libraryName, final VersionExtractor<Context> versionExtractor) {
    // Needs the container's Context, so the version is not known at registration; the extractor
    // runs only when this component's factory is invoked.
    return Component.intoSetBuilder(LibraryVersion.class)
            .add(Dependency.required(Context.class))
            .factory(ContextLibraryVersionFactory.of(
              libraryName, versionExtractor))
            .build();
  }

  /**
   * Looks up Context from the container on each call and uses the extractor's result as the
   * version exactly as returned.
   */
  static LibraryVersion fromContainer(String libraryName, VersionExtractor<Context> versionExtractor, ComponentContainer container) {
    // Context must be obtainable from the container, which is why fromContext declares it as a
    // required dependency. Example: an extractor returning getPackageName() yields "app/<package
    // name>", as the test checks.
    return LibraryVersion.create(libraryName, versionExtractor.extract(container.get(Context.class)));
  }
}
