/*
 * Drives a poll list in one of three modes fixed at construction: editing option texts
 * (EncuestaItem rows), choosing an answer, and showing results (PublicacionRespuesta rows). In
 * write mode each row's field writes edits back into its item through a watcher bound to its
 * position, and getPreguntasService and validatePreguntasService read those items to build a JSON
 * array or to check for blanks. Deleting and answer taps go to EncuestaAdapterListener. In result
 * mode the constructor marks the highest-scoring answers as winners. Bar widths scale
 * widthBackground, which is measured from a laid-out row after binding or set by the caller, then
 * reused for later rows.
 */
package org.ixdelor.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ixdelor.R;
import org.ixdelor.model.EncuestaItem;
import org.ixdelor.model.PublicacionRespuesta;
import org.ixdelor.util.Configuracion;
import org.ixdelor.util.Util;
import org.ixdelor.view.CustomEditText;
import org.json.JSONArray;

public class EncuestaAdapter extends BaseAdapter {
    /**
     * Mode chooses both the row layout and the binding branch; any other value inflates the result
     * layout but binds nothing.
     */
    public static final int MODO_ESCRITURA = 1;
    public static final int MODO_LECTURA = 2;
    public static final int MODO_RESULTADO = 3;

    private static final String TAG = "EncuestaAdapter";

    private Context context;
    /**
     * Raw list whose element type depends on the mode: EncuestaItem in write mode,
     * PublicacionRespuesta in the other two; the casts throw on any other element type.
     */
    private List data;
    private int modo;
    private EncuestaAdapterListener listener;
    /**
     * One decimal place, so a percentage of 33.333 shows as "33.3".
     */
    private DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Row width in pixels for the result bars; 0 means not yet measured, and getView then defers
     * sizing to a posted Respuestarunnable.
     */
    private int widthBackground=0;


    public EncuestaAdapter(Context context, List data, int modo, EncuestaAdapterListener listener) {
        this.context = context;
        this.data = data;
        this.modo = modo;
        this.listener= listener;

        // Elegir ganadores
        if(modo==MODO_RESULTADO){
            List<PublicacionRespuesta> l_ganadores = new ArrayList<>();
            int puntaje_ganador=0;
            // Ties share the win: scores 3, 5, 0, 5 give [3], then a reset to the first 5, skip
            // the 0, add the second 5. Only positive scores can win, so if every score is 0 no
            // answer is marked.
            for (Object object : data) {
                PublicacionRespuesta res = (PublicacionRespuesta) object;
                if(res.getVa_puntaj()==0){ // Las respuestas sin puntaje no pueden ganar
                    continue;
                }

                if(res.getVa_puntaj() > puntaje_ganador){ // Se reemplaza a los ganadores anteriores
                    puntaje_ganador= res.getVa_puntaj();
                    l_ganadores = new ArrayList<>();
                    l_ganadores.add(res);

                }else if(res.getVa_puntaj()==puntaje_ganador){
                    l_ganadores.add(res);
                }
            }

            for (PublicacionRespuesta res : l_ganadores) {
                res.setGanador(true);
            }

        }
    }

