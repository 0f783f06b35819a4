/*
 * Array adapter for folder rows built from strings split on ':'. For "x:y" the first line shows y
 * and the second line shows x. An item with no colon is handled by the separate branch below, and
 * every row gets the same folder icon. Rows are reused through a ViewHolder kept in the view tag,
 * so each branch sets both text views.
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

public class folderListAdapter  extends ArrayAdapter<String> {

    LayoutInflater inflater;

    public folderListAdapter(Context context, int layoutId) {
        super(context, layoutId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {
        TextView txt, txt2;
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list, null);
            holder = new ViewHolder();
            holder.txt = (TextView) convertView.findViewById(R.id.txtFolder);
            holder.txt2 = (TextView) convertView.findViewById(R.id.txtFolder2);
            holder.image = (ImageView) convertView.findViewById(R.id.imgFolder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        String item = getItem(position);
        // Only the first two parts are used; "a:b:c" shows b above a.
        String[] item_arr = item.split(":");
        // An item with no ':' is shown whole on the second line, with an empty first line.
        if (item_arr != null && item_arr.length > 1) {
            holder.txt.setText(item_arr[1]);
            holder.txt2.setText(item_arr[0]);
            holder.image.setImageResource(R.drawable.ic_folder);
        } else {
            holder.txt.setText("");
            holder.txt2.setText(item);
            holder.image.setImageResource(R.drawable.ic_folder);
        }
        return convertView;
    }
}
