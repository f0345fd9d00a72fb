// Stand-in for the controls library (org.apache.beehive.controls): writes control beans with the long-term bean persistence encoder.
package org.apache.beehive.controls.runtime.bean;

import java.beans.DefaultPersistenceDelegate;

/**
 * Adds nothing to DefaultPersistenceDelegate here, unlike the library's delegate, which overrides
 * how control beans are written.
 */
public class BeanPersistenceDelegate extends DefaultPersistenceDelegate
{
    public BeanPersistenceDelegate()
    {
    }
}
