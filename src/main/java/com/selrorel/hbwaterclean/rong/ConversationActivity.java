/*
 * Shows a chat screen whose title comes from the "title" query parameter of the launching intent's
 * data URI, with a back view that closes it. It also registers a RongIM conversation behavior
 * listener. In that listener, a long press on a user portrait opens a private conversation with
 * that user. The other four events return false, so this listener leaves them unhandled.
 */
package com.selrorel.hbwaterclean.rong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.selrorel.hbwaterclean.R;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class ConversationActivity extends FragmentActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		Intent intent = getIntent();
		// getData() must be non-null here. If the parameter is absent, title is null, and the
		// print below shows "null".
		String title = intent.getData().getQueryParameter("title");
		System.out.println(title+"");
		setContentView(R.layout.conversation);
		SystemBarUtils.initSystemBar(this, R.color.title_bg);
		TextView back = (TextView) findViewById(R.id.back);
		TextView tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(title);
		back.setOnClickListener(this);
		// This is a static setter, so each onCreate replaces whatever listener was registered
		// before, including one set by another screen.
		RongIM.setConversationBehaviorListener(new RongIM.ConversationBehaviorListener() {
			
			@Override
			public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType,
					UserInfo userinfo) {
				System.out.println(userinfo.getUserId()+userinfo.describeContents()+userinfo.getName());
				// The conversationType argument is ignored. The chat always opens as PRIVATE,
				// keyed by the pressed user's id, with a fixed title string.
				RongIM.getInstance().startConversation(ConversationActivity.this, Conversation.ConversationType.PRIVATE, userinfo.getUserId(), "陌生人");
				// Returning true reports the long press as handled by this listener.
				return true;
			}
			
			@Override
			public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
				
				return false;
			}
			
			@Override
			public boolean onMessageLongClick(Context context, View view, Message message) {
				
				return false;
			}
			
			@Override
			public boolean onMessageLinkClick(Context context, String link) {
				
				return false;
			}
			
			@Override
			public boolean onMessageClick(Context context, View view, Message message) {
				
				return false;
			}
		});

	}
	@Override    
	public void onClick(View v) {    
		  
		switch (v.getId()) {    
	
		// Only the back view is matched; clicks on any other id do nothing.
		case R.id.back:    
			finish();    
			break;   
		}    
	}    
}
