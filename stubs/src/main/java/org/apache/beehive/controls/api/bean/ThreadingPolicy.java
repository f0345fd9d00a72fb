// Stand-in for the controls library (org.apache.beehive.controls): how a control implementation may be entered by threads.
package org.apache.beehive.controls.api.bean;

public enum ThreadingPolicy
{
    SINGLE_THREADED,
    MULTI_THREADED
}
