// Stand-in for the application server's bean of the server-specific application descriptor.
package weblogic.j2ee.descriptor.wl;

public interface WeblogicApplicationBean
{
    LibraryRefBean[] getLibraryRefs();

    WeblogicModuleBean[] getModules();

    WeblogicModuleBean createModule();

    SecurityBean getSecurity();
}
