/*
 * Fetches the server's current time without an auth token and stores it as a formatted date
 * string. processData decodes the binary reply into timeString, which getTimestamp returns; it
 * stays null before a successful call or when the reply has no time field.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class GetTimestamp extends RestAPIMethod
{
    private String timeString;

    public GetTimestamp(RestAPISuccessFailureListener mReqListener)
    {
        super(mReqListener);
    }

    public String getTimestamp()
    {
        return timeString;
    }

    protected int getAcceptFormat()
    {
        return FORMAT_BINARY;
    }

    protected String getMethodName()
    {
        return "Account.GetTimestamp";
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected Hashtable getParameters()
    {
        // Returns null rather than an empty table, so the request carries no parameters.
        return null;
    }

    protected boolean isAuthTokenRequired()
    {
        return false;
    }

    protected boolean isEncryptionRequired()
    {
        return false;
    }

    protected void processData(byte[] result) throws Exception
    {
        if (result != null)
        {
            PositionalInputStream pis = null;
            ObjectInputStream ois = null;
            try
            {
                pis = new PositionalInputStream(result);
                ois = new ObjectInputStream(pis);
                // The leading format byte is read and thrown away without checking its value.
                ois.readByte(); // format
                ois.startReadingObject();

                // if there is a time..
                if (ois.nextFieldPresent())
                {
                    // The time arrives as an int. Serialization.deserializeTime converts it to the
                    // value DateTime takes, and getDateFormatString(true) produces the stored
                    // string.
                    int t = ois.readInt();
                    DateTime d = new DateTime(Serialization.deserializeTime(t));
                    timeString = d.getDateFormatString(true);
                }

                ois.doneReadingObject();
            }
            catch (Exception e)
            {
                // Any exception, not only an IO error, is logged and rethrown. The finally block
                // still tries to close both streams and ignores any error from doing so, including
                // the case where a stream was never created and is still null.
                Debug.debugWrite("GT:: IO exception deserializing private message: " + e);
                throw e;
            }
            finally
            {
                try
                {
                    ois.close();
                }
                catch (Exception e)
                { // empty catch block
                }
                try
                {
                    pis.close();
                }
                catch (Exception e)
                { // empty catch block
                }
            }
        }
    }
}
