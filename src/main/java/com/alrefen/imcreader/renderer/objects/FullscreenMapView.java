/*
 * Opens a full-screen map for a place described by the JSON_STRING extra: coordinates, name,
 * address, interactivity, pin visibility and map type. onCreate styles the window and action bar,
 * copies each present, non-null JSON field into a member, then loads map_layout and tries to set
 * up the map. setUpMapIfNeeded is called again from onResume because the fragment's map can still
 * be null at creation. setUpMap runs only the first time a map object is obtained, and applies the
 * pin, map type, camera and gesture settings from those members.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class FullscreenMapView extends FragmentActivity
{
    /**
     * Stays null until the fragment supplies a map; once it is non-null, setup counts as done.
     */
    private GoogleMap mMap;

    private double latitude;

    private double longitude;

    private String placeName;

    private String placeAddress;

    private boolean isInteractive;

    private boolean showPin;

    /**
     * Code read by setUpMap: 0 is normal, 1 is satellite, 2 is hybrid, and any other value is
     * normal. The constructor default of 1 means satellite when the JSON gives no type.
     */
    private int mapType;

    private JsonObject objectJson;

    Intent intent;

    public FullscreenMapView()
    {
        // Empty defaults keep the marker title and snippet non-null when the JSON has no name or
        // address.
        placeName = "";
        placeAddress = "";

        mapType = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);


        this.setTheme(R.style.AppTheme);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Requested before setContentView, as window features must be.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        this.overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        ActionBar actionBar = this.getActionBar();

        // Uses a logo file from SupportUtilities when the path is set and the file exists;
        // otherwise it falls back to the bundled app_logo.
        String iconPath = SupportUtilities.getActionBarLogo();
        Bitmap logoBitmap = null;

        if (iconPath != null && !iconPath.isEmpty() && FileHelper.fileExists(iconPath)) {
            logoBitmap = BitmapFactory.decodeFile(iconPath);
        }
        else {
            logoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo);
        }
        ColorDrawable darkDrawable = new ColorDrawable(this.getResources().getColor(R.color.interface_grey));

        if (actionBar != null) {
            actionBar.show();
            actionBar.setLogo(new BitmapDrawable(getResources(), logoBitmap));
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(darkDrawable);
        }

        this.intent = this.getIntent();
        if (this.intent.hasExtra("JSON_STRING")) {

            final JsonParser parser = new JsonParser();
            this.objectJson = (JsonObject) parser.parse(this.intent.getStringExtra("JSON_STRING"));
        }

        // Each field is copied only when present and not JSON null. Missing coordinates leave 0.0,
        // 0.0, and missing flags leave false.
        if (this.objectJson.get("latitude") != null && !this.objectJson.get("latitude").isJsonNull()) {
            this.latitude = this.objectJson.get("latitude").getAsDouble();
        }
        if (this.objectJson.get("longitude") != null && !this.objectJson.get("longitude").isJsonNull()) {
            this.longitude = this.objectJson.get("longitude").getAsDouble();
        }
        if (this.objectJson.get("placeName") != null && !this.objectJson.get("placeName").isJsonNull()) {
            this.placeName = this.objectJson.get("placeName").getAsString();
        }
        if (this.objectJson.get("placeAddress") != null && !this.objectJson.get("placeAddress").isJsonNull()) {
            this.placeAddress = this.objectJson.get("placeAddress").getAsString();
        }
        if (this.objectJson.get("isInteractive") != null && !this.objectJson.get("isInteractive").isJsonNull()) {
            // Flags arrive as numbers, so any non-zero value, for example 2, counts as true.
            this.isInteractive = this.objectJson.get("isInteractive").getAsInt() != 0;
        }
        if (this.objectJson.get("showPin") != null && !this.objectJson.get("showPin").isJsonNull()) {
            this.showPin = this.objectJson.get("showPin").getAsInt() != 0;
        }
        if (this.objectJson.get("mapType") != null && !this.objectJson.get("mapType").isJsonNull()) {
            this.mapType = this.objectJson.get("mapType").getAsInt();
        }

            this.setContentView(R.layout.map_layout);
                        this.setUpMapIfNeeded();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded()
    {
        if (this.mMap == null)
        {
            // The fragment can return null while its map is not ready; the call from onResume then
            // tries again.
            this.mMap = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (this.mMap != null)
                this.setUpMap();
        }
    }

    private void setUpMap()
    {
        final CameraPosition cameraPosition = new CameraPosition.Builder().target(
                new LatLng(this.latitude, this.longitude)).zoom(15.0f).build();
        final CameraUpdate cameraFactory = CameraUpdateFactory.newCameraPosition(cameraPosition);

        if (this.showPin)
        {
            final MarkerOptions options = new MarkerOptions();

            options.position(new LatLng(this.latitude, this.longitude));

            if (this.placeName != null)
                options.title(placeName);
            if (this.placeAddress != null)
                options.snippet(placeAddress);

            final Marker marker = this.mMap.addMarker(options);

            // Opens the info window straight away, so the name and address show without a tap.
            marker.showInfoWindow();
        }

        switch (this.mapType)
        {
            case 0:
                this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                this.mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 2:
                this.mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }


        // The camera move and gesture setting come last, after the marker and map type. With
        // isInteractive false, every map gesture is turned off, which leaves a fixed view.
        this.mMap.moveCamera(cameraFactory);
        this.mMap.getUiSettings().setAllGesturesEnabled(this.isInteractive);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:

                this.finish();

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

}
