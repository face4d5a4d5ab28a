/*
 * Hosts ProfileTakePhotoFragment and runs the camera capture for it. When the fragment reports
 * that the camera was chosen, openCamera inserts an image entry into MediaStore and starts the
 * capture intent with that entry's URI as output. A successful result with request code 1 hands
 * the same URI to the fragment. The fragment and URI are saved in instance state and restored in
 * both onCreate and onRestoreInstanceState, so a recreated instance still has them when the camera
 * result arrives.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.ProfileTakePhotoFragment;

public class ProfileTakePhoto extends BaseSinglePaneActivity implements ProfileTakePhotoFragment.OnProfileCameraStartedListener {
    
    /**
     * Set by openCamera before the capture starts, and the only link to the captured picture
     * afterwards.
     */
    Uri cameraUri;
    private FragmentManager fragmentManager;
    ProfileTakePhotoFragment mMakePictureFragment;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	fragmentManager = getSupportFragmentManager();
	// After recreation, the saved fragment and URI are restored; the camera's result, which comes
	// after this, hands the picture to the fragment.
	if(savedInstanceState != null) {
	    mMakePictureFragment = (ProfileTakePhotoFragment) fragmentManager.getFragment(savedInstanceState, EventyConstants.PROFILE_PHOTO_FRAGMENT);
	    String cameraString = savedInstanceState.getString(EventyConstants.PROFILE_CONTENT_URI);
	    if(!TextUtils.isEmpty(cameraString)) {
		cameraUri = Uri.parse(cameraString);
	    }
	}
    }
    
    @Override
    protected Fragment onCreatePane() {
        // Kept in a field so that onSaveInstanceState can store this fragment and onActivityResult
        // can reach it.
        mMakePictureFragment =  new ProfileTakePhotoFragment();
	return mMakePictureFragment;
    }
    
    @Override 
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	getActivityHelper().setupSubActivity();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	fragmentManager.putFragment(savedInstanceState, EventyConstants.PROFILE_PHOTO_FRAGMENT, mMakePictureFragment);		
	// The URI exists only after a capture has been started; the restore code skips an absent or
	// empty value.
	if(cameraUri!=null) {
	    savedInstanceState.putString(EventyConstants.PROFILE_CONTENT_URI, cameraUri.toString());
	}      
	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	if(savedInstanceState != null) {
	    mMakePictureFragment = (ProfileTakePhotoFragment) fragmentManager.getFragment(savedInstanceState, EventyConstants.PROFILE_PHOTO_FRAGMENT);
	    String cameraString = savedInstanceState.getString(EventyConstants.PROFILE_CONTENT_URI);
	    if(!TextUtils.isEmpty(cameraString)) {
		cameraUri = Uri.parse(cameraString);
	    }
	}
     
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	try {
	    switch(requestCode) {
	    case 1:
		// Request code 1 matches the one used in openCamera. Cancelled results, other codes and a
		// missing fragment are ignored, exceptions are only printed, and super is always called
		// afterwards.
		if(resultCode == RESULT_OK && mMakePictureFragment != null) {
		mMakePictureFragment.getPictureFromCamera(cameraUri);
		}
		break;
	    }
	    } catch (Exception e) {
		e.printStackTrace();
	    }
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /* Launches the camera to capture the profile picture */
    public void openCamera() {
	// The MediaStore insert creates an empty image row and returns its content URI, which
	// EXTRA_OUTPUT tells the camera app to write the picture into.
	String fileName = "user_pic.png";
	ContentValues values = new ContentValues();
	values.put(MediaStore.Images.Media.TITLE, fileName);
	values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
	cameraUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
	intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	// The request code must stay 1 to match the case in onActivityResult.
	startActivityForResult(intent, 1);
    }

    @Override
    public void onCameraSelected() {
	openCamera();
    }
}
