package com.syvavan.applockandvault.breakin;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.syvavan.applockandvault.util.SerialAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FrontCameraCapture {
	private PhotoListener listener;
	private Context context;

	private Camera camera;
	private boolean closeRequested = false;
	private boolean capturing = false;

	private SurfaceTexture previewTexture = new SurfaceTexture(0);


	public FrontCameraCapture(Context context, PhotoListener listener) {
		this.listener = listener;
		this.context = context;

	}

	private Camera openFrontCamera() {
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		int numCameras = Camera.getNumberOfCameras();

		for (int i = 0; i < numCameras; i++) {

			try {
				Camera.getCameraInfo(i, cameraInfo);

				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cam = Camera.open(i);

					Camera.Parameters parameters = cam.getParameters();
					parameters.setRotation(cameraInfo.orientation);

					if (parameters.getSupportedPreviewSizes() != null) {
						Camera.Size previewSize = chooseBestSize(parameters.getSupportedPreviewSizes());
						parameters.setPreviewSize(previewSize.width, previewSize.height);
					}
					// The picture size must be one the camera offers for pictures.
					if (parameters.getSupportedPictureSizes() != null) {
						Camera.Size pictureSize = chooseBestSize(parameters.getSupportedPictureSizes());
						parameters.setPictureSize(pictureSize.width, pictureSize.height);
					}

					cam.setParameters(parameters);
					break;

				}


			} catch (RuntimeException e) {
				Log.e("FrontCamera", "Camera failed to open: " + e.getLocalizedMessage());
				// A camera that opened is kept rather than left open while the next one opens.
				if (cam != null) {
					break;
				}
			}
		}

		return cam;
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		previewTexture.release();
	}

	public synchronized void close() {
		if (camera != null) {
			new ReleaseCameraTask().executeSerial();
		}
		closeRequested = true;
	}

	public void takePicture() {
		if (camera != null && !capturing) {
			try {
				camera.setPreviewTexture(previewTexture);
				camera.startPreview();


				capturing = true;
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						new SavePhotoTask(data).executeSerial();
						capturing = false;
					}
				});


			} catch (Exception e) {
				e.printStackTrace();
				capturing = false;
			}

		}

	}

	public void openCameraAsync() {

		new OpenCameraTask().executeSerial();
	}

	public interface PhotoListener {
		void onPhotoSaved(String photoPath);
	}


	// Largest size below 1024 in both dimensions, else the largest size available.
	private Camera.Size chooseBestSize(List<Camera.Size> sizes) {
		Camera.Size bestSize;

		Collections.sort(sizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size size1, Camera.Size size2) {
				if (size1.width < size2.width)
					return 1;
				else if (size1.width > size2.width)
					return -1;
				else {
					if (size1.height < size2.height)
						return 1;
					else if (size1.height > size2.height)
						return -1;
				}

				return 0;
			}
		});

		bestSize = null;
		for (Camera.Size size : sizes) {
			if (size.width < 1024 && size.height < 1024) {
				bestSize = size;
				break;
			}

		}

		if (bestSize == null) {
			bestSize = sizes.get(0);
		}
		return bestSize;
	}

	private boolean saveToFile(byte[] data, String photoName) {
		OutputStream outputStream = null;

		try {
			outputStream = context.openFileOutput(photoName, Context.MODE_PRIVATE);
			outputStream.write(data, 0, data.length);
			outputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private class SavePhotoTask extends SerialAsyncTask<Void, Void, Boolean> {
		private String fileName;
		private byte[] data;

		public SavePhotoTask(byte[] data) {
			this.data = data;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			fileName = "breakin" + System.currentTimeMillis() + ".jpg";
			return saveToFile(data, fileName);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (listener != null) {
				if (result) {
					listener.onPhotoSaved(fileName);
				} else {
					listener.onPhotoSaved(null);
				}
			}

		}
	}

	private class OpenCameraTask extends SerialAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			Camera cam = openFrontCamera();
			// Under the same lock as close(), so a close during the open releases this camera.
			synchronized (FrontCameraCapture.this) {
				if (cam != null && closeRequested) {
					camera = cam;
					releaseCamera();
				} else
					camera = cam;
			}

			return null;
		}
	}

	private class ReleaseCameraTask extends SerialAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			releaseCamera();
			return null;
		}
	}


}
