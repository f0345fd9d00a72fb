// Stand-in for the application server's bean of the enterprise-beans element of ejb-jar.xml.
package weblogic.j2ee.descriptor;

public interface EnterpriseBeansBean
{
    SessionBeanBean[] getSessions();
}
