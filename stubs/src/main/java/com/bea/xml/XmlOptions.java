// Stand-in for the application server's XML binding options; it extends XMLBeans' own options class.
package com.bea.xml;

public class XmlOptions extends org.apache.xmlbeans.XmlOptions
{
    private static final long serialVersionUID = 1L;
}
