// Stand-in for the controls library (org.apache.beehive.controls): the resources a control holds while its container context is begun.
package org.apache.beehive.controls.api.context;

public interface ResourceContext
{
}
