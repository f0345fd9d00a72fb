// Stand-in for the application server's bean of ejb-jar.xml.
package weblogic.j2ee.descriptor;

public interface EjbJarBean
{
    EnterpriseBeansBean getEnterpriseBeans();
}
