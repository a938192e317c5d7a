package com.google.firebase.p;

/**
 * Factory that builds the {@link c_2} instance from a component container. Used in dependency
 * injection.
 */
final class b_2 implements com.google.firebase.components.h_2 {
  /**
   * Holds no state, so one shared instance serves every container.
   */
  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.h_2 b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    return c_2.access$2100(container);
  }
}
