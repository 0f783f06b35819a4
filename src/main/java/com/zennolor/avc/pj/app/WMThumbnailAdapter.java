/*
 * Array adapter that shows WMThumbnailData items as image cells, inflating the layout given to the
 * constructor. Each new cell gets a dark gray background and a ViewHolder stored in its tag, so
 * recycled cells skip findViewById. Items with no bitmap show a centered ic_delete icon instead of
 * a fitted thumbnail.
 */
package com.zennolor.avc.pj.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zennolor.avc.pj.R;

public class WMThumbnailAdapter extends ArrayAdapter<WMThumbnailData> {

    LayoutInflater inflater;
    /**
     * Layout inflated for every new cell; it must contain ImageViewGrid.
     */
    int layoutId;

    public WMThumbnailAdapter(Context context, int layoutId) {
        super(context, layoutId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    static class ViewHolder {
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.ImageViewGrid);
            // The background is set only when a cell is first inflated, and recycled cells keep
            // it.
            holder.image.setBackgroundColor(Color.DKGRAY);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        WMThumbnailData item = getItem(position);
        Bitmap bmp = item.getBitmap();

        // The scale type is set in both branches, so a recycled cell never keeps the previous
        // item's scaling.
        if (bmp != null) {
            holder.image.setImageBitmap(bmp);
            holder.image.setScaleType(ScaleType.FIT_CENTER);
        } else {
            holder.image.setImageResource(R.drawable.ic_delete);
            holder.image.setScaleType(ScaleType.CENTER);
        }
        return convertView;
    }
}
