/*
 * Shows Ciudad items as single text rows in a spinner or autocomplete dropdown, with a filter that
 * ignores both case and accents. The constructor snapshots the starting list into data_maestra,
 * which every filter pass searches, and gets the inflater once from the Activity. publishResults
 * then replaces the adapter's own list through clear() and add(), and getView and getDropDownView
 * both bind rows through getCustomView.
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

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.ixdelor.R;
import org.ixdelor.model.Ciudad;

public class CiudadArrayAdapter extends ArrayAdapter<Ciudad> {

    private static final String TAG = "CiudadArrayAdapter";

    /**
     * Snapshot searched by each filter pass, so the filtered list can grow back when the query is
     * shortened.
     */
    List<Ciudad> data_maestra = null;
    /**
     * The list given to super; clear() and add() rewrite it, so positions in getItemId and
     * getCustomView refer to the filtered contents.
     */
    List<Ciudad> data = null;
    LayoutInflater inflater;


    int layoutResourceId;
    Context mContext;


    public CiudadArrayAdapter(Context mContext, int layoutResourceId, List<Ciudad> data) {
        super(mContext, layoutResourceId,data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;

        this.data_maestra = new ArrayList<>(data);
        this.data = data;
        // Getting the inflater here means the Context must be an Activity when the adapter is
        // built, otherwise the cast throws ClassCastException.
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
        // Row ids are the city code, not the position.
        return data.get(position).getCo_ciudad();
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // Este metodo funciona asi, si el argumento convertView es null, entonces se crea una nueva View
        // En caso contrario, el metodo retorna el parametro convertView.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.array_item, parent, false);
        }

        Ciudad c = data.get(position);
        TextView dataTxt = (TextView) convertView.findViewById(R.id.data_txt);
        // The row shows toString(), the same text the filter searches and convertResultToString
        // returns.
        dataTxt.setText(c.toString());

        return convertView;
    }


    public Filter getFilter() {
        return nameFilter;
    }


    //Filtro que considera las palabras con o sin acentos.
    Filter nameFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            return ((Ciudad)resultValue).toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = null;
            if(constraint != null) {
                // Only the query is lowercased, not accent-stripped, so "bogotá" matches through
                // the first test and "bogota" through the second.
                String filtro = constraint.toString().toLowerCase();
                List<Ciudad> suggestions = new ArrayList<>();

                for (Ciudad c : data_maestra) {
                    // Second test example: "Bogotá" lowercases to "bogotá"; NFD splits "á" into
                    // "a" plus a combining accent; removing non-ASCII leaves "bogota", which
                    // contains the query "bogota".
                    if(c.toString().toLowerCase().contains(filtro)
                            || Normalizer.normalize(c.toString().toLowerCase(), Normalizer.Form.NFD)
                            .replaceAll("[^\\p{ASCII}]", "").contains(filtro)){
                        // Matches are added as the same objects held in data_maestra, not copies.
                        suggestions.add(c);
                    }
                }
                results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();

            }else{
                // A null query gives count 0, which publishResults skips, so the list on screen
                // stays as it was.
                results = new FilterResults();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only a non-empty result replaces the contents; no match keeps the last shown
            // suggestions.
            if (results != null && results.count > 0) {
                List<Ciudad> filteredList = (List<Ciudad>) results.values;
                clear();
                for (Ciudad c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}
