package com.google.firebase.p;

/**
 * Factory that builds the {@link c_2} instance from a component container. Used in dependency
 * injection.
 */
final class b_2 implements com.google.firebase.components.ComponentFactory {
  /**
   * Holds no state, so one shared instance serves every container.
   */
  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.ComponentFactory b() {
    return a;
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    return c_2.access$2100(container);
  }
}
