/*
 * Keeps each user's private messages in a local SQLite table and syncs that table with the REST
 * API. One instance is registered with instantiate and shared through getInstance; the Context
 * constructor opens the database that every query needs. Server calls (fetch, mark read, delete,
 * get one) run a RestAPIMethod whose listener, on success, first updates the table and then
 * signals the caller's Handler with an empty message or a result object; on failure it sends the
 * exception as msg.obj. Prepared statements are compiled on first use and reused, so each use
 * binds every parameter, executes, then clears its bindings. Listing, counting, the newest date
 * and storing are scoped to ConfigurationManager.userId, but marking read and deleting match the
 * id only.
 */
package com.welvavex.mobile.android.messages;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.DeleteMessage;
import com.welvavex.mobile.network.restapi.GetMessage;
import com.welvavex.mobile.network.restapi.GetMessageList;
import com.welvavex.mobile.network.restapi.MarkAsRead;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;

import java.util.Vector;

public class MessageManager
{
    public static final String MESSAGE_DB = "MESSAGE_DB4";
    public static final String MESSAGE_DB_TABLE = "MESSAGE_DB4_TABLE";
    public static final int MESSAGE_DB_VERSION = 5;

    public static final String ID = "_id";
    public static final String BASE_ID = "base_id";
    public static final String FROM = "from_name";
    public static final String DATE = "timestamp";
    public static final String READ = "read";
    public static final String SUBJECT = "subject";
    public static final String TEXT = "text";
    public static final String USER_ID = "user_id";

    /**
     * Null until instantiate is first called; getInstance returns it as it is.
     */
    private static MessageManager instance;
    /**
     * Stays null after the no-argument constructor and is set back to null by close().
     */
    private SQLiteDatabase db;
    private String appName;

    private SQLiteStatement insertMessageHeader;
    private SQLiteStatement updateMessage;
    private SQLiteStatement markMessage;
    private SQLiteStatement deleteMessage;
    private SQLiteStatement mostRecentDate;


    public static MessageManager getInstance()
    {
        return instance;
    }

    /**
     * The first call wins; later calls keep the existing instance and only report a developer
     * issue.
     */
    public static void instantiate(MessageManager manager)
    {
        if (instance == null)
        {
            instance = manager;
        }
        else
        {
            WelvavexBaseApplication.notifyDeveloperIssue("PM", "Cannot instantiate MessageManager more than once. An instance already exists!", false);
        }
    }

    /**
     * Passed to GetMessageList, and stored as the sender of a full non-system message that arrives
     * with no sender.
     */
    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public Cursor getMessageCursor()
    {
        // This column order fixes the indexes 0 to 5 that the list views read; rows are filtered
        // to the current user and sorted newest first by DATE.
        return db.rawQuery("SELECT " + ID + "," + SUBJECT + "," + FROM + "," + DATE + "," + READ + "," + TEXT + " FROM " + MESSAGE_DB_TABLE + " WHERE " + USER_ID+" = ?" + " ORDER BY " + DATE+" DESC", new String[]{""+ ConfigurationManager.userId.get()});
    }

    public PrivateMessage getMessage(int id)
    {
        // Looks up by id only, not by user; when no row matches, the PrivateMessage is returned as
        // newly constructed, with no fields set here.
        Cursor cursor = db.rawQuery("SELECT " + ID + "," + SUBJECT + "," + FROM + "," + DATE + "," + READ + "," + TEXT + " FROM " + MESSAGE_DB_TABLE + " WHERE " + ID + " = ?", new String[]{Integer.toString(id)});
        PrivateMessage message = new PrivateMessage();
        if (cursor.moveToFirst())
        {
            message.setMessageID(cursor.getInt(0));
            message.setSubject(cursor.getString(1));
            message.setFromName(cursor.getString(2));
            message.setDate(cursor.getInt(3));
            message.setReadStatus(cursor.getInt(4) == 1);
            message.setMessageText(cursor.getString(5));
        }
        cursor.close();
        return message;
    }

