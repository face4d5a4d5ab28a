/*
 * Lets the user start a camera capture, which the host activity handles through
 * OnProfileCameraStartedListener, or pick an image from the gallery, then shows that image and
 * returns it to the activity when the cancel button is pressed. The current photo lives in static
 * photoUri and photoFile, shared by the instance methods and by the static StoreByteImage, which
 * writes a rotated PNG and points both fields at it. onCreate seeds the fields from the "photoURI"
 * and "photoFile" arguments, onActivityResult and getPictureFromCamera replace them, and
 * onCreateView shows whatever they hold.
 */
package com.galbeza.apps.sicur.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileTakePhotoFragment extends Fragment {

	/**
	 * Set in onAttach; the take-photo button does nothing but call it, so the host activity does
	 * the capture.
	 */
	OnProfileCameraStartedListener mCameraStartedListener;

	String encodedImage;
	private Activity activity = null;

	/**
	 * Static, so the current photo outlives a recreated fragment; onCreate clears it only on a
	 * fresh start.
	 */
	private static Uri photoUri;
	private static File photoFile;

	private ImageView photoTaken;

	public interface OnProfileCameraStartedListener {
		public void onCameraSelected();
	}

	Handler photoHandler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails at attach time with a message
			// naming the activity.
			mCameraStartedListener = (OnProfileCameraStartedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnProfileCameraStartedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Get the photouri from the arguments */

		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		String myPhotoUri = intent
				.getStringExtra("photoURI");
		String myPhotoFile = intent
				.getStringExtra("photoFile");

		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// A fresh creation drops any photo left in the static fields; on recreation they are kept
		// unless the arguments supply a URI.
		if (savedInstanceState == null) {
			photoUri = null;
			photoFile = null;
		}
		// The file path is read only when a URI is present, so the two arguments are expected to
		// arrive together.
		if (!TextUtils.isEmpty(myPhotoUri)) {
			photoUri = Uri.parse(myPhotoUri);
			photoFile = new File(myPhotoFile);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// With no returned data, the photo already held in photoUri is shown again, resolved
		// through its real path.
		if (intent != null) {
			// Request code 0 is the one openPhotoLibrary uses for the gallery picker.
			if (requestCode == 0) {
				try {
					photoUri = intent.getData();
					photoFile = new File(UIUtils.getRealPathFromURI(photoUri,
							getActivity()));

					photoToPostChosen(photoFile);

				} catch (Exception e) {

					UIUtils.showErrorDialog(
							getString(R.string.error_uploading_photo),
							getActivity());
				}
			}

			// Request code 1 is handled the same way: the returned URI is resolved to a file path
			// and shown, and any failure becomes an error dialog.
			if (1 == requestCode) {
				try {
					photoUri = intent.getData();
					photoFile = new File(UIUtils.getRealPathFromURI(photoUri,
							getActivity()));

					photoToPostChosen(photoFile);

				} catch (Exception e) {

					UIUtils.showErrorDialog(
							getString(R.string.error_uploading_photo),
							getActivity());
				}
			}

		} else if (photoUri != null) {
			photoToPostChosen(new File(UIUtils
					.getRealPathFromURI(photoUri, getActivity())));
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = this.getActivity();
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_make_picture, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		root.findViewById(R.id.make_picture_take_photo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						mCameraStartedListener.onCameraSelected();
					}
				});

		root.findViewById(R.id.make_picture_grab_from_gallery)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openPhotoLibrary();
					}
				});

		root.findViewById(R.id.make_picture_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If there's no photo taken or chosen return
						// RESULT_CANCELED

						if (photoUri == null) {
							// With no photo the activity ends with RESULT_CANCELED; otherwise it
							// returns both values as strings under the same keys onCreate reads.
							activity.setResult(Activity.RESULT_CANCELED);

							activity.finish();

						} else {
							Intent data_return = new Intent();
							data_return.putExtra(
									"photoURI",
									photoUri.toString());
							data_return.putExtra(
									"photoFile",
									photoFile.toString());

							// Otherwise return the photo with RESULT_OK
							activity.setResult(Activity.RESULT_OK, data_return);
							activity.finish();
						}

					}
				});

		/* Get a reference of the image view and show the current photo */

		photoTaken = (ImageView) root.findViewById(R.id.make_picture_image);

		// Redraws the photo held in the static fields once the image view exists, for example
		// after recreation.
		if (photoUri != null) {
			photoToPostChosen(photoFile);
		}

		return root;
	}

	/* Save the byte[] to png */
	public static boolean StoreByteImage(Context mContext, byte[] imageData,
			int quality, String expName) {

		// The PNG always goes to user_pic.png at the external storage root and overwrites any
		// earlier file.
		File root = Environment.getExternalStorageDirectory();

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The decoder rounds the sample size down to a power of two, so a 2000x1500 image
			// decodes at about 500x375.
			options.inSampleSize = 5;

			Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length, options);

			Matrix mtx = new Matrix();
			// Rotating by 90 degrees swaps the sides: 500x375 becomes 375x500.
			mtx.postRotate(90);
			// Rotating Bitmap
			Bitmap rotatedBMP = Bitmap.createBitmap(myImage, 0, 0,
					myImage.getWidth(), myImage.getHeight(), mtx, true);

			FileOutputStream fileOutputStream = new FileOutputStream(
					root.toString() + "/user_pic.png");
			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream);

			// PNG is lossless, so the compressor ignores the quality value.
			rotatedBMP.compress(Bitmap.CompressFormat.PNG, quality, bos);

			// The inner finally closes the stream even if flush throws.
			try {
				bos.flush();
			} finally {
				bos.close();
			}

			// Points the shared fields at the new file; the image view is not refreshed here.
			photoFile = new File(root, "user_pic.png");
			photoUri = Uri.parse("file://" + root.toString() + "/user_pic.png");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected void openPhotoLibrary() {
		// The picker is limited to openable images, and request code 0 routes the result to the
		// first branch of onActivityResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 0);
	}

	/* Show the chosen photo in the image view */
	public Bitmap photoToPostChosen(File photoFile) {

		// Returns null if decoding fails; the exception is printed and swallowed, and the image
		// view keeps its previous background.
		Bitmap bm = null;
		try {
			bm = BitmapUtils.decodeFile(photoFile);
			photoTaken.setBackgroundDrawable(new BitmapDrawable(bm));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bm;
	}

	public void getPictureFromCamera(Uri photoUri) {
		try {

			// The URI is stored first, so if path resolution throws, photoUri is already updated
			// while photoFile keeps its old value.
			this.photoUri = photoUri;
			photoFile = new File(UIUtils.getRealPathFromURI(this.photoUri,
					getActivity()));

			photoToPostChosen(photoFile);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
