/*
 * Subclasses must call super.onCreate before touching mUserPreferences or mRequestsService, since
 * both stay null until it runs. Each show method calls hideAlertDialog before building its dialog,
 * so mAlertDialog refers only to the latest one and hiding never leaves an older dialog open
 * behind it. A screen doing background work shows a wait dialog first, then calls hideAlertDialog
 * when the result arrives and may show a message or list in its place.
 */
package com.brisavan.zigzagapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.BaseAdapter;

import com.brisavan.zigzagapp.service.RequestsService;
import com.brisavan.zigzagapp.user.UserPreferences;

/**
 * Gives every screen the user preferences, the requests service and one current dialog: a wait
 * dialog, a message or a pick list. Showing a dialog closes the one before it.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected UserPreferences mUserPreferences;
    protected RequestsService mRequestsService;
    /**
     * The last dialog this class showed, or null after hideAlertDialog; it may be one the user
     * already closed, which isShowing then filters out.
     */
    private AlertDialog mAlertDialog;

    /**
     * Receives the adapter, the tapped position, and that row's id and item as the adapter reports
     * them.
     */
    public interface OnItemClickDialogListener {
        void onItemClick(BaseAdapter adapter, int which, long itemId, Object item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserPreferences = new UserPreferences(this);
        mRequestsService = RequestsService.getInstance();
    }

    protected void showLoadingDialog(int messageId) {
        // Cancelable by default, so the back key can close a wait dialog that has no buttons.
        showLoadingDialog(messageId, true);
    }

    protected void showLoadingDialog(int messageId, boolean cancelable) {
        hideAlertDialog();
        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setCancelable(cancelable)
                .show();
    }

    protected void showInfoDialog(int messageId) {
        showInfoDialog(getString(messageId), null);
    }

    protected void showInfoDialog(String message) {
        showInfoDialog(message, null);
    }

    protected void showInfoDialog(int messageId, Runnable onClose) {
        showInfoDialog(getString(messageId), onClose);
    }

    /**
     * onClose, when given, runs once the user closes the message with OK.
     */
    protected void showInfoDialog(String message, final Runnable onClose) {
        hideAlertDialog();
        // A message with onClose can't be cancelled by the back key, which would close it without
        // running onClose; it must be closed with OK.
        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(onClose == null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                })
                .show();
    }

    protected void showListDialog(String title, final BaseAdapter adapter, final OnItemClickDialogListener listener) {
        hideAlertDialog();
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, used to fetch the id and item from
                        // the same adapter.
                        listener.onItemClick(adapter, which, adapter.getItemId(which), adapter.getItem(which));
                    }
                })
                .show();
    }

    protected void hideAlertDialog() {
        // The isShowing check skips dismissing a dialog the user has already closed; the field is
        // cleared either way, so a second call does nothing.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
    }
}
