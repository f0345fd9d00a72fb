// Stand-in for the apt tool: runs the apt processor factories found as services inside javac.
package com.sun.mirror.apt;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

/**
 * Named on javac's command line with -processor (it is not registered as a service). Each round,
 * every AnnotationProcessorFactory service whose annotation types are present gets a processor
 * for them, which is run at once.
 */
@SupportedAnnotationTypes("*")
public class AptProcessor extends AbstractProcessor
{
    private final List<AnnotationProcessorFactory> factories = new ArrayList<AnnotationProcessorFactory>();

    @Override
    public synchronized void init(ProcessingEnvironment env)
    {
        super.init(env);
        for (AnnotationProcessorFactory factory
                 : ServiceLoader.load(AnnotationProcessorFactory.class, getClass().getClassLoader())) {
            factories.add(factory);
        }
    }

    @Override
    public SourceVersion getSupportedSourceVersion()
    {
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedOptions()
    {
        Set<String> options = new HashSet<String>();
        for (AnnotationProcessorFactory factory : factories) {
            options.addAll(factory.supportedOptions());
        }
        return options;
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round)
    {
        Environment env = new Environment(round);
        for (AnnotationProcessorFactory factory : factories) {
            Set<AnnotationTypeDeclaration> present = new LinkedHashSet<AnnotationTypeDeclaration>();
            for (TypeElement type : annotations) {
                if (supports(factory.supportedAnnotationTypes(), type)) {
                    present.add((AnnotationTypeDeclaration) Mirrors.declaration(type));
                }
            }
            if (!present.isEmpty()) {
                factory.getProcessorFor(present, env).process();
            }
        }
        // Other processors may handle the same annotations.
        return false;
    }

    // A name matches as canonical (a.B.C) or binary (a.B$C) name, "*" matches all, "a.*" a prefix.
    private boolean supports(Collection<String> names, TypeElement type)
    {
        String name = type.getQualifiedName().toString();
        String binary = processingEnv.getElementUtils().getBinaryName(type).toString();
        for (String s : names) {
            if (s.equals("*") || s.equals(name) || s.equals(binary)
                || (s.endsWith(".*") && name.startsWith(s.substring(0, s.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private final class Environment implements AnnotationProcessorEnvironment, Messager
    {
        private final RoundEnvironment round;
        // One error per element and text: processors that share a rule report it once.
        private final Set<List<Object>> reported = new HashSet<List<Object>>();

        Environment(RoundEnvironment round)
        {
            this.round = round;
        }

        public Collection<Declaration> getDeclarationsAnnotatedWith(AnnotationTypeDeclaration a)
        {
            List<Declaration> decls = new ArrayList<Declaration>();
            for (Element e : round.getElementsAnnotatedWith((TypeElement) Mirrors.element(a))) {
                decls.add(Mirrors.declaration(e));
            }
            return decls;
        }

        public Messager getMessager()
        {
            return this;
        }

        /**
         * Unlike the apt tool's messager, which reports every call, a repeat within one round is
         * dropped here.
         */
        public void printError(Declaration d, String msg)
        {
            Element e = Mirrors.element(d);
            if (reported.add(Arrays.<Object>asList(e, msg))) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, msg, e);
            }
        }
    }
}
