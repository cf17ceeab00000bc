package com.briravik.android.instrumentation;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Which methods the Heap transform instruments, and the client library hook each one calls. */
public final class Specs {
  /** The client library's class that holds the hooks. */
  public static final String HOOKS = "com/briravik/android/internal/HeapHooks";

  /**
   * Owners are internal names, with $ for nested types, because find compares them with ASM's
   * supertype names.
   */
  public static final Specs JVM_SPECS = new Specs(Arrays.asList(
      new Spec("android/view/View$OnClickListener", "onClick", "(Landroid/view/View;)V", "onClick"),
      new Spec("android/app/Activity", "onResume", "()V", "onResume")));

  private final List<Spec> specs;

  private Specs(List<Spec> specs) {
    this.specs = specs;
  }

  /** The spec of a method that a class with these supertypes declares, or null. */
  public Spec find(Set<String> supertypes, String name, String descriptor) {
    for (Spec spec : specs) {
      // The first match wins; the owner itself is never matched, because a class is not among its
      // own supertypes.
      if (supertypes.contains(spec.owner) && spec.name.equals(name)
          && spec.descriptor.equals(descriptor)) {
        return spec;
      }
    }
    return null;
  }

  /** A method, by owner type (internal name), name and descriptor, and the hook it calls. */
  public static final class Spec {
    public final String owner;
    public final String name;
    public final String descriptor;
    public final String hook;

    Spec(String owner, String name, String descriptor, String hook) {
      this.owner = owner;
      this.name = name;
      this.descriptor = descriptor;
      this.hook = hook;
    }

    /** The hook takes the receiver, typed as the owner, followed by the method's arguments. */
    public String hookDescriptor() {
      // For owner android/view/View$OnClickListener and (Landroid/view/View;)V this gives
      // (Landroid/view/View$OnClickListener;Landroid/view/View;)V; the return type is always void.
      return "(L" + owner + ";" + descriptor.substring(1, descriptor.indexOf(')')) + ")V";
    }
  }
}
