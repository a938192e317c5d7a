package com.google.firebase.p;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Aggregates the registered library name/version pairs and provides them as a formatted version
 * String.
 */
public class c_2 implements i {
  private final String a;
  private final d_2 b;

  c_2(Set<f_2> libraries, d_2 heartBeatInfo) {
    // The library list is formatted once here, so later changes to the set are not reflected in
    // a().
    this.a = d(libraries);
    this.b = heartBeatInfo;
  }

  /** Returns the component that provides this version information. */
  public static com.google.firebase.components.Component<i> b() {
    // Declares the dependency on the registered f_2 values; b_2 builds the instance from them.
    return com.google.firebase.components.Component.builder(i.class)
        .add(Dependency.setOf(f_2.class))
        .factory(b_2.b())
        .build();
  }

  static i access$2100(com.google.firebase.components.ComponentContainer container) {
    return new c_2(container.setOf(f_2.class), d_2.a());
  }

  /**
   * Joins entries as name/version separated by single spaces with no trailing space, e.g. {a/1,
   * b/2} gives "a/1 b/2"; an empty set gives "". Order follows the set's iterator.
   */
  private static String d(Set<f_2> libraries) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<f_2> iterator = libraries.iterator(); iterator.hasNext(); ) {
      f_2 info = iterator.next();
      builder.append(info.b());
      builder.append('/');
      builder.append(info.c());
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
  public String a() {
    // Heartbeat entries are added after one space only when present, so an empty set adds nothing.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + " " + d(b.b());
  }
}
