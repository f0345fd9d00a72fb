// Stand-in for the apt tool's declaration and type objects, as views of javax.lang.model elements.
package com.sun.mirror.apt;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;

/**
 * Wraps elements in the declaration kind the mirror API has for them.
 */
final class Mirrors
{
    private Mirrors()
    {
    }

    static Declaration declaration(Element e)
    {
        switch (e.getKind()) {
            case ANNOTATION_TYPE:
                return new AnnotationTypeDecl((TypeElement) e);
            case INTERFACE:
                return new InterfaceDecl((TypeElement) e);
            // Classes and enums become plain type declarations here; apt gives ClassDeclaration
            // and EnumDeclaration.
            case CLASS:
            case ENUM:
            case RECORD:
                return new TypeDecl(e);
            case METHOD:
                return new MethodDecl(e);
            case FIELD:
            case ENUM_CONSTANT:
                return new FieldDecl(e);
            // Constructors, parameters and packages get a bare Declaration here; apt has a
            // declaration type for each.
            default:
                return new Decl(e);
        }
    }

    static Element element(Declaration d)
    {
        return ((Decl) d).element;
    }

    static class Decl implements Declaration
    {
        final Element element;

        Decl(Element element)
        {
            this.element = element;
        }

        public <A extends Annotation> A getAnnotation(Class<A> annotationType)
        {
            return element.getAnnotation(annotationType);
        }

        // Two views of one element are the same declaration.
        @Override
        public boolean equals(Object o)
        {
            return o instanceof Decl && ((Decl) o).element.equals(element);
        }

        @Override
        public int hashCode()
        {
            return element.hashCode();
        }

        @Override
        public String toString()
        {
            return element.toString();
        }
    }

    static class TypeDecl extends Decl implements TypeDeclaration
    {
        TypeDecl(Element element)
        {
            super(element);
        }

        public TypeDeclaration getDeclaringType()
        {
            Element outer = element.getEnclosingElement();
            boolean nested = outer != null && (outer.getKind().isClass() || outer.getKind().isInterface());
            return nested ? (TypeDeclaration) declaration(outer) : null;
        }
    }

    static class InterfaceDecl extends TypeDecl implements InterfaceDeclaration
    {
        InterfaceDecl(TypeElement element)
        {
            super(element);
        }

        public String getQualifiedName()
        {
            return ((TypeElement) element).getQualifiedName().toString();
        }

        public Collection<InterfaceType> getSuperinterfaces()
        {
            List<InterfaceType> supers = new ArrayList<InterfaceType>();
            for (javax.lang.model.type.TypeMirror t : ((TypeElement) element).getInterfaces()) {
                supers.add(new InterfaceTypeView((DeclaredType) t));
            }
            return supers;
        }
    }

    static final class AnnotationTypeDecl extends InterfaceDecl implements AnnotationTypeDeclaration
    {
        AnnotationTypeDecl(TypeElement element)
        {
            super(element);
        }
    }

    static final class MethodDecl extends Decl implements MethodDeclaration
    {
        MethodDecl(Element element)
        {
            super(element);
        }

        public TypeDeclaration getDeclaringType()
        {
            return (TypeDeclaration) declaration(element.getEnclosingElement());
        }

        public TypeMirror getReturnType()
        {
            javax.lang.model.type.TypeMirror t = ((ExecutableElement) element).getReturnType();
            // A non-void return type is a bare TypeMirror here; apt gives its specific type, such
            // as a class or primitive type.
            return t.getKind() == TypeKind.VOID ? new VoidTypeView(t) : new TypeView(t);
        }
    }

    static final class FieldDecl extends Decl implements FieldDeclaration
    {
        FieldDecl(Element element)
        {
            super(element);
        }
    }

    static class TypeView implements TypeMirror
    {
        final javax.lang.model.type.TypeMirror type;

        TypeView(javax.lang.model.type.TypeMirror type)
        {
            this.type = type;
        }

        @Override
        public String toString()
        {
            return type.toString();
        }
    }

    static final class VoidTypeView extends TypeView implements VoidType
    {
        VoidTypeView(javax.lang.model.type.TypeMirror type)
        {
            super(type);
        }
    }

    static final class InterfaceTypeView extends TypeView implements InterfaceType
    {
        InterfaceTypeView(DeclaredType type)
        {
            super(type);
        }

        public InterfaceDeclaration getDeclaration()
        {
            return new InterfaceDecl((TypeElement) ((DeclaredType) type).asElement());
        }
    }
}
