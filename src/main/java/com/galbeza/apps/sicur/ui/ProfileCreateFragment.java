/*
 * Runs account sign-up: it collects username, email, password and confirmation, and only when the
 * terms box is ticked does it show a progress dialog and post mCreateProfile to the fragment's
 * Handler. mCreateProfile validates in a fixed order (blank fields, matching passwords, email
 * format), builds a User and sends it with RestJSONClient.userRegister. A negative result picks an
 * error dialog; any other result is taken as the new user id and saved, with the credentials and
 * an online flag, into the shared preference file. The activity then finishes when the success
 * dialog is dismissed.
 */
package com.galbeza.apps.sicur.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.utils.SharedPreferenceHelper;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.Locale;

public class ProfileCreateFragment extends Fragment {

	private EditText et_username;
	private EditText et_email;
	private EditText et_password;
	private EditText et_password_confirm;
	/**
	 * Created on each register tap and dismissed in mCreateProfile's finally block, so it must be
	 * assigned before the runnable is posted, as the click handler does.
	 */
	ProgressDialog mProgress;

	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected SharedPreferenceHelper sharedPreferenceSaver;
	private CheckBox cb_terms;
	/**
	 * Bound to the Looper of the thread that constructs the fragment; posting mCreateProfile lets
	 * the click callback return and the progress dialog appear before the registration work runs.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		prefs = getActivity().getSharedPreferences(
				EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// The editor is kept for the fragment's lifetime; its edits reach the file only through
		// sharedPreferenceSaver.savePreferences.
		prefsEditor = prefs.edit();
		sharedPreferenceSaver = new SharedPreferenceHelper(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		@SuppressWarnings("ConstantConditions")
		final ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_profile_create, null);

		et_username = (EditText) root
				.findViewById(R.id.profile_create_username);
		et_email = (EditText) root.findViewById(R.id.profile_create_email);
		et_password = (EditText) root.findViewById(R.id.profile_create_password);
		et_password_confirm = (EditText) root
				.findViewById(R.id.profile_create_password_confirm);
		cb_terms = (CheckBox) root.findViewById(R.id.profile_create_terms);

		root.findViewById(R.id.profile_create_btn_register).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With the box unticked only an info dialog appears and nothing is
						// validated or sent.
						if (cb_terms.isChecked()) {
							mProgress = UIUtils.showProgressDialog(getActivity(), getString(R.string.loading));
							mProgress.show();
							handler.post(mCreateProfile);
						} else {
							UIUtils.showInfoDialog(
									getString(R.string.profile_create_must_accept_terms),
									getActivity());
						}
					}
				});

		root.findViewById(R.id.profile_create_txt_terms).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UIUtils.showCreateInfoDialog(getActivity());
					}
				});

		return root;

	}

	/**
	 * Only the first failing check is reported, because each later check sits inside the previous
	 * one's success branch.
	 */
	final Runnable mCreateProfile = new Runnable() {
		public void run() {
			try {
				if (checkForBlank()) {
					if (checkForPassword()) {
						if (UIUtils.isEmailValid(et_email.getText().toString())) {
							User newUser = createUserFromData();
							int result = RestJSONClient.userRegister(newUser);
							// -1 means the email was rejected and -2 the username; -3 to -6 share
							// one generic message. Any other value, zero included, falls to
							// default and is stored as the user id, so a result of 42 saves userId
							// "42".
							switch (result) {
							case -1:
								UIUtils.showErrorDialog(
										getString(R.string.profile_create_error_mail),
										getActivity());
								break;
							case -2:
								UIUtils.showErrorDialog(
										getString(R.string.profile_create_error_username),
										getActivity());
								break;
							case -3:
								UIUtils.showErrorDialog(
										getString(R.string.profile_create_error),
										getActivity());
								break;
							case -4:
								UIUtils.showErrorDialog(
										getString(R.string.profile_create_error),
										getActivity());
								break;
							case -5:
								UIUtils.showErrorDialog(
										getString(R.string.profile_create_error),
										getActivity());
								break;
							case -6:
								UIUtils.showErrorDialog(
										getString(R.string.profile_create_error),
										getActivity());
								break;
							default:
								// ProfileEditFragment later reads "userId" to fetch this user and
								// "password" to prefill its password fields.
								prefsEditor.putString("username",
										newUser.getUsername());
								prefsEditor.putString("password",
										newUser.getPassword());
								prefsEditor.putString("userId",
										String.valueOf(result));
								prefsEditor.putBoolean("online",
										true);
								sharedPreferenceSaver
										.savePreferences(prefsEditor);

								// The success message reuses the error-dialog helper; dismissing
								// it finishes the host activity and so leaves sign-up.
								UIUtils.showErrorDialog(
										getString(R.string.profile_create_successful),
										getActivity()).setOnDismissListener(
										new DialogInterface.OnDismissListener() {
											public void onDismiss(DialogInterface dialog) {
												getActivity().finish();
											}
										});
								break;
							}
						} else {
							UIUtils.showErrorDialog(
									getString(R.string.profile_create_error_mail_not_valid),
									getActivity());
						}
					} else {
						UIUtils.showErrorDialog(
								getString(R.string.profile_create_error_password),
								getActivity());
					}
				} else {
					UIUtils.showErrorDialog(
							getString(R.string.profile_create_error_blank),
							getActivity());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				UIUtils.showErrorDialog(getString(R.string.profile_create_error),
						getActivity());
			}finally{
				// Runs on every path, including validation failures, so the progress dialog never
				// stays up.
				mProgress.dismiss();
			}
		}
	};

	// true only if username, email and password are all filled in
	private boolean checkForBlank() {
		// The confirmation field is not checked here; a blank confirmation against a filled
		// password fails later in checkForPassword. Whitespace-only input counts as filled.
		boolean check = true;

		if (et_username.getText().toString().equals("")) {
			check = false;
		}

		if (et_email.getText().toString().equals("")) {
			check = false;
		}

		if (et_password.getText().toString().equals("")) {
			check = false;
		}
		return check;
	}

	/**
	 * Exact, case-sensitive comparison; two empty strings would match, but checkForBlank has
	 * already rejected an empty password by the time this runs.
	 */
	private boolean checkForPassword() {
		boolean check;
		String password1 = et_password.getText().toString();
		String password2 = et_password_confirm.getText().toString();
		if (password1.equals(password2)) {
			check = true;
		} else {
			check = false;
		}
		return check;
	}

	private User createUserFromData() {
		User newUser = new User();

		Locale locale = Locale.getDefault();
		// The language code alone is sent, e.g. "es" when the device default is Spanish (Spain),
		// without the country part.
		String loc = locale.getLanguage();

		newUser.setUsername(et_username.getText().toString());
		newUser.setEmail(et_email.getText().toString());
		newUser.setPassword(et_password.getText().toString());
		newUser.setLocale(loc);

		return newUser;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.create_profile_menu_items, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.create_profile_menu_info:
			handled = true;
			UIUtils.showCreateInfoDialog(getActivity());
			break;
		default:
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
