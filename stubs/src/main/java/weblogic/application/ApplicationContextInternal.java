// Stand-in for the application server's context of a deployed application.
package weblogic.application;

public interface ApplicationContextInternal extends ApplicationContext
{
    String getApplicationId();
}
