/*
 * Builds the user-agent string from every LibraryVersion the container collected. fromContainer,
 * reached through UserAgentPublisherFactory, gathers that set and the process-wide
 * GlobalLibraryVersionRegistrar. The constructor formats the container's set once, and
 * getUserAgent appends the registrar's entries, formatted afresh on each call. Both formats go
 * through toUserAgent.
 */
package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Aggregates the registered library name/version pairs and provides them as a formatted version
 * String.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  /**
   * Holds only the container part; the global part is never cached here.
   */
  private final String userAgent;
  /**
   * The shared process-wide instance, read on every getUserAgent call so entries added after
   * construction still appear.
   */
  private final GlobalLibraryVersionRegistrar globalRegistrar;

  DefaultUserAgentPublisher(
      Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar globalRegistrar) {
    // The library list is formatted once here, so later changes to the set are not reflected in
    // getUserAgent().
    this.userAgent = toUserAgent(libraries);
    this.globalRegistrar = globalRegistrar;
  }

  /** Returns the component that provides this version information. */
  public static Component<UserAgentPublisher> component() {
    // Declares the dependency on the registered LibraryVersion values; UserAgentPublisherFactory
    // builds the instance from them.
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(UserAgentPublisherFactory.getInstance())
        .build();
  }

  static UserAgentPublisher fromContainer(ComponentContainer container) {
    return new DefaultUserAgentPublisher(
        container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }

  /**
   * Joins entries as name/version separated by single spaces with no trailing space, e.g. {a/1,
   * b/2} gives "a/1 b/2"; an empty set gives "". Order follows the set's iterator.
   */
  private static String toUserAgent(Set<LibraryVersion> libraries) {
    StringBuilder builder = new StringBuilder();
    // The explicit iterator is kept so hasNext can tell whether a separator must follow the
    // current entry.
    for (Iterator<LibraryVersion> iterator = libraries.iterator(); iterator.hasNext(); ) {
      LibraryVersion info = iterator.next();
      builder.append(info.getLibraryName());
      builder.append('/');
      builder.append(info.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  /**
   * Returns all registered library versions in the following format:
   * library1_name/library_version1 library2_name/library_version2
   */
  @Override
  public String getUserAgent() {
    // The global registrar's versions are added after one space only when present, so an empty
    // set adds nothing.
    if (globalRegistrar.getRegisteredVersions().isEmpty()) {
      return userAgent;
    }
    // Example: container part "fixed/1" and registrar {global/3} give "fixed/1 global/3". When the
    // container set is empty but the registrar is not, the result starts with a space, e.g. "
    // global/3".
    return userAgent + " " + toUserAgent(globalRegistrar.getRegisteredVersions());
  }
}
