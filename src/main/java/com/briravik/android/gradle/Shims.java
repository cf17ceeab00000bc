package com.briravik.android.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.tasks.GenerateBuildConfig;

import java.io.File;
import java.util.function.Supplier;

import org.gradle.api.Task;

/** The calls HeapPlugin makes on the Android Gradle Plugin's variant API, as AGP 3.1 has them. */
final class Shims {
  private Shims() {
  }

  static Task getAssemble(ApplicationVariant variant) {
    return variant.getAssemble();
  }

  /** The ProGuard mapping file; null when the variant is not minified. */
  static File getMappingFile(ApplicationVariant variant) {
    return variant.getMappingFile();
  }

  static Supplier<GenerateBuildConfig> getGenerateBuildConfig(ApplicationVariant variant) {
    // The task is looked up each time the supplier is asked, not when this is called.
    return variant::getGenerateBuildConfig;
  }

  static String getBuildConfigPackageName(GenerateBuildConfig task) {
    return task.getBuildConfigPackageName();
  }
}
