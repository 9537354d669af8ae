/*
 * setItems sizes a fresh flags array to the items, all unchosen, and reports at once. The dialog
 * opened by performClick writes checkbox changes straight into mSelected, and onChoiceChanged, run
 * when it closes, swaps in a one-entry adapter holding the summary text. The listener receives
 * mSelected itself, so a listener that keeps it sees later changes.
 */
package com.brisavan.zigzagapp.service.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner that opens a multi-choice list of its items. It shows the chosen items, or the all
 * text when every item is chosen, and hands the chosen flags to its listener whenever the list
 * closes or selectOne/unselectAll change them.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> mItems = new ArrayList<String>();
    private boolean[] mSelected = new boolean[0];
    private String mAllText;
    private MultiSpinnerListener mListener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
        mItems = items;
        mAllText = allText;
        mListener = listener;
        // Earlier choices are dropped whenever the items are set.
        mSelected = new boolean[items.size()];
        onChoiceChanged();
    }

    public void unselectAll() {
        Arrays.fill(mSelected, false);
        onChoiceChanged();
    }

    public void selectOne(String item) {
        // An item not in the list changes nothing and reports nothing; with duplicate items only
        // the first is chosen.
        int index = mItems.indexOf(item);
        if (index >= 0) {
            // Adds to the choice without clearing the others; call unselectAll first to get a
            // single choice.
            mSelected[index] = true;
            onChoiceChanged();
        }
    }

    @Override
    public boolean performClick() {
        // Changes land in mSelected as each box is ticked, so closing by back or by OK keeps them
        // alike; onDismiss fires for both and reports them.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems.toArray(new CharSequence[0]), mSelected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                mSelected[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onChoiceChanged();
                    }
                })
                .show();
        // Returning true marks the click handled, and the usual spinner popup is not opened.
        return true;
    }

    private void onChoiceChanged() {
        StringBuilder text = new StringBuilder();
        // Starts false for zero items, so an empty list shows an empty text, not mAllText. With
        // items A, B, C and flags true, false, true the text is "A, C"; all three true gives
        // mAllText.
        boolean all = mSelected.length > 0;
        for (int i = 0; i < mSelected.length; i++) {
            if (mSelected[i]) {
                text.append(text.length() > 0 ? ", " : "").append(mItems.get(i));
            } else {
                all = false;
            }
        }
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{all ? mAllText : text.toString()}));
        if (mListener != null) {
            mListener.onItemsSelected(mSelected);
        }
    }
}
