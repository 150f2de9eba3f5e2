package com.welvavex.mobile.network.restapi;

/**
 * Receives the outcome of a REST API method call.
 */
public interface RestAPISuccessFailureListener 
{
  public void onRestAPIMethodCallSuccess(RestAPIMethod method);

  /**
   * The error carries the cause of the failed call.
   */
  public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception error);
}
