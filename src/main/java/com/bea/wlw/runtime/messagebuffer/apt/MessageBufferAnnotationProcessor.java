package com.bea.wlw.runtime.messagebuffer.apt;

import com.bea.control.annotations.MessageBuffer;
import com.bea.wlw.runtime.core.util.Duration;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.VoidType;

import java.util.Set;

import org.apache.beehive.controls.api.bean.ControlExtension;
import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.events.EventSet;
import org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor;

/**
 * Compile-time checking for message buffer annotations.
 */
public class MessageBufferAnnotationProcessor extends TwoPhaseAnnotationProcessor
{
  public MessageBufferAnnotationProcessor(Set<AnnotationTypeDeclaration> atds,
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
    // Each failed rule reports its own error and checking continues, so one method can yield
    // several errors.
    if (decl instanceof MethodDeclaration) {
      MethodDeclaration methodDecl = (MethodDeclaration) decl;

      // This assumes the processor is only handed methods carrying MessageBuffer; on a method
      // without it mb is null and the next call throws.
      MessageBuffer mb = methodDecl.getAnnotation(MessageBuffer.class);
      
      // Check -- retryDelay attribute must be valid duration format 
      String retryDelay = mb.retryDelay();
      // Only IllegalArgumentException from the Duration parse becomes a compile error; any other
      // exception propagates out of check.
      try {
          new Duration(retryDelay);
      } catch  (IllegalArgumentException e) {
          printError(decl, "messagebuffer.invalid.retry.delay.value");          
      }
      
      // Check -- must return void
      if (!(methodDecl.getReturnType() instanceof VoidType)) { 
        printError(decl, "messagebuffer.method.return.type.void");
      }

      // Check -- must be a control interface method 
      TypeDeclaration bufferedIFace = methodDecl.getDeclaringType();
      
      // Check -- must be contained within an interface 
      if (!(bufferedIFace instanceof InterfaceDeclaration))
      {
        printError(decl, "messagebuffer.not.in.interface");
      }

      //Check -- must be contained within a control interface. One of these three annotations 
      // must be specified: ControlExtension, ControlInterface, EventSet
      ControlInterface ctlIFace = bufferedIFace.getAnnotation(ControlInterface.class);
      ControlExtension ctlExt = bufferedIFace.getAnnotation(ControlExtension.class);
      EventSet evtSet = bufferedIFace.getAnnotation(EventSet.class);
      
      // Any one of the three annotations is enough; the type need not also be an interface for
      // this test, that is reported separately above.
      if (ctlIFace == null && ctlExt == null && evtSet == null) { 
        printError(decl, "messagebuffer.not.in.control.interface");
      }
    }
  }

  public void generate(Declaration decl)
  {
    // for runtime processing, all checks are done at checkTime
  }
}
