/*
 * A stateless bridge used by the component from DefaultUserAgentPublisher.component: the container
 * calls create, which delegates to DefaultUserAgentPublisher.fromContainer.
 */
package com.google.firebase.p;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Factory that builds the {@link DefaultUserAgentPublisher} instance from a component container.
 * Used in dependency injection.
 */
final class UserAgentPublisherFactory implements ComponentFactory {
  /**
   * Holds no state, so one shared instance serves every container.
   */
  private static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

  /**
   * Private, so the shared instance from getInstance is the only one.
   */
  private UserAgentPublisherFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    // Returns a new publisher each time it is called.
    return DefaultUserAgentPublisher.fromContainer(container);
  }
}
