/*
 * Edits the current session user's profile: name, city, specialty, study centre, personal email,
 * biography, a square profile photo and a photo of the student card, all sent as multipart POSTs
 * to the server's user/registerdet endpoint. onCreate binds views and autocomplete catalogs, and
 * onStart repaints from the session user through paintData. Button handlers resolve typed text to
 * catalog objects before register builds a request from only the fields that changed. Photos come
 * from the camera, the gallery or the Facebook Graph picture, pass through the crop screen into
 * one cache file, and return via onActivityResult. The session user held by App is the shared
 * state: it is read to prefill and compare, and overwritten only after a successful reply.
 */
package org.ixdelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.makeramen.roundedimageview.RoundedImageView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.ixdelor.adapter.CentroEstudioArrayAdapter;
import org.ixdelor.adapter.CiudadArrayAdapter;
import org.ixdelor.adapter.EspecialidadArrayAdapter;
import org.ixdelor.model.CentroEstudio;
import org.ixdelor.model.Ciudad;
import org.ixdelor.model.Especialidad;
import org.ixdelor.model.Usuario;
import org.ixdelor.reqest.BitmapVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.ixdelor.util.ImageUtil;
import org.ixdelor.util.Util;
import org.json.JSONObject;

/**
 * Screen that only works once App reports it is initiated; otherwise onCreate redirects to the
 * launcher and binds no views, which is why onStart repeats the same check.
 */
public class Register3Activity extends AppCompatActivity {
    private static final String TAG = "Register3Activity";

    /**
     * Caps the biography at 140 characters; the counter beside it shows the remainder, so 0 means
     * the limit is reached.
     */
    private static final int MAX_BIOGRAPHY_CHARS = 140;
    /**
     * Request codes let onActivityResult tell apart the gallery pick, the two camera shots and the
     * crop result; keep them distinct from each other and from Crop.REQUEST_CROP, which shares the
     * same switch.
     */
    private static final int TAKE_PHOTO_REQCOD = 2560;
    private static final int PHOTO_REQCOD = 1000;
    private static final int PHOTO_REQCOD_CARNET = 3546;
    private static final int TAKE_PHOTO_REQCOD_CARNET = 4000;
    /**
     * Intent extra key; when true, back navigation opens FeedActivity instead of returning to the
     * previous screen.
     */
    public static final String PARAM_FIRST_ACTIVITY = "first";

