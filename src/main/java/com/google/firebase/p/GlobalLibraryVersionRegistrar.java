/*
 * Holds one process-wide set of LibraryVersion values reached through getInstance, which
 * DefaultUserAgentPublisher reads on each getUserAgent call.
 */
package com.google.firebase.p;

import java.util.HashSet;
import java.util.Set;

/**
 * Global registrar of library versions, outside any component container. One instance serves the
 * whole process.
 */
final class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

  private final Set<LibraryVersion> versions = new HashSet<>();

  private GlobalLibraryVersionRegistrar() {}

  static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  /** Returns the library versions registered here. */
  Set<LibraryVersion> getRegisteredVersions() {
    // Returns the live set itself, so callers add or clear entries directly, as the tests do.
    return versions;
  }
}
