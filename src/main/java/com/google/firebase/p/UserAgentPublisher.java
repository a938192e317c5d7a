/*
 * A single-method contract that the container resolves to DefaultUserAgentPublisher once its
 * component is registered.
 */
package com.google.firebase.p;

/**
 * Provides the registered library versions as one String.
 */
public interface UserAgentPublisher {
  String getUserAgent();
}
