/*
 * Holds one private message and converts it to and from a tagged binary form built with the app's
 * object streams. serialize writes seven fields in a fixed order and marks a null string or a
 * non-reply base id as absent. deserialize reads them back in that same order and sets only the
 * fields that are present, so the two methods must change together. serializeMessageList joins
 * each message's bytes end to end, and deserializeMessageList walks such a buffer by peeking at
 * each object's type tag.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A private message with a custom serialization format. When a list of
 * messages is read back, objects of any type other than a private message
 * are skipped.
 */
public class PrivateMessage
{
  /**
   * NULL_ID denotes private message objects which are not replies, and hence
   * have no base message id.
   */
  private static final int NULL_ID = -1000;

  private int messageID = -1;
  private String fromName;
  private int date;
  private boolean isRead;
  private String subject;
  /**
   * Starting at NULL_ID makes a new or deserialized message count as not a reply until a base id
   * is set or read.
   */
  private int baseMessageID = NULL_ID;
  private String messageText;

  public PrivateMessage()
  {
  }

  public void setMessageID(int id)
  {
    messageID = id;
  }

  public int getMessageID()
  {
    return messageID;
  }

  public void setFromName(String name)
  {
    fromName = name;
  }

  public String getFromName()
  {
    return fromName;
  }

  /**
   * A message whose sender field was absent on the wire keeps a null name and so counts as a
   * system message.
   */
  public boolean isASystemMessage()
  {
    return fromName == null;
  }

  public void setDate(int messageDate)
  {
    date = messageDate;
  }

  public int getDate()
  {
    return date;
  }

  public String getHumanReadableDate()
  {
    // date is taken as seconds and turned into milliseconds in long arithmetic, so 1000000000
    // becomes 1000000000000 without the int overflow that an int multiply would give.
    DateTime dateTime = new DateTime(new Integer(getDate()).longValue()*1000);

    return (dateTime.getDayOfMonth() + " " + dateTime.getMonth(false, true) + " " + dateTime.getYear(true));
  }

  public String getHumanReadableTimeOfDay()
  {
    Calendar c = Calendar.getInstance();
    // Calendar.getInstance() uses the device's default time zone, so the shown time of day depends
    // on it.
    c.setTime(new Date(new Integer(getDate()).longValue()*1000));

    return DateTime.getTimeOfDay(c, true);
  }

  public void setReadStatus(boolean status)
  {
    isRead = status;
  }

  public boolean isRead()
  {
    return isRead;
  }

