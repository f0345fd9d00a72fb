package com.bea.wlw.runtime.core.apt;

import com.bea.control.TimerControl;
import com.bea.control.annotations.MessageBuffer;
import com.bea.control.annotations.Security;
import com.bea.control.annotations.TransactionAttribute;
import com.bea.control.annotations.VendorResourceEnvRef;
import com.bea.control.annotations.VendorResourceRef;
import com.bea.wlw.runtime.interceptors.security.apt.SecurityAnnotationProcessor;
import com.bea.wlw.runtime.interceptors.txn.apt.TransactionAnnotationProcessor;
import com.bea.wlw.runtime.messagebuffer.apt.MessageBufferAnnotationProcessor;
import com.bea.wlw.runtime.timer.apt.TimerSettingsAnnotationProcessor;
import com.bea.wlw.runtime.vendorresource.VendorResourceAnnotationProcessor;
import com.bea.wlw.runtime.vendorresource.VendorResourceEnvAnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the compile-time checkers of the control annotations: one processor per annotation type
 * present, all run by the one processor returned.
 */
public class ControlAnnotationProcessorFactory implements AnnotationProcessorFactory
{
  /**
   * These are canonical names, with dots for nested types such as TimerControl.TimerSettings.
   * select compares against the same form.
   */
  private static final List<String> ANNOTATION_TYPES = Arrays.asList(
      TransactionAttribute.class.getCanonicalName(),
      MessageBuffer.class.getCanonicalName(),
      TimerControl.TimerSettings.class.getCanonicalName(),
      VendorResourceRef.class.getCanonicalName(),
      VendorResourceEnvRef.class.getCanonicalName(),
      Security.class.getCanonicalName());

  public Collection<String> supportedOptions()
  {
    return Collections.emptyList();
  }

  public Collection<String> supportedAnnotationTypes()
  {
    return ANNOTATION_TYPES;
  }

  public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,
                                             AnnotationProcessorEnvironment env)
  {
    // The checkers run in the order they are added here. The list is final so the processor
    // returned below can read it.
    final List<AnnotationProcessor> processors = new ArrayList<AnnotationProcessor>();

    Set<AnnotationTypeDeclaration> txn = select(atds, TransactionAttribute.class);
    if (!txn.isEmpty()) {
      processors.add(new TransactionAnnotationProcessor(txn, env));
    }
    Set<AnnotationTypeDeclaration> mb = select(atds, MessageBuffer.class);
    if (!mb.isEmpty()) {
      processors.add(new MessageBufferAnnotationProcessor(mb, env));
    }
    Set<AnnotationTypeDeclaration> timer = select(atds, TimerControl.TimerSettings.class);
    if (!timer.isEmpty()) {
      processors.add(new TimerSettingsAnnotationProcessor(timer, env));
    }
    // Both vendor checkers see a control carrying either vendor annotation: each one requires its
    // own annotation for an app-scoped name, which only shows on a control that has the other.
    Set<AnnotationTypeDeclaration> vendor = select(atds, VendorResourceRef.class, VendorResourceEnvRef.class);
    if (!vendor.isEmpty()) {
      processors.add(new VendorResourceAnnotationProcessor(vendor, env));
      processors.add(new VendorResourceEnvAnnotationProcessor(vendor, env));
    }
    Set<AnnotationTypeDeclaration> security = select(atds, Security.class);
    if (!security.isEmpty()) {
      processors.add(new SecurityAnnotationProcessor(security, env));
    }

    // A single processor runs every checker in turn. When none of the types matched, the list is
    // empty and process does nothing.
    return new AnnotationProcessor()
    {
      public void process()
      {
        for (AnnotationProcessor processor : processors) {
          processor.process();
        }
      }
    };
  }

  /**
   * The declarations among atds of the given annotation types; a nested type may come by its
   * binary name (Outer$Inner) or its canonical name (Outer.Inner).
   */
  private static Set<AnnotationTypeDeclaration> select(Set<AnnotationTypeDeclaration> atds, Class<?>... types)
  {
    // Keeps the order of atds, and holds each declaration once.
    Set<AnnotationTypeDeclaration> selected = new LinkedHashSet<AnnotationTypeDeclaration>();
    for (AnnotationTypeDeclaration atd : atds) {
      // Binary names of nested types use $. It is replaced so that, for example,
      // TimerControl$TimerSettings compares equal to the canonical TimerControl.TimerSettings.
      String name = atd.getQualifiedName().replace('$', '.');
      for (Class<?> type : types) {
        if (name.equals(type.getCanonicalName())) {
          selected.add(atd);
        }
      }
    }
    return selected;
  }
}
