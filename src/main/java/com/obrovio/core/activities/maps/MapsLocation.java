package com.obrovio.core.activities.maps;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obrovio.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Map place picker. A tap on the map chooses the place, which is reverse-geocoded; the select
 * button returns RESULT_OK with "address" (never null, "" when none is found) and "coordinates"
 * ({latitude, longitude}). Back cancels.
 */
public class MapsLocation extends Activity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    private MapView mMapView;
    private GoogleMap mMap;
    private TextView mAddressView;
    private Button mSelectButton;

    /**
     * Null until the first tap. The select button stays disabled until then, so returnLocation
     * never reads it as null.
     */
    private LatLng mSelected;
    /**
     * The address of mSelected once its lookup has finished, or "" when the lookup found nothing.
     */
    private String mAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_location);

        mAddressView = findViewById(R.id.maps_address);
        mSelectButton = findViewById(R.id.maps_select);
        mSelectButton.setEnabled(false);
        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnLocation();
            }
        });

        mMapView = findViewById(R.id.maps_map);
        // MapView needs every lifecycle call of the activity forwarded to it, including the saved
        // state here and in onSaveInstanceState.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(this);
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        mSelected = latLng;
        // Disabled until this place's address arrives, so a result never pairs new coordinates
        // with the previous address.
        mSelectButton.setEnabled(false);
        if (mMap != null) {
            // Only one marker is shown: the current choice.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(latLng));
        }

        // Geocoder blocks on a network lookup, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = getAddress(latLng);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later tap replaces the place; only its own lookup is shown.
                        if (latLng.equals(mSelected)) {
                            mAddress = address;
                            mAddressView.setText(address);
                            mSelectButton.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Joins the first result's address lines with ", ", so lines "A" and "B" give "A, B". Any
     * exception, such as no network or no geocoder backend, gives "". Runs off the UI thread.
     */
    private String getAddress(LatLng latLng) {
        try {
            List<Address> addresses = new Geocoder(getApplicationContext(), Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                List<String> lines = new ArrayList<>();
                // getMaxAddressLineIndex is the last index, inclusive. It is -1 when there are no
                // lines, which gives "".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    lines.add(address.getAddressLine(i));
                return TextUtils.join(", ", lines);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void returnLocation() {
        Intent data = new Intent();
        data.putExtra("address", mAddress);
        // The coordinates travel as a double array in latitude, longitude order.
        data.putExtra("coordinates", new double[]{mSelected.latitude, mSelected.longitude});
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
}
