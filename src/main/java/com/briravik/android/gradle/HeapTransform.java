/*
 * Rewrites the compiled classes of one build variant. It first reads every jar and directory input
 * into memory, then writes each file to the output location given for that input. When the
 * variant's merged config is enabled, hook calls are inserted at the start of matching methods;
 * otherwise files are copied unchanged. A method matches when it is not static and a spec names
 * its name, descriptor and one of its class's supertypes, found by walking class files across all
 * inputs and then android.jar. All inputs must be read before any output is written, because this
 * lookup needs the whole set of classes.
 */
package com.briravik.android.gradle;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.briravik.__shaded__.com.google.common.io.ByteStreams;
import com.briravik.android.instrumentation.Specs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Instruments the classes of a variant that has Heap enabled: each method that a spec names gets
 * a call to its hook at its start. The classes of any other variant pass through unchanged.
 */
class HeapTransform extends Transform {
  /**
   * Asked once per non-static method, with the full supertype set of the class being rewritten.
   */
  private final Specs specs;
  /**
   * Opened only for an enabled variant, to resolve supertypes that are not among the inputs.
   */
  private final Supplier<Path> androidJar;
  /**
   * Both suppliers are only called inside transform; the constructor just stores them.
   */
  private final Supplier<ConfigMerger> configMerger;
  private final Supplier<Map<String, ApplicationVariant>> variants;

  HeapTransform(
    Specs specs,
    Supplier<Path> androidJar,
    Supplier<ConfigMerger> configMerger,
    Supplier<Map<String, ApplicationVariant>> variants
  ) {
    this.specs = specs;
    this.androidJar = androidJar;
    this.configMerger = configMerger;
    this.variants = variants;
  }

  @Override
  public String getName() {
    return "heap";
  }

  @Override
  public Set<QualifiedContent.ContentType> getInputTypes() {
    return TransformManager.CONTENT_CLASS;
  }

  @Override
  public Set<? super QualifiedContent.Scope> getScopes() {
    // Class files from the project, its subprojects and external libraries, so supertypes from
    // dependencies are among the inputs too.
    return TransformManager.SCOPE_FULL_PROJECT;
  }

  @Override
  public boolean isIncremental() {
    // Not incremental, so each run gets all inputs and rebuilds the whole output.
    return false;
  }

