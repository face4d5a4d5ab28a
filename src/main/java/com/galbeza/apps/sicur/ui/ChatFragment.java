/*
 * Shows one conversation between the current user and a friend and lets the user send new messages
 * to it. onCreate reads both ids and the title name from the fragment arguments. onCreateView
 * starts a ParseChatDetailAsyncTask, whose result arrives in chatDetailUpdated and becomes the
 * list adapter. Sending runs a SendChatMessageAsyncTask: messageSending blanks the list, and
 * messageSended either reloads the conversation or restores the last adapter. The fragment is the
 * responder for both tasks, and listAdapter, messages and firstRun carry state between these
 * callbacks.
 */
package com.galbeza.apps.sicur.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.ChatMessage;
import com.galbeza.apps.sicur.tasks.ParseChatDetailAsyncTask;
import com.galbeza.apps.sicur.tasks.SendChatMessageAsyncTask;
import com.galbeza.apps.sicur.utils.ActivityHelper;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.ImageThreadLoader;
import com.galbeza.apps.sicur.utils.UIUtils;
import com.quatera.views.PullToRefreshListView;

import java.util.ArrayList;

public class ChatFragment extends ListFragment implements ParseChatDetailAsyncTask.ChatDetailResponder,
    SendChatMessageAsyncTask.SendChatMessageResponder
    {

      private EditText newMessage;
      /**
       * Holds the last non-null load result and backs the current adapter.
       */
      private ArrayList<ChatMessage> messages;
      private ViewSwitcher switcher;
      /**
       * Kept after each non-empty load so that a failed send can restore it; stays null until a
       * load returns at least one message.
       */
      private ChatMessageListAdapter listAdapter;
      String userId;
      String friendId;
      String userName;
      /**
       * Reset to true in onCreateView, so every new view hides its placeholder child exactly once.
       */
      private boolean firstRun = true;


      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setHasOptionsMenu(true);
          // The ids arrive as fragment arguments and are read back as intent extras.
          Intent i = BaseActivity.fragmentArgumentsToIntent(getArguments());
          userId = i.getStringExtra(UIUtils.CHAT_USERID);
          friendId = i.getStringExtra(UIUtils.CHAT_FRIENDID);
          userName = i.getStringExtra(UIUtils.CHAT_USERNAME);
          // The cast requires the hosting activity to be a BaseActivity.
          ActivityHelper actHelper=((BaseActivity) getActivity()).getActivityHelper();
          actHelper.setActionBarTitle(userName);
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(
            R.layout.fragment_list_with_chatbox, null);

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT));
        switcher = (ViewSwitcher) root
            .findViewById(R.id.list_with_chatbox_switcher);
        // Child 1 stays shown until chatDetailUpdated first runs for this view, which switches to
        // child 0 once.
        switcher.setDisplayedChild(1);
        firstRun = true;
        newMessage = (EditText) root.findViewById(R.id.fragment_list_with_chatbox_text);
        root.findViewById(R.id.fragment_list_with_chatbox_send).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // An empty box shows an error dialog and starts no task; any other text is sent as
            // typed.
            String message=newMessage.getText().toString();
            if(!TextUtils.isEmpty(message)){
              sendChatMessage(userId, friendId, message);
            }else{
              UIUtils.showErrorDialog(getString(R.string.chat_message_empty), getActivity());
            }
          }
        });
        // Each new view starts its own load, so recreating the view fetches the conversation
        // again.
        new ParseChatDetailAsyncTask(this).execute(userId, friendId);
        return root;
      }



      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast below requires the layout's list to be a PullToRefreshListView. The adapter is
        // cleared so the list stays empty until the first load returns.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(null);
        ((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
          @Override
          public void onRefresh() {
            refreshList();
          }
        });
      }
      /**
       * Reloads the whole conversation for the same pair of ids; the result again goes to
       * chatDetailUpdated.
       */
      private void refreshList() {
        new ParseChatDetailAsyncTask(this).execute(userId, friendId);
      }

      private void sendChatMessage(String userId, String friendId, String message) {
          new SendChatMessageAsyncTask(this).execute(userId, friendId, message);

      }

      @Override
      public void chatDetailUpdating() {
      }

      @Override
      public void chatDetailUpdated(ArrayList<ChatMessage> _messages) {
        // Exceptions are printed and dropped, so an update that fails partway leaves the switcher
        // on whichever child it showed.
        try {
          // A null result and an empty list both leave the list blank, but either still ends the
          // refresh and reveals the list.
          if (_messages == null) {
            setListAdapter(null);
          } else {
            messages = _messages;
            if (messages.size() > 0) {
              listAdapter = new ChatMessageListAdapter(getActivity(),
                  R.layout.chat_message_list_item, messages);
              setListAdapter(listAdapter);
              // Every non-empty load clears the input and hides the keyboard, including loads
              // started by pull-to-refresh, not only those after a send.
              newMessage.setText("");
              InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(newMessage.getWindowToken(), 0);
            } else {
              setListAdapter(null);
            }
          }
          ((PullToRefreshListView) getListView()).onRefreshComplete();
          if (firstRun) {
            switcher.setDisplayedChild(0);
            firstRun = false;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void messageSending() {
        // The list is blank while sending. A positive result in messageSended reloads it; any
        // other puts the list back and shows an error.
        setListAdapter(null);
      }

      @Override
      public void messageSended(int result_code) {
        // A positive code reloads from the server rather than adding the message locally; that
        // reload is what clears the input box.
        if (result_code > 0) {
          new ParseChatDetailAsyncTask(this).execute(userId, friendId);
        } else {
          setListAdapter(listAdapter);
          UIUtils.showErrorDialog(getString(R.string.user_error_request), getActivity());
        }

      }

      /**
       * Builds each row from a ChatMessage: name, text and date, plus a user image taken from the
       * disk-backed image loader.
       */
      private class ChatMessageListAdapter extends ArrayAdapter<ChatMessage> {
        private final ImageThreadLoader imageLoader;

        public ChatMessageListAdapter(Context context, int textViewResourceId,
            ArrayList<ChatMessage> items) {
          super(context, textViewResourceId, items);
          imageLoader = ImageThreadLoader.getOnDiskInstance(context);
        }

        @Override
        public View getView(final int position, View convertView,
            final ViewGroup parent) {
          ChatMessage _message = getItem(position);
          View v = convertView;
          // Reuses a recycled row when the list supplies one and inflates a new row only
          // otherwise.
          if (v == null) {

            v = getActivity().getLayoutInflater().inflate(
                R.layout.chat_message_list_item, null);
          }
          ImageView chatView = (ImageView) v
              .findViewById(R.id.chatmessage_item_image);
          TextView chatName = (TextView) v
              .findViewById(R.id.chatmessage_name);
          TextView chatMessage = (TextView) v
              .findViewById(R.id.chatmessage_message);
          TextView chatDate = (TextView) v
              .findViewById(R.id.chatmessage_date);
          chatName.setText(_message.getUsername());
          chatMessage.setText(_message.getMessage());
          chatDate.setText(_message.getDate());
          // An empty image address shows the default people picture and never calls the loader.
          if (TextUtils.isEmpty(_message.getUserImage().toString())) {
              chatView.setImageResource(R.drawable.ic_people_foto_default);
          }else{
            final String url = _message.getUserImage().toString();
            // A non-null return is drawn at once below; a null return leaves a placeholder, and
            // the row then depends on the listener to set the picture.
            Drawable cachedImage = imageLoader.loadImage(url, new ImageThreadLoader.ImageLoadedListener() {
              @Override
              public void imageLoaded(Drawable imageBitmap) {
                // The callback can run after scrolling. Child index is the adapter position plus
                // the header views, minus the first visible one. For example, position 12 with
                // one header and 10 first visible gives child 3. A row no longer on screen gives
                // null and only a warning.
                View item = parent.getChildAt(position + ((ListView) parent).getHeaderViewsCount()
                    - ((ListView) parent).getFirstVisiblePosition());
                if (item == null) {
                  Log.w("Eventy",
                      "Could not find list item at position " + position);
                } else {
                  ImageView img = (ImageView) item
                      .findViewById(R.id.chatmessage_item_image);
                  if (img == null) {
                    Log.w("Eventy", "Could not find image for list item at position " + position);
                  } else {
                    // The loaded drawable must be a BitmapDrawable; the corners are rounded by
                    // ROUNDED_IMAGE_PIXELS before it is shown.
                    img.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(((BitmapDrawable) imageBitmap).getBitmap(),EventyConstants.ROUNDED_IMAGE_PIXELS));
                  }
                }
              }
            });
            if (cachedImage == null) {
                chatView.setImageResource(R.drawable.ic_event_foto_default);
            }else{
              // The rounded result is set first, and only then is the source bitmap recycled.
              Bitmap bmp= ((BitmapDrawable) cachedImage).getBitmap();
              chatView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bmp,EventyConstants.ROUNDED_IMAGE_PIXELS));
              bmp.recycle();
            }
          }
          return v;
        }
      }

    }
