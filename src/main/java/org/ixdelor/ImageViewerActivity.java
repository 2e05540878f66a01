/*
 * Full-screen image viewer that gets either a file id or a post and/or comment through intent
 * extras. With a file id it loads just that image and hides the description panel. Otherwise it
 * lists the post and comment below the image with MixedAdapter and loads the first file of the
 * post, or of the comment when no post was passed. A PhotoViewAttacher added after a short delay
 * gives the image zoom, and in the post or comment case a tap slides the description and toolbar
 * in or out. The activity also takes count and post-update callbacks that change the listed items
 * and redraw the list.
 */
package org.ixdelor;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vlonjatg.progressactivity.ProgressActivity;

import java.util.ArrayList;
import java.util.List;

import org.ixdelor.adapter.MixedAdapter;
import org.ixdelor.interfaz.IUpdatePublicacion;
import org.ixdelor.interfaz.UpdatePublishCounts;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Comentario;
import org.ixdelor.model.Publicacion;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerActivity extends ActionBarActivity implements UpdatePublishCounts, IUpdatePublicacion {

    private ProgressActivity imagen_loading;
    private Toolbar toolbar;
    private TextView toolbar_title;
    private ImageView imagen_img;
    private View descripcion_lyt;
    private static final String TAG = "ImageViewerActivity";
    public static final String PARAM_PUBLICACION = "publicacion";
    public static final String PARAM_COMENTARIO = "comentario";
    public static final String PARAM_ARCHIVO = "archivo";
    private Publicacion publicacion_param;
    private Comentario comentario_param;
    /**
     * A positive value selects single-file mode; 0, the default when the extra is absent, selects
     * post or comment mode.
     */
    private int archiv_param;
    private ListView data_lv;
    /**
     * Mixed list of Publicacion and Comentario items fed to the adapter; it is only created in
     * post or comment mode.
     */
    private List l_data;
    private MixedAdapter adapter;
    /**
     * Zoom handler for imagen_img, created only after the delay in paintData.
     */
    private PhotoViewAttacher atacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras leave the post and comment null and the file id 0.
            publicacion_param = (Publicacion) extras.get(PARAM_PUBLICACION);
            comentario_param = (Comentario) extras.get(PARAM_COMENTARIO);
            archiv_param = extras.getInt(PARAM_ARCHIVO, 0);

        }
        imagen_img = (ImageView) findViewById(R.id.imagen_img);
        imagen_loading = (ProgressActivity)findViewById(R.id.imagen_loading);
        toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        descripcion_lyt = findViewById(R.id.descripcion_lyt);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        data_lv = (ListView)findViewById(R.id.data_lv);

        setSupportActionBar(toolbar);
        // The title goes into toolbar_title instead of the action bar's own title; home acts as an
        // up button handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        paintData();

    }

    /**
     * Chooses the display mode from archiv_param and fills the image, title and list.
     */
    private void paintData() {

        if(archiv_param > 0){
            ((App)getApplicationContext()).getBm_manager().setArchivBitmap(imagen_img, archiv_param, null);
            toolbar_title.setText("Imagen");
           findViewById(R.id.descripcion_lyt).setVisibility(View.GONE);

            // The zoom attacher is set up 200 ms after the bitmap load has been started. This mode
            // adds no tap listener, so the hidden description panel never slides in.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    atacher = new PhotoViewAttacher(imagen_img);
                }
            }, 200);
        }else {
            // When both a post and a comment are passed, both are listed with the post first, but
            // the image and title come from the post.
            l_data = new ArrayList<Object>();
            if (publicacion_param != null) {
                l_data.add(publicacion_param);
            }
            if (comentario_param != null) l_data.add(comentario_param);
            adapter = new MixedAdapter(this, l_data);
            // Viewer-specific row layouts for comments and posts.
            adapter.setComentario_layout(R.layout.row_imageview_comentario);
            adapter.setPublicacion_layout(R.layout.publish_imageviewer_item);
            data_lv.setAdapter(adapter);

            if (publicacion_param != null) {
                toolbar_title.setText("Publicación");
                ((App) getApplicationContext()).getBm_manager().setArchivBitmap(imagen_img, publicacion_param.getJs_archiv().get(0), null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        atacher = new PhotoViewAttacher(imagen_img);

                        atacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                Log.d(TAG, "Onclick a la imagen");
                                showDescription();
                            }
                        });
                    }
                }, 200);
            } else if (comentario_param != null) {
                toolbar_title.setText("Comentario");
                ((App) getApplicationContext()).getBm_manager().setArchivBitmap(imagen_img, comentario_param.getJs_archiv().get(0), null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        atacher = new PhotoViewAttacher(imagen_img);

                        atacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                Log.d(TAG, "Onclick a la imagen");
                                showDescription();
                            }
                        });
                    }
                }, 200);
            }
        }
    }
    /**
     * Toggles the description panel and the toolbar together, and both move by the panel's height.
     * With a 200 px panel, hiding slides the panel from 0 to +200 and the toolbar from 0 to -200,
     * and showing runs the reverse. Each view's visibility is set only when its 300 ms animation
     * ends.
     */
    private void showDescription(){

        // Visibility is read before animating, so a tap made during an animation still sees the
        // state from before the previous tap.
        final boolean wasShowing = (descripcion_lyt.getVisibility() == View.VISIBLE)?true:false;
        Animation animDesc;
        Animation animTool;
        if(wasShowing){
            animDesc = new TranslateAnimation(0, 0, 0, descripcion_lyt.getHeight());
            animTool = new TranslateAnimation(0, 0, 0, -descripcion_lyt.getHeight());

        }else {
            animDesc = new TranslateAnimation(0, 0, descripcion_lyt.getHeight(), 0);
            animTool = new TranslateAnimation(0, 0, -descripcion_lyt.getHeight(), 0);

        }
        animDesc.setDuration(300);
        animTool.setDuration(300);

        animDesc.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(wasShowing) {
                    // INVISIBLE keeps the panel's space in the layout.
                    descripcion_lyt.setVisibility(View.INVISIBLE);
                }else{
                    descripcion_lyt.setVisibility(View.VISIBLE);

                }
            }
        });
        animTool.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(wasShowing) {
                    toolbar.setVisibility(View.INVISIBLE);
                }else{
                    toolbar.setVisibility(View.VISIBLE);

                }
            }
        });
        descripcion_lyt.startAnimation(animDesc);
        toolbar.startAnimation(animTool);
    }


    /**
     * Applies a consult or share to every listed post with that id. CONSULTAR marks the consult
     * button and adds one consult, COMPARTIR adds one share, and any other code changes nothing.
     */
    @Override
    public void updatePostCount(int co_public, int co_activi) {
        for(Object obj : l_data){
            if(obj instanceof Publicacion && ((Publicacion)obj).getCo_public() == co_public){

                Publicacion p = (Publicacion)obj;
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

    /**
     * Redraws the list once a listed post has the same id as post; the listed item itself is not
     * replaced by post.
     */
    @Override
    public void onUpdatePostData(Publicacion post) {
        for(Object obj : l_data){
            // Compare the Integer ids by value, not by reference
            if(obj instanceof Publicacion && (((Publicacion)obj).getCo_public() == post.getCo_public()
                    || (((Publicacion)obj).getCo_public() != null && ((Publicacion)obj).getCo_public().equals(post.getCo_public())))){

                adapter.notifyDataSetChanged();
                break;

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Only home is handled, by going back, yet every item is reported as consumed by returning
        // true.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
