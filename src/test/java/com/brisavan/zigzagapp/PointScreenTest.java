/*
 * Drives the point details screen, PointInfoActivity, through Robolectric with a CourierBackend
 * and the main screen set up by AppRun before every test. A point is opened by clicking its drawer
 * row on MainActivity. The tests then check what the screen shows, what Save sends and stores on
 * the backend, and how the returned result regroups the drawer. The intent last started from the
 * main screen is kept in `opened`, so save() can hand the result back to main and the photo test
 * can build a second copy of the same screen. Further tests cover extra fields, adding, retaking,
 * deleting and sending photos, and the route intents sent to a maps app.
 */
package com.brisavan.zigzagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisavan.zigzagapp.activity.MainActivity;
import com.brisavan.zigzagapp.activity.PointInfoActivity;
import com.brisavan.zigzagapp.backend.CourierBackend;
import com.brisavan.zigzagapp.service.models.MultiSpinner;
import com.brisavan.zigzagapp.user.UserPreferences;
import com.google.gson.JsonObject;
import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PointScreenTest {
    private CourierBackend backend;
    private MainActivity main;
    /**
     * Set by open(); save() returns the result against it, and the photo test rebuilds the screen
     * from it.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.backend();
        main = AppRun.mainScreen().get();
    }

    @After
    public void tearDown() {
        // @After runs after failing tests too, so the backend is always stopped before the next
        // test starts a new one.
        backend.stop();
    }

    /** Opens the drawer row at the position, as the courier does. */
    private PointInfoActivity open(int position) throws Exception {
        ListView drawer = AppRun.drawer(main);
        // Goes through the list's item click handling with the adapter's own id, so no row view is
        // needed.
        drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
        // The click is expected to start PointInfoActivity; the intent is kept for save() and for
        // rebuilding the screen.
        opened = shadowOf(main).getNextStartedActivity();
        PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class, opened).setup().get();
        // The condition already holds, so this call only gives AppRun.waitUntil its single pass
        // after the screen's setup, before the caller reads the screen.
        AppRun.waitUntil(() -> true);
        return info;
    }

    private static String text(PointInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /**
     * Position 0 means no status chosen: the test point opened with position 0 makes Save show the
     * "set status" toast.
     */
    private static Spinner status(PointInfoActivity info) {
        return (Spinner) info.findViewById(R.id.spPointStatus);
    }

    /** Presses save and, on the success dialog, OK; the result goes back to the main screen. */
    private void save(PointInfoActivity info) throws Exception {
        info.findViewById(R.id.btnSave).performClick();
        // Waits until the success text appears; a server error dialog carries a different message,
        // and save() is not used in that case.
        AppRun.waitUntil(() -> info.getString(R.string.set_point_status_success).equals(AppRun.dialogMessage()));
        AppRun.pressOk();
        assertTrue(info.isFinishing());
        // The two activities were built separately, so the details screen's result code and data
        // are handed to main for the intent that opened it.
        shadowOf(main).receiveResult(opened, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
    }

    private static LinearLayout photos(PointInfoActivity info) {
        return (LinearLayout) info.findViewById(R.id.photosLayout);
    }

    /**
     * Rows of photosLayout hold three children: 0 is the label ("Фото N (K Кб)"), which opens the
     * photo dialog; 1 sends, and shows "Отправлено" once sent; 2 deletes. After sending, a row has
     * only two children.
     */
    private static String photoRow(PointInfoActivity info, int row, int child) {
        return ((TextView) ((ViewGroup) photos(info).getChildAt(row)).getChildAt(child)).getText().toString();
    }

    /** Answers the photo source list with the camera, which writes a picture of the given size. */
    private static void shoot(PointInfoActivity info, int size) throws Exception {
        // Item 0 of the source list is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told where to write through EXTRA_OUTPUT; the test writes size zero bytes
        // there to stand for the picture.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[size]);
        }
        // Result data is null, because the picture is expected in the EXTRA_OUTPUT file and not in
        // the intent.
        shadowOf(info).receiveResult(camera, android.app.Activity.RESULT_OK, null);
    }

    @Test
    public void detailsShowPointAndHideEmptyLines() throws Exception {
        // Row 0 is point 102 on the backend, as later tests show; its status spinner starts at
        // position 0, with no status.
        PointInfoActivity info = open(0);
        assertEquals("Аптека «Здоровье»", info.getTitle().toString());
        assertEquals("Адрес: ул. Петровка, 12", text(info, R.id.tvPointAddress));
        assertEquals("Время работы: 09:00-18:00", text(info, R.id.tvPointWorkTime));
        assertEquals("Комментарий: Звонить за час", text(info, R.id.tvPointComment));
        assertEquals("Сумма: 1500", text(info, R.id.tvSum));
        assertEquals("Контакт: Анна", text(info, R.id.tvContactName));
        assertEquals("+7 495 100-00-02", text(info, R.id.tvContactPhone));
        assertEquals("Вес: 3.5 кг", text(info, R.id.tvPointWeight));
        assertEquals(0, status(info).getSelectedItemPosition());

        // Row 1 (point 103) has no comment, sum or phone, and those lines are hidden with GONE
        // rather than left blank.
        info = open(1);
        assertEquals(View.GONE, info.findViewById(R.id.tvPointComment).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.tvSum).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.trContactPhone).getVisibility());
        // Rows 3 and 4 come with statuses already set, shown at spinner positions 2 and 3.
        assertEquals(2, status(open(3)).getSelectedItemPosition());
        assertEquals(3, status(open(4)).getSelectedItemPosition());
    }

    @Test
    public void setStatusSendsStoresAndRegroups() throws Exception {
        PointInfoActivity info = open(1);
        // Spinner position 3 is stored on the backend as status 4 and labelled "Пропущено" in the
        // drawer.
        status(info).setSelection(3);
        ((EditText) info.findViewById(R.id.etComment)).setText("Закрыто на обед");
        save(info);
        JsonObject kept = backend.point(AppRun.UID, 103);
        assertEquals(4, kept.get("status").getAsInt());
        assertEquals("Закрыто на обед", kept.get("comment").getAsString());
        // After the result reaches main, the point reappears in drawer row 3 with its status in
        // brackets.
        assertEquals("Кафе «Ромашка» (Пропущено)", AppRun.drawerRows(main).get(3));
    }

    @Test
    public void saveWithoutStatusNothingChangedOrErrorResult() throws Exception {
        PointInfoActivity info = open(0);
        info.findViewById(R.id.btnSave).performClick();
        // With no status chosen, Save only shows a toast and the screen stays open.
        assertEquals(info.getString(R.string.set_point_status_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());

        info = open(3);
        // Row 3 already has a status and nothing is edited, so Save closes the screen at once and
        // shows no result dialog.
        info.findViewById(R.id.btnSave).performClick();
        assertTrue(info.isFinishing());
        assertNull(AppRun.dialogMessage());
        // The same point with only the comment changed does go through the full save, and the
        // backend keeps the comment.
        info = open(3);
        ((EditText) info.findViewById(R.id.etComment)).setText("Передано охране");
        save(info);
        assertEquals("Передано охране", backend.point(AppRun.UID, 104).get("comment").getAsString());

        // Stores a different user uid; saving point 102 then gets the server's "Точка не найдена",
        // and the point under AppRun.UID keeps status 0.
        new UserPreferences(RuntimeEnvironment.getApplication()).userUid("c0ffee02");
        PointInfoActivity other = open(0);
        status(other).setSelection(1);
        other.findViewById(R.id.btnSave).performClick();
        AppRun.waitUntil(() -> "Точка не найдена".equals(AppRun.dialogMessage()));
        assertEquals(0, backend.point(AppRun.UID, 102).get("status").getAsInt());
    }

    @Test
    public void extraFieldsAreSentStoredAndComeBack() throws Exception {
        PointInfoActivity info = open(0);
        LinearLayout layout = (LinearLayout) info.findViewById(R.id.mainPointLayout);
        ViewGroup form = (ViewGroup) layout.getParent();
        // The Save button must stay the last child of the form that holds mainPointLayout, so the
        // extra fields are placed above it.
        assertEquals(info.findViewById(R.id.btnSave), form.getChildAt(form.getChildCount() - 1));
        // The four extra fields of point 102 are the last four rows of mainPointLayout, in the
        // order int, text, single choice, multi choice; in every row, child 1 is the input.
        int first = layout.getChildCount() - 4;
        EditText count = (EditText) ((ViewGroup) layout.getChildAt(first)).getChildAt(1);
        assertEquals("2", count.getText().toString());
        count.setText("5");
        ((EditText) ((ViewGroup) layout.getChildAt(first + 1)).getChildAt(1)).setText("Иванов");
        ((Spinner) ((ViewGroup) layout.getChildAt(first + 2)).getChildAt(1)).setSelection(2);
        MultiSpinner documents = (MultiSpinner) ((ViewGroup) layout.getChildAt(first + 3)).getChildAt(1);
        documents.performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        // Items 0 and 2 are ticked; they are stored as "Накладная,Акт" with no space but shown as
        // "Накладная, Акт".
        shadowOf(choice).clickOnItem(2);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> true);
        status(info).setSelection(1);
        save(info);

        JsonObject kept = backend.point(AppRun.UID, 102);
        // The "additional" array keeps the same order as the rows on screen.
        assertEquals("5", kept.getAsJsonArray("additional").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("Иванов", kept.getAsJsonArray("additional").get(1).getAsJsonObject().get("value").getAsString());
        assertEquals("Карта", kept.getAsJsonArray("additional").get(2).getAsJsonObject().get("value").getAsString());
        assertEquals("Накладная,Акт", kept.getAsJsonArray("additional").get(3).getAsJsonObject().get("value").getAsString());

        info = open(0);
        layout = (LinearLayout) info.findViewById(R.id.mainPointLayout);
        assertEquals("5", ((EditText) ((ViewGroup) layout.getChildAt(first)).getChildAt(1)).getText().toString());
        assertEquals("Иванов", ((EditText) ((ViewGroup) layout.getChildAt(first + 1)).getChildAt(1)).getText().toString());
        assertEquals("Карта", ((Spinner) ((ViewGroup) layout.getChildAt(first + 2)).getChildAt(1)).getSelectedItem());
        assertEquals("Накладная, Акт", ((Spinner) ((ViewGroup) layout.getChildAt(first + 3)).getChildAt(1)).getSelectedItem());

        // the status stays: unchanged fields just close, a changed one alone is sent
        info.findViewById(R.id.btnSave).performClick();
        assertTrue(info.isFinishing());
        info = open(0);
        layout = (LinearLayout) info.findViewById(R.id.mainPointLayout);
        ((EditText) ((ViewGroup) layout.getChildAt(first)).getChildAt(1)).setText("6");
        // Only the changed field is edited; the status saved earlier is kept, and the new value
        // "6" is stored.
        save(info);
        assertEquals("6", backend.point(AppRun.UID, 102).getAsJsonArray("additional").get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void photosFromGalleryAndCameraViewDeleteSendAndReload() throws Exception {
        PointInfoActivity info = open(0);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery result will point at this uri, which serves 3000 bytes.
        shadowOf(info.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[3000]));
        info.findViewById(R.id.btnAddPhoto).performClick();
        Intent gallery = shadowOf(info).getNextStartedActivity();
        // Without the camera feature, the add button goes straight to the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        shadowOf(info).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        AppRun.waitUntil(() -> photos(info).getChildCount() == 1);
        // The label shows 4 Кб for 3000 bytes (later 8 for 6000 and 12 for 9000), so the figure is
        // not the raw byte count in kilobytes.
        assertEquals("Фото 1 (4 Кб)", photoRow(info, 0, 0));
        info.findViewById(R.id.btnAddPhoto).performClick();
        // An OK result carrying no data uri adds no row.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent());
        AppRun.waitUntil(() -> true);
        assertEquals(1, photos(info).getChildCount());

        // With a camera present, the add button first shows a source list, which shoot() answers.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        info.findViewById(R.id.btnAddPhoto).performClick();
        shoot(info, 6000);
        AppRun.waitUntil(() -> photos(info).getChildCount() == 2);
        assertEquals("Фото 2 (8 Кб)", photoRow(info, 1, 0));

        ((ViewGroup) photos(info).getChildAt(1)).getChildAt(0).performClick();
        AlertDialog view = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(info.getString(R.string.photo), shadowOf(view).getTitle().toString());
        // The positive button of the photo dialog leads to a new shot for that same row: the
        // 9000-byte picture replaces photo 2 and the row count stays 2.
        view.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the source list to replace the photo dialog before shoot() clicks in it.
        AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != view);
        shoot(info, 9000);
        AppRun.waitUntil(() -> "Фото 2 (12 Кб)".equals(photoRow(info, 1, 0)));
        assertEquals(2, photos(info).getChildCount());

        ((ViewGroup) photos(info).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(1, photos(info).getChildCount());
        ((ViewGroup) photos(info).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(info.getString(R.string.photo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((ViewGroup) photos(info).getChildAt(0)).getChildAt(1).performClick();
        AppRun.waitUntil(() -> "Отправлено".equals(photoRow(info, 0, 1)));
        assertEquals(2, ((ViewGroup) photos(info).getChildAt(0)).getChildCount());
        // The backend keeps one photo for point 102 after the send.
        assertEquals(1, backend.photos(AppRun.UID, 102).size());

        PointInfoActivity again = open(0);
        // A fresh screen for the same point loads the sent photo from the backend and marks it as
        // sent.
        AppRun.waitUntil(() -> photos(again).getChildCount() == 1);
        assertEquals("Отправлено", photoRow(again, 0, 1));

        // a screen closed while its photo still loads
        PausedExecutorService loads = new PausedExecutorService();
        // Holds queued AsyncTask work, so this second screen is destroyed before its photo load
        // runs; runAll then finishes the load afterwards, and the test only requires that nothing
        // fails.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        Robolectric.buildActivity(PointInfoActivity.class, opened).setup().pause().stop().destroy();
        loads.runAll();
        AppRun.waitUntil(() -> true);
    }

    @Test
    public void routesByIntent() throws Exception {
        // Current GPS position, which the route intents use as their start point.
        AppRun.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10);
        DefaultItemizedOverlay markers = AppRun.field(main, "mPointsOverlay");
        // A tap near point 55.758, 37.622 selects its marker, and clicking the annotation opens
        // the details screen.
        markers.onTap(new GeoPoint(55.758, 37.622), (MapView) main.findViewById(R.id.mapview));
        ((AnnotationView) AppRun.field(main, "mAnnotationView")).performClick();
        PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // The address starts a route intent for the maps package: the start comes from the fix as
        // floats, the target as a double.
        info.findViewById(R.id.tvPointAddress).performClick();
        Intent route = shadowOf(info).getNextStartedActivity();
        assertEquals("ru.yandex.yandexmaps", route.getPackage());
        assertEquals(55.75f, route.getFloatExtra("lat_from", 0), 0);
        assertEquals(37.61f, route.getFloatExtra("lon_from", 0), 0);
        assertEquals(55.758, route.getDoubleExtra("lat_to", 0), 0);

        info.findViewById(R.id.btnShowOnMap).performClick();
        // When nothing handles the build-route action, the button opens that package's store page
        // instead.
        assertEquals(Uri.parse("market://details?id=ru.yandex.yandexmaps"), shadowOf(info).getNextStartedActivity().getData());
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new android.content.pm.ActivityInfo();
        maps.activityInfo.packageName = "ru.yandex.yandexmaps";
        maps.activityInfo.name = "Route";
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(
                new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP"), maps);
        info.findViewById(R.id.btnShowOnMap).performClick();
        // peek leaves the intent queued, so the following get reads the same intent.
        assertEquals(Arrays.asList("ru.yandex.yandexmaps", 55.758),
                Arrays.asList(shadowOf(info).peekNextStartedActivity().getPackage(),
                        shadowOf(info).getNextStartedActivity().getDoubleExtra("lat_to", 0)));
    }
}
