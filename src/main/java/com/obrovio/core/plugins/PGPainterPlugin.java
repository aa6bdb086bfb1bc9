/*
 * Launches a drawing screen for a signature or a free drawing from a Cordova call, and reports the
 * saved image back to the JavaScript caller. execute hands each action to a thread-pool task. That
 * task parses the arguments, builds a time-stamped output path in the temporary directory and
 * starts the painter activity through callPainter. callPainter records mType, and onActivityResult
 * uses it to pick the reply: a plain path for signatures, or a path-and-size JSON object for
 * drawings, after an optional gallery copy. mImagePath, mType, mSaveToGallery and mNotifyOnCancel
 * carry state from request to result, so a second call before the first result overwrites them.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.obrovio.core.activities.Common;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.painter.PainterActivity;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPainterPlugin extends BasePlugin {

	/**
	 * Error codes returned to the caller when a drawing request is rejected before the painter
	 * opens; value is the number passed to sendErrorResponse.
	 */
	enum PainterError {

		FileNotFound(100), BadBase64(101);

		private int value;

		PainterError(int n) {
			this.value = n;
		}
	}

	final String TYPE_DRAW = "draw";
	final String TYPE_SIGNATURE = "signature";
	boolean mResultResponse = false;

	/**
	 * Output path sent to the painter; onActivityResult replaces it with the path the painter
	 * returns.
	 */
	String mImagePath;
	/**
	 * Set by callPainter and read in onActivityResult to choose between the signature reply and
	 * the drawing reply.
	 */
	String mType = TYPE_SIGNATURE;
	private boolean mSaveToGallery = false;
	/**
	 * When true, a cancelled painter yields a null result instead of no result; set from each
	 * request's arguments.
	 */
	private boolean mNotifyOnCancel = false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Kept in a field because the reply is sent later, from onActivityResult or a pool thread,
		// not from this call.
		this.callbackContext = callbackContext;
		Log.d("Plugin", action);
		try {
			if (action.equals("GetSignature")) {
				getSignature(action, args, callbackContext);
				return true;
			} else if (action.equals("GetImageFromPaint")) {
				getImageFromPaint(action, args, callbackContext);
				return true;
			}
		} catch (Exception e) {
			// An exception here is reported through error, and the method then returns false, the
			// same as for an unknown action.
			error(callbackContext, action, e);
		}
		return false;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 103: painter activity request code
		if (requestCode == Common.RequestCodes.CALL_PAINTER) {
			if (resultCode == Activity.RESULT_OK) {
				// Set the result with the image path
				Bundle bundle = intent.getExtras();
				// The painter's returned path replaces the one sent, so the reply names the file
				// the painter actually wrote.
				mImagePath = bundle.getString("ImagePath");
				if (mType.equals(TYPE_SIGNATURE))
					sendGetSignatureResponse(mImagePath);
				else
					sendGetImageFromPaintResponse(mImagePath);
			} else {
				// Any result other than RESULT_OK counts as a cancel; see sendNullOrNoResult.
				sendNullOrNoResult(callbackContext);
			}
		}
	}

	/**
	 * Arguments are read by position on a pool thread: 0 is passed to callPainter as the painter
	 * type, 1 is an index into Bitmap.CompressFormat, 2 is the stroke width and 3 is
	 * notifyOnCancel.
	 */
	private void getSignature(String action, JSONArray args, CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String target = null;
					int compressFormat = 0;
					float strokeWidth = 6;

					// With no arguments at all, the painter is not opened and the caller gets an
					// insufficient-parameters reply.
					if (args.length() > 0) {
						target = args.getString(0);
						// The arguments are target, compressFormat, strokeWidth and notifyOnCancel.
						compressFormat = args.optInt(1, 0);
						strokeWidth = args.optInt(2, 6);

						// The path is built only when the temporary directory exists or can be
						// created; otherwise mImagePath keeps its previous value.
						if (FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
							String path = Path.getTemporaryDir() + System.currentTimeMillis();
							// The extension follows the chosen format; for example index 0 is
							// CompressFormat.JPEG.
							String ext = ImageHelper.getExtensionByCompressFormat(Bitmap.CompressFormat.values()[compressFormat]);
							mImagePath = String.format("%s.%s", path, ext);
						}

						// optBoolean gives false when the fourth argument is missing.
						mNotifyOnCancel = args.optBoolean(3);

						float width = Math.max(strokeWidth, 0); // if negative, set it to 0
						// callPainter turns on signature mode only when this first argument equals
						// "signature".
						callPainter(target, mImagePath, null, null, compressFormat, width);
					} else
						sendInsuficientParams(callbackContext);

				} catch (Exception e) {
					error(callbackContext, action, e);
				}

			}
		});
	}

	/**
	 * The first argument is a JSON string mapped onto GetImageFromPaintRequest; with no arguments
	 * the request stays null and defaults are used.
	 */
	private void getImageFromPaint(String action, JSONArray args, CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				GetImageFromPaintRequest request = null;
				try {
					String target;
					if (args.length() > 0) {
						target = args.getString(0);
						request = JsonHelper.fromJson(target, GetImageFromPaintRequest.class);
					}
					getImageFromPaint(callbackContext, request);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	/**
	 * Before the painter opens, the format index is clamped: -1 keeps the default 0, and a value
	 * equal to values().length is reset to 0.
	 */
	private void getImageFromPaint(CallbackContext callbackContext, GetImageFromPaintRequest request) {
		int compressFormat = 0;
		if (request != null) {
			if (request.getCompressFormat() >= 0)
				compressFormat = request.getCompressFormat();
		}

		if (compressFormat >= Bitmap.CompressFormat.values().length)
			compressFormat = 0;

		if (FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
			String path = Path.getTemporaryDir() + System.currentTimeMillis();
			String ext = ImageHelper.getExtensionByCompressFormat(Bitmap.CompressFormat.values()[(compressFormat)]);
			mImagePath = String.format("%s.%s", path, ext);
		}

		// A background file path takes precedence over Base64 data; if the chosen background fails
		// its check, an error is sent and the painter does not open.
		if (request != null) {
			mSaveToGallery = request.isSaveToGallery();
			mNotifyOnCancel = request.isNotifyOnCancel();
			float width = Math.max(request.getStrokeWidth(), 0); // if negative, set it to 0
			String backgroundImage = request.getBackgroundImage();
			if (backgroundImage != null) {
				if (FilesUtil.exists(backgroundImage))
					callPainter(TYPE_DRAW, mImagePath, backgroundImage, null, compressFormat, width);
				else
					sendErrorResponse(callbackContext, PainterError.FileNotFound.value, "File not found");
			} else {
				String backgroundImageBase64 = request.getBackgroundImageBase64();
				if (backgroundImageBase64 != null) {
					if (Base64Helper.isBase64Encoded(backgroundImageBase64))
						callPainter(TYPE_DRAW, mImagePath, null, backgroundImageBase64, compressFormat, width);
					else
						sendErrorResponse(callbackContext, PainterError.BadBase64.value, "Bad Base64");
				} else
					callPainter(TYPE_DRAW, mImagePath, null, null, compressFormat, width);
			}
		} else
			callPainter(TYPE_DRAW, mImagePath, null, null, 0, 6);
	}

	/**
	 * Builds the painter intent with localized titles and records mType before launching, so
	 * onActivityResult knows which reply to send.
	 */
	private void callPainter(String type, String imagePath, String backgroundImagePath, String backgroundImageBase64, int compressFormat, float strokeWidth) {
		Intent intent = new Intent(getActivity(), PainterActivity.class);
		intent.putExtra("ImagePath", imagePath);
		intent.putExtra("Signature", type.equals(TYPE_SIGNATURE));
		intent.putExtra("signatureTitle", LanguageManager.getText("SignatureTitle"));
		intent.putExtra("canvasTitle", LanguageManager.getText("CanvasTitle"));
		intent.putExtra("chooseColorTitle", LanguageManager.getText("ChooseColorTitleText"));
		intent.putExtra("strokeWidthTitle", LanguageManager.getText("StrokeWidthTitleText"));
		intent.putExtra("backgroundImagePath", backgroundImagePath);
		intent.putExtra("backgroundImageBase64", backgroundImageBase64);
		intent.putExtra("compressFormat", compressFormat);
		intent.putExtra("strokeWidth", strokeWidth);

		mType = type;

		cordova.startActivityForResult(this, intent, Common.RequestCodes.CALL_PAINTER);
	}

	/**
	 * On a pool thread, writes a thumbnail and returns the path as a plain string; it reads the
	 * field mImagePath, which onActivityResult has just set to the same value.
	 */
	private void sendGetSignatureResponse(final String imagePath) {

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					ImageHelper.saveThumbnail(mImagePath);
					callbackContext.success(mImagePath);
				} catch (Exception e) {
					sendErrorResponse(CommonError.GenericError.value, e.getMessage());
				}

			}
		});
	}

	private void sendGetImageFromPaintResponse(final String imagePath) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The size is taken in kilobytes before the gallery copy and the thumbnail are
					// made.
					long size = FilesUtil.getFileSize(imagePath, FilesUtil.SIZE_KB);

					if (mSaveToGallery)
						saveToGallery(imagePath);

					// create the thumbnail
					ImageHelper.saveThumbnail(imagePath);

					// getJsonObject converts the response into the JSON object passed to success.
					GetImageFromPaintResponse response = new GetImageFromPaintResponse(imagePath, size);

					JSONObject object = getJsonObject(response);
					callbackContext.success(object);
				} catch (Exception e) {
					sendErrorResponse(CommonError.GenericError.value, e.getMessage());
				}

			}
		});
	}


	/**
	 * Copies the image into the gallery directory and registers it through MediaHelper; nothing
	 * happens if the source file does not exist. The file name is appended directly to the gallery
	 * directory string.
	 */
	private void saveToGallery(String imagePath) throws Exception {
		String path;

		File source = new File(imagePath);
		if (source.exists()) {
			path = Path.getGalleryDir(this.getActivity().getApplicationContext());
			if (!FilesUtil.exists(path))
				FilesUtil.createDirectory(path, false, false);

			String fileName = source.getName();
			path = path + fileName;

			FilesUtil.copyFile(imagePath, path);

			MediaHelper.insertMedia(this.getActivity().getContentResolver(), path, fileName, "", 1);
		}
	}

	/**
	 * Chooses the cancel reply: a null result when mNotifyOnCancel is set, otherwise no result.
	 */
	private void sendNullOrNoResult(CallbackContext callbackContext) {
		if (mNotifyOnCancel)
			sendNullResult(callbackContext);
		else
			sendNoResult(callbackContext);
	}

	/**
	 * Filled by JsonHelper from the caller's JSON; fields absent from it keep Java defaults, such
	 * as null paths, false flags, format 0 and width 0.
	 */
	private class GetImageFromPaintRequest {
		private String backgroundImage;
		private String backgroundImageBase64;
		private boolean saveToGallery;
		private boolean notifyOnCancel;
		private int compressFormat;
		private float strokeWidth;

		public String getBackgroundImage() {
			return backgroundImage;
		}

		public String getBackgroundImageBase64() {
			return backgroundImageBase64;
		}

		public boolean isSaveToGallery() {
			return saveToGallery;
		}

		public boolean isNotifyOnCancel() {
			return notifyOnCancel;
		}

		public int getCompressFormat() {
			return compressFormat;
		}

		public float getStrokeWidth() {
			return strokeWidth;
		}
	}

	/**
	 * Drawing reply holding the saved image path and its size in kilobytes.
	 */
	private class GetImageFromPaintResponse {


		public GetImageFromPaintResponse(String path, long size) {
			this.path = path;
			this.size = size;
		}

		private String path;
		private long size;

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
	}
}
