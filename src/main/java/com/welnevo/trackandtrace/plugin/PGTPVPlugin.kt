package com.welnevo.trackandtrace.plugin

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.obrovio.core.globals.Path
import com.obrovio.core.managers.FilesManager
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.plugins.BasePlugin
import com.obrovio.core.util.DeviceUtil
import com.obrovio.core.util.FilesUtil
import com.obrovio.utils.serializer.JsonHelper
import java.io.File
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONObject

// Payments are delegated to the Redsys mPOS app through an intent
class PGTPVPlugin: BasePlugin() {

    companion object {
        private const val APP_PACKAGE = "es.android.redsys.mPOS.movil"

        private const val ACTION_PAY = "es.redsys.paysys.mPOSRedsys_PAYMENT_REQUEST"

        private const val CODE_REQUEST_PAY = 1000
        private const val CODE_REQUEST_BT_ENABLE = 1001
        private const val CODE_REQUEST_APPLICATION_SETTINGS = 1002

        /**
         * Permission request codes arrive in onRequestPermissionResult and activity request codes
         * in onActivityResult, so sharing the value 1000 with CODE_REQUEST_PAY does not mix them
         * up.
         */
        private const val CODE_PERMISSION_STORAGE = 1000
    }

    /**
     * These codes are sent to the caller together with the error message.
     */
    enum class TPVError (val code: Int) {
        PaymentError(100),
        ActionNotSupported(101),
        OperationCancelled(102),
        BtNotSupported(103),
        BtDisabled(104),
        StoragePermissionDenied(105)
    }

    //region Public usage

    /**
     * Executes method defined in [action] variable
     * @param action name of method to invoke
     * @param args argument list assigned to invoked method
     * @param callbackContext context and wrapper of callback functions to return values
     * @return true if the action was handled by this plugin
     */
    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        if (action != null) {
            Log.d("Plugin", action)
            // Later callbacks (activity results, permission results, dialog buttons) answer
            // through this stored context, so a new call replaces the one still waiting.
            this.callbackContext = callbackContext

            if (action == "Pay") {
                pay(action, args, callbackContext)
                return true
            }
        }