    private Toolbar toolbar;
    private RoundedImageView profile_img;
    private EditText name_txt,personal_email_txt,biography_txt;
    private TextView contador_bio_txt;
    private AutoCompleteTextView city_txt, especiality_txt, college_txt;
    private ProgressDialog progres_dialog;
    /**
     * camera_photo_file_url is set by createCameraImageFile before the camera starts;
     * profile_image_cropped_url points at the cache file the crop writes to, and once it is
     * non-null register uploads it as the new photo.
     */
    private Uri camera_photo_file_url = null, profile_image_cropped_url = null;
    /**
     * Resolved from the autocomplete text by the obtener methods; null when the text matches no
     * catalog entry.
     */
    private Ciudad ciudad_seleccionada;
    private Especialidad especialidad_seleccionada;
    private CentroEstudio cenest_seleccionada;
    /**
     * Cropped, EXIF-processed photo; paintData shows it in preference to the server image for as
     * long as this activity lives.
     */
    private Bitmap selected_bitmap = null;
    /**
     * Uri of the card photo file; it is set before the camera opens, so it is non-null even when
     * the user cancels the shot.
     */
    private Uri file_url_carnet = null;
    /**
     * sendingCarnet is true while the card upload runs; it blocks the register button and switches
     * paintData to the sending state.
     */
    private boolean show_feed_on_back = false, sendingCarnet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_3);
        // Without initialisation the catalogs and session are not usable, so the else branch sends
        // the user to LauncherActivity with the task cleared instead of binding views.
        if(((App) getApplicationContext()).isIniciated()){

            // A missing extra leaves show_feed_on_back false.
            if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey(Register3Activity.PARAM_FIRST_ACTIVITY)) {
                show_feed_on_back = getIntent().getExtras().getBoolean(Register3Activity.PARAM_FIRST_ACTIVITY);
            }
            toolbar = (Toolbar) findViewById(R.id.toolbar);

            name_txt = (EditText) findViewById(R.id.name_txt);
            city_txt = (AutoCompleteTextView) findViewById(R.id.city_txt);
            especiality_txt = (AutoCompleteTextView) findViewById(R.id.especiality_txt);
            college_txt = (AutoCompleteTextView) findViewById(R.id.college_txt);
            personal_email_txt = (EditText) findViewById(R.id.personal_email_txt);
            biography_txt = (EditText) findViewById(R.id.biography_txt);
            profile_img = (RoundedImageView) findViewById(R.id.profile_img);
            contador_bio_txt = (TextView) findViewById(R.id.contador_bio_txt);
            // The length filter stops input beyond 140 characters; the second filter is built by
            // Util from the line-break characters.
            biography_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_BIOGRAPHY_CHARS), Util.newTextFilter(new char[]{'\n', '\r'})});
            biography_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows the remaining characters; for example a 25-character text displays
                    // 115.
                    contador_bio_txt.setText(""+(MAX_BIOGRAPHY_CHARS-s.length()));
                }
            });

            Log.d(TAG,"LISTADO MAESTRO DE CIUDAD: "+((App) getApplicationContext()).getCatalogos().getL_ciudad().size());
            // Adapters get the catalog lists through the Clone getters, while the obtener methods
            // below search the lists from the plain getters.
            CiudadArrayAdapter ciudad_adapter = new CiudadArrayAdapter(this, R.layout.array_item, ((App) getApplicationContext()).getCatalogos().getL_ciudadClone());
            city_txt.setAdapter(ciudad_adapter);

            EspecialidadArrayAdapter adapter = new EspecialidadArrayAdapter(this, R.layout.array_item,((App) getApplicationContext()).getCatalogos().getL_especiClone());
            especiality_txt.setAdapter(adapter);

            CentroEstudioArrayAdapter cenest_adapter = new CentroEstudioArrayAdapter(this, android.R.layout.simple_spinner_item,((App) getApplicationContext()).getCatalogos().getL_cenestClone());
            college_txt.setAdapter(cenest_adapter);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving is refused while the card upload is in flight. The three lookups must
                    // run before register, because addParametersToReqEntity and onPostExecute read
                    // the resolved selections.
                    if(!sendingCarnet){
                        obtenerCiudadSeleccionada();
                        obtenerEspecilidadSeleccionada();
                        obtenerCentroEstudioSeleccionada();
                        if(validate()){
                            // Confirmation is asked only when a study centre is being set for the
                            // first time, since paintData locks the field once the session user
                            // has one.
                            if(showMessageCollege()){
                                new AlertDialog.Builder(Register3Activity.this).setTitle("Esta es tu universidad?").setMessage("No podrás modificarla posteriormente").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        register();
                                    }
                                }).setNegativeButton("No",null).show();
                            }else{
                                register();
                            }
                        }
                    }else{
                        Toast.makeText(Register3Activity.this,"Debe terminar el envio del carnet para grabar",Toast.LENGTH_SHORT).show();
                    }
                }
            });
            profile_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The option list is built on each click, with the Facebook entry only for
                    // users linked to Facebook; the handler matches by label text, so the labels
                    // here and below must stay identical.
                    final List<String> l_opt = new ArrayList<>();
                    if(((App) getApplicationContext()).getSesion().getUsuario().getFb_usuari()!=null){

                        l_opt.add("Foto facebook");
                    }
                    l_opt.add("Tomar foto");
                    l_opt.add("Subir foto");
                    AlertDialog.Builder builder = new AlertDialog.Builder(Register3Activity.this);
                    builder.setItems(l_opt.toArray(new String[l_opt.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(l_opt.get(which).equals("Tomar foto")){

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Ensure that there's a camera activity to handle the intent
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    // Create the File where the photo should go
                                    File photoFile = null;
                                    try {
                                        // createCameraImageFile also stores the file's Uri in
                                        // camera_photo_file_url, which is what the camera intent
                                        // receives and what onActivityResult later crops.
                                        photoFile = createCameraImageFile();
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Error creando file de foto", ex);
                                    }
                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_photo_file_url);
                                        startActivityForResult(intent, TAKE_PHOTO_REQCOD);
                                    }
                                }else{
                                    Toast.makeText(Register3Activity.this, "Hubo un problema al acceder a la cámara", Toast.LENGTH_LONG).show();
                                }
                            } else if(l_opt.get(which).equals("Subir foto")){

                                // Gallery pick; the chosen image's Uri comes back in
                                // onActivityResult under PHOTO_REQCOD.
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                startActivityForResult(intent, PHOTO_REQCOD);
                            }else if(l_opt.get(which).equals("Foto facebook")){

                                // Passes the Facebook user id; the download continues into the
                                // crop step.
                                downloadFacebookImage(((App) getApplicationContext()).getSesion().getUsuario().getFb_usuari());
                            }
                        }
                    });
                    builder.create().show();
                }
            });
            // The icon and its label both open the same explanation dialog.
            findViewById(R.id.explain_carne_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
            findViewById(R.id.explain_carne_lbl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
            findViewById(R.id.carnet_photo_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            // The card file's Uri is kept in file_url_carnet, which
                            // onActivityResult checks before starting the upload.
                            photoFile = createCameraCarnetImageFile();
                        } catch (Exception ex) {
                            Log.e(TAG, "Error creando file de foto", ex);
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            Log.w("Ruta de la foto",file_url_carnet.toString());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, file_url_carnet);
                            startActivityForResult(intent, TAKE_PHOTO_REQCOD_CARNET);
                        }
                    }else{
                        Toast.makeText(Register3Activity.this, "Hubo un problema al acceder a la cámara", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The title is hidden and the home button enabled; onOptionsItemSelected handles home
            // with the unsaved-changes check.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }else{

            // Clearing the task means back cannot return to this half-built screen.
            Intent intent = new Intent(this,LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        }
    }
    /**
     * Shows the card explanation from a string resource, with one button that dismisses it.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.mensaje_explain_carnet);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Reconciles the screen with the session user and local state; called from onStart, after
     * crops and around the card upload. Text fields are filled only while empty, so repeated calls
     * do not overwrite what the user has typed.
     */
    public void paintData(){
        Usuario u = ((App) getApplicationContext()).getSesion().getUsuario();
        // Photo precedence is a freshly cropped bitmap, then the cached image for a positive
        // co_fotper, then the placeholder; a co_fotper of 0 or null goes straight to the
        // placeholder.
        if(selected_bitmap!=null){

            profile_img.setImageBitmap(selected_bitmap);
        }else if(u.getCo_fotper()!=null && u.getCo_fotper()>0){
            Bitmap bitmap = ((App) getApplicationContext()).getBm_manager().getBitMapByArchivId(u.getCo_fotper());
            if(bitmap!=null){

                profile_img.setImageBitmap(bitmap);
            }else {

                //Cargando imagen default
                profile_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.placeholder));
            }
        }else{
            //Cargando imagen default
            profile_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.placeholder));
        }
        if(name_txt.getText().toString().isEmpty()) {
            name_txt.setText(u.getNo_person() != null ? u.getNo_person() : "");
            // Names that come with a Facebook account cannot be edited here.
            if(u.getFb_usuari()!=null){
                name_txt.setEnabled(false);
            }
        }
        if(city_txt.getText().toString().isEmpty()){
            city_txt.setText(u.getCiudad() != null ? u.getCiudad().toString() : "");
        }
        // For users with il_supusu set, specialty and personal email are hidden, and register
        // leaves them out of the local update as well.
        if(u.getIl_supusu()!=null && u.getIl_supusu()){
            especiality_txt.setVisibility(View.GONE);
        }else if(especiality_txt.getText().toString().isEmpty()){
            especiality_txt.setText(u.getEspecialidad() != null ? u.getEspecialidad().getNo_especi() : "");
        }
        if(u.getIl_supusu()!=null && u.getIl_supusu()){
            personal_email_txt.setVisibility(View.GONE);
        }else if(personal_email_txt.getText().toString().isEmpty()){
            personal_email_txt.setText(u.getNo_corper() != null ? u.getNo_corper() : "");
        }
        // Once the user has a study centre the field is read-only, which matches the warning in
        // the confirmation dialog.
        if(u.getCenest() == null) {
            college_txt.setEnabled(true);
        }else{
            college_txt.setEnabled(false);
            college_txt.setText(u.getCenest().getNo_cenest());
        }
        // Card status has three states: sending hides the camera button, already sent shows the
        // sent badge and offers to change the photo, and none shows only the button labelled to
        // take a photo.
        if(sendingCarnet){
            findViewById(R.id.carnet_photo_estado_lyt).setVisibility(View.VISIBLE);
            findViewById(R.id.carnet_photo_estado_enviado_lyt).setVisibility(View.GONE);
            findViewById(R.id.carnet_photo_estado_enviando_lyt).setVisibility(View.VISIBLE);
            findViewById(R.id.carnet_photo_btn).setVisibility(View.GONE);
        }else if(u.getIl_carnet()!=null && u.getIl_carnet()){
            findViewById(R.id.carnet_photo_estado_lyt).setVisibility(View.VISIBLE);
            findViewById(R.id.carnet_photo_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.carnet_photo_estado_enviado_lyt).setVisibility(View.VISIBLE);
            findViewById(R.id.carnet_photo_estado_enviando_lyt).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.carnet_photo_lbl)).setText("Cambiar foto");
        }else{
            findViewById(R.id.carnet_photo_estado_lyt).setVisibility(View.GONE);
            findViewById(R.id.carnet_photo_btn).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.carnet_photo_lbl)).setText("Tomar foto");
        }
        if(biography_txt.getText().toString().isEmpty()){
            biography_txt.setText(u.getDs_biogra() != null ? u.getDs_biogra() : "");
        }
    }
    /**
     * Fetches the large Graph picture for the given id through the app's Volley queue, writes it
     * to a cache file and hands it to the crop screen, which reports back under Crop.REQUEST_CROP.
     * The progress dialog is not cancelable, so both listeners must dismiss it.
     */
    public void downloadFacebookImage(Long id_usu){
        progres_dialog = ProgressDialog.show(this, "", "Obteniendo imagen de facebook", true, false);

        BitmapVolleyRequest request = new BitmapVolleyRequest(App.GRAPH_URL+id_usu+"/picture?type=large", Request.Method.GET, Request.Priority.IMMEDIATE, this, null, null, 0, 0,null, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {

                progres_dialog.dismiss();
                if(response==null){

                    Toast.makeText(Register3Activity.this, "No se pudo obtener imagen de facebbok",Toast.LENGTH_LONG).show();
                }else{
                    boolean res = false;
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(new File(getCacheDir(),"fb_profile_picture"));
                        // Written as JPEG at full quality; the bitmap is recycled only after
                        // compress has finished with it, and res stays false if either step
                        // throws.
                        response.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        response.recycle();
                        res = true;
                    } catch (Exception ex) {
                        Log.e(TAG,"Error trabajando el bitmap de facebook",ex);
                    }finally {
                        if (out != null){
                            try{
                                out.close();
                            }catch(IOException ex){
                                // ignorar
                            }
                        }
                    }
                    if(res){
                        Uri profile_image_url = Uri.fromFile(new File(getCacheDir(),"fb_profile_picture"));
                        // The crop input and output both have fixed names in the cache directory,
                        // so each new pick overwrites the previous files.
                        profile_image_cropped_url = Uri.fromFile(new File(getCacheDir(),"cropped"));
                        Crop.of(profile_image_url, profile_image_cropped_url).withMaxSize(600, 600).asSquare().start(Register3Activity.this);
                    }else{
                        Toast.makeText(Register3Activity.this, "No se pudo obtener imagen de facebbok",Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progres_dialog.dismiss();
                Log.e(TAG,"Error obteniendo imagen de facebook",error);
                Toast.makeText(Register3Activity.this, "No se pudo obtener imagen de facebbok",Toast.LENGTH_LONG).show();
                // Repaints so the profile image falls back to the stored or placeholder picture.
                paintData();
            }
        });
        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }
    /**
     * Only the name is required; a name of only spaces counts as empty because it is trimmed. The
     * toast is shown here, so callers just branch on the result.
     */
    public boolean validate(){

        boolean res = true;
        if(name_txt.getText().toString().trim().isEmpty()) {
            res = false;
            Toast.makeText(this, "Falta ingresar su nombre",Toast.LENGTH_LONG).show();
        }

        return res;
    }
    /**
     * Compares the raw field text, not the resolved catalog entry, so any non-empty text prompts a
     * user without a study centre, even text that matched nothing.
     */
    public boolean showMessageCollege(){
        Usuario u = ((App) getApplicationContext()).getSesion().getUsuario();
        return u.getCenest() == null && !college_txt.getText().toString().equals("");
    }
    /**
     * Sends the profile in a background task and applies it locally only on a success reply. The
     * progress dialog is shown first and dismissed in onPostExecute, which runs even when
     * doInBackground returns null after an error.
     */
    public void register(){
        progres_dialog = ProgressDialog.show(this, "", getResources().getString(R.string.mensaje_cargando), true, false);
        new AsyncTask<Object, Object, JSONObject>() {

            @Override
            protected void onPostExecute(JSONObject result) {

                progres_dialog.dismiss();
                Log.d(TAG, "Return: " + (result!=null?result.toString():result));
                // A null result means doInBackground already showed an error, so nothing is done
                // beyond dismissing the dialog.
                if(result!=null){

                    try {
                        JSONObject meta = result.getJSONObject("meta");
                        // On meta.ok, the optional res fields co_fotper, and il_usupos with
                        // no_mensaj, update the session user before the form values are copied
                        // into it.
                        if(meta.getBoolean("ok")){

                            if(result.has("res")){

                                if(result.getJSONObject("res").has("co_fotper")){

                                    ((App) getApplicationContext()).getSesion().getUsuario().setCo_fotper(result.getJSONObject("res").getInt("co_fotper"));
                                }
                                if(result.getJSONObject("res").has("il_usupos")){

                                    ((App) getApplicationContext()).getSesion().getUsuario().setIl_usupos(result.getJSONObject("res").getBoolean("il_usupos"));
                                    ((App) getApplicationContext()).getSesion().getUsuario().setNo_mensaj(result.getJSONObject("res").getString("no_mensaj"));
                                }
                            }

                            //Guardado exitoso
                            if(!((App) getApplicationContext()).getSesion().getUsuario().getIl_supusu()){

                                ((App) getApplicationContext()).getSesion().getUsuario().setEspecialidad(especialidad_seleccionada);
                            }
                            if(validate()){

                                ((App) getApplicationContext()).getSesion().getUsuario().setCenest(cenest_seleccionada);
                            }
                            ((App) getApplicationContext()).getSesion().getUsuario().setNo_person(name_txt.getText().toString().trim());
                            ((App) getApplicationContext()).getSesion().getUsuario().setDs_biogra(biography_txt.getText().toString().trim());
                            if(!((App) getApplicationContext()).getSesion().getUsuario().getIl_supusu()) {

                                ((App) getApplicationContext()).getSesion().getUsuario().setNo_corper(personal_email_txt.getText().toString().trim());
                            }

                            ((App) getApplicationContext()).getSesion().getUsuario().setCiudad(ciudad_seleccionada);
                            ((App) getApplicationContext()).getSesion().getUsuario().setIl_ediper(false);
                            ((App) getApplicationContext()).updateDataUsuario(((App) getApplicationContext()).getSesion().getUsuario());

                            // Local state is pushed through updateDataUsuario before leaving for
                            // the feed; finish removes this screen so back does not reopen the
                            // form.
                            Intent in = new Intent(Register3Activity.this, FeedActivity.class);
                            startActivity(in);
                            finish();
                        }else{

                            // The server's message is shown when present and non-empty, otherwise
                            // the default error string.
                            if(meta.has("message") && meta.getString("message")!=null && !meta.getString("message").isEmpty()) {

                                mostrarMensajeError(meta.getString("message"));
                            }else {

                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                        }
                    }catch(Exception ex){
                        Log.e(TAG,"Error",ex);
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                    }
                }
            }
            @Override
            protected JSONObject doInBackground(Object... params) {

                JSONObject j_res = null;
                try {

                    Usuario u = ((App) getApplicationContext()).getSesion().getUsuario();

                    // Multipart parts are an optional photo, always co_usuari, then only the
                    // fields that changed.
                    MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();

                    if(profile_image_cropped_url!=null) {
                        try {
                            // ImageUtil shrinks the cropped photo into bytes; if that throws, the
                            // file itself is attached under the same part name.
                            reqEntity.addPart("foto", new ByteArrayBody(ImageUtil.reduceBitmapToArray(profile_image_cropped_url.getPath()), ""));
                        } catch (Exception ex) {
                            Log.e(TAG, "Error insertando el parametro de imagen", ex);
                            File f = new File(profile_image_cropped_url.getPath());
                            reqEntity.addPart("foto", new FileBody(f));
                        }
                    }
                    reqEntity.addPart("co_usuari", new StringBody(""+u.getCo_usuari(),ContentType.MULTIPART_FORM_DATA));
                    addParametersToReqEntity(reqEntity,u);

                    HttpEntity httpe = reqEntity.build();

                    HttpParams http_params = new BasicHttpParams();
                    // Connect and read timeouts are 240000 ms, four minutes each.
                    HttpConnectionParams.setConnectionTimeout(http_params, 240000);
                    HttpConnectionParams.setSoTimeout(http_params, 240000);

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(new URI(App.SERVER_URL + "user/registerdet"));

                    post.setParams(http_params);
                    post.setEntity(httpe);
                    // The session token goes in the header named by App.SERVER_AUTH_HEADER.
                    post.setHeader(App.SERVER_AUTH_HEADER, ((App) getApplicationContext()).getSesion().getToken());
                    HttpResponse response = httpclient.execute(post);
                    // Only status 200 with a body yields a JSON result. Other statuses go to
                    // RequestUtil.validateErrorResponse first, and the generic no-service message
                    // appears only when it returns false.
                    if (response.getStatusLine().getStatusCode() == 200) {

                        HttpEntity res_entity = response.getEntity();
                        if(res_entity!=null){

                            // A body that is not valid JSON throws here, ends in the catch with
                            // the default error and returns null.
                            j_res = new JSONObject(EntityUtils.toString(res_entity));
                        }else{

                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    } else {
                        if (!RequestUtil.validateErrorResponse(response, Register3Activity.this)) {
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                        }
                    }
                }catch(Exception ex){
                    Log.e(TAG,"Error registrando perfil",ex);
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                }
                return j_res;
            }
        }.execute();
    }
    /**
     * Uploads the card photo to the same endpoint with only the carnet and co_usuari parts.
     * sendingCarnet is raised before the task starts, and the paintData call at the end shows the
     * sending state at once; onPostExecute lowers the flag and repaints.
     */
    public void registerCarnet(){
        sendingCarnet = true;

        new AsyncTask<Object, Object, JSONObject>() {

            @Override
            protected void onPostExecute(JSONObject result) {

                sendingCarnet = false;
                Log.d(TAG, "Return: " + (result!=null?result.toString():result));
                if(result!=null){

                    try {
                        JSONObject meta = result.getJSONObject("meta");
                        // Success marks the session user as having a card and, if the reply
                        // carries co_fotper, updates it too.
                        if(meta.getBoolean("ok")){

                            //Guardado exitoso
                            if(result.has("res") && result.getJSONObject("res").has("co_fotper")){

                                ((App) getApplicationContext()).getSesion().getUsuario().setCo_fotper(result.getJSONObject("res").getInt("co_fotper"));
                            }
                            ((App) getApplicationContext()).getSesion().getUsuario().setIl_carnet(true);
                        }else{

                            if(meta.has("message") && meta.getString("message")!=null && !meta.getString("message").isEmpty()) {
                                mostrarMensajeError(meta.getString("message"));
                            }else {

                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                        }
                    }catch(Exception ex){
                        Log.e(TAG,"Error",ex);
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                    }
                    // Repaints after either outcome so the card status reflects the lowered flag
                    // and any new il_carnet value.
                    paintData();
                }else if(!isFinishing()){
                    // A failed upload leaves the sending state; after a 401 the session is gone and the screen finished
                    paintData();
                }
            }
            @Override
            protected JSONObject doInBackground(Object... params) {

                JSONObject j_res = null;
                try {

                    Usuario u = ((App) getApplicationContext()).getSesion().getUsuario();
                    MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
                    // With no card file no request is made and null is returned, which
                    // onPostExecute handles like a failure.
                    if (file_url_carnet != null) {

                        File f = new File(file_url_carnet.getPath());
                        try {
                            reqEntity.addPart("carnet", new ByteArrayBody(ImageUtil.reduceBitmapToArray(file_url_carnet.getPath()), ""));
                        } catch (Exception ex) {
                            Log.e(TAG, "Error insertando el parametro de imagen", ex);
                            reqEntity.addPart("carnet", new FileBody(f));
                        }
                        reqEntity.addPart("co_usuari", new StringBody("" + u.getCo_usuari(), ContentType.MULTIPART_FORM_DATA));

                        HttpEntity httpe = reqEntity.build();

                        HttpParams http_params = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(http_params, 240000);
                        HttpConnectionParams.setSoTimeout(http_params, 240000);

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost post = new HttpPost(new URI(App.SERVER_URL + "user/registerdet"));

                        post.setParams(http_params);
                        post.setEntity(httpe);
                        post.setHeader(App.SERVER_AUTH_HEADER, ((App) getApplicationContext()).getSesion().getToken());
                        HttpResponse response = httpclient.execute(post);
                        if (response.getStatusLine().getStatusCode() == 200) {

                            HttpEntity res_entity = response.getEntity();
                            if (res_entity != null) {

                                j_res = new JSONObject(EntityUtils.toString(res_entity));

                            } else {

                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                        } else {
                            if (!RequestUtil.validateErrorResponse(response, Register3Activity.this)) {
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                            }
                        }
                    }
                }catch(Exception ex){
                    Log.e(TAG,"Error registrando perfil",ex);
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                }
                return j_res;
            }
        }.execute();
        paintData();
    }
    /**
     * Adds a part only when the form value differs from the session user. Catalog selections
     * compare codes: with a stored specialty code 5, selecting 5 adds nothing and selecting 7 adds
     * co_especi=7. Text fields are trimmed and skipped when empty, so clearing a field never sends
     * a blank value.
     */
    private void addParametersToReqEntity(MultipartEntityBuilder reqEntity,Usuario u){

        // Codes are compared as ints rather than Integer references, and a null stored value
        // always counts as a change.
        if(especialidad_seleccionada!=null && (u.getEspecialidad()==null || especialidad_seleccionada.getCo_especi().intValue()!=u.getEspecialidad().getCo_especi().intValue() )){

            reqEntity.addPart("co_especi", new StringBody(""+especialidad_seleccionada.getCo_especi(),ContentType.MULTIPART_FORM_DATA));
        }
        if(cenest_seleccionada!=null && (u.getCenest()==null || cenest_seleccionada.getCo_cenest().intValue()!=u.getCenest().getCo_cenest().intValue() )){

            reqEntity.addPart("co_cenest", new StringBody(""+cenest_seleccionada.getCo_cenest(),ContentType.MULTIPART_FORM_DATA));
        }
        if(!biography_txt.getText().toString().trim().isEmpty() && (u.getDs_biogra()==null || !biography_txt.getText().toString().trim().equals(u.getDs_biogra()) )){

            reqEntity.addPart("ds_biogra", new StringBody(biography_txt.getText().toString().trim(),ContentType.MULTIPART_FORM_DATA));
        }
        if(!name_txt.getText().toString().trim().isEmpty() && (u.getNo_person()==null || !name_txt.getText().toString().trim().equals(u.getNo_person()) )){

            reqEntity.addPart("no_person", new StringBody(name_txt.getText().toString().trim(),ContentType.MULTIPART_FORM_DATA));
        }
        if(!personal_email_txt.getText().toString().trim().isEmpty() && (u.getNo_corper()==null || !personal_email_txt.getText().toString().trim().equals(u.getNo_corper()) )){

            reqEntity.addPart("no_corper", new StringBody(personal_email_txt.getText().toString().trim(),ContentType.MULTIPART_FORM_DATA));
        }
        if(ciudad_seleccionada!=null && (u.getCiudad()==null || ciudad_seleccionada.getCo_ciudad().intValue()!=u.getCiudad().getCo_ciudad().intValue() )){

            reqEntity.addPart("co_ciudad", new StringBody(""+ciudad_seleccionada.getCo_ciudad(),ContentType.MULTIPART_FORM_DATA));
        }
    }
    /**
     * Resets the selection first, so text with no catalog match leaves null. Matching is
     * case-insensitive on toString and the first hit wins; typed "lima" selects an entry shown as
     * "Lima".
     */
    private void obtenerCiudadSeleccionada(){
        ciudad_seleccionada = null;
        for(Ciudad c:((App) getApplicationContext()).getCatalogos().getL_ciudad()){

            if(c.toString().toLowerCase().equals(city_txt.getText().toString().toLowerCase())){

                ciudad_seleccionada = c;
                break;
            }
        }
    }
    /**
     * Same lookup as obtenerCiudadSeleccionada, over the specialty catalog.
     */
    private void obtenerEspecilidadSeleccionada(){
        especialidad_seleccionada = null;
        for(Especialidad e:((App) getApplicationContext()).getCatalogos().getL_especi()){

            if(e.toString().toLowerCase().equals(especiality_txt.getText().toString().toLowerCase())){

                especialidad_seleccionada = e;
                break;
            }
        }
    }
    /**
     * Same lookup, over the study-centre catalog.
     */
    private void obtenerCentroEstudioSeleccionada(){
        cenest_seleccionada = null;
        for(CentroEstudio c:((App) getApplicationContext()).getCatalogos().getL_cenest()){

            if(c.toString().toLowerCase().equals(college_txt.getText().toString().toLowerCase())){

                cenest_seleccionada = c;
                break;
            }
        }
    }
    public void mostrarMensajeError(final String men){
        // Also called from background threads, so the toast is shown on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Register3Activity.this, men, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Creates a uniquely named JPEG in the public Pictures directory, a JPEG_ and timestamp prefix
     * followed by a suffix generated by createTempFile. It records the file's Uri in
     * camera_photo_file_url, a side effect the callers rely on.
     */
    private File createCameraImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        camera_photo_file_url = Uri.fromFile(image);
        return image;
    }
    /**
     * Same as createCameraImageFile, but stores the Uri in file_url_carnet.
     */
    private File createCameraCarnetImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,         /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        file_url_carnet = Uri.fromFile(image);
        return image;
    }
    /**
     * Routes results by request code, and every case ignores results that are not RESULT_OK.
     * Profile photos from the gallery or camera go to the crop screen, the crop result becomes
     * selected_bitmap, and a card photo starts registerCarnet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case PHOTO_REQCOD:
                if (resultCode == RESULT_OK) {

                    Log.d(TAG,"llego PHOTO_REQCOD");
                    // The gallery returns the picked image's Uri in the intent data.
                    Uri profile_image_url = imageReturnedIntent.getData();
                    profile_image_cropped_url = Uri.fromFile(new File(getCacheDir(),"cropped"));

                    Crop.of(profile_image_url, profile_image_cropped_url).withMaxSize(600, 600).asSquare().start(this);
                }
                break;
            case TAKE_PHOTO_REQCOD:
                if (resultCode == RESULT_OK) {

                    Log.d(TAG,"llego TAKE_PHOTO_REQCOD");
                    // With EXTRA_OUTPUT the camera writes to the Uri stored before launch, so that
                    // field, not the returned intent, is the source.
                    if(camera_photo_file_url!=null) {

                        profile_image_cropped_url = Uri.fromFile(new File(getCacheDir(),"cropped"));
                        Crop.of(camera_photo_file_url, profile_image_cropped_url).withMaxSize(600, 600).asSquare().start(this);

                    }else{

                        Toast.makeText(this, "No se pudo obtener la imagen", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case TAKE_PHOTO_REQCOD_CARNET:
                if (resultCode == RESULT_OK) {

                    if(file_url_carnet!=null) {
                        // registerCarnet repaints on its own; the paintData below also covers the
                        // missing-file branch.
                        registerCarnet();
                    }else{
                        Toast.makeText(this, "No se pudo obtener la imagen", Toast.LENGTH_LONG).show();
                    }
                    paintData();
                }
                break;
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {

                    Log.d(TAG,"llego REQUEST_CROP");
                    Bitmap image =  null;
                    InputStream imageStream = null;
                    try {

                        // Reads the crop output. If the stream cannot be opened, imageStream stays
                        // null and the close in finally throws into its empty catch.
                        imageStream = getContentResolver().openInputStream(profile_image_cropped_url);
                        image = BitmapFactory.decodeStream(imageStream);
                    } catch (Exception ex) {
                        Log.e(TAG,"Error obteniendo la imagen",ex);
                    }finally{
                        try{
                            imageStream.close();
                        }catch(Exception ex){

                        }
                    }
                    if(image!=null){
                        // ImageUtil.processExif receives the file path along with the decoded
                        // bitmap.
                        selected_bitmap = ImageUtil.processExif(image, profile_image_cropped_url.getPath());
                        paintData();
                    }
                }
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Same guard as onCreate: when the app is not initiated the views were never bound, so
        // paintData and the analytics screen hit are both skipped.
        if(((App) getApplicationContext()).isIniciated()){

            paintData();

            ((App) getApplicationContext()).getDefaultTracker().setScreenName("Register3Activity");
            ((App) getApplicationContext()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onBackPressed() {

        // show_feed_on_back comes from the first extra; opening the feed and finishing replaces
        // the default back behaviour.
        if(show_feed_on_back) {

            Intent intent = new Intent(this,FeedActivity.class);
            startActivity(intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Usuario u;
        boolean showAlert=false;
        switch (item.getItemId()) {

            // Home checks for unsaved changes by resolving the fields again and comparing them
            // with the session user; the first difference found ends the chain and asks before
            // leaving.
            case android.R.id.home:
                try {
                    u = ((App) getApplicationContext()).getSesion().getUsuario();
                    obtenerEspecilidadSeleccionada();
                    obtenerCiudadSeleccionada();
                    obtenerCentroEstudioSeleccionada();
                    // Each catalog check treats null on both sides as equal and otherwise compares
                    // codes; no selection against a stored value counts as a change.
                    if(especialidad_seleccionada==null ? u.getEspecialidad()!=null : (u.getEspecialidad()==null || especialidad_seleccionada.getCo_especi().intValue()!=u.getEspecialidad().getCo_especi().intValue())){
                        showAlert = true;
                        Log.w("True","Especialidad");
                    }else if(cenest_seleccionada==null ? u.getCenest()!=null : (u.getCenest()==null || cenest_seleccionada.getCo_cenest().intValue()!=u.getCenest().getCo_cenest().intValue())){
                        showAlert = true;
                        Log.w("True","Centro de estudios");
                    }else if(!biography_txt.getText().toString().equals((u.getDs_biogra()==null?"":u.getDs_biogra()))){
                        showAlert = true;
                        Log.w("True","Biografia: "+biography_txt.getText().toString()+" - "+ u.getDs_biogra());
                    }else if(!personal_email_txt.getText().toString().trim().equals((u.getNo_corper()==null?"":u.getNo_corper()))){
                        showAlert = true;
                        Log.w("True","personal");
                    }else if(ciudad_seleccionada==null ? u.getCiudad()!=null : (u.getCiudad()==null || ciudad_seleccionada.getCo_ciudad().intValue()!=u.getCiudad().getCo_ciudad().intValue())){
                        showAlert = true;
                        Log.w("True","ciudad");
                    }else if((u.getIl_carnet()==null || !u.getIl_carnet()) && file_url_carnet!=null){
                        showAlert = true;
                        Log.w("True","carnet");
                    }
                }catch(Exception ex){
                    Log.e(TAG,"Error validando si hubo cambio",ex);
                }
                if (showAlert) {

                    new AlertDialog.Builder(this).setTitle("¿Seguro que deseas salir?").setMessage("Perderás los cambios realizados").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving goes through onBackPressed, so the show_feed_on_back rule
                            // applies here too.
                            onBackPressed();
                        }
                    }).setNegativeButton("No", null).show();
                }else{
                    onBackPressed();
                }
                break;
        }
        // Returns true for every item, marking all menu selections as handled.
        return true;
    }
}
