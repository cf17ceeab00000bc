/*
 * Integration tests that copy the example app into a temporary folder, edit its build script, run
 * the gradle command on it, and then inspect the console output, the packaged APKs and the
 * transformed class files. Each test makes an app with example() and runs it with build(), which
 * asserts whether the build passed and returns its log. entry() reads one file out of a variant's
 * APK, and assertStartsWithHook checks the rewritten bytecode. The tests need gradle on the path,
 * the plugin published to build/repo and an SDK at build/android-sdk, all relative to the working
 * directory.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briravik.android.buildtime.BuildtimeDataProtos.AppData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Builds copies of the example app with the published plugin and reads what the builds wrote. */
public class HeapPluginTest {
  /**
   * APK entry paths that the plugin's build writes and the tests read back through entry().
   */
  private static final String APP_DATA = "com/briravik/android/config/heap_app_data.pbtxt";
  private static final String CLASS_MAPPINGS =
      "com/briravik/android/internal/heap_class_mappings.txt";

  /**
   * A fresh folder per test; each example() call takes a new subfolder of it.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void enabledAppIsCheckedInstrumentedAndPackagedWithHeapData() throws Exception {
    // A Java resource manifest, kept in the resource jar, is not copied into it a second time.
    Path app = example(script -> script
        + "android { packagingOptions { pickFirst 'META-INF/MANIFEST.MF' } }\n");
    Files.createDirectories(app.resolve("src/main/resources/META-INF"));
    Files.write(app.resolve("src/main/resources/META-INF/MANIFEST.MF"),
        "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
    // One build covers both variants and the four license tasks, and the output is searched for
    // each.
    String output = build(app, true, "assembleDebug", "assembleRelease", "heapLicense",
        "heapNotice", "heapGuavaLicenseInfo", "heapProtobufLicenseInfo");

    assertTrue(output.contains(
        ":checkHeapRequirementsForDebug\nRunning preflight checks for Heap..."));
    // The check task has to run before packaging, so its name must appear first in the log.
    assertTrue(output.indexOf(":checkHeapRequirementsForDebug") < output.indexOf(":packageDebug"));

    AppData debug = AppData.parseFrom(entry(app, "debug", APP_DATA));
    assertTrue(debug.getPluginApplied());
    assertTrue(debug.getExtPropEnabled());
    assertEquals("com.briravik.example", debug.getBuildConfigPackageName());
    assertEquals("1234", debug.getAutoInitEnvId().getValue());
    // No map sets captureAndroidId for debug, so the field has no value at all.
    assertFalse(debug.hasCaptureAndroidId());
    // Compared with the heapVersion system property given to the test JVM.
    assertEquals(System.getProperty("heapVersion"), debug.getLibraryVersion());
    // Debug is not minified, so there is no mapping file and the entry is empty.
    assertEquals(0, entry(app, "debug", CLASS_MAPPINGS).length);

    // The release build is minified: its class mappings are the class lines of ProGuard's mapping.
    String classLines = Files.readAllLines(app.resolve("build/outputs/mapping/release/mapping.txt"))
        .stream().filter(line -> line.endsWith(":")).map(line -> line + "\n")
        .collect(Collectors.joining());
    assertEquals(classLines,
        new String(entry(app, "release", CLASS_MAPPINGS), StandardCharsets.UTF_8));

    // ListScreen extends ListActivity, so its onResume matches only through android.jar.
    Path classes = app.resolve("build/intermediates/transforms/heap/debug/1/com/briravik/example");
    // Both methods match: onClick through the OnClickListener interface, and onResume through
    // Activity.
    assertStartsWithHook(classes.resolve("MainActivity.class"), "onClick");
    assertStartsWithHook(classes.resolve("MainActivity.class"), "onResume");
    assertStartsWithHook(classes.resolve("ListScreen.class"), "onResume");

    for (String resource : new String[] {
        "LICENSE", "NOTICE", "licenses/guava.LICENSE", "licenses/protobuf.LICENSE"}) {
      // Resources are read from the plugin project, and each text must appear whole in the build
      // log.
      byte[] text = Files.readAllBytes(Paths.get("src/main/resources", resource));
      assertTrue(resource, output.contains(new String(text, StandardCharsets.UTF_8)));
    }
  }

  @Test
  public void variantSettingsMergeAndDisabledVariantIsLeftAlone() throws Exception {
    // One flavor dimension with two flavors and two build types gives four variants: freeDebug,
    // freeRelease, paidDebug and paidRelease.
    Path app = example(script -> script + "android {\n"
        + "  flavorDimensions 'tier'\n"
        + "  productFlavors {\n"
        + "    free {}\n"
        + "    paid { ext.heap = [envId: '5678', captureAndroidId: false, disableTextCapture: true,"
        + " captureAdvertiserId: false] }\n"
        + "  }\n"
        + "  buildTypes {\n"
        + "    debug { ext.heap = [enabled: false] }\n"
        + "    release { ext.heap = [captureAdvertiserId: true] }\n"
        + "  }\n"
        + "}\n");
    // assemble builds all four variants in a single run.
    String output = build(app, true, "assemble");

    // The message text is only checked for freeDebug.
    assertTrue(output.contains(
        "Heap plugin is applied, but Heap is not enabled for freeDebug build variant."));
    assertTrue(output.contains(
        "Heap is not enabled for freeDebug: Heap will not capture all events"));
    // The debug build type sets enabled false, and the build type is merged last, so both debug
    // variants are disabled; their APKs still record that the plugin was applied.
    for (String variant : new String[] {"free/debug", "paid/debug"}) {
      AppData appData = AppData.parseFrom(entry(app, variant, APP_DATA));
      assertTrue(appData.getPluginApplied());
      assertFalse(appData.getExtPropEnabled());
    }

    // Flavors override the default config, and the build type overrides both.
    AppData paid = AppData.parseFrom(entry(app, "paid/release", APP_DATA));
    assertTrue(paid.getExtPropEnabled());
    assertEquals("5678", paid.getAutoInitEnvId().getValue());
    // Paid sets captureAndroidId to false, so the value is present and false, whereas free never
    // sets it and has none.
    assertTrue(paid.hasCaptureAndroidId());
    assertFalse(paid.getCaptureAndroidId().getValue());
    assertTrue(paid.getDisableTextCapture());
    // Paid sets captureAdvertiserId false, but the release build type sets it true and is merged
    // after the flavor.
    assertTrue(paid.getCaptureAdvertiserId());
    AppData free = AppData.parseFrom(entry(app, "free/release", APP_DATA));
    // Free sets no map, so this envId comes from the default config.
    assertEquals("1234", free.getAutoInitEnvId().getValue());
    assertFalse(free.hasCaptureAndroidId());
    assertFalse(free.getDisableTextCapture());
    // Free gets this value only from the release build type.
    assertTrue(free.getCaptureAdvertiserId());

    // A variant that is not enabled keeps javac's classes.
    Path javac = app.resolve("build/intermediates/classes/free/debug");
    Path transformed = app.resolve("build/intermediates/transforms/heap/free/debug/1");
    List<Path> classFiles =
        Files.walk(javac).filter(Files::isRegularFile).collect(Collectors.toList());
    // Keeps the loop below from passing on an empty folder.
    assertFalse(classFiles.isEmpty());
    for (Path classFile : classFiles) {
      // Each javac class is compared byte for byte with the file at the same relative path in the
      // transform output.
      assertArrayEquals(classFile.toString(), Files.readAllBytes(classFile),
          Files.readAllBytes(transformed.resolve(javac.relativize(classFile))));
    }
  }

  @Test
  public void configurationErrorsFailTheBuild() throws Exception {
    // Gradle 4.4 is older than 4.8, so the Android application plugin has to be applied first.
    Path heapFirst = example(script -> script.replace(
        "apply plugin: 'com.android.application'\napply plugin: 'com.briravik.android'",
        "apply plugin: 'com.briravik.android'\napply plugin: 'com.android.application'"));
    // The build must fail, and the log must carry the plugin's error.
    assertTrue(build(heapFirst, false, "help")
        .contains("Heap Gradle plugin requires android application plugin"));

    // A string rather than a map as the default config's heap value.
    Path notMap = example(script -> script + "android.defaultConfig.ext.heap = 'on'\n");
    assertTrue(build(notMap, false, "help").contains("Extra property \"heap\" must be a map."));
  }

  /** A copy of the example app whose build script is edited, built with the published plugin. */
  private Path example(UnaryOperator<String> edit) throws IOException {
    // A relative path, resolved against the test's working directory.
    Path from = Paths.get("example");
    Path app = temp.newFolder().toPath();
    // Only the src tree, settings.gradle and gradle.properties are copied; build.gradle is
    // rewritten and local.properties is made fresh.
    for (Path file : Files.walk(from.resolve("src")).filter(Files::isRegularFile)
        .collect(Collectors.toList())) {
      Files.createDirectories(app.resolve(from.relativize(file)).getParent());
      Files.copy(file, app.resolve(from.relativize(file)));
    }
    Files.copy(from.resolve("settings.gradle"), app.resolve("settings.gradle"));
    Files.copy(from.resolve("gradle.properties"), app.resolve("gradle.properties"));
    // The example points at '../build/repo', which does not reach from a temp folder, so it is
    // swapped for a file URI of the plugin project's build/repo.
    String script =
        new String(Files.readAllBytes(from.resolve("build.gradle")), StandardCharsets.UTF_8)
        .replace("'../build/repo'", "'" + Paths.get("build/repo").toUri() + "'");
    Files.write(app.resolve("build.gradle"), edit.apply(script).getBytes(StandardCharsets.UTF_8));
    // Points the copy at the SDK under the plugin project by absolute path.
    Files.write(app.resolve("local.properties"), ("sdk.dir="
        + Paths.get("build/android-sdk").toAbsolutePath()).getBytes(StandardCharsets.UTF_8));
    return app;
  }

