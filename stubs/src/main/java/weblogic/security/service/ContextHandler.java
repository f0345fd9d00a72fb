// Stand-in for the application server's security context handler.
package weblogic.security.service;

/**
 * Named values about a request that security decisions may consult.
 */
public interface ContextHandler
{
    int size();

    String[] getNames();

    Object getValue(String name);

    ContextElement[] getValues(String[] names);
}
