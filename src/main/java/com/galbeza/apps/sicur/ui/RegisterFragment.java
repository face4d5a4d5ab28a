/*
 * Runs the first-run account screen, where a ViewFlipper switches between a login panel and a
 * sign-up panel and a guest button skips both. Login and sign-up each start an async task, which
 * reports back through the responder callbacks: the "-ing" callback opens the progress dialog and
 * the "-ed" callback closes it. On success, the callbacks write the session into shared
 * preferences and request push registration. Login then also loads place categories before moving
 * on. Finally the code either shows a GPS prompt or finishes this activity and opens HomeActivity.
 * The dialogShown flag links the GPS prompt to onResume, so coming back from location settings
 * also leads to the home screen.
 */
package com.galbeza.apps.sicur.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.google.android.c2dm.C2DMessaging;
import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.PlaceCategory;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.sicurApp;
import com.galbeza.apps.sicur.tasks.ParsePlacesCategoriesAsyncTask;
import com.galbeza.apps.sicur.tasks.RegisterUserAsyncTask;
import com.galbeza.apps.sicur.tasks.UserLoginAsyncTask;
import com.galbeza.apps.sicur.utils.SharedPreferenceHelper;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.ArrayList;
import java.util.Locale;

public class RegisterFragment extends Fragment implements UserLoginAsyncTask.UserLoginResponder,
		ParsePlacesCategoriesAsyncTask.CategoriesListResponder, RegisterUserAsyncTask.RegisterUserResponder {

	private EditText et_login_username, et_login_password;
	private EditText et_register_username, et_register_email,
			et_register_password, et_register_password_confirm;
	private CheckBox cb_register_check_terms;
	private ViewFlipper switcher;
	/**
	 * Set by userLoginChecking or userRegistering and dismissed by the matching "-ed" callback, so
	 * each result callback relies on its start callback having run first.
	 */
	ProgressDialog mProgress;
	/**
	 * Set to true only just before the GPS dialog is shown and never reset in this class, so from
	 * then on every onResume leaves for the home screen.
	 */
	private boolean dialogShown = false;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	/**
	 * Commits the shared editor; every batch of puts below ends with savePreferences so the values
	 * are stored.
	 */
	protected SharedPreferenceHelper sharedPreferenceSaver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		prefs = getActivity().getSharedPreferences(
				EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		// One editor is reused for all writes in this fragment, so puts from different steps share
		// it until the next save.
		prefsEditor = prefs.edit();
		sharedPreferenceSaver = new SharedPreferenceHelper(getActivity());
	}

	/**
	 * Runs when the user returns, for example from the location settings opened by the GPS dialog,
	 * and then restarts location updates by removing and re-requesting them before going home.
	 */
	public void onResume() {
		super.onResume();
		// On a normal first resume the flag is false, so nothing happens.
		if (dialogShown) {
			((sicurApp) getActivity().getApplication())
					.removeLocationUpdates();
			((sicurApp) getActivity().getApplication())
					.requestFirstLocationUpdates();
			// Finishing first keeps this screen out of the back stack behind HomeActivity.
			getActivity().finish();
			startActivity(new Intent(getActivity(), HomeActivity.class));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_profile_first_register, null);

		// we get the reference of the switches
		switcher = (ViewFlipper) root
				.findViewById(R.id.fragment_first_profile_switcher);

		// Views on the login switch layout
		et_login_username = (EditText) root
				.findViewById(R.id.profile_first_login_username);
		et_login_password = (EditText) root
				.findViewById(R.id.profile_first_login_password);

		root.findViewById(R.id.profile_first_login_btn_login)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String username = et_login_username.getText()
								.toString();
						String password = et_login_password.getText()
								.toString();
						// TextUtils.isEmpty only rejects null or zero length, so a username of a
						// single space still goes on to loginUser.
						if (!TextUtils.isEmpty(username)
								&& !TextUtils.isEmpty(password)) {
							loginUser(username, password);
						} else {
							UIUtils.showErrorDialog(
									getString(R.string.profile_empty_data),
									getActivity());
						}
					}
				});

		root.findViewById(R.id.profile_first_login_btn_register)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The sign-up panel slides in from the right while the login panel slides
						// out to the left; cancel plays the mirror pair.
						switcher.setInAnimation(inFromRightAnimation());
						switcher.setOutAnimation(outToLeftAnimation());
						switcher.showNext();
					}
				});

		root.findViewById(R.id.profile_first_login_btn_guest)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Guest mode sets only the guest flag and leaves online and userId as they
						// were.
						prefsEditor.putBoolean("guest", true);
						sharedPreferenceSaver.savePreferences(prefsEditor);
						((sicurApp) getActivity().getApplication())
								.requestFirstLocationUpdates();
						getActivity().finish();
						startActivity(new Intent(getActivity(),
								HomeActivity.class));
					}
				});

		root.findViewById(R.id.profile_first_login_btn_about)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UIUtils.showAboutUsDialog(getActivity());
					}
				});

		// Views on the register switch layout
		et_register_username = (EditText) root
				.findViewById(R.id.profile_first_register_username);
		et_register_email = (EditText) root
				.findViewById(R.id.profile_first_register_email);
		et_register_password = (EditText) root
				.findViewById(R.id.profile_first_register_password);
		et_register_password_confirm = (EditText) root
				.findViewById(R.id.profile_first_register_password_confirm);
		cb_register_check_terms = (CheckBox) root
				.findViewById(R.id.profile_first_register_terms);

		root.findViewById(R.id.profile_first_register_btn_register)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The terms box is checked before any field validation, so an unchecked
						// box shows only the terms message.
						if (cb_register_check_terms.isChecked()) {
							registerNewUser();
						} else {
							UIUtils.showInfoDialog(
									getString(R.string.profile_create_must_accept_terms),
									getActivity());
						}

					}
				});

		root.findViewById(R.id.profile_first_register_btn_cancelar)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switcher.setInAnimation(inFromLeftAnimation());
						switcher.setOutAnimation(outToRightAnimation());
						switcher.showPrevious();
					}
				});

		root.findViewById(R.id.profile_first_register_txt_terms)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UIUtils.showCreateInfoDialog(getActivity());
					}
				});

		return root;
	}

	/**
	 * Saves the credentials and the language code (for example "en") before the task runs. The
	 * task then gets username, password, the stored userId (or "0" if none was saved) and that
	 * language code.
	 */
	private void loginUser(String username, String password) {
		Locale locale = Locale.getDefault();
		String loc = locale.getLanguage();
		prefsEditor.putString("username", username);
		prefsEditor.putString("password", password);
		prefsEditor.putString("locale", loc);
		sharedPreferenceSaver.savePreferences(prefsEditor);
		new UserLoginAsyncTask(this).execute(username, password,
				prefs.getString("userId", "0"), loc);
	}

	/**
	 * Runs the checks in order (blank fields, password match, email format), and the first one
	 * that fails shows its own error. The register task starts only when all pass; any exception
	 * is printed and swallowed.
	 */
	private void registerNewUser() {
		try {
			if (checkForBlank()) {
				if (checkForPassword()) {
					if (UIUtils.isEmailValid(et_register_email.getText()
							.toString())) {
						User newUser = createUserFromData();
						new RegisterUserAsyncTask(this).execute(newUser);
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
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// true only when username, email and password are all filled in
	private boolean checkForBlank() {
		// The confirm field is not checked here; an empty confirm can only match an empty
		// password, which this method already rejects.
		boolean check = true;
		if (et_register_username.getText().toString().equals(""))
			check = false;
		if (et_register_email.getText().toString().equals(""))
			check = false;
		if (et_register_password.getText().toString().equals(""))
			check = false;
		return check;
	}

	/**
	 * Uses exact, case-sensitive comparison, so "abc" and "abc " do not match.
	 */
	private boolean checkForPassword() {
		String password1 = et_register_password.getText().toString();
		String password2 = et_register_password_confirm.getText().toString();
		boolean check = false;
		if (password1.equals(password2))
			check = true;
		return check;
	}

	/**
	 * Only username, email and password are copied into the new User.
	 */
	private User createUserFromData() {
		User newUser = new User();
		newUser.setUsername(et_register_username.getText().toString());
		newUser.setEmail(et_register_email.getText().toString());
		newUser.setPassword(et_register_password.getText().toString());
		return newUser;
	}

	// callback method from Login Async Task
	public void userLoginChecking() {
		mProgress = UIUtils.showProgressDialog(getActivity(),
				getString(R.string.loading));
		mProgress.show();
	}

	/**
	 * A positive userId means success, 0 clears the session silently, and a negative value clears
	 * it and shows the wrong-data error. The categories task is started first, while the
	 * preference writes below run at once on this thread.
	 */
	public void userLoginChecked(int userId) {
		mProgress.dismiss();

		if (userId > 0) {
			new ParsePlacesCategoriesAsyncTask(this)
					.execute(getActivity());
			// The credentials are read again from the login fields rather than taken from
			// loginUser's arguments.
			prefsEditor.putString("userId", String.valueOf(userId));
			prefsEditor.putBoolean("online", true);
			prefsEditor.putBoolean("guest", false);
			prefsEditor.putString("username", et_login_username.getText()
					.toString());
			prefsEditor.putString("password", et_login_password.getText()
					.toString());
			sharedPreferenceSaver.savePreferences(prefsEditor);
			// Push registration is requested only while "registered" is false; logoutUser resets
			// it, so the next login requests it again.
			if (!prefs.getBoolean("registered", false)) {
				C2DMessaging.register(getActivity(), "push-sender@mail.example");
			}

		} else if (userId == 0) {
			logoutUser();
		} else {
			logoutUser();
			UIUtils.showErrorDialog(getString(R.string.profile_wrong_data),
					getActivity());
		}

	}

	public void categoriesUpdating() {

	}

	/**
	 * This is the last step of the login path. A null or empty list leaves the previously stored
	 * categories in place, and navigation happens either way.
	 */
	public void categoriesUpdated(ArrayList<PlaceCategory> places) {
		try {
			if (places != null) {
				if (places.size() > 0) {
					// we store the categories so we can search the values
					// later.
					UIUtils.setPlacesCategories(places);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With GPS off, the screen stays open behind the dialog instead of going home.
		if (!UIUtils.getGPSStatus(getActivity())) {
			// dialogShown tells onResume to remove the location updates
			// and go on to the home screen
			dialogShown = true;
			showGPSDialog(getActivity());
		} else {
			((sicurApp) getActivity().getApplication())
					.requestFirstLocationUpdates();
			getActivity().finish();
			startActivity(new Intent(getActivity(), HomeActivity.class));
		}

	}

	public void userRegistering() {
		mProgress = UIUtils.showProgressDialog(getActivity(),
				getString(R.string.loading));
		mProgress.show();
	}

	/**
	 * 0 and -1 to -6 are failures: -1 means a mail error, -2 a username error, and the rest show a
	 * generic error. Any other value, such as 42, is taken as the new user id and stored as "42".
	 */
	public void userRegistered(int result) {
		mProgress.dismiss();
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
					getString(R.string.profile_create_error), getActivity());
			break;
		case -4:
			UIUtils.showErrorDialog(
					getString(R.string.profile_create_error), getActivity());
			break;
		case -5:
			UIUtils.showErrorDialog(
					getString(R.string.profile_create_error), getActivity());
			break;
		case -6:
		case 0: // the request failed
			UIUtils.showErrorDialog(
					getString(R.string.profile_create_error), getActivity());
			break;
		default:
			prefsEditor.putString("username", et_register_username.getText()
					.toString());
			prefsEditor.putString("password", et_register_password.getText()
					.toString());
			// save the userId from the return value
			prefsEditor.putString("userId", String.valueOf(result));
			prefsEditor.putBoolean("online", true);
			prefsEditor.putBoolean("guest", false);
			sharedPreferenceSaver.savePreferences(prefsEditor);
			// Unlike the login path, registration always requests push registration, without
			// checking "registered".
			C2DMessaging.register(getActivity(), "push-sender@mail.example");
			if (!UIUtils.getGPSStatus(getActivity())) {
				// dialogShown tells onResume to remove the location updates
				// and go on to the home screen
				dialogShown = true;
				showGPSDialog(getActivity());
			} else {
				((sicurApp) getActivity().getApplication())
						.requestFirstLocationUpdates();
				getActivity().finish();
				startActivity(new Intent(getActivity(), HomeActivity.class));
			}
			break;
		}

	}

	/**
	 * Resets every session key, including the push registration state, to logged-out defaults and
	 * saves them in one batch.
	 */
	public void logoutUser() {
		prefsEditor.putBoolean("online", false);
		prefsEditor.putBoolean("guest", false);
		prefsEditor.putString("userId", "0");
		prefsEditor.putString("username", "");
		prefsEditor.putString("password", "");
		prefsEditor.putBoolean("registered", false);
		prefsEditor.putString("registrationId", "");
		sharedPreferenceSaver.savePreferences(prefsEditor);
	}

	/**
	 * The dialog cannot be dismissed with back. "Yes" opens location settings and keeps this
	 * activity, so the return is handled in onResume; "no" goes straight to the home screen.
	 */
	public void showGPSDialog(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.events_no_gps)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// The settings screen is started in a new task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								((sicurApp) getActivity().getApplication())
										.requestFirstLocationUpdates();
								getActivity().finish();
								startActivity(new Intent(getActivity(),
										HomeActivity.class));
							}
						});
		builder.show();
	}

	/**
	 * RELATIVE_TO_PARENT values are fractions of the parent's width, so the view starts one full
	 * width to the right (+1.0) and ends in place (0.0) over 350 ms, speeding up.
	 */
	public static Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(350);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Moves from in place to one full width to the left (-1.0), so it pairs with
	 * inFromRightAnimation.
	 */
	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outtoLeft.setDuration(350);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Starts one width to the left and ends in place; it is played with outToRightAnimation when
	 * going back.
	 */
	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(350);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Moves from in place to one full width to the right, mirroring outToLeftAnimation.
	 */
	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outtoRight.setDuration(350);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

}
