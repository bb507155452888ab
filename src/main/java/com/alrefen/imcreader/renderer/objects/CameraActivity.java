/*
 * Full-screen, landscape-locked camera screen that shows a live preview and overlays buttons
 * described by the OBJECTJSON intent extra. The surface callbacks own the camera's lifecycle:
 * surfaceCreated opens camera 0, surfaceChanged (re)starts the preview, and surfaceDestroyed stops
 * and releases it. takePicture and switchCamera therefore assume the surface already exists. A
 * captured JPEG is shrunk, Base64-encoded into RendererActivity.encodedBitmap, and the activity
 * then finishes.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	
	/**
	 * Tracks whether startPreview is running, so surfaceChanged can stop the old preview before
	 * restarting it.
	 */
	private boolean previewing = false;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	/**
	 * Flipped between 0 and 1 by switchCamera.
	 */
	private int currentCameraId = 0;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Factor that maps the fixed 1024x768 design frame onto the real screen; it is set by
	 * calculateViewDimensions.
	 */
	private float scale;
	
	public ShutterCallback myShutterCallback = new ShutterCallback() {
		
		@Override
		public void onShutter() {
			
		}
	};
	
	public PictureCallback myPictureCallback_RAW = new PictureCallback() {
		// Do nothing
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
		}
	};
	
	public PictureCallback myPictureCallback_JPG = new PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
			Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);			

			float density = getBaseContext().getResources().getDisplayMetrics().density;
			
			int h = (int) (100 * density);		
			
			// Width keeps the photo's aspect ratio. Multiplying before the integer division keeps
			// precision: with density 2, h=200, and a 1600x1200 photo gives w=200*1600/1200=266.
			int w = h* bitmapPicture.getWidth() / bitmapPicture.getHeight();
			
			Bitmap scaledImage = Bitmap.createScaledBitmap(bitmapPicture, w, h, true);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			scaledImage.compress(Bitmap.CompressFormat.JPEG,100,baos);
			
			// NO_WRAP yields a single line with no inserted newlines.
			String imageEncoded = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);
			
			// The result is returned through a static field, not an activity result, so the caller
			// must read it after this activity finishes.
			RendererActivity.encodedBitmap = imageEncoded;
			
			CameraActivity.this.finish();	
			
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_layout);		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//hide statusbar of Android
		
		getWindow().setFormat(PixelFormat.UNKNOWN);
		
		// calculateViewDimensions runs after this request but reads the orientation in effect at
		// that moment.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
		calculateViewDimensions();
		
		surfaceView = (SurfaceView) findViewById(R.id.camerapreview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		
		// Preview is sized as the design frame times scale, so it fits the screen without
		// distortion.
		surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(screenWidth * scale), Math.round(screenHeight * scale)));

		setUpCustomButtons();
		
	}
	
	private void setUpCustomButtons(){
	
		String localPath = getIntent().getStringExtra("PATH");
		String objectJsonStringPath = getIntent().getStringExtra("OBJECTJSON");
		objectJsonStringPath = URIHelper.getInstance().decodeURIPath(objectJsonStringPath);
		JsonElement objectJsonArray = new JsonParser().parse(objectJsonStringPath);
		
		// Expects a JSON array whose first element holds camera.landscape, an array of button
		// objects.
		JsonArray orientationArray = objectJsonArray.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray();
		 
		int orientationSize = orientationArray.size();
		
		for(int i=0;i<orientationSize;i++){
			JsonObject button = (JsonObject) objectJsonArray.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray().get(i);
		
			// Buttons missing any of the seven required keys are silently skipped.
			if(button.has("image") && button.has("bgColor") && button.has("x") && button.has("y") && button.has("width") && button.has("height") && button.has("action")){			
				// Skip the toggle button when there is only one camera.
				if(button.get("action").getAsString().equals("toggleCamera") && Camera.getNumberOfCameras()<=1) continue;
				addButton(button, localPath);
			}
		}
		
	}
	
	private void addButton(JsonObject button, String localPath){
				
			// The image path is the PATH extra joined with the button's image name; scale is
			// passed so the button matches the scaled preview.
			CustomCameraButton cameraButton = new CustomCameraButton(this, localPath+"/"+button.get("image").getAsString(), button.get("bgColor").getAsString(), button.get("x").getAsInt(), button.get("y").getAsInt(), button.get("width").getAsInt(), button.get("height").getAsInt(), button.get("action").getAsString(), scale);
			
			RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.cameraLayout);
			if(cameraLayout != null)
				cameraLayout.addView( cameraButton);
			
	}
	
	public void takePicture() {
		camera.setPreviewCallback(null);
		camera.takePicture(myShutterCallback, null, myPictureCallback_JPG);
	}
	
	public void switchCamera(){
		// Only one client can hold a camera, so the current one is stopped and released before the
		// other id is opened.
		if (Camera.getNumberOfCameras() > 1) {
			// stop, current, preview
			camera.stopPreview();

			// Release the current camera
			camera.release();

			if (currentCameraId == 0) {
				currentCameraId = 1;
			} else {
				currentCameraId = 0;
			}

			// Open new camera
			camera = Camera.open(currentCameraId);

			try {
				// reattach callback
				camera.setPreviewDisplay(surfaceHolder);
				// start preview
				camera.startPreview();
				previewing = true;

			} catch (IOException e) {

				e.printStackTrace();
			}

		}

	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		// A surface size or format change requires stopping the preview before attaching it again.
		if (previewing) {
			camera.stopPreview();
			previewing = false;	
		}
		if (camera != null) {
			try {
					
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				previewing = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
			// Always opens camera id 0 and sets the free-form "orientation" parameter to
			// landscape.
			camera = Camera.open(0);	
			Parameters cameraSettings = camera.getParameters();
			
			cameraSettings.set("orientation", "landscape");
			
			camera.setParameters(cameraSettings);	

	}
			
		
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing frees the camera for other apps, and nulling it stops surfaceChanged from
		// using a released instance.
		camera.stopPreview();
		camera.release();
		camera = null;
		previewing = false;		
	}
	
	/**
	 * Example: a 1280x800 landscape screen gives scale=1280/1024=1.25, but 768*1.25=960 exceeds
	 * 800, so scale becomes 800/768≈1.04 and the preview is about 1067x800.
	 */
	private void calculateViewDimensions(){
		
		if(SupportUtilities.isLandscape(this)){
			this.screenWidth = 1024;
			this.screenHeight = 768;
		}
		else{
			this.screenWidth = 768;
			this.screenHeight = 1024;
		}
		
		// Calculate the scale.
		scale = (float) SupportUtilities.getScreenWidth(this) / screenWidth;
		
		// If the screenheight * scale is greater than the actual screen height we
		// need to alter our scaling.
		if (((float) screenHeight * scale) > SupportUtilities.getScreenHeight(this)) {			
			scale = (float) SupportUtilities.getScreenHeight(this) / screenHeight;			
		}
	}
}
