/*
 * Binds one mixed list of posts (Publicacion), comments (Comentario) and "more comments" markers
 * (MasComentarios) to rows in a list view. getView picks one of three paint methods from each
 * element's runtime type. Each paint method reuses a view holder stored in the row's tag and then
 * fills it from the model. Clicks are handled by inner listener classes, which open activities,
 * record user activity through SenderService, or post visibility changes to the server. The data
 * list is shared with the caller and changed in place, so many handlers change a model and then
 * call notifyDataSetChanged. The context must be an Activity, because it is cast for inflation,
 * dialogs and fragment managers.
 */
package org.ixdelor.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixdelor.App;
import org.ixdelor.EditarComentarioFragment;
import org.ixdelor.EditarPublicacionFragment;
import org.ixdelor.ImageViewerActivity;
import org.ixdelor.MessagingActivity;
import org.ixdelor.ProfileActivity;
import org.ixdelor.PublishingActivity;
import org.ixdelor.R;
import org.ixdelor.Register3Activity;
import org.ixdelor.StartActivity;
import org.ixdelor.interfaz.IChangeVisibilityPublicacion;
import org.ixdelor.interfaz.UpdatePublishCounts;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Comentario;
import org.ixdelor.model.Emoji;
import org.ixdelor.model.Publicacion;
import org.ixdelor.model.PublicacionRespuesta;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.ixdelor.service.GrabarActividadSyncService;
import org.ixdelor.service.SenderService;
import org.ixdelor.service.SyncService;
import org.ixdelor.util.PreferencesManager;
import org.ixdelor.util.Util;
import org.json.JSONObject;

/**
 * Elements of data are untyped; only Publicacion, Comentario and MasComentarios get a row, and
 * callers inject listeners through setters before binding.
 */
public class MixedAdapter extends BaseAdapter {

    private static final String TAG = "MixedAdapter";

    /**
     * When true, every post shows its configuration menu and the consult button gets no listener,
     * whoever the author is.
     */
    boolean private_feed = false;

    private Context context;

    /**
     * The caller's list itself, held by reference; add, addAll and the click handlers change it in
     * place.
     */
    private List data;

    /**
     * One dialog slot shared by both visibility requests; each request replaces it and its
     * response handlers dismiss whichever dialog is current.
     */
    private ProgressDialog progres_dialog;

    /**
     * Notified with the post id after the server accepts a visibility change for a post.
     */
    private IChangeVisibilityPublicacion i_change_visibility;

    /**
     * Notified with the comment id after the server accepts a comment deletion.
     */
    private IDeleteComentario i_delete_comentario;

    /**
     * Fallback counter updater, used by ActividadClickListener only when the context itself does
     * not implement UpdatePublishCounts.
     */
    private UpdatePublishCounts i_update_publish_count;

    /**
     * Called when the "more comments" row is tapped; the tap does nothing while this is null.
     */
    private MasComentarioListener mas_comentario_listener;

    /**
     * Extra top padding in pixels given only to the row at position 0, so the first row can clear
     * an overlay above the list.
     */
    private int firstItemTop = 0;

    /**
     * Swappable through setPublicacion_layout; the image viewer layout also turns off the
     * background colouring in paintPublicacion.
     */
    private int publicacion_layout = R.layout.publish_item;

    private int comentario_layout = R.layout.row_comentario;

    private int mas_Comentarios_layout = R.layout.row_mas_comentario;

    /**
     * Poll bar width carried from a recycled holder's old EncuestaAdapter to the new one, so the
     * adapter does not start again from zero.
     */
    int totalwidthencuesta = 0;