  @Override
  public void transform(TransformInvocation invocation) throws IOException {
    // A variant name with no entry in the map leaves enabled false, so its files are copied as
    // they are.
    ApplicationVariant variant = variants.get().get(invocation.getContext().getVariantName());
    boolean enabled = variant != null && configMerger.get().getMergedConfig(variant).enabled();

    // Every file of every input, by output location and then by path, read before any is written
    // so that each class's supertypes can be looked up among all of them.
    TransformOutputProvider output = invocation.getOutputProvider();
    // Clears the last run's output, since everything is written again.
    output.deleteAll();
    // Insertion-ordered maps keep each output's entries in the order they were read.
    Map<File, Map<String, byte[]>> jars = new LinkedHashMap<>();
    Map<File, Map<String, byte[]>> directories = new LinkedHashMap<>();
    // Keys are paths inside a jar or relative to a directory root, e.g.
    // com/briravik/example/ListScreen.class, which is the form addSupertypes builds from internal
    // names; a path found in two inputs keeps the bytes read last.
    Map<String, byte[]> classes = new HashMap<>();
    for (TransformInput input : invocation.getInputs()) {
      for (JarInput jar : input.getJarInputs()) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (JarFile jarFile = new JarFile(jar.getFile())) {
          for (JarEntry entry : Collections.list(jarFile.entries())) {
            // Directory entries are skipped, so the output jar holds only files.
            if (!entry.isDirectory()) {
              files.put(entry.getName(), read(jarFile.getInputStream(entry)));
            }
          }
        }
        // Each input jar gets its own output jar, located by the input's name, content types and
        // scopes.
        jars.put(output.getContentLocation(
            jar.getName(), jar.getContentTypes(), jar.getScopes(), Format.JAR), files);
        classes.putAll(files);
      }
      for (DirectoryInput directory : input.getDirectoryInputs()) {
        Path root = directory.getFile().toPath();
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Path file :
            Files.walk(root).filter(Files::isRegularFile).collect(Collectors.toList())) {
          // The relative path is both the output path under the directory's location and the
          // lookup key.
          files.put(root.relativize(file).toString(), Files.readAllBytes(file));
        }
        directories.put(output.getContentLocation(directory.getName(),
            directory.getContentTypes(), directory.getScopes(), Format.DIRECTORY), files);
        classes.putAll(files);
      }
    }

    // A null resource is allowed in try-with-resources and is simply not closed; a disabled run
    // never calls instrument, so the null never reaches addSupertypes.
    try (JarFile platform = enabled ? new JarFile(androidJar.get().toFile()) : null) {
      for (Map.Entry<File, Map<String, byte[]>> jar : jars.entrySet()) {
        // The output folder must exist before the stream opens the file.
        jar.getKey().getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.getKey()))) {
          for (Map.Entry<String, byte[]> file : jar.getValue().entrySet()) {
            out.putNextEntry(new JarEntry(file.getKey()));
            // Non-class entries pass through instrument unchanged.
            out.write(enabled ? instrument(file, classes, platform) : file.getValue());
          }
        }
      }
      for (Map.Entry<File, Map<String, byte[]>> directory : directories.entrySet()) {
        for (Map.Entry<String, byte[]> file : directory.getValue().entrySet()) {
          Path to = directory.getKey().toPath().resolve(file.getKey());
          Files.createDirectories(to.getParent());
          Files.write(to, enabled ? instrument(file, classes, platform) : file.getValue());
        }
      }
    }
  }

  /**
   * Reads the stream whole and closes it, even when reading fails.
   */
  private static byte[] read(InputStream in) throws IOException {
    try (InputStream stream = in) {
      return ByteStreams.toByteArray(stream);
    }
  }

  private byte[] instrument(Map.Entry<String, byte[]> file, Map<String, byte[]> classes,
      JarFile platform) throws IOException {
    // Resources such as manifests are returned as they are.
    if (!file.getKey().endsWith(".class")) {
      return file.getValue();
    }
    ClassReader reader = new ClassReader(file.getValue());
    Set<String> supertypes = new HashSet<>();
    // Supertypes are gathered transitively, so a class that gets OnClickListener through its
    // superclass still matches.
    addSupertypes(reader.getClassName(), supertypes, classes, platform);
    // COMPUTE_MAXS recomputes max stack and locals, which the inserted loads raise; frames need no
    // recomputing because no branches are added.
    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    reader.accept(new ClassVisitor(Opcodes.ASM5, writer) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor,
          String signature, String[] exceptions) {
        MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Static methods have no receiver to pass as the hook's first argument, so they never
        // match.
        Specs.Spec spec = (access & Opcodes.ACC_STATIC) == 0
            ? specs.find(supertypes, name, descriptor) : null;
        if (spec == null) {
          return method;
        }
        return new MethodVisitor(Opcodes.ASM5, method) {
          @Override
          public void visitCode() {
            super.visitCode();
            // The hook gets the receiver, then the method's arguments.
            visitVarInsn(Opcodes.ALOAD, 0);
            // Slot 0 holds the receiver and arguments follow, with long and double taking two
            // slots each: for (JLjava/lang/String;)V the long loads from slot 1 and the String
            // from slot 3.
            int slot = 1;
            for (Type argument : Type.getArgumentTypes(descriptor)) {
              // getOpcode turns ILOAD into the load for the type: LLOAD, FLOAD, DLOAD or ALOAD,
              // while int-like types keep ILOAD.
              visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
              slot += argument.getSize();
            }
            // False because the hooks owner is called as a class; for onClick the descriptor comes
            // out as (Landroid/view/View$OnClickListener;Landroid/view/View;)V.
            visitMethodInsn(Opcodes.INVOKESTATIC, Specs.HOOKS, spec.hook, spec.hookDescriptor(),
                false);
          }
        };
      }
    }, 0);
    return writer.toByteArray();
  }

  /** Adds the supertypes of a class, looked up among the classes and then in android.jar. */
  private static void addSupertypes(String name, Set<String> supertypes,
      Map<String, byte[]> classes, JarFile platform) throws IOException {
    // A class from the inputs is used ahead of android.jar when both hold the name.
    byte[] bytes = classes.get(name + ".class");
    if (bytes == null) {
      JarEntry entry = platform.getJarEntry(name + ".class");
      // A type found in neither place ends the walk there, and its own supertypes are not added.
      if (entry == null) {
        return;
      }
      bytes = read(platform.getInputStream(entry));
    }
    ClassReader reader = new ClassReader(bytes);
    // Interfaces plus the superclass; getSuperName is null only for java/lang/Object.
    Set<String> direct = new HashSet<>(Arrays.asList(reader.getInterfaces()));
    if (reader.getSuperName() != null) {
      direct.add(reader.getSuperName());
    }
    for (String supertype : direct) {
      // add returns false for a type already reached, so shared supertypes such as
      // java/lang/Object are walked once.
      if (supertypes.add(supertype)) {
        addSupertypes(supertype, supertypes, classes, platform);
      }
    }
  }
}
