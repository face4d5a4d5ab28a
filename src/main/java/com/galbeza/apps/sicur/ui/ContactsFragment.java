/*
 * Shows the signed-in user's contacts in a pull-to-refresh list with a search box and a loading
 * spinner, and gives each row a long-press menu for details, chat and delete. A
 * ParseContactsListAsyncTask, keyed by the "userId" string in shared preferences, loads the
 * contacts and reports to contactListUpdated. That method stores them in contacts and
 * filteredContacts and installs a fresh adapter. Typing in the search box runs the adapter's
 * prefix filter, whose result replaces filteredContacts and the adapter. Deleting starts a
 * DeleteUserFromContactsAsyncTask and removes the contact from both lists at once; that task's
 * callbacks show and dismiss a progress dialog.
 */
package com.galbeza.apps.sicur.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.Contact;
import com.galbeza.apps.sicur.tasks.DeleteUserFromContactsAsyncTask;
import com.galbeza.apps.sicur.tasks.ParseContactsListAsyncTask;
import com.galbeza.apps.sicur.ui.phone.ChatActivity;
import com.galbeza.apps.sicur.ui.views.ActionItem;
import com.galbeza.apps.sicur.ui.views.QuickAction;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.ImageThreadLoader;
import com.galbeza.apps.sicur.utils.UIUtils;
import com.quatera.views.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Answers both background tasks: the list task through contactListUpdating and contactListUpdated,
 * and the delete task through userFromContactDeleting and userFromContactDeleted.
 */
