/*
 * Generic completion callback carrying a result object and a success flag.
 */
package com.welvavex.mobile;

public interface MyCallback
{
   public void onComplete(Object result, boolean status);
}
