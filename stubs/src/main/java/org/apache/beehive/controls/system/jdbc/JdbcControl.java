// Stand-in for the controls library's system JDBC control.
package org.apache.beehive.controls.system.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface JdbcControl
{
    /**
     * The data source the control connects through.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface ConnectionDataSource
    {
        String jndiName();
    }
}
