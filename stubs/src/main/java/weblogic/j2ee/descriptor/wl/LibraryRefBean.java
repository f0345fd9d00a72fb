// Stand-in for the application server's bean of a library-ref element of the server-specific application descriptor.
package weblogic.j2ee.descriptor.wl;

public interface LibraryRefBean
{
    String getLibraryName();
}
