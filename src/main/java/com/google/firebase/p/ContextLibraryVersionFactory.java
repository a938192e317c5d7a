/*
 * Defers building a LibraryVersion until the component container calls create. The name and
 * extractor captured by of are then handed, together with the container, to
 * LibraryVersionComponent.fromContainer, which reads the Context and runs the extractor.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Factory that builds the {@link LibraryVersion} of a library whose version is taken from the
 * container's Context. Used in dependency injection.
 */
final class ContextLibraryVersionFactory implements ComponentFactory {
  private final String libraryName;
  private final LibraryVersionComponent.VersionExtractor<Context> versionExtractor;

  private ContextLibraryVersionFactory(
      String libraryName, LibraryVersionComponent.VersionExtractor<Context> versionExtractor) {
    this.libraryName = libraryName;
    this.versionExtractor = versionExtractor;
  }

  public static ComponentFactory of(
      String libraryName, LibraryVersionComponent.VersionExtractor<Context> versionExtractor) {
    return new ContextLibraryVersionFactory(libraryName, versionExtractor);
  }

  /**
   * Runs on every invocation, so each call looks up Context again and builds a new LibraryVersion.
   */
  @Override
  public Object create(ComponentContainer container) {
    return LibraryVersionComponent.fromContainer(libraryName, versionExtractor, container);
  }
}
