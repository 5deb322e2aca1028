/*
 * Starts the activity under Robolectric, lets ServiceHost run the services it starts until the
 * list has a row, then prints the title and each row indented by two spaces. It asserts nothing,
 * so the printed output is the whole result.
 */
package com.GalviTra.music;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host: launches Audio587217 with ServiceHost doing the
 * system's part, and prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio587217 activity = Robolectric.buildActivity(Audio587217.class).setup().get();
        ListView list = activity.getListView();
        // Rows appear only after the services' work, so the host must run that work before
        // anything is printed.
        host.runUntil(() -> list.getCount() > 0);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
