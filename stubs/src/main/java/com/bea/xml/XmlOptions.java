// Stand-in for the application server's XML binding options; it is the served XMLBeans options class.
package com.bea.xml;

public class XmlOptions extends org.apache.xmlbeans.XmlOptions
{
    private static final long serialVersionUID = 1L;
}
