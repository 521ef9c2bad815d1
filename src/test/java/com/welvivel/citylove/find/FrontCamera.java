package com.welvivel.citylove.find;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's front camera as the host has it: takePicture hands the app a real JPEG (the plain
 * ShadowCamera hands an empty one), the picture the user took.
 */
@Implements(Camera.class)
public class FrontCamera extends ShadowCamera {

	static byte[] picture;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, null);
		}
	}
}
