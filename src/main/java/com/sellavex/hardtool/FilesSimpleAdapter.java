/*
 * Adds a one-row highlight to SimpleAdapter. selectItem records a position, and getView paints
 * that row light gray and every other row transparent each time a row view is built or reused.
 */
package com.sellavex.hardtool;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter that shows the picked row highlighted.
 */
public class FilesSimpleAdapter extends SimpleAdapter {

    /**
     * -1 matches no row, so nothing is highlighted until selectItem is called.
     */
    private int mSelectedPosition = -1;

    public FilesSimpleAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void selectItem(int position) {
        mSelectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Both branches set a color, so a reused view that was gray goes back to transparent when
        // it shows another row.
        view.setBackgroundColor(position == mSelectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        return view;
    }
}
