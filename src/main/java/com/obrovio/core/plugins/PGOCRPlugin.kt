/*
 * Answers the Cordova action "GetTextFromImage" by running on-device ML Kit text recognition over
 * an image. The image is either read from a path given in the request or captured by the system
 * camera or by CameraActivity. execute parses the request on the thread pool, and
 * getTextFromImage(request) chooses between path, camera and permission request. Camera results
 * come back through onActivityResult, and permission answers through onRequestPermissionResult or
 * a return from app settings; each of these resumes the stored request. callbackContext,
 * cameraImageFile and textFromImageRequest are shared across these asynchronous steps, and the
 * camera file path survives activity recreation through the save and restore hooks.
 */
package com.obrovio.core.plugins

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.obrovio.core.globals.Global
import com.obrovio.core.globals.Path
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.util.FilesUtil
import com.obrovio.gui.camera.CameraActivity
import com.obrovio.utils.serializer.JsonHelper
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import org.apache.cordova.CallbackContext
import org.json.JSONArray

class PGOCRPlugin : BasePlugin()
{
	private val CODE_SYSTEM_CAMERA = 1000
	private val CODE_CUSTOM_CAMERA = 1001
	private val CODE_APPLICATION_SETTINGS = 1002
	/**
	 * Compared only with currentPermissionCode and never with activity request codes, so sharing
	 * the value 1000 with CODE_SYSTEM_CAMERA does not confuse the two.
	 */
	private val CODE_PERMISSION_GET_IMAGE = 1000

	/**
	 * Set just before a camera activity starts and read in onActivityResult; it is kept in the
	 * plugin state so a result that reaches a recreated plugin still finds it.
	 */
	private lateinit var cameraImageFile: File
	/**
	 * Holds the request while camera permission is pending, so that a grant can resume it; null
	 * means the system camera is used.
	 */
	private var textFromImageRequest: GetTextFromImageRequest? = null
	/**
	 * Set when permission is requested; the settings return in onActivityResult checks it to
	 * decide whether to resume the OCR request.
	 */
	private var currentPermissionCode = 0

	/**
	 * The numeric code is what sendErrorResponse reports to the JavaScript caller.
	 */
	enum class OCRError(val code: Int)
	{
		CameraPermissionDenied(100),
		FileNotFound(101)
	}

