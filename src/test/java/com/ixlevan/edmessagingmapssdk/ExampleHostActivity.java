/*
 * Configures the location picker through the EngageDigitalMessagingMaps singleton's chained
 * setters, registers a listener, and calls build to open the picker from this activity. When the
 * user sends a place, the listener keeps the Intent and prints its extras.
 */
package com.ixlevan.edmessagingmapssdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

/**
 * The host app's part: it configures the picker, opens it, and prints what the user sends.
 */
public class ExampleHostActivity extends Activity {

    /**
     * Stays null until the picker calls sendLocationMessage; a test reads it afterwards to check
     * the extras that were sent.
     */
    Intent received;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EngageDigitalMessagingMaps maps = EngageDigitalMessagingMaps.getInstance()
                .setNavigationBarTitleText("Where shall we meet?")
                .setNavigationBarBackgroundColor(Color.rgb(0x00, 0x69, 0x5C))
                .setSendButtonBackgroundColor(Color.rgb(0x00, 0x69, 0x5C));
        maps.setMapsListener(new EngageDigitalMessagingMaps.EngageDigitalMessagingMapsListener() {
            @Override
            public void sendLocationMessage(Intent data) {
                received = data;
                // Prints each extra as "key = value". The loop expects getExtras() to be non-null;
                // an Intent with no extras would throw here.
                for (String key : data.getExtras().keySet()) {
                    System.out.println(key + " = " + data.getExtras().get(key));
                }
            }
        });
        maps.build(this);
    }
}
