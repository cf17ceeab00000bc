package com.briravik.android.gradle;

import org.gradle.api.GradleException;

/** Every error that the Heap plugin raises. */
public class HeapGradleException extends GradleException {
  /**
   * A GradleException, so Gradle fails the build and shows the message.
   */
  public HeapGradleException(String message) {
    super(message);
  }

  public HeapGradleException(String message, Throwable cause) {
    super(message, cause);
  }
}
