/*
 * A Cordova plugin whose one action, SelectLocation, opens the MapsLocation activity so the user
 * can choose a place, then reports the choice back to JavaScript. The optional first argument is
 * kept in mTarget and sent back unchanged in the reply, so the caller can tell replies apart.
 * onActivityResult reads the address and coordinate extras from the returned Intent, builds a
 * MapsResponse, and answers through the callbackContext field stored by execute. A cancelled or
 * failed pick is answered with no result.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obrovio.core.activities.Common;
import com.obrovio.core.activities.maps.MapsLocation;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGMapsLocationPlugin extends BasePlugin {

    /**
     * Caller-supplied tag sent back in each reply. It starts empty and is only overwritten when
     * SelectLocation gets an argument, so a call without one reuses the previous value.
     */
    String mTarget;

    /**
     * Constructor.
     */
    public PGMapsLocationPlugin() {
        mTarget     = "";
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored because onActivityResult receives no callback. The reply goes to the callback of
        // the most recent execute call.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        try {
            if (action.equals("SelectLocation")) {
                selectLocation(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so no reply is sent for them.
        if (requestCode == Common.RequestCodes.REQUEST_MAPS_LOCATION) {//maps location
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getStringExtra("address");
                double[] coordinates = data.getDoubleArrayExtra("coordinates");

                // When the activity returns an empty address, the short form falls back to the
                // coordinates. For example, "" with [45.1, 7.6] becomes "45.1 , 7.6".
                String shortAddress = address;
                if (address.isEmpty()){
                    shortAddress = coordinates[0]+ " , " + coordinates[1];
                }

                try {
                    // Index 0 of the coordinates extra is passed as latitude and index 1 as
                    // longitude.
                    JSONObject response = getJsonObject(
                            new MapsResponse(address,
                                             new CoordinatesResponse(coordinates[0], coordinates[1]),
                                             mTarget,
                                             shortAddress));
                    this.callbackContext.success(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.callbackContext.error(e.getMessage());
                }

            } else {
                // Any result other than RESULT_OK, such as the user backing out, is answered with
                // sendNoResult instead of an error.
                sendNoResult(this.callbackContext);
            }
        }
    }

    private void selectLocation(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        mTarget     = args.getString(0);
                    }

                    callMap();
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void callMap() {
        Intent intent = new Intent(this.getActivity(), MapsLocation.class);
        // Passing this plugin to startActivityForResult makes Cordova send the activity's result
        // to this plugin's onActivityResult.
        cordova.startActivityForResult(this, intent, Common.RequestCodes.REQUEST_MAPS_LOCATION);
    }

    /**
     * Success payload serialized with getJsonObject. location holds the short address, which is
     * the coordinate text when the address was empty.
     */
    class MapsResponse {
        String                  address;
        CoordinatesResponse     coordinates;
        String                  target;
        String                  location;

        public MapsResponse() {
            this.address             = "";
            this.coordinates        = new CoordinatesResponse(0, 0);
            this.target                     = "";
            this.location                   = "";
        }

        public MapsResponse(String address, CoordinatesResponse coordinates, String target, String location) {
            this.address             = address;
            this.coordinates        = coordinates;
            this.target                     = target;
            this.location                   = location;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public CoordinatesResponse getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(CoordinatesResponse coordinates) {
            this.coordinates = coordinates;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    /**
     * Latitude and longitude nested under the coordinates field of MapsResponse.
     */
    class CoordinatesResponse {
        double latitude;
        double longitude;

        public CoordinatesResponse() {
            this.latitude                   = 0;
            this.longitude                  = 0;
        }

        public CoordinatesResponse(double latitude, double longitude) {
            this.latitude                   = latitude;
            this.longitude                  = longitude;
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
    }

}
