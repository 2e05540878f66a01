/*
 * Dialog for editing a post's content and, when its tag allows it, its title. newInstance stores
 * the Publicacion and a listener, createView fills the form and hides the title row for tags whose
 * il_titulo is false, and onStart routes Aceptar to editarPublicacion. That method posts the
 * changes. When the server confirms, it copies them into the post, notifies the listener and
 * closes; otherwise it shows a toast and keeps the dialog open.
 */
package org.ixdelor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.ixdelor.model.Publicacion;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.json.JSONObject;

public class EditarPublicacionFragment extends DialogFragment {
    private static final String TAG = "EditarPublicacionFrag";

    private Publicacion publicacion;
    private EditText titulo_txt;
    private EditText body_txt;
    private View titulo_lyt;

    private EditarPublicacionListener listener;
    private ProgressDialog progres_dialog;

    /**
     * Needed by the framework. An instance made this way has no post, and createView would throw
     * on it.
     */
    public EditarPublicacionFragment() {
    }

    public static EditarPublicacionFragment newInstance(Publicacion publicacion, EditarPublicacionListener listener) {

        EditarPublicacionFragment frg = new EditarPublicacionFragment();
        frg.setPublicacion(publicacion);
        frg.setListener(listener);
        // Se conserva al girar la pantalla: el constructor vacío no tendría los datos ni el listener
        frg.setRetainInstance(true);

        return frg;
    }
    /**
     * The title row is shown only when the post's tag has il_titulo. editarPublicacion and its
     * response handler repeat that check, so the title is shown, sent and copied back under the
     * same condition.
     */
    public View createView(){

        View view = getActivity().getLayoutInflater().inflate(R.layout.frg_editar_publicacion,null);
        titulo_txt = (EditText) view.findViewById(R.id.titulo_txt);
        body_txt = (EditText) view.findViewById(R.id.body_txt);
        titulo_lyt = view.findViewById(R.id.titulo_lyt);
        if(publicacion.getEtiqueta().getIl_titulo()) {
            titulo_lyt.setVisibility(View.VISIBLE);
            titulo_txt.setText(publicacion.getDs_titulo());
        }
        else
            titulo_lyt.setVisibility(View.GONE);
        body_txt.setText(publicacion.getDs_conten());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogDefault)
                .setTitle("Editar publicación")
                .setPositiveButton("Aceptar", null)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setView(createView())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Aceptar no cierra el diálogo: se cierra cuando el servidor confirma la edición y, ante un
        // error, queda abierto con el texto ingresado
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only the body is required, so an empty title is accepted and sent as an empty
                // string.
                if(!body_txt.getText().toString().isEmpty())
                    editarPublicacion();
                else
                    Toast.makeText(getActivity(), "Falta ingresar el contenido", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Al girar, el diálogo que se descarta no debe avisar su cierre: quitaría este fragmento,
        // que se conserva
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Posts co_public, ds_conten and, for titled tags only, ds_titulo, so an untitled post never
     * sends a title. Uses IMMEDIATE priority and the App queue's default 15 s, no-retry policy.
     * The non-cancelable progress dialog blocks the screen until a callback dismisses it.
     */
    public void editarPublicacion(){
        Map<String, String> m_params = new HashMap<String,String>();
        m_params.put("co_public", "" + publicacion.getCo_public());
        if(publicacion.getEtiqueta().getIl_titulo())
            m_params.put("ds_titulo", "" + titulo_txt.getText().toString());
        m_params.put("ds_conten", "" + body_txt.getText().toString());
        progres_dialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.mensaje_cargando), true, false);
        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL+"post/editar", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    progres_dialog.dismiss();
                    JSONObject meta = response.getJSONObject("meta");
                    if(meta.getBoolean("ok")){//La respuesta fue realizada correctamiente por el servicio
                        // Local fields change only when a listener is set. The title is copied
                        // back under the same il_titulo check used when sending.
                        if(listener!=null){
                            if(publicacion.getEtiqueta().getIl_titulo())
                                publicacion.setDs_titulo(titulo_txt.getText().toString());
                            publicacion.setDs_conten(body_txt.getText().toString());
                            listener.onEdicionPublicacion(publicacion);
                        }
                        dismiss();
                    } else {
                        // A non-empty server message is shown as is; a missing or empty one falls
                        // back to the default error string.
                        if(meta.has("message") && meta.getString("message")!=null && !meta.getString("message").isEmpty()){
                            mostrarMensajeError(meta.getString("message"));
                        }else {
                            mostrarMensajeError(getActivity().getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                }catch (Exception ex){
                    Log.e(TAG,"Error",ex);
                    mostrarMensajeError(getActivity().getResources().getString(R.string.mensaje_error_default));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progres_dialog.dismiss();
                // Without an HTTP response, or when validateErrorResponse returns false, the
                // generic no-service message is shown. When it returns true, this listener shows
                // nothing more.
                if(error.networkResponse==null || !RequestUtil.validateErrorResponse(error, getActivity())){
                    mostrarMensajeError(getActivity().getResources().getString(R.string.mensaje_error_no_servicio));
                }
            }
        });
        ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
    }

    public void mostrarMensajeError(String men){
        Toast.makeText(getActivity(), men, Toast.LENGTH_LONG).show();
    }

    public Publicacion getPublicacion() {
        return publicacion;
    }

    public void setPublicacion(Publicacion publicacion) {
        this.publicacion = publicacion;
    }

    public EditarPublicacionListener getListener() {
        return listener;
    }

    public void setListener(EditarPublicacionListener listener) {
        this.listener = listener;
    }

    /**
     * Called once per confirmed edit, with the same Publicacion instance now holding the new
     * content and title.
     */
    public interface EditarPublicacionListener {

        public void onEdicionPublicacion(Publicacion publicacion);
    }
}
