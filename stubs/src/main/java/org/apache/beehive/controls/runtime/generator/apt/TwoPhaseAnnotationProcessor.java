// Stand-in for the controls library's apt processor base class: check every declaration, then generate.
package org.apache.beehive.controls.runtime.generator.apt;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public abstract class TwoPhaseAnnotationProcessor implements AnnotationProcessor
{
    private final Set<AnnotationTypeDeclaration> _atds;
    private final AnnotationProcessorEnvironment _env;
    private boolean _hasErrors;

    public TwoPhaseAnnotationProcessor(Set<AnnotationTypeDeclaration> atds,
                                       AnnotationProcessorEnvironment env)
    {
        _atds = atds;
        _env = env;
    }

    /**
     * The generate phase runs only if the check phase reported no error.
     */
    public void process()
    {
        check();
        if (!_hasErrors) {
            generate();
        }
    }

    public void check()
    {
        for (Declaration decl : declarations()) {
            check(decl);
        }
    }

    public void generate()
    {
        for (Declaration decl : declarations()) {
            generate(decl);
        }
    }

    public abstract void check(Declaration decl);

    public abstract void generate(Declaration decl);

    /**
     * Reports, at the declaration, the message for id from the bundle "strings" in the
     * processor's own package, formatted with the arguments if there are any.
     */
    protected void printError(Declaration decl, String id, Object... args)
    {
        String bundle = getClass().getPackage().getName() + ".strings";
        String msg = ResourceBundle.getBundle(bundle, Locale.getDefault(), getClass().getClassLoader()).getString(id);
        if (args.length > 0) {
            msg = MessageFormat.format(msg, args);
        }
        _hasErrors = true;
        _env.getMessager().printError(decl, msg);
    }

    // Each declaration once, even when it carries several of the processor's annotation types.
    private Collection<Declaration> declarations()
    {
        Set<Declaration> decls = new LinkedHashSet<Declaration>();
        for (AnnotationTypeDeclaration atd : _atds) {
            decls.addAll(_env.getDeclarationsAnnotatedWith(atd));
        }
        return decls;
    }
}
