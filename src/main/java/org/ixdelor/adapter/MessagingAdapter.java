/*
 * Binds each Notificacion to a list row: a profile picture from the app's bitmap manager, a
 * description built by filling placeholders in an activity message template and rendered as HTML,
 * an abbreviated date and, in messaging mode, a reply link that opens an email chooser. A tap on
 * the picture opens ProfileActivity and a tap on the row opens PublishingActivity, but both send a
 * signed-out user to StartActivity instead. The type given to the constructor changes only whether
 * the reply link can show. Item ids are publication ids taken from co_public.
 */
package org.ixdelor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixdelor.App;
import org.ixdelor.ProfileActivity;
import org.ixdelor.PublishingActivity;
import org.ixdelor.R;
import org.ixdelor.StartActivity;
import org.ixdelor.model.Notificacion;
import org.ixdelor.util.Util;

public class MessagingAdapter extends ArrayAdapter<Notificacion> {

    /**
     * Values for the type field; GcmIntentService passes them as MessagingActivity.PARAM_TYPE.
     */
    public static final int TYPE_MESSAGING = 1;
    public static final int TYPE_NOTIFICATION = 2;

    Context mContext;
    int layoutResourceId;
    List<Notificacion> data = null;
    int type;

    /**
     * The list is kept by reference in data and also handed to ArrayAdapter, so getView, getItemId
     * and getData all read the same list.
     */
    public MessagingAdapter(Context mContext, int layoutResourceId, List<Notificacion> data, int type) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        this.type = type;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled row when one is given, so every field and listener below must be set
        // again on each call, or values from an earlier position would show.
        View row = view;
        if (row == null) {
            // The cast requires the adapter to be built with an Activity context.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        final Notificacion n = data.get(position);

        //--- Foto perfil
        Bitmap b;
        // Only a positive photo id is looked up in the bitmap cache; null, zero or negative ids,
        // and ids whose bitmap is not cached, all show the placeholder.
        if (n.getCo_fotper() != null && n.getCo_fotper() > 0) {
            b = ((App) mContext.getApplicationContext()).getBm_manager().getBitMapByArchivId(n.getCo_fotper());
            if (b == null)
                b = ((App) mContext.getApplicationContext()).getBm_manager().getBitMapByResId(mContext.getResources(), R.drawable.placeholder);
        } else {
            b = ((App) mContext.getApplicationContext()).getBm_manager().getBitMapByResId(mContext.getResources(), R.drawable.placeholder);
        }
        ((RoundedImageView) row.findViewById(R.id.user_img)).setImageBitmap(b);
        ((RoundedImageView) row.findViewById(R.id.user_img)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no signed-in user, a tap opens StartActivity at PANTALLA_INGRESA
                        // instead of the profile.
                        if (((App) mContext.getApplicationContext()).getSesion().getUsuario() == null) {
                            Intent i = new Intent(mContext, StartActivity.class);
                            i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                            mContext.startActivity(i);
                        } else if ((n.getCo_fotper() == null || n.getCo_fotper() != -1) && n.getCo_usuari() != null) { //--- Ver perfil usuario ---
                            Intent i = new Intent(mContext, ProfileActivity.class);
                            // When the tapped user is the signed-in user, the intent carries no
                            // extras.
                            if (n.getCo_usuari().intValue() != ((App) mContext.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue()) {
                                i.putExtra("co_usuari", n.getCo_usuari());
                                i.putExtra("no_usuari", n.getNo_person());
                                i.putExtra("co_fotper", n.getCo_fotper());
                            }
                            mContext.startActivity(i);
                        }
                    }
                }
        );

        //--- Descripcion de activity
        String msg;
        // A ti_mensaj of 1 picks the getNo_menenv text; any other value, null included, picks
        // getNo_menrec.
        if (n.getTi_mensaj() != null && n.getTi_mensaj() == 1)
            msg = n.getActividad().getNo_menenv();
        else
            msg = n.getActividad().getNo_menrec();

