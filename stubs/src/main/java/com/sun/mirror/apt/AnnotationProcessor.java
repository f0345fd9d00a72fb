// Stand-in for the apt tool's annotation processor interface.
package com.sun.mirror.apt;

public interface AnnotationProcessor
{
    /**
     * Processes the declarations of one round.
     */
    void process();
}
