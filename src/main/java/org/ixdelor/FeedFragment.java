/*
 * Shows a list of posts for one of three feeds (the user's private profile, another user's public
 * profile, or reservations), chosen by an integer type passed in the fragment arguments.
 * newInstance stores the type, an optional user id, optional preloaded posts and a top padding,
 * and onCreate reads them back. onCreateView then either fetches the posts with a Volley GET
 * request or, when posts were supplied, shows them at once. The response handler fills l_public
 * and calls updateFeed, which builds a MixedAdapter and wires callbacks that edit the posts in
 * place and redraw the list. The instance is retained, so the list survives recreation, and
 * onDestroy cancels the pending request.
 */
package org.ixdelor;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.ixdelor.adapter.MixedAdapter;
import org.ixdelor.interfaz.IChangeVisibilityPublicacion;
import org.ixdelor.interfaz.UpdatePublishCounts;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Contadores;
import org.ixdelor.model.Publicacion;
import org.ixdelor.model.Usuario;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends Fragment {
    private static final String TYPE_PARAM = "type";
    private static final String LIST_PUBLICACION_PARAM = "l_public";
    private static final String USUARI_PUBLIC_PARAM = "co_usuari";
    private static final String LIST_FIRST_PADDING_TOP = "fpaddtop";
    private static final String TAG = "FeedFragment";

    private ListView public_lv;
    private int type;
    public static final int TYPE_PRIVATE = 100;
    public static final int TYPE_PUBLIC = 200;
    public static final int TYPE_RESERVAS = 300;
    /**
     * Profile owner for TYPE_PUBLIC; only that type puts it in the URL.
     */
    private int co_usuari_public;
    private View view;
    /**
     * Posts shown by the list; null means nothing is loaded yet, which is what makes onCreateView
     * start a fetch.
     */
    private List<Publicacion> l_public = null;
    private MixedAdapter adapter;
    /**
     * Top offset handed to the adapter for the first row.
     */
    private int firstPaddingTop;
    private List<String> l_img_downloading = new ArrayList<>();
    /**
     * Last request sent, kept so onDestroy can cancel it.
     */
    private JsonVolleyRequest request;

    public FeedFragment() {

    }

    /**
     * Builds a fragment whose arguments carry the feed type and the first-row padding, plus the
     * public user id and the preloaded posts only when they are non-null. Retaining the instance
     * keeps l_public across recreation, so onCreateView redraws instead of fetching again.
     */
    public static FeedFragment newInstance(int type, Integer co_usuari_public, Publicacion[] l_public, int firstPaddingTop) {
        FeedFragment fragment = new FeedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE_PARAM, type);
        if(co_usuari_public != null) bundle.putInt(USUARI_PUBLIC_PARAM, co_usuari_public);
        if(l_public != null) bundle.putParcelableArray(LIST_PUBLICACION_PARAM, l_public);
        bundle.putSerializable(LIST_FIRST_PADDING_TOP, firstPaddingTop);
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = (getArguments() != null)?getArguments().getInt(TYPE_PARAM) : null;
        // A missing user id key reads as 0, so feeds other than TYPE_PUBLIC end up with
        // co_usuari_public 0.
        co_usuari_public = (getArguments() != null)?getArguments().getInt(USUARI_PUBLIC_PARAM) : null;
        firstPaddingTop = (getArguments() != null)?getArguments().getInt(LIST_FIRST_PADDING_TOP) : 0;
        // Preloaded posts arrive as a Parcelable array and are cast one by one into a new list;
        // when they are absent l_public stays null and onCreateView will fetch.
        Parcelable[] pub = (getArguments() != null)?getArguments().getParcelableArray(LIST_PUBLICACION_PARAM) : null;
        if(pub != null){
            l_public = new ArrayList<>();

            for (int i = 0; i < pub.length; i++) {
                l_public.add((Publicacion) pub[i]);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = (ViewGroup)inflater.inflate(R.layout.feed_fragment, container, false);

        public_lv = (ListView)view.findViewById(R.id.public_lv);

        // A retained instance that already holds posts redraws them instead of requesting again.
        if(l_public == null) {
            obtenerData();

        }else{
            updateFeed();
        }

        return view;
    }

    /**
     * Requests the feed for the current type and always sends the session user's id. For
     * TYPE_PRIVATE that id is both the path and the query value; for TYPE_PUBLIC the path carries
     * co_usuari_public, so user 7 viewing user 42 gives user/profile/public/42?co_usuari=7.
     */
    public void obtenerData() {

        String url = "";
        Integer co_usuari = ((App)getActivity().getApplicationContext()).getSesion().getUsuario().getCo_usuari();
        if(type == TYPE_PRIVATE){

            url = "user/profile/private/" + co_usuari + "?co_usuari=" + co_usuari;

        }else if(type == TYPE_PUBLIC){
            
            url = "user/profile/public/" + co_usuari_public + "?co_usuari=" + co_usuari;

        }else if(type == TYPE_RESERVAS){

            url = "user/reservation/" + ((App)getActivity().getApplicationContext()).getSesion().getUsuario().getCo_usuari();
        }



        request = new JsonVolleyRequest(App.SERVER_URL + url , Request.Method.GET,
                Request.Priority.IMMEDIATE, getActivity(), null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getBoolean("ok")) {

                        JSONObject j_res = response.getJSONObject("res");
                        
                        Usuario usu_public = null;
                        if(j_res.has("usuario")){
                            usu_public = new Usuario(j_res.getJSONObject("usuario"));
                        }
                        
                        // Counters go onto the fetched user for a public profile or onto the
                        // session user for the private feed; reservations ignore them.
                        if(j_res.has("contadores")){
                            if(type == TYPE_PUBLIC && usu_public != null){
                                usu_public.setContadores(new Contadores(j_res.getJSONObject("contadores")));
                            }else if(type == TYPE_PRIVATE){
                                ((App)getActivity().getApplicationContext()).getSesion().getUsuario().setContadores(new Contadores(j_res.getJSONObject("contadores")));
                            }
                        }

                        if(j_res.has("posts")){
                            JSONArray j_feed = j_res.getJSONArray("posts");
                            // Posts are appended to any already held in l_public rather than
                            // replacing them.
                            if(j_feed != null && j_feed.length() > 0) {
                                if (l_public == null) l_public = new ArrayList<>();
                                for (int i = 0; i < j_feed.length(); i++) {
                                    l_public.add(new Publicacion(j_feed.getJSONObject(i)));

                                }
                            }
                        }

                        // Runs even when no posts came back; with l_public still null, updateFeed
                        // does nothing and the list stays empty.
                        updateFeed();


                    } else {
                        // A non-empty server message is preferred over the generic text.
                        if(meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()){
                            mostrarMensajeError(meta.getString("message"));

                        }else{
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }

                } catch (Exception ex) {
                    // A missing key or wrong type anywhere in the response lands here and shows
                    // the generic error.
                    Log.e(TAG, "Error", ex);
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no HTTP response, such as a timeout or no connection, the no-service text
                // is always shown; with a response, RequestUtil decides, and only a false result
                // shows it here.
                if (error.networkResponse == null || !RequestUtil.validateErrorResponse(error, getActivity())) {
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                }
            }
        }
        );
        ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);



    }

    /**
     * Rebuilds the adapter from l_public on every call. It is skipped when there is no data or
     * when the fragment is no longer attached to an activity, as when a response arrives late.
     */
    public void updateFeed() {

        if(l_public != null && getActivity() != null) {

            adapter = new MixedAdapter(getActivity(), l_public);
            adapter.setPrivate_feed(type == TYPE_PRIVATE);
            adapter.setFirstItemTop(firstPaddingTop);
            adapter.setI_change_visibility(new IChangeVisibilityPublicacion() {
                @Override
                public void onChangeVisibility(int co_public) {
                    // Flips the active flag of the first post with that id, then redraws.
                    for(Publicacion p : l_public){
                        if(p.getCo_public() == co_public){
                            p.setIl_activo(	!p.getIl_activo());
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            });
            adapter.setI_update_publish_count(new UpdatePublishCounts() {
                @Override
                public void updatePostCount(int co_public, int co_activi) {

                    // Every post with the id is updated, because the loop does not stop at the
                    // first match. CONSULTAR marks the consult button and adds one consult,
                    // COMPARTIR adds one share, and any other code changes nothing.
                    for(Publicacion p : l_public){
                        if(p.getCo_public() == co_public){

                        	switch (co_activi){
                                case Actividad.CONSULTAR:
                                    p.setIl_btncon(true);
                                    p.setCa_consul(p.getCa_consul() + 1);
                                    break;
                                case Actividad.COMPARTIR:
                                    p.setCa_shares(p.getCa_shares() + 1);

                            }

                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            });
            public_lv.setAdapter(adapter);
        }

    }

    /**
     * Any exception raised while showing the toast is ignored, so a callback without a usable
     * activity does not crash the app.
     */
    public void mostrarMensajeError(String men){
        try {
            Toast.makeText(getActivity(), men, Toast.LENGTH_LONG).show();
        }catch (Exception ex){

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops Volley from delivering the response to this fragment once it is
        // destroyed.
        if(request != null) request.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


}