    /**
     * Stores the context and list as given; no row is built until getView runs.
     */
    public MixedAdapter(final Context context,
                        final List data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Only swaps the reference; the caller has to call notifyDataSetChanged for the list view to
     * redraw.
     */
    public void setData(List data) {
        this.data = data;
    }

    /**
     * Counts every element, markers included, so a MasComentarios entry takes up a row like any
     * post or comment.
     */
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Dispatches on the element's class; an element of any other type is only logged, and the
     * passed view is returned unchanged.
     */
    @Override
    public View getView(final int position,
                        View view,
                        ViewGroup parent) {
        long start = new Date().getTime();
        if (data.get(position) instanceof Publicacion) {
            view = paintPublicacion(position, view,parent,(Publicacion) data.get(position));
        }else if (data.get(position) instanceof Comentario) {
            view = paintComentario(position, view,parent,(Comentario) data.get(position));
        }else if (data.get(position) instanceof MasComentarios) {
            view = paintMasComentarios(position, view,parent,(MasComentarios) data.get(position));
        }else {
            Log.e(TAG,"FALTA IMPLEMENTACION EN EL MIXED ADAPTER PARA LA CLASE: "+data.get(position));
        }
        return view;
    }

    /**
     * Linear search for the first Publicacion whose co_public matches; returns null when none
     * matches, for example after setData swapped the list.
     */
    public Publicacion getPublicacion(int co_public) {
        Publicacion publicacion = null;
        for (Object obj : data) {
            if (obj instanceof Publicacion){
                if (((Publicacion)obj).getCo_public().intValue() == co_public) {
                    publicacion = (Publicacion)obj;
                    return publicacion;
                }
            }
        }
        return publicacion;
    }

    /**
     * Same linear search for comments by id_coment; null when no comment has that id.
     */
    public Comentario getComentario(int id_coment) {
        Comentario comentario = null;
        for (Object obj : data) {
            if (obj instanceof Comentario){
                if (((Comentario)obj).getId_coment().intValue() == id_coment) {
                    comentario = (Comentario)obj;
                    return comentario;
                }
            }
        }
        return comentario;
    }

    /**
     * Appends without notifying, so several adds can be grouped before one notifyDataSetChanged
     * call.
     */
    public void add (Object obj) {
        data.add(obj);
    }

    /**
     * Bulk version of add; elements keep their order and are not checked for duplicates.
     */
    public void addAll (Collection coll) {
        data.addAll(coll);
    }

    public List getData() {
        return data;
    }

    /**
     * Fills a post row. Every visual state is set in both branches of each condition, because the
     * holder may carry values from whatever post used this view before.
     */
    private View paintPublicacion(final int position,
                                  View view,
                                  ViewGroup parent, final Publicacion publicacion) {
        long start = new Date().getTime();
        PublicacionViewHolder viewHolder =  new PublicacionViewHolder();

        // Reuse is allowed only when the tag is a post holder; a recycled comment or marker view
        // is inflated over, since the list mixes row types.
        if (view!=null && view.getTag() instanceof PublicacionViewHolder) {
            viewHolder = (PublicacionViewHolder) view.getTag();
        }else{

            // The Activity's inflater is used, so a non-Activity context fails here with a
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(publicacion_layout, parent, false);

            viewHolder.servicio_lyt = view.findViewById(R.id.servicio_lyt);
            viewHolder.servicio_circle_viw = view.findViewById(R.id.servicio_circle_viw);
            viewHolder.servicio_descripcion_txt = (TextView)view.findViewById(R.id.servicio_descripcion_txt);
            viewHolder.servicio_reintentar_btn = view.findViewById(R.id.servicio_reintentar_btn);
            viewHolder.servicio_eliminar_btn = view.findViewById(R.id.servicio_eliminar_btn);

            viewHolder.user_img = (RoundedImageView) view.findViewById(R.id.user_img);
            viewHolder.menu_config_img = (ImageView) view.findViewById(R.id.menu_config_img);
            viewHolder.privac_img = (ImageView) view.findViewById(R.id.privac_img);
            viewHolder.date_txt = (TextView) view.findViewById(R.id.date_txt);
            viewHolder.name_txt = (TextView) view.findViewById(R.id.name_txt);
            viewHolder.verified_img = (ImageView) view.findViewById(R.id.verified_img);
            viewHolder.especi_txt = (TextView) view.findViewById(R.id.especi_txt);
            viewHolder.tittle_txt = (TextView) view.findViewById(R.id.tittle_txt);
            viewHolder.body_txt = (TextView) view.findViewById(R.id.body_txt);
            viewHolder.body_image_img = (RoundedImageView) view.findViewById(R.id.body_image_img);
            viewHolder.youtbe_lyt = view.findViewById(R.id.youtbe_lyt);
            viewHolder.youtube_img = (ImageView) view.findViewById(R.id.youtube_img);
            viewHolder.youtitulo_txt = (TextView) view.findViewById(R.id.youtitulo_txt);
            viewHolder.youdescrip_txt = (TextView) view.findViewById(R.id.youdescrip_txt);

            viewHolder.encuesta_lst = (LinearLayout) view.findViewById(R.id.encuesta_lst);
            viewHolder.datos_encuesta_lyt = view.findViewById(R.id.datos_encuesta_lyt);
            viewHolder.cantidad_encuesta_txt = (TextView) view.findViewById(R.id.cantidad_encuesta_txt);
            viewHolder.fecha_ven_encuesta_txt = (TextView) view.findViewById(R.id.fecha_ven_encuesta_txt);

            viewHolder.share_view = view.findViewById(R.id.share_view);
            viewHolder.share_btn = view.findViewById(R.id.share_btn);
            viewHolder.share_img = (ImageView) view.findViewById(R.id.share_img);
            viewHolder.share_number_txt = (TextView) view.findViewById(R.id.share_number_txt);
            viewHolder.votacion_btn = view.findViewById(R.id.votacion_btn);
            viewHolder.votacion_number_txt = (TextView) view.findViewById(R.id.votacion_number_txt);
            viewHolder.comentario_view = view.findViewById(R.id.comentario_view);
            viewHolder.comentario_btn = view.findViewById(R.id.comentario_btn);
            viewHolder.comentario_img = (ImageView) view.findViewById(R.id.comentario_img);
            viewHolder.comentario_number_txt = (TextView) view.findViewById(R.id.comentario_number_txt);
            viewHolder.coment_view = view.findViewById(R.id.coment_view);
            viewHolder.comment_btn = view.findViewById(R.id.comment_btn);
            viewHolder.comment_txt = (TextView) view.findViewById(R.id.comment_txt);
            viewHolder.coment_number_txt = (TextView) view.findViewById(R.id.coment_number_txt);

            viewHolder.post_lyt = view.findViewById(R.id.post_lyt);

            // Caching the holder in the tag lets the next bind skip every findViewById call above.
            view.setTag(viewHolder);
        }

        long current = new Date().getTime();

        // Padding is set on every bind so a recycled first row loses it again: with firstItemTop
        // 48, row 0 gets 48 and every other position gets 0.
        view.setPadding(0,position == 0 ? firstItemTop : 0,0,0);

        // A service id marks a post still queued locally; the status strip is hidden while the
        // send is pending or in progress and shown for any other state.
        if (publicacion.getIdServicio() != null) {
            viewHolder.servicio_lyt.setVisibility(publicacion.getEstadoEnvio() == SyncService.ESTADO_EN_PROCESO || publicacion.getEstadoEnvio() == SyncService.ESTADO_PENDIENTE ? View.GONE : View.VISIBLE);
            GradientDrawable drdCircle;
            // The themed getDrawable overload exists from Lollipop onward; older versions fall
            // back to the one-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drdCircle = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle,context.getTheme());
            } else {
                drdCircle = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle);
            }
            // setBackground exists from Jelly Bean; setBackgroundDrawable covers older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.servicio_circle_viw.setBackground(drdCircle);
            } else {
                viewHolder.servicio_circle_viw.setBackgroundDrawable(drdCircle);
            }
            // The circle gets one colour for a failed send and another for any other visible
            // state.
            drdCircle.setColor(publicacion.getEstadoEnvio() == SyncService.ESTADO_FALLIDO ? 0xffaf0004 : 0xfff0da04);
            viewHolder.servicio_descripcion_txt.setText(publicacion.getDescripcionEstado());
            // Retry and delete only make sense after a failure, so both buttons are hidden
            // otherwise.
            viewHolder.servicio_reintentar_btn.setVisibility(publicacion.getEstadoEnvio() == SyncService.ESTADO_FALLIDO ? View.VISIBLE : View.GONE);
            viewHolder.servicio_reintentar_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The service is read back from stored history by id, and a retry is started
                    // only if it is still there.
                    SyncService service = PreferencesManager.getFromHistoricalService(context,publicacion.getIdServicio());
                    if (service!=null) {
                        SenderService.startService(context,service, SenderService.SRV_REINTENTAR_SERVICIO);
                    }
                }
            });
            viewHolder.servicio_eliminar_btn.setVisibility(publicacion.getEstadoEnvio() == SyncService.ESTADO_FALLIDO ? View.VISIBLE : View.GONE);
            viewHolder.servicio_eliminar_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks SenderService to delete the queued service, which ends the local copy
                    // of this post.
                    SyncService service = PreferencesManager.getFromHistoricalService(context,publicacion.getIdServicio());
                    SenderService.startService(context,service, SenderService.SRV_DELETE_SERVICIO);
                }
            });
        }else {
            viewHolder.servicio_lyt.setVisibility(View.GONE);
        }

        if (viewHolder.user_img!=null) {
            // A positive photo id loads through the app's bitmap manager with a placeholder; -1
            // marks an anonymous author; null or any other value uses the plain placeholder.
            if (publicacion.getCo_fotper()!=null && publicacion.getCo_fotper() > 0) {
                ((App) context.getApplicationContext()).getBm_manager().setArchivBitmap(viewHolder.user_img, publicacion.getCo_fotper(), R.drawable.placeholder);
            } else if (publicacion.getCo_fotper()!=null && publicacion.getCo_fotper() == -1) {
                viewHolder.user_img.setImageResource(R.drawable.ic_placeholder_anonymous);
            } else {
                viewHolder.user_img.setImageResource(R.drawable.placeholder);
            }
            current = new Date().getTime();
        }
        viewHolder.name_txt.setText(publicacion.getNo_usuari());
        // Setting a null bitmap clears a badge left over from a recycled verified author.
        if (publicacion.getIl_valida()){
            viewHolder.verified_img.setImageBitmap(((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(),R.drawable.ic_verified));
        }else{
            viewHolder.verified_img.setImageBitmap(null);
        }
        viewHolder.date_txt.setText(Util.getAbrevDate(publicacion.getFe_regist()));
        Bitmap privacBm;
        // Privacy code 1 shows the private icon; every other code shows the public one.
        if (publicacion.getPrivacidad().getCo_privac() == 1){
            privacBm = ((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(),R.drawable.ic_private_lightgray_24dp);
        }else{
            privacBm = ((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(),R.drawable.ic_public_lightgray_24dp);
        }
        viewHolder.privac_img.setImageBitmap(privacBm);
        String especi;
        // The specialty object wins over the flat name field; an empty string clears stale text
        // when neither is set.
        if (publicacion.getEspecialidad()!=null) {
            especi = publicacion.getEspecialidad().getNo_especi();
        }else if (publicacion.getNo_especi()!=null) {
            especi = publicacion.getNo_especi();
        }else {
            especi = "";
        }
        viewHolder.especi_txt.setText(especi);
        // Example: label "salud" and title "Dudas" give "<strong>#salud</strong>   <i>Dudas</i>";
        // with no title only the bold hashtag is shown.
        viewHolder.tittle_txt.setText(Html.fromHtml("<strong>"+"#"+publicacion.getEtiqueta().getNo_etique()+"</strong>   "+(publicacion.getDs_titulo()!=null?"<i>"+publicacion.getDs_titulo()+"</i>":"")));

        current = new Date().getTime();
        if (viewHolder.body_image_img!=null) {
            // Only the first attachment is shown inline; the full set is handed to
            // ImageViewerActivity on click.
            if (publicacion.getJs_archiv() != null) {
                viewHolder.body_image_img.setVisibility(View.VISIBLE);
                ((App) context.getApplicationContext()).getBm_manager().setArchivBitmap(viewHolder.body_image_img, publicacion.getJs_archiv().get(0), null);
            } else {
                viewHolder.body_image_img.setVisibility(View.GONE);
            }
        }

        // getYoutube is tri-state: null means not yet checked, true means metadata was fetched and
        // stored on the model, false means the post has no video to show.
        if (viewHolder.youtbe_lyt != null) {
            if (publicacion.getYoutube() == null) {
                // Video ids are looked for in the post body only when it has no attachments; the
                // first entry of the returned map is used, and its id and URL are stored on the
                // model before the request so the click listener and the text stripping below can
                // use them.
                Map<String,String> youtubeIds = Util.getYoutubeIds(publicacion.getDs_conten());
                if (youtubeIds.size()>0 && publicacion.getJs_archiv()==null){
                    Map.Entry<String, String> entry = youtubeIds.entrySet().iterator().next();

                    publicacion.setYoutubeId(entry.getKey());
                    publicacion.setYoutubeUrl(entry.getValue());

                    // On success the snippet fields are copied onto the model and getYoutube
                    // becomes true, so the refresh caused by notifyDataSetChanged binds this row
                    // through the display branch below.
                    final JsonVolleyRequest youtubeRequest = new JsonVolleyRequest(Util.getYoutubeInfoUrl(entry.getKey()), Request.Method.GET, Request.Priority.IMMEDIATE, context, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject snippet = response.getJSONArray("items").getJSONObject(0).getJSONObject("snippet");
                                publicacion.setYoutubeTitle(snippet.getString("title"));
                                publicacion.setYoutubeDescription(snippet.getString("description"));
                                publicacion.setYoutubeThumbUrl(snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
                                publicacion.setYoutube(true);
                                notifyDataSetChanged();
                            }catch (Exception ex) {
                                Log.e(TAG,"Error",ex);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure also leaves getYoutube null, with the same effect
                            // of retrying on a later bind.
                            Log.e(TAG,"Error obteniendo informacion del video youtube",error);
                        }
                    });
                    ((App) context.getApplicationContext()).addToRequestQueue(youtubeRequest,null);
                }else{
                    ((Publicacion)data.get(position)).setYoutube(false);
                    // Marking the post false skips the body parsing on every later bind of this
                    // post.
                    viewHolder.youtbe_lyt.setVisibility(View.GONE);
                }

                // The text and thumbnail stay hidden until the metadata arrives and the row is
                // bound again.
                viewHolder.youtitulo_txt.setVisibility(View.GONE);
                viewHolder.youdescrip_txt.setVisibility(View.GONE);
                viewHolder.youtube_img.setVisibility(View.GONE);

                // The listener is attached before the metadata arrives, because the URL was
                // already stored on the model above.
                viewHolder.youtbe_lyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            //Link youtube
                            Log.d(TAG,"Enviando al video: "+publicacion.getYoutubeUrl());
                            // An ACTION_VIEW intent lets the system pick a handler for the video
                            // URL; a failure such as no handler is only logged.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(publicacion.getYoutubeUrl()));
                            context.startActivity(i);
                        }catch (Exception ex) {
                            Log.e(TAG,"Error abriendo video",ex);
                        }
                    }
                });
            }else if (publicacion.getYoutube()){
                // All four views are made visible, since a recycled holder may have hidden any of
                // them.
                viewHolder.youtitulo_txt.setVisibility(View.VISIBLE);
                viewHolder.youdescrip_txt.setVisibility(View.VISIBLE);
                viewHolder.youtube_img.setVisibility(View.VISIBLE);
                viewHolder.youtbe_lyt.setVisibility(View.VISIBLE);

                viewHolder.youtitulo_txt.setText(publicacion.getYoutubeTitle());
                viewHolder.youdescrip_txt.setText(publicacion.getYoutubeDescription());

                // Picasso loads the default-size thumbnail URL taken from the metadata response.
                Picasso.with(context).load(publicacion.getYoutubeThumbUrl()).into(viewHolder.youtube_img);
                viewHolder.youtbe_lyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            //Link youtube
                            Log.d(TAG,"Enviando al video: "+publicacion.getYoutubeUrl());
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(publicacion.getYoutubeUrl()));
                            context.startActivity(i);
                        }catch (Exception ex) {
                            Log.e(TAG,"Error abriendo video",ex);
                        }
                    }
                });

            }else{
                viewHolder.youtbe_lyt.setVisibility(View.GONE);
            }
        }

        // The poll area is rebuilt from the model on every bind.
        if (viewHolder.encuesta_lst!=null) {
            if (publicacion.getJs_pubrpt()!=null){
                viewHolder.encuesta_lst.setVisibility(View.VISIBLE);
                // Option views from a previous bind of this holder are removed before new ones are
                // added.
                viewHolder.encuesta_lst.removeAllViews();

                // The previous adapter's width is read before the holder's adapter is replaced
                // below.
                if(viewHolder.encuestaAdapter != null) {
                    totalwidthencuesta = viewHolder.encuestaAdapter.getWidthBackground();
                }

                int modo_encuesta;

                // Options can be chosen only when the user has not answered, is logged in and is
                // not the author; an anonymous viewer, the author or someone who already voted
                // sees results.
                if (!publicacion.getIl_respon() && ((App)context.getApplicationContext()).getSesion().getUsuario()!=null && publicacion.getCo_usuari().intValue() != ((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue()) {
                    modo_encuesta = EncuestaAdapter.MODO_LECTURA;
                } else {
                    modo_encuesta = EncuestaAdapter.MODO_RESULTADO;
                }

                // A fresh EncuestaAdapter is made per bind so it holds this post's options and
                // mode; option deletion is not handled here.
                viewHolder.encuestaAdapter= new EncuestaAdapter(context, publicacion.getJs_pubrpt(), modo_encuesta, new EncuestaAdapter.EncuestaAdapterListener() {
                    @Override
                    public void onDelete(int position) {
                    }

                    // Records the answer on the server side through RESPONDER, then updates the
                    // local copy right away so the results show without a reload.
                    @Override
                    public void onSelectRespuesta(int id, int pos) {
                        // A null view is passed because ActividadClickListener does not read it;
                        // id is the chosen option's id and pos its index in the list.
                        new ActividadClickListener(publicacion,Actividad.RESPONDER,null,id).onClick(null);

                        //Actualizar valores
                        ((Publicacion)data.get(position)).setIl_respon(true);
                        ((Publicacion)data.get(position)).setCa_respon(((Publicacion)data.get(position)).getCa_respon()+1);
                        // The option at pos gains one point and is marked as the user's answer.
                        PublicacionRespuesta rpt = ((Publicacion)data.get(position)).getJs_pubrpt().get(pos);
                        rpt.setVa_puntaj(rpt.getVa_puntaj()+1);
                        rpt.setIl_respond(true);

                        // Example: points 2 and 1 where the user picks the second become 2 and 2,
                        // a total of 4, and each option is recalculated to 50 percent.
                        double total_puntaje = 0;

                        for (PublicacionRespuesta r : ((Publicacion)data.get(position)).getJs_pubrpt()) {
                            total_puntaje += r.getVa_puntaj();
                        }

                        for (PublicacionRespuesta r : ((Publicacion)data.get(position)).getJs_pubrpt()) {
                            // Each percentage is the option's points over the total of all
                            // options, times 100.
                            r.setVa_porcen(r.getVa_puntaj()*100/total_puntaje);
                        }

                        ((Publicacion)data.get(position)).updateJson();
                        notifyDataSetChanged();

                    }
                });
                viewHolder.encuestaAdapter.setWidthBackground(totalwidthencuesta);
                // Options are built by calling the adapter's getView directly and added to a
                // LinearLayout, so every option is rendered inline rather than scrolled.
                for (int i = 0; i < publicacion.getJs_pubrpt().size(); i++) {
                    View v = viewHolder.encuestaAdapter.getView(i, null, null);
                    viewHolder.encuesta_lst.addView(v);
                }

                // The vote count and expiry line go with the poll, so they are hidden again in the
                // else branch.
                viewHolder.datos_encuesta_lyt.setVisibility(View.VISIBLE);
                // The singular form appears only for a count of exactly 1: 1 gives "1 voto", while
                // 0 or 2 give "0 votos" or "2 votos".
                viewHolder.cantidad_encuesta_txt.setText(publicacion.getCa_respon() + ((publicacion.getCa_respon()<=1 && publicacion.getCa_respon()!=0)?" voto":" votos"));
                Calendar actual = Calendar.getInstance();
                Calendar vencimiento = Calendar.getInstance();
                vencimiento.setTime(publicacion.getFe_expira());

                // Days left are counted by day-of-year, with a year gap converted using the
                // current year's length.
                int vigencia;
                // An expiry in an earlier year counts as finished without further maths.
                if(vencimiento.get(Calendar.YEAR) < actual.get(Calendar.YEAR)){
                    vigencia = -1;
                }else{
                    // Example: today is day 360 of a 365-day year and expiry is day 5 of the next
                    // year, giving 5 - 360 + 1 * 365 = 10.
                    vigencia = vencimiento.get(Calendar.DAY_OF_YEAR) - actual.get(Calendar.DAY_OF_YEAR) + (vencimiento.get(Calendar.YEAR) - actual.get(Calendar.YEAR)) * actual.getActualMaximum(Calendar.DAY_OF_YEAR);
                }
                // One is added for display, so a poll that expires today shows "Vigencia 1 días";
                // a negative count means it has already ended.
                if (vigencia >=0 ) {
                    viewHolder.fecha_ven_encuesta_txt.setText("Vigencia " + (vigencia+1) + " días");
                }else{
                    viewHolder.fecha_ven_encuesta_txt.setText("Finalizó el " + new SimpleDateFormat("dd/MM/yyyy").format(publicacion.getFe_expira()));
                }

            }else{
                viewHolder.encuesta_lst.setVisibility(View.GONE);
                viewHolder.datos_encuesta_lyt.setVisibility(View.GONE);
            }

        }

        String texto;

        // When a video was found, its URL is removed from the body text, since the preview card
        // already represents it.
        if(publicacion.getYoutubeUrl()!=null)
            texto = publicacion.getDs_conten().replace(publicacion.getYoutubeUrl(), "");
        else
            texto = publicacion.getDs_conten();

        // Con privacidad 2 y autor no anónimo se agrega el nombre del centro
        if(publicacion.getPrivacidad().getCo_privac() == 2 && (publicacion.getCo_fotper() == null || publicacion.getCo_fotper() != -1)) {
            viewHolder.body_txt.setText(Html.fromHtml(texto + " - <strong>"+publicacion.getNo_cenest()+"</strong>"));
        }else{
            viewHolder.body_txt.setText(Html.fromHtml(texto));
        }



        current = new Date().getTime();
        // The share counter and icon appear only for posts that allow sharing.
        if (publicacion.getIl_shares()){
            viewHolder.share_view.setVisibility(View.VISIBLE);
            viewHolder.share_number_txt.setText(""+publicacion.getCa_shares());
            viewHolder.share_img.setImageBitmap(((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(),R.drawable.ic_share_18dp));
        }else{
            viewHolder.share_view.setVisibility(View.GONE);
        }
        int resourcePuntaje;
        String etiqueta;
        // Without a loaded emoji catalogue, each label falls back to "SR".
        Emoji emojis = ((App) context.getApplicationContext()).getCatalogos().getEmojis();
        // A score from 1 to 5 picks the matching emoji and label; any other score, including 0,
        // shows the third emoji and its label.
        switch (publicacion.getVa_puntaj()) {
            case 1:
                resourcePuntaje = R.drawable.ic_emoji_1;
                etiqueta = emojis != null ? emojis.getNo_emojis_1() : "SR";
                break;
            case 2:
                resourcePuntaje = R.drawable.ic_emoji_2;
                etiqueta = emojis != null ? emojis.getNo_emojis_2() : "SR";
                break;
            case 3:
                resourcePuntaje = R.drawable.ic_emoji_3;
                etiqueta = emojis != null ? emojis.getNo_emojis_3() : "SR";
                break;
            case 4:
                resourcePuntaje = R.drawable.ic_emoji_4;
                etiqueta = emojis != null ? emojis.getNo_emojis_4() : "SR";
                break;
            case 5:
                resourcePuntaje = R.drawable.ic_emoji_5;
                etiqueta = emojis != null ? emojis.getNo_emojis_5() : "SR";
                break;
            default:
                resourcePuntaje = R.drawable.ic_emoji_3;
                etiqueta = emojis != null ? emojis.getNo_emojis_3() : "SR";
                break;
        }

        ((ImageView)viewHolder.votacion_btn.findViewById(R.id.votacion_img)).setImageResource(resourcePuntaje);
        viewHolder.votacion_number_txt.setText(etiqueta);
        viewHolder.comentario_number_txt.setText(""+publicacion.getCa_coment());
        // The selected comment icon is shown when il_coment is set on the post.
        viewHolder.comentario_img.setImageBitmap(((App)context.getApplicationContext()).getBm_manager().getBitMapByResId(context.getResources(),publicacion.getIl_coment()?R.drawable.ic_comment_selected_18dp:R.drawable.ic_comment_18dp));
        // il_btncon gives the consult button the orange border; ActividadClickListener also
        // ignores CONSULTAR clicks on posts where it is set.
        if (publicacion.getIl_consul()){
            viewHolder.coment_view.setVisibility(View.VISIBLE);
            viewHolder.coment_number_txt.setText(""+publicacion.getCa_consul());
            viewHolder.comment_txt.setText(publicacion.getEtiqueta().getNo_consul());
            if (publicacion.getIl_btncon()) {
                viewHolder.comment_btn.setBackgroundResource(R.drawable.button_orange_border);
                viewHolder.comment_txt.setTextColor(context.getResources().getColor(R.color.ixdelor_orange));
            }else{
                viewHolder.comment_btn.setBackgroundResource(R.drawable.button_gray_border);
                viewHolder.comment_txt.setTextColor(context.getResources().getColor(R.color.default_text_very_soft));
            }
        }else{
            viewHolder.coment_view.setVisibility(View.GONE);
        }
        // Background colouring is skipped for the image viewer layout.
        if (publicacion_layout!= R.layout.publish_imageviewer_item) {
            // Inactive posts get the disabled background; active ones use their hex colour or
            // white.
            if (!publicacion.getIl_activo()) {
                viewHolder.post_lyt.setBackgroundResource(R.drawable.disable_background);
            } else {
                if (publicacion.getCo_colhex()!=null) {
                    viewHolder.post_lyt.setBackgroundColor(Color.parseColor(publicacion.getCo_colhex()));
                }else{
                    viewHolder.post_lyt.setBackgroundColor(Color.WHITE);
                }
            }
        }
        current = new Date().getTime();
        // Listeners are created per bind so each one captures the post now in this row, not one
        // from a recycled view.
        RedirectPublicacionClickListener publicacionClick = new RedirectPublicacionClickListener(publicacion);

        RedirectPerfilClickListener perfilonClick = new RedirectPerfilClickListener(publicacion);

        // The config menu is hidden only when the feed is public and the viewer is anonymous or
        // not the author.
        if (!private_feed && (((App)context.getApplicationContext()).getSesion().getUsuario()==null ||
                publicacion.getCo_usuari().intValue() != ((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue())) {
            viewHolder.menu_config_img.setVisibility(View.GONE);
        }else {
            viewHolder.menu_config_img.setVisibility(View.VISIBLE);
            viewHolder.menu_config_img.setOnClickListener(new ConfiguracionPublicacionClickListener(publicacion));
        }

        // The image tap listener is attached only when the post has attachments to show.
        if (viewHolder.body_image_img!=null && publicacion.getJs_archiv()!=null){
            viewHolder.body_image_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i  = new Intent(context, ImageViewerActivity.class);
                    i.putExtra("publicacion",publicacion);
                    context.startActivity(i);
                }
            });
        }
        // Voting opens the emoji popup, which then records the chosen score through
        // EmojiClickListener.
        viewHolder.votacion_btn.setOnClickListener(new MenuEmojiClickListener(publicacion));
        viewHolder.comentario_btn.setOnClickListener(publicacionClick);
        // The consult button is inert for private feeds, anonymous sessions and the author's own
        // posts; elsewhere a tap records a CONSULTAR activity.
        if (private_feed || ((App)context.getApplicationContext()).getSesion().getUsuario()==null ||
                publicacion.getCo_usuari().intValue() == ((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue()) {
            viewHolder.comment_btn.setOnClickListener(null);
        }else{
            viewHolder.comment_btn.setOnClickListener(new ActividadClickListener(publicacion, Actividad.CONSULTAR,null,null));
        }

        viewHolder.share_btn.setOnClickListener(new ActividadClickListener(publicacion, Actividad.COMPARTIR,null,null));
        if (viewHolder.user_img!=null) {
            viewHolder.user_img.setOnClickListener(perfilonClick);
        }
        // Tapping anywhere on the post body opens the post, like the comment button above.
        viewHolder.post_lyt.setOnClickListener(publicacionClick);
        return view;
    }

    /**
     * Builds a GrabarActividadSyncService from the session token and user, the post id, the
     * activity code and the optional score and answer id, and hands it to SenderService. A
     * logged-in user is needed here; ActividadClickListener checks this before calling.
     */
    public void registerActivi(Publicacion p, int co_activi, Integer vaPuntaje, Integer coNumrpt){
        GrabarActividadSyncService service = new GrabarActividadSyncService();
        service.setToken(((App)context.getApplicationContext()).getSesion().getToken());
        service.setCoUsuari(((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari());
        service.setCoPublic(p.getCo_public());
        service.setCoActivi(co_activi);
        service.setVaPuntaje(vaPuntaje);
        service.setCoNumrpt(coNumrpt);
        SenderService.startService(context,service);
    }

    /**
     * Posts the new active flag as the string "true" or "false" and shows a progress dialog that
     * cannot be cancelled until the response arrives.
     */
    public void updatePublicacionVisibility (final int co_public,final boolean il_activo) {

        Map<String,String> m_params = new HashMap<>();
        m_params.put("co_public",""+co_public);
        m_params.put("il_activo",""+il_activo);

        progres_dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.mensaje_cargando), true, false);

        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "post/visibility" , Request.Method.POST, Request.Priority.IMMEDIATE,context,m_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed first, so a malformed response that throws below still
                // clears it.
                try {
                    progres_dialog.dismiss();
                    JSONObject meta = response.getJSONObject("meta");
                    // The callback runs only when meta.ok is true and a listener is registered;
                    // otherwise a toast shows the server's message, or the default error text when
                    // the message is missing or empty.
                    if (meta.getBoolean("ok") && i_change_visibility!=null) {
                        i_change_visibility.onChangeVisibility(co_public);
                    }else {
                        if(meta.has("message") && meta.getString("message")!=null && !meta.getString("message").isEmpty()){
                            mostrarMensajeError(meta.getString("message"));
                        }else {
                            mostrarMensajeError(context.getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                }catch (Exception ex) {
                    Log.e(TAG, "Error",ex);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport error the dialog is dismissed, and any network response is passed
                // to RequestUtil.validateErrorResponse with the context cast to Activity.
                progres_dialog.dismiss();
                if (error.networkResponse!=null && RequestUtil.validateErrorResponse(error,(Activity)context)) {

                }
            }
        });
        ((App)context.getApplicationContext()).addToRequestQueue(request,null);
    }

    /**
     * Sends only id_coment to the comment delete endpoint; success is reported through
     * i_delete_comentario, and failures show a toast like updatePublicacionVisibility.
     */
    public void updateComentarioVisibility (final int id_coment,final boolean il_activo) {

        Map<String,String> m_params = new HashMap<>();
        m_params.put("id_coment",""+id_coment);

        progres_dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.mensaje_cargando), true, false);

        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "post/comentario/delete" , Request.Method.POST, Request.Priority.IMMEDIATE,context,m_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progres_dialog.dismiss();
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getBoolean("ok") && i_delete_comentario!=null) {
                        i_delete_comentario.onDeleteComentario(id_coment);
                    }else {
                        if(meta.has("message") && meta.getString("message")!=null && !meta.getString("message").isEmpty()){
                            mostrarMensajeError(meta.getString("message"));
                        }else {
                            mostrarMensajeError(context.getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                }catch (Exception ex) {
                    Log.e(TAG, "Error",ex);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progres_dialog.dismiss();
                if (error.networkResponse!=null && RequestUtil.validateErrorResponse(error,(Activity)context)) {

                }
            }
        });
        ((App)context.getApplicationContext()).addToRequestQueue(request,null);
    }

    public IChangeVisibilityPublicacion getI_change_visibility() {
        return i_change_visibility;
    }

    /**
     * Fills a comment row with the same holder-reuse pattern as paintPublicacion, but with no
     * share, vote or poll sections.
     */
    private View paintComentario(final int position,
                                 View view,
                                 ViewGroup parent, final Comentario comentario) {
        ComentarioViewHolder viewHolder =  new ComentarioViewHolder();

        if (view!=null && view.getTag() instanceof ComentarioViewHolder) {
            viewHolder = (ComentarioViewHolder) view.getTag();
        }else{

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(comentario_layout, parent, false);

            viewHolder.servicio_lyt = view.findViewById(R.id.servicio_lyt);
            viewHolder.servicio_circle_viw = view.findViewById(R.id.servicio_circle_viw);
            viewHolder.servicio_descripcion_txt = (TextView)view.findViewById(R.id.servicio_descripcion_txt);
            viewHolder.servicio_reintentar_btn = view.findViewById(R.id.servicio_reintentar_btn);

            viewHolder.name_txt = (TextView) view.findViewById(R.id.name_txt);
            viewHolder.especi_txt = (TextView) view.findViewById(R.id.especi_txt);
            viewHolder.comentario_txt = (TextView) view.findViewById(R.id.comentario_txt);
            viewHolder.date_txt = (TextView) view.findViewById(R.id.date_txt);

            viewHolder.user_img = (RoundedImageView) view.findViewById(R.id.user_img);
            viewHolder.comentario_img = (RoundedImageView) view.findViewById(R.id.comentario_img);
            viewHolder.menu_config_img = view.findViewById(R.id.menu_config_img);

            view.setTag(viewHolder);
        }
        // Padding is applied only when firstItemTop is positive and this is the first row; other
        // rows are left as they are.
        if (firstItemTop > 0 && position == 0){
            view.setPadding(0,position == 0 ? firstItemTop : 0,0,0);
        }

        // Queued comments show the same status strip as posts, but they only offer retry, not
        // delete.
        if (comentario.getIdServicio() != null) {
            Log.d(TAG,"Estado del servicio: "+comentario.getEstadoEnvio());
            viewHolder.servicio_lyt.setVisibility(comentario.getEstadoEnvio() == SyncService.ESTADO_EN_PROCESO || comentario.getEstadoEnvio() == SyncService.ESTADO_PENDIENTE ? View.GONE : View.VISIBLE);
            GradientDrawable drdCircle;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drdCircle = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle,context.getTheme());
            } else {
                drdCircle = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.servicio_circle_viw.setBackground(drdCircle);
            } else {
                viewHolder.servicio_circle_viw.setBackgroundDrawable(drdCircle);
            }
            drdCircle.setColor(comentario.getEstadoEnvio() == SyncService.ESTADO_FALLIDO ? 0xffaf0004 : 0xfff0da04);
            viewHolder.servicio_descripcion_txt.setText(comentario.getDescripcionEstado());
            viewHolder.servicio_reintentar_btn.setVisibility(comentario.getEstadoEnvio() == SyncService.ESTADO_FALLIDO ? View.VISIBLE : View.GONE);
            viewHolder.servicio_reintentar_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SyncService service = PreferencesManager.getFromHistoricalService(context,comentario.getIdServicio());
                    if (service!=null) {
                        SenderService.startService(context,service,SenderService.SRV_REINTENTAR_SERVICIO);
                    }
                }
            });
        }else {
            viewHolder.servicio_lyt.setVisibility(View.GONE);
        }

        // Same avatar rule as posts: positive id loads, -1 is anonymous, anything else gets the
        // placeholder.
        if (viewHolder.user_img!=null) {
            if (comentario.getCo_fotper()!=null && comentario.getCo_fotper() > 0) {
                ((App) context.getApplicationContext()).getBm_manager().setArchivBitmap(viewHolder.user_img, comentario.getCo_fotper(), R.drawable.placeholder);
            } else if (comentario.getCo_fotper()!=null && comentario.getCo_fotper() == -1) {
                viewHolder.user_img.setImageResource(R.drawable.ic_placeholder_anonymous);
            } else {
                viewHolder.user_img.setImageResource(R.drawable.placeholder);
            }
        }
        viewHolder.name_txt.setText(comentario.getNo_usuari());
        viewHolder.date_txt.setText(Util.getAbrevDate(comentario.getFe_regist()));
        String especi;
        if (comentario.getEspecialidad()!=null) {
            especi = comentario.getEspecialidad().getNo_especi();
        }else if (comentario.getNo_especi()!=null) {
            especi = comentario.getNo_especi();
        }else {
            especi = "";
        }
        viewHolder.especi_txt.setText(especi);

        // Example: text "Gracias" with centre name "Centro" renders "Gracias -
        // <strong>Centro</strong>"; a null or empty centre name adds nothing.
        viewHolder.comentario_txt.setText(Html.fromHtml(comentario.getDs_coment()+(comentario.getNo_cenest()!=null && !comentario.getNo_cenest().isEmpty()?" - <strong>"+ comentario.getNo_cenest()+"</strong>":"")));
        if (viewHolder.comentario_img!=null) {
            // As with posts, only the first attachment is shown inline.
            if (comentario.getJs_archiv() != null) {
                viewHolder.comentario_img.setVisibility(View.VISIBLE);
                ((App) context.getApplicationContext()).getBm_manager().setArchivBitmap(viewHolder.comentario_img, comentario.getJs_archiv().get(0), null);
            } else {
                viewHolder.comentario_img.setVisibility(View.GONE);
            }
        }

        // The menu is shown only to the logged-in author of the comment; it is hidden for an
        // anonymous viewer.
        if (viewHolder.menu_config_img!=null) {
            if (((App)context.getApplicationContext()).getSesion().getUsuario()!=null && comentario.getCo_usuari().intValue() == ((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue()) {
                viewHolder.menu_config_img.setVisibility(View.VISIBLE);
                viewHolder.menu_config_img.setOnClickListener(new ConfiguracionComentarioClickListener(comentario));
            }else{
                viewHolder.menu_config_img.setVisibility(View.GONE);
            }
        }

        if (viewHolder.user_img!=null) {
            viewHolder.user_img.setOnClickListener(new RedirectPerfilClickListener(comentario));
        }

        // The viewer gets the whole comment through the "comentario" extra.
        if (viewHolder.comentario_img!=null && comentario.getJs_archiv()!=null){
            viewHolder.comentario_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i  = new Intent(context, ImageViewerActivity.class);
                    i.putExtra("comentario",comentario);
                    context.startActivity(i);
                }
            });
        }
        return view;
    }

    /**
     * The marker row has no data of its own; its only job is to forward a tap to
     * mas_comentario_listener.
     */
    private View paintMasComentarios(final int position,
                                     View view,
                                     ViewGroup parent, final MasComentarios masComentario) {
        MasComentariosViewHolder viewHolder =  new MasComentariosViewHolder();

        if (view!=null && view.getTag() instanceof MasComentariosViewHolder) {
            viewHolder = (MasComentariosViewHolder) view.getTag();
        }else{

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(mas_Comentarios_layout, parent, false);

            viewHolder.mas_comentario_lyt = view.findViewById(R.id.mas_comentario_lyt);

            view.setTag(viewHolder);
        }

        // The listener reads the field when tapped, so a listener set after binding still receives
        // the tap.
        viewHolder.mas_comentario_lyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mas_comentario_listener!=null) {
                    mas_comentario_listener.onMasComentario();
                }
            }
        });
        return view;
    }

    public boolean isPrivate_feed() {
        return private_feed;
    }

    /**
     * Read during binding, so a change shows only after the rows are bound again.
     */
    public void setPrivate_feed(boolean private_feed) {
        this.private_feed = private_feed;
    }

    public void setI_change_visibility(IChangeVisibilityPublicacion i_change_visibility) {
        this.i_change_visibility = i_change_visibility;
    }

    public void setI_update_publish_count(UpdatePublishCounts i_update_publish_count) {
        this.i_update_publish_count = i_update_publish_count;
    }

    public UpdatePublishCounts getI_update_publish_count() {
        return i_update_publish_count;
    }

    /**
     * Read during binding, so a new value takes effect on the next bind of row 0.
     */
    public void setFirstItemTop(int firstItemTop) {
        this.firstItemTop = firstItemTop;
    }

    public int getComentario_layout() {
        return comentario_layout;
    }

    public void setComentario_layout(int comentario_layout) {
        this.comentario_layout = comentario_layout;
    }

    public int getPublicacion_layout() {
        return publicacion_layout;
    }

    /**
     * Existing views may still hold a holder from the old layout; they are reused as long as their
     * tag type matches.
     */
    public void setPublicacion_layout(int publicacion_layout) {
        this.publicacion_layout = publicacion_layout;
    }

    public IDeleteComentario getI_delete_comentario() {
        return i_delete_comentario;
    }

    public void setI_delete_comentario(IDeleteComentario i_delete_comentario) {
        this.i_delete_comentario = i_delete_comentario;
    }

    public MasComentarioListener getMas_comentario_listener() {
        return mas_comentario_listener;
    }

    public void setMas_comentario_listener(MasComentarioListener mas_comentario_listener) {
        this.mas_comentario_listener = mas_comentario_listener;
    }

    /**
     * Long toast used for every server-side error message in this adapter.
     */
    public void mostrarMensajeError (String men){
        Toast.makeText(context,men, Toast.LENGTH_LONG).show();
    }

    /**
     * Implemented by the screen that loads further comments when the marker row is tapped.
     */
    public interface MasComentarioListener{
        public void onMasComentario();
    }

    /**
     * Empty marker type; placing an instance in data makes getView draw the "more comments" row at
     * that position.
     */
    public static class MasComentarios {

    }

    /**
     * Holds the post row's views; encuestaAdapter is also kept here so its width can pass to the
     * next bind.
     */
    static class PublicacionViewHolder {

        View servicio_lyt;
        View servicio_circle_viw;
        TextView servicio_descripcion_txt;
        View servicio_reintentar_btn;
        View servicio_eliminar_btn;

        RoundedImageView user_img;
        ImageView menu_config_img;
        TextView name_txt;
        ImageView verified_img;
        TextView date_txt;
        TextView especi_txt;
        ImageView privac_img;
        TextView tittle_txt;
        TextView body_txt;
        RoundedImageView body_image_img;
        View youtbe_lyt;
        ImageView youtube_img;
        TextView youtitulo_txt;
        TextView youdescrip_txt;
        LinearLayout encuesta_lst;
        EncuestaAdapter encuestaAdapter;
        View datos_encuesta_lyt;
        TextView cantidad_encuesta_txt;
        TextView fecha_ven_encuesta_txt;

        View post_lyt;
        View share_view;
        View share_btn;
        ImageView share_img;
        TextView share_number_txt;
        View votacion_btn;
        TextView votacion_number_txt;
        View comentario_view;
        View comentario_btn;
        ImageView comentario_img;
        TextView comentario_number_txt;
        View coment_view;
        View comment_btn;
        TextView comment_txt;
        TextView coment_number_txt;
    }

    /**
     * Holds the comment row's views; menu_config_img and comentario_img are null-checked during
     * binding.
     */
    static class ComentarioViewHolder {

        View servicio_lyt;
        View servicio_circle_viw;
        TextView servicio_descripcion_txt;
        View servicio_reintentar_btn;

        RoundedImageView user_img;
        RoundedImageView comentario_img;

        TextView name_txt;
        TextView especi_txt;
        TextView comentario_txt;
        TextView date_txt;

        View menu_config_img;
    }

    static class MasComentariosViewHolder {

        View mas_comentario_lyt;

    }

    /**
     * Implemented by the screen, which removes the comment from its list once the server accepts
     * the delete.
     */
    public interface IDeleteComentario {
        public void onDeleteComentario(int id_coment);
    }

    /**
     * Handles a tap on one emoji in the popup: it records a PUNTUAR activity with the fixed score,
     * then closes the popup.
     */
    private class EmojiClickListener implements View.OnClickListener {

        Publicacion publicacion;
        int puntaje;

        PopupWindow popupWindow;

        public EmojiClickListener(Publicacion p,int puntaje,PopupWindow popupWindow) {
            this.publicacion = p;
            this.puntaje = puntaje;
            this.popupWindow = popupWindow;
        }

        @Override
        public void onClick(View view) {
            new ActividadClickListener(publicacion, Actividad.PUNTUAR,puntaje,null).onClick(null);
            popupWindow.dismiss();
        }
    }

    /**
     * Shared path for vote, consult, share and poll-answer actions: it checks the session and the
     * rules for the action, records the activity, updates counters and then opens any follow-up
     * screen.
     */
    private class ActividadClickListener implements View.OnClickListener {

        Publicacion publicacion;
        int coActividad;
        Integer vaPuntaje;
        Integer coNumrpt;

        public ActividadClickListener(Publicacion p,int coActividad,Integer vaPuntaje,Integer coNumrpt) {
            this.publicacion = p;
            this.coActividad = coActividad;
            this.vaPuntaje = vaPuntaje;
            this.coNumrpt = coNumrpt;
        }

        @Override
        public void onClick(View view) {
            // Posts without a server id, such as ones still queued, ignore every action.
            if (publicacion.getCo_public()!=null) {
                // Without a user, the start screen opens on its sign-in page instead of doing the
                // action.
                if (((App)context.getApplicationContext()).getSesion().getUsuario()==null){
                    //Aun no se ha registrado el usuario
                    Intent i = new Intent(context, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                    context.startActivity(i);
                }else{
                    if(coActividad == Actividad.PUNTUAR) {
                        // Voting on one's own post is refused with a toast before any sound or
                        // recording.
                        if (publicacion.getCo_usuari()==((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue()){
                            Toast.makeText(context,"No puedes votar tus propias publicaciones",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }else if(coActividad == Actividad.CONSULTAR) {
                        // Consulting needs publish permission; without it the reason is shown and
                        // the registration step opens.
                        if (((App)context.getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage()!=null) {
                            Intent i = new Intent(context, Register3Activity.class);
                            Toast.makeText(context, ((App) context.getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage().getMensaje(), Toast.LENGTH_LONG).show();
                            context.startActivity(i);
                            return;
                        }else{
                            // A post whose consult button is already marked cannot be consulted
                            // again.
                            if (publicacion.getIl_btncon()) {
                                //No se puede darle comentario a la publicación ya se realizó una consulta
                                return;
                            }
                        }
                    }
                    if (coActividad == Actividad.PUNTUAR){
                        try {
                            int resource = 0;
                            // Scores 1 to 5 pick a matching sound; any exception from creating or
                            // starting the player is logged, and the action still continues.
                            switch (vaPuntaje) {
                                case 1:
                                    resource = R.raw.emoji_1;
                                    break;
                                case 2:
                                    resource = R.raw.emoji_2;
                                    break;
                                case 3:
                                    resource = R.raw.emoji_3;
                                    break;
                                case 4:
                                    resource = R.raw.emoji_4;
                                    break;
                                case 5:
                                    resource = R.raw.emoji_5;
                                    break;
                            }
                            MediaPlayer mp = MediaPlayer.create(context, resource);
                            // The player releases itself when playback ends, so no reference to it
                            // is kept.
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    player.release();
                                }
                            });
                            mp.start();
                        }catch (Exception ex){
                            Log.e(TAG,"Error al reproducir sonido",ex);
                        }
                    }
                    // Recording happens before the counter update, so both reflect the same
                    // action.
                    registerActivi(publicacion, coActividad,vaPuntaje,coNumrpt);
                    // A context that implements UpdatePublishCounts takes precedence over the
                    // listener set through the setter.
                    if(context instanceof UpdatePublishCounts) {
                        ((UpdatePublishCounts) context).updatePostCount(publicacion.getCo_public(),coActividad);
                    }else if (i_update_publish_count!=null) {
                        i_update_publish_count.updatePostCount(publicacion.getCo_public(),coActividad);
                    }
                    if (coActividad == Actividad.CONSULTAR) {
                        // The messaging screen opens 500 ms after the consult is recorded, through
                        // a Handler on the current thread.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(context, MessagingActivity.class);
                                i.putExtra(MessagingActivity.PARAM_TYPE, MessagingAdapter.TYPE_MESSAGING);
                                context.startActivity(i);

                            }
                        },500);
                    }else if(coActividad == Actividad.COMPARTIR) {
                        // The share text joins the user's name, the post's hashtag and optional
                        // title, and a store link, and is offered through the system chooser as
                        // plain text.
                        String mssg = "";
                        mssg += ((App)context.getApplicationContext()).getSesion().getUsuario().getNo_person()+" te recomienda Ixdelor ";
                        mssg += "- #"+publicacion.getEtiqueta().getNo_etique();
                        if(publicacion.getDs_titulo()!=null){
                            mssg += " "+publicacion.getDs_titulo();
                        }

                        mssg += ". Aprende más en https://play.google.com/store/apps/details?id=org.ixdelor";

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mssg);
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, "Compartir publicación"));
                    }
                }
            }
        }
    }

    /**
     * Opens the emoji score menu above the vote button; queued posts with a service id get no
     * menu.
     */
    private class MenuEmojiClickListener implements View.OnClickListener {

        Publicacion publicacion;

        public MenuEmojiClickListener(Publicacion p) {
            this.publicacion = p;
        }

        @Override
        public void onClick(View view) {
            if (publicacion.getIdServicio() == null) {
                PopupWindow popupWindow = new PopupWindow(context);
                popupWindow.setFocusable(true);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View menu_emoji = layoutInflater.inflate(R.layout.menu_emoji, null);
                Emoji emojis = ((App) context.getApplicationContext()).getCatalogos().getEmojis();
                // Each of the five entries gets its own EmojiClickListener with a fixed score and
                // a reference to this popup so it can close it.
                menu_emoji.findViewById(R.id.emoji_1_lyt).setOnClickListener(new EmojiClickListener(publicacion, 1, popupWindow));
                ((ImageView) menu_emoji.findViewById(R.id.emoji_1_lyt).findViewById(R.id.emoji_img)).setImageResource(R.drawable.ic_emoji_1);
                ((TextView) menu_emoji.findViewById(R.id.emoji_1_lyt).findViewById(R.id.emoji_txt)).setText(emojis != null ? emojis.getNo_emojis_1() : "SR");

                menu_emoji.findViewById(R.id.emoji_2_lyt).setOnClickListener(new EmojiClickListener(publicacion, 2, popupWindow));
                ((ImageView) menu_emoji.findViewById(R.id.emoji_2_lyt).findViewById(R.id.emoji_img)).setImageResource(R.drawable.ic_emoji_2);
                ((TextView) menu_emoji.findViewById(R.id.emoji_2_lyt).findViewById(R.id.emoji_txt)).setText(emojis != null ? emojis.getNo_emojis_2() : "SR");

                menu_emoji.findViewById(R.id.emoji_3_lyt).setOnClickListener(new EmojiClickListener(publicacion, 3, popupWindow));
                ((ImageView) menu_emoji.findViewById(R.id.emoji_3_lyt).findViewById(R.id.emoji_img)).setImageResource(R.drawable.ic_emoji_3);
                ((TextView) menu_emoji.findViewById(R.id.emoji_3_lyt).findViewById(R.id.emoji_txt)).setText(emojis != null ? emojis.getNo_emojis_3() : "SR");

                menu_emoji.findViewById(R.id.emoji_4_lyt).setOnClickListener(new EmojiClickListener(publicacion, 4, popupWindow));
                ((ImageView) menu_emoji.findViewById(R.id.emoji_4_lyt).findViewById(R.id.emoji_img)).setImageResource(R.drawable.ic_emoji_4);
                ((TextView) menu_emoji.findViewById(R.id.emoji_4_lyt).findViewById(R.id.emoji_txt)).setText(emojis != null ? emojis.getNo_emojis_4() : "SR");

                menu_emoji.findViewById(R.id.emoji_5_lyt).setOnClickListener(new EmojiClickListener(publicacion, 5, popupWindow));
                ((ImageView) menu_emoji.findViewById(R.id.emoji_5_lyt).findViewById(R.id.emoji_img)).setImageResource(R.drawable.ic_emoji_5);
                ((TextView) menu_emoji.findViewById(R.id.emoji_5_lyt).findViewById(R.id.emoji_txt)).setText(emojis != null ? emojis.getNo_emojis_5() : "SR");

                popupWindow.setContentView(menu_emoji);
                // The negative offsets shift the popup left of the anchor and up by the anchor's
                // height plus a further margin, so it appears over the button.
                popupWindow.showAsDropDown(view, -Util.dpToPx(64), -view.getHeight() - Util.dpToPx(48));
            }
        }
    }

    /**
     * Copies the author's photo id, user id and name at construction, so it works the same for
     * posts and comments.
     */
    private class RedirectPerfilClickListener implements View.OnClickListener {

        Integer co_fotper;
        Integer co_usuari;
        String no_usuari;

        public RedirectPerfilClickListener(Publicacion p) {
            this.co_fotper = p.getCo_fotper();
            this.co_usuari = p.getCo_usuari();
            this.no_usuari = p.getNo_usuari();
        }

        public RedirectPerfilClickListener(Comentario c) {
            this.co_fotper = c.getCo_fotper();
            this.co_usuari = c.getCo_usuari();
            this.no_usuari = c.getNo_usuari();
        }

        @Override
        public void onClick(View view) {
            // Anonymous viewers go to the sign-in page, as in ActividadClickListener.
            if (((App)context.getApplicationContext()).getSesion().getUsuario()==null){
                //Aun no se ha registrado el usuario
                Intent i = new Intent(context, StartActivity.class);
                i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                context.startActivity(i);
            }else{
                // Nothing happens when offline, for anonymous authors (photo id -1) or when the
                // user id is null.
                if (Util.isOnline(context)) {
                    if (co_fotper == null || co_fotper != -1) {
                        if (co_usuari!=null) {
                            Intent i = new Intent(context, ProfileActivity.class);
                            // The viewer's own profile opens without extras; another user's
                            // profile gets that user's id, name and photo id.
                            if (co_usuari.intValue() != ((App)context.getApplicationContext()).getSesion().getUsuario().getCo_usuari().intValue()) {
                                i.putExtra("co_usuari", co_usuari);
                                i.putExtra("no_usuari", no_usuari);
                                i.putExtra("co_fotper", co_fotper);
                            }
                            context.startActivity(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the author's menu for a post; items are matched by their title text, so a renamed
     * label must be changed where it is added and where it is compared.
     */
    private class ConfiguracionPublicacionClickListener implements View.OnClickListener {
        Publicacion publicacion;

        public ConfiguracionPublicacionClickListener(Publicacion publicacion) {
            this.publicacion = publicacion;
        }

        @Override
        public void onClick(View view) {
            PopupMenu popup = new PopupMenu(context, view);

            // Active posts offer delete and edit; inactive ones offer only undo.
            if (publicacion.getIl_activo()) {
                popup.getMenu().add("Eliminar");
                popup.getMenu().add("Editar");
            }else {
                popup.getMenu().add("Deshacer");
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Undo sends true and delete sends false to updatePublicacionVisibility.
                    if (item.getTitle().equals("Deshacer")) {
                        updatePublicacionVisibility(publicacion.getCo_public(),true);
                    }else if(item.getTitle().equals("Eliminar")) {
                        updatePublicacionVisibility(publicacion.getCo_public(),false);
                    }else if(item.getTitle().equals("Editar")) {
                        // The edit dialog needs the context as an AppCompatActivity for its
                        // fragment manager.
                        EditarPublicacionFragment.newInstance(publicacion, new EditarPublicacionFragment.EditarPublicacionListener() {
                            @Override
                            public void onEdicionPublicacion(Publicacion publicacion) {
                                // The edited values are copied onto the adapter's own copy, found
                                // by co_public, and updateJson is called before the list redraws.
                                Publicacion p = getPublicacion(publicacion.getCo_public());
                                p.setDs_titulo(publicacion.getDs_titulo());
                                p.setDs_conten(publicacion.getDs_conten());
                                p.updateJson();
                                notifyDataSetChanged();
                            }
                        }).show(((AppCompatActivity)context).getSupportFragmentManager(),"");
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Builds the author's menu for a comment, with delete and edit always offered and matched by
     * title text as in the post menu.
     */
    private class ConfiguracionComentarioClickListener implements View.OnClickListener {
        Comentario comentario;

        public ConfiguracionComentarioClickListener(Comentario comentario) {
            this.comentario = comentario;
        }

        @Override
        public void onClick(View view) {
            PopupMenu popup = new PopupMenu(context, view);
            popup.getMenu().add("Eliminar");
            popup.getMenu().add("Editar");
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if(item.getTitle().equals("Eliminar")) {
                        // Delete calls updateComentarioVisibility, which sends only the comment
                        // id.
                        updateComentarioVisibility(comentario.getId_coment(),true);
                    }else if(item.getTitle().equals("Editar")) {
                        EditarComentarioFragment.newInstance(comentario, new EditarComentarioFragment.EditarComentarioListener() {
                            @Override
                            public void onEdicionComentario(Comentario comentario) {
                                // Only the comment text is copied onto the adapter's copy, found
                                // by id, before the list redraws.
                                Comentario c = getComentario(comentario.getId_coment());
                                c.setDs_coment(comentario.getDs_coment());
                                notifyDataSetChanged();
                            }
                        }).show(((AppCompatActivity)context).getSupportFragmentManager(),"");
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Opens the post detail screen, passing the whole post in the "publicacion" extra.
     */
    private class RedirectPublicacionClickListener implements View.OnClickListener {

        Publicacion publicacion;

        public RedirectPublicacionClickListener(Publicacion p) {
            this.publicacion = p;
        }

        @Override
        public void onClick(View view) {
            // Nothing happens inside PublishingActivity itself or for posts still queued with a
            // service id.
            if (!(context instanceof  PublishingActivity) && publicacion.getIdServicio() == null) {
                // Anonymous viewers are sent to the sign-in page instead of the detail screen.
                if (((App)context.getApplicationContext()).getSesion().getUsuario()==null){
                    //Aun no se ha registrado el usuario
                    Intent i = new Intent(context, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                    context.startActivity(i);
                }else{
                    Intent i = new Intent(context, PublishingActivity.class);
                    i.putExtra("publicacion", publicacion);
                    context.startActivity(i);
                }
            }
        }
    }
}
