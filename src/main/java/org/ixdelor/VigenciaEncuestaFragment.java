/*
 * Dialog for picking a survey validity period as days (7 or 14), hours 0–23 and minutes 0–59.
 * newInstance stores the listener and initial values in plain fields. onCreateDialog then builds
 * an AlertDialog whose view comes from createView, which presets the pickers from those fields.
 * Aceptar reports the chosen values to the listener and Cancelar just dismisses.
 */
package org.ixdelor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

public class VigenciaEncuestaFragment extends DialogFragment {

    private static final String TAG = "VigenciaEncuestaFrag";

    private NumberPicker dia_pck;
    private NumberPicker hora_pck;
    private NumberPicker minuto_pck;

    private Listener listener;

    private Integer dias;
    private Integer horas;
    private Integer minutos;

    public VigenciaEncuestaFragment() {
        super();
    }

    public static VigenciaEncuestaFragment newInstance(Listener listener, Integer dias, Integer horas, Integer minutos) {
        VigenciaEncuestaFragment frg = new VigenciaEncuestaFragment();
        frg.setListener(listener);
        frg.setDias(dias);
        frg.setHoras(horas);
        frg.setMinutos(minutos);
        return frg;
    }

    public View createView() {

        View view = getActivity().getLayoutInflater().inflate(R.layout.frg_vigencia_encuesta, null);

        dia_pck = (NumberPicker) view.findViewById(R.id.dia_pck);
        hora_pck = (NumberPicker) view.findViewById(R.id.hora_pck);
        minuto_pck = (NumberPicker) view.findViewById(R.id.minuto_pck);

        dia_pck.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dia_pck.setMaxValue(2);
        dia_pck.setMinValue(1);
        dia_pck.setDisplayedValues(new String[]{"7" , "14"});
        // Picker positions 1 and 2 display "7" and "14". An initial 14 selects position 2; null or
        // any other value selects 7.
        dia_pck.setValue((dias != null ? (dias == 14 ? 2 : 1) : 1) );

        hora_pck.setMaxValue(23);
        hora_pck.setMinValue(0);
        // Null hours or minutes start at 0.
        hora_pck.setValue(horas != null ? horas : 0);

        minuto_pck.setMaxValue(59);
        minuto_pck.setMinValue(0);
        minuto_pck.setValue(minutos != null ? minutos : 0);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogDefault)
                .setTitle("Vigencia")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Maps the picker position back to days (1 to 7, 2 to 14). It calls
                        // listener directly, so newInstance or setListener must have set it first.
                        listener.onSelected((dia_pck.getValue() == 1 ? 7 : (dia_pck.getValue() == 2 ? 14 : 0)) , hora_pck.getValue(), minuto_pck.getValue());
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setView(createView())
                .create();
    }

    /**
     * Receives days as 7 or 14, along with hours and minutes straight from the pickers.
     */
    public interface Listener {
        public void onSelected(Integer dias, Integer horas, Integer minutos);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDias(Integer dias) {
        this.dias = dias;
    }

    public void setHoras(Integer horas) {
        this.horas = horas;
    }

    public void setMinutos(Integer minutos) {
        this.minutos = minutos;
    }
}