  public void setSubject(String text)
  {
    subject = text;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setBaseMessageID(int id)
  {
    baseMessageID = id;
  }

  public int getBaseMessageID()
  {
    return baseMessageID;
  }

  public boolean isAReply()
  {
    return baseMessageID != NULL_ID;
  }
  
  public void setMessageText(String text)
  {
    messageText = text;
  }

  public String getMessageText()
  {
    return messageText;
  }

  /**
   * Expects the stream to sit just past the type tag, which the caller consumes as
   * deserializeMessageList does with ois.read(); an absent field leaves the value set by the
   * constructor.
   */
  public void deserialize(ObjectInputStream ois)
    throws IOException
  {
    ois.startReadingObject();
    if (ois.nextFieldPresent())
    {
      setMessageID(ois.readInt());
    }
    if (ois.nextFieldPresent())
    {
      setFromName(ois.readUTF());
    }
    if (ois.nextFieldPresent())
    {
      setDate(ois.readInt());
    }
    if (ois.nextFieldPresent())
    {
      setReadStatus(ois.readBoolean());
    }
    if (ois.nextFieldPresent())
    {
      setSubject(ois.readUTF());
    }
    if (ois.nextFieldPresent())
    {
      setBaseMessageID(ois.readInt());
    }
    if (ois.nextFieldPresent())
    {
      setMessageText(ois.readUTF());
    }
    ois.doneReadingObject();
  }

  /**
   * Returns null only when closing the output stream throws.
   */
  public byte[] serialize()
    throws IOException
  {
    ObjectOutputStream oos = new ObjectOutputStream();
    DataOutputStream dos = new DataOutputStream(oos);

    try
    {
      // Set the object type here!!
      oos.startObject(Serialization.TYPE_PRIVATE_MESSAGE);
      
      // Message ID is an integer
      oos.addField();
      // The id, date and read status are written every time, so deserialize finds them present for
      // messages built here.
      dos.writeInt(messageID);

      // From name should be String
      if (fromName != null)
      {
        oos.addField();
        dos.writeUTF(fromName);
      }
      else
      {
        // Marks the field absent with no payload, so the reader's nextFieldPresent check skips its
        // read.
        oos.addField(false);
      }

      // Date should be Integer
      oos.addField();
      dos.writeInt(date);

      // Read Status should be boolean
      oos.addField();
      dos.writeBoolean(isRead);

      // Subject should be String
      if (subject != null)
      {
        oos.addField();
        dos.writeUTF(subject);
      }
      else
      {
        oos.addField(false);
      }

      // Base Message ID should be Integer
      if (baseMessageID != NULL_ID)
      {
        oos.addField();
        dos.writeInt(baseMessageID);
      }
      else
      {
        // NULL_ID is sent as an absent field rather than as -1000, and the reader's default
        // restores it.
        oos.addField(false);
      }

      // Message Text should be String
      if (messageText != null)
      {
        oos.addField();
        dos.writeUTF(messageText);
      }
      else
      {
        oos.addField(false);
      }

      oos.endObject();
    }
    finally
    {
      try { dos.close(); } catch (Throwable t) {}
      // Setting oos to null makes the method return null instead of bytes from a stream that
      // failed to close.
      try { oos.close(); } catch (Throwable t) { oos = null; }
    }
    return (oos != null ? oos.toByteArray() : null);
  }

  /**
   * There is no count or separator; the reader finds boundaries from each object's type tag, and a
   * message whose serialize returned null is dropped.
   */
  public static byte[] serializeMessageList(Vector<PrivateMessage> messages)
    throws IOException
  {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);

    try
    {
      for (int i = 0; i < messages.size(); ++i)
      {
        byte[] current = messages.elementAt(i).serialize();
        if (current != null)
        {
          dos.write(current);
        }
      }
    }
    finally
    {
      try { dos.close(); } catch (Throwable t) {}
      try { byteArrayOutputStream.close(); } catch (Throwable t) { byteArrayOutputStream = null; }
    }
    return (byteArrayOutputStream != null ? byteArrayOutputStream.toByteArray() : null);
  }

  /**
   * Returns null for null or empty data; otherwise a vector of every message read before the end
   * or before an error stopped the walk.
   */
  public static Vector<PrivateMessage> deserializeMessageList(byte[] data)
  {
    Vector<PrivateMessage> answer = null;
    
    if (data != null && data.length > 0)
    {
      PositionalInputStream pis = null;
      ObjectInputStream ois = null;

      boolean done = false;
      try
      {
        pis = new PositionalInputStream(data);
        ois = new ObjectInputStream(pis);
        answer = new Vector<PrivateMessage>();
        int type;
        while (!done)
        {
          // A type of -1 ends the outer loop; any other non-message type is skipped below.
          type = ois.peek();
          while (type == Serialization.TYPE_PRIVATE_MESSAGE)
          {
            try
            {
              // Consumes the type tag that peek only looked at, because deserialize starts at the
              // object body.
              ois.read();
              PrivateMessage pm = new PrivateMessage();
              pm.deserialize(ois);
              answer.addElement(pm);
            }
            catch (IOException e)
            {
              // A failed message is logged and dropped, and the walk goes on from wherever the
              // stream stopped.
              Debug.debugWrite("PM:: IO exception deserializing private message: " + e);
            }
            type = ois.peek();
          }
          if (type == -1)
          {
            done = true;
          }
          else
          {
            // For example, a message, an object of another type and then a message yield two
            // messages.
            ois.skipObject();
          }
        }
      }
      catch (Throwable t)
      {
        // Any other error ends the walk, and the messages gathered so far are still returned.
        Debug.debugWrite("PM::DML caught: " + t.toString());
      }
      finally
      {
        try
        {
          // ois or pis is null if construction failed, and the empty catches absorb the resulting
          // exception.
          ois.close();
        }
        catch (Throwable t1) {}
        try
        {
          pis.close();
        }
        catch (Throwable t)
        {
        }
      }
    }
    return answer;
  }
}
