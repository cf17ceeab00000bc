/*
 * Hooks a bytecode transform and extra tasks into the Android application build. apply creates the
 * "heap" extension, tries to register the transform, and defers the rest to postAGPApply through
 * afterEvaluate, nesting a second afterEvaluate when the application plugin is not applied yet on
 * Gradle 4.8 or later. postAGPApply fills the shared fields androidJar and configMerger, which the
 * transform reads through suppliers only when it runs, and creates print tasks for the bundled
 * license files. For each application variant it adds a preflight task that the package tasks
 * depend on, plus a doFirst action that rewrites the variant's resource jar with class-mapping
 * lines and a serialized AppData message. The AppData builder is filled partly at configuration
 * and partly in a projectsEvaluated callback, so it is built only when the rewrite action
 * executes.
 */
package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.tasks.GenerateBuildConfig;
import com.briravik.__shaded__.com.google.common.base.Optional;
import com.briravik.__shaded__.com.google.common.io.ByteStreams;
import com.briravik.__shaded__.com.google.protobuf.BoolValue;
import com.briravik.__shaded__.com.google.protobuf.StringValue;
import com.briravik.android.buildtime.BuildtimeDataProtos.AppData;
import com.briravik.android.instrumentation.Specs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.util.VersionNumber;

/*
 * Applies Heap to an Android application build: registers the Heap transform,
 * adds preflight and license tasks, and writes the class mappings and build-time
 * app data into the resource jar before packaging.
 */
public class HeapPlugin implements Plugin<Project> {
  /**
   * Jar path of the class-mappings entry; copyJarEntries drops any existing entry with exactly
   * this name before addClassMappingsEntry writes it again.
   */
  private static final String HEAP_CLASS_MAPPINGS_JAR_ENTRY =
          "com/briravik/android/internal/heap_class_mappings.txt";
  /**
   * Jar path of the serialized AppData entry; like the mappings entry, it is dropped on copy and
   * then re-added by addAppData.
   */
  private static final String APP_BUILDTIME_DATA_JAR_ENTRY =
          "com/briravik/android/config/heap_app_data.pbtxt";
  /**
   * Assigned in postAGPApply and read lazily by the transform's supplier, so it stays null until
   * the android extension has been evaluated.
   */
  private Path androidJar = null;
  private Path buildToolsDir = null;
  private Project project;
  private LogLevel gradlePluginLogLevel = null;
  /**
   * Built from the android extension in postAGPApply; both the preflight action and the transform
   * supplier read it, so neither may run before that method.
   */
  private ConfigMerger configMerger = null;
  /**
   * Keeps the transform from being registered twice, since both apply and postAGPApply call
   * maybeRegisterTransforms.
   */
  private boolean registeredTransforms = false;
  private final Logger logger = Logging.getLogger(getClass());

