package com.gardalio.webtic2;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void homeOpens() throws Exception {
        StubServers.start();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        System.out.println("title: " + home.getTitle());
        System.out.println("tile: " + ((TextView) home.findViewById(R.id.cihome_filmoggi_txt)).getText());
    }
}
