/*
 * Shows one point passed in as a parcelable PointModel and lets the user set its status, comment
 * and extra field values, attach up to three photos, and send them to the server through
 * background tasks. Photos come from the local database, the camera or a picker;
 * DownloadBitmapTask loads each one as base64, and setPhoto then adds its row. mPhotos,
 * mPhotosUrls and the rows in photosLayout are kept in the same order, so one index addresses all
 * three. savePoint rewrites the stored point and its photo paths after each loaded photo. A
 * successful status save also stores the field values through saveColumns and returns the new
 * status to the caller.
 */
package com.brisavan.zigzagapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavan.zigzagapp.R;
import com.brisavan.zigzagapp.enums.PointStatusEnum;
import com.brisavan.zigzagapp.enums.ResponseStatusEnum;
import com.brisavan.zigzagapp.greendao.Additional;
import com.brisavan.zigzagapp.greendao.Additional_value;
import com.brisavan.zigzagapp.greendao.DataBaseHelper;
import com.brisavan.zigzagapp.greendao.Point;
import com.brisavan.zigzagapp.greendao.PointPhotoUrl;
import com.brisavan.zigzagapp.service.BaseResponse;
import com.brisavan.zigzagapp.service.models.AdditionalField;
import com.brisavan.zigzagapp.service.models.MultiSpinner;
import com.brisavan.zigzagapp.service.models.PointModel;
import com.brisavan.zigzagapp.service.models.requests.AdditionalFieldRequest;
import com.brisavan.zigzagapp.service.models.requests.SendPhotoRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SetPointStatusRequestModel;
import com.brisavan.zigzagapp.util.Logger;
import com.brisavan.zigzagapp.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * onClick below dispatches by view id for the address text and for the add-photo, save and
 * show-on-map buttons.
 */
