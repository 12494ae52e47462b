/*
 * Stand-in for Google Play services' map, which draws no tiles here: a plain view that keeps its
 * markers and camera and draws each marker as a dot with its title. A tap on a marker's dot goes
 * to the marker-click listener, any other tap becomes a LatLng through the camera (Web Mercator)
 * and goes to the map-click listener. A my-location button shows while both my-location flags
 * are on; turning the layer on needs a location permission.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Process;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers and camera in memory and draws no tiles, only a red dot per marker with its title
 * beside it instead of in an info window. Drags never pan; every finger lift counts as a tap.
 * Unlike Google Maps, a marker tap the listener does not consume only centres the camera and opens
 * no info window. The my-location listener's return value is ignored, so returning false does not
 * move the camera to the device's position.
 */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private static final float DOT_RADIUS = 12;

    final FrameLayout view;
    private final Button myLocationButton;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                paint.setTextSize(3 * DOT_RADIUS);
                for (Marker marker : markers) {
                    PointF point = toScreen(marker.getPosition());
                    paint.setColor(Color.RED);
                    canvas.drawCircle(point.x, point.y, DOT_RADIUS, paint);
                    if (marker.getTitle() != null) {
                        paint.setColor(Color.BLACK);
                        canvas.drawText(marker.getTitle(), point.x + 2 * DOT_RADIUS, point.y, paint);
                    }
                }
                super.dispatchDraw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }
        };
        view.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
        myLocationButton = new Button(context);
        myLocationButton.setText("My location");
        myLocationButton.setOnClickListener(button -> {
            if (myLocationButtonClickListener != null) {
                myLocationButtonClickListener.onMyLocationButtonClick();
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        showMyLocationButton();
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        showMyLocationButton();
    }

    void showMyLocationButton() {
        boolean shown = myLocationEnabled && uiSettings.myLocationButtonEnabled;
        myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, view, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /**
     * Unless the marker-click listener consumes the tap, the camera centres on the marker.
     */
    private void tap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF point = toScreen(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= 2 * DOT_RADIUS) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            double[] center = toWorld(camera.target);
            double size = worldSize();
            double worldX = center[0] + x - view.getWidth() / 2.0;
            double worldY = center[1] + y - view.getHeight() / 2.0;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
            mapClickListener.onMapClick(new LatLng(latitude, worldX / size * 360 - 180));
        }
    }

    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private double[] toWorld(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return new double[]{(latLng.longitude + 180) / 360 * worldSize(), y * worldSize()};
    }

    private PointF toScreen(LatLng latLng) {
        double[] point = toWorld(latLng);
        double[] center = toWorld(camera.target);
        return new PointF((float) (point[0] - center[0] + view.getWidth() / 2.0),
                (float) (point[1] - center[1] + view.getHeight() / 2.0));
    }
}
