/*
 * A GradleException subtype that the plugin throws to stop the build, with a message and,
 * optionally, the underlying cause.
 */
package com.briravik.android.gradle;

import org.gradle.api.GradleException;

/**
 * Fails the build when the Heap plugin cannot configure or instrument the project.
 */
public class HeapGradleException extends GradleException {
  public HeapGradleException(String message) {
    super(message);
  }

  public HeapGradleException(String message, Throwable cause) {
    super(message, cause);
  }
}
