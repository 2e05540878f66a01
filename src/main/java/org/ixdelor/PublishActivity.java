/*
 * Lets a signed-in user compose a post and hand it to a background sender service, after which the
 * screen closes. onCreate reads an image path or shared stream and text from the launching intent,
 * fills the tag spinner with a placeholder plus the catalog's active tags, and wires the
 * listeners. paintData is the central repaint: tag selection, the privacy and identity toggles and
 * onStart all call it, and it derives visibility, hints, the identity header and icons from the
 * selected tag plus the shared fields privacidad_selected and anonimo. Selecting the poll tag
 * builds the poll editor once, and its options and validity travel with the post. If the app is
 * not initiated, onCreate restarts at the launcher and onStart skips repainting.
 */
package org.ixdelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

import org.ixdelor.adapter.CustomSpinnerAdapter;
import org.ixdelor.adapter.EncuestaAdapter;
import org.ixdelor.model.EncuestaItem;
import org.ixdelor.model.Etiqueta;
import org.ixdelor.model.Privacidad;
import org.ixdelor.service.GrabarPublicacionSyncService;
import org.ixdelor.service.SenderService;
import org.ixdelor.util.FileUtils;
import org.ixdelor.util.ImageUtil;
import org.ixdelor.util.Util;

public class PublishActivity extends ActionBarActivity {

    private static final String TAG = "PublishActivity";
    /**
     * One limit drives three things: the body's length filter, the remaining-characters counter
     * and the rejection of over-long shared text. The counter shows this value minus the body
     * length, so 100 typed characters leave 40.
     */
    private static final int MAX_POST_CHARS = 140;

