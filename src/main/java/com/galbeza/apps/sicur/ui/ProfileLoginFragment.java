/*
 * Collects a username and password, saves them with the device language to the shared preference
 * file, and starts a UserLoginAsyncTask with them and the stored userId. The task answers through
 * the responder callbacks: userLoginChecking opens a progress dialog, and userLoginChecked must
 * come after it, because it dismisses that dialog before acting on the result. A positive result
 * is stored as the userId and closes the activity; zero or a negative result wipes the stored
 * login state. One editor, created in onCreate, carries every preference write.
 */
package com.galbeza.apps.sicur.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.c2dm.C2DMessaging;
import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.tasks.UserLoginAsyncTask;
import com.galbeza.apps.sicur.ui.phone.ProfileCreateActivity;
import com.galbeza.apps.sicur.utils.SharedPreferenceHelper;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.Locale;

public class ProfileLoginFragment extends Fragment implements
		UserLoginAsyncTask.UserLoginResponder, View.OnClickListener {

	private EditText etUsername, etPassword;
	/**
	 * Assigned only in userLoginChecking and dismissed in userLoginChecked, so the two callbacks
	 * must run in that order.
	 */
	ProgressDialog mProgress;
	protected SharedPreferences prefs;
	/**
	 * Every write in this class is staged on this single editor and then committed through
	 * sharedPreferenceSaver.savePreferences.
	 */
	protected SharedPreferences.Editor prefsEditor;
	protected SharedPreferenceHelper sharedPreferenceSaver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any click or login callback, since all of them use prefs and
		// prefsEditor.
		prefs = getActivity().getSharedPreferences(
				EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		sharedPreferenceSaver = new SharedPreferenceHelper(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_profile_login, null);
		// The view was inflated without a parent, so layout params are set here: full width,
		// height wrapped to content.
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		etUsername = (EditText) root.findViewById(R.id.profile_login_user);
		etPassword = (EditText) root.findViewById(R.id.profile_login_password);

		root.findViewById(R.id.profile_login_btn_connect).setOnClickListener(
				this);
		root.findViewById(R.id.profile_login_btn_register).setOnClickListener(
				this);
		root.findViewById(R.id.profile_login_btn_about).setOnClickListener(
				this);

		return root;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_login_btn_connect:
			String username = etUsername.getText().toString();
			String password = etPassword.getText().toString();

			// For example, user "bob" with an empty password shows the empty-data error and starts
			// no task.
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				UIUtils.showErrorDialog(getString(R.string.profile_empty_data),
						getActivity());
			} else {
				Locale locale = Locale.getDefault();
				String loc = locale.getLanguage();

				// The credentials are written before the task runs, so they stay stored until a
				// non-positive result calls logoutUser.
				prefsEditor.putString("username", username);
				prefsEditor.putString("password", password);
				prefsEditor.putString("locale", loc);
				sharedPreferenceSaver.savePreferences(prefsEditor);
				UserLoginAsyncTask userCheckTask = new UserLoginAsyncTask(this);
				// When no userId is stored the task gets "0", the same value logoutUser writes.
				String[] params = { username, password,
						prefs.getString("userId", "0"), loc };

				userCheckTask.execute(params);
			}
			break;
		case R.id.profile_login_btn_register:
			startActivity(new Intent(getActivity(), ProfileCreateActivity.class));
			break;
		case R.id.profile_login_btn_about:
			UIUtils.showAboutUsDialog(getActivity());
			break;
		default:
			break;
		}
	}

	@Override
	public void userLoginChecked(int result) {
		mProgress.dismiss();
		// A positive result is taken as the user id: 42 is stored as "42" and the user is marked
		// online.
		if (result > 0) {
			// Login succeeded: store the userId and close the activity
			prefsEditor.putString("userId", String.valueOf(result));
			prefsEditor.putBoolean("online", true);
			sharedPreferenceSaver.savePreferences(prefsEditor);

			C2DMessaging.register(getActivity(), "sender@account.example");

			getActivity().setResult(8);
			getActivity().finish();
		} else if (result == 0) {
			/*
			 * Reset cached login values
			 */
			logoutUser();
		}

		else {
			/*
			 * Username or password wrong: clear the stored login values
			 */

			logoutUser();
			// The stored login is cleared before the error dialog is shown, so a retry starts from
			// a logged-out state.
			UIUtils.showErrorDialog(getString(R.string.profile_wrong_data),
					getActivity());
		}
	}

	@Override
	public void userLoginChecking() {
		mProgress = UIUtils.showProgressDialog(getActivity(),
				getString(R.string.loading));
		mProgress.show();
	}

	/**
	 * Resets every stored login field to its logged-out value; the userId "0" matches the fallback
	 * read in onClick.
	 */
	public void logoutUser() {
		prefsEditor.putBoolean("online", false);
		prefsEditor.putString("userId", "0");
		prefsEditor.putString("username", "");
		prefsEditor.putString("password", "");
		prefsEditor.putBoolean("registered", false);
		prefsEditor.putString("registrationId", "");
		sharedPreferenceSaver.savePreferences(prefsEditor);
	}
}