  /** Runs Gradle in the app's folder and returns its output; the build must pass or fail. */
  private static String build(Path app, boolean passes, String... tasks) throws Exception {
    // Two fixed arguments, then the tasks: build(app, false, "help") runs {"gradle",
    // "--console=plain", "help"}.
    String[] command = new String[tasks.length + 2];
    command[0] = "gradle";
    command[1] = "--console=plain";
    System.arraycopy(tasks, 0, command, 2, tasks.length);
    // stderr is merged into stdout, so error messages are part of the returned text.
    Process gradle = new ProcessBuilder(command).directory(app.toFile())
        .redirectErrorStream(true).start();
    // The output is read fully before waitFor, so gradle cannot block on a full pipe.
    String output = new String(gradle.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The log is the assertion message, so a wrong outcome prints it.
    assertEquals(output, passes, gradle.waitFor() == 0);
    return output;
  }

  /** An entry of the variant's APK. */
  private static byte[] entry(Path app, String variant, String name) throws IOException {
    // The variant folder is like free/debug; the first .apk found there is used.
    Path apk = Files.list(app.resolve("build/outputs/apk/" + variant))
        .filter(file -> file.toString().endsWith(".apk")).findFirst().get();
    try (ZipFile zip = new ZipFile(apk.toFile())) {
      return zip.getInputStream(zip.getEntry(name)).readAllBytes();
    }
  }

  /** The method's first call is to its hook. */
  @SuppressWarnings("unchecked")
  private static void assertStartsWithHook(Path classFile, String method) throws IOException {
    ClassNode node = new ClassNode();
    new ClassReader(Files.readAllBytes(classFile)).accept(node, 0);
    // Takes the first method with that name, whatever its descriptor.
    MethodNode methodNode = ((List<MethodNode>) node.methods).stream()
        .filter(m -> m.name.equals(method)).findFirst().get();
    AbstractInsnNode instruction = methodNode.instructions.getFirst();
    // Skips labels, line numbers and the hook's argument loads; the inserted code comes before the
    // body, so the first call found is the hook.
    while (!(instruction instanceof MethodInsnNode)) {
      instruction = instruction.getNext();
    }
    MethodInsnNode call = (MethodInsnNode) instruction;
    assertEquals(Opcodes.INVOKESTATIC, call.getOpcode());
    // Checks owner and name joined, e.g. com/briravik/android/internal/HeapHooks.onResume; the
    // descriptor is not checked.
    assertEquals("com/briravik/android/internal/HeapHooks." + method, call.owner + "." + call.name);
  }
}