        // Braces are quoted so they match literally in the regex, and each value is quoted so a $
        // or \ in it stays text. Each value is wrapped in strong or i tags for Html.fromHtml below.
        if (msg.contains("{no_corper}")) {
            msg = msg.replaceAll(Pattern.quote("{") + "no_corper" + Pattern.quote("}"), Matcher.quoteReplacement("<strong>" + (n.getNo_corper() != null ? n.getNo_corper() : "") + "</strong>"));
        }
        if (msg.contains("{no_usuari}")) {
            // Only the first space-separated word of the name is shown, so "Ana Maria Ruiz"
            // becomes Ana in bold.
            msg = msg.replaceAll(Pattern.quote("{") + "no_usuari" + Pattern.quote("}"), Matcher.quoteReplacement("<strong>" + (n.getNo_person() != null ? n.getNo_person().split(" ")[0] : "") + "</strong>"));
        }
        if (msg.contains("{ds_titulo}")) {
            msg = msg.replaceAll(Pattern.quote("{") + "ds_titulo" + Pattern.quote("}"), Matcher.quoteReplacement("<i>" + (n.getDs_titulo() != null ? n.getDs_titulo() : "") + "</i>"));
        }
        if (msg.contains("{ds_txtrpt}")) {
            msg = msg.replaceAll(Pattern.quote("{") + "ds_txtrpt" + Pattern.quote("}"), Matcher.quoteReplacement("<i>" + (n.getDs_txtrpt() != null ? n.getDs_txtrpt() : "") + "</i>"));
        }
        if (msg.contains("{no_emoji}")) {
            // The emoji name comes from the app's emoji catalog, keyed by the notification's
            // va_puntaj.
            String no_emoji = ((App) mContext.getApplicationContext()).getCatalogos().getEmojis().getNo_emoji(n.getVa_puntaj());
            msg = msg.replaceAll(Pattern.quote("{") + "no_emoji" + Pattern.quote("}"), Matcher.quoteReplacement("<i>" + no_emoji + "</i>"));
        }
        ((TextView) row.findViewById(R.id.descri_txt)).setText(Html.fromHtml(msg));

        //--- Fecha
        ((TextView) row.findViewById(R.id.date_txt)).setText(Util.getAbrevDate(n.getFe_activi()));

        // The reply link needs no_corper because it becomes the mailto recipient; in notification
        // mode the link is always hidden.
        if (type == TYPE_MESSAGING && n.getNo_corper() != null) {
            row.findViewById(R.id.respond_txt).setVisibility(View.VISIBLE);
            row.findViewById(R.id.respond_txt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String subject = "";
                    subject += n.getDs_titulo();
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                    // addresses, and the subject is the publication title.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", n.getNo_corper(), null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mContext.startActivity(Intent.createChooser(intent, "Elige un correo"));
                }
            });
        } else
            row.findViewById(R.id.respond_txt).setVisibility(View.GONE);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((App) mContext.getApplicationContext()).getSesion().getUsuario() == null) {
                    Intent i = new Intent(mContext, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                    mContext.startActivity(i);
                } else if ((n.getCo_fotper() == null || n.getCo_fotper() != -1) && n.getCo_usuari() != null) { //--- Ver publicacion ---
                    Intent i = new Intent(mContext, PublishingActivity.class);
                    i.putExtra("co_public", n.getCo_public());
                    mContext.startActivity(i);
                }
            }
        });
        return row;
    }

    @Override
    public long getItemId(int position) {
        // The Integer publication id is widened to long, so the list's item ids match publication
        // ids.
        return data.get(position).getCo_public();
    }

    /**
     * Returns the live list, not a copy, so changes through it must be followed by
     * notifyDataSetChanged to reach the screen.
     */
    public List<Notificacion> getData() {
        return data;
    }

}