  @SuppressWarnings("NullableProblems")
  private void createThirdPartyLicenseTasks(final Project project) {
    try {
      URI jar = HeapPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI();
      // Turns the "file:" URI into a filesystem path; this assumes the plugin is loaded from a
      // local jar.
      JarFile pluginJar = new JarFile(new File(jar));
      Enumeration<JarEntry> entries = pluginJar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (!entry.getName().startsWith("licenses")) {
          continue;
        }
        if (entry.isDirectory()) {
          continue;
        }
        // Only the last path segment is kept, so directory names do not appear in the task name.
        String fileName = new File(entry.getName()).getName();

        // Construct a taskname using CamelCase.
        String[] split = fileName.split("\\.");
        StringBuilder sb = new StringBuilder();
        sb.append("heap");
        for (String str : split) {
          for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (i == 0) {
              sb.append(Character.toUpperCase(c));
            } else {
              sb.append(Character.toLowerCase(c));
            }
          }
        }

        // Add "Info" as a suffix to the task name.
        sb.append("Info");
        // The leading slash makes getResourceAsStream resolve the entry name from the classpath
        // root rather than relative to this class's package.
        addPrintResourceTask(
          project,
          sb.toString(),
          "Print " + fileName + ".",
          "/" + entry);
      }
      pluginJar.close();
    } catch (IOException | URISyntaxException e) {
      logger.warn("Exception creating Heap license tasks: " + e.getMessage());
    }
  }

  private void createNoticeTask(final Project project) {
    addPrintResourceTask(
      project,
      "heapNotice",
      "Print NOTICE for Heap licenses.",
      "/NOTICE");
  }

  private void createLicenseTask(final Project project) {
    addPrintResourceTask(
      project,
      "heapLicense",
      "Print LICENSE for Heap Android.",
      "/LICENSE");
  }

  /**
   * Registers a task in the "heap" group whose action copies a classpath resource to standard
   * output line by line; the resource is read only when the task executes, not at configuration.
   */
  @SuppressWarnings("NullableProblems")
  private void addPrintResourceTask(
    final Project project,
    final String name,
    final String description,
    final String resource
  ) {
    final DefaultTask task = project.getTasks().create(name, DefaultTask.class);
    task.setGroup("heap");
    task.setDescription(description);

    task.doFirst(ignoredTask -> {
      InputStream stream = HeapPlugin.class.getResourceAsStream(resource);
      try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
        String line;
        while ((line = br.readLine()) != null) {
          System.out.println(line);
        }
      } catch (IOException e) {
        logger.warn("Exception printing " + resource + ": " + e.getMessage());
      }
    });
  }

  private String getVariantInstantRunTaskName(final ApplicationVariant variant) {
    return "generate" + Shims.getAssemble(variant).getName().substring("assemble".length()) +
            "InstantRunAppInfo";
  }

  /**
   * Strips the "assemble" prefix from the variant's assemble task name without checking it; e.g.
   * assembleFreeDebug gives checkHeapRequirementsForFreeDebug.
   */
  private String getVariantHeapRequirementsTaskName(final ApplicationVariant variant) {
    return "checkHeapRequirementsFor" + Shims.getAssemble(variant).getName().substring(
            "assemble".length());
  }

  /**
   * Maps the assemble task name to the packaging task name, e.g. assembleFreeDebug to
   * packageFreeDebug; a name not starting with "assemble" stops configuration with
   * IllegalStateException.
   */
  private String getPackageTaskName(final ApplicationVariant variant) {
    if (!Shims.getAssemble(variant).getName().startsWith("assemble")) {
      throw new IllegalStateException("Unexpected name for assemble task for " + variant.getName()
              + " variant: " + Shims.getAssemble(variant).getName());
    }
    return "package" + Shims.getAssemble(variant).getName().substring("assemble".length());
  }

  /**
   * Same mapping with a "Bundle" suffix, e.g. assembleDebug to packageDebugBundle; the caller
   * tolerates this task not existing.
   */
  private String getPackageBundleTaskName(final ApplicationVariant variant) {
    if (!Shims.getAssemble(variant).getName().startsWith("assemble")) {
      throw new IllegalStateException("Unexpected name for assemble task for " + variant.getName()
              + " variant: " + Shims.getAssemble(variant).getName());
    }
    return "package" + Shims.getAssemble(variant).getName().substring("assemble".length()) +
            "Bundle";
  }

  /**
   * E.g. assembleDebug maps to buildDebugPreBundle; the caller also tolerates a null lookup for
   * this task.
   */
  private String getBuildPreBundleTaskName(final ApplicationVariant variant) {
    if (!Shims.getAssemble(variant).getName().startsWith("assemble")) {
      throw new IllegalStateException("Unexpected name for assemble task for " + variant.getName()
              + " variant: " + Shims.getAssemble(variant).getName());
    }
    return "build" + Shims.getAssemble(variant).getName().substring("assemble".length()) +
            "PreBundle";
  }

  /**
   * Reads the declared version of com.android.tools.build:gradle from the root project's
   * buildscript "classpath" configuration. A missing configuration or dependency yields
   * VersionNumber.UNKNOWN with a warning instead of failing apply.
   */
  private VersionNumber getAndroidGradlePluginVersion() {
    ConfigurationContainer container = project.
            getRootProject().
            getBuildscript().
            getConfigurations();
    if (container == null) {
      return VersionNumber.UNKNOWN;
    }

    try {
      return VersionNumber.parse(getDependencyVersion(
              container.getByName("classpath").getDependencies(),
              "com.android.tools.build",
              "gradle"));
    } catch (UnknownDomainObjectException e) {
      logger.warn("Unknown classpath configuration.");
      return VersionNumber.UNKNOWN;
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.warn("Failed to find com.android.tools.build:gradle dependency.");
      return VersionNumber.UNKNOWN;
    }
  }

  /**
   * Creates the per-variant check task. Its action merges the config for the variant at execution
   * time; a disabled variant logs a warning and marks the task as having done no work, and
   * packaging still goes ahead.
   */
  @SuppressWarnings("NullableProblems")
  private DefaultTask createPreflightTask(
    Project project,
    final ApplicationVariant variant,
    AppExtension androidExt
  ) {
    final DefaultTask preflightTask = project.getTasks().create(
        getVariantHeapRequirementsTaskName(variant),
        DefaultTask.class);
    preflightTask.setGroup("heap");
    preflightTask.setDescription("Run preflight checks for Heap plugin.");
    preflightTask.doFirst(task -> {
        final Config config = configMerger.getMergedConfig(variant);

        logger.lifecycle("Running preflight checks for Heap...");
        HeapPluginExtension heapExt =
          project.getExtensions().findByType(HeapPluginExtension.class);
        heapExt.getOverrideOsCheck();

        if (!config.enabled()) {
          logger.warn("Heap plugin is applied, but Heap is not enabled for " + variant.getName() +
                  " build variant.");
          preflightTask.setDidWork(false);
          return;
        }
        logger.debug("Heap preflight check: Heap plugin is enabled? YES.");
        preflightTask.setDidWork(true);
      });
    return preflightTask;
  }

  /**
   * Returns the "heap" extra property of the given object as a map, or null when the property is
   * absent or holds null.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> getHeapExtraProperty(ExtensionAware ea) {
    ExtraPropertiesExtension extraProps = ea.getExtensions().getExtraProperties();
    Object heapExtraProperty = extraProps.has("heap") ? extraProps.get("heap") : null;
    if (heapExtraProperty != null) {
      try {
        return (Map<String, Object>) heapExtraProperty;
      } catch (ClassCastException e) {
        throw new HeapGradleException("Extra property \"heap\" must be a map.", e);
      }
    }
    return null;
  }

  /**
   * Looks up the declared version of com.briravik.android:heap-android-client among all
   * dependencies of the variant's compile configuration, including inherited ones; returns null
   * with a warning when none is found.
   */
  private String getHeapClientVersion(final ApplicationVariant variant) {
    try {
      return getDependencyVersion(
              variant.getCompileConfiguration().getAllDependencies(),
              "com.briravik.android",
              "heap-android-client");
    } catch (UnknownDomainObjectException e) {
      logger.warn("Unknown compile configuration.");
      return null;
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.warn("Failed to find com.briravik.android:heap-android-client dependency.");
      return null;
    }
  }

  /**
   * Filters the set by exact group and name and returns the first match's version. When nothing
   * matches, indexing the empty array throws ArrayIndexOutOfBoundsException, which both callers
   * treat as "not found".
   */
  private String getDependencyVersion(
    DependencySet depSet,
    final String groupId,
    final String artifactId
  ) throws ArrayIndexOutOfBoundsException {
      return ((Dependency) depSet.matching(dep ->
        groupId.equals(dep.getGroup()) && artifactId.equals(dep.getName()))
        .toArray()[0])
        .getVersion();
  }

  private void copyJarEntries(JarFile fromJar, JarOutputStream toJarOs) throws IOException{
    Enumeration<JarEntry> entries = fromJar.entries();
    while (entries.hasMoreElements()) {
      final JarEntry orig = entries.nextElement();
      // The two Heap entries are skipped so a jar that already went through this step (e.g. an
      // incremental rebuild) does not end up with duplicate entries, which JarOutputStream
      // rejects; so is the manifest, which the JarOutputStream was created with.
      if (orig.getName().equals(HEAP_CLASS_MAPPINGS_JAR_ENTRY) ||
          orig.getName().equals(APP_BUILDTIME_DATA_JAR_ENTRY) ||
          orig.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME)) {
        continue;
      }
      // A fresh entry carrying only the name lets the output stream compute size and CRC itself
      // instead of taking the original's compressed metadata; directory entries get no body.
      final JarEntry copy = new JarEntry(orig.getName());
      toJarOs.putNextEntry(copy);
      if (!orig.isDirectory()) {
        try (InputStream entryIs = fromJar.getInputStream(orig)) {
          ByteStreams.copy(entryIs, toJarOs);
        }
      }
      toJarOs.closeEntry();
    }
  }

  /**
   * Writes the mappings entry even when there is no mapping file, leaving it empty, so the entry
   * is present in the rewritten jar either way.
   */
  private void addClassMappingsEntry(
    ApplicationVariant variant,
    JarOutputStream toJarOs
  ) throws IOException {
    toJarOs.putNextEntry(new JarEntry(HEAP_CLASS_MAPPINGS_JAR_ENTRY));

    File mappingFile = Shims.getMappingFile(variant);
    if ((mappingFile != null) && mappingFile.exists()) {
      // Only the class lines of the mapping file (ending in ':') are kept.
      try (
        BufferedReader br = Files.newBufferedReader(
          mappingFile.toPath(),
          StandardCharsets.UTF_8)
      ) {
        for (String line; (line = br.readLine()) != null; ) {
          // In a ProGuard or R8 mapping file, class lines look like "com.example.Foo -> a.b:",
          // while member lines are indented and do not end in ':'.
          if (!line.endsWith(":")) {
            continue;
          }
          toJarOs.write(line.getBytes());
          toJarOs.write("\n".getBytes());
        }
      }
    }

    toJarOs.closeEntry();
  }

  /**
   * Stores AppData in protobuf binary form via writeTo, which does not close the stream, so
   * closeEntry and later entries can follow.
   */
  private void addAppData(
    AppData appData,
    JarOutputStream toJarOs
  ) throws IOException {
    toJarOs.putNextEntry(new JarEntry(APP_BUILDTIME_DATA_JAR_ENTRY));
    appData.writeTo(toJarOs);
    toJarOs.closeEntry();
  }

  /**
   * Runs once the android extension and its variants exist. Order matters: configMerger and
   * androidJar must be set before the transform runs, and per-variant tasks must be wired before
   * task execution starts.
   */
  @SuppressWarnings("NullableProblems")
  private void postAGPApply(Project ignored) {
    // Every AppExtension lookup below needs the application plugin, so its absence is reported
    // here with a clear message.
    if (!project.getPlugins().hasPlugin(AppPlugin.class)) {
      throw new HeapGradleException("Heap Gradle plugin requires android application plugin");
    }

    HeapPluginExtension heapExt =
            project.getExtensions().findByType(HeapPluginExtension.class);
    gradlePluginLogLevel = heapExt.getGradlePluginLogLevel();
    // Covers the case where the android plugin was applied after this one, so apply found no
    // AppExtension and registered nothing.
    maybeRegisterTransforms(project);
    AppExtension androidExt = project.getExtensions().getByType(AppExtension.class);
    configMerger = ConfigMerger.from(androidExt);
    // E.g. a compileSdkVersion of "android-28" resolves to <sdk>/platforms/android-28/android.jar.
    androidJar = androidExt.getSdkDirectory().toPath().
            resolve("platforms").
            resolve(androidExt.getCompileSdkVersion()).
            resolve("android.jar");
    buildToolsDir = androidExt.getSdkDirectory().toPath().
            resolve("build-tools").
            resolve(androidExt.getBuildToolsVersion());

    createThirdPartyLicenseTasks(project);
    createNoticeTask(project);
    createLicenseTask(project);

    for (final ApplicationVariant variant : androidExt.getApplicationVariants()) {
      // One builder per variant; the jar-rewrite action and the projectsEvaluated callback both
      // capture this same instance and add to it.
      final AppData.Builder appDataBuilder = AppData.newBuilder();
      final Config mergedConfig = configMerger.getMergedConfig(variant);

      final DefaultTask preflightTask = createPreflightTask(project, variant, androidExt);

      // The package task is required; a variant without it aborts configuration with
      // HeapGradleException.
      final DefaultTask packageTask = (DefaultTask)
        project.getTasks().findByPath(getPackageTaskName(variant));
      if (packageTask == null) {
        throw new HeapGradleException("Could not find " + getPackageTaskName(variant) + ".");
      }
      // The dependency makes the preflight check run before the package task's own actions,
      // including the jar rewrite added below.
      packageTask.dependsOn(preflightTask);

      DefaultTask packageBundleTask = (DefaultTask)
        project.getTasks().findByPath(getPackageBundleTaskName(variant));
      if (packageBundleTask != null) {
        packageBundleTask.dependsOn(preflightTask);
      }

      // May be null, which the loop below skips.
      DefaultTask buildPreBundleTask = (DefaultTask)
        project.getTasks().findByPath(getBuildPreBundleTaskName(variant));

      for (final DefaultTask task : Arrays.asList(packageTask, buildPreBundleTask)) {
        if (task != null) {
          task.doFirst(aTask -> {
            try {
              // getSingleFile throws unless exactly one .jar file is among the task's inputs.
              File resourceJar = task.getInputs().getFiles().filter((f) ->
                      f.getName().endsWith(".jar")).getSingleFile();
              // The new jar is written to a temp file and moved over the original only after both
              // streams close, so a failure part-way leaves the original jar intact.
              File tmpJar = Files.createTempFile(null, ".jar").toFile();
              try (
                JarFile fromJar = new JarFile(resourceJar);
                JarOutputStream toJarOs = (fromJar.getManifest() != null) ?
                        new JarOutputStream(new FileOutputStream(tmpJar), fromJar.getManifest()) :
                        new JarOutputStream(new FileOutputStream(tmpJar))
              ) {
                copyJarEntries(fromJar, toJarOs);
                addClassMappingsEntry(variant, toJarOs);
                // appDataBuilder is built here at execution time, not at configuration time, so it
                // includes fields set later in this loop and by the projectsEvaluated callback.
                addAppData(appDataBuilder.build(), toJarOs);
              } catch (IOException e) {
                // Removes the partial temp jar before rethrowing; the outer catch wraps the error
                // in HeapGradleException.
                tmpJar.delete();
                throw e;
              }
              Files.move(
                tmpJar.toPath(),
                resourceJar.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
              throw new HeapGradleException("Exception modifying resource jar file: ", e);
            }
          });
        }
      }

      // Set for every variant, including those where the plugin is disabled.
      appDataBuilder.setPluginApplied(true);
      // The BuildConfig task is queried only after all projects are evaluated; when no package
      // name is found, a warning is logged and buildConfigPackageName stays unset.
      project.getGradle().projectsEvaluated(ignore -> {
        GenerateBuildConfig buildConfigTask = Shims.getGenerateBuildConfig(variant).get();
        String buildConfigPkgName = Shims.getBuildConfigPackageName(buildConfigTask);
        if (buildConfigPkgName != null) {
          appDataBuilder.setBuildConfigPackageName(buildConfigPkgName);
        } else {
          logger.warn(
            "Heap could not find the BuildConfig class; events will be missing " +
              "information about the app like its name, version, and build flavor.");
        }
      });

      // Pass the capture opts to the runtime.
      appDataBuilder.setDisableTextCapture(
        mergedConfig.disableTextCapture());
      appDataBuilder.setCaptureAdvertiserId(
        mergedConfig.captureAdvertiserId());

      // Wrapping the value in BoolValue leaves the field absent when the config gives none, which
      // a plain bool could not tell apart from false.
      Optional<Boolean> maybeAndroidId = mergedConfig.captureAndroidId();
      if (maybeAndroidId.isPresent()) {
        appDataBuilder.setCaptureAndroidId(BoolValue.newBuilder()
          .setValue(maybeAndroidId.get())
          .build());
      }

      // The env id is passed only when auto-init is on and an id is configured; otherwise
      // autoInitEnvId stays unset.
      if (mergedConfig.autoInit()) {
        String envId = mergedConfig.envId();
        if (envId != null) {
          appDataBuilder.setAutoInitEnvId(
            StringValue.newBuilder()
              .setValue(envId)
              .build());
        }
      }

      // Disabled variants get a warning after packaging, and extPropEnabled and libraryVersion
      // stay unset in their AppData.
      if (!mergedConfig.enabled()) {
        final Action<? super Task> notEnabledWarning = (ignoredTask) ->
          logger.warn("Heap is not enabled for " + variant.getName() +
            ": Heap will not capture all events");
        packageTask.doLast(notEnabledWarning);
        if (packageBundleTask != null) {
          packageBundleTask.doLast(notEnabledWarning);
        }
      } else {
        appDataBuilder.setExtPropEnabled(true);

        // If the client library is not a declared compile dependency, libraryVersion is left
        // unset.
        String heapVersion = getHeapClientVersion(variant);
        if (heapVersion != null) {
          appDataBuilder.setLibraryVersion(heapVersion);
        }
      }
    }
  }

  /**
   * The extension is created first so build scripts can configure it; the transform is registered
   * now only if AppExtension already exists.
   */
  @Override
  public void apply(@SuppressWarnings("NullableProblems") Project project) {
    this.project = project;
    project.getExtensions().create(
            "heap",
            HeapPluginExtension.class);

    maybeRegisterTransforms(project);

    Action<Project> applyAction = (ignored) -> postAGPApply(ignored);

    VersionNumber gradleVersion = VersionNumber.parse(project.getGradle().getGradleVersion());
    // An undetermined version is UNKNOWN, which also compares below 3 and so triggers the same
    // warning.
    if (getAndroidGradlePluginVersion().compareTo(VersionNumber.version(3)) < 0) {
      logger.warn("WARNING: Heap support for Android Gradle Plugin versions earlier than 3.0.0 is deprecated, and will be removed in a future version.\n");
    }
    // When the application plugin is not applied yet, Gradle below 4.8 fails at once; otherwise
    // postAGPApply goes into an afterEvaluate registered from inside afterEvaluate, so it runs
    // after the callbacks already queued.
    if (!project.getPlugins().hasPlugin(AppPlugin.class)) {
      if (gradleVersion.compareTo(VersionNumber.parse("4.8")) < 0) {
        throw new HeapGradleException("Heap Gradle plugin requires android application plugin");
      }
      logger.debug("Gradle version higher than 4.8, using nested afterEvaluate");
      applyAction = (ignored) -> project.afterEvaluate((proj) -> postAGPApply(proj));
    }
    project.afterEvaluate(applyAction);
  }

  private LogLevel getLogLevel() {
    if (gradlePluginLogLevel != null) {
      return gradlePluginLogLevel;
    }
    LogLevel level = project.getLogging().getLevel();
    if (level != null) {
      return level;
    }
    return project.getGradle().getStartParameter().getLogLevel();
  }

  /**
   * The suppliers defer reading androidJar, configMerger and the variant map until the transform
   * runs, since registration can happen before postAGPApply assigns them; the map is keyed by
   * variant name.
   */
  private void maybeRegisterTransforms(Project project) {
    if (registeredTransforms) {
      return;
    }
    final AppExtension appExtension = project.getExtensions().findByType(AppExtension.class);
    if (appExtension != null) {
      appExtension.registerTransform(new HeapTransform(
          Specs.JVM_SPECS,
          () -> androidJar,
          () -> configMerger,
          () -> appExtension.getApplicationVariants().stream().collect(
              Collectors.toMap(v -> v.getName(), Function.identity()))));
      registeredTransforms = true;
    }
  }

  private Path getGeneratedHeapDir() {
    return project.getBuildDir().toPath()
      .resolve("generated")
      .resolve("heap");
  }
}
