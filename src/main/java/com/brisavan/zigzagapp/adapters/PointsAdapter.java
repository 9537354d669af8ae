/*
 * getView reuses the row it is given or inflates point_item, so that layout's root must be a
 * TextView. It writes the point's Name plus, for some statuses, a label taken from the
 * point_statuses array.
 */
package com.brisavan.zigzagapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brisavan.zigzagapp.R;
import com.brisavan.zigzagapp.enums.PointStatusEnum;
import com.brisavan.zigzagapp.service.models.PointModel;

import java.util.List;

/**
 * Drawer rows over the caller's own list, so a reordered list needs only notifyDataSetChanged.
 * A row shows the point's name and, once it has one, its status.
 */
public class PointsAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<PointModel> mPoints;
    /**
     * Worked reads index 1, Executed 2 and Skipped 3; NoStatus and Canceled add no label, and
     * index 0 is not read here.
     */
    private final String[] mStatuses;

    public PointsAdapter(Context context, List<PointModel> points) {
        mContext = context;
        mPoints = points;
        mStatuses = context.getResources().getStringArray(R.array.point_statuses);
    }

    @Override
    public int getCount() {
        return mPoints.size();
    }

    @Override
    public PointModel getItem(int position) {
        return mPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The point's server Id serves as the row id, which list clicks pass on.
        return mPoints.get(position).Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.point_item, parent, false));
        PointModel point = getItem(position);
        String text = point.Name;
        if (point.Status == PointStatusEnum.Worked.getId()) {
            // For example, a point with Status 2 reads as its name followed by the array's entry 2
            // in parentheses.
            text += " (" + mStatuses[1] + ")";
        } else if (point.Status == PointStatusEnum.Executed.getId()) {
            text += " (" + mStatuses[2] + ")";
        } else if (point.Status == PointStatusEnum.Skipped.getId()) {
            text += " (" + mStatuses[3] + ")";
        }
        row.setText(text);
        return row;
    }
}
