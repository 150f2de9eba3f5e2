/*
 * Shows one private message described by the launching intent's extras. If the extras already hold
 * the text, subject, sender and text are shown as given. Otherwise the message is fetched by id
 * through the shared MessageManager. A Handler then receives either the message, which is
 * displayed and marked read, or an Exception, which closes the screen. Without an _id extra the
 * activity finishes at once.
 */
package com.welvavex.mobile.android.messages;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.network.restapi.PrivateMessage;

public class MessageViewActivity extends UtilBarBaseActivity{
	private int messageId;
	private MessageManager messageManager;
	private WebView messageView;

	@Override
	protected int utilViewLayout() {
		return R.layout.message_detail;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		//turn off title bar,
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// calling super initializes utility bar.
        super.onCreate(savedInstanceState);
        
        // Custom title bar handles these buttons.  turn it off.
        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        
        // The WebView's background is made transparent so the layout behind it shows through the
        // message body.
        messageView = (WebView) findViewById(R.id.MessageView);
        messageView.setBackgroundColor(Color.TRANSPARENT);

        Bundle extras = getIntent().getExtras();
        
        if(extras != null && extras.containsKey("_id")){
        	messageManager = MessageManager.getInstance();
        	messageId = extras.getInt("_id");
        	String messageBody = extras.getString("text");
        	// A fetch happens only for an id other than -1 whose text is missing or empty. For
        	// example, id 7 with an empty text is fetched, while id -1 with no text falls to the
        	// else branch and loads a null body.
        	if(messageId != -1 && (messageBody == null || messageBody.length() == 0)){
        		Handler h = new Handler(){
        			@Override
        			public void handleMessage(Message msg) {
        				// msg.obj carries the result. Any other object, or null, is ignored, and
        				// the progress bar then stays visible.
        				if(msg.obj != null && msg.obj instanceof Exception){
        					showToast(R.string.error_message_not_available);
        					MessageViewActivity.this.finish();
        					return;
        				}else if(msg.obj != null && msg.obj instanceof PrivateMessage){
        					PrivateMessage M = (PrivateMessage) msg.obj;
        					updateMessageView(M.getSubject(), M.getFromName(), M.getMessageText());
        					// The id from the extras is used, not the fetched message's own id,
        					// and no callback handler is passed.
        					messageManager.markMessageRead(messageId, true, null);
        					
        				}
        			}
        		};
        		// Because h was created on the thread running onCreate, results sent to it are
        		// handled on that thread's looper, where the views can be touched.
        		messageManager.getMessage(messageId, h);
        	}else{
        		// we already have the subject, from name, and message text
        		updateMessageView(extras.getString("subject"), extras.getString("from_name"), messageBody);
        	}
        }else{
        	// can't do anything.
        	finish();
        }
    }
	
	/**
	 * The subject is set only when given. A missing sender falls back to the message_from string.
	 * The progress bar is then hidden and the text is loaded into the WebView.
	 */
	private void updateMessageView(String subject, String from, String messageText){
		// set the subject, if applicable.
        if(subject != null){
        	((TextView)findViewById(R.id.SubjectView)).setText(subject);
        }
        // set the sender, if applicable.
		if (from != null) {
			((TextView) findViewById(R.id.FromView)).setText(from);
		}else{
			((TextView) findViewById(R.id.FromView)).setText(R.string.message_from);
		}
		
		//finally display the message.
		((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
        // With a null MIME type the WebView treats the data as HTML, so markup in the message text
        // is rendered.
        messageView.loadDataWithBaseURL(null, messageText, null, "utf-8", null);
	}

	@Override
	protected String getViewTitle() {
		return "Message";
	}

	/**
	 * The left button is hidden in onCreate, so this is only reached if something else makes it
	 * visible.
	 */
	@Override
	public void leftClicked(View view) {
		// we do nothing here.
	}

}
