/*
 * Array adapter for file rows whose items are strings of the form "something:name". getView reuses
 * rows through a ViewHolder kept in the view tag and shows the part after the first colon. A name
 * ending in ".pdf", matched case-insensitively, gets the PDF icon and any other name gets the
 * plain file icon.
 */
package com.zennolor.avc.pj.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.pj.R;

public class fileListAdapter  extends ArrayAdapter<String> {

    LayoutInflater inflater;

    public fileListAdapter(Context context, int layoutId) {
        super(context, layoutId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {
        TextView txt;
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_list, null);
            holder = new ViewHolder();
            holder.txt = (TextView) convertView.findViewById(R.id.txtFile);
            holder.image = (ImageView) convertView.findViewById(R.id.imgFile);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        String item = getItem(position);
        // For "a:report.PDF" the split gives ["a","report.PDF"], so the row shows report.PDF with
        // the PDF icon; with "a:b:c" only "b" is shown.
        String[] item_arr = item.split(":");
        // An item with no colon splits into one element, so this block is skipped and the row's
        // text and icon are left as they were.
        if (item_arr != null && item_arr.length > 1) {
            holder.txt.setText(item_arr[1]);
            if (item_arr[1].toLowerCase().endsWith(".pdf")) {
                holder.image.setImageResource(R.drawable.ic_menu_file_pdf);
            } else {
                holder.image.setImageResource(R.drawable.ic_menu_file);
            }
        }
        return convertView;
    }
}
