/*
 * Holds one SchemaTypeSystem that is built once, when this class is initialized, by loading the
 * implementation class reflectively through this holder's own class loader and passing the holder
 * class to its constructor. Class lookups go through classForName, and the results are kept in two
 * static cache fields. These fields have no initializers, so values set while typeSystem is being
 * computed are not reset afterwards. Any load or construction failure surfaces as a
 * RuntimeException during class initialization.
 */
package schemaorg_apache_xmlbeans.system.s56480364C6A1F855E5B1A2697A7101A1;

import org.apache.xmlbeans.SchemaTypeSystem;

public class TypeSystemHolder
{
    private TypeSystemHolder ()
    {
    }


    public final static SchemaTypeSystem typeSystem =
            loadTypeSystem();


    private static final SchemaTypeSystem loadTypeSystem ()
    {
        try
        {
            // Loading through this holder's loader finds the implementation visible to these
            // generated classes rather than to the caller, and the true flag runs its static
            // initialization.
            Class typeSystemImplClass =
                Class.forName( "org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl", true, ( cachedTypeSystemHolderClass == null ? ( cachedTypeSystemHolderClass = classForName( "schemaorg_apache_xmlbeans.system.s56480364C6A1F855E5B1A2697A7101A1.TypeSystemHolder" ) ) : cachedTypeSystemHolderClass ).getClassLoader() );

            // Picks the constructor that takes a single Class argument and hands it this holder
            // class.
            return
                ( SchemaTypeSystem )
                    typeSystemImplClass
                        .getConstructor( new Class [] { cachedClassClass == null ? ( cachedClassClass = classForName( "java.lang.Class" ) ) : cachedClassClass } )
                        .newInstance( new Object [] { cachedTypeSystemHolderClass == null ? ( cachedTypeSystemHolderClass = classForName( "schemaorg_apache_xmlbeans.system.s56480364C6A1F855E5B1A2697A7101A1.TypeSystemHolder" ) ) : cachedTypeSystemHolderClass } );
        }

        catch ( ClassNotFoundException e )
        {
            // Raised when the implementation class itself cannot be found.
            throw new RuntimeException( "Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", e );
        }
        catch ( Exception e )
        {
            // Covers the other reflective failures, such as a missing constructor or an exception
            // thrown by it.
            throw new RuntimeException( "Could not instantiate SchemaTypeSystemImpl (" + e.toString() + "): is the version of " +
                "xbean.jar correct?", e );
        }
    }


    static java.lang.Class cachedTypeSystemHolderClass;
    static java.lang.Class cachedClassClass;

    static java.lang.Class classForName ( java.lang.String className )
    {
        try
        {
            try
            {
                return
                    Class.forName( className );
            }

            catch ( java.lang.ClassNotFoundException e )
            {
                // A missing class becomes a NoClassDefFoundError carrying the original exception
                // as its cause.
                throw new java.lang.NoClassDefFoundError().initCause( e );
            }

        }
        catch ( java.lang.Throwable ex )
        {
            // The throwable is rethrown unchanged and unwrapped, so callers need no throws clause.
            throw rethrowUnchecked( ex );
        }
    }


    /**
     * The cast to T is unchecked, so the original throwable is thrown as is; the RuntimeException
     * return type only lets callers write throw at the call site.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable t ) throws T
    {
        throw ( T ) t;
    }


}
