/*
 * A Cordova plugin that answers JavaScript requests for the device's current coordinates, for
 * reverse and forward geocoding with the platform Geocoder, for whether location providers are on,
 * and for opening the system location settings. execute matches the action name and calls a
 * wrapper that reads the arguments on Cordova's thread pool, then passes them to a worker overload
 * that replies through the CallbackContext. When fine-location permission is missing, the pending
 * input is kept in mAttempts or mGeocodingRequest and the permission is requested.
 * onRequestPermissionResult then resumes the matching worker with the stored callbackContext
 * field. Failures are sent as numeric LocationError codes, mostly with text from LanguageManager.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGLocationPlugin extends BasePlugin {

    /**
     * Request codes that tell onRequestPermissionResult which action was waiting on the permission
     * prompt, so it can resume the right worker.
     */
    private static final int CODE_PERMISSION_GET_LOCATION         = 1000;
    private static final int CODE_PERMISSION_GET_ADDRESS_BY_COORDS = 1001;

    /**
     * Attempt count held for GetLocation while the permission prompt is open. It starts at 5, the
     * same default the GetLocation wrapper uses.
     */
    private int                 mAttempts          = 5;
    /**
     * Request held for GetAddressByCoords while the permission prompt is open, read back when the
     * permission result arrives.
     */
    private GeocodingRequest    mGeocodingRequest;

    /**
     * Error codes sent to JavaScript through sendErrorResponse. Their numbers are read straight
     * from value, so changing one changes what callers receive.
     */
    enum LocationError {
        LocationNotAvailable(105),
        InvalidCoordinate(106),
        LocationPermissionDenied(107),
        LocationDisabled(108);
        private int value;

        private LocationError(int value) {
            this.value = value;
        }
    }

    /**
     * Constructor.
     */
    public PGLocationPlugin() {
    }

    /**
     * Executes the request.
     *
     * @param action           The action to execute.
     * @param args             JSON Array of arguments for the plugin.
     * @param callbackContext  The callback id used when calling back into JavaScript.
     * @return                 True if the action was valid, false if not.
     * @throws JSONException
     */
    public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Kept in the inherited field because onRequestPermissionResult gets no callback of its
        // own. It always holds the callback of the most recent execute call.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        // Any exception thrown while dispatching goes to error(), and the method then returns
        // false, the same as for an unknown action.
        try {
            if (action.equals("GetLocation")) {
                getLocation(action, args, callbackContext);
                return true;
            } else if (action.equals("GetAddressByCoords")) {
                getAddressByCoords(action, args, callbackContext);
                return true;
            } else if (action.equals("GetCoordsByAddress")) {
                getCoordsByAddres(action, args, callbackContext);
                return true;
            } else if (action.equals("IsLocationEnabled")) {
                isLocationEnabled(action, args, callbackContext);
                return true;
            } else if (action.equals("OpenLocationSettings")) {
                openLocationSettings(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only entries for ACCESS_FINE_LOCATION are acted on. The request code chooses which
        // stored action resumes, and it runs with the stored callback and stored input.
        for (int x = 0; x < permissions.length; x++) {
            String permission = permissions[x];

            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_LOCATION) {
                        inThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getLocation(callbackContext, mAttempts);
                                } catch (JSONException e) {
                                    error(callbackContext, "GetLocation", e);
                                }
                            }
                        });
                    } else if (requestCode == CODE_PERMISSION_GET_ADDRESS_BY_COORDS) {
                        inThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getAddressByCoords(callbackContext, mGeocodingRequest);
                                } catch (JSONException e) {
                                    error(callbackContext, "GetAddressByCoords", e);
                                }
                            }
                        });
                    }
                } else {
                    // A refusal answers the waiting callback with LocationPermissionDenied (107)
                    // and localized text, whichever action asked.
                    sendErrorResponse(callbackContext,
                            LocationError.LocationPermissionDenied.value,
                            LanguageManager.getText("LocationPermissionDenied"));
                }
            }
        }
        // Logs every permission and result in this callback, whatever the request code.
        Global.logPermission(permissions, grantResults);
    }

    /**
     * Returns location coordinates
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     */
    private void getLocation(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // The first argument sets the attempt count only when it is positive. optInt gives 0 for a
        // missing or non-numeric value, so "abc" or -3 keeps 5, while 10 gives 10.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int attempts = 5;
                    if (args.length() > 0){
                        int p = args.optInt(0);
                        if (p > 0) attempts = p;
                    }

                    if (hasLocationPermission()) {
                        getLocation(callbackContext, attempts);
                    } else {
                        // Stored before the request because the permission result comes back in a
                        // separate callback, which reads mAttempts.
                        mAttempts = attempts;
                        requestLocationPermission(CODE_PERMISSION_GET_LOCATION);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Returns location coordinates
     *
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @param attempts Number of attempts to obtain the location.
     * @throws JSONException
     */
    private void getLocation(CallbackContext callbackContext, int attempts) throws JSONException {
        // Goes ahead if either the network or the GPS provider is enabled. If both are off, it
        // answers LocationDisabled (108) without trying a lookup.
        if (GeoLocationHelper.isProviderEnabled(this.getActivity().getApplicationContext(), LocationManager.NETWORK_PROVIDER)
                || GeoLocationHelper.isProviderEnabled(this.getActivity().getApplicationContext(), LocationManager.GPS_PROVIDER)) {
            Location location = GeoLocationHelper.getLocationManager(this.getActivity().getApplicationContext()).getLocation(attempts);

            // A null location means the lookup gave nothing within the attempts, and it is
            // answered with LocationNotAvailable (105).
            if (location == null) {
                sendErrorResponse(callbackContext,
                        LocationError.LocationNotAvailable.value,
                        LanguageManager.getText("CannotGetLocation"));
                return;
            }

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.getAltitude();

            // Success payload is an object with latitude, longitude and altitude keys, in the
            // units that Location reports.
            JSONObject result = new JSONObject();
            result.put("latitude", latitude);
            result.put("longitude", longitude);
            result.put("altitude", altitude);
            callbackContext.success(result);
        } else {
            sendErrorResponse(callbackContext,
                    LocationError.LocationDisabled.value,
                    LanguageManager.getText("LocationDisabled"));
        }
    }

    /**
     * Returns address by coordinates
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     */
    private void getAddressByCoords(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no arguments the request stays null, and the worker then resolves the
                    // device's current location rather than given coordinates.
                    GeocodingRequest geocodingRequest = null;
                    if (args.length() > 0) {
                        geocodingRequest = JsonHelper.fromJson(args.getString(0), GeocodingRequest.class);
                    }

                    getAddressByCoords(callbackContext, geocodingRequest);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Returns address by coordinates
     *
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @param geocodingRequest Coordinates to resolve; when null, the current location is used.
     * @throws JSONException
     */
    private void getAddressByCoords(CallbackContext callbackContext, GeocodingRequest geocodingRequest) throws JSONException {
        double latitude;
        double longitude;
        // The current position is used only when no request was given. Given coordinates skip the
        // permission check altogether.
        if (geocodingRequest == null) {
            if (hasLocationPermission()) {
                // Uses a fixed 5 attempts here and does not check the provider state first, unlike
                // GetLocation. A null result is answered with 105.
                Location location = GeoLocationHelper.getLocationManager(this.getActivity().getApplicationContext()).getLocation(5);

                if (location == null) {
                    sendErrorResponse(callbackContext,
                            LocationError.LocationNotAvailable.value,
                            LanguageManager.getText("CannotGetLocation"));
                    return;
                }

                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                // The request stored here is null because this branch only runs when it is null.
                // When permission is granted, the resumed call takes this same current-location
                // branch again.
                mGeocodingRequest = geocodingRequest;
                requestLocationPermission(CODE_PERMISSION_GET_ADDRESS_BY_COORDS);
                return;
            }
        } else {
            latitude = geocodingRequest.getLatitude();
            longitude = geocodingRequest.getLongitude();
        }

        // Coordinates outside the open ranges are rejected with InvalidCoordinate and no message
        // text, for example latitude 90 or longitude -180.
        if (!validateCoordinates(latitude, longitude)) {
            sendErrorResponse(callbackContext, LocationError.InvalidCoordinate.value);
            return;
        }

        // The address may be an empty string when nothing is found. Success is still sent with the
        // coordinates.
        String address = getAddressByCoords(latitude, longitude);
        GeocodingResponse response = new GeocodingResponse(latitude, longitude, address);
        callbackContext.success(getJsonObject(response));
    }

    /**
     * Reverse-geocodes the first match and joins all of its address lines with ", ". For the lines
     * "Main St 1" and "Springfield" it returns "Main St 1, Springfield". It returns "" when there
     * is no match, when the lookup throws, or when the address has no lines (the max index is -1).
     */
    private String getAddressByCoords(double latitude, double longitude) {
        String loc = "";
        try {
            Geocoder geocoder = new Geocoder(this.getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder stringBuilder = new StringBuilder();
                int idx = address.getMaxAddressLineIndex();
                if (idx > -1){
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        stringBuilder.append(address.getAddressLine(i) + ", ");
                    }

                    // Removes the trailing ", ". Example: "A, B, " becomes "A, B".
                    if (stringBuilder.length() > 1){
                        stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
                    }
                }
                loc = stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loc;
    }

    /**
     * Returns coordinates by address
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     */
    private void getCoordsByAddres(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GeocodingRequest geocodingRequest = null;
                    if (args.length() > 0) {
                        geocodingRequest = JsonHelper.fromJson(args.getString(0), GeocodingRequest.class);
                    }

                    getCoordsByAddres(callbackContext, geocodingRequest);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Returns coordinates by address
     *
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @param geocodingRequest Request holding the address to resolve.
     * @throws JSONException
     */
    private void getCoordsByAddres(CallbackContext callbackContext, GeocodingRequest geocodingRequest) throws JSONException {
        // A call without an argument cannot be geocoded, so it is answered with the shared
        // MissingParameters code.
        if (geocodingRequest == null) {
            sendErrorResponse(callbackContext,
                    BasePlugin.CommonError.MissingParameters.value);
            return;
        }

        String address = geocodingRequest.getAddress();
        // A request whose address is null or has no match comes back as null from the helper,
        // because Geocoder rejects a null name with an exception that the helper catches.
        LatLng location = getCoordsByAddress(address);
        // An address that cannot be resolved is answered with an error, not with coordinates.
        if (location == null) {
            sendErrorResponse(callbackContext,
                    LocationError.LocationNotAvailable.value,
                    LanguageManager.getText("CannotGetLocation"));
            return;
        }

        // The response repeats the address the caller sent, not the geocoder's formatted version,
        // together with the resolved coordinates.
        GeocodingResponse response = new GeocodingResponse(location.latitude, location.longitude, address);
        callbackContext.success(getJsonObject(response));
    }

    /**
     * Forward-geocodes to the first matching Address and wraps its coordinates in a LatLng.
     */
    private LatLng getCoordsByAddress(String address) {
        // null is returned when there is no match or the lookup fails.
        LatLng location = null;
        try {
            Geocoder geocoder = new Geocoder(this.getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocationName(address, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {
                location = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Verify device Location Services state
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     */
    private void isLocationEnabled(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLocationEnabled(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }
    
    /**
     * Verify device Location Services state
     *
     * @param callbackContext The callback context used when calling back into JavaScript.
     */
    private void isLocationEnabled(CallbackContext callbackContext) {
        // Sends a number, 1 if GPS or network location is enabled and 0 otherwise, rather than a
        // boolean.
        callbackContext.success(isLocationEnabled() ? 1 : 0);
    }

    /**
     * Opens device Location Services view
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     */
    private void openLocationSettings(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openLocationSettings(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Opens device Location Services view
     *
     * @param callbackContext The callback context used when calling back into JavaScript.
     */
    private void openLocationSettings(CallbackContext callbackContext) {
        // Success is sent right after the settings screen is launched. It does not wait for the
        // user to change anything.
        GeoLocationHelper.openLocationSettings(this.getActivity());
        callbackContext.success();
    }

    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLocationPermission(int code) {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, code);
    }
    
    /**
     * Checks the same two providers as GetLocation but asks the system LocationManager directly
     * instead of going through GeoLocationHelper.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Both bounds are exclusive: 89.99 and -179.5 pass, while 90, -90, 180 and -180 fail.
     */
    private boolean validateCoordinates(double latitude, double longitude) {
        if (latitude >= 90 || latitude <= -90 || longitude >= 180 || longitude <= -180) {
            return false;
        }

        return true;
    }

    /**
     * Input parsed from the JSON in the first argument by JsonHelper. It carries coordinates for
     * reverse geocoding and an address for forward geocoding, and either set may be left at its
     * default.
     */
    private class GeocodingRequest {
        private double latitude;
        private double longitude;
        String address;

        public GeocodingRequest(String address) {
            this.address = address;
        }

        public GeocodingRequest(double latitude, double longitude, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
        }

        public GeocodingRequest(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * Reuses the request's three fields as the success payload. getJsonObject turns it into the
     * JSON sent to JavaScript.
     */
    private class GeocodingResponse extends GeocodingRequest {

        public GeocodingResponse(double latitude, double longitude, String address) {
            super(latitude, longitude, address);
        }

        public GeocodingResponse(double latitude, double longitude) {
            super(latitude, longitude);
        }

        public GeocodingResponse(String address) {
            super(address);
        }
    }

}