    public int getUnreadMessageCount()
    {
        // Counts this user's rows whose read flag is 0, using the cursor's row count.
        Cursor cursor = db.rawQuery("SELECT " + ID + " FROM " + MESSAGE_DB_TABLE + " WHERE " + USER_ID + " = ?" + " AND " + READ + "=0 ", new String[]{""+ConfigurationManager.userId.get()});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * With updateServer false, the row is marked locally and handler is signalled right away;
     * otherwise the local row changes only after server success, so a failure leaves it unread.
     * handler may be null.
     */
    public void markMessageRead(final int id, boolean updateServer, final Handler handler)
    {
        RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
        {

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod arg0, Exception arg1)
            {
                Message message = new Message();
                message.obj = arg1;

                if (handler != null)
                {
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod arg0)
            {
                markMessageRead(id);

                if (handler != null)
                {
                    handler.sendEmptyMessage(0);
                }
            }

        };

        if (!updateServer)
        {
            markMessageRead(id);
            if (handler != null)
            {
                handler.sendEmptyMessage(0);
            }
            return;
        }

        MarkAsRead markAsRead = new MarkAsRead(listener, id);
        markAsRead.execute(true);
    }

    /**
     * The local row is removed only after the server delete succeeds; both callbacks use handler
     * without a null check, so callers must pass one.
     */
    public void deleteMessage(final int id, final Handler handler)
    {
        RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
        {

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod arg0, Exception arg1)
            {
                Message message = new Message();
                message.obj = arg1;

                handler.sendMessage(message);
            }

            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod arg0)
            {
                deleteMessage(id);

                handler.sendEmptyMessage(0);
            }

        };

