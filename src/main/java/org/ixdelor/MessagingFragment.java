/*
 * Shows a single page of sent or received messages, chosen by TYPE_SEND or TYPE_RECIVED passed to
 * newInstance. Each onCreateView posts to the messaging endpoint with an empty cursor and with
 * il_enviad and il_recibi flags derived from type. It then builds an adapter over the matching
 * array and downloads photos missing from the app's bitmap manager, tracking in-flight ids in
 * l_img_downloading. There is no cache and no further paging. Response listeners return early once
 * the fragment is no longer added.
 */
package org.ixdelor;

import android.graphics.Bitmap;
import android.os.Bundle;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixdelor.adapter.MessagingAdapter;
import org.ixdelor.model.Notificacion;
import org.ixdelor.reqest.BitmapVolleyRequest;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingFragment extends Fragment {

    private static final String TAG = "MessagingFragment";

    private static final String TYPE_PARAM = "type";

    public static final int TYPE_SEND = 100;
    public static final int TYPE_RECIVED = 200;

    private int type;

    private ListView messaging_lv;

    private View view;

    /**
     * Null until the first non-empty reply; updateMessaging and checkFeedImages are only reached
     * after it is set.
     */
    private List<Notificacion> l_notifi;

    private List<String> l_img_downloading = new ArrayList<>();

    private MessagingAdapter adapter;

    /**
     * setRetainInstance(true) keeps this instance, and with it type and l_notifi, across activity
     * recreation, although the view is still rebuilt.
     */
    public static MessagingFragment newInstance(int type) {
        MessagingFragment fragment = new MessagingFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_PARAM, type);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments type is 0, which equals neither constant, so both flags are sent as
        // false.
        type = getArguments() != null ? getArguments().getInt(TYPE_PARAM) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.messaging_fragment, container, false);

        messaging_lv = (ListView) view.findViewById(R.id.messaging_lv);

        // Runs on every view creation, including when a retained instance gets a new view.
        obtenerData();

        return view;
    }

    public void obtenerData() {
        Map<String, String> m_params = new HashMap<>();
        m_params.put("co_usuari", "" + ((App)getActivity().getApplicationContext()).getSesion().getUsuario().getCo_usuari());
        // Tipo de la notificacion
        m_params.put("il_enviad", (type == TYPE_SEND)+"");
        m_params.put("il_recibi", (type == TYPE_RECIVED)+"");
        // Ultima notificacion
        m_params.put("fe_ultnot", "");

        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL+"messaging",
                Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply may arrive after the fragment is detached, when getResources and
                // getActivity no longer work.
                if (!isAdded()) return;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getBoolean("ok")) {

                        JSONObject j_res = response.getJSONObject("res");
                        JSONArray j_data = null;
                        if(j_res.has("notificaciones")) {
                            // The array key depends on type, enviad for sent and recbi for
                            // received; any other type leaves j_data null.
                            if(type == TYPE_SEND && j_res.getJSONObject("notificaciones").has("enviad")) j_data = j_res.getJSONObject("notificaciones").getJSONArray("enviad");
                            if(type == TYPE_RECIVED && j_res.getJSONObject("notificaciones").has("recbi")) j_data = j_res.getJSONObject("notificaciones").getJSONArray("recbi");
                        }
                        if(j_data != null) {

                            List<Notificacion> l_not = new ArrayList<Notificacion>();
                            for(int i=0; i<j_data.length(); i++) {
                                l_not.add(new Notificacion(j_data.getJSONObject(i)));
                            }

                            // An empty array keeps the previous list and adapter and shows
                            // nothing, while a missing array shows "No hay resultados".
                            if(l_not.size() > 0) {
                                l_notifi = l_not;

                                updateMessaging();
                                checkFeedImages();
                            }

                        } else {
                            mostrarMensajeError("No hay resultados");
                        }
                    } else {
                        if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                            mostrarMensajeError(meta.getString("message"));
                        } else {
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error", ex);
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                // Unlike the first-page case in the activity, the no-service message is shown
                // whenever there is no network response or validation returns false.
                if(error.networkResponse == null || !RequestUtil.validateErrorResponse(error, getActivity())) {
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                }
            }
        });

        ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
    }

    public void updateMessaging() {
        adapter = new MessagingAdapter(getActivity(), R.layout.messaging_item, l_notifi, type);
        messaging_lv.setAdapter(adapter);
    }

    public void mostrarMensajeError(String men) {
        Toast.makeText(getActivity(), men, Toast.LENGTH_LONG).show();
    }

    // metodo para chequear y obtener las imagenes del feed
    private void checkFeedImages() {
        List<String> l_to_down = new ArrayList<>();
        // Each photo id is taken once, and only if it is neither cached nor already downloading.
        for (Notificacion n : l_notifi) {
            if(n.getCo_fotper() != null
                    && ((App)getActivity().getApplicationContext()).getBm_manager().getBitMapByArchivId(n.getCo_fotper()) == null
                    && !l_img_downloading.contains("" + n.getCo_fotper())
                    && !l_to_down.contains("" + n.getCo_fotper())) {
                l_to_down.add("" + n.getCo_fotper());
            }
        }
        if(l_to_down.size() > 0) {
            downloadImages(l_to_down);
        }
    }

    public void downloadImages(List<String> l_to_dowm) {

        for (final String co_img : l_to_dowm) {

            // Marked before queueing and removed in both listeners, so later checks skip an id
            // that is already in flight.
            l_img_downloading.add(co_img);

            BitmapVolleyRequest request = new BitmapVolleyRequest(App.SERVER_URL + "archiv/" + co_img,
                    Request.Method.GET, Request.Priority.NORMAL, getActivity(), null, null, 0, 0, Integer.parseInt(co_img), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    try {
                        l_img_downloading.remove(co_img);
                        if (response != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error", ex);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    l_img_downloading.remove(co_img);
                    if (error.networkResponse != null && RequestUtil.validateErrorResponse(error, getActivity())) {

                    }
                }
            });

            ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
        }

    }

}