	/**
	 * Stores callbackContext first, because camera, permission and recognition results arrive
	 * later and answer through this field. Null or unknown actions return false.
	 */
	override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext): Boolean
	{
		this.callbackContext = callbackContext

		action?.let()
		{
			Log.d("Plugin", action)

			try
			{
				if (action == "GetTextFromImage")
				{
					getTextFromImage(action, args, callbackContext)
					// Returns before recognition finishes; the answer is delivered asynchronously
					// through callbackContext.
					return true
				}
			}
			catch (e: Exception)
			{
				error(callbackContext, action, e)
			}
		}

		return false
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
	{
		super.onActivityResult(requestCode, resultCode, intent)

		if (requestCode == CODE_SYSTEM_CAMERA || requestCode == CODE_CUSTOM_CAMERA)
		{
			when (resultCode)
			{
				// cameraImageFile was set just before the camera started, or was restored from
				// saved state if the activity was recreated.
				Activity.RESULT_OK -> recognizeText(callbackContext, cameraImageFile)

				else               -> sendNullResult(callbackContext)
			}
		}
		else if (requestCode == CODE_APPLICATION_SETTINGS)
		{
			// Returning from app settings gives no grant result, so permission is checked again
			// here.
			if (currentPermissionCode == CODE_PERMISSION_GET_IMAGE)
			{
				if (hasCameraPermission())
				{
					getTextFromImage(textFromImageRequest)
				}
				else
				{
					sendCameraPermissionError()
				}
			}
			else
				sendNoResult(callbackContext)
		}
	}

	override fun onSaveInstanceState(): Bundle
	{
		val state = Bundle()
		// Reading an uninitialized lateinit property throws, so the path is saved only after a
		// camera was opened.
		if (::cameraImageFile.isInitialized)
			state.putString("cameraImageFile", cameraImageFile.path)

		return state
	}

	override fun onRestoreStateForActivityResult(state: Bundle?, callbackContext: CallbackContext?)
	{
		super.onRestoreStateForActivityResult(state, callbackContext)
		this.callbackContext = callbackContext
		state?.getString("cameraImageFile")?.let { cameraImageFile = File(it) }
	}

	override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?)
	{
		permissions?.let()
		{
			for (i in permissions.indices)
			{
				val permission = permissions[i]

				if (permission == CAMERA)
				{
					// grantResults is indexed in parallel with permissions; only the CAMERA entry
					// drives the flow.
					if (grantResults!![i] == PackageManager.PERMISSION_GRANTED)
					{
						getTextFromImage(textFromImageRequest)
					}
					else
					{
						sendCameraPermissionError()
					}
				}
			}

			Global.logPermission(permissions, grantResults)
		}
	}

	/**
	 * The first argument is a JSON request. If it is missing or empty, the request stays null,
	 * which leads to the system camera.
	 */
	private fun getTextFromImage(action: String?, args: JSONArray?, callbackContext: CallbackContext)
	{
		cordova.threadPool.execute()
		{
			try
			{
				val jsonText = args?.optString(0)
				var request: GetTextFromImageRequest? = null

				if (!TextUtils.isEmpty(jsonText))
				{
					request = JsonHelper.fromJson(jsonText, GetTextFromImageRequest::class.java)
				}

				getTextFromImage(request)
			}
			catch (e: Exception)
			{
				error(callbackContext, action, e)
			}
		}
	}

	/**
	 * A non-empty path takes priority over the camera. Otherwise the custom camera is used only
	 * when isCustomCamera is true. Without permission, the request is stored and the flow resumes
	 * from the permission callbacks.
	 */
	private fun getTextFromImage(request: GetTextFromImageRequest?)
	{
		// Carregar imagem do path
		if (request != null && !TextUtils.isEmpty(request.path))
		{
			if (FilesUtil.exists(request.path))
			{
				recognizeText(callbackContext, File(request.path))
			}
			else
			{
				sendErrorResponse(callbackContext, OCRError.FileNotFound.code, "File not found")
			}
		}
		// Carregar imagem da câmera
		else if (hasCameraPermission())
		{
			if (request != null && request.isCustomCamera)
			{
				getImageFromCustomCamera()
			}
			else
			{
				getImageFromSystemCamera()
			}
		}
		// Solicitar permissão de câmera
		else
		{
			textFromImageRequest = request
			currentPermissionCode = CODE_PERMISSION_GET_IMAGE

			requestCameraPermission(currentPermissionCode)
		}
	}

	private fun getImageFromSystemCamera()
	{
		val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
		cameraImageFile = createCameraImageFile()

		// The camera app writes the full-size photo to this content Uri instead of returning a
		// thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(activity.applicationContext, cameraImageFile))

		showProgressDialog(
			LanguageManager.getText("Camera"),
			LanguageManager.getText("OpeningCamera"))

		// Abrir camera
		try
		{
			cordova.startActivityForResult(this, intent, CODE_SYSTEM_CAMERA)
		}
		finally
		{
			// Runs in finally so the dialog closes even if the activity cannot be started.
			dismissProgressDialog()
		}
	}

	private fun getImageFromCustomCamera()
	{
		showProgressDialog(
			LanguageManager.getText("Camera"),
			LanguageManager.getText("OpeningCamera"))

		val intent = Intent(activity, CameraActivity::class.java)
		cameraImageFile = createCameraImageFile()

		// CameraActivity receives a plain file path rather than a content Uri.
		intent.putExtra("imagePath", cameraImageFile.path)
		cordova.startActivityForResult(this, intent, CODE_CUSTOM_CAMERA)

		dismissProgressDialog()
	}

	private fun createCameraImageFile(): File
	{
		// The temporary directory is created if needed before the file is named; the name is the
		// current time in milliseconds plus ".jpg".
		val path = Path.getTemporaryDir()
		FilesUtil.createDirectory(path, false)

		val name = System.currentTimeMillis().toString() + ".jpg"
		return File(path, name)
	}

	private fun recognizeText(callbackContext: CallbackContext, file: File)
	{
		val uri = FilesUtil.getUriForFile(activity.applicationContext, file)
		// A file that cannot be read (IOException) is answered with an error.
		val image = try
		{
			InputImage.fromFilePath(activity.applicationContext, uri)
		}
		catch (e: IOException)
		{
			error(callbackContext, "GetTextFromImage", e)
			return
		}
		recognizeText(callbackContext, image)
	}

	@Throws(IOException::class)
	private fun recognizeText(callbackContext: CallbackContext, uri: Uri)
	{
		val image = InputImage.fromFilePath(activity.applicationContext, uri)
		recognizeText(callbackContext, image)
	}

	/**
	 * Runs on the thread pool. On both success and failure, the progress dialog is dismissed and
	 * the recognizer is closed. The response mirrors ML Kit's block, line and element levels; for
	 * example, a block "Hi there" becomes one TextLine with elements "Hi" and "there".
	 */
	private fun recognizeText(callbackContext: CallbackContext, image: InputImage)
	{
		cordova.threadPool.execute()
		{
			val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

			showProgressDialog(
				LanguageManager.getText("RecognizeTextTitle"),
				LanguageManager.getText("RecognizeTextMessage"))

			recognizer.process(image).addOnSuccessListener()
			{ visionText ->
				val response = GetTextFromImageResponse(visionText.text)

				for (block in visionText.textBlocks)
				{
					val responseBlock = TextBlock(block.text, mutableListOf())

					for (line in block.lines)
					{
						val responseLine = TextLine(line.text, mutableListOf())

						for (element in line.elements)
						{
							responseLine.elements.add(element.text)
						}

						responseBlock.lines.add(responseLine)
					}

					response.blocks.add(responseBlock)
				}

				callbackContext.success(getJsonObject(response))
				dismissProgressDialog()
				recognizer.close()
			}
							   .addOnFailureListener()
							   { e ->
								   error(callbackContext, "GetTextFromImage", e)
								   dismissProgressDialog()
								   recognizer.close()
							   }
		}
	}

	private fun hasCameraPermission(): Boolean = hasPermission(CAMERA)

	private fun requestCameraPermission(requestCode: Int)
	{
		// Permission prompts are shown on the UI thread. The never-ask dialog sends the user to
		// app settings with CODE_APPLICATION_SETTINGS, which onActivityResult handles.
		activity.runOnUiThread()
		{
			requestPermission(CAMERA,
				requestCode,
				null,

				getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"),
					LanguageManager.getText("NeverAskCameraPermissionMessage"),
					CODE_APPLICATION_SETTINGS))
		}
	}

	private fun sendCameraPermissionError()
	{
		sendErrorResponse(callbackContext,
			OCRError.CameraPermissionDenied.code,
			"Camera permission denied")
	}

	/**
	 * Parsed from the first action argument by JsonHelper.
	 */
	data class GetTextFromImageRequest(val path: String, val isCustomCamera: Boolean)

	data class GetTextFromImageResponse(val text: String, val blocks: MutableList<TextBlock> = mutableListOf())

	data class TextBlock(val text: String, val lines: MutableList<TextLine>)

	data class TextLine(val text: String, val elements: MutableList<String>)
}
