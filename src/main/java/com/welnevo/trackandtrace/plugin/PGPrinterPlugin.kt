/*
 * Drives Bluetooth label printing from a Cordova call: a "Print" action carries a JSON list of
 * key/value print steps, and "RemoveDefaultPrinter" clears the saved default. A print goes to the
 * saved default printer if there is one. Otherwise the user picks from printers saved by an
 * earlier search, or a new discovery runs. Runtime permissions, the Bluetooth-enable screen and
 * the location settings screen pause the flow; before each pause, the pending request is kept in
 * printRequest and the permission step in currentPermissionCode, and the Android callbacks resume
 * from there. Results go back through the callbackContext stored by execute.
 */
package com.welnevo.trackandtrace.plugin

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.os.Build
import android.util.Log

import com.obrovio.core.globals.GeoLocationHelper
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.managers.PreferencesManager
import com.obrovio.core.plugins.BasePlugin
import com.obrovio.core.util.FilesUtil
import com.obrovio.utils.serializer.JsonHelper
import com.google.gson.internal.LinkedTreeMap

import honeywell.printer.DocumentLP

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.apache.cordova.CallbackContext
import org.json.JSONArray

class PGPrinterPlugin : BasePlugin() {
    /**
     * Holds the request while the flow waits for a permission, enable or settings result; every
     * path that leaves the flow to wait assigns it first, because the callbacks read it unguarded.
     */
    private lateinit var printRequest: PrintRequest
    /**
     * Records which permission step is pending: 1000 for fine location, 1001 for Bluetooth scan,
     * 1002 for Bluetooth connect.
     */
    private var currentPermissionCode = 0
    /**
     * Set only when the user opens location settings from the dialog, so onResume knows the resume
     * is a return from that screen.
     */
    private var isLocationSettingsRequested = false
    /**
     * Listener for the current discovery; it is non-null only between findPrinters and the
     * discovery-finished broadcast.
     */
    private var myBluetoothPrinterDiscover: BluetoothPrinterDiscover? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * The same receiver is registered for both discovery broadcasts and turns them into listener
     * calls.
     */
    private val foundPrintersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // The intent is dereferenced without a null check.
            when (intent!!.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // Only devices that report a non-empty name are passed on as printers.
                    if (!device?.name.isNullOrEmpty() && device?.name?.startsWith("") == true) {
                        if (myBluetoothPrinterDiscover != null) {
                            val discoveredPrinter: DiscoveredPrinter =
                                DiscoveredPrinterBluetooth(device.name, device.address)
                            myBluetoothPrinterDiscover?.foundPrinter(discoveredPrinter)
                        }
                    }
                }

