/*
 * Lists tags in array_item rows, each showing its name in data_txt. Tapping a row asks the owning
 * SearchFeedActivity for that tag's feed, passing the signed-in user's code, or null when nobody
 * is signed in.
 */
package org.ixdelor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.ixdelor.App;
import org.ixdelor.R;
import org.ixdelor.SearchFeedActivity;
import org.ixdelor.model.Etiqueta;

/**
 * Tag list of SearchFeedActivity, one array_item row per tag. Tapping a row loads that tag's
 * posts in the same activity (the tag name is the search text).
 */
public class EtiquetaAdapter extends ArrayAdapter<Etiqueta> {

    private static final String TAG = "EtiquetaAdapter";

    private SearchFeedActivity activity;
    private List<Etiqueta> data;
    private LayoutInflater inflater;

    public EtiquetaAdapter(SearchFeedActivity activity, List<Etiqueta> data) {
        super(activity, R.layout.array_item, data);
        this.activity = activity;
        // Rows are read from this same list by position, so it must be the list handed to the
        // superclass, which supplies the row count.
        this.data = data;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.array_item, parent, false);
        }

        final Etiqueta etiqueta = data.get(position);
        ((TextView) convertView.findViewById(R.id.data_txt)).setText(etiqueta.getNo_etique());

        // The listener is set on every bind, so a recycled row drops its old tag and a click loads
        // the tag it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App) activity.getApplicationContext();
                // Read at click time, so a sign-in or sign-out after the row was drawn is still
                // taken into account.
                Integer co_usuari = app.getSesion().getUsuario() != null ? app.getSesion().getUsuario().getCo_usuari() : null;
                activity.getFeed(co_usuari, null, etiqueta.getNo_etique(), true);
            }
        });

        return convertView;
    }
}
