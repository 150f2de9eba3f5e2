/*
 * Builds requests for REST methods served under "/WebServices/Rest/": a subclass supplies only
 * getMethodRelativePath, which serves as both the method name and the path suffix, while the
 * format string, initial query string and parameters stay empty or null.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

/**
 * Base class for REST API methods served under "/WebServices/Rest/".
 */
public abstract class WebApiMethod extends RestAPIMethod
{
  public WebApiMethod()
  {
    super();
  }

  public WebApiMethod(RestAPISuccessFailureListener listener)
  {
    super(listener);
  }

  @Override
  protected String getMethodName()
  {
    return getMethodRelativePath();
  }

  @Override
  protected String getRelativePath()
  {
    StringBuffer buff = new StringBuffer();

    // For example, a relative path of "Foo" gives "/WebServices/Rest/Foo".
    buff.append("/WebServices/Rest/").append(getMethodRelativePath());
    return buff.toString();
  }

  @Override
  protected String getFormatString()
  {
    return "";
  }
  @Override
  protected String getInitialQueryString()
  {
    return "";
  }
  @Override
  protected Hashtable<String, String> getParameters()
  {
    return null;
  }
  
  protected abstract String getMethodRelativePath();
}