        DeleteMessage deleteMessage = new DeleteMessage(listener, id);
        deleteMessage.execute(true);
    }

    public void getMessage(int messageId, final Handler handler)
    {
        RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
        {

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod arg0, Exception arg1)
            {
                Message message = new Message();
                message.obj = arg1;

                handler.sendMessage(message);
            }

            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod arg0)
            {
                // storeFullMessage is an UPDATE, so it fills in the text only when a header row
                // with this id already exists for the current user; the message is sent as msg.obj
                // either way.
                storeFullMessage(((GetMessage) arg0).getPrivateMessage());

                Message message = new Message();
                message.obj = ((GetMessage) arg0).getPrivateMessage();

                handler.sendMessage(message);
            }

        };

        GetMessage getMessage = new GetMessage(listener, messageId, false, false);
        getMessage.execute(true);
    }

    private int getMostRecentDate()
    {
        if (mostRecentDate == null)
        {
            // MAX of this user's dates; compiled once and rebound with the current user id on
            // every call.
            mostRecentDate = db.compileStatement("SELECT MAX( " + DATE + " ) FROM " + MESSAGE_DB_TABLE + " WHERE "+USER_ID+" = ?");
        }
        mostRecentDate.bindLong(1, ConfigurationManager.userId.get());
        return (int) mostRecentDate.simpleQueryForLong();
    }

    public void fetchMessagesFromServer(final Handler handler)
    {
        // Only ask for messages newer than the latest stored one (timestamps in seconds)
        int startTime = getMostRecentDate() + 1;

        // The +1 above starts one second after the newest stored message, so it is not fetched
        // again; 1000L makes the product a long, because an int overflows past 2147483 seconds
        // (5001 s becomes 5001000 ms).
        DateTime dateTime = new DateTime(startTime * 1000L);

        RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
        {
            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod arg0, Exception arg1)
            {
                if (handler != null)
                {

                    Message message = new Message();
                    message.obj = arg1;

                    handler.sendMessage(message);
                }
            }

            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod arg0)
            {
                @SuppressWarnings("unchecked")
                Vector<PrivateMessage> messages = ((GetMessageList) arg0).getMessageList();

                if (messages != null)
                {
                    storeNewMessages(messages);

                    if (handler != null)
                    {
                        // what is 1 when new messages arrived and 0 otherwise; the list handlers
                        // shown ignore it.
                        handler.sendEmptyMessage(messages.size() == 0 ? 0 : 1);
                    }

                    // Sent whenever the list is non-null, even when it is empty.
                    Utils.sendLocalBroadcast("com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES");
                }
                else
                {
                    if (handler != null)
                    {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        };

        GetMessageList getMessageList = new GetMessageList(listener, false, dateTime, false, appName);
        getMessageList.execute(true);
    }

    private void storeNewMessages(Vector<PrivateMessage> messages)
    {
        for (PrivateMessage pm : messages)
        {
            saveMessageHeader(pm);
        }
    }

    private void saveMessageHeader(PrivateMessage pm)
    {
        if (insertMessageHeader == null)
        {
            // OR IGNORE skips a row that violates a table constraint without throwing, leaving the
            // existing row as it was; the text column is not set here and is filled in by
            // storeFullMessage.
            insertMessageHeader = db.compileStatement("INSERT OR IGNORE INTO " + MESSAGE_DB_TABLE + " ( " + ID + "," + BASE_ID + "," + FROM + "," + DATE + "," + READ + "," + SUBJECT + "," + USER_ID +") VALUES (?, ?, ?, ?, ?, ?, ? );");
        }
        insertMessageHeader.bindLong(1, pm.getMessageID());
        insertMessageHeader.bindLong(2, pm.getBaseMessageID());
        // System messages store a null sender, which the list screens show as their fallback
        // label.
        if (pm.isASystemMessage())
        {
            insertMessageHeader.bindNull(3);
        }
        else
        {
            insertMessageHeader.bindString(3, pm.getFromName());
        }
        insertMessageHeader.bindLong(4, pm.getDate());
        insertMessageHeader.bindLong(5, pm.isRead() ? 1 : 0);
        insertMessageHeader.bindString(6, pm.getSubject());
        insertMessageHeader.bindLong(7, ConfigurationManager.userId.get());
        insertMessageHeader.execute();
        // Clearing the bindings keeps this message's values from carrying over into the next use
        // of the shared statement.
        insertMessageHeader.clearBindings();
    }

    private void storeFullMessage(PrivateMessage pm)
    {
        if (updateMessage == null)
        {
            updateMessage = db.compileStatement("UPDATE " + MESSAGE_DB_TABLE + " SET " + BASE_ID + " = ? ," + FROM + " = ? ," + DATE + " = ? ," + READ + " = ? ," + SUBJECT + " = ? ," + TEXT
                    + " = ? WHERE " + ID + " = ? AND "+USER_ID+" = ? ;");
        }
        updateMessage.bindLong(1, pm.getBaseMessageID());
        if (pm.isASystemMessage())
        {
            updateMessage.bindNull(2);
        }
        else
        {
            String from = pm.getFromName();
            // A non-system message without a sender is stored under appName instead of null.
            if (from == null)
            {
                from = appName;
            }
            updateMessage.bindString(2, from);
        }
        updateMessage.bindLong(3, pm.getDate());
        updateMessage.bindLong(4, pm.isRead() ? 1 : 0);
        updateMessage.bindString(5, pm.getSubject());
        updateMessage.bindString(6, pm.getMessageText());
        updateMessage.bindLong(7, pm.getMessageID());
        updateMessage.bindLong(8, ConfigurationManager.userId.get());
        
        updateMessage.execute();
        updateMessage.clearBindings();
    }

    private void markMessageRead(int id)
    {
        if (markMessage == null)
        {
            // Matches the id alone, whichever user the row belongs to.
            markMessage = db.compileStatement("UPDATE " + MESSAGE_DB_TABLE + " SET " + READ + " = 1 WHERE " + ID + " = ? ;");
        }
        markMessage.bindLong(1, id);
        markMessage.execute();
        markMessage.clearBindings();
    }

    private void deleteMessage(int id)
    {
        if (deleteMessage == null)
        {
            deleteMessage = db.compileStatement("DELETE FROM " + MESSAGE_DB_TABLE + " WHERE " + ID + " = ? ;");
        }
        deleteMessage.bindLong(1, id);
        deleteMessage.execute();
        deleteMessage.clearBindings();
    }

    public void deleteAllMessages()
    {
        // Deletes the rows of every user; this statement is compiled per call and closed, not
        // cached.
        SQLiteStatement statement = db.compileStatement("DELETE FROM " + MESSAGE_DB_TABLE + " ;");
        statement.execute();
        statement.close();
    }

    /**
     * Leaves db null, so the query methods need an instance built with the Context constructor.
     */
    public MessageManager()
    {
    }

    public MessageManager(Context context)
    {
        openDataBase(context);
    }

    private final void openDataBase(Context context)
    {
        MessageSQLiteOpenHelper dbOpenHelper = new MessageSQLiteOpenHelper(context, MESSAGE_DB, null, MESSAGE_DB_VERSION);
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Sets db to null so that a second close does nothing.
     */
    public final void close()
    {
        if (db != null)
        {
            db.close();
            db = null;
        }
    }

}
