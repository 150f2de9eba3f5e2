/*
 * Fragment form of the message list: it fills a ListView from MessageManager's cursor, starts a
 * fetch of newer messages, and lets each row open its message or delete it through a popup. Unlike
 * the activity, it builds the adapter once and keeps one cursor for its lifetime, refreshing that
 * cursor in place with requery after server replies and in onResume, and releasing its data with
 * deactivate in onPause. Views are looked up through the host activity in onActivityCreated, so
 * they must be in the activity's hierarchy by then. Errors from server calls only hide the
 * progress bar; nothing is shown to the user.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;

import java.text.DateFormat;
import java.util.Date;

public class MessageListFragment extends WelvavexFragment
{

    public interface OnMessageSelectedListener
    {
        public void onMessageSelected();
    }

    /**
     * Set once in setupListView and reused; its columns are id, subject, from, date, read and
     * text, in that order, and are read by index below.
     */
    private Cursor messageCursor;
    private MessageManager messageManager;
    private ListView messageListView;
    private RelativeLayout noMessagesView;
    /**
     * Label shown when a sender value is null; it comes from a different string resource than the
     * activity's label.
     */
    private String messageFromString;
    private LinearLayout progressBar;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.message_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        messageFromString = getString(R.string.message_from);
        messageManager = MessageManager.getInstance();
        // Found through getActivity() rather than the fragment's own view; this works because the
        // inflated layout is attached to the activity by the time this callback runs.
        noMessagesView = (RelativeLayout) getActivity().findViewById(R.id.no_messages);
        noMessagesView.setVisibility(View.GONE);
        messageListView = (ListView) getActivity().findViewById(R.id.message_list);
        progressBar = (LinearLayout) getActivity().findViewById(R.id.progress_bar);

        // Main-thread handler shared by the fetch, mark-read and delete calls; msg.what is
        // ignored.
        handler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                progressBar.setVisibility(View.GONE);
                if (msg.obj != null && msg.obj instanceof Exception)
                {
                    // Errors are not reported in this view
                    if (msg.obj instanceof WelvavexException == true)
                    {
                    }
                    else
                    {
                    }
                }
                else
                {
                    // Re-runs the cursor's query so new, read or deleted rows appear without a new
                    // adapter, then matches the empty view to the new count.
                    messageCursor.requery();
                    noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        };

        setupListView();
        // Started after setupListView so stored rows show while the request is pending.
        messageManager.fetchMessagesFromServer(handler);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (messageCursor != null)
        {
            // Releases the cursor's data while paused; the requery in onResume reloads it.
            messageCursor.deactivate();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (messageCursor != null)
        {
            // Picks up changes made while paused, such as a message marked read after
            // MessageViewActivity was opened.
            messageCursor.requery();
            noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void setupListView()
    {
        // Called once, from onActivityCreated; later refreshes requery this same cursor instead of
        // calling here again.
        messageCursor = messageManager.getMessageCursor();
        noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE : View.GONE);


        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_message, messageCursor, new String[] { MessageManager.SUBJECT, MessageManager.FROM },
                new int[] { R.id.SubjectView, R.id.FromView })
        {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                
                if (view == null)
                {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.list_item_message, null);
                }

                messageCursor.moveToPosition(position);

                TextView textView = (TextView) view.findViewById(R.id.SubjectView);

                // Column 4 is the read flag: 0 makes the subject bold as unread.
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
                TextView textview = (TextView) view.findViewById(R.id.FromView);
                // The sender style tests for read == 1, so any value other than 1 gets the bold
                // style here, while the subject above is bold only for 0.
                textview.setTextAppearance(getActivity(), messageCursor.getInt(4) == 1 ? R.style.NormalText : R.style.BoldText);

                // Timestamps are stored in seconds
                long epochTime = messageCursor.getLong(3);
                // Stored seconds times 1000 gives Date its milliseconds; epochTime is a long, so
                // there is no int overflow.
                Date date = new Date(epochTime * 1000);
                String formattedDate = DateFormat.getDateInstance().format(date.getTime());
                TextView dateTextView = (TextView) view.findViewById(R.id.DateView);

                dateTextView.setText(formattedDate);

                ImageView img = (ImageView) view.findViewById(R.id.unread_indicator);

                int readIndicator;

                // Same test as the sender style: only 1 shows the read icon, and every other value
                // shows the unread one.
                if (messageCursor.getInt(4) == 1)
                {
                    readIndicator = R.drawable.icon_read;
                }
                else
                {
                    readIndicator = R.drawable.icon_unread;
                }

                img.setImageResource(readIndicator);

                // Captured per row so the quick action deletes the message this row showed when it
                // was bound.
                final int messageId = (int) messageCursor.getLong(0);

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
                        // Passes the position; launchMessageView re-reads that row, so it relies
                        // on the cursor still holding the same rows.
                        launchMessageView(position);
                    };
                });

                return view;
            }

        };
        messageListView.setAdapter(adapter);

    }

    private void launchMessageView(int position)
    {
        messageCursor.moveToPosition(position);

        int messageId = messageCursor.getInt(0);

        Intent messageView = new Intent(getActivity(), MessageViewActivity.class);
        messageView.putExtra(MessageManager.ID, messageId);
        messageView.putExtra(MessageManager.SUBJECT, messageCursor.getString(1));
        // Unlike the activity, the sender goes through getFromString, so the message screen gets
        // the fallback label instead of null.
        messageView.putExtra(MessageManager.FROM, getFromString(messageCursor.getString(2)));
        messageView.putExtra(MessageManager.TEXT, messageCursor.getString(5));
        startActivity(messageView);

        // On a successful reply, handler requeries the cursor, so the row is redrawn with the read
        // style and icon.
        messageManager.markMessageRead(messageId, true, handler);
    }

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
     * Adds one icon-only delete item (null label) with fixed English dialog texts; confirming
     * sends the server delete, whose reply makes handler requery the list. Both buttons dismiss
     * the popup.
     */
    private void addActionItems(final PopupActionBar actionBar, final int messageId)
    {
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_delete, null, new ActionBarItem.ItemAction()
        {
            @Override
            public void action(PopupActionBar actionBar)
            {
                new AlertDialog.Builder(getActivity()).setMessage("     Confirm Deletion    ")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                messageManager.deleteMessage(messageId, handler);
                                actionBar.dismiss();
                            }
                        }).setNegativeButton("Don't Delete", new DialogInterface.OnClickListener()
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

    private void showActionBar(View view, final int messageId)
    {
        // A new popup is built on every tap, anchored at the tapped button.
        PopupActionBar actionBar = new PopupActionBar(view);
        addActionItems(actionBar, messageId);
        actionBar.show(view);
    }

}