        // Actions other than Pay are left to the base plugin.
        return super.execute(action, args, callbackContext)
    }

    //endregion

    //region Callbacks

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        // Grant results are matched to permissions by index; a missing result array counts as
        // denied, and permissions other than storage are ignored.
        permissions?.forEachIndexed {  index, permission ->
            when (permission) {
                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    (grantResults
                        ?.let { results -> results[index] == PackageManager.PERMISSION_GRANTED } ?: false)
                        .let { result ->
                            if (result)
                                openAppForPay(payRequest, callbackContext)
                            else
                                sendErrorResponse(TPVError.StoragePermissionDenied.code, "Storage permission denied")
                        }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            CODE_REQUEST_PAY -> {
                // Any result code other than RESULT_OK, including RESULT_CANCELED, is reported as
                // a cancellation.
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        // payment was successful
                        try {
                            sendResponse(intent)
                        } catch (e: Exception) {
                            // A failure while reading or copying the ticket is reported as an
                            // error of the Pay action instead of a success.
                            error(callbackContext, "Pay", e)
                        }
                    } else {
                        // no result data returned by the payment app
                        sendErrorResponse(callbackContext, TPVError.PaymentError.code, "Payment error")
                    }
                } else {
                    // payment was cancelled
                    sendErrorResponse(callbackContext, TPVError.OperationCancelled.code, "Operation cancelled")
                }
            }

            CODE_REQUEST_BT_ENABLE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // bluetooth enabled, now we can pay
                    openAppForPay(payRequest, callbackContext)
                } else {
                    // user did not enable bluetooth
                    sendErrorResponse(callbackContext, TPVError.BtDisabled.code, "Bluetooth is disabled")
                }
            }

            CODE_REQUEST_APPLICATION_SETTINGS -> {
                // Coming back from the app settings screen only resumes the payment when the
                // pending permission request was the storage one, which pay() records before
                // asking.
                if (currentPermissionRequestCode == CODE_PERMISSION_STORAGE) {
                    if (hasStoragePermission())
                        openAppForPay(payRequest, callbackContext)
                    else
                        sendErrorResponse(callbackContext, TPVError.StoragePermissionDenied.code, "Storage permission denied")
                }
            }
        }

        // The base plugin still receives every activity result, including the codes handled above.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    //endregion

    //region Private usage

    /**
     * Parses the first argument as a [PayRequest] on the thread pool and starts the payment
     */
    private fun pay(action: String, args: JSONArray?, callbackContext: CallbackContext?) {
        // Parsing and the checks run off the UI thread; the dialog and the permission request post
        // themselves to the UI thread.
        cordova.threadPool.execute {
            try {
                // A null or empty argument list is answered as insufficient parameters instead of
                // being parsed.
                if ((args?.length() ?: 0) > 0) {
                    val payRequest = JsonHelper.fromJson(args?.optString(0), PayRequest::class.java)
                    this.pay(payRequest, callbackContext)
                } else {
                    sendInsuficientParams(callbackContext)
                }
            } catch (exception: Exception) {
                error(callbackContext, action, exception)
            }
        }
    }

    /**
     * Validates if bluetooth is available and enabled and storage permission is granted
     * If bluetooth is disabled, the user is asked to enable it
     * If storage permission is missing, it is requested
     * Otherwise the payment app is launched
     * @param request payment data to send to the payment app
     */
    private fun pay(request: PayRequest, callbackContext: CallbackContext?) {
        // check for bluetooth and ask for enable if it is needed
        if (isBluetoothSupported()) {
            if (isBluetoothEnabled()) {
                // check for storage permission to open the app
                if (hasStoragePermission()) {
                    openAppForPay(request, callbackContext)
                } else {
                    // keep the request until the permission is granted
                    payRequest = request
                    currentPermissionRequestCode = CODE_PERMISSION_STORAGE
                    requestStoragePermission(CODE_PERMISSION_STORAGE)
                }
            } else {
                // The request is kept so that onActivityResult can resume the payment once
                // Bluetooth is enabled; payRequest is lateinit, so any callback that reads it
                // before pay() stored it throws.
                payRequest = request
                requestEnableBluetooth(CODE_REQUEST_BT_ENABLE)
            }
        } else {
            sendErrorResponse(callbackContext, TPVError.BtNotSupported.code, "Bluetooth not supported")
        }
    }

    private fun openAppForPay(request: PayRequest, callbackContext: CallbackContext?) {
        // check for mPos app is installed
        if (DeviceUtil.isAppInstalled(activity, APP_PACKAGE)) {
            try {
                // An action given in the request overrides the default payment action.
                Intent(request.action ?: ACTION_PAY).apply {
                    // only the mPos app may take the payment and answer it
                    setPackage(APP_PACKAGE)
                    putExtra("amount", request.amount)
                    putExtra("invoice", request.invoice)

                    // Inside apply, this is the Intent, so the plugin has to be named explicitly
                    // as the result receiver.
                    cordova.startActivityForResult(this@PGTPVPlugin, this, CODE_REQUEST_PAY)
                }
            } catch (ex: ActivityNotFoundException) {
                // Thrown when the app is installed but no activity in it handles the requested
                // action.
                sendErrorResponse(TPVError.ActionNotSupported.code, "Action not supported")
            }
        } else {
            showNotInstalledApp("https://play.google.com/store/apps/details?id=es.android.redsys.mPOS.movil",
                callbackContext
            )
        }
    }

    private fun showNotInstalledApp(uri: String, callbackContext: CallbackContext?) {
        AlertDialog.Builder(activity)
            .setTitle("Aplicación de pago no encontrada")
            .setMessage("Debe tener instalada, actualizada y configurada la aplicación mPos de Redsys")
            .setCancelable(true)
            .setPositiveButton(LanguageManager.getText("Install")) { dialog, index ->
                // open the store page to install the app
                openAppUriForInstall(uri)
                // make no result
                sendNoResult(callbackContext)
            }
            .setNegativeButton(LanguageManager.getText("Cancel")) { dialog, index ->
                dialog.dismiss()
                // make no result
                sendNoResult(callbackContext)
            }
            .setOnCancelListener {
                // Cancelling by back or outside touch also ends the pending call, the same as the
                // buttons.
                it.dismiss()
                // make no result
                sendNoResult(callbackContext)
            }
            .let {
                // The builder may be created on the thread pool, but show() has to run on the UI
                // thread.
                activity.runOnUiThread {
                    it.show()
                }
            }
    }

    private fun openAppUriForInstall(uri: String) {
        Intent(Intent.ACTION_VIEW)
            .apply {
                data = Uri.parse(uri)
            }
            .let {
                activity.startActivity(it)
            }
    }

    private fun sendResponse(intent: Intent) {
        var path = ""

        // With no ticket image the response carries an empty ticketPath.
        val bitmapPath = intent.getStringExtra("TICKET_IMAGE");
        if (!bitmapPath.isNullOrEmpty()) {
            // from API 28 the ticket image is read through the returned content uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && intent.data != null) {
                val inputStream = activity.contentResolver.openInputStream(intent.data!!);

                val tmpDir = Path.getTemporaryDir();
                if (!FilesUtil.exists(tmpDir))
                    FilesUtil.createDirectory(tmpDir, false);

                // The file name is appended directly, so the temporary directory string must end
                // with a separator, e.g. "tmp/" + "ticket.png" gives "tmp/ticket.png".
                path = tmpDir + File(bitmapPath).name;
                FilesUtil.saveFile(path, inputStream)
            } else {
                path = FilesManager.copyFileToTemp(bitmapPath)
            }
        }

        val response = PayResponse(
            path,
            intent.getStringExtra("AUTORIZATION_NUMBER"),
            intent.getStringExtra("IDENTIFIER_RTS"),
            intent.getStringExtra("STATE"),
            intent.getStringExtra("ERROR_MSG"))

        getJsonObject(response).also {
            callbackContext.success(it)
        }
    }

    /**
     * Validates if bluetooth is supported
     * @return [true] if device has bluetooth, [false] otherwise
     */
    private fun isBluetoothSupported(): Boolean {
        // Before Android 12 the static default adapter is used; from Android 12 on the adapter
        // comes from BluetoothManager. A null adapter means the device has no Bluetooth.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            BluetoothAdapter.getDefaultAdapter() != null
        } else {
            (activity.getSystemService(Context.BLUETOOTH_SERVICE)
                    as BluetoothManager).adapter != null
        }
    }

    /**
     * Validates if device bluetooth is enabled
     * @return [true] if bluetooth is enabled, [false] otherwise
     */
    private fun isBluetoothEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Only reached after isBluetoothSupported returned true, so the adapter is not null
            // here.
            BluetoothAdapter.getDefaultAdapter().isEnabled
        } else {
            (activity.getSystemService(Context.BLUETOOTH_SERVICE)
                    as BluetoothManager).adapter.isEnabled
        }
    }

    /**
     * Launch the dialog to ask user for bluetooth enablement
     */
    private fun requestEnableBluetooth(code: Int) {
        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            .also {
                cordova.startActivityForResult(this@PGTPVPlugin, it, code)
            }
    }

    //region Permissions

    private fun hasStoragePermission(): Boolean =
        hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun requestStoragePermission(requestCode: Int) {
        activity.runOnUiThread {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                requestCode,
                null,
                getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskStoragePermissionTitle"),
                    LanguageManager.getText("NeverAskStoragePermissionMessage"),
                    CODE_REQUEST_APPLICATION_SETTINGS))
        }
    }

    //endregion

    //endregion

    //region Class data

    private lateinit var payRequest: PayRequest
    private var currentPermissionRequestCode: Int = 0

    //endregion

    //region JSON mapping

    data class PayRequest(
        val amount: Double,
        val invoice: String?,
        val action: String?)

    data class PayResponse (
        val ticketPath: String?,
        val authNumber: String?,
        val identifier: String?,
        val state: String?,
        val error: String?)

    //endregion

}
