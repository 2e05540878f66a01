/*
 * Shows one publication with its comment thread and lets the signed-in user post a comment with an
 * optional photo. The publication comes from the launching intent, or is looked up first in the
 * cached feed and then on the server. Comments are shown from a local cache, then replaced and
 * paged from the server, and up to forty are written back to the cache. Posting hands a
 * GrabarComentarioSyncService to SenderService instead of calling the server directly. While the
 * activity is started it stays bound to SenderService, whose queue and history messages fill the
 * pending and failed comment lists. The loaders and the service messages end in paintData, which
 * rebuilds the adapter's whole list from these sources.
 */
package org.ixdelor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ixdelor.adapter.MixedAdapter;
import org.ixdelor.interfaz.UpdatePublishCounts;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Comentario;
import org.ixdelor.model.Publicacion;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.ixdelor.service.GrabarActividadSyncService;
import org.ixdelor.service.GrabarComentarioSyncService;
import org.ixdelor.service.SenderService;
import org.ixdelor.service.SyncService;
import org.ixdelor.util.FileUtils;
import org.ixdelor.util.ImageUtil;
import org.ixdelor.util.ServiceBindRequest;
import org.ixdelor.util.UsuarioPermissionError;
import org.ixdelor.util.Util;
import org.ixdelor.view.CustomListView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * updatePostCount is the UpdatePublishCounts callback; the send button also calls it directly
 * after queuing a comment.
 */
public class PublishingActivity extends AppCompatActivity implements UpdatePublishCounts {
	private static final String TAG = "PublishingActivity";
	public static final String PARAM_CO_PUBLIC = "co_public";
	public static final String PARAM_PUBLICACION = "publicacion";
	/**
	 * When this extra is true, back navigation opens FeedActivity instead of using the default
	 * back handling.
	 */
	public static final String PARAM_FIRST_ACTIVITY = "first";

	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int PHOTO_REQCOD = 1000;
	private static final int TAKE_PHOTO_REQCOD = 2560;

