/*
 * Edits the logged-in user's profile. onCreate starts ParseUserDetailAsyncTask with the stored
 * userId, and its userDetailUpdated callback fills the fields, seeds ProfileEditActivity's static
 * date fields, loads a photo and advances the ViewSwitcher. Tapping the photo launches
 * ProfileTakePhoto for a result; the returned file is decoded, scaled and rounded into photoBitmap
 * and shown. The update button checks the passwords and starts UpdateUserAsyncTask. Its
 * userUpdating callback writes photoBitmap out as a PNG, and userUpdated reports the outcome. The
 * logout menu item clears the stored session keys and finishes with result code 9.
 */
package com.galbeza.apps.sicur.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.tasks.ParseUserDetailAsyncTask;
import com.galbeza.apps.sicur.tasks.UpdateUserAsyncTask;
import com.galbeza.apps.sicur.ui.phone.ProfileEditActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileTakePhoto;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.SharedPreferenceHelper;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileEditFragment
		extends
			Fragment
		implements
			ParseUserDetailAsyncTask.UserDetailResponder,
			View.OnClickListener,
			UpdateUserAsyncTask.UserUpdateResponder {

	EditText et_username;
	EditText et_email;
	EditText et_password;
	EditText et_password_confirm;
	EditText et_birthday;
	EditText et_realname;
	EditText et_company;
	EditText et_charge;
	ToggleButton tb_birthday;
	ToggleButton tb_realname;
	ToggleButton tb_company;
	ToggleButton tb_charge;

	ProgressBar progressBar;
	ViewSwitcher switcher;
	/**
	 * Id handed to the host activity's showDialog when the birthday field is touched.
	 */
	static final int DATE_DIALOG_ID = 0;

	/**
	 * Set together from ProfileTakePhoto's result and passed back to it on the next launch;
	 * photoFile is also reassigned in userUpdating when the bitmap is written out.
	 */
	String photoUri;
	File photoFile;

	ImageView iv_photo;
	/**
	 * Scaled, rounded copy of the chosen photo; userUpdating writes a file only while this is
	 * non-null.
	 */
	Bitmap photoBitmap = null;
	String photoFileString;

	ProgressDialog mProgress;

	/**
	 * True when the fragment is recreated from saved state; userDetailUpdated then keeps a local
	 * photo instead of loading the server thumbnail.
	 */
	Boolean hasData = false;

	// saved preferences
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected SharedPreferenceHelper sharedPreferenceSaver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		prefs = getActivity().getSharedPreferences(
				EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		sharedPreferenceSaver = new SharedPreferenceHelper(getActivity());

		// with saved state, a photo chosen meanwhile is not replaced by the server's
		if (savedInstanceState != null) {
			try {
				hasData = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			hasData = false;
		}

		// "0" is the fallback when no id is stored, the same value logoutUser writes; the result
		// arrives through userDetailUpdated.
		new ParseUserDetailAsyncTask(this).execute(prefs.getString("userId", "0"));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		@SuppressWarnings("ConstantConditions")
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_profile_edit, null);

		et_username = (EditText) root
				.findViewById(R.id.profile_edit_username);
		et_email = (EditText) root.findViewById(R.id.profile_edit_email);
		et_password = (EditText) root.findViewById(R.id.profile_edit_password);
		et_password_confirm = (EditText) root
				.findViewById(R.id.profile_edit_password_confirm);
		et_birthday = (EditText) root
				.findViewById(R.id.profile_edit_birthday);
		et_realname = (EditText) root
				.findViewById(R.id.profile_edit_realname);
		et_company = (EditText) root
				.findViewById(R.id.profile_edit_company_school);
		et_charge = (EditText) root
				.findViewById(R.id.profile_edit_charge_course);

		// Returning false lets the EditText still handle the touch; onTouch runs for every motion
		// event of a gesture, so showDialog is requested for each one.
		et_birthday.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getActivity().showDialog(DATE_DIALOG_ID);
				return false;
			}
		});

		tb_birthday = (ToggleButton) root
				.findViewById(R.id.profile_edit_toggle_birthday);
		tb_realname = (ToggleButton) root
				.findViewById(R.id.profile_edit_toggle_realname);
		tb_company = (ToggleButton) root
				.findViewById(R.id.profile_edit_toggle_company_school);
		tb_charge = (ToggleButton) root
				.findViewById(R.id.profile_edit_toggle_charge_course);

		progressBar = (ProgressBar) root
				.findViewById(R.id.progressbar_edit_profile);
		switcher = (ViewSwitcher) root.findViewById(R.id.profile_edit_Switcher);

		iv_photo = (ImageView) root.findViewById(R.id.profile_edit_photo);

		root.findViewById(R.id.profile_edit_btn_update).setOnClickListener(
				this);
		root.findViewById(R.id.profile_edit_btn_about).setOnClickListener(this);
		root.findViewById(R.id.profile_edit_photo).setOnClickListener(this);

		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.profile_edit_photo :
				Intent takePhotoIntent = new Intent(getActivity(), ProfileTakePhoto.class);
				// Extras are added only when a photo was already picked; photoFile is non-null
				// then because onActivityResult sets both fields together.
				if (!TextUtils.isEmpty(photoUri)) {
					takePhotoIntent.putExtra("photoURI", photoUri);
					takePhotoIntent.putExtra("photoFile", photoFile.toString());
				}
				startActivityForResult(takePhotoIntent, 0);
				break;
			case R.id.profile_edit_btn_update :
				// Only a password mismatch blocks the update; blank fields are sent as they are.
				if (checkPassword()) {
					createUserPhotoFile();
				} else {
					UIUtils.showErrorDialog(
							getString(R.string.profile_create_error_password),
							getActivity());
				}
				break;
			case R.id.profile_edit_btn_about :
				UIUtils.showAboutUsDialog(getActivity());
				break;
			default :
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_user_menu_items, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.edit_user_logout :
				handled = true;
				logoutUser();
				// Result code 9 is what the calling activity receives after a logout.
				getActivity().setResult(9);
				getActivity().finish();
				break;
			default :
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {

			case 0 :
				// Request code 0 matches the startActivityForResult call in onClick; cancelled
				// captures leave the current photo untouched.
				if (Activity.RESULT_OK == resultCode) {
					photoUri = intent.getStringExtra("photoURI");
					photoFileString = intent.getStringExtra("photoFile");
					photoFile = new File(photoFileString);
					photoPost(photoFile);
				}
				break;
			default :
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);

	}

	public void updateDisplayDate(int mYear, int mMonth, int mDay) {
		// The month arrives zero-based, and no zero padding is added: (1990, 0, 5) becomes
		// "1990-1-5".
		et_birthday.setText(new StringBuilder().append(mYear).append("-")
				.append(mMonth + 1).append("-").append(mDay));
	}

	// Post Image
	public void photoPost(final File picFile) {
		// Cleared first so that a failed decode leaves it null and userUpdating writes no stale
		// image.
		this.photoBitmap = null;

		try {
			photoBitmap = BitmapUtils.decodeFile(picFile);
			// Forced to 260x260 whatever the source aspect ratio, so non-square photos are
			// stretched.
			photoBitmap = Bitmap.createScaledBitmap(photoBitmap, 260, 260, true);
			photoBitmap = BitmapUtils.getRoundedCornerBitmap(photoBitmap, EventyConstants.ROUNDED_IMAGE_PIXELS);
			// The cast expects a BitmapDrawable; any other drawable throws and is caught below,
			// which leaves the old image shown.
			Bitmap shown = ((BitmapDrawable) iv_photo.getDrawable()).getBitmap();
			// the placeholder's bitmap is shared by every view that shows it
			if (shown != ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_people_foto_default)).getBitmap())
				shown.recycle();
			iv_photo.setImageBitmap(photoBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createUserPhotoFile() {

		// Despite the name, this only builds the User and starts the update task; any exception is
		// just logged.
		try {

			User updateUser = createUserFromData();

			new UpdateUserAsyncTask(this).execute(updateUser);
		} catch (Exception e) {
			Log.e("BROKEN", "Could not write file " + e.getMessage());
		}

	}

	private User createUserFromData() {
		User updateUser = new User();

		// The id comes from preferences, not the form; an image is attached only when photoFile is
		// set.
		updateUser.setId(prefs.getString("userId", "0"));
		updateUser.setBirthday(et_birthday.getText().toString());
		updateUser.setBirthdayOn(tb_birthday.isChecked());
		updateUser.setCharge(et_charge.getText().toString());
		updateUser.setChargeOn(tb_charge.isChecked());
		updateUser.setCompany(et_company.getText().toString());
		updateUser.setCompanyOn(tb_company.isChecked());
		updateUser.setEmail(et_email.getText().toString());
		updateUser.setPassword(et_password.getText().toString());
		updateUser.setRealname(et_realname.getText().toString());
		updateUser.setRealnameOn(tb_realname.isChecked());
		updateUser.setUsername(et_username.getText().toString());
		if (photoFile != null) {
			updateUser.setImageFile(photoFile);
		}

		return updateUser;
	}

	public void updateUserData() {
		// Public entry point for a refetch; the result again flows through userDetailUpdated.
		new ParseUserDetailAsyncTask(this).execute(prefs.getString("userId", "0"));
	}

	@Override
	public void userDetailUpdating() {
	}

	@Override
	public void userDetailUpdated(User myUser) {
		// An empty username is treated as a failed fetch: the fields stay as they are and the
		// switcher is not advanced.
		if (!TextUtils.isEmpty(myUser.getUsername())) {
			et_username.setText(myUser.getUsername());
			et_email.setText(myUser.getEmail());
			// Both password fields take the locally stored password, so checkPassword passes
			// unless the user edits one of them.
			et_password.setText(prefs.getString("password", ""));
			et_password_confirm.setText(prefs.getString("password", ""));

			et_birthday.setText(myUser.getBirthday());

			// The all-zero date and any unparsable date seed the activity's date fields with 1, 1,
			// 1980. Otherwise "1990-07-15" splits into mYear 1990, mMonth 7 and mDay 15, with the
			// month kept as written.
			if (myUser.getBirthday().equals("0000-00-00")) {
				ProfileEditActivity.mDay = 1;
				ProfileEditActivity.mMonth = 1;
				ProfileEditActivity.mYear = 1980;
			} else {
				try {
					String[] arrayFecha = myUser.getBirthday().split("-");
					ProfileEditActivity.mDay = Integer.valueOf(arrayFecha[2]);
					ProfileEditActivity.mMonth = Integer.valueOf(arrayFecha[1]);
					ProfileEditActivity.mYear = Integer.valueOf(arrayFecha[0]);
				} catch (Exception e) {
					ProfileEditActivity.mDay = 1;
					ProfileEditActivity.mMonth = 1;
					ProfileEditActivity.mYear = 1980;
				}
			}
			et_realname
					.setText(!TextUtils.isEmpty(myUser.getRealname()) ? myUser
							.getRealname() : "");
			et_company
					.setText(!TextUtils.isEmpty(myUser.getCompany()) ? myUser
							.getCompany() : "");
			et_realname
					.setText(!TextUtils.isEmpty(myUser.getRealname()) ? myUser
							.getRealname() : "");
			et_charge
					.setText(!TextUtils.isEmpty(myUser.getCharge()) ? myUser
							.getCharge() : "");

			tb_birthday.setChecked(myUser.isBirthdayOn());
			tb_realname.setChecked(myUser.isRealnameOn());
			tb_company.setChecked(myUser.isCompanyOn());
			tb_charge.setChecked(myUser.isChargeOn());

			// photo
			if (!hasData || photoFile == null) {
				if (!TextUtils.isEmpty(myUser.getImageThumb())) {
					BitmapUtils.fetchImage(getActivity(),
							myUser.getImageThumb(), null,
							null, new BitmapUtils.OnFetchCompleteListener() {

								@Override
								public void onFetchComplete(Object cookie,
										Bitmap result) {
									// The rounded version is shown and the fetched bitmap is then
									// recycled; a null result falls back to the placeholder.
									if (result != null) {
										iv_photo.setImageBitmap(BitmapUtils
												.getRoundedCornerBitmap(result, EventyConstants.ROUNDED_IMAGE_PIXELS));
										result.recycle();
									} else {
										iv_photo.setImageResource(R.drawable.ic_people_foto_default);
									}
								}

								@Override
								public void onFetchUpdating() {
									// Blanks the photo while the fetch is in progress.
									iv_photo.setImageBitmap(null);
								}
							});
				}
			} else {
				photoPost(photoFile);
			}

			// Reached only after the fields are filled, so the switcher moves on just once per
			// successful fetch.
			switcher.showNext();
		}
	}

	public void logoutUser() {
		// Resets every session key; userId goes back to "0", the fallback that reads in this
		// fragment use.
		prefsEditor.putBoolean("online", false);
		prefsEditor.putBoolean("guest", false);
		prefsEditor.putString("userId", "0");
		prefsEditor.putString("username", "");
		prefsEditor.putString("password", "");
		prefsEditor.putBoolean("registered", false);
		prefsEditor.putString("registrationId", "");
		sharedPreferenceSaver.savePreferences(prefsEditor);
	}

	private boolean checkPassword() {
		// Same exact, case-sensitive comparison as at sign-up; two empty fields match.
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

	@Override
	public void userUpdating() {
		// Dismissed in userUpdated, which relies on this having been called first.
		mProgress = UIUtils.showProgressDialog(getActivity(), getString(R.string.loading));
		mProgress.show();
		// if a image show, put it in storage to upload
		File root = Environment.getExternalStorageDirectory();
		// The file is written only when external storage is writable and a photo was chosen; it
		// overwrites user_pic.png each time, and the quality value 100 has no effect for PNG.
		if (root.canWrite()) {
			if (photoBitmap != null) {
				photoFile = new File(root, "user_pic.png");
				FileOutputStream out;
				try {
					out = new FileOutputStream(photoFile);
					photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void userUpdated(int result) {
		mProgress.dismiss();
		// Any positive result counts as success; zero or a negative value shows the wrong-data
		// message.
		if (result > 0) {
			UIUtils.showInfoDialog(
					getString(R.string.profile_update_succesful),
					getActivity());
		} else {
			UIUtils.showInfoDialog(getString(R.string.profile_wrong_data),
					getActivity());
		}
	}
}
