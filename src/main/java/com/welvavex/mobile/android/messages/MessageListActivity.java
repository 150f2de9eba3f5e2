/*
 * Shows the signed-in user's stored messages in a list and keeps that list in step with the
 * server. onCreate wires the views and a main-thread Handler, fills the list from the local table,
 * then asks MessageManager to fetch newer messages. Every server call made here (fetch, mark read,
 * delete) reports back through that one Handler, which hides the progress bar and then either
 * shows an error toast or rebuilds the list. The list holds one Cursor at a time in messageCursor:
 * setupListView closes the old one before querying a new one, and onPause and onDestroy close it,
 * so onResume must rebuild the list before the screen is shown again.
 */
package com.welvavex.mobile.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;

import java.text.DateFormat;
import java.util.Date;

public class MessageListActivity extends WelvavexBaseActivity
{

    /**
     * Current cursor over the columns id, subject, from, date, read and text, in that order;
     * getView and launchMessageView read it by these column indexes.
     */
    private Cursor messageCursor;
    MessageManager messageManager;
    private ListView messageListView;
    private RelativeLayout noMessagesView;
    /**
     * Label shown in place of a sender whose stored value is null.
     */
    private String messageFromString;
    private LinearLayout progressBar;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        messageFromString = getString(R.string.from);
        messageManager = MessageManager.getInstance();
        noMessagesView = (RelativeLayout)findViewById(R.id.no_messages);
        noMessagesView.setVisibility(View.GONE);
        messageListView = (ListView)findViewById(R.id.message_list);
        progressBar = (LinearLayout)findViewById(R.id.progress_bar);

        // Created on the main thread with no Looper argument, so handleMessage runs there and may
        // touch views; msg.what is ignored, and only msg.obj decides between error and refresh.
        handler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                progressBar.setVisibility(View.GONE);
                // A WelvavexException's own message is shown to the user; any other exception gets
                // the generic error text.
                if (msg.obj != null && msg.obj instanceof Exception)
                {
                    if (msg.obj instanceof WelvavexException == true)
                    {
                        showToast(((Exception) msg.obj).getMessage());
                    }
                    else
                    {
                        showToast(R.string.errorUnexpected);
                    }
                }
                else
                {
                    // Any reply that is not an Exception, including a fetch that returned no
                    // messages, re-queries and rebuilds the adapter.
                    setupListView();
                }
            }

        };

        // Shows what is already stored before the fetch starts, so the list is filled while the
        // server call is pending.
        setupListView();
        messageManager.fetchMessagesFromServer(handler);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Needed because onPause closed the cursor; on first start onCreate and onResume both run,
        // so the list is built twice.
        setupListView();
    }

    @Override
    public void onPause()
    {
        if (messageCursor != null)
        {
            messageCursor.close();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        if (messageCursor != null)
        {
            messageCursor.close();
        }
        super.onDestroy();
    }

    private void setupListView()
    {
        // Closing before replacing keeps one open cursor at a time; the old adapter is replaced by
        // the setAdapter call below.
        if (messageCursor != null)
        {
            messageCursor.close();
        }

        messageCursor = messageManager.getMessageCursor();
        if (messageCursor.getCount() == 0)
        {
            noMessagesView.setVisibility(View.VISIBLE);
        }
        else
        {
            noMessagesView.setVisibility(View.GONE);
        }

        // The column-to-view mapping is given to the adapter, but the getView override below fills
        // every field itself by column index.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_message, messageCursor, new String[] { MessageManager.SUBJECT, MessageManager.FROM },
                new int[] { R.id.SubjectView , R.id.FromView })
        {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                
                if (view == null)
                {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.list_item_message, null);
                }

                // Moves the shared cursor, so any later read of messageCursor sees this row until
                // the next move.
                messageCursor.moveToPosition(position);

                TextView textView = (TextView) view.findViewById(R.id.SubjectView);

                // Column 4 is the read flag: 0 draws the subject bold as unread, and any other
                // value draws it normal.
                if (messageCursor.getInt(4) == 0)
                {
                    textView.setTypeface(null, Typeface.BOLD);
                }
                else
                {
                    textView.setTypeface(null, Typeface.NORMAL);
                }
                
                textView.setText(messageCursor.getString(1));

                TextView fromTextView = (TextView) view.findViewById(R.id.FromView);
                String fromName = getFromString(messageCursor.getString(2));
                fromTextView.setText(fromName);

                // Timestamps are stored in seconds
                long epochTime = messageCursor.getLong(3);
                // Date wants milliseconds; epochTime is already a long, so 5000 seconds becomes
                // 5000000 ms with no int overflow.
                Date date = new Date(epochTime * 1000);
                String formattedDate = DateFormat.getDateInstance().format(date.getTime());
                TextView dateTextView = (TextView) view.findViewById(R.id.DateView);

                dateTextView.setText(formattedDate);

                // Captured per row so the quick action acts on the message this row showed when it
                // was bound, even after the cursor moves on.
                final int messageId = (int)messageCursor.getLong(0);
                
                ImageButton quickAction = (ImageButton) view.findViewById(R.id.QuickActionButton);

                quickAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        showActionBar(arg0, messageId);
                    }
                });

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // Passes the position, not the id; launchMessageView re-reads that row, so
                        // it relies on the cursor still holding the same rows.
                        launchMessageView(position);
                    };
                });

                return view;
            }

        };
        messageListView.setAdapter(adapter);
    }

    /**
     * Reads the row at position and passes id, subject, raw sender (possibly null) and text to
     * MessageViewActivity as extras keyed by MessageManager's column names.
     */
    private void launchMessageView(int position)
    {
        messageCursor.moveToPosition(position);

        int messageId = messageCursor.getInt(0);

        Intent messageView = new Intent(this, MessageViewActivity.class);
        messageView.putExtra(MessageManager.ID, messageId);
        messageView.putExtra(MessageManager.SUBJECT, messageCursor.getString(1));
        messageView.putExtra(MessageManager.FROM, messageCursor.getString(2));
        messageView.putExtra(MessageManager.TEXT, messageCursor.getString(5));
        startActivity(messageView);

        // Runs after startActivity returns; the server call works in the background, and its reply
        // reaches handler, which rebuilds the list so the row is drawn as read.
        messageManager.markMessageRead(messageId, true, handler);
    }

    /**
     * Returns the stored sender name, or messageFromString when that value is null, as
     * MessageManager stores for system messages.
     */
    private String getFromString(String string)
    {
        if (string == null)
        {
            return messageFromString;
        }
        else
        {
            return string;
        }
    }
    
    /**
     * Adds one delete item; confirming calls the server delete, whose success or failure reaches
     * handler and so rebuilds the list or shows a toast. Either dialog button dismisses the popup.
     */
    private void addActionItems(final PopupActionBar actionBar, final int messageId)
    {
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_delete, getString(R.string.action_delete), new ActionBarItem.ItemAction()
        {
            @Override
            public void action(PopupActionBar actionBar)
            {
                new AlertDialog.Builder(MessageListActivity.this).setMessage("     " + getString(R.string.message_confirm_delete) + "    ")
                        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                messageManager.deleteMessage(messageId, handler);
                                actionBar.dismiss();
                            }
                        }).setNegativeButton(R.string.dont_delete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                actionBar.dismiss();
                            }
                        }).show();
            }

        }));
    }

    /**
     * Builds a fresh popup on each tap, anchored at the tapped button.
     */
    private void showActionBar(View view, final int messageId)
    {
        PopupActionBar actionBar = new PopupActionBar(view);
        addActionItems(actionBar, messageId);
        actionBar.show(view);
    }

}
