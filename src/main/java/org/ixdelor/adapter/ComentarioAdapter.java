/*
 * Lists Comentario rows showing author name, especialidad, text, abbreviated date and an author
 * image that also works as a button. Tapping the image depends on the session: with no user it
 * opens the start screen at its login page; otherwise, for a non-anonymous author with a known
 * co_usuari, it opens ProfileActivity. The bitmap comes from the application's bitmap manager: by
 * file id when co_fotper is positive, an anonymous placeholder when it is -1, and a generic
 * placeholder in all other cases.
 */
package org.ixdelor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.ixdelor.App;
import org.ixdelor.ProfileActivity;
import org.ixdelor.R;
import org.ixdelor.StartActivity;
import org.ixdelor.model.Comentario;
import org.ixdelor.util.Util;

public class ComentarioAdapter extends BaseAdapter {
    private static final String TAG = "ComentarioAdapter";

    List<Comentario> data = null;
    private Context context;

    public ComentarioAdapter(Context context, List<Comentario> data) {
        this.context = context;
        this.data = data;
    }

    @Override public int getCount() {
        return data.size();
    }
    @Override public Object getItem(int position) {
        return data.get(position);
    }
    @Override public long getItemId(int position) {
        // Row ids are the comment id, not the position.
        return data.get(position).getId_coment();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Uses the system inflater service, so unlike the array adapters this one has no
            // Activity cast.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_comentario, parent, false);
        }

        // Final so the click listener below keeps this row's comment; the listener is set again on
        // every bind, so a recycled row never opens the previous row's author.
        final Comentario com = data.get(position);

        ((TextView) convertView.findViewById(R.id.name_txt)).setText(com.getNo_usuari());
        ((TextView) convertView.findViewById(R.id.especi_txt)).setText(com.getNo_especi());
        ((TextView) convertView.findViewById(R.id.comentario_txt)).setText(com.getDs_coment());
        ((TextView) convertView.findViewById(R.id.date_txt)).setText(Util.getAbrevDate(com.getFe_regist()));

        convertView.findViewById(R.id.user_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in user the tap opens StartActivity at PANTALLA_INGRESA
                // instead of a profile.
                if(((App)context.getApplicationContext()).getSesion().getUsuario()==null){
                    Intent i = new Intent(context, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                    context.startActivity(i);

                }else if( (com.getCo_fotper()== null || com.getCo_fotper().intValue()!=-1) // Anonimo no abre perfil
                        && com.getCo_usuari() != null ){
                    Intent i = new Intent(context, ProfileActivity.class);
                    // Ids are compared with intValue() because comparing Integer objects with !=
                    // tests identity. When the author is the logged-in user, the intent carries no
                    // extras.
                    if( com.getCo_usuari().intValue() != ((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue()) {
                        i.putExtra("co_usuari", com.getCo_usuari());
                        i.putExtra("no_usuari", com.getNo_usuari());
                        i.putExtra("co_fotper", com.getCo_fotper());
                    }
                    context.startActivity(i);
                }
            }
        });

        Bitmap b;
        // Positive co_fotper loads the stored image; a null from the manager falls back to the
        // generic placeholder.
        if(com.getCo_fotper()!= null && com.getCo_fotper().intValue()>0){
            b = ((App)context.getApplicationContext()).getBm_manager().getBitMapByArchivId(com.getCo_fotper());
            if (b == null) {
                b = ((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(),R.drawable.placeholder);
            }

        }else if(com.getCo_fotper()!= null && com.getCo_fotper().intValue()==-1){ // Anonimo
            b = ((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(), R.drawable.ic_placeholder_anonymous);

        }else{
            // Reached for null, 0 and negatives other than -1, so co_fotper 0 shows the generic
            // placeholder.
            b = ((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(),R.drawable.placeholder);
        }


        ((ImageView) convertView.findViewById(R.id.user_img)).setImageBitmap(b);

        return convertView;
    }

}
