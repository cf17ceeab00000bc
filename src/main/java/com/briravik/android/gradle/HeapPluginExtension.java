/*
 * Holds the two settings of the heap block: a Gradle log level for the plugin, which stays null
 * unless set, and an overrideOsCheck flag, which is false by default.
 */
package com.briravik.android.gradle;

import org.gradle.api.logging.LogLevel;

/** The {@code heap { }} block of a build script. */
public class HeapPluginExtension {
  private LogLevel gradlePluginLogLevel = null;
  private boolean overrideOsCheck = false;

  public LogLevel getGradlePluginLogLevel() {
    return gradlePluginLogLevel;
  }

  public void setGradlePluginLogLevel(LogLevel gradlePluginLogLevel) {
    this.gradlePluginLogLevel = gradlePluginLogLevel;
  }

  public boolean getOverrideOsCheck() {
    return overrideOsCheck;
  }

  public void setOverrideOsCheck(boolean overrideOsCheck) {
    this.overrideOsCheck = overrideOsCheck;
  }
}
