/*
 * Shows a list of CentroEstudio as one text row each in a spinner or autocomplete dropdown, and
 * narrows it by a case-insensitive substring search on getComparador(). The constructor keeps a
 * copy of the starting list in data_maestra, and every filter pass searches that copy, so earlier
 * filter results never shrink what later queries can find. publishResults rewrites the adapter's
 * own list through clear() and add(). getView and getDropDownView both bind rows through
 * getCustomView.
 */
package org.ixdelor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixdelor.R;
import org.ixdelor.model.CentroEstudio;

public class CentroEstudioArrayAdapter extends ArrayAdapter<CentroEstudio> {

    private static final String TAG = "CentroEstudioArrayAdapter";

    /**
     * Copy of the constructor's list; performFiltering reads only this copy, so a query can widen
     * again after a narrower one.
     */
    List<CentroEstudio> data_maestra = null;
    /**
     * Same list object passed to super, so clear() and add() in publishResults change it, and
     * getItemId and getCustomView index the currently filtered contents.
     */
    List<CentroEstudio> data = null;

    int layoutResourceId;
    Context mContext;


    public CentroEstudioArrayAdapter(Context mContext, int layoutResourceId, List<CentroEstudio> data) {
        super(mContext, layoutResourceId,data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;

        this.data_maestra = new ArrayList<>(data);
        this.data = data;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getCustomView(position, view, parent);
    }

    /**
     * Row ids are the center's code, so selection listeners receive the entity code rather than
     * the row position.
     */
    public long getItemId(int position) {
        return data.get(position).getCo_cenest();
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // Este metodo funciona asi, si el argumento convertView es null, entonces se crea una nueva View
        // En caso contrario, el metodo retorna el parametro convertView.
        if (convertView == null) {
            // The cast requires the adapter's Context to be an Activity; any other Context throws
            // ClassCastException on the first new row.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            // The row layout is always R.layout.array_item; layoutResourceId only reaches the
            // superclass.
            convertView = inflater.inflate(R.layout.array_item, parent, false);
        }

        CentroEstudio c = data.get(position);
        TextView dataTxt = (TextView) convertView.findViewById(R.id.data_txt);
        dataTxt.setText(c.toString());

        return convertView;
    }


    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            // The text placed in the input when a suggestion is picked is the same toString()
            // shown in the row.
            return ((CentroEstudio)resultValue).toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = null;
            if(constraint != null) {
                List<CentroEstudio> suggestions = new ArrayList<>();
                for (CentroEstudio e : data_maestra) {
                    // Both sides are lowercased, so typing "SAN" matches a comparador of "Colegio
                    // San Marcos".
                    if (e.getComparador().toLowerCase().contains((constraint.toString().toLowerCase()))) {
                        suggestions.add(new CentroEstudio(e));
                    }
                }
                results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();
            }else{
                // A null constraint yields results with count 0, which publishResults ignores,
                // leaving the current list in place.
                results = new FilterResults();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Zero matches leave the previous list showing instead of an empty dropdown; only a
            // non-empty result replaces the adapter's contents.
            if (results != null && results.count > 0) {
                List<CentroEstudio> filteredList = (List<CentroEstudio>) results.values;
                clear();
                for (CentroEstudio c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}