	/**
	 * Id of the publication shown, set from PARAM_CO_PUBLIC or from the passed publication; it is
	 * the key for the cached comments and the filter for SenderService messages.
	 */
	private Integer coPublic;
	private Toolbar toolbar;
	private CustomListView comentario_lv;
	private EditText comentario_txt;
	private ImageView send_btn, camara_btn, comentario_img, delete_image_btn;
	/**
	 * Loaded comments in display order; fetched pages are inserted at the front, so element 0 is
	 * the reference point for loading older comments.
	 */
	private List<Comentario> l_comentarios = new ArrayList<>();
	private Publicacion publicacion;
	private boolean first_activity = false;
	private MixedAdapter adapter;
	/**
	 * False until the first server page requested without a timestamp arrives; while false, cached
	 * comments may replace the list, and that first page discards whatever the cache put there.
	 */
	private boolean primera_carga_terminada = false;
	/**
	 * True when the last non-empty page had at least ten comments, which makes paintData add the
	 * load-more row.
	 */
	private boolean existeComentariosAnteriores = false;
	/**
	 * File URI of the image to attach; its getPath() is what the preview and the send service
	 * read.
	 */
	private Uri camera_photo_coment = null;
	private Integer id_arcadj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.publishing);

		// The publication extra is read after the id, so when both are present the publication's
		// own id wins.
		if (getIntent().getExtras().containsKey(PARAM_CO_PUBLIC)) {
			coPublic = getIntent().getExtras().getInt(PARAM_CO_PUBLIC);
		}

		if (getIntent().getExtras().containsKey(PARAM_PUBLICACION)) {
			publicacion = (Publicacion) getIntent().getExtras().get(PARAM_PUBLICACION);
			coPublic = publicacion.getCo_public();
		}

		if (getIntent().getExtras().containsKey(PARAM_FIRST_ACTIVITY)) {
			first_activity = getIntent().getExtras().getBoolean(PARAM_FIRST_ACTIVITY);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		comentario_lv = (CustomListView) findViewById(R.id.comentario_lv);
		comentario_txt = (EditText) findViewById(R.id.comentario_txt);
		send_btn = (ImageView) findViewById(R.id.send_btn);
		camara_btn = (ImageView) findViewById(R.id.camara_btn);
		comentario_img = (ImageView) findViewById(R.id.comentario_img);
		delete_image_btn = (ImageView) findViewById(R.id.delete_image_btn);

		adapter = new MixedAdapter(this, new ArrayList<>());
		// Removes the deleted comment from both the adapter's list and l_comentarios, because
		// paintData gives the adapter a copy; the break ends the for-each right after the removal,
		// before its iterator is used again on the changed list.
		adapter.setI_delete_comentario(new MixedAdapter.IDeleteComentario() {
			@Override
			public void onDeleteComentario(int id_coment) {
				List l_rem = adapter.getData();
				for (Object o : l_rem) {
					if (o instanceof Comentario && ((Comentario) o).getId_coment() == id_coment) {
						l_rem.remove(o);
						l_comentarios.remove(o);
						publicacion.setCa_coment(publicacion.getCa_coment() - 1);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});

		// Asks the server for comments older than the first loaded one, passing that comment's
		// registration time in milliseconds as fe_ultreq.
		adapter.setMas_comentario_listener(new MixedAdapter.MasComentarioListener() {
			@Override
			public void onMasComentario() {
				if (l_comentarios != null && l_comentarios.size() > 0) {
					obtenerComentarios(l_comentarios.get(0).getFe_regist().getTime() + "");
				}
			}
		});
		comentario_lv.setAdapter(adapter);



		// Gaining or losing focus checks the session: with no user it opens the StartActivity
		// entry screen and finishes; with a publish permission error it either opens
		// Register3Activity and finishes, or, when isIrPantalla is true, only shows the message
		// and disables the field.
		comentario_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Intent i = null;
				if( ((App)getApplicationContext()).getSesion().getUsuario() == null ){
					i = new Intent(PublishingActivity.this, StartActivity.class);
					i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
				}
				else if( ((App)getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage() != null ) {
					UsuarioPermissionError error = ((App)getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage();

					if( !error.isIrPantalla() ){
						i = new Intent(PublishingActivity.this, Register3Activity.class);
						Toast.makeText(PublishingActivity.this, error.getMensaje(), Toast.LENGTH_LONG).show();
					}
					else{
						Log.w("Validation", "No puede postear");
						Toast.makeText(PublishingActivity.this, error.getMensaje(), Toast.LENGTH_LONG).show();
						comentario_txt.setEnabled(false);
					}
				}

				if( i != null ) {
					startActivity(i);
					finish();
				}
			}
		});

		comentario_txt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable editable) {
				// The send button is disabled and dimmed to half opacity while the field is empty,
				// and turned back on only if it was off.
				if (editable.toString().isEmpty()) {
					send_btn.setEnabled(false);
					send_btn.setAlpha(0.5f);
				} else {
					if (!send_btn.isEnabled()) {
						send_btn.setEnabled(true);
						send_btn.setAlpha(1.0f);
					}
				}
			}

		});

		// Caps comments at 140 characters; setFilters replaces any filters set by the layout.
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(140);
		comentario_txt.setFilters(fArray);

		camara_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final List<String> l_opt = new ArrayList<>();
				l_opt.add("Tomar foto");
				l_opt.add("Subir foto");

				AlertDialog.Builder builder = new AlertDialog.Builder(PublishingActivity.this);
				builder.setItems(l_opt.toArray(new String[l_opt.size()]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choices are matched by their label text, so these strings and the ones
						// added to l_opt must stay identical.
						if( l_opt.get(which).equals("Tomar foto") ){
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							if (i.resolveActivity(getPackageManager()) != null) {
								// Create the File where the photo should go
								File photoFile = null;
								try {
									// createCameraImageFile also stores the file's URI in
									// camera_photo_coment, which is the EXTRA_OUTPUT the camera
									// writes into and what onActivityResult later reads.
									photoFile = createCameraImageFile();
								} catch (Exception ex) {
									// Error occurred while creating the File
									Log.e(TAG, "Error creando file de foto", ex);
								}
								// Continue only if the File was successfully created
								if (photoFile != null) {
									i.putExtra(MediaStore.EXTRA_OUTPUT, camera_photo_coment);
									startActivityForResult(i, TAKE_PHOTO_REQCOD);
								}
							}
							else{
								Toast.makeText(PublishingActivity.this, "Hubo un problema al acceder a la cámara", Toast.LENGTH_LONG).show();
							}
						}
						else if( l_opt.get(which).equals("Subir foto") ){
							Intent i = new Intent(Intent.ACTION_PICK);
							i.setType("image/*");
							startActivityForResult(i, PHOTO_REQCOD);
						}
					}
				});
				builder.create().show();
			}
		});

		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only text is not sent, but the text that is sent is the untrimmed
				// field content.
				if (!comentario_txt.getText().toString().trim().isEmpty()) {
					if( publicacion == null ){
						mostrarMensajeError("Aun no ha cargado la publicación");
						return;
					}

					// The comment is queued through SenderService, which reports its state back
					// through IncomingHandler; until it finishes it shows as a pending row.
					GrabarComentarioSyncService service = new GrabarComentarioSyncService();
					service.setToken(((App)getApplicationContext()).getSesion().getToken());
					service.setCoUsuari(((App)getApplicationContext()).getSesion().getUsuario().getCo_usuari());
					service.setCoPublic(coPublic);
					service.setDsComent(comentario_txt.getText().toString());

					if( camera_photo_coment != null )
						service.setUrArchiv(camera_photo_coment.getPath());

					SenderService.startService(PublishingActivity.this, service);
					comentario_txt.setText("");

					// The image is cleared only after the service has taken its path, so the next
					// comment does not reuse it.
					removeComentarioImage();
					Util.closeKeyboard(PublishingActivity.this, comentario_txt);
					// Bumps the comment count on the shown publication at once, without waiting
					// for the server.
					updatePostCount(publicacion.getCo_public(), Actividad.COMENTAR);
				}
			}
		});

		delete_image_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeComentarioImage();
			}
		});

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Sin publicación se carga de memoria y del servidor; con ella, solo sus comentarios
		if (publicacion == null) {
			// The cached feed can show the publication before the server answers; the server
			// response then replaces it and loads the first comment page.
			obtenerPublicacionMemoria();
			obtenerPublicacion();
		} else {
			obtenerComentariosMemoria();
			obtenerComentarios(null);
		}
	}

	/**
	 * Looks up coPublic in the cached feed JSON array; on the first match it paints the
	 * publication and loads its cached comments, otherwise nothing changes.
	 */
	private void obtenerPublicacionMemoria(){
		// The Handler is bound to the UI thread, so the work still runs on that thread, only after
		// the current message such as onCreate has finished.
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					String j_p = ((App) getApplicationContext()).getPer_manager().getFeedData(PublishingActivity.this);
					if (j_p != null) {
						JSONArray j_f = new JSONArray(j_p);
						for (int i = 0; i < j_f.length(); i++) {
							JSONObject j = j_f.getJSONObject(i);
							Publicacion p = new Publicacion(j);
							if (p.getCo_public().intValue() == coPublic.intValue()) {
								publicacion = p;
								paintData();
								obtenerComentariosMemoria();
								return;
							}
						}
					}
				}
				catch (Exception ex){
					Log.e(TAG, "Error obteniendo las publicaciones de memoria", ex);
				}
			}
		});

	}

	/**
	 * Fetches the publication for the current user; on meta.ok it replaces publicacion, repaints
	 * and loads the first comment page, otherwise it shows the server's message or the default
	 * error.
	 */
	private void obtenerPublicacion(){
		String url = App.SERVER_URL + "post/" + coPublic + "?co_usuari=" + ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari();

		JsonVolleyRequest request = new JsonVolleyRequest(url, Request.Method.GET, Request.Priority.IMMEDIATE, PublishingActivity.this, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject meta = response.getJSONObject("meta");
							if( meta.getBoolean("ok") ){
								JSONObject j_res = response.getJSONObject("res");
								publicacion = new Publicacion(j_res);
								paintData();
								obtenerComentarios(null);
							}
							else{
								if( meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty() ) {
									mostrarMensajeError(meta.getString("message"));
								}
								else{
									mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
								}
							}
						}
						catch (Exception ex){
							Log.e(TAG, "Error", ex);
							mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The no-service message is shown when there is no HTTP response or
						// RequestUtil.validateErrorResponse returns false.
						if( error.networkResponse == null || !RequestUtil.validateErrorResponse(error, PublishingActivity.this) ) {
							mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
						}

					}
				});
		((App)getApplicationContext()).addToRequestQueue(request, null);
	}

	/**
	 * Loads a page of comments: a null fe_ultreq asks for the latest ones, a timestamp asks for
	 * those before it.
	 */
	public void obtenerComentarios(final String fe_ultreq){
		String url = App.SERVER_URL + "post/" + publicacion.getCo_public() + "/comentarios?last=true&" + (fe_ultreq != null ? "fe_ultreq=" + fe_ultreq : "");

		JsonVolleyRequest request = new JsonVolleyRequest(url, Request.Method.GET, Request.Priority.IMMEDIATE, PublishingActivity.this, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject meta = response.getJSONObject("meta");
							if( meta.getBoolean("ok") ){
								JSONArray j_res = response.getJSONArray("res");
								if( j_res != null && j_res.length() > 0) {
									List<Comentario> l_add = new ArrayList<>();

									for( int i = 0 ; i < j_res.length() ; i++ ) {
										l_add.add(new Comentario(j_res.getJSONObject(i)));
									}

									// The first full load replaces any comments taken from the
									// cache; later pages are added to what is already there.
									if( !primera_carga_terminada && fe_ultreq == null ){
										l_comentarios = new ArrayList<Comentario>();
										primera_carga_terminada = true;
									}

									// Any loaded comment with the same id as a fetched one is
									// dropped, so the fetched version takes its place without a
									// duplicate.
									for( Comentario c : l_add ){
										Iterator<Comentario> i = l_comentarios.iterator();
										while( i.hasNext() ) {
											Comentario co = i.next();
											if( co.getId_coment().intValue() == c.getId_coment().intValue() ) {
												i.remove();
												break;
											}
										}
									}

									// A page of ten or more is taken to mean older comments
									// remain: ten fetched shows the load-more row, seven hides it.
									if( !l_add.isEmpty() && l_add.size() >= 10 )
										existeComentariosAnteriores = true;
									else existeComentariosAnteriores = false;

									// Fetched comments go in front of those already loaded.
									l_comentarios.addAll(0, l_add);
									paintData();

									// Grabamos comentarios en memoria
									saveComentariosMemory();
								}
								else{
									// An empty page removes the load-more row.
									existeComentariosAnteriores = false;
									paintData();
								}
							}
							else{
								if( meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty() ) {
									mostrarMensajeError(meta.getString("message"));
								}

								paintData();
							}
						}
						catch (Exception ex){
							Log.e(TAG, "Error", ex);
							mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors without an HTTP response are ignored here, and the list keeps
						// what it has.
						if( error.networkResponse != null ) {
							RequestUtil.validateErrorResponse(error, PublishingActivity.this);
						}
					}
				});
		((App)getApplicationContext()).addToRequestQueue(request, null);
	}

	/**
	 * Reads this publication's comments from the cached object, keyed by the id as a string; they
	 * are shown only if no server page has arrived first, so cached data does not overwrite a
	 * server page already shown.
	 */
	private void obtenerComentariosMemoria(){
		if( coPublic != null || publicacion != null ) {
			Handler h = new Handler();
			h.post(new Runnable() {
				@Override
				public void run() {
					List<Comentario> l_p = new ArrayList<>();
					try {
						String j_p = ((App) getApplicationContext()).getPer_manager().getComentariosData(PublishingActivity.this);
						if (j_p != null) {
							JSONObject json = new JSONObject(j_p);
							if( json.has("" + coPublic) ){
								JSONArray j_f = json.getJSONArray("" + coPublic);
								for (int i = 0; i < j_f.length(); i++) {
									JSONObject j = j_f.getJSONObject(i);
									l_p.add(new Comentario(j));
								}
							}
						}
					} catch (Exception ex) {
						Log.e(TAG, "Error obteniendo las publicaciones de memoria", ex);
					}

					if (!primera_carga_terminada) {
						l_comentarios = l_p;
						paintData();
					}
				}
			});
		}
	}

	/**
	 * Stores up to 40 comments of l_comentarios under this publication's key, keeping the other
	 * publications' entries in the cached object.
	 */
	private void saveComentariosMemory() {
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				int pos = 0;
				JSONArray j_p = new JSONArray();
				for (Comentario c : l_comentarios) {
					// Comments with a service id are not stored; with 45 comments of which 3 have
					// one, the first 40 of the remaining 42 are written.
					if (c.getIdServicio() != null)
						continue;
					j_p.put(c.getJson());
					pos++;
					if (pos == 40)
						break;
				}
				try {
					String j_saved_string = ((App) getApplicationContext()).getPer_manager().getComentariosData(PublishingActivity.this);
					String toSave;
					if (j_saved_string != null) {
						JSONObject j_saved = new JSONObject(j_saved_string);
						j_saved.put("" + coPublic, j_p);
						toSave = j_saved.toString();
					} else {
						JSONObject j_saved = new JSONObject();
						j_saved.put("" + coPublic, j_p);
						toSave = j_saved.toString();
					}
					Log.d(TAG, "Grabando comentarios: " + toSave);
					((App) getApplicationContext()).getPer_manager().saveComentariosData(PublishingActivity.this, toSave);
				} catch (Exception ex) {
					Log.e(TAG, "Error guardando las publicaciones de memoria", ex);
				}
			}
		});

	}

	/**
	 * Rebuilds the adapter list in this order: publication, optional load-more row, pending
	 * comments, failed comments, then loaded comments; nothing is drawn until publicacion is set.
	 */
	public void paintData() {
		if( publicacion != null ){
			List lgeneral = new ArrayList();
			lgeneral.add(publicacion);

			if (existeComentariosAnteriores) {
				lgeneral.add(new MixedAdapter.MasComentarios());
			}

			// Agregamos los comentarios pendientes de envio
			for( GrabarComentarioSyncService s : comentariosPendientes ){
				Comentario c = new Comentario(s);
				lgeneral.add(c);
			}

			// Agregamos los comentarios fallidos
			for( GrabarComentarioSyncService s : comentariosFallidas ){
				Comentario c = new Comentario(s);
				lgeneral.add(c);
			}

			if (l_comentarios.size() > 0) {
				// A copy is handed over, so changes to the adapter's list and to l_comentarios
				// must be made separately.
				lgeneral.addAll(new ArrayList(l_comentarios));
			}

			adapter.setData(lgeneral);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Creates an empty, uniquely named JPEG in the shared Pictures directory and, as a side
	 * effect, keeps its URI in camera_photo_coment.
	 */
	private File createCameraImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		camera_photo_coment = Uri.fromFile(image);
		return image;
	}

	/**
	 * Shows the message in a Snackbar; any failure while showing it is swallowed.
	 */
	public void mostrarMensajeError(String men) {
		try{
			Snackbar.make(findViewById(android.R.id.content), men, Snackbar.LENGTH_LONG).show();
		}
		catch (Exception ex){}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
			case PHOTO_REQCOD:
				if (resultCode == RESULT_OK) {
					Log.d(TAG, "llego PHOTO_REQCOD");
					// The gallery returns a content URI; FileUtils.getPath turns it into a file
					// path so that camera_photo_coment.getPath() is a filesystem path, as in the
					// camera case.
					camera_photo_coment = imageReturnedIntent.getData();
					if (camera_photo_coment != null) {
						File f = new File(FileUtils.getPath(this, camera_photo_coment));
						camera_photo_coment = Uri.fromFile(f);
						addComentarioImage();
					}
				}
				break;
			case TAKE_PHOTO_REQCOD:
				if (resultCode == RESULT_OK) {
					Log.d(TAG, "llego TAKE_PHOTO_REQCOD");
					// The camera result's intent data is not used; the image is the file prepared
					// before launch, so a null field means no file is known.
					if (camera_photo_coment != null) {
						addComentarioImage();
					} else {
						Toast.makeText(this, "No se pudo obtener la imagen", Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}

	private void addComentarioImage(){
		delete_image_btn.setVisibility(View.VISIBLE);
		comentario_img.setVisibility(View.VISIBLE);

		// Waits 300 ms so the just-shown image view can be laid out; before layout getWidth()
		// returns 0 and the bitmap could not be scaled to it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = ImageUtil.getScaledBitmapByWidth(camera_photo_coment.getPath(), comentario_img.getWidth());
				comentario_img.setImageBitmap(bm);
			}
		}, 300);
	}

	/**
	 * Hides the preview and clears the attachment so the next send goes without an image.
	 */
	private void removeComentarioImage(){
		comentario_img.setImageResource(android.R.color.transparent);
		comentario_img.setVisibility(View.GONE);
		delete_image_btn.setVisibility(View.GONE);
		camera_photo_coment = null;
		id_arcadj = null;
	}

	/**
	 * Updates counters on the adapter's publication with this id: shares, consultations and
	 * comments each add one, and the last two also set their flag; other activity codes, or an id
	 * not in the adapter, change nothing.
	 */
	@Override
	public void updatePostCount(int co_public, int co_activi) {
		Publicacion pub = adapter.getPublicacion(co_public);
		if( pub != null ){
			switch (co_activi){
				case Actividad.COMPARTIR:
					pub.setCa_shares(pub.getCa_shares() + 1);
					break;
				case Actividad.CONSULTAR:
					pub.setIl_btncon(true);
					pub.setCa_consul(pub.getCa_consul() + 1);
					break;
				case Actividad.COMENTAR:
					pub.setIl_coment(true);
					pub.setCa_coment(pub.getCa_coment() + 1);
					break;
			}

			adapter.notifyDataSetChanged();
		}
	}

	@Override public void onBackPressed() {
		// When opened as the first screen, back opens FeedActivity and closes this activity.
		if( first_activity ){
			Intent i = new Intent(this, FeedActivity.class);
			startActivity(i);
			finish();
		}
		else super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow behaves like back; every item is reported as handled.
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	/**
	 * isBound guards unbindService; mService is the messenger to SenderService and stays null
	 * until connected.
	 */
	private boolean isBound = false;
	private Messenger mService = null;
	/**
	 * Rebuilt on each queue message: this publication's comments still waiting to be sent.
	 */
	private List<GrabarComentarioSyncService> comentariosPendientes = new ArrayList<>();
	/**
	 * Rebuilt on each history message: this publication's comments whose sending failed.
	 */
	private List<GrabarComentarioSyncService> comentariosFallidas = new ArrayList<>();

	// Recibe los mensajes enviados por el SenderService
	class IncomingHandler extends Handler {
		/**
		 * Runs on the UI thread, since the handler is created with the activity, so it can change
		 * the lists and views directly; any exception, such as a bad JSON entry, drops the rest of
		 * that message including the repaint.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case SenderService.MSG_SEND_COLA_UPDATE: {
						// Cola de servicios pendientes
						if (msg.obj != null) {
							// msg.obj is a JSON array string of serialized services.
							List<SyncService> cola = new ArrayList<>();
							JSONArray ja = new JSONArray((String) msg.obj);
							for (int i = 0; i < ja.length(); i++) {
								JSONObject j = ja.getJSONObject(i);
								cola.add(SyncService.fromJson(j));
							}

							// The pending list starts over each time, so a service that left the
							// queue disappears from the view.
							comentariosPendientes = new ArrayList<>();
							for (SyncService s : cola) {
								if (s instanceof GrabarComentarioSyncService && ((GrabarComentarioSyncService) s).getCoPublic().intValue() == coPublic.intValue()) {
									// Estado 2: servicio completado
									if (s.getEstado() == SyncService.ESTADO_FINALIZADO) {
										Log.d(TAG, "Llego un sevicio finalizado: " + s.getResponse());

										// A finished comment service's response holds the saved
										// comment under js_coment; it is appended to the end of
										// l_comentarios only if its id is new.
										JSONObject j_coment = new JSONObject(s.getResponse()).getJSONObject("js_coment");

										Comentario serv_comen = new Comentario(j_coment);

										// Agregamos el comentario solo si aún no existe
										boolean existecom = false;
										for( Comentario c :  l_comentarios ){
											if( c.getId_coment().intValue() == serv_comen.getId_coment().intValue() ){
												existecom = true;
												break;
											}
										}

										if( !existecom )
											l_comentarios.add(serv_comen);
									}
									// Estado 3: fallido, se muestra desde el historial (mensaje 6)
									else if (s.getEstado() != SyncService.ESTADO_FALLIDO) {
										// Services neither finished nor failed count as pending,
										// once per service id.
										boolean existependiente = false;
										for( GrabarComentarioSyncService c : comentariosPendientes ){
											if( c.getId() == s.getId() ){
												existependiente = true;
												break;
											}
										}
										if( !existependiente )
											comentariosPendientes.add((GrabarComentarioSyncService) s);
									}
								}
								else if( s instanceof GrabarActividadSyncService ){
									Log.d(TAG, "Llego un sevicio de grabado actividad: " + s.getResponse());
									if (s.getEstado() == SyncService.ESTADO_FINALIZADO) {
										// A finished activity service for this publication updates
										// its counters from the response.
										if( publicacion.getCo_public().intValue() == ((GrabarActividadSyncService) s).getCoPublic().intValue() ){
											publicacion.actualizarActividad(new JSONObject(s.getResponse()));
										}
									}
								}
							}

							Log.d(TAG, "Cola de servicio cola actualizando: " + comentariosPendientes.size());
							paintData();
						}
					}
					break;
					case SenderService.MSG_SEND_HISTORIAL_UPDATE: {
						// Historial de servicios; estado 3: fallido
						if (msg.obj != null) {
							List<SyncService> cola = new ArrayList<>();
							JSONArray ja = new JSONArray((String) msg.obj);
							for (int i = 0; i < ja.length(); i++) {
								JSONObject j = ja.getJSONObject(i);
								cola.add(SyncService.fromJson(j));
							}

							// Failed comments come only from the history, rebuilt on each message.
							comentariosFallidas = new ArrayList<>();
							for (SyncService s : cola) {
								if (s instanceof GrabarComentarioSyncService && ((GrabarComentarioSyncService) s).getCoPublic().intValue() == coPublic.intValue()) {
									if (s.getEstado() == SyncService.ESTADO_FALLIDO) {
										comentariosFallidas.add((GrabarComentarioSyncService) s);
									}
								}
							}

							Log.d(TAG, "Cola de servicio historial actualizando: " + comentariosFallidas.size());
							paintData();
						}
					}
					break;
					default:
						super.handleMessage(msg);
				}
			}
			catch (Exception ex){
				Log.e(TAG, "Error en el mensaje recibido", ex);
			}
		}
	};

	/**
	 * Reply channel given to SenderService so it can post queue and history updates to
	 * IncomingHandler.
	 */
	final Messenger serviceMessenger = new Messenger(new IncomingHandler());

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder so messages can be sent to the service.
			mService = new Messenger(service);

			try {
				// Registro del cliente para recibir las colas 5 y 6
				ServiceBindRequest sbr = new ServiceBindRequest();
				sbr.addType(SenderService.MSG_SEND_COLA_UPDATE);
				sbr.addType(SenderService.MSG_SEND_HISTORIAL_UPDATE);
				Message msg = Message.obtain(null, SenderService.MSG_REGISTER_CLIENT, sbr);
				// replyTo tells the service where to deliver the registered update types.
				msg.replyTo = serviceMessenger;
				mService.send(msg);
			}
			catch (RemoteException e) {
				Log.e(TAG, "Activity no se pudo conectar al servicio", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the messenger is dropped; the binding itself stays until doUnbindService.
			mService = null;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop means queue updates arrive only between these
		// two calls; BIND_AUTO_CREATE creates the service if it is not running.
		doBindService();
	}

	@Override
	public void onStop() {
		super.onStop();
		doUnbindService();
	}

	void doBindService() {
		bindService(new Intent(this, SenderService.class), mConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	void doUnbindService() {
		if (isBound) {
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null) {
				try {
					// Unregisters the same messenger so the service stops posting to this
					// activity; a failed send is ignored and unbinding goes on.
					Message msg = Message.obtain(null, SenderService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = serviceMessenger;
					mService.send(msg);
				}
				catch (RemoteException e) {

				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			// Reset so a later stop without a new bind does not unbind twice.
			isBound = false;
		}
	}

}
