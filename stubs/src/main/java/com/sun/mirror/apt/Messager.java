// Stand-in for the apt tool's messager, which reports diagnostics to the compiler.
package com.sun.mirror.apt;

import com.sun.mirror.declaration.Declaration;

public interface Messager
{
    /**
     * Reports an error at the declaration; the compile then fails.
     */
    void printError(Declaration d, String msg);
}