    @Override public int getCount() {
        return data.size();
    }
    @Override public Object getItem(int position) {
        return data.get(position);
    }
    /**
     * Every row reports id 0, so row ids are not meaningful for this adapter.
     */
    @Override public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(modo==MODO_ESCRITURA?
                            R.layout.encuesta_escritura_item:
                        modo==MODO_LECTURA ?
                            R.layout.encuesta_lectura_item
                        :
                            R.layout.encuesta_resultado_item
                    , parent, false);
        }
        if(modo==MODO_ESCRITURA) { // Escritura
            final EncuestaItem pregunta = (EncuestaItem) data.get(position);
            CustomEditText pregunta_txt = ((CustomEditText) view.findViewById(R.id.pregunta_txt));

            // A recycled field may still hold the watcher of another position, which would write
            // this text into the wrong item, so it is cleared before setText. The new watcher is
            // added after setText, so filling the field does not fire it.
            pregunta_txt.clearTextChangedListeners();
            // Hints number from 1, so position 0 shows "Opción 1".
            pregunta_txt.setHint("Opción " + (position + 1));
            pregunta_txt.setText(pregunta.getPregunta());
            pregunta_txt.setText(pregunta.getPregunta());

            pregunta_txt.addTextChangedListener(new TextWatcherListener(position));
            // Input is capped at Configuracion.MAX_CHARACTER_ENCUESTA characters, and the newline
            // and carriage-return characters are passed to Util.newTextFilter.
            pregunta_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Configuracion.MAX_CHARACTER_ENCUESTA), Util.newTextFilter(new char[]{'\n', '\r'})});
            // Rows 0 and 1 never get a delete button; from the third row (position 2) on, it is
            // visible.
            if (position >= 2) {
                view.findViewById(R.id.delete_image_btn).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.delete_image_btn).setVisibility(View.GONE);
            }
            // The click listener is rebound each time with the current position, so a recycled row
            // reports its new index to onDelete.
            view.findViewById(R.id.delete_image_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDelete(position);
                }
            });


        }else if(modo==MODO_LECTURA) { // LECTURA
            final PublicacionRespuesta respuesta= (PublicacionRespuesta) data.get(position);
            TextView pregunta_txt = ((TextView) view.findViewById(R.id.pregunta_txt));
            pregunta_txt.setText(respuesta.getDs_txtrpt());
            pregunta_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes both the answer's number and its row position to the listener.
                    listener.onSelectRespuesta(respuesta.getCo_numrpt(), position);
                }
            });

        }else if(modo==MODO_RESULTADO) { // RESULTADO


            final PublicacionRespuesta respuesta= (PublicacionRespuesta) data.get(position);
            Log.d(TAG, "Pintando - respuesta.isIl_respond(): " +  respuesta.isIl_respond() );

            TextView pregunta_txt = ((TextView) view.findViewById(R.id.pregunta_txt));
            TextView puntaje_txt = ((TextView) view.findViewById(R.id.puntaje_txt));

            pregunta_txt.setText(respuesta.getDs_txtrpt());


            // The percentage label and the bar width both come from va_porcen, so 66.666 shows
            // "66.7%".
            puntaje_txt.setText(df.format(respuesta.getVa_porcen()) + "%");

            // Answers the user chose are shown in orange, the others in the soft default color.
            pregunta_txt.setTextColor(context.getResources().getColor(
                    respuesta.isIl_respond() ? R.color.ixdelor_orange : R.color.default_text_soft));

            puntaje_txt.setTextColor(context.getResources().getColor(
                    respuesta.isIl_respond() ? R.color.ixdelor_orange : R.color.default_text_soft));


            // With a known width the bar is sized immediately: width 600 and 25% gives round(600 *
            // 0.25) = 150 px.
            if(widthBackground>0){
                int porcentaje = (int) Math.round(widthBackground * (respuesta.getVa_porcen().doubleValue()/100.0));
                ViewGroup.LayoutParams params = view.findViewById(R.id.resultado_viw).getLayoutParams();
                params.width = porcentaje;
                view.findViewById(R.id.resultado_viw).setLayoutParams(params);
                view.findViewById(R.id.resultado_viw).setVisibility(View.VISIBLE);
            }else {
                // Before the first measurement the row has no width yet, so sizing is posted to
                // run after layout.
                view.findViewById(R.id.resultado_viw).post(new Respuestarunnable(view, respuesta));
            }

            // The background is set on every bind so a recycled row never keeps another answer's
            // winner look.
            view.findViewById(R.id.resultado_viw).setBackgroundResource(respuesta.isGanador()?
                            R.drawable.background_encuesta_item_resultado_ganador :
                            R.drawable.background_encuesta_item_resultado_perdedor);

        }

        return view;
    }


    /**
     * Bound to one position and writing the whole text into that item after every change, so the
     * EncuestaItem always matches what is typed.
     */
    private class TextWatcherListener implements TextWatcher{
        int position;

        public TextWatcherListener(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "Cambiando texto de la posicion " + position + " - " + s.toString());
            EncuestaItem pregunta = (EncuestaItem) data.get(position);
            pregunta.setPregunta(s.toString());
        }
    }


    /**
     * Runs after the row has been laid out. It reads the width of pregunta_lyt, stores it in
     * widthBackground so rows bound later are sized at once, and sizes and shows this row's bar.
     */
    private class Respuestarunnable implements Runnable {
        View v;
        PublicacionRespuesta respuesta;

        public Respuestarunnable(View v, PublicacionRespuesta respuesta) {
            this.v = v;
            this.respuesta= respuesta;
        }

        @Override public void run() {
            View resultado_viw = v.findViewById(R.id.resultado_viw);
            int total = v.findViewById(R.id.pregunta_lyt).getWidth();

            widthBackground= total;

            int porcentaje = (int) Math.round(total * (respuesta.getVa_porcen().doubleValue()/100.0));
            ViewGroup.LayoutParams params = resultado_viw.getLayoutParams();
            params.width = porcentaje;
            resultado_viw.setLayoutParams(params);
            resultado_viw.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Returns the backing list itself, typed for write mode; in the other modes its elements are
     * PublicacionRespuesta.
     */
    public List<EncuestaItem> getData() {
        return data;
    }

    /**
     * Returns null outside write mode; in write mode options "Sí" and "No" give the JSON text
     * ["Sí","No"], in list order.
     */
    public String getPreguntasService(){
        String s = null;
        if(modo==MODO_ESCRITURA){
            JSONArray array = new JSONArray();
            for (Object preguntaItem : data) {
                array.put(((EncuestaItem)preguntaItem).getPregunta());
            }
            s=array.toString();
        }
        return s;
    }

    /**
     * Fails on the first null or empty option; an empty list passes, and text of only spaces
     * counts as filled.
     */
    public boolean validatePreguntasService(){
        for (Object preguntaItem : data) {
            if(((EncuestaItem)preguntaItem).getPregunta()==null
                    || ((EncuestaItem)preguntaItem).getPregunta().isEmpty()){
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks the adapter fires from row clicks: onDelete in write mode, onSelectRespuesta in
     * read mode.
     */
    public interface EncuestaAdapterListener{
        void onDelete(int position);
        void onSelectRespuesta(int co_numrpt, int position);
    }

    public int getWidthBackground() {
        return widthBackground;
    }

    /**
     * Lets the caller supply a known width so bars are sized on bind; setting 0 brings back the
     * deferred measuring.
     */
    public void setWidthBackground(int widthBackground) {
        this.widthBackground = widthBackground;
    }

}
