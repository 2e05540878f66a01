/*
 * Adapts an array of items for a spinner, drawing both the closed view and each drop-down row
 * through one method that fills the data_txt view of a single row layout. An Etiqueta shows its
 * name; any other item shows its String.valueOf text.
 */
package org.ixdelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.ixdelor.R;
import org.ixdelor.model.Etiqueta;

/**
 * Tag spinner of PublishActivity: each Etiqueta shows its name in data_txt of the given row
 * layout, both closed and in the drop-down.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<Object> {

    private static final String TAG = "CustomSpinnerAdapter";

    private int layoutResourceId;
    private LayoutInflater inflater;

    /**
     * The layout id is kept for inflating rows; it must contain a TextView with id data_txt, which
     * getCustomView looks up and casts on every bind.
     */
    public CustomSpinnerAdapter(Context context, int layoutResourceId, Object[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        Object item = getItem(position);
        TextView dataTxt = (TextView) convertView.findViewById(R.id.data_txt);
        // A null item falls to String.valueOf and shows the text null.
        dataTxt.setText(item instanceof Etiqueta ? ((Etiqueta) item).getNo_etique() : String.valueOf(item));

        return convertView;
    }
}
