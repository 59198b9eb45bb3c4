/*
 * Feeds a list of strings to a ListView, inflating one text_adapter_view row per string, and marks
 * one row's image as selected. The marked row is currentItem, which starts at 0 and changes
 * through setCurrentItem. A value that matches no position, such as -1, marks no row.
 */
package Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import galvaria.orchestraoflights.R;

/**
 * List adapter for plain text rows (PresetColors' themes and effects), with the current row
 * marked.
 */
public class TextAdapter extends BaseAdapter {

    private ArrayList<String> array;
    private LayoutInflater li;

    /**
     * The position whose image is selected. getView reads it each time a row is drawn, so rows
     * drawn after a setCurrentItem call pick up the change.
     */
    private int currentItem = 0;

    public void setCurrentItem(int position) {
        currentItem = position;
    }

    public TextAdapter(Context context, ArrayList<String> array) {
        this.array = array;
        li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return array.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text and selected state, so both are set on every call, not
        // only when the row is inflated.
        if (convertView == null) {
            convertView = li.inflate(R.layout.text_adapter_view, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_textview_text)).setText(array.get(position));
        ((ImageView) convertView.findViewById(R.id.item_image_text)).setSelected(currentItem == position);
        return convertView;
    }
}