    private ImageView profile_img;
    private TextView name_txt;
    private TextView especiality_txt;
    private ImageView private_public_img;
    private ImageView anonyous_user_img;
    private Spinner etique_spi;
    private EditText tittle_txt;
    private EditText body_txt;
    private TextView contador_txt;
    private View below_spinner_viw;
    /**
     * Current privacy entry from the app catalog. It starts at index 1 of the privacy list,
     * changePrivacidad cycles it, and paintData uses its code to choose the icon.
     */
    private Privacidad privacidad_selected;
    /**
     * These three tooltip fields are shared by both toggle methods, so at most one tooltip is
     * shown and at most one delayed removal is pending at a time.
     */
    private Runnable tooltip_runnable;
    private ToolTipView tooltip;
    private Handler tooltip_handler;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    /**
     * Whether the post is sent anonymously. onCreate resets it to false, changeIdentidad flips it,
     * and paintData forces it when the selected tag allows only one identity mode.
     */
    private boolean anonimo;
    private ImageView body_image_img;
    private ImageView delete_image_btn;
    /**
     * Extra key under which a caller passes the file path of an image to attach.
     */
    public static final String PARAM_PATH_IMAGEN = "path_imagen";
    /**
     * Path of the attached image, where null means no image. It comes from the intent, the delete
     * button clears it, and it is sent to the service only while id_arcadj is null.
     */
    private String path_imagen;
    /**
     * Decoded image scaled to the image view's width. updatePublishImage loads it lazily once, and
     * the delete button recycles it.
     */
    private Bitmap body_image_bitmap;
    private ProgressDialog progres_dialog;
    /**
     * Text shared through ACTION_SEND. paintData copies it into the body on its first run and then
     * nulls it, so later repaints do not overwrite what the user typed.
     */
    private String url_param;
    private View encuesta_lyt;
    private LinearLayout encuesta_lst;
    private EncuestaAdapter encuestaAdapter;
    private TextView mas_encuesta_btn;
    private TextView validez_encuesta_btn;
    /**
     * Poll validity defaults to 7 days, 0 hours and 0 minutes. The validity dialog replaces all
     * three values, and they are sent only with a poll.
     */
    private int dias_vigencia_encuesta = 7;
    private int horas_vigencia_encuesta = 0;
    private int minutos_vigencia_encuesta = 0;
    /**
     * While non-null, the image path is not passed to the service. The delete button resets it to
     * null together with the path.
     */
    private Integer id_arcadj;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_post);

        // Everything below reads the session and catalogs held by the app object, so it runs only
        // once the app reports it is initiated.
        if (((App) getApplicationContext()).isIniciated()) {

            anonimo = false;

            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey(PARAM_PATH_IMAGEN)) {
                    path_imagen = getIntent().getExtras().getString(PARAM_PATH_IMAGEN);
                }
                // For a share intent, the stream URI is resolved to a file path, which replaces
                // any path passed through PARAM_PATH_IMAGEN, and shared text becomes the initial
                // body.
                if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                    if (getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
                        Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {
                            Log.d(TAG, "URI d eimagen compartida: "+imageUri.getPath());
                            path_imagen = FileUtils.getPath(this, imageUri);
                        }
                    }
                    if (getIntent().getExtras().containsKey(Intent.EXTRA_TEXT)) {
                        url_param = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                        // Shared text over 140 characters is dropped entirely rather than cut, and
                        // the user is told why.
                        if (url_param.length() > MAX_POST_CHARS) {
                            url_param = null;
                            Toast.makeText(this, "La url sobrepasa el tamaño máximo de una publicación", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            profile_img = (ImageView) findViewById(R.id.profile_img);
            name_txt = (TextView) findViewById(R.id.name_txt);
            especiality_txt = (TextView) findViewById(R.id.especiality_txt);
            private_public_img = (ImageView) findViewById(R.id.private_public_img);
            anonyous_user_img = (ImageView) findViewById(R.id.anonyous_user_img);
            etique_spi = (Spinner) findViewById(R.id.etique_spi);
            tittle_txt = (EditText) findViewById(R.id.tittle_txt);
            body_txt = (EditText) findViewById(R.id.body_txt);
            body_image_img = (ImageView) findViewById(R.id.body_image_img);
            contador_txt = (TextView) findViewById(R.id.contador_txt);
            below_spinner_viw = findViewById(R.id.below_spinner_viw);
            toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.main_tooltip_lyt);
            delete_image_btn = (ImageView) findViewById(R.id.delete_image_btn);
            encuesta_lyt = findViewById(R.id.encuesta_lyt);
            encuesta_lst = (LinearLayout) findViewById(R.id.encuesta_lst);
            mas_encuesta_btn = (TextView) findViewById(R.id.mas_encuesta_btn);
            validez_encuesta_btn = (TextView) findViewById(R.id.validez_encuesta_btn);

            // The default privacy is the second catalog entry, so the privacy list must hold at
            // least two entries.
            privacidad_selected = ((App) getApplicationContext()).getCatalogos().getL_privac().get(1);
            // The active tags are copied into a new list, so inserting the placeholder below does
            // not alter the catalog's own list.
            List<Etiqueta> l_eti = new ArrayList<Etiqueta>(((App) getApplicationContext()).getCatalogos().getL_etique_activas());

            // The placeholder has code 0 at position 0. validate rejects codes of 0 or less, and
            // paintData hides the body for code 0. Its flags (identified only) make paintData
            // force anonimo to false and hide the identity toggle.
            Etiqueta empty_eti = new Etiqueta();
            empty_eti.setCo_etique(0);
            empty_eti.setNo_etique("Seleccionar");
            empty_eti.setIl_titulo(false);
            empty_eti.setIl_anonim(false);
            empty_eti.setIl_identi(true);
            l_eti.add(0 , empty_eti);


            if (l_eti != null) {
                // Para dar formato al spinner
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(
                        this,
                        R.layout.row_spinner,
                        l_eti.toArray());
                // Se añade el adaptador
                etique_spi.setAdapter(adapter);
                etique_spi.setSelection(0);
                etique_spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // If an image is attached, choosing the poll tag only shows a message and
                        // skips paintData, so the poll editor is not built. validate then refuses
                        // to publish unless a poll adapter already exists.
                        if ( ((Etiqueta) etique_spi.getSelectedItem()).getCo_etique() == Etiqueta.ETIQUETA_ENCUESTA && path_imagen != null) {
                            Toast.makeText(PublishActivity.this, "No puedes crear una encuesta con imagen", Toast.LENGTH_LONG).show();
                        } else {
                            paintData();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Esperamos a que se pinte el spinner
                Handler h = new Handler();
                // Runs after 200 ms, so the spinner's width is read after layout rather than
                // during onCreate. The underline view is then sized to that width and revealed.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams par = ((RelativeLayout.LayoutParams) below_spinner_viw.getLayoutParams());
                        par.width = etique_spi.getWidth();
                        below_spinner_viw.setVisibility(View.VISIBLE);
                        below_spinner_viw.setLayoutParams(par);
                    }
                }, 200);
            }


            private_public_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePrivacidad();
                }
            });

            anonyous_user_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeIdentidad();
                }
            });

            findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            findViewById(R.id.publish_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a post that passes validate is sent. The request carries the session
                    // token and user code, the selected tag, both texts, the privacy code and the
                    // anonymity flag.
                    if (validate()) {
                        GrabarPublicacionSyncService service = new GrabarPublicacionSyncService();
                        service.setToken(((App)getApplicationContext()).getSesion().getToken());
                        service.setCoUsuari(((App) PublishActivity.this.getApplicationContext()).getSesion().getUsuario().getCo_usuari());
                        service.setCoEtique(((Etiqueta) etique_spi.getSelectedItem()).getCo_etique());
                        service.setDsTitulo(tittle_txt.getText().toString());
                        service.setDsConten(body_txt.getText().toString());
                        service.setCoPrivac(privacidad_selected.getCo_privac());
                        service.setIlAnonim(anonimo);
                        if (path_imagen != null && id_arcadj == null) {
                            service.setUrArchiv(path_imagen);
                        }
                        // Poll questions and validity are added only for the poll tag. validate
                        // has already required encuestaAdapter to be non-null in that case.
                        if ( ((Etiqueta) etique_spi.getSelectedItem()).getCo_etique() == Etiqueta.ETIQUETA_ENCUESTA) {
                            service.setDxTxtrpt(encuestaAdapter.getPreguntasService());
                            service.setNu_diavig(dias_vigencia_encuesta);
                            service.setNu_horvig(horas_vigencia_encuesta);
                            service.setNu_minvig(minutos_vigencia_encuesta);
                        }
                        // The request is handed to the sender service and the screen closes at
                        // once, without waiting for the upload's outcome.
                        SenderService.startService(PublishActivity.this, service);

                        PublishActivity.this.onBackPressed();
                    }
                }

            });


            body_txt.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable et) {
                    // Caracteres restantes
                    contador_txt.setText("" + (MAX_POST_CHARS - et.length()));
                }
            });

            delete_image_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears both the path and id_arcadj, recycles the bitmap before dropping the
                    // reference, and then lets updatePublishImage hide and empty the image views.
                    path_imagen = null;
                    id_arcadj = null;
                    if (body_image_bitmap != null) {
                        body_image_bitmap.recycle();
                    }
                    body_image_bitmap = null;
                    updatePublishImage();
                }
            });

            // The title is capped at 25 characters. The body cap matches the counter, so the
            // counter never goes below 0 from typing.
            tittle_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
            body_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_POST_CHARS)});


        } else {
            // Se llama al lanzador para que reinicie los valores
            Intent i = new Intent(this, LauncherActivity.class);
            // These flags start the launcher in a fresh task. FLAG_ACTIVITY_CLEAR_TASK exists only
            // from Honeycomb onward, hence the version check.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
        }

    }

    /**
     * Checks, in order, a non-blank body, a real tag (code above 0) and, for the poll tag, the
     * adapter's question check. The first failure shows its message and returns false; for
     * example, a body of only spaces fails at the first check, whatever tag is chosen.
     */
    private boolean validate() {
        if (!body_txt.getText().toString().trim().isEmpty()) {
            if ( ((Etiqueta) etique_spi.getSelectedItem()).getCo_etique() > 0 ) {
                if ( ((Etiqueta) etique_spi.getSelectedItem()).getCo_etique() == Etiqueta.ETIQUETA_ENCUESTA ) {
                    if (encuestaAdapter != null && encuestaAdapter.validatePreguntasService()) {
                        return true;
                    } else {
                        Toast.makeText(this, "Debes ingresar las preguntas", Toast.LENGTH_LONG).show();
                    }
                } else {
                    return true;
                }
            } else {
                Toast.makeText(this, "Debes seleccionar una etiqueta", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Ingresa tu publicación", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    /**
     * Repaints the whole form from the selected tag and the shared fields, so it is safe to call
     * repeatedly. It changes state in only three ways: it consumes url_param once, builds the poll
     * editor once, and may force anonimo.
     */
    private void paintData() {

        final Etiqueta eti_sel = (Etiqueta) etique_spi.getSelectedItem();


        if (eti_sel.getIl_titulo()) {
            tittle_txt.setVisibility(View.VISIBLE);
        } else {
            tittle_txt.setText("");
            tittle_txt.setVisibility(View.GONE);
        }

        // The body is hidden only for the placeholder (code 0), so the user must pick a tag before
        // writing.
        if (eti_sel.getCo_etique() == 0) {
            body_txt.setVisibility(View.GONE);
        } else {
            body_txt.setVisibility(View.VISIBLE);
        }

        if (url_param != null) {
            body_txt.setText(url_param);
            url_param = null;
        }

        // The tag flags decide identity. With both flags set, the toggle is shown and anonimo
        // keeps its current value. With only one set, anonimo is forced and the toggle hidden.
        // With neither set, no branch runs and both anonimo and the toggle's visibility stay as
        // they were.
        if (eti_sel.getIl_anonim() && eti_sel.getIl_identi()) {
            anonyous_user_img.setVisibility(View.VISIBLE);
        } else if (eti_sel.getIl_anonim()) {
            anonimo = true;
            anonyous_user_img.setVisibility(View.GONE);
        } else if (eti_sel.getIl_identi()) {
            anonimo = false;
            anonyous_user_img.setVisibility(View.GONE);
        }

        if (eti_sel.getDs_tithol() != null) {
            tittle_txt.setHint(eti_sel.getDs_tithol());
        } else {
            tittle_txt.setHint("");
        }

        if (eti_sel.getDs_txthol() != null) {
            body_txt.setHint(eti_sel.getDs_txthol());
        } else {
            body_txt.setHint("");
        }

        // An anonymous header shows the fixed label, the user's institution name and a placeholder
        // picture. Otherwise it shows the person's name, their specialty or blank, and their
        // profile photo loaded by id.
        if (anonimo) {
            name_txt.setText("Anónimo");
            especiality_txt.setText(((App) getApplicationContext()).getSesion().getUsuario().getCenest().getNo_cenest());
            profile_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.ic_placeholder_anonymous));
        } else {
            name_txt.setText(((App) getApplicationContext()).getSesion().getUsuario().getNo_person());
            if (((App)getApplicationContext()).getSesion().getUsuario().getEspecialidad() != null) {
                especiality_txt.setText(((App) getApplicationContext()).getSesion().getUsuario().getEspecialidad().getNo_especi());
            } else {
                especiality_txt.setText("");
            }
            ((App) PublishActivity.this.getApplicationContext()).getBm_manager().setArchivBitmap(profile_img, ((App)PublishActivity.this.getApplicationContext()).getSesion().getUsuario().getCo_fotper(), R.drawable.placeholder);
        }

        // Code 1 shows the private icon and code 2 the public one. Any other code leaves the
        // previous icon in place.
        switch (privacidad_selected.getCo_privac()) {
            case 1:
                private_public_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.ic_private));
                break;
            case 2:
                private_public_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.ic_public));
                break;
        }

        if (anonimo) {
            anonyous_user_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.ic_anonymous));
        } else {
            anonyous_user_img.setImageBitmap(((App)getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.ic_user));
        }

        // Recomputed here because the body may have just been filled from url_param without going
        // through typing.
        contador_txt.setText("" + (MAX_POST_CHARS - body_txt.getText().length()));

        // Only for a real tag: focus moves to the title when the tag uses one, otherwise to the
        // body. After 200 ms the keyboard opens on that field and focus is requested again.
        if (eti_sel.getCo_etique() > 0) {
            // Damos foco
            if (eti_sel.getIl_titulo()) {
                tittle_txt.requestFocus();
            } else {
                body_txt.requestFocus();
            }
            // Esperamos un poco para que se pinte correctamente
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Abrimos el teclado si se habilitó una etiqueta
                    Util.openKeyboard(PublishActivity.this, (eti_sel.getIl_titulo()) ? tittle_txt : body_txt);

                    if (eti_sel.getIl_titulo()) {
                        tittle_txt.requestFocus();
                    } else {
                        body_txt.requestFocus();
                    }
                }
            }, 200);

        }

        // Applies the current image state: it shows and loads the attachment, or hides both image
        // views.
        updatePublishImage();

        // The poll is built once, with two empty questions, the first time tag code 7 is shown.
        // Later repaints (the toggles, onStart) keep the options already entered.
        if (eti_sel.getCo_etique() == Etiqueta.ETIQUETA_ENCUESTA) {
            encuesta_lyt.setVisibility(View.VISIBLE);
            if (encuestaAdapter == null) {
                setupEncuesta();
            }
        } else {
            encuesta_lyt.setVisibility(View.GONE);
        }

    }

    /**
     * Starts the poll with two empty options in write mode. Deleting an option removes it from the
     * adapter's data and rebuilds the rows, the add button appends one, and the validity button
     * opens a dialog seeded with the current values. Its listeners are wired once, because
     * paintData calls it only while encuestaAdapter is null.
     */
    public void setupEncuesta() {
        List<EncuestaItem> preguntas = new ArrayList<EncuestaItem>();
        preguntas.add(new EncuestaItem());
        preguntas.add(new EncuestaItem());
        encuestaAdapter = new EncuestaAdapter(PublishActivity.this, preguntas, EncuestaAdapter.MODO_ESCRITURA, new EncuestaAdapter.EncuestaAdapterListener() {
            @Override
            public void onSelectRespuesta(int id, int position) {}
            @Override
            public void onDelete(int position) {
                Log.d(TAG, "Encuesta adapter data: " + encuestaAdapter.getData());
                encuestaAdapter.getData().remove(position);
                updateEncuesta();
            }
        });

        mas_encuesta_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps the poll at four options: with three, a click adds a fourth; with four,
                // clicks do nothing.
                if (encuestaAdapter.getCount() < 4) {
                    encuestaAdapter.getData().add(new EncuestaItem());
                    updateEncuesta();
                }
            }
        });

        validez_encuesta_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's choice overwrites all three validity fields, and updateEncuesta
                // refreshes the label.
                VigenciaEncuestaFragment frg = VigenciaEncuestaFragment.newInstance(new VigenciaEncuestaFragment.Listener() {
                    @Override
                    public void onSelected(Integer dias, Integer horas, Integer minutos) {
                        dias_vigencia_encuesta = dias;
                        horas_vigencia_encuesta = horas;
                        minutos_vigencia_encuesta = minutos;
                        updateEncuesta();
                    }
                }, dias_vigencia_encuesta, horas_vigencia_encuesta, minutos_vigencia_encuesta);
                frg.show(getSupportFragmentManager(), "");
            }
        });

        updateEncuesta();

    }

    /**
     * Rebuilds every option row from scratch with getView(i, null, null), so no views are reused.
     * In the label the days always appear, while hours and minutes appear only when above zero: 7
     * days, 0 hours and 30 minutes reads "Finaliza en 7 días 30 minutos".
     */
    private void updateEncuesta() {
        encuesta_lst.removeAllViews();
        for (int i = 0 ; i<encuestaAdapter.getCount() ; i++) {
            encuesta_lst.addView(encuestaAdapter.getView(i, null, null));
        }

        validez_encuesta_btn.setText("Finaliza en " + dias_vigencia_encuesta + " días" + (horas_vigencia_encuesta > 0 ? " " + horas_vigencia_encuesta + " horas" : "") + (minutos_vigencia_encuesta > 0 ? " " + minutos_vigencia_encuesta + " minutos" : ""));
    }

    /**
     * Advances to the next catalog entry, wrapping to the first. With codes [1, 2] and current
     * code 2 at index 1, new_index becomes 2, which reaches the size and wraps to 0, giving code
     * 1. If the current code is not found, new_index stays 0.
     */
    public void changePrivacidad() {

        List<Privacidad> l_pri = ((App) getApplicationContext()).getCatalogos().getL_privac();
        int new_index = 0;
        for (int i=0; i<l_pri.size(); i++) {
            if (privacidad_selected.getCo_privac().intValue() == l_pri.get(i).getCo_privac().intValue()) {
                new_index = i + 1;
                break;
            }
        }

        if (new_index >= l_pri.size()) {
            new_index = 0;
        }

        privacidad_selected = ((App) getApplicationContext()).getCatalogos().getL_privac().get(new_index);


        // Repaints first so the icon reflects the new privacy before the tooltip appears.
        paintData();

        // Borramos un posible tooltip anterior
        if (tooltip != null) {
            tooltip.remove();
        }
        // Code 2 gets a fixed label, and every other entry shows its catalog name.
        ToolTip toolTip = new ToolTip()
                .withText((privacidad_selected.getCo_privac() == 2) ? "Todas las universidades" : privacidad_selected.getNo_privac())
                .withColor(getResources().getColor(R.color.ixdelor_skyblue))
                .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                .withTextColor(Color.WHITE);
        tooltip = toolTipRelativeLayout.showToolTipForView(toolTip, private_public_img);
        // Cancels the previous toggle's pending removal so it cannot remove this new tooltip
        // early. The new runnable removes the tooltip after one second.
        if (tooltip_runnable != null) {
            tooltip_handler.removeCallbacks(tooltip_runnable);
            tooltip_runnable = null;
        }
        tooltip_handler = new Handler();
        tooltip_runnable = new Runnable() {
            @Override
            public void run() {
                if (tooltip != null) {
                    tooltip.remove();
                    tooltip = null;
                }
            }
        };
        tooltip_handler.postDelayed(tooltip_runnable, 1000);
    }
    /**
     * paintData shows the identity icon only when the tag allows both modes, and only then does it
     * leave anonimo untouched, so this flip survives the repaint. The tooltip logic matches
     * changePrivacidad.
     */
    public void changeIdentidad() {
        anonimo = !anonimo;

        paintData();

        // Borramos un posible tooltip anterior
        if (tooltip != null) {
            tooltip.remove();
        }
        ToolTip toolTip = new ToolTip()
                .withText((anonimo) ? "Anónimo" : ((App) getApplicationContext()).getSesion().getUsuario().getNo_person())
                .withColor(getResources().getColor(R.color.ixdelor_skyblue))
                .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                .withTextColor(Color.WHITE);
        tooltip = toolTipRelativeLayout.showToolTipForView(toolTip, anonyous_user_img);
        if (tooltip_runnable != null) {
            tooltip_handler.removeCallbacks(tooltip_runnable);
            tooltip_runnable = null;
        }
        tooltip_handler = new Handler();
        tooltip_runnable = new Runnable() {
            @Override
            public void run() {
                if (tooltip != null) {
                    tooltip.remove();
                    tooltip = null;
                }
            }
        };
        tooltip_handler.postDelayed(tooltip_runnable, 1000);
    }

    /**
     * Shows the given text as a long toast.
     */
    public void mostrarMensajeError(String men) {
        Toast.makeText(this, men, Toast.LENGTH_LONG).show();
    }

    /**
     * With an image, both views are shown and the bitmap is decoded only if none is cached. The
     * decode is delayed 200 ms so body_image_img has a measured width to scale to, and the scaled
     * bitmap passes through ImageUtil.processExif with the same path before display. Without an
     * image, both views are cleared and hidden.
     */
    private void updatePublishImage() {
        if (path_imagen != null) {
            delete_image_btn.setVisibility(View.VISIBLE);
            body_image_img.setVisibility(View.VISIBLE);
            if (body_image_bitmap == null) {
                // Esperamos a que se pinte body_image_img para poder
                // cargar la imagen escalada a su ancho
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        body_image_bitmap = ImageUtil.getScaledBitmapByWidth(path_imagen, body_image_img.getWidth());
                        Log.d(TAG, "Se obtuvo la imagen con las dimensiones: "+body_image_bitmap.getHeight() + " - " + body_image_bitmap.getWidth());
                        body_image_img.setImageBitmap(ImageUtil.processExif(body_image_bitmap, path_imagen));
                    }
                }, 200);

            }
        } else {
            delete_image_btn.setVisibility(View.GONE);
            body_image_img.setImageResource(android.R.color.transparent);
            body_image_img.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repaints each time the screen becomes visible and reports a screen view to the analytics
        // tracker, but only when the app is initiated, matching onCreate.
        if (((App) getApplicationContext()).isIniciated()) {
            paintData();
            ((App) getApplicationContext()).getDefaultTracker().setScreenName("PublishActivity");
            ((App) getApplicationContext()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
