package com.google.firebase.p;

import java.util.HashSet;
import java.util.Set;

/**
 * Global registrar of library versions, outside any component container. One instance serves the
 * whole process.
 */
final class d_2 {
  private static final d_2 a = new d_2();

  private final Set<f_2> b = new HashSet<>();

  private d_2() {}

  static d_2 a() {
    return a;
  }

  /** Returns the library versions registered here. */
  Set<f_2> b() {
    return b;
  }
}
