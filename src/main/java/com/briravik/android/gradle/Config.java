package com.briravik.android.gradle;

import com.briravik.__shaded__.com.google.common.base.Optional;

import java.util.Map;

/** The Heap settings of one variant; a boolean that is not set is false. */
class Config {
  private final Map<String, Object> values;

  Config(Map<String, Object> values) {
    this.values = values;
  }

  boolean enabled() {
    return isTrue("enabled");
  }

  boolean disableTextCapture() {
    return isTrue("disableTextCapture");
  }

  boolean captureAdvertiserId() {
    return isTrue("captureAdvertiserId");
  }

  /** Absent unless set. */
  Optional<Boolean> captureAndroidId() {
    // A set value that is not a Boolean throws ClassCastException.
    return Optional.fromNullable((Boolean) values.get("captureAndroidId"));
  }

  boolean autoInit() {
    return isTrue("autoInit");
  }

  /** Null unless set. */
  String envId() {
    Object envId = values.get("envId");
    // Any type is accepted, so a number 1234 becomes "1234".
    return envId == null ? null : envId.toString();
  }

  /**
   * Only Boolean.TRUE counts, so an absent key, null or the string "true" all read as false.
   */
  private boolean isTrue(String key) {
    return Boolean.TRUE.equals(values.get(key));
  }
}
