/*
 * Holds the two settings a build script can give in the heap block; both stay off or unset until a
 * setter runs.
 */
package com.briravik.android.gradle;

import org.gradle.api.logging.LogLevel;

/**
 * The {@code heap { }} block of a build script.
 */
public class HeapPluginExtension {
  // Runs the plugin on an OS other than macOS or Linux.
  private boolean overrideOsCheck = false;
  // Log level of the plugin and its instrumentor; null leaves it to Gradle's.
  private LogLevel gradlePluginLogLevel = null;

  /**
   * Groovy can write overrideOsCheck = true inside the block because this getter and setter form a
   * pair.
   */
  public boolean getOverrideOsCheck() {
    return overrideOsCheck;
  }

  public void setOverrideOsCheck(boolean overrideOsCheck) {
    this.overrideOsCheck = overrideOsCheck;
  }

  public LogLevel getGradlePluginLogLevel() {
    return gradlePluginLogLevel;
  }

  public void setGradlePluginLogLevel(LogLevel gradlePluginLogLevel) {
    this.gradlePluginLogLevel = gradlePluginLogLevel;
  }
}