public class ContactsFragment extends ListFragment implements ParseContactsListAsyncTask.ContactsListResponder,
        DeleteUserFromContactsAsyncTask.UserFromContactsResponder {

    /**
     * Replaced by a new adapter on each load, each keystroke and each filter result rather than
     * updated in place, so code that calls notifyDataSetChanged reaches whichever adapter is
     * current.
     */
    private ContactsListAdapter listAdapter;
    /**
     * Set again for each new view and stays true until its first contact-list result arrives.
     * Only then is the loading spinner swapped for the list.
     */
    private boolean firstRun = true;

    protected SharedPreferences prefs;
    private ViewSwitcher switcher;
    /**
     * Full, unfiltered list from the latest load, and the list the filter searches. onCreateView
     * sets it to an empty list, so a keystroke before the first result returns at once.
     */
    private ArrayList<Contact> contacts;

    private EditText searchFilter;
    /**
     * List the screen currently shows, indexed by row position in onListItemClick and in the
     * delete action. It can be the very same list object as contacts, since both
     * contactListUpdated and the text watcher assign it that way.
     */
    private ArrayList<Contact> filteredContacts;

    /**
     * Held only while the filter copies a list on its worker thread.
     */
    private final Object mLock = new Object();

    /**
     * Created in userFromContactDeleting and dismissed in userFromContactDeleted, so the two must
     * come in that order.
     */
    ProgressDialog mProgress;


    /**
     * The three menu items are built once and shared by every row. Each long press reassigns their
     * click listeners to the pressed row's contact before showing them.
     */
    ActionItem detailAction;
    ActionItem chatAction;
    ActionItem deleteAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        prefs = getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        // Needs getString and getResources, so it runs here, once the fragment is attached, rather
        // than at field initialization.
        this.createQuickActions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // searchFilter is the EditText from the latest onCreateView, so this detaches the watcher
        // from that view only.
        this.searchFilter.removeTextChangedListener(filterTextWatcher);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root gets no layout params of its own; the next
        // statement sets it to fill its container both ways.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner_searchbox, null);

        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.searchFilter = ((EditText)root.findViewById(R.id.fragment_list_with_spinner_searchbox_text));
        this.searchFilter.setHint(getString(R.string.contact_list_search_hint));
        this.searchFilter.addTextChangedListener(filterTextWatcher);
        this.switcher = ((ViewSwitcher)root.findViewById(R.id.list_with_searchbox_switcher));
        this.switcher.setDisplayedChild(1); // The loading spinner
        this.firstRun = true;

        // Run task in background to load contact list
        new ParseContactsListAsyncTask(this).execute(prefs.getString("userId","0"));

        // Reset after the load starts; until results arrive, the text watcher sees an empty list
        // and does nothing.
        this.contacts = new ArrayList<Contact>();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // No adapter until the first result, so the list behind the spinner starts empty.
        this.setListAdapter(null);

        ((PullToRefreshListView) this.getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            // A pull starts the same load as the first one; contactListUpdated ends the refresh
            // indicator.
            @Override
            public void onRefresh() {
                // Do work to refresh the list here.
                refreshList();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position comes from the list view, which counts its header rows first; less those, it
        // indexes filteredContacts, so that list must match what the adapter shows.
        position -= l.getHeaderViewsCount();
        // Passes the contact's id and status as extras under the UIUtils keys.
        Intent userIntent = new Intent(getActivity(), com.galbeza.apps.sicur.ui.phone.UserDetail.class);
        userIntent.putExtra(UIUtils.CONTACT_USERID,filteredContacts.get(position).getId());
        userIntent.putExtra(UIUtils.CONTACT_STATUS,filteredContacts.get(position).getStatus());

        startActivity(userIntent);
    }



    /**
     * On each change, builds a new adapter over the full list, resets filteredContacts to it and
     * then filters. The full list shows until publishResults swaps in the matches.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) { }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Abort if the list is empty
            if(contacts.size()<=0) return;

            listAdapter = new ContactsListAdapter(getActivity(), R.layout.contact_list_item, contacts);
            setListAdapter(listAdapter);
            filteredContacts = contacts;
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
            // An empty string yields a copy of the whole list.
            listAdapter.getFilter().filter(s);
        }
    };


    /**
     * Used by pull-to-refresh and by a failed delete; results come back through
     * contactListUpdated.
     */
    private void refreshList(){
        new ParseContactsListAsyncTask(this).execute(prefs.getString("userId","0"));
    }



    /**
     * Left empty because only the first load shows a spinner, and that is handled by firstRun.
     */
    @Override
    public void contactListUpdating() {

    }

    @Override
    public void contactListUpdated(ArrayList<Contact> contactResults) {

        try {

            // A null result clears only the adapter; contacts and filteredContacts keep their
            // earlier values.
            if(contactResults == null)
            {
                // refreshed to a blank list
                this.setListAdapter(null);
            }
            else
            {
                // Both fields now point at the same list object.
                this.contacts = contactResults;
                this.filteredContacts = contactResults;

                // An empty list gets a null adapter rather than an adapter with no rows.
                if(this.contacts.size()>0){
                    this.listAdapter = new ContactsListAdapter(getActivity(), R.layout.contact_list_item, this.contacts);
                    this.setListAdapter(this.listAdapter);
                } else {
                    this.setListAdapter(null);
                }

            }

            // Call onRefreshComplete when the list has been refreshed.
            ((PullToRefreshListView) this.getListView()).onRefreshComplete();
            if(this.firstRun) {
                // Initial view is the loading spinner, switch to the list
                this.switcher.setDisplayedChild(0);
                this.firstRun  = false;
            }
        } catch( Exception e) {
            // Any exception is printed and dropped. If it is thrown before the switch, the spinner
            // stays shown.
            e.printStackTrace();
        }
    }

    @Override
    public void userFromContactDeleting() {
        // A new dialog is made for each delete and kept in mProgress.
        mProgress = UIUtils.showProgressDialog(getActivity(), getString(R.string.contact_list_delete_user));
        mProgress.show();
    }

    @Override
    public void userFromContactDeleted(int result) {
        // A failed delete (a negative result) reloads the list, which brings the contact back.
        if (result < 0) refreshList();
        // Any other result keeps the local removal the delete action already made; this redraws
        // the current adapter.
        listAdapter.notifyDataSetChanged();
        mProgress.dismiss();

    }


    /**
     * Sets only titles and icons; click listeners are attached per long press in the adapter's
     * getView.
     */
    private void createQuickActions(){

        this.detailAction = new ActionItem();
        this.detailAction.setTitle(getString(R.string.quick_action_detail));
        this.detailAction.setIcon(getResources().getDrawable(R.drawable.ic_quick_detalle));

        this.chatAction = new ActionItem();
        this.chatAction.setTitle(getString(R.string.quick_action_chat));
        this.chatAction.setIcon(getResources().getDrawable(R.drawable.ic_quick_chat));

        this.deleteAction = new ActionItem();
        this.deleteAction.setTitle(getString(R.string.quick_action_delete));
        this.deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_quick_borrar));



    }


    private void deleteContactFromList(String user) {

        // Sends the contact's id first and the signed-in user's id second.
        new DeleteUserFromContactsAsyncTask(ContactsFragment.this).execute(user,prefs.getString("userId","0"));


    }

    /**
     * Called by publishResults to show matches in a fresh adapter over the given list.
     */
    private void refreshListAdapter(ArrayList<Contact> results) {

        // Reset the listview adapter
        this.listAdapter = new ContactsListAdapter(getActivity(), R.layout.contact_list_item, results);
        this.setListAdapter(this.listAdapter);
    }

    /**
     * ArrayAdapter that binds a Contact to each row and replaces the default filter with a
     * username prefix filter.
     */
    private class ContactsListAdapter extends ArrayAdapter<Contact> implements Filterable {

        private ArrayFilter mFilter;
        private final ImageThreadLoader imageLoader;


        public ContactsListAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
            super(context, textViewResourceId, items);
            // Adapter-wide image loader from the context; it returns a ready drawable or calls
            // back later.
            this.imageLoader = ImageThreadLoader.getOnDiskInstance(context);

        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Reads from the list this adapter was built on, either contacts or filteredContacts.
            final Contact _contact = getItem(position);

            View v = convertView;

            // Reuses a recycled row when given one, so every field below is set again for the new
            // contact.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.contact_list_item, null);
            }

            final ImageView contactView = (ImageView) v.findViewById(R.id.contact_list_item_image);
            final ImageView contactStatus = (ImageView) v.findViewById(R.id.contact_list_item_image_status);

            final TextView contactName = (TextView)v.findViewById(R.id.contact_list_item_name);
            TextView contactDescription = (TextView)v.findViewById(R.id.contact_list_item_description);

            contactName.setText(_contact.getUsername());
            // Description is the localized prefix, one space, then the event.
            contactDescription.setText(getResources().getString(R.string.contact_list_meet_at) + " " +_contact.getEvent());


            // Status 1 hides the marker and status 2 shows it; any other status leaves whatever
            // visibility the recycled row had.
            switch (_contact.getStatus()){

                case 1: // accepted

                    contactStatus.setVisibility(View.GONE);
                break;
                case 2: // pending
                    contactStatus.setVisibility(View.VISIBLE);

                    break;
                default:
                    break;
            }

            // Null or empty image gives the people placeholder.
            if(TextUtils.isEmpty(_contact.getImage())) {
                contactView.setImageResource(R.drawable.ic_people_foto_default);
            } else {
                final String url = _contact.getImage();

                // A non-null return is drawn at once below; otherwise the row keeps a placeholder
                // until the listener draws the loaded image.
                final Drawable cachedImage = this.imageLoader.loadImage(url, new ImageThreadLoader.ImageLoadedListener() {
                    public void imageLoaded(Drawable imageDrawable) {
                        // Finds the row again by position because this view may have been recycled
                        // by the time the image arrives. For example, position 12 with one header
                        // view and first visible position 10 gives child 3. A row scrolled off
                        // screen gives null, and the image is skipped.
                        View itemView = parent.getChildAt(position + ((ListView) parent).getHeaderViewsCount() - ((ListView) parent).getFirstVisiblePosition());

                        if (itemView == null) {
                            Log.w("Eventy", "Could not find list item at position "+ position);
                        } else {
                            ImageView img = (ImageView) itemView.findViewById(R.id.contact_list_item_image);
                            if (img == null) {
                                Log.w("Eventy", "Could not find image for list item at position "+ position);
                            } else {
                                // Casts the drawable to BitmapDrawable and rounds its corners by
                                // ROUNDED_IMAGE_PIXELS before showing it.
                                img.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(((BitmapDrawable) imageDrawable).getBitmap(), EventyConstants.ROUNDED_IMAGE_PIXELS));
                            }
                        }
                    }
                });

                if(cachedImage == null) {

                    // While a remote image is loading, the event placeholder is shown, not the
                    // people placeholder used for an empty URL.
                    contactView.setImageResource(R.drawable.ic_event_foto_default);
                } else {
                    contactView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(((BitmapDrawable) cachedImage).getBitmap(), EventyConstants.ROUNDED_IMAGE_PIXELS));
                }
            }

            // Opens the same detail screen as onListItemClick, but with the contact bound to this
            // row rather than one looked up by position.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent userIntent = new Intent(getActivity(), com.galbeza.apps.sicur.ui.phone.UserDetail.class);
                    userIntent.putExtra(UIUtils.CONTACT_USERID,_contact.getId());
                    userIntent.putExtra(UIUtils.CONTACT_STATUS,_contact.getStatus());
                    startActivity(userIntent);
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {

                    // A fresh popup anchored on the pressed row each time.
                    final QuickAction mQuickAction = new QuickAction(view);
                    // Replaces the shared item's listener so it acts on this row's contact.
                    detailAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent userIntent = new Intent(getActivity(), com.galbeza.apps.sicur.ui.phone.UserDetail.class);
                            userIntent.putExtra(UIUtils.CONTACT_USERID, _contact.getId());
                            userIntent.putExtra(UIUtils.CONTACT_STATUS,_contact.getStatus());
                            startActivity(userIntent);
                            mQuickAction.dismiss();

                        }
                    });
                    // Starts the server delete and then removes the contact from filteredContacts
                    // and from the full list, and redraws the list, straight away.
                    deleteAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            deleteContactFromList(_contact.getId());
                            // position is this row's adapter index, which matches filteredContacts
                            // while the adapter wraps that list.
                            filteredContacts.remove(position);
                            contacts.remove(_contact);
                            listAdapter.notifyDataSetChanged();
                            mQuickAction.dismiss();

                        }
                    });
                    chatAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Chat opens only for status 1 (accepted); other statuses dismiss the
                            // menu and show an info dialog instead.
                            if(_contact.getStatus() == 1){
                                Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                                // Passes the signed-in user's id, the contact's id and the
                                // contact's username.
                                chatIntent.putExtra(UIUtils.CHAT_USERID, prefs.getString("userId","0"));
                                chatIntent.putExtra(UIUtils.CHAT_FRIENDID, _contact.getId());
                                chatIntent.putExtra(UIUtils.CHAT_USERNAME, _contact.getUsername());


                                startActivity(chatIntent);
                                mQuickAction.dismiss();
                            }else{

                                mQuickAction.dismiss();
                                UIUtils.showInfoDialog(getString(R.string.contact_not_friend),ContactsFragment.this.getActivity());

                            }

                        }
                    });
                    //add action items into QuickAction
                     mQuickAction.addActionItem(detailAction);
                     mQuickAction.addActionItem(chatAction);
                     mQuickAction.addActionItem(deleteAction);
                     mQuickAction.setAnimStyle(3);

                    //Show Quick Action
                    mQuickAction.show();
                    // true consumes the long press, so no row click follows when the finger lifts.
                    return true;
                }
            });

            return v;
        }



        @Override
        public Filter getFilter() {
            // Created lazily, one per adapter; since adapters are replaced on each keystroke, each
            // search gets a new filter.
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            return mFilter;
        }

        /**
         * <p>An array filter constrains the content of the array adapter with
         * a prefix. Each item whose name and words do not start with the
         * supplied prefix is removed from the list.</p>
         */
        public class ArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // With contacts null, seeds it with a copy of filteredContacts before matching.
                if (contacts == null) {
                    synchronized (mLock) {
                        contacts = new ArrayList<Contact>(filteredContacts);
                    }
                }

                if (prefix == null || prefix.length() == 0) {
                    synchronized (mLock) {
                        // Empty prefix returns a copy of the whole list, so the published list is
                        // never the same object as contacts.
                        ArrayList<Contact> list = new ArrayList<Contact>(contacts);
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    // Matching is case-insensitive using the default locale. For example, prefix
                    // "an" keeps "Ana Ruiz" on the whole name and "Luis Andrés" on its second
                    // word, but drops "Juan" because no word starts with "an".
                    String prefixString = prefix.toString().toLowerCase();

                    ArrayList<Contact> values = contacts;
                    int count = values.size();

                    // Sized for the worst case, where every contact matches.
                    ArrayList<Contact> newValues = new ArrayList<Contact>(count);

                    for (int i = 0; i < count; i++) {
                        Contact value = values.get(i);

                        String valueText = value.getUsername().toLowerCase();

                        // First match against the whole, non-splitted value
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            // Splits on single spaces; each word is tried as a prefix match.
                            final String[] words = valueText.split(" ");
                            final int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++) {
                                if (words[k].startsWith(prefixString)) {
                                    newValues.add(value);
                                    // Stops at the first matching word so a contact is added only
                                    // once.
                                    break;
                                }
                            }
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The list built in performFiltering becomes the shown list that row positions
                // index.
                filteredContacts = (ArrayList<Contact>) results.values;

                // With matches, a new adapter is installed. With none, the list is emptied.
                if (results.count > 0) {
                    refreshListAdapter(filteredContacts);
                } else {
                    setListAdapter(null);
                }
            }
        }
        

    }
}
