/*
 * Smoke test that both screens complete setup with no backend reachable, and that a point passed
 * straight in the intent shows its extra field.
 */
package com.brisavan.zigzagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.activity.PointInfoActivity;
import com.brisavan.zigzagapp.service.models.AdditionalField;
import com.brisavan.zigzagapp.service.models.PointModel;
import com.brisavan.zigzagapp.service.web.GsonHelper;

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
        // Port 1 on the loopback address, so any request the main screen makes fails to connect.
        System.setProperty("zigzag.baseUrl", "http://127.0.0.1:1/api/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.vPoints));
        PointModel point = new PointModel();
        point.Id = 1;
        point.Name = "Точка";
        point.Additional = new ArrayList<>();
        // An int field whose value "3" comes with the point itself.
        point.Additional.add(GsonHelper.fromJson("{\"id\":1,\"name\":\"Мест\",\"type\":\"int\",\"value\":\"3\"}", AdditionalField.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointInfoActivity.class)
                .putExtra(PointInfoActivity.POINT_INFO_EXTRA, point);
        PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class, intent).setup().get();
        assertNotNull(info.findViewById(R.id.spPointStatus));
        // a field with no stored value shows the server's
        ViewGroup layout = (ViewGroup) info.findViewById(R.id.mainPointLayout);
        // The single extra field is the last row of mainPointLayout, and child 1 of that row is
        // its input.
        assertEquals("3", ((EditText) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1)).getText().toString());
    }
}