                // The listener is told first, so the collected list reaches the caller. The
                // listener and adapter are then cleared and the receiver removed, and a later
                // search starts from scratch.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    myBluetoothPrinterDiscover?.discoveryFinished()
                    myBluetoothPrinterDiscover = null
                    bluetoothAdapter?.cancelDiscovery()
                    bluetoothAdapter = null
                    // One unregister call removes both filter registrations made in
                    // registerBluetoothReceiver.
                    unregisterBluetoothReceiver()
                }
            }
        }
    }

    /**
     * Keeps the callback context in the base class field, so later asynchronous steps (permission
     * results, dialogs, onResume) can still answer this call. Returns false for unknown actions,
     * which Cordova reports as an invalid action.
     */
    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        if (action != null) {
            Log.d("Plugin", action)
            this.callbackContext = callbackContext
        }
        return when (action) {
            "Print" -> {
                print(action, args, callbackContext)
                true
            }

            "RemoveDefaultPrinter" -> {
                removeDefaultStoredPrinter()
                callbackContext?.success()
                true
            }

            else -> false
        }
    }

    /**
     * Request code 1000 re-checks the permission named by currentPermissionCode and resumes the
     * search. Request code 1001 is the result of the Bluetooth-enable screen started by print.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1000 -> {
                if (currentPermissionCode == 1000) {
                    if (hasLocationPermission()) {
                        searchPrintersAndPrint(printRequest, callbackContext)
                    } else {
                        sendErrorResponse(
                            callbackContext,
                            PrinterError.LocationPermissionDenied.code,
                            "Location permission denied"
                        )
                    }
                } else if (currentPermissionCode == 1001) {
                    if (hasBluetoothScanPermission()) {
                        searchPrintersAndPrint(printRequest, callbackContext)
                    } else {
                        sendErrorResponse(
                            callbackContext,
                            PrinterError.BluetoothScanPermissionDenied.code,
                            "Bluetooth scan permission denied"
                        )
                    }
                }
            }

            // Once Bluetooth is enabled, the whole stored-printer flow restarts, not only the
            // search.
            1001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    printOnStoredPrinter(printRequest, callbackContext)
                } else {
                    sendErrorResponse(
                        callbackContext,
                        PrinterError.BtDisabled.code,
                        "Bluetooth is disabled"
                    )
                }
            }
        }
    }

    /**
     * Each granted permission resumes the search. A denial answers the call with that permission's
     * error code.
     */
    override fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray?
    ) {
        if (permissions == null || grantResults == null) {
            return
        }

        // Each returned permission is handled on its own, so one result can resume the flow or
        // report an error for every entry in it.
        for (i in permissions.indices) {
            when (permissions[i]) {
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        searchPrintersAndPrint(printRequest, callbackContext)
                    } else {
                        sendErrorResponse(
                            callbackContext,
                            PrinterError.LocationPermissionDenied.code,
                            "Location permission denied"
                        )
                    }
                }

                // On Android 12 and later, a search needs both scan and connect. After scan is
                // granted, connect is requested next, on the main thread after a one-second delay,
                // unless it is already held.
                Manifest.permission.BLUETOOTH_SCAN -> {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (hasBluetoothConnectPermission()) {
                            searchPrintersAndPrint(printRequest, callbackContext)
                        } else {
                            currentPermissionCode = 1002
                            // Ask for the connect permission after a short delay
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(1000)
                                requestBluetoothConnectPermission(1002)
                            }
                        }
                    } else {
                        sendErrorResponse(
                            callbackContext,
                            PrinterError.BluetoothScanPermissionDenied.code,
                            "Bluetooth scan permission denied"
                        )
                    }
                }

                Manifest.permission.BLUETOOTH_CONNECT -> {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        searchPrintersAndPrint(printRequest, callbackContext)
                    } else {
                        sendErrorResponse(
                            callbackContext,
                            PrinterError.BluetoothConnectPermissionDenied.code,
                            "Bluetooth connect permission denied"
                        )
                    }
                }
            }
        }
    }

    /**
     * Consumes the settings round trip once: location is checked, and the search either resumes or
     * LocationDisabled is reported.
     */
    override fun onResume(multitasking: Boolean) {
        super.onResume(multitasking)
        if (isLocationSettingsRequested) {
            if (isLocationEnabled()) {
                searchPrintersAndPrint(printRequest, callbackContext)
            } else {
                sendErrorResponse(
                    callbackContext,
                    PrinterError.LocationDisabled.code,
                    "Location is disabled"
                )
            }
            // Cleared after the check, so later resumes of the activity don't start another
            // search.
            isLocationSettingsRequested = false
        }
    }

    /**
     * Runs on Cordova's thread pool. The first argument must be a JSON string that parses into a
     * PrintRequest with at least one step. Missing arguments or an empty step list are answered as
     * insufficient parameters. Parse errors and other exceptions go to error with the action name.
     */
    private fun print(action: String, args: JSONArray?, callbackContext: CallbackContext?) {
        cordova.threadPool.execute {
            try {
                if (args == null || args.length() <= 0) {
                    sendInsuficientParams(callbackContext)
                    return@execute
                }

                val request = JsonHelper.fromJson(args.optString(0), PrintRequest::class.java)
                if (request.data.isEmpty()) {
                    sendInsuficientParams(callbackContext)
                    return@execute
                }

                print(request, callbackContext)
            } catch (e: Exception) {
                error(callbackContext, action, e)
            }
        }
    }

    /**
     * A null adapter means BtNotSupported. If Bluetooth is off, the request is kept and the system
     * enable screen opens with code 1001, which onActivityResult handles.
     */
    private fun print(request: PrintRequest, callbackContext: CallbackContext?) {
        if (isBluetoothSupported()) {
            if (isBluetoothEnabled()) {
                printOnStoredPrinter(request, callbackContext)
            } else {
                printRequest = request
                requestEnableBluetooth(1001)
            }
        } else {
            sendErrorResponse(
                callbackContext,
                PrinterError.BtNotSupported.code,
                "Bluetooth not supported"
            )
        }
    }

    /**
     * Order of choice: the saved default prints at once. Next comes the list of printers saved by
     * an earlier search. Only when both are missing does it check permissions and start a
     * discovery.
     */
    private fun printOnStoredPrinter(request: PrintRequest, callbackContext: CallbackContext?) {
        val storedPrinter = getDefaultStoredPrinter()
        if (storedPrinter != null) {
            printData(
                storedPrinter.address,
                storedPrinter.name,
                request.data,
                callbackContext
            )
        } else {
            val printers = getStoredPrinters()
            if (printers.isNotEmpty()) {
                showStoredPrintersDialog(request, printers)
            } else {
                checkPermissionsAndSearchPrinters(request, callbackContext)
            }
        }
    }

    /**
     * From Android 12 (S) on, discovery needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Before that it
     * needs fine location permission and an enabled location provider. Each missing piece stores
     * the request and asks for one thing; the matching callback later calls
     * searchPrintersAndPrint.
     */
    private fun checkPermissionsAndSearchPrinters(request: PrintRequest, callbackContext: CallbackContext?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasBluetoothScanPermission()) {
                if (hasBluetoothConnectPermission()) {
                    searchPrintersAndPrint(request, callbackContext)
                } else {
                    printRequest = request
                    currentPermissionCode = 1002
                    requestBluetoothConnectPermission(1002)
                }
            } else {
                printRequest = request
                currentPermissionCode = 1001
                requestBluetoothScanPermission(1001)
            }
        } else {
            if (hasLocationPermission()) {
                if (isLocationEnabled()) {
                    searchPrintersAndPrint(request, callbackContext)
                } else {
                    printRequest = request
                    showLocationSettingsDialog()
                }
            } else {
                printRequest = request
                currentPermissionCode = 1000
                requestLocationPermission(1000)
            }
        }
    }

    /**
     * Shows a progress dialog while discovery runs. Every result replaces the saved printer list.
     * With exactly one printer, the user is asked whether to make it the default and printing
     * follows either way. With several, a choice dialog opens. An empty list reports
     * PrinterNotFound.
     */
    private fun searchPrintersAndPrint(request: PrintRequest, callbackContext: CallbackContext?) {
        showProgressDialog(
            LanguageManager.getText("Printers"),
            LanguageManager.getText("SearchingPrinters")
        )
        findPrinters { printers, error ->
            dismissProgressDialog()
            // findPrinters as written passes a null error, so in practice an empty discovery is
            // what leads to PrinterNotFound.
            if (error == null && printers.isNotEmpty()) {
                saveStoredPrinters(printers)
                if (printers.size == 1) {
                    val printer = printers[0] as DiscoveredPrinterBluetooth
                    showSetDefaultPrinterDialog(printer.friendlyName) {
                        if (it) {
                            saveDefaultStoredPrinter(printer.address, printer.friendlyName)
                        }
                        printData(
                            printer.address,
                            printer.friendlyName,
                            request.data,
                            callbackContext
                        )
                    }
                } else {
                    showPrintersFoundDialog(request, printers)
                }
            } else {
                sendErrorResponse(
                    callbackContext,
                    PrinterError.PrinterNotFound.code,
                    error ?: "Printer not found"
                )
            }
        }
    }

    /**
     * Runs on its own thread, because connecting and writing block. The thread connects to the MAC
     * address, waits until the state leaves NONE and CONNECTING, then sends each step in order. It
     * finishes with a line end and a 500 ms pause before reporting success. Any exception,
     * including a failed cast of a step value, becomes PrintFailed with the exception message. The
     * connection is always stopped in finally.
     */
    private fun printData(
        macAddress: String,
        deviceName: String,
        data: List<PrintKeyValue>,
        callbackContext: CallbackContext?
    ) {
        Thread {
            val printFile = BTPrintFile(activity.applicationContext)
            try {
                val btDevice = getBluetoothAdapter().getRemoteDevice(macAddress)
                printFile.connect(btDevice)
                // Wait while the connection is being established
                while (printFile.state == BTPrintFile.STATE_NONE || printFile.state == BTPrintFile.STATE_CONNECTING) {
                }
                if (printFile.state == BTPrintFile.STATE_CONNECTED) {
                    // Steps run in list order and are chosen by key. Keys that match no branch are
                    // skipped, and several known keys have empty branches, so they print nothing.
                    for (dataItem in data) {
                        when (dataItem.key) {
                            "writeLine" -> {
                                printFile.write(byteArrayOf())
                                printFile.write(byteArrayOf())
                                printFile.write(byteArrayOf())
                                // For "writeLine" and "write" the value must be a String;
                                // "writeLine" adds a CR LF after it, and "write" does not.
                                printFile.write(dataItem.value as String)
                                printFile.write("\r\n")
                            }

                            "writeGraphic64" -> {

                            }

                            "writeGraphic" -> {
                                // The value comes from a JSON object in the request, so it arrives
                                // as a map with "path", "width" and "height". JSON numbers in an
                                // untyped field come back as Double, which is why the casts below
                                // use Double.
                                val graphicDataLinkedTreeMap: LinkedTreeMap<String, *> =
                                    dataItem.value as LinkedTreeMap<String, *>
                                val graphicPath = graphicDataLinkedTreeMap["path"] as String
                                if (FilesUtil.exists(graphicPath)) {
                                    var bm = BitmapFactory.decodeFile(graphicPath)
                                    var width = graphicDataLinkedTreeMap["width"] as Double
                                    var height = graphicDataLinkedTreeMap["height"] as Double
                                    val imageWidth = bm.width
                                    val imageHeight = bm.height
                                    // Always the longer side divided by the shorter, so the ratio
                                    // is at least 1. For example, 400x200 and 200x400 both give
                                    // 2.0.
                                    val originalAspectRatio = if (imageWidth > imageHeight) imageWidth.toFloat() / imageHeight else imageHeight.toFloat() / imageWidth
                                    // If both width and height are 0, the bitmap keeps its own
                                    // size. If both are positive, it is scaled to exactly that
                                    // size. If one is 0, that one is derived from the other so the
                                    // image keeps its shape.
                                    if (width > 0 || height > 0) {
                                        if (width > 0 && height == 0.0) {
                                            // Example: a landscape 400x200 image with width 200
                                            // gives height 200 / 2.0 = 100. A portrait 200x400
                                            // image with width 100 gives height 2.0 * 100 = 200.
                                            height =
                                                if (imageWidth > imageHeight) width / originalAspectRatio else originalAspectRatio * width
                                        } else if (height > 0 && width == 0.0) {
                                            // Example: a landscape 400x200 image with height 100
                                            // gives width 100 * 2.0 = 200. A portrait 200x400
                                            // image with height 200 gives width 200 / 2.0 = 100.
                                            width =
                                                if (imageWidth > imageHeight) height * originalAspectRatio else height / originalAspectRatio
                                        }
                                        bm = Bitmap.createScaledBitmap(
                                            bm,
                                            width.toInt(),
                                            height.toInt(),
                                            false
                                        )
                                    }
                                    val docLP = DocumentLP("!")
                                    docLP.writeImage(bm, 832)
                                    val printData = docLP.documentData
                                    // Drop bytes 3 and 4 of the document data
                                    val result = ByteArray(printData.size - 2)
                                    System.arraycopy(printData, 0, result, 0, 3)
                                    System.arraycopy(
                                        printData,
                                        5,
                                        result,
                                        3,
                                        printData.size - 5
                                    )
                                    printFile.write(result)
                                } else {
                                    // Thrown out of the step loop, so the remaining steps are
                                    // skipped and the call fails with "Print failed: File not
                                    // found".
                                    throw Exception("File not found")
                                }
                            }

                            "writeBarcode" -> {
                            }

                            "write" -> {
                                printFile.write(byteArrayOf())
                                printFile.write(byteArrayOf())
                                printFile.write(byteArrayOf())
                                printFile.write(dataItem.value as String)
                            }

                            "italic" -> {
                            }

                            "underLine" -> {
                            }

                            "compress" -> {
                            }

                            "doubleHigh" -> {
                            }

                            "strikeOut" -> {
                            }

                            "doubleWide" -> {
                                // The value for "doubleWide" must be a Boolean; it selects which
                                // of the two writes runs.
                                if (dataItem.value as Boolean) {
                                    printFile.write(byteArrayOf())
                                } else {
                                    printFile.write(byteArrayOf())
                                }
                            }

                            "bold" -> {
                            }

                            "newLine" -> {
                                printFile.write("\r\n")
                            }
                        }
                    }

                    // Runs once after all steps. The half-second sleep comes before success is
                    // sent and before stop() is called in finally.
                    printFile.write("\r\n")
                    Thread.sleep(500)
                    callbackContext?.success()
                } else {
                    sendErrorResponse(
                        callbackContext,
                        PrinterError.PrintFailed.code,
                        "Print failed: Connection failed"
                    )
                }
            } catch (e: Exception) {
                sendErrorResponse(
                    callbackContext,
                    PrinterError.PrintFailed.code,
                    "Print failed: ${e.message}"
                )
            } finally {
                printFile.stop()
            }
        }.start()
    }

    /**
     * Before Android 12 the static default adapter is used. From 12 on, it is taken from the
     * BluetoothManager system service.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            BluetoothAdapter.getDefaultAdapter()
        } else {
            (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        }
    }

    private fun isBluetoothSupported(): Boolean {
        // This check is the only place the code tests for a device without Bluetooth; callers
        // reach isBluetoothEnabled only after it passes.
        return getBluetoothAdapter() != null
    }

    private fun isBluetoothEnabled(): Boolean {
        return getBluetoothAdapter().isEnabled
    }

    /**
     * The result comes back through onActivityResult with the request code given here; print uses
     * 1001.
     */
    private fun requestEnableBluetooth(requestCode: Int) {
        val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        cordova.startActivityForResult(this, enableBluetoothIntent, requestCode)
    }

    /**
     * Any one of the GPS or network providers being on counts as enabled.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager =
            activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun hasLocationPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun requestLocationPermission(requestCode: Int) {
        // Runs on the UI thread because the dialog is built here. The 1000 handed to the never-ask
        // dialog is the same code onActivityResult answers by re-checking the permission named in
        // currentPermissionCode.
        activity.runOnUiThread {
            val neverAskPermissionCallback =
                getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskLocationPermissionTitle"),
                    LanguageManager.getText("NeverAskLocationPermissionMessage"),
                    1000
                )
            requestPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
                requestCode,
                null,
                neverAskPermissionCallback
            )
        }
    }

    private fun hasBluetoothScanPermission(): Boolean {
        return hasPermission(Manifest.permission.BLUETOOTH_SCAN)
    }

    private fun requestBluetoothScanPermission(requestCode: Int) {
        // Built on the UI thread with the same 1000 code as the location request, so a return
        // through onActivityResult re-checks BLUETOOTH_SCAN when currentPermissionCode is 1001.
        activity.runOnUiThread {
            val neverAskPermissionCallback =
                getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskBluetoothScanPermissionTitle"),
                    LanguageManager.getText("NeverAskBluetoothScanPermissionMessage"),
                    1000
                )
            requestPermission(
                Manifest.permission.BLUETOOTH_SCAN,
                requestCode,
                null,
                neverAskPermissionCallback
            )
        }
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        return hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun requestBluetoothConnectPermission(requestCode: Int) {
        // Unlike the scan and location requests, this one sets up no never-ask dialog.
        requestPermission(Manifest.permission.BLUETOOTH_CONNECT, requestCode)
    }

    /**
     * Installs a listener that collects unique printers by address, then registers the receiver
     * and starts adapter discovery. The callback runs once, when the discovery-finished broadcast
     * arrives, and gets a copy of the list.
     */
    private fun findPrinters(result: (List<DiscoveredPrinter>, String?) -> Unit) {
        val foundPrinters = mutableListOf<DiscoveredPrinter>()
        myBluetoothPrinterDiscover = object : BluetoothPrinterDiscover {
            override fun discoveryFinished() {
                result(foundPrinters.toList(), null)
            }

            override fun foundPrinter(printer: DiscoveredPrinter) {
                // A device reported more than once during one discovery is kept only once.
                if (foundPrinters.none { it.address == printer.address }) {
                    foundPrinters.add(printer)
                }
            }
        }

        registerBluetoothReceiver()
        bluetoothAdapter = getBluetoothAdapter()
        bluetoothAdapter?.startDiscovery()
    }

    /**
     * Two registrations with one filter each. The discovery-finished branch of the receiver undoes
     * both with one unregister call.
     */
    private fun registerBluetoothReceiver() {
        activity.registerReceiver(
            foundPrintersReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND)
        )
        activity.registerReceiver(
            foundPrintersReceiver,
            IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        )
    }

    private fun unregisterBluetoothReceiver() {
        activity.unregisterReceiver(foundPrintersReceiver);
    }

    /**
     * Lists saved printers by name. Choosing one asks about making it the default and then prints
     * to it. "SearchOther" starts the permission check and discovery. "Close" answers the call
     * with no result.
     */
    private fun showStoredPrintersDialog(request: PrintRequest, storedPrinters: List<StoredPrinter>) {
        AlertDialog.Builder(activity)
            .setTitle(LanguageManager.getText("PrintersTitle"))
            .setItems(storedPrinters.map { it.name }.toTypedArray()) { _, which ->
                val printer = storedPrinters[which]
                showSetDefaultPrinterDialog(printer.name) {
                    if (it) {
                        saveDefaultStoredPrinter(printer.address, printer.name)
                    }
                    printData(
                        printer.address,
                        printer.name,
                        request.data,
                        callbackContext
                    )
                }
            }
            .setPositiveButton(LanguageManager.getText("SearchOther")) { _, _ ->
                checkPermissionsAndSearchPrinters(request, callbackContext)
            }.setNegativeButton(LanguageManager.getText("Close")) { dialog, _ ->
                sendNoResult(callbackContext)
                dialog.dismiss()
            }.let {
                // Shown through runOnUiThread because this path can be reached from the thread
                // pool used by print.
                activity.runOnUiThread { it.show() }
            }
    }

    /**
     * Same choice flow for printers found by discovery. It has no search button, and "Close"
     * answers with no result.
     */
    private fun showPrintersFoundDialog(
        request: PrintRequest,
        printers: List<DiscoveredPrinter>
    ) {
        AlertDialog.Builder(activity)
            .setTitle(LanguageManager.getText("PrintersTitle"))
            .setItems(printers.map { (it as DiscoveredPrinterBluetooth).friendlyName }
                .toTypedArray()) { _, which ->
                val printer = printers[which] as DiscoveredPrinterBluetooth
                showSetDefaultPrinterDialog(printer.friendlyName) {
                    if (it) {
                        saveDefaultStoredPrinter(printer.address, printer.friendlyName)
                    }
                    printData(
                        printer.address,
                        printer.friendlyName,
                        request.data,
                        callbackContext
                    )
                }
            }
            .setPositiveButton(LanguageManager.getText("Close")) { dialog, _ ->
                sendNoResult(callbackContext)
                dialog.dismiss()
            }.show()
    }

    /**
     * The callback fires exactly once per dialog: true for the positive button, false for the
     * negative button or cancel. Callers print in both cases, so declining only skips saving the
     * default.
     */
    private fun showSetDefaultPrinterDialog(name: String, callback: (Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(LanguageManager.getText("DefaultPrinterTitle"))
            .setMessage(
                String.format(
                    LanguageManager.getText("DefaultPrinterMessage"),
                    name
                )
            )
            .setPositiveButton(LanguageManager.getText("Yes")) { _, _ -> callback(true) }
            .setNegativeButton(LanguageManager.getText("")) { _, _ -> callback(false) }
            .setOnCancelListener { callback(false) }.show()
    }

    /**
     * The positive button sets isLocationSettingsRequested before opening settings, so onResume
     * continues the flow. Both the negative button and cancel report LocationDisabled.
     */
    private fun showLocationSettingsDialog() {
        AlertDialog.Builder(activity)
            .setTitle(LanguageManager.getText("GPSDisabled"))
            .setMessage(LanguageManager.getText("EnableGPSQuestion"))
            .setPositiveButton(LanguageManager.getText("")) { _, _ ->
                isLocationSettingsRequested = true
                GeoLocationHelper.openLocationSettings(activity.applicationContext)
            }.setNegativeButton(LanguageManager.getText("Cancel")) { _, _ ->
                sendErrorResponse(
                    callbackContext,
                    PrinterError.LocationDisabled.code,
                    "Location is disabled"
                )
            }
            .setOnCancelListener {
                sendErrorResponse(
                    callbackContext,
                    PrinterError.LocationDisabled.code,
                    "Location is disabled"
                )
            }
            .let {
                activity.runOnUiThread { it.show() }
            }
    }

    /**
     * Overwrites the "storedPrinters" preference with a JSON array of address and name pairs. The
     * casts require every entry to be a DiscoveredPrinterBluetooth.
     */
    private fun saveStoredPrinters(printers: List<DiscoveredPrinter>) {
        val json = JsonHelper.toJson(printers.map {
            val bluetoothPrinter = it as DiscoveredPrinterBluetooth
            StoredPrinter(
                bluetoothPrinter.address,
                bluetoothPrinter.friendlyName
            )
        })
        PreferencesManager.putStringPreference(
            activity.applicationContext,
            "storedPrinters",
            json
        )
    }

    /**
     * An empty preference string means nothing is saved yet and yields an empty list.
     */
    private fun getStoredPrinters(): List<StoredPrinter> {
        val json = PreferencesManager.getStringPreference(
            activity.applicationContext,
            "storedPrinters",
            ""
        );
        return if (json.isNotEmpty()) {
            JsonHelper.fromJson(
                json,
                Array<StoredPrinter>::class.java
            ).toList()
        } else {
            listOf()
        }
    }

    /**
     * Stored as one JSON object under "defaultPrinter"; printOnStoredPrinter checks this key first
     * on every print.
     */
    private fun saveDefaultStoredPrinter(address: String, name: String) {
        val json = JsonHelper.toJson(
            StoredPrinter(
                address, name
            )
        )
        PreferencesManager.putStringPreference(
            activity.applicationContext,
            "defaultPrinter",
            json
        )
    }

    /**
     * Returns null when the preference is empty, which sends printOnStoredPrinter to the saved
     * list or to a search.
     */
    private fun getDefaultStoredPrinter(): StoredPrinter? {
        val json = PreferencesManager.getStringPreference(
            activity.applicationContext,
            "defaultPrinter",
            ""
        );

        return if (json.isNotEmpty()) {
            JsonHelper.fromJson(
                json,
                StoredPrinter::class.java
            )
        } else {
            null
        }
    }

    /**
     * Only the default is removed. The saved printer list stays, so the next print offers it in
     * the choice dialog.
     */
    private fun removeDefaultStoredPrinter() {
        PreferencesManager.removePreference(
            activity.applicationContext,
            "defaultPrinter",
        );
    }

    /**
     * Numeric codes passed to sendErrorResponse, so the caller can tell failure causes apart.
     */
    enum class PrinterError(val code: Int) {
        BtNotSupported(100),
        BtDisabled(101),
        PrinterNotFound(102),
        PrintFailed(103),
        LocationPermissionDenied(104),
        LocationDisabled(105),
        BluetoothScanPermissionDenied(106),
        BluetoothConnectPermissionDenied(107)
    }

    data class PrintRequest(
        val data: List<PrintKeyValue>,
    )

    /**
     * The type of value depends on key: a String for "write" and "writeLine", a Boolean for
     * "doubleWide", and a map for "writeGraphic".
     */
    data class PrintKeyValue(
        val key: String, val value: Any,
    )

    /**
     * The shape kept in preferences, both for the saved list and for the default printer.
     */
    internal class StoredPrinter(
        val address: String, val name: String,
    )

    internal interface BluetoothPrinterDiscover {
        fun discoveryFinished()
        fun foundPrinter(printer: DiscoveredPrinter)
    }

    internal open class DiscoveredPrinter(open val address: String)

    /**
     * Carries the device name shown in dialogs. Dialogs and saving cast every discovered printer
     * to this type.
     */
    internal class DiscoveredPrinterBluetooth(
        val friendlyName: String,
        override val address: String,
    ) : DiscoveredPrinter(address)
}
