package com.bea.control.assembly;

/**
 * Plain holder for a factory name; it is null until it is set.
 */
public class AssemblyContext
{
  private String factory;

  public void setFactory(String s)
  {
    factory = s;
  }

  public String getFactory()
  {
    return factory;
  }
}
