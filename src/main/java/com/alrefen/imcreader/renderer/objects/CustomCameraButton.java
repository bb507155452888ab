/*
 * Builds an image button for the camera screen that loads its picture from a file, scales its size
 * and position by objectScale, and on touch calls CameraActivity to take a picture, switch camera
 * or close, depending on its action string.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CustomCameraButton extends ImageView{

	private Bitmap image;
	private String action = "";

	public CustomCameraButton(Context context, String imageLocation, String color, int xPos, int yPos, int objectWidth, int objectHeight, String action, float objectScale) {
		super(context);

		this.image 	= BitmapFactory.decodeFile(imageLocation);
		this.action = action;
		// Size and position are scaled by objectScale. For example, 100x50 at scale 2 gives
		// 200x100.
		// An image that cannot be read leaves the button without a picture.
		Bitmap resizedImage = image == null ? null : Bitmap.createScaledBitmap(image, Math.round(objectWidth * objectScale), Math.round(objectHeight*objectScale), false);

		this.action = action;
		setImageBitmap(resizedImage);
		setX(xPos*objectScale);
		setY(yPos*objectScale);
		// The event type is not checked, so each touch event this listener receives triggers the
		// action; returning false leaves the event unconsumed.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(action.equals("takePhoto")){
					((CameraActivity)getContext()).takePicture();
				}
				if(action.equals("toggleCamera")){
					((CameraActivity)getContext()).switchCamera();
				}
				if(action.equals("closeCamera")){
					((CameraActivity)getContext()).finish();
				}
				return false;
			}
		});
	}






}
