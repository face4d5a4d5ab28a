/*
 * Shows another user's profile and offers one contact action chosen by a friendship status read
 * from the fragment arguments. onCreateView binds the views, reads the user id and status, and
 * starts ParseUserDetailAsyncTask, whose callbacks fill the fields, flip userSwitcher from
 * progress to content and set up the buttons. Button clicks post Runnables to the handler that
 * call RestJSONClient with the own user id stored in prefs. Each Runnable then posts a result
 * Runnable that finishes the activity when the result is 0 and shows an error dialog otherwise.
 * The click actions read userDetail, so they depend on the load having set it first.
 */
package com.galbeza.apps.sicur.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.tasks.ParseUserDetailAsyncTask;
import com.galbeza.apps.sicur.ui.phone.ChatActivity;
import com.galbeza.apps.sicur.utils.ActivityHelper;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.UIUtils;

public class UserDetailFragment extends Fragment implements
	ParseUserDetailAsyncTask.UserDetailResponder {
     
    ImageView userImage;
    TextView realname;
    TextView age;
    TextView company;
    TextView charge;
    Button userButton;
    Button acceptInvitation;
    Button declineInvitation;
    /**
     * Holds the signed-in user's id under "userId"; it is read as a string with default "0" and
     * parsed with Integer.valueOf for the REST calls.
     */
    protected SharedPreferences prefs;
    private String userId;
    private String eventId;
    /**
     * Drives both the button setup and the click action: 0 offers adding a contact, 1 opens chat,
     * 2 shows a pending, unclickable button, and 3 switches optionSwitcher instead. It is always
     * set in onCreateView by getIntExtra with default 0, so switching on it never unboxes null.
     */
    private Integer status;
    
    /**
     * Flipped forward by userDetailUpdated to reveal the loaded content; the accept and reject
     * tasks flip it back to progress, and a failed update flips it forward again.
     */
    ViewSwitcher userSwitcher;
    
    ViewSwitcher optionSwitcher;
    
    ProgressBar progressBar;
    
    Handler handler = new Handler();
    
    User userDetail;
    /**
     * Created and shown by mRequestFriendTask and dismissed by the Runnable that friendAddedTask
     * returns.
     */
    private ProgressDialog mSpinner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
	prefs = getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 
	// The layout is inflated without a parent, so match-parent layout params are set explicitly on
	// the next line.
	ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_user_detail, null);
	root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));    
	
	// Switchers and the progress bar
        userSwitcher = (ViewSwitcher) root.findViewById(R.id.userDetailSwitcher);
        optionSwitcher = (ViewSwitcher) root.findViewById(R.id.userContactOptionsSwitcher);
        progressBar = (ProgressBar) root.findViewById(R.id.userDetailProgressbar);
        
        realname = (TextView) root.findViewById(R.id.user_detail_name);
        age = (TextView) root.findViewById(R.id.user_detail_age);
        company = (TextView) root.findViewById(R.id.user_detail_empresa);
        charge = (TextView) root.findViewById(R.id.user_detail_puesto);
        userImage = (ImageView) root.findViewById(R.id.user_detail_image);
        userButton = (Button) root.findViewById(R.id.user_detail_button);
        
        userButton.setOnClickListener(new View.OnClickListener(){

	    @Override
	    public void onClick(View view) {
		// Statuses 2 and 3 fall to default and do nothing here; 2 also makes the button
		// unclickable.
		switch (status) {
		case 0:
		    handler.post(mRequestFriendTask);
		    break;
		case 1:
		    Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
		    // The own id falls back to "0" when prefs has no "userId", and the chat user name
		    // comes from the loaded userDetail.
		    chatIntent.putExtra(UIUtils.CHAT_USERID, prefs.getString("userId", "0"));
		    chatIntent.putExtra(UIUtils.CHAT_FRIENDID, userId);
		    chatIntent.putExtra(UIUtils.CHAT_USERNAME, userDetail.getUsername());
		    startActivity(chatIntent);
		    break;
		default:
		    break;
		}
	    }
       
        });
        
        acceptInvitation = (Button) root.findViewById(R.id.user_detail_accept_invitation);
        acceptInvitation.setOnClickListener(new View.OnClickListener(){

	    @Override
	    public void onClick(View v) {
		handler.post(mAcceptFriendTask);
	    }


	
        });
        
        declineInvitation = (Button) root.findViewById(R.id.user_detail_decline_invitation);
        declineInvitation.setOnClickListener(new View.OnClickListener(){

	    @Override
	    public void onClick(View v) {
		handler.post(mRejectFriendTask);
	    }
        	
        });
        
        // Extras passed in the fragment arguments
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        // When there is no event id, the status and user id come from the contact extras, and a
        // contact status of 2 becomes 3. For example, CONTACT_STATUS 2 gives status 3, so
        // userDetailUpdated switches optionSwitcher rather than showing the pending button. With
        // an event id, USER_FRIEND_STATUS is used unchanged.
        eventId = intent.getStringExtra(UIUtils.USER_EVENTID);
        if (eventId == null) {
			status = intent.getIntExtra(UIUtils.CONTACT_STATUS, 0);
			if (status == 2) {
			    status = 3;
			}
			userId = intent.getStringExtra(UIUtils.CONTACT_USERID);
        } else {
        	status = intent.getIntExtra(UIUtils.USER_FRIEND_STATUS, 0);
        	userId = intent.getStringExtra(UIUtils.KEY_USERID);
        }
    	// The task reports back through userDetailUpdating and userDetailUpdated.
    	new ParseUserDetailAsyncTask(this).execute(userId);

       
        return root;
    }
    
    /**
     * Shows the spinner, then calls addFriend with the own id, the loaded user's id and eventId,
     * which is null when the fragment was opened without an event. Any exception, including a
     * non-numeric stored id, leaves result at -1. The finally block always posts friendAddedTask,
     * so the spinner is dismissed and the outcome reported either way.
     */
    final Runnable mRequestFriendTask = new Runnable() {

		@Override
		public void run() {
		    int result = -1;
		    try{
				mSpinner = UIUtils.showProgressDialog(getActivity(), getString(R.string.user_add_friend));
				mSpinner.show();
				result = RestJSONClient.addFriend(Integer.valueOf(prefs.getString("userId", "0")),
				    userDetail.getId(), eventId);
				
		    }catch(Exception exception) {
		    	exception.printStackTrace();
		    } finally {
		    	handler.post(friendAddedTask(result));
		    }

		}

    };
    
    /**
     * Accepts an invitation by sending status "1" to updateFriend; the result is posted to
     * friendUpdateTask even when the call throws, in which case it stays -1.
     */
    final Runnable mAcceptFriendTask = new Runnable() {

		@Override
		public void run() {
		    int result = -1;
		    try{
		    	// Goes back to the progress view. friendUpdateTask shows the content again on
		    	// failure.
		    	userSwitcher.showPrevious();
		    	result = RestJSONClient.updateFriend(Integer.valueOf(prefs.getString("userId", "0")),
		    			userDetail.getId(), String.valueOf(1));
		    }catch(Exception exception) {
		    	exception.printStackTrace();
		    } finally {
		    	handler.post(friendUpdateTask(result));
		    }
		}
    };

    final Runnable mRejectFriendTask = new Runnable() {

		@Override
		public void run() {
		    int result = -1;
		    try{
		    	// As in mAcceptFriendTask, the view goes back to progress first; here updateFriend
		    	// is sent status "0" to reject.
		    	userSwitcher.showPrevious();
		    	result = RestJSONClient.updateFriend(Integer.valueOf(prefs.getString("userId", "0")),
		    			userDetail.getId(), String.valueOf(0));		    	
		    }catch(Exception exception) {
		    	exception.printStackTrace();
		    } finally {
		    	handler.post(friendUpdateTask(result));
		    }

		}
    };
    
    /**
     * Returns a Runnable that dismisses the spinner in both cases. A result of 0 closes the
     * activity; any other value, such as -1 from an exception, shows the request error dialog.
     */
    final Runnable friendAddedTask(final int result) {
    	return new Runnable() {

			@Override
			public void run() {
			    switch (result) {
			    case 0:
					mSpinner.dismiss();
					getActivity().finish();
				break;
			    default:
					mSpinner.dismiss();
					UIUtils.showErrorDialog(getString(R.string.user_error_request), getActivity());		    
				break;
			    }
			}
    		
    	};
    }
    
    /**
     * A result of 0 closes the activity. Any other value calls showNext to undo the showPrevious
     * done by the accept or reject task, returning to the content, and then shows the error
     * dialog.
     */
    final Runnable friendUpdateTask(final int result) {
    	return new Runnable() {

			@Override
			public void run() {
		    switch (result) {
		    case 0:
				getActivity().finish();
			break;
		    default:
		    	userSwitcher.showNext();
				UIUtils.showErrorDialog(getString(R.string.user_error_request), getActivity());		    
			    break;
		    }
			}
    	};
    }
    
    @Override
    public void userDetailUpdating() {
		// Gives userDetail an empty User while loading, so it is not null before userDetailUpdated
		// replaces it.
		userDetail = new User();
    }

    @Override
    public void userDetailUpdated(User myUser) {
    	// The whole update sits in one try block, so an exception at any step skips every later
    	// step, including the switch from progress to content.
    	try {
            userDetail = myUser;
    		ActivityHelper activityHelper = ((BaseActivity) getActivity()).getActivityHelper();
    		activityHelper.setActionBarTitle(myUser.getUsername());
            realname.setText(myUser.getUsername());
        	// Each optional field is hidden when its visibility flag is off or its value is empty.
        	// For example, with birthday on but an empty birthday string, the age view is hidden.
        	if (!myUser.isBirthdayOn()) {
        		age.setVisibility(View.GONE);
        	} else {
                if(!TextUtils.isEmpty(myUser.getBirthday())) {
                	// Displays the age number followed by a space and the localized age suffix.
                	age.setText(String.valueOf(myUser.getAge()) + " " + getString(R.string.user_age));
                } else {
                    age.setVisibility(View.GONE);
                }
        	}
        	if (!myUser.isCompanyOn()) {
        		company.setVisibility(View.GONE);
        	} else {
                if(!TextUtils.isEmpty(myUser.getCompany())) {
                	company.setText(myUser.getCompany());
                } else {
                    company.setVisibility(View.GONE);
                }
        	}
        	if (!myUser.isChargeOn()) {
        		charge.setVisibility(View.GONE);
        	} else {
                 if(!TextUtils.isEmpty(myUser.getCharge())) {
                 	charge.setText(myUser.getCharge());
                 } else {
                     charge.setVisibility(View.GONE);
                 }
         	}
            
    		// The image loads asynchronously. onFetchUpdating clears the background first, and a
    		// null bitmap leaves it cleared.
    		if(!TextUtils.isEmpty(myUser.getImage())) {
    		    BitmapUtils.fetchImage(getActivity(), myUser.getImage(), null, null, new BitmapUtils.OnFetchCompleteListener() {
    				
    				@Override
    				public void onFetchComplete(Object cookie, Bitmap result) {
    					if (result != null) {
    						Drawable d = new BitmapDrawable(result);
    						userImage.setBackgroundDrawable(d);
    					}	
    				}
    				
    				@Override
    				public void onFetchUpdating() {
    					userImage.setBackgroundDrawable(null);
    				}
    			});
    		}	

    		// Reveals the loaded content. It comes before the status switch, so status 3 shows the
    		// option view together with the profile.
    		userSwitcher.showNext();
    		switch (status) {
		    case 0:
				userButton.setBackgroundResource(R.drawable.btn_profile_options_blue);
				userButton.setText(getString(R.string.user_add_to_contacts));
				userButton.setClickable(true);
			break;
		    case 1:
			    userButton.setBackgroundResource(R.drawable.ic_chat);
			    userButton.setText("");
		    	userButton.setClickable(true);
			break;
		    case 2:
		    	userButton.setBackgroundResource(R.drawable.btn_profile_options_blue);
		    	userButton.setText(getString(R.string.user_pending_invitation));
		    	userButton.setClickable(false);
			break;
		    case 3:
				optionSwitcher.showNext();
			break;
		    default:
			break;
		    }	
    	} catch(Exception exception) {
		    exception.printStackTrace();
		}
    }
}
