package com.app.inboxhr;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * First screen of the admin attendance punch. Shows the camera preview; the photo taken is kept
 * in FrontEngine's image data, where ConfirmationActivity shows it and sends it with the punch,
 * and the team member is picked next in SelectTeamMemberActivity.
 */
public class CameraPreviewActivity extends NotificationActivity implements SurfaceHolder.Callback, Camera.PictureCallback {
	SurfaceView previewSurface;
	SurfaceHolder previewHolder;
	TextView captureText;
	Camera camera;
	/**
	 * Set on the capture tap, so a second tap waits for the picture in progress.
	 */
	boolean capturing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_preview);
		// The punch made next carries the position this service keeps in FrontEngine.
		startService(new Intent(this, LocationManagerService.class));
		previewSurface = (SurfaceView) findViewById(R.id.camera_preview_surface);
		captureText = (TextView) findViewById(R.id.camera_preview_capture);
		captureText.setTypeface(boldFont);
		captureText.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());
		captureText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
		previewHolder = previewSurface.getHolder();
		previewHolder.addCallback(this);
		captureText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera != null && !capturing) {
					capturing = true;
					camera.takePicture(null, null, CameraPreviewActivity.this);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		capturing = false;
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			// The camera is missing or held by another app; the capture tap then does nothing.
			e.printStackTrace();
			camera = null;
		}
		if (previewHolder.getSurface() != null && previewHolder.getSurface().isValid()) {
			startPreview(previewHolder);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/**
	 * JPEG callback of takePicture: the photo goes to FrontEngine and the member list opens.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		FrontEngine.getInstance().setImageData(data);
		startActivity(new Intent(CameraPreviewActivity.this, SelectTeamMemberActivity.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