public class PointInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key of the parcelable PointModel that onCreate reads; POINT_ID_EXTRA, POINT_COMMENT_EXTRA
     * and POINT_STATUS_EXTRA carry the result back after a successful save.
     */
    public static final String POINT_INFO_EXTRA = "POINT_INFO_EXTRA";
    public static final String POINT_ID_EXTRA = "POINT_ID_EXTRA";
    public static final String POINT_LATITUDE_EXTRA = "POINT_LATITUDE_EXTRA";
    public static final String POINT_LONGITUDE_EXTRA = "POINT_LONGITUDE_EXTRA";
    /**
     * Key used inside this activity to hand a stored photo path to DownloadBitmapTask, which takes
     * that branch instead of reading the intent's data uri.
     */
    public static final String PHOTO_PATH = "PHOTO_PATH";
    public static final String POINT_COMMENT_EXTRA = "POINT_COMMENT_EXTRA";
    public static final String POINT_STATUS_EXTRA = "POINT_STATUS_EXTRA";
    /**
     * Point being edited; its Comment is overwritten on save when the comment field is not blank.
     */
    private PointModel mPointInfo;
    private ArrayAdapter<String> mPhotosAdapter;
    /**
     * Base64 image per photo slot, index-aligned with mPhotosUrls and with the rows in
     * photosLayout.
     */
    private List<String> mPhotos = new ArrayList<>();
    /**
     * File path or content uri string per photo slot; these strings are what savePoint stores and
     * what onCreate reopens.
     */
    private List<String> mPhotosUrls = new ArrayList<>();
    /**
     * Paths the server has accepted: read from stored rows whose sent flag is above zero and added
     * by SendPhotoTask; compared after trimming.
     */
    private List<String> mSendedPhotoUrls = new ArrayList<>();
    /**
     * One request object per shown extra field; the row listeners write into these same objects,
     * so the save button and saveColumns see the edits.
     */
    private List<AdditionalFieldRequest> additionalFields = new ArrayList<>();
    private Spinner mSpPointStatus;
    /**
     * setPhoto disables the add button once this many photos exist and deletePhoto enables it
     * again.
     */
    private static final int MAX_PHOTO_COUNT = 3;
    /**
     * Set in onPreExecute and cleared in onPostExecute so onDestroy can cancel a running status
     * save.
     */
    private SetPointStatusTask setPointStatusTask;
    /**
     * Path of the camera output file, read back when the camera result arrives with no intent.
     */
    private String mTempFileName;
    private Activity mActivity;
    private EditText etComment;
    private DataBaseHelper mDataBaseHelper;
    private Point mDataPoint;
    /**
     * Running photo upload, held for the same reason as setPointStatusTask.
     */
    private SendPhotoTask sendPhotoTask;
    /**
     * Each DownloadBitmapTask adds itself here in its constructor and onDestroy cancels them all;
     * finished tasks stay in the list, and cancelling one of them has no effect.
     */
    private List<DownloadBitmapTask> mDownloadTasks = new ArrayList<>();
    /**
     * Becomes true once the user changes an extra field; the save button uses it to decide whether
     * anything changed.
     */
    private boolean mFieldsEdited = false;

    /**
     * Error callback handed to each Utils.loadPhotoFromSD call; its toast asks the user to take
     * the photo again or pick one from the gallery.
     */
    private Runnable mErrorRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getBaseContext(), "Не удалось выбрать файл!" +
                    "Сделайте фото заново или выберите фото из галереи", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_point_info);
        LinearLayout lm = (LinearLayout) findViewById(R.id.mainPointLayout);
        mActivity = this;
        // Opened here and closed in onDestroy after all tasks are cancelled.
        mDataBaseHelper = new DataBaseHelper(mActivity);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(POINT_INFO_EXTRA)) {
            mPointInfo = intent.getParcelableExtra(POINT_INFO_EXTRA);
        } else {
            finish();
        }
        Logger.d("PointInfoActivity", "info = " + mPointInfo);


        // The stored point keeps earlier photo paths, each with a flag telling whether the server
        // accepted it.
        mDataPoint = mDataBaseHelper.getPointByKey(mPointInfo.Id);
        if(mDataPoint!=null)
            Log.d("Photo_log","POINT FINDED");
        else
            Log.d("Photo_log","POINT CAN NOT FINDED");
        if (mDataPoint!=null&&mDataPoint.getPhotoUrls().size()>0){
            Log.d("Photo_log","PHOTO FINDED");
            List<PointPhotoUrl> list = mDataPoint.getPhotoUrls();
            Log.d("DELETE_LOG", "size database is " + list.size());

            for(int i = 0; i < list.size(); i++) {

                String photoPath = list.get(i).getPhotoUrl();
                // The sent path is recorded before the existence check below, so it stays in
                // mSendedPhotoUrls even when the photo can no longer be read.
                if(list.get(i).getSended()>0L)
                    mSendedPhotoUrls.add(photoPath);
                // Either check can keep the photo: a plain path that exists on disk, or a uri the
                // content resolver can open; the descriptor only serves as a probe and is closed
                // right after.
                File file = new File(photoPath);
                Uri uri = Uri.parse(photoPath);
                ParcelFileDescriptor parcelFileDescriptor = null;

                try {
                    parcelFileDescriptor =
                            getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if(file.exists()||parcelFileDescriptor!=null) {
                    Intent data = new Intent();
                    data.putExtra(PHOTO_PATH, photoPath);
                    Log.d("DELETE_LOG", "size urls is " + mPhotosUrls.size());
                    // The index is mPhotosUrls.size() before the add on the next line, so it is
                    // the slot this path takes; e.g. with two photos already restored the third
                    // gets index 2, and onPostExecute reads mPhotosUrls.get(2). The PHOTO_PATH
                    // branch of doInBackground adds no path itself. Photos that can't be opened
                    // get no slot, so the next savePoint, which writes only mPhotosUrls, drops
                    // their rows.
                    new DownloadBitmapTask(mPhotosUrls.size()).execute(data);
                    mPhotosUrls.add(photoPath);
                }
                try {
                    if (parcelFileDescriptor != null)
                        parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        mSpPointStatus = (Spinner) findViewById(R.id.spPointStatus);
        TextView tvPointAddress = (TextView) findViewById(R.id.tvPointAddress);
        TextView tvPointWeight = (TextView) findViewById(R.id.tvPointWeight);

        // Positions follow the point_statuses array: 1 is Worked, 2 Executed and 3 Skipped, and 0
        // stays selected for any other status; the save button reads the same positions back.
        mSpPointStatus.setAdapter(ArrayAdapter.createFromResource(this, R.array.point_statuses, R.layout.spinner_item));
        if (mPointInfo.Status == PointStatusEnum.Executed.getId()) {
            mSpPointStatus.setSelection(2);
        } else if (mPointInfo.Status == PointStatusEnum.Skipped.getId()) {
            mSpPointStatus.setSelection(3);
        } else if (mPointInfo.Status == PointStatusEnum.Worked.getId()) {
            mSpPointStatus.setSelection(1);
        }

        // For title, address and work time a blank value keeps the layout's text, while the
        // comment, sum, contact name and phone rows are hidden instead.
        if (StringUtils.isNotBlank(mPointInfo.Name)) {
            setTitle(mPointInfo.Name);
        }

        if (StringUtils.isNotBlank(mPointInfo.Street)) {
            tvPointAddress.setText(getString(R.string.point_address) + " " + mPointInfo.Street);
        }

        final TextView tvPointWorkTime = (TextView) findViewById(R.id.tvPointWorkTime);
        if (StringUtils.isNotBlank(mPointInfo.JobTime)) {
            tvPointWorkTime.setText(getString(R.string.point_work_time) + " " + mPointInfo.JobTime);
        }

        TextView tvPointComment = (TextView) findViewById(R.id.tvPointComment);
        if (StringUtils.isNotBlank(mPointInfo.PointComment)) {
            tvPointComment.setText(getString(R.string.comments) + " " + mPointInfo.PointComment);
            tvPointComment.setVisibility(View.VISIBLE);
        } else {
            tvPointComment.setVisibility(View.GONE);
        }

        TextView tvSum = (TextView) findViewById(R.id.tvSum);
        if (StringUtils.isNotBlank(mPointInfo.Sum)) {
            String sum = getString(R.string.sum) + mPointInfo.Sum;
            tvSum.setText(sum);
            tvSum.setVisibility(View.VISIBLE);
        } else {
            tvSum.setVisibility(View.GONE);
        }

        TextView tvContactName = (TextView) findViewById(R.id.tvContactName);
        if (StringUtils.isNotBlank(mPointInfo.ContactName)) {
            String contactName = getString(R.string.contact_name) + mPointInfo.ContactName;
            tvContactName.setText(contactName);
            tvContactName.setVisibility(View.VISIBLE);
        } else {
            tvContactName.setVisibility(View.GONE);
        }

        final LinearLayout trContactPhone = (LinearLayout) findViewById(R.id.trContactPhone);
        if (StringUtils.isNotBlank(mPointInfo.ContactPhone)) {
            TextView tvContactPhone = (TextView) findViewById(R.id.tvContactPhone);
            tvContactPhone.setText(mPointInfo.ContactPhone);
            trContactPhone.setVisibility(View.VISIBLE);
        } else {
            trContactPhone.setVisibility(View.GONE);
        }

        etComment = (EditText) findViewById(R.id.etComment);
        if (StringUtils.isNotBlank(mPointInfo.Comment)) {
            etComment.setText(mPointInfo.Comment);
            // Puts the cursor after the existing comment so typing continues it.
            etComment.setSelection(mPointInfo.Comment.length());
        }

        if (StringUtils.isNotBlank(mPointInfo.Weight)) {
            String strWeight = getString(R.string.weight) + " <b>" + mPointInfo.Weight + "</b> " + getString(R.string.kilos);
            // Html.fromHtml renders the weight in bold between its label and the unit text.
            tvPointWeight.setText(Html.fromHtml(strWeight));
        }
        Log.d("ADD_LOG","а модели то и  2");
        // Each field sent with the point becomes a row when its name is not blank; a value stored
        // earlier on this device replaces the server's value.
        if(mPointInfo.Additional!=null){
            // Same lookup as mDataPoint above, read again here.
            Point pModel = mDataBaseHelper.getPointByKey(mPointInfo.Id);
            for(AdditionalField additional : mPointInfo.Additional){
                String temp_value = null;
                if(pModel!=null) {
                    for(Additional addColumn : pModel.getAdditionalColumns()) {
                        // Columns are matched by server id; if several match, the last one's value
                        // wins.
                        if(addColumn.getServer_id()==additional.id) {
                            if(StringUtils.equals(additional.type,"multilist")) {
                                temp_value = "";
                                for (Additional_value addColumnValue : addColumn.getValues())
                                    temp_value+= addColumnValue.getValue() + ",";
                            }
                            else {
                                // Other types use only the first stored value; an empty value list
                                // leaves temp_value null.
                                if (addColumn.getValues().size() > 0)
                                    temp_value = addColumn.getValues().get(0).getValue();
                            }
                        }
                    }
                }
                else Log.d("ADD_LOG","а модели то и нет");
                // Fields without a name are neither shown nor put in additionalFields, so they are
                // not sent or stored.
                if(StringUtils.isNotBlank(additional.name)) {
                    AdditionalFieldRequest addReq = new AdditionalFieldRequest();
                    addReq.id = additional.id;
                    addReq.type = additional.type;
                    Log.d("ADD_LOG","временное поле : " + temp_value);
                    // A stored value replaces the server value; with no stored value temp_value
                    // stays null and the server value is kept. Stored multilist values arrive
                    // joined with a trailing comma, e.g. "a,c,".
                    additional.value = temp_value!=null? temp_value : additional.value;
                    // addReq.value starts equal to additional.value; the row's listeners overwrite
                    // it later.
                    addReq.value = temp_value != null ? temp_value : additional.value;
                    additionalFields.add(addReq);

                    // addReq is the object just put in additionalFields, so edits in the row reach
                    // the save request.
                    addInfoLineToLayout(lm, additional, addReq);
                }
            }
        }
        // The multilist listener runs while its spinner is set up; only later calls are edits.
        mFieldsEdited = false;

    }

    /**
     * Appends a horizontal row with the field's label and an input chosen by field.type: an
     * EditText for "int" and "string", a Spinner for "list" and a MultiSpinner for "multilist";
     * any other type gets the label alone. Each input writes the user's choice into req.
     */
    public void addInfoLineToLayout(LinearLayout lm, final AdditionalField field, final AdditionalFieldRequest req){

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        Log.d("FIELD_LIST", field.type);

        TextView label = new TextView(this);
        label.setText(field.name);
        label.setTextColor(Color.parseColor("#003e4f"));
        label.setTextSize(18);
        ll.addView(label);

        if (StringUtils.equals(field.type,"int")||StringUtils.equals(field.type,"string")) {
            Log.d("FIELD_LIST", "worked");

            final EditText etValue = new EditText(this);
            // The text is set before the watcher is attached, so the initial value does not count
            // as an edit.
            etValue.setText(field.value);
            etValue.setTextColor(Color.parseColor("#003e4f"));
            etValue.setTextSize(18);
            etValue.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.FILL_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            etValue.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change stores the whole current text; "int" fields get no numeric check
                    // here.
                    req.value = s.toString();
                    mFieldsEdited = true;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ll.addView(etValue);
        }
        else if(StringUtils.equals(field.type,"list")) {
            // The display list from getValueList(true) has one leading item more than
            // getValueList(false), as the listener's decrement shows.
            ArrayList spinnerList = field.getValueList(true);
            Spinner spinner = new Spinner(this);
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item , spinnerList);
            spinner.setAdapter(spinnerArrayAdapter);
            if(!field.value.equals(null)){
                // The lookup is by item text, so a stored list value must be the item's text,
                // which is what saveColumns writes from number_values.
                int spinnerPosition = spinnerArrayAdapter.getPosition(field.value);
                spinner.setSelection(spinnerPosition);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // the first spinner item is not a value
                        if(--position >= 0){
                            // Example: picking the fourth spinner item leaves position 2 after the
                            // decrement, so req.value becomes "2" and number_values the third
                            // entry of the value list. Picking the leading item changes nothing in
                            // req.
                            req.value=position+"";
                            req.number_values = field.getValueList(false).get(position);
                            // The first call shows the stored item, which is no edit.
                            if (!StringUtils.equals(req.number_values, field.value))
                                mFieldsEdited = true;
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // With no selection the index value is cleared, while number_values keeps
                        // its last text.
                        req.value="";
                    }

                });
            }
            ll.addView(spinner);

        } else if(StringUtils.equals(field.type,"multilist")){
                // split drops trailing empty strings, so a stored "a,c," gives "a" and "c", which
                // are selected by text below.
                String[] values = field.value.split(",");
                final ArrayList<String> spinnerList = field.getValueList(false);
                MultiSpinner spinner = new MultiSpinner(this);
                spinner
                        .setItems(spinnerList, "Всё", new MultiSpinner.MultiSpinnerListener() {

                            @Override
                            public void onItemsSelected(boolean[] selected) {
                                // если ответ пользователя берется по номерам - записать их в req.value
                                // если по названиям - записываем их в req.number value
                                String result = "";
                                String result_string = "";
                                // Example: with items a, b and c and both a and c chosen, result
                                // is "0,2," and result_string is "a,c,"; the indices go to
                                // req.value and the names to number_values, which saveColumns
                                // splits into one stored value each.
                                for (int i = 0; i < selected.length; i++) {
                                    if (selected[i]) {
                                        result+= i+",";
                                        result_string+=field.getValueList(false).get(i)+",";
                                    }
                                }
                                Log.d("TAG","result is "+result);
                                req.value=result;
                                req.number_values = result_string;
                                if (!result.equals(field.value))
                                    mFieldsEdited = true;
                                // field.value now holds indices, so the next call compares against
                                // the last selection.
                                field.value=result;
                            }
                        });
                // Clears and then selects the stored names; these calls may run the listener,
                // which is why onCreate resets mFieldsEdited afterwards.
                spinner.unselectAll();
                for(String value : values)
                 spinner.selectOne(value);


                ll.addView(spinner);
        }

        lm.addView(ll);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The refresh item is consumed without doing anything.
        if (id == R.id.action_refresh) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvPointAddress:
                // Starts a route in the maps app whose package is set below, from the coordinates
                // the caller passed to this point; missing coordinates are sent as 0.
                Intent point_intent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                Intent current_intent = getIntent();
                Float latitude = 0f;
                Float longitude = 0f;
                if(current_intent.hasExtra("CURRENT_LATITUDE")&&
                        current_intent.hasExtra("CURRENT_LONGITUDE")) {
                    latitude = current_intent.getFloatExtra("CURRENT_LATITUDE", 0);
                    longitude = current_intent.getFloatExtra("CURRENT_LONGITUDE", 0);
                }
                point_intent.setPackage("ru.yandex.yandexmaps");
                point_intent.putExtra("lat_from", latitude);
                point_intent.putExtra("lon_from", longitude);
                point_intent.putExtra("lat_to", mPointInfo.Latitude);
                point_intent.putExtra("lon_to", mPointInfo.Longitude);
                point_intent.putExtra("show_jams", 1);
                startActivity(point_intent);

                break;
            case R.id.btnAddPhoto:
                // The photo count doubles as the request code, which is the next free slot; e.g.
                // with one photo the new one goes to index 1.
                openGetPhotoDialog(mPhotos.size());
                break;
            case R.id.btnSave:
                // statusEnum starts as the current status; positions 1 to 3 replace it, and
                // position 0 leaves status blank, which shows the toast asking for a status.
                PointStatusEnum statusEnum = PointStatusEnum.valueOfInteger(mPointInfo.Status);
                String status = "";
                switch (mSpPointStatus.getSelectedItemPosition()) {
                    case 1:
                        status = "work";
                        statusEnum = PointStatusEnum.Worked;
                        break;
                    case 2:
                        status = "complete";
                        statusEnum = PointStatusEnum.Executed;
                        break;
                    case 3:
                        status = "skip";
                        statusEnum = PointStatusEnum.Skipped;
                        break;
                }
                if (StringUtils.isNotBlank(status)) {
                    SetPointStatusRequestModel setPointStatusRequest = new SetPointStatusRequestModel();
                    String oldComment = mPointInfo.Comment;

                    // A blank comment is not sent and leaves mPointInfo.Comment unchanged.
                    if (StringUtils.isNotBlank(etComment.getText())) {
                        setPointStatusRequest.comment = etComment.getText().toString();
                        mPointInfo.Comment = setPointStatusRequest.comment;
                    }
                    // Every loaded photo, sent or not, goes with the status request as base64.
                    if (mPhotos.size() > 0) {
                        setPointStatusRequest.photo.clear();
                        setPointStatusRequest.photo.addAll(mPhotos);
                    }
                    if(additionalFields.size()>0){
                        setPointStatusRequest.additional = additionalFields;
                    }

                    //if same data - do nothing
                    if (!(mPhotos.size() > 0) && mPointInfo.Status == statusEnum.getId() && !mFieldsEdited
                            && StringUtils.equalsIgnoreCase(StringUtils.defaultString(oldComment, ""), etComment.getText())) {
                        // Finishing without a request needs all of: no photos, an unchanged
                        // status, no field edits and a comment equal to the old one ignoring case,
                        // a null old comment counting as empty; e.g. reopening a Worked point and
                        // pressing save without changes just closes the screen.
                        finish();
                        break;
                    }

                    // The task shows a loading dialog and, on success, returns the result to the
                    // caller and stores the point locally.
                    new SetPointStatusTask(mUserPreferences.userUid(), mPointInfo.Id, status, MainActivity.getLoginTime(new Date().getTime())).execute(setPointStatusRequest);
                } else {
                    Toast.makeText(getActivity(), R.string.set_point_status_msg, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btnShowOnMap:

                Intent intent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                // Starts the route only when some activity handles the action; otherwise opens the
                // store page for that package.
                boolean isIntentSafe = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                if (isIntentSafe) {
                    intent.setPackage("ru.yandex.yandexmaps");
                    intent.putExtra("lat_to", mPointInfo.Latitude);
                    intent.putExtra("lon_to", mPointInfo.Longitude);
                    intent.putExtra("show_jams", 1);
                    startActivity(intent);

                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexmaps"));
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) means onPostExecute won't run afterwards, so no dialog or database call
        // reaches this destroyed activity or the helper closed below.
        if (setPointStatusTask != null) {
            setPointStatusTask.cancel(true);
        }
        if(sendPhotoTask!=null){
            sendPhotoTask.cancel(true);
        }
        for (DownloadBitmapTask task : mDownloadTasks) {
            task.cancel(true);
        }
        mPhotos.clear();
        mDataBaseHelper.close();
        super.onDestroy();
    }

    /**
     * requestCode is the photo slot index and comes back unchanged in onActivityResult. Item 0 of
     * take_photo_method opens the camera and item 1 the gallery; any other position throws.
     * Without a camera the gallery opens directly.
     */
    private void openGetPhotoDialog(final int requestCode) {
        if (Utils.isCameraAvailable(this)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.take_photo_method));
            showListDialog("", adapter, new OnItemClickDialogListener() {
                @Override
                public void onItemClick(BaseAdapter adapter, int position, long id, Object item) {
                    if (position == 0) {
                        getPhotoFromCamera(requestCode);
                    } else if (position == 1) {
                        getPhotoFromGallery(requestCode);
                    } else {
                        throw new RuntimeException();
                    }
                }
            });
        } else {
            getPhotoFromGallery(requestCode);
        }
    }

    private void getPhotoFromGallery(int requestCode) {
        // Before KitKat the result uri is turned into a file path in DownloadBitmapTask; from
        // KitKat on, ACTION_OPEN_DOCUMENT returns a document uri whose read grant can be kept, so
        // the stored uri string can be reopened later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(intent, requestCode);

        }

    }

    private void getPhotoFromCamera(int requestCode) {
        // Any exception is swallowed, so on failure the camera simply does not open.
        try {

            // Output folder on external storage named after the package, created when missing.
            File tempDir = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // E.g. point 42 gives "photo_42_" followed by the current time in milliseconds and
            // ".png"; the path is kept because the camera result may come back without intent
            // data.
            File tempFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), "photo_" + mPointInfo.Id + "_" + new Date().getTime() + ".png");
            mTempFileName = tempFile.getAbsolutePath();

            Uri uri = Uri.fromFile(tempFile);

            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // EXTRA_OUTPUT makes the camera write the full image into this file.
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(i, requestCode);

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            mediaScanIntent.setData(uri);
            sendBroadcast(mediaScanIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes the base64 photo into a bitmap; the change button reopens the picker with the same
     * slot, so the new photo replaces this one.
     */
    private void showPhotoDialog(String title, String photo, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        ImageView image = new ImageView(this);
        byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        image.setImageBitmap(decodedByte);

        builder.setView(image);

        builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openGetPhotoDialog(requestCode);
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);

        builder.show();
    }

    /**
     * Adds or replaces the row for slot index. Sended picks the status label and whether the row
     * gets a send listener and a delete icon; the children are added as label, status, delete
     * icon, and SendPhotoTask relies on that order.
     */
    private void setPhoto(String base64Image, final int index,boolean Sended) {
        try {
            // A non-blank entry at index is replaced, and its row with it; otherwise the photo is
            // inserted there. An index above mPhotos.size() throws, the catch below swallows it,
            // and no row is shown.
            boolean replaced = index < mPhotos.size() && StringUtils.isNotBlank(mPhotos.get(index));
            if (replaced) {
                mPhotos.set(index, base64Image);
            } else {
                mPhotos.add(index, base64Image);
            }

            LinearLayout photosContainer = (LinearLayout) findViewById(R.id.photosLayout);
            // The number shown is the photo count after the change, not the slot; e.g. the third
            // photo added is labelled 3.
            final int photoNumber = mPhotos.size();
            LinearLayout rowLayout = new LinearLayout(PointInfoActivity.this);
            rowLayout.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.FILL_PARENT, 1.0f));
            TextView tView = new TextView(this);
            // Integer division runs before rounding, so 45678 base64 characters show as 45.
            tView.setText("Фото " + photoNumber + " (" + Math.round(base64Image.length() / 1000) + " Кб)");
            tView.setTextSize(18);
            tView.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            tView.setTextColor(Color.parseColor("#ff0099cc"));
            // The path string is captured, not the index, so the listeners below find the photo's
            // current position even after earlier rows were removed.
            final String pUrl = mPhotosUrls.get(index);
            tView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = mPhotosUrls.indexOf(pUrl);
                    showPhotoDialog(getString(R.string.photo), mPhotos.get(position), position);
                }
            });
            TextView sendedButton;
            if(Sended)
                sendedButton = getSendedButton();
            else sendedButton = getSendButton();

            // Holds this row's base64 image and is reused by each tap on send.
            final SendPhotoRequestModel model = new SendPhotoRequestModel();

            final ImageView imView = new ImageView(this);
            imView.setImageResource(R.drawable.gtk_close);

            imView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePhoto(pUrl);
                }
            });

            model.photo = base64Image;

            if (!Sended){
                final TextView bView = sendedButton;
                sendedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // The position is looked up at tap time, so removing earlier rows can't
                        // make the task mark a different path.
                        new SendPhotoTask(mUserPreferences.userUid(), mPointInfo.Id, bView, mPhotosUrls.indexOf(pUrl)).execute(model);
                    }

                });

            }

            rowLayout.addView(tView);
            rowLayout.addView(sendedButton);
            // Sent photos get no delete icon, so they can't be removed on this screen.
            if(!Sended)
                rowLayout.addView(imView);
            // A replaced row is put back at the same position so rows keep the slot order.
            if (replaced) {
                photosContainer.removeViewAt(index);
                photosContainer.addView(rowLayout, index);
            } else {
                photosContainer.addView(rowLayout);
            }
            // With three photos no further one can be added.
            if (mPhotos.size() >= MAX_PHOTO_COUNT) {
                findViewById(R.id.btnAddPhoto).setEnabled(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Unsent status label; setPhoto attaches its click listener.
     */
    private TextView getSendButton(){
        TextView bView = new TextView(this);
        bView.setText("Отправить");
        bView.setTextSize(18);
        bView.setTextColor(Color.parseColor("#ff0099cc"));
        bView.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        return bView;
    }

    /**
     * Sent status label; SendPhotoTask gives a send label the same text and colour after a
     * successful upload.
     */
    private TextView getSendedButton(){

        TextView btn = new TextView(this);
        btn.setText("Отправлено");
        btn.setTextColor(Color.parseColor("#009900"));
        btn.setOnClickListener(null);
        btn.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        return btn;
    }

    /**
     * Url is expected to be in mPhotosUrls. Its index is used for both lists and for the row in
     * photosLayout, which assumes the rows follow the same order as the lists. Stored rows are
     * deleted when their path is Url.
     */
    private void deletePhoto(String Url){
        // Removing from both lists at the same index keeps them aligned with each other and with
        // the rows.
        int index = mPhotosUrls.indexOf(Url);
        List<PointPhotoUrl> list = mDataPoint.getPhotoUrls();
        mPhotosUrls.remove(index);
        mPhotos.remove(index);
        // setPhoto is followed by savePoint in the same onPostExecute, so mDataPoint is set by the
        // time a delete icon can be tapped.
        for(PointPhotoUrl pUrl : list){
            if(pUrl.getPhotoUrl().equals(Url))
                pUrl.delete();
        }
        LinearLayout photoList = (LinearLayout) findViewById(R.id.photosLayout);
        // The row is removed only when the layout has a child at that index.
        if(photoList.getChildCount()>=index+1)
            photoList.removeViewAt(index);
        // Below the cap again after a removal.
        findViewById(R.id.btnAddPhoto).setEnabled(true);
        Log.d("DELETE_LOG", "photos left " + mPhotos.size());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored. The thread pool lets this load run alongside other tasks
        // instead of waiting behind those started with execute().
        if (resultCode == RESULT_OK) {
            new DownloadBitmapTask(requestCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
        }
    }

    private Activity getActivity() {
        return mActivity;
    }

    /**
     * Sends the chosen status, comment, photos and field values for one point and closes the
     * screen on success.
     */
    private class SetPointStatusTask extends AsyncTask<SetPointStatusRequestModel, Void, BaseResponse> {
        String uid;
        int pointId;
        String status;
        long timeFromLogin;

        SetPointStatusTask(String uid, int pointId, String status, long timeFromLogin) {
            this.uid = uid;
            this.status = status;
            this.pointId = pointId;
            this.timeFromLogin = timeFromLogin;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog(R.string.wait, false);
            // Registered so onDestroy can cancel it.
            setPointStatusTask = this;
        }

        @Override
        protected BaseResponse doInBackground(SetPointStatusRequestModel... request) {
            // The request model must be given as the single argument.
            if (request == null || request.length == 0 || request[0] == null) {
                throw new RuntimeException();
            }
            return mRequestsService.SetPointStatus(uid, pointId, status, timeFromLogin, request[0]);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);

            setPointStatusTask = null;
            hideAlertDialog();

            // Only a null result or a non-Ok status with a non-blank message is shown as an error;
            // every other result, including a non-Ok one with a blank message, takes the success
            // branch.
            if (result == null) {
                showInfoDialog(R.string.connection_error);
            } else if (result.Status != ResponseStatusEnum.Ok && result.Message != null && StringUtils.isNotBlank(result.Message)) {
                showInfoDialog(StringUtils.defaultString(result.Message));
                Logger.d("loginTaskResult", StringUtils.defaultString(result.Message));
            } else {
                showInfoDialog(R.string.set_point_status_success, new Runnable() {
                    @Override
                    public void run() {
                        // Maps the sent status string back to the enum; NoStatus stays only when
                        // none matches, which the save button never sends.
                        PointStatusEnum pointStatus = PointStatusEnum.NoStatus;
                        if (StringUtils.equalsIgnoreCase(status, "complete")) {
                            pointStatus = PointStatusEnum.Executed;
                        } else if (StringUtils.equalsIgnoreCase(status, "skip")) {
                            pointStatus = PointStatusEnum.Skipped;
                        } else if (StringUtils.equalsIgnoreCase(status, "work")) {
                            pointStatus = PointStatusEnum.Worked;
                        }
                        Intent intent = new Intent();
                        intent.putExtra(POINT_ID_EXTRA, mPointInfo.Id);
                        intent.putExtra(POINT_COMMENT_EXTRA, mPointInfo.Comment);
                        intent.putExtra(POINT_STATUS_EXTRA, pointStatus.getId());
                        // The caller receives the point id, its comment and the new status id.
                        setResult(Activity.RESULT_OK, intent);
                        // savePoint runs first and replaces mDataPoint, so saveColumns attaches
                        // the columns to the fresh point.
                        savePoint();
                        saveColumns();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Replaces the stored point. The old one is deleted, and a new Point with the same id gets one
     * PointPhotoUrl per entry of mPhotosUrls, marked sent (1) when mSendedPhotoUrls holds its
     * path. This runs after each loaded photo and after a successful status save.
     */
    public void savePoint(){
            // A point that was never stored leaves mDataPoint null, and nothing is deleted.
            if(mDataPoint!=null)
                mDataBaseHelper.deletePoint(mDataPoint);
            mDataPoint = new Point(Long.valueOf(mPointInfo.Id));

            for (String url : mPhotosUrls) {
                Log.d("PHOTO_LOG", url);
                PointPhotoUrl pointPhotoUrl = new PointPhotoUrl();
                pointPhotoUrl.setPhotoUrl(url);
                pointPhotoUrl.setPoint(mDataPoint);
                boolean sendedPhoto = false;
                for(String str : mSendedPhotoUrls) {
                    Log.d("PHOTO_LOG", "sended URL: " + url);
                    // The trimmed comparison matches how onPostExecute checks the sent paths.
                    if(str.trim().equals(url))
                        sendedPhoto = true;
                }
                pointPhotoUrl.setSended(sendedPhoto ? 1L : 0L);

                mDataBaseHelper.insertUrl(pointPhotoUrl);
            }
        Log.d("ADD_LOG","point tried to save RAZ");
        Log.d("ADD_LOG","field size : " + additionalFields.size());
        // The point is inserted after its url rows, which already reference it through setPoint.
        mDataBaseHelper.insertPoint(mDataPoint);
    }

    /**
     * Writes one Additional column per additionalFields entry with its values, after deleting the
     * values of the columns already attached to mDataPoint.
     */
    private void saveColumns(){
        boolean insert = false;
        if (mDataPoint==null){
                mDataPoint = new Point(Long.valueOf(mPointInfo.Id));
                insert = true;
        }
        Additional addColumn;
       // Only the value rows are deleted here; the column rows remain.
       for(Additional adcol : mDataPoint.getAdditionalColumns()){
           for(Additional_value adval : adcol.getValues())
               adval.delete();
       }

        for(AdditionalFieldRequest field : additionalFields){
            addColumn = new Additional();
            addColumn.setServer_id((long) field.id);
            addColumn.setPoint(mDataPoint);
            addColumn.setType(field.type);
            addColumn.setName(field.name);

            mDataBaseHelper.insertAdditional(addColumn);
            Log.d("ADD_LOG","field type : " + field.type);

           if(StringUtils.equals(field.type,"multilist")){
               // A stored "a,c," becomes two value rows, "a" and "c", which onCreate joins back
               // with commas.
               String [] values = field.number_values.split(",");
               Log.d("ADD_LOG","string size : " +values.length);
               for(String value : values){
                   Log.d("ADD_LOG","string  : " +value);

                   Additional_value addValue = new Additional_value();
                   addValue.setAdditional(addColumn);
                   addValue.setValue(value);
                   mDataBaseHelper.insertAdditionalValue(addValue);
               }
           } else {
               Log.d("ADD_LOG", "point tried to save");
               Additional_value addValue = new Additional_value();
               addValue.setAdditional(addColumn);
               // A list field stores its text from number_values and other types their req value,
               // the form onCreate reads back as the first value.
               if (StringUtils.equals(field.type, "list"))
                   addValue.setValue(field.number_values);
               else addValue.setValue(field.value);
               mDataBaseHelper.insertAdditionalValue(addValue);
           }
        }

        // Only a point created in this method is inserted; after savePoint the point is already
        // stored.
        if(insert)
        mDataBaseHelper.insertPoint(mDataPoint);


    }

    /**
     * Uploads one photo for the point and, on success, marks it sent on screen and in the
     * database.
     */
    private class SendPhotoTask extends AsyncTask<SendPhotoRequestModel, Void, BaseResponse> {
        String uid;
        int id;
        TextView btn;

        String url;
        SendPhotoTask(String uid, int pointId, TextView btn, int position) {

            this.uid = uid;
            this.id = pointId;
            this.btn = btn;
            // The path is fixed here at tap time, so later deletions don't change which path is
            // marked sent.
            this.url = mPhotosUrls.get(position);
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog(R.string.wait, false);
            // Registered so onDestroy can cancel it.
            sendPhotoTask = this;
        }

        @Override
        protected BaseResponse doInBackground(SendPhotoRequestModel... request) {
            if (request == null || request.length == 0 || request[0] == null) {
                throw new RuntimeException();
            }
            return mRequestsService.SendPhoto(uid, id, request[0]);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);

            sendPhotoTask = null;
            hideAlertDialog();

            // Same error rules as the status task: only a null result or a non-Ok status with a
            // non-blank message is an error.
            if (result == null) {
                showInfoDialog(R.string.connection_error);
            } else if (result.Status != ResponseStatusEnum.Ok && result.Message != null && StringUtils.isNotBlank(result.Message)) {
                showInfoDialog(StringUtils.defaultString(result.Message));
                Logger.d("loginTaskResult", StringUtils.defaultString(result.Message));
            } else {
               // Marks the photo sent in memory and in every stored row whose path is url,
               // so savePoint and a reload both show it as sent.
               mSendedPhotoUrls.add(url);

                // Updates the stored rows in place, so the sent flag survives until savePoint
                // rewrites them.
                Point point = mDataBaseHelper.getPointByKey(id);
                if (point != null) {
                    List<PointPhotoUrl> list = point.getPhotoUrls();
                    for(int i = 0; i < list.size(); i++) {

                        String photoPath = list.get(i).getPhotoUrl();
                        if(photoPath.equals(url)){
                            list.get(i).setSended(1L);
                            list.get(i).update();
                        }

                    }

                }

                // Turns the send label into the sent label and removes its listener so the photo
                // is not uploaded twice from this row.
                btn.setText("Отправлено");
                btn.setTextColor(Color.parseColor("#009900"));
                btn.setOnClickListener(null);
                // drop the delete icon from the photo row
                LinearLayout parent = ((LinearLayout)btn.getParent());
                // Index 2 is the delete icon, the third child that setPhoto adds to unsent rows.
                parent.removeViewAt(2);
            }
        }
    }


    /**
     * Loads one photo as base64 off the main thread and fills slot index. It takes an intent with
     * PHOTO_PATH for a stored photo, an intent with a data uri from the picker, or a null intent
     * from the camera. The NewApi suppression covers the KitKat-only permission call, which runs
     * only behind the version check.
     */
    @SuppressLint("NewApi")
    private class DownloadBitmapTask extends AsyncTask<Intent, Void, String> {

        Handler handler = new Handler();
        int index;
        public DownloadBitmapTask(int index) {
            this.index = index;
            // Registered here so onDestroy can cancel every task, including those started from
            // onCreate.
            mDownloadTasks.add(this);
        }

        @Override
        protected String doInBackground(Intent... params) {
            final Intent data = params[0];
            String base64Image = null;
            if (data != null) {
                if (data.hasExtra(PHOTO_PATH)) {
                    String path = data.getStringExtra(PHOTO_PATH);
                    if (StringUtils.isNotBlank(path)) {
                        // Up to KitKat a path without "content" is read as a file and anything
                        // else is parsed as a uri; later versions always parse a uri.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && !StringUtils.contains(path, "content")) {
                            base64Image = Utils.loadPhotoFromSD(getActivity(), path, mErrorRunnable);
                        } else {
                            Uri uri = Uri.parse(path);
                            base64Image = Utils.loadPhotoFromSD(getActivity(), uri, mErrorRunnable);
                        }
                    }
                } else {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // Before KitKat the uri is resolved to a file path, falling back to
                            // the uri's own path when that gives null.
                            String selectedImagePath = Utils.getPath(getActivity(), selectedImageUri);
                            if (selectedImagePath == null) {
                                selectedImagePath = selectedImageUri.getPath();
                            }
                            if (StringUtils.isNotBlank(selectedImagePath)) {
                                base64Image = Utils.loadPhotoFromSD(getActivity(), selectedImagePath, mErrorRunnable);
                                // Same slot rule as setPhoto uses for mPhotos: replace a non-blank
                                // entry, otherwise insert at index, so both lists stay aligned.
                                if (index < mPhotosUrls.size() && StringUtils.isNotBlank(mPhotosUrls.get(index))) {
                                    mPhotosUrls.set(index, selectedImagePath);
                                } else {
                                    mPhotosUrls.add(index, selectedImagePath);
                                }
                            }
                        } else {
                            // Only the read and write grant bits of the result are kept;
                            // persisting them keeps the uri readable after the app restarts, which
                            // onCreate relies on when it reopens stored uri strings.
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(selectedImageUri, takeFlags);

                             base64Image = Utils.loadPhotoFromSD(getActivity(), selectedImageUri, mErrorRunnable);
                            if (index < mPhotosUrls.size() && StringUtils.isNotBlank(mPhotosUrls.get(index))) {
                                mPhotosUrls.set(index, selectedImageUri.toString());
                            } else {
                                mPhotosUrls.add(index, selectedImageUri.toString());
                            }
                        }
                    }
                }
            } else {
                // A null intent is taken as the camera's result, whose image is the file at
                // mTempFileName.
                base64Image = Utils.loadPhotoFromSD(getActivity(), mTempFileName, mErrorRunnable);
                if (index < mPhotosUrls.size() && StringUtils.isNotBlank(mPhotosUrls.get(index))) {
                    mPhotosUrls.set(index, mTempFileName);
                } else {
                    mPhotosUrls.add(index, mTempFileName);
                }
            }

            return base64Image;
        }

        @Override
        protected void onPostExecute(String base64Image) {
            // A result with no image may have added no path at index.
            if (base64Image == null)
                return;
            // The path now in the slot decides whether the row shows as sent.
            String url = mPhotosUrls.get(index);
            boolean sended = false;
            for(String sendedUrl : mSendedPhotoUrls) {
                if (sendedUrl.trim().equals(url))
                    sended = true;
            }

            setPhoto(base64Image, index, sended);
            // Saving after each photo keeps the stored path list equal to mPhotosUrls.
            savePoint();
        }
    }


}
