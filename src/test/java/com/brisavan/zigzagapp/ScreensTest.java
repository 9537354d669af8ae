package com.brisavan.zigzagapp;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.activity.PointInfoActivity;
import com.brisavan.zigzagapp.service.models.PointModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void bothScreensOpen() {
        System.setProperty("zigzag.baseUrl", "http://127.0.0.1:1/api/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.vPoints));
        PointModel point = new PointModel();
        point.Id = 1;
        point.Name = "Точка";
        point.Additional = new ArrayList<>();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointInfoActivity.class)
                .putExtra(PointInfoActivity.POINT_INFO_EXTRA, point);
        PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class, intent).setup().get();
        assertNotNull(info.findViewById(R.id.spPointStatus));
    }
}
