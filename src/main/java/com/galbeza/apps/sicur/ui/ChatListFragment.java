/*
 * Lists the users the current user can chat with and opens a conversation when a row is tapped.
 * The current user id comes from the shared preferences key userId, with "0" when none is stored.
 * onCreateView and each pull-to-refresh start a ParseChatListAsyncTask, and chatListUpdated turns
 * its result into the adapter and reveals the list the first time. A tap starts ChatActivity with
 * the current user id, the friend's id and the friend's username as extras under the same UIUtils
 * keys that ChatFragment reads. The users field, replaced on each update, is shared between the
 * update callback and the click handlers.
 */
package com.galbeza.apps.sicur.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.tasks.ParseChatListAsyncTask;
import com.galbeza.apps.sicur.ui.phone.ChatActivity;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.ImageThreadLoader;
import com.galbeza.apps.sicur.utils.UIUtils;
import com.quatera.views.PullToRefreshListView;

import java.util.ArrayList;

public class ChatListFragment extends ListFragment implements
    ParseChatListAsyncTask.ChatListResponder {
      /**
       * Opened in onCreate, which runs before onCreateView reads userId from it.
       */
      protected SharedPreferences prefs;
      /**
       * Null until a load returns a non-null list; the click handlers index into it.
       */
      private ArrayList<User> users = null;
      private ViewSwitcher switcher;
      /**
       * Rebuilt on each non-empty load; the previous one is dropped.
       */
      private ChatsListAdapter listAdapter;
      /**
       * Set back to true in onCreateView so every new view switches to the list once.
       */
      private boolean firstRun = true;

      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setHasOptionsMenu(true);
          prefs = getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE,
                  Context.MODE_PRIVATE);
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {

          ViewGroup root = (ViewGroup) inflater.inflate(
                  R.layout.fragment_list_with_spinner, null);

          root.setLayoutParams(new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT));
          switcher = (ViewSwitcher) root
                  .findViewById(R.id.list_with_spinner_switcher);
          // Child 1 stays shown until chatListUpdated first runs for this view.
          switcher.setDisplayedChild(1);
          firstRun = true;
          // Without a stored id the request still runs, with "0" as the user id.
          new ParseChatListAsyncTask(this).execute(prefs.getString("userId", "0"));
          return root;
      }

      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          // The cast below requires the list in fragment_list_with_spinner to be a
          // PullToRefreshListView. The adapter starts null so nothing shows before the first load.
          getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
          setListAdapter(null);
          ((PullToRefreshListView) getListView())
                  .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                      @Override
                      public void onRefresh() {
                          refreshList();
                      }
                  });
      }

      /**
       * Runs the same request as onCreateView, with the id read again from the preferences at
       * refresh time.
       */
      private void refreshList() {
           new ParseChatListAsyncTask(this).execute(prefs.getString("userId", "0"));
      }

      @Override
      public void chatListUpdating() {
      }

      @Override
      public void chatListUpdated(ArrayList<User> _users) {
          // Any exception is printed and swallowed, so the refresh indicator and switcher may stay
          // as they were.
          try {
              // Null and empty results both give a blank list, yet still end the refresh and
              // reveal the list.
              if (_users == null) {
                  setListAdapter(null);
              } else {
                  users = _users;
                  if (users.size() > 0) {
                      listAdapter = new ChatsListAdapter(getActivity(),
                              R.layout.chat_list_item, users);
                      setListAdapter(listAdapter);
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

      /**
       * Builds each row from a User: the username, plus an image loaded through the disk-backed
       * loader.
       */
      private class ChatsListAdapter extends ArrayAdapter<User> {
          private final ImageThreadLoader imageLoader;

          public ChatsListAdapter(Context context, int textViewResourceId,
                  ArrayList<User> items) {
              super(context, textViewResourceId, items);
              imageLoader = ImageThreadLoader.getOnDiskInstance(context);
          }

          @Override
          public View getView(final int position, View convertView,
                  final ViewGroup parent) {
              User _user = getItem(position);
              View v = convertView;
              if (v == null) {

                  v = getActivity().getLayoutInflater().inflate(
                          R.layout.chat_list_item, null);
              }
              ImageView chatView = (ImageView) v
                      .findViewById(R.id.chat_list_item_image);
              TextView chatName = (TextView) v
                      .findViewById(R.id.chat_list_item_name);
              chatName.setText(_user.getUsername());
              // An empty image address shows the default people picture and skips the loader.
              if (TextUtils.isEmpty(_user.getImage().toString())) {
                  chatView.setImageResource(R.drawable.ic_people_foto_default);
              } else {
                  final String url = _user.getImage().toString();
                  // A non-null return is shown at once; on null the row keeps a placeholder and
                  // waits for the listener.
                  Drawable cachedImage = imageLoader.loadImage(url,
                          new ImageThreadLoader.ImageLoadedListener() {
                              @Override
                              public void imageLoaded(Drawable imageBitmap) {
                                  // Child index is the adapter position plus the header views,
                                  // minus the first visible position. For example, position 7
                                  // with one header and 5 first visible gives child 3. A row
                                  // scrolled off screen yields null and only a warning.
                                  View item = parent.getChildAt(position
                                          + ((ListView) parent).getHeaderViewsCount()
                                          - ((ListView) parent)
                                                  .getFirstVisiblePosition());
                                  if (item == null) {
                                      Log.w("Eventy",
                                              "Could not find list item at position "
                                                      + position);
                                  } else {
                                      ImageView img = (ImageView) item
                                              .findViewById(R.id.chat_list_item_image);
                                      if (img == null) {
                                          Log.w("Eventy",
                                                  "Could not find image for list item at position "
                                                          + position);
                                      } else {
                                          // The loaded drawable must be a BitmapDrawable.
                                          img.setImageBitmap(BitmapUtils
                                                  .getRoundedCornerBitmap(
                                                          ((BitmapDrawable) imageBitmap)
                                                                  .getBitmap(),
                                                          EventyConstants.ROUNDED_IMAGE_PIXELS));
                                      }
                                  }
                              }
                          });
                  if (cachedImage == null) {
                      // Falls back to the event placeholder image, not the people one used for an
                      // empty address.
                      chatView.setImageResource(R.drawable.ic_event_foto_default);
                  } else {
                      // The cached drawable must be a BitmapDrawable. Its bitmap is recycled only
                      // after the rounded result has been set.
                      Bitmap bmp = ((BitmapDrawable) cachedImage).getBitmap();
                      chatView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bmp, EventyConstants.ROUNDED_IMAGE_PIXELS));
                      bmp.recycle();
                  }
              }
              // A new listener is set each time the row is bound, so a recycled view always opens
              // the user at its current position.
              v.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                      // Reads users at tap time, so the list from the latest update is used. For
                      // example, a tap on position 2 sends the third user's id and username,
                      // together with the stored current user id.
                      Intent chat = new Intent(
                              getActivity(),
                              ChatActivity.class);
                      chat.putExtra(UIUtils.CHAT_USERID,
                                      prefs.getString("userId", "0"));
                      chat.putExtra(UIUtils.CHAT_FRIENDID,
                                      users.get(position).getId());
                      chat.putExtra(UIUtils.CHAT_USERNAME,
                                      users.get(position).getUsername());
                      startActivity(chat);
                  }
              });

              return v;
          }
      }
  }
