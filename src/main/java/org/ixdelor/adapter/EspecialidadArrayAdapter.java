/*
 * Shows Especialidad items as single text rows in a spinner or autocomplete dropdown, filtered by
 * a case-insensitive substring of each item's toString(). The constructor copies the starting list
 * into data_maestra, which every filter pass searches, and gets the inflater once from the
 * Activity. publishResults replaces the adapter's own list through clear() and add(), and both
 * getView and getDropDownView bind rows through getCustomView.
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
import org.ixdelor.model.Especialidad;

public class EspecialidadArrayAdapter extends ArrayAdapter<Especialidad> {

    private static final String TAG = "EspecialidadArrayAdapter";

    /**
     * Snapshot searched by each filter pass, so deleting characters from the query can bring back
     * entries an earlier query removed.
     */
    List<Especialidad> data_maestra = null;
    /**
     * The list given to super; clear() and add() change it, so getItemId and getCustomView see the
     * filtered contents.
     */
    List<Especialidad> data = null;
    LayoutInflater inflater;


    int layoutResourceId;
    Context mContext;

    public EspecialidadArrayAdapter(Context mContext, int layoutResourceId, List<Especialidad> data) {
        super(mContext, layoutResourceId,data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;

        this.data_maestra = new ArrayList<>(data);
        this.data = data;
        // The Context must be an Activity when the adapter is built, or this cast throws
        // ClassCastException.
        inflater = ((Activity) mContext).getLayoutInflater();

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getCustomView(position, view, parent);
    }

    public long getItemId(int position) {
        // Row ids are the specialty code rather than the position.
        return data.get(position).getCo_especi();
    }

    // Este metodo funciona asi, si el argumento convertView es null, entonces se crea una nueva View
    // En caso contrario, el metodo retorna el parametro convertView.
    public View getCustomView(int position, View convertView, ViewGroup parent) {


        if (convertView == null) {
            // Always inflates R.layout.array_item; layoutResourceId is only passed to the
            // superclass.
            convertView = inflater.inflate(R.layout.array_item, parent, false);
        }

        Especialidad c = data.get(position);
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
            return ((Especialidad)resultValue).toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = null;
            if(constraint != null) {
                List<Especialidad> suggestions = new ArrayList<>();
                for (Especialidad e : data_maestra) {
                    // Searches the same text the row displays, so typing "cardio" matches an entry
                    // shown as "Cardiología".
                    if (e.toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        // Each match is a new Especialidad built from the master entry, so the
                        // adapter's contents are separate objects from data_maestra.
                        suggestions.add(new Especialidad(e));
                    }
                }
                results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();
            }else{
                // A null query gives count 0, which publishResults ignores, so the shown list
                // stays unchanged.
                results = new FilterResults();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only a non-empty result replaces the contents; with no match the last suggestions
            // remain.
            if (results != null && results.count > 0) {
                List<Especialidad> filteredList = (List<Especialidad>) results.values;
                clear();
                for (Especialidad c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}
