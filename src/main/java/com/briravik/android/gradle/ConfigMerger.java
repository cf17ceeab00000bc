package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.plugins.ExtensionAware;

/** Merges the {@code ext.heap} maps of the Android extension that apply to a variant. */
class ConfigMerger {
  private final AppExtension androidExt;

  private ConfigMerger(AppExtension androidExt) {
    this.androidExt = androidExt;
  }

  static ConfigMerger from(AppExtension androidExt) {
    return new ConfigMerger(androidExt);
  }

  /**
   * Reads android.defaultConfig's map, then each product flavor's, then the build type's; each
   * later map overrides the keys it sets. The variant's own flavors and build type are read-only
   * copies without extra properties, so the extension's are looked up by name.
   */
  Config getMergedConfig(ApplicationVariant variant) {
    List<Object> sources = new ArrayList<>();
    sources.add(androidExt.getDefaultConfig());
    for (ProductFlavor flavor : variant.getProductFlavors()) {
      // getByName throws if the extension has no flavor of that name.
      sources.add(androidExt.getProductFlavors().getByName(flavor.getName()));
    }
    sources.add(androidExt.getBuildTypes().getByName(variant.getBuildType().getName()));

    // putAll lets a later source win, so a flavor's envId '5678' replaces the default config's
    // '1234'.
    Map<String, Object> merged = new HashMap<>();
    for (Object source : sources) {
      // Assumes Gradle's DSL objects are ExtensionAware, or the cast throws.
      Map<String, Object> heap = HeapPlugin.getHeapExtraProperty((ExtensionAware) source);
      // A source without ext.heap adds nothing; with none at all, every setting reads as unset.
      if (heap != null) {
        merged.putAll(heap);
      }
    }
    return new Config(merged);
  }
}
