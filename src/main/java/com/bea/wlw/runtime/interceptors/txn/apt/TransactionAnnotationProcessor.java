package com.bea.wlw.runtime.interceptors.txn.apt;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.Set;

import org.apache.beehive.controls.api.events.EventSet;
import org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor;

/**
 * Compile-time checking for transaction annotations.
 *
 */
public class TransactionAnnotationProcessor extends TwoPhaseAnnotationProcessor
{
  /**
   * Built with the annotation types it handles and the apt environment; all error reporting goes
   * through the superclass's printError.
   */
  public TransactionAnnotationProcessor(Set<AnnotationTypeDeclaration> atds,
                                        AnnotationProcessorEnvironment env)
  {
    super(atds, env);
  }

  @Override
  public void check()
  {
    super.check();
  }

  public void check(Declaration decl)
  {
    // Only method declarations are checked; an annotation on any other kind of declaration passes
    // silently. A method of a top-level type has no enclosing type for its own type, so only
    // methods one or more levels deep are rejected, except events of an @EventSet interface.
    if (decl instanceof MethodDeclaration) {
      MethodDeclaration methodDecl = (MethodDeclaration) decl;
      TypeDeclaration typeDecl = methodDecl.getDeclaringType();
      // Transaction annotations are not allowed on methods of nested types other than event sets,
      // whose events the transaction interceptor honours.
      if (typeDecl.getDeclaringType() != null && typeDecl.getAnnotation(EventSet.class) == null) {
        printError(decl, "transaction.on.nested.method");
      }
    }
  }

  public void generate(Declaration decl)
  {
    // for runtime processing, all checks are done at checkTime
  }
}
