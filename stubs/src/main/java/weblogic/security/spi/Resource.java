// Stand-in for the application server's protected-resource type.
package weblogic.security.spi;

/**
 * Something a security policy protects. Two resources with the same key share one policy.
 */
public interface Resource
{
    String getKey();
}
