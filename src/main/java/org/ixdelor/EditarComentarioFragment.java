/*
 * Dialog for editing the text of one comment. newInstance stores the Comentario and a listener,
 * onCreateDialog builds the form from createView with the current text, and onStart wires the
 * Aceptar button to editarComentario. That method posts the new text to the server. On a confirmed
 * response it updates the comment, notifies the listener and closes; otherwise it shows a toast
 * and stays open.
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

import org.ixdelor.model.Comentario;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.json.JSONObject;

public class EditarComentarioFragment extends DialogFragment {
    private static final String TAG = "EditarComentarioFrag";

    private Comentario comentario;
    private EditText body_txt;

    private EditarComentarioListener listener;
    private ProgressDialog progres_dialog;

    /**
     * Needed by the framework. An instance made this way has no comment, and createView would
     * throw on it.
     */
    public EditarComentarioFragment() {
    }

    public static EditarComentarioFragment newInstance(Comentario comentario, EditarComentarioListener listener) {

        EditarComentarioFragment frg = new EditarComentarioFragment();
        frg.setComentario(comentario);
        frg.setListener(listener);
        // Se conserva al girar la pantalla: el constructor vacío no tendría los datos ni el listener
        frg.setRetainInstance(true);

        return frg;
    }
    /**
     * Called from onCreateDialog. It also stores body_txt, which onStart and editarComentario
     * read, so the dialog must be built before either runs.
     */
    public View createView(){

        View view = getActivity().getLayoutInflater().inflate(R.layout.frg_editar_comentario,null);
        body_txt = (EditText) view.findViewById(R.id.body_txt);
        body_txt.setText(comentario.getDs_coment());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogDefault)
                .setTitle("Editar Comentario")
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
                // Only an empty string is refused, so text made only of spaces is still sent.
                if(!body_txt.getText().toString().isEmpty())
                    editarComentario();
                else
                    Toast.makeText(getActivity(), "Falta ingresar el comentario", Toast.LENGTH_LONG).show();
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
     * Sends id_coment and the new text as POST parameters with IMMEDIATE priority through the
     * shared App queue, using its default 15 s timeout and no retries. The progress dialog is
     * indeterminate and not cancelable, so it stays until one of the two callbacks dismisses it.
     */
    public void editarComentario(){
        Map<String, String> m_params = new HashMap<String,String>();
        m_params.put("id_coment", "" + comentario.getId_coment());
        m_params.put("ds_coment", "" + body_txt.getText().toString());
        progres_dialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.mensaje_cargando), true, false);
        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL+"post/comentario/editar", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    progres_dialog.dismiss();
                    JSONObject meta = response.getJSONObject("meta");
                    if(meta.getBoolean("ok")){//La respuesta fue realizada correctamiente por el servicio
                        // The comment object is changed only when a listener exists. Without one
                        // the server is updated but the local copy keeps its old text.
                        if(listener!=null){
                            comentario.setDs_coment(body_txt.getText().toString());
                            listener.onEdicionComentario(comentario);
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
                // Without an HTTP response, for example on a timeout, or when
                // validateErrorResponse returns false, the generic no-service message is shown.
                // When it returns true, this listener shows nothing more.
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

    public Comentario getComentario() {
        return comentario;
    }

    public void setComentario(Comentario comentario) {
        this.comentario = comentario;
    }

    public EditarComentarioListener getListener() {
        return listener;
    }

    public void setListener(EditarComentarioListener listener) {
        this.listener = listener;
    }

    /**
     * Called once per confirmed edit, with the same Comentario instance now holding the new text.
     */
    public interface EditarComentarioListener {

        public void onEdicionComentario(Comentario comentario);
    }
}
