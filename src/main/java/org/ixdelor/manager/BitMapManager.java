/*
 * Loads bitmaps for ImageViews, either from app resources or by archiv id. An archiv id is looked
 * up in memory first, then in a PNG file in the cache dir, and then on the server. setArchivBitmap
 * records which id the view wants, then either sets a memory hit at once or starts
 * AsyncSetArchivImage. That task's background step checks the disk file and, on a miss, queues one
 * Volley request per id. Views asking for an id that is already being fetched join its waiting
 * list. The response fills both caches and then sets the bitmap on each waiting view that still
 * wants that id. downloadArchivBitmap runs the same path without a view, to prefetch.
 */
package org.ixdelor.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.ixdelor.App;
import org.ixdelor.reqest.BitmapVolleyRequest;

/**
 * Resource bitmaps stay in a plain map for good. Archiv bitmaps sit in a size-bounded LRU backed
 * by files in the app cache dir. m_downloads_archiv maps each archiv id being fetched to the
 * ImageViews waiting for it; the background task and the main thread share it under its own lock.
 * m_view_archiv holds the id each view last asked for, so a late result for another id is dropped.
 */
public class BitMapManager {

    private static final String TAG = "BitMapManager";

    /**
     * The "id" in this name is replaced by the archiv id to form the cache file name, e.g. id 42
     * gives archiv_42 in the cache dir; saveImageInCache and getImageFromCache must build it the
     * same way.
     */
    private static final String TEMPLATE_FILE = "archiv_id";

    /**
     * LRU capacity in kilobytes, a tenth of the VM's max heap; e.g. a 256 MB heap is 262144 KB,
     * giving a cap of 26214 KB.
     */
    private int cacheSize ;

    private final Map<Integer, Bitmap> m_bitmaps_resid = new HashMap<>();
    private LruCache<Integer, Bitmap> m_bitmaps_archiv ;

    /**
     * Also serves as the lock for every access to this map, from both background tasks and the
     * main thread; a key being present means a download for that id is in flight, so no second
     * request is made.
     */
    private Map<Integer, List<WeakReference<ImageView>>> m_downloads_archiv ;

    /**
     * Weak keys let discarded views drop out; each setArchivBitmap call overwrites the view's
     * entry, and results for any other id are ignored.
     */
    private final Map<ImageView, Integer> m_view_archiv = new WeakHashMap<>();

    public BitMapManager(){
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cacheSize = maxMemory / 10;

        Log.d(TAG, "Creando m_bitmaps_archiv con Lrucache size -> "+cacheSize+"kb");

        m_bitmaps_archiv = new LruCache<Integer,Bitmap>(cacheSize){
            // Weighs entries in whole KB to match cacheSize: a 4,194,304-byte bitmap counts 4096,
            // and one under 1024 bytes counts 0.
            @Override
            protected int  sizeOf(final Integer key, final Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        m_downloads_archiv = new HashMap<>();
    }

    /**
     * Decodes a resource only on its first request; entries in this map are never evicted.
     */
    public Bitmap getBitMapByResId(Resources res, int resid){
        Bitmap src;
        if (m_bitmaps_resid.get(resid) != null)
        {    src = m_bitmaps_resid.get(resid); }
        else{
            src = BitmapFactory.decodeResource(res, resid);
            m_bitmaps_resid.put(resid, src);
        }
        return src;
    }

    /**
     * Scales a resource taller than container_height down to that height, keeping its aspect
     * ratio, e.g. 800x600 in a 300 container becomes 400x300, and recycles the source. Entries are
     * keyed by resid alone and share the map with getBitMapByResId, so the first call for a resid
     * fixes the bitmap that later calls of either method get.
     */
    public Bitmap getScalsedBitMapByResId(Resources res, int resid, int container_height){
        Log.d(TAG, "creating scled bitmap: "+container_height);
        Bitmap b_res;
        if (m_bitmaps_resid.get(resid) != null)
        {    b_res = m_bitmaps_resid.get(resid); }
        else{
            Bitmap src = BitmapFactory.decodeResource(res, resid);
            if( src.getHeight() > container_height)
            {
                int new_height = container_height;
                int new_width = (int)Math.round( ((new_height * 1.0) / (src.getHeight() * 1.0)) * 1.0 * src.getWidth() * 1.0);

                b_res = Bitmap.createScaledBitmap(src, new_width, new_height, false);
                src.recycle();
                m_bitmaps_resid.put(resid, b_res);
            }
            else
            {
                m_bitmaps_resid.put(resid, src);
                b_res = src;
            }
        }
        return b_res;
    }

    /**
     * Synchronous lookup in memory and then on disk; it never downloads and returns null when both
     * miss.
     */
    public Bitmap getBitMapByArchivId(Integer id){
        Bitmap bm = null;
        if (m_bitmaps_archiv.get(id) != null)
            bm = m_bitmaps_archiv.get(id);
        else{
            bm = getImageFromCache(id);
            if (bm != null) addBitMapByArchivId(id, bm);
        }
        return bm;
    }

    /**
     * Writes the PNG on the calling thread, so the bitmap can be read back from disk after LRU
     * eviction.
     */
    public void addBitMapByArchivId(Integer id, Bitmap bm){
        m_bitmaps_archiv.put(id, bm);
        //cache memory
        saveImageInCache(bm, id);
    }


    /**
     * Prefetch at LOW priority with no view; the result only fills the caches.
     */
    public void downloadArchivBitmap(Integer id_archiv){
        if (m_bitmaps_archiv.get(id_archiv) == null){
            new AsyncSetArchivImage(null, id_archiv, null, Request.Priority.LOW).execute();
        }
    }

    /**
     * metodo principal para obtener un bitmap en base a un identificador de archiv, si este no esta en memoria
     * realiza la solicitud al servidor, y lo agrega a un view especifico cuando se obtenga la respuesta
     * @param view
     * @param id_archiv
     */
    public void setArchivBitmap(ImageView view, Integer id_archiv, Integer resIdPlaceHolder){
        try {
            // Clearing first stops a reused view from showing its old image while the new one
            // loads.
            if (view != null) view.setImageDrawable(null);
            // Registered before any async work, so older tasks and downloads for other ids leave
            // this view alone.
            if (view != null) m_view_archiv.put(view, id_archiv);

            if (m_bitmaps_archiv.get(id_archiv) != null) {
                if (view != null) view.setImageBitmap(m_bitmaps_archiv.get(id_archiv));
            }
            else {
                // On a memory miss the task shows the disk copy, or the placeholder while a
                // download runs; a downloaded bitmap arrives later through the listener in
                // downloadArchiv.
                new AsyncSetArchivImage(view, id_archiv, resIdPlaceHolder, Request.Priority.IMMEDIATE).execute();
            }
        }
        catch (Exception ex){
            Log.e(TAG, "Error insertando foto", ex);
        }
    }

    /**
     * Runs on the task's background thread. It returns null when id_archiv is 0 or less, or when a
     * download is needed, because downloadArchiv only enqueues the request.
     */
    private Bitmap getBitMapByArchivId(Integer id_archiv, WeakReference<ImageView> view, Request.Priority prioridad){
        Bitmap bm = null;
        if (id_archiv <= 0) return bm;
        //se quita este ImageView de las otras listas de descarga y se limpian las referencias muertas
        synchronized (m_downloads_archiv) {
            Iterator<Map.Entry<Integer, List<WeakReference<ImageView>>>> it_downloads = m_downloads_archiv.entrySet().iterator();
            try {
                while (it_downloads.hasNext()) {
                    Map.Entry<Integer, List<WeakReference<ImageView>>> pair = it_downloads.next();
                    Iterator<WeakReference<ImageView>> it_views = pair.getValue().iterator();
                    while (it_views.hasNext()) {
                        WeakReference<ImageView> v = it_views.next();
                        // A prefetch stores a reference holding null, which a later sweep removes
                        // here.
                        if (v == null || v.get() == null) it_views.remove();
                        else {
                            if (view != null && v.get().equals(view.get())) {
                                Log.d(TAG, "Se esta removiendo un ImageView que estaba en 2 listas de descarga");
                                it_views.remove();
                            }
                        }
                    }
                }
            }catch (Exception ex){
                Log.e(TAG, "Error al revisar si el IMageView tiene llamado en otras descargas", ex);
            }
        }
        if (m_bitmaps_archiv.get(id_archiv) != null)
        {    bm = m_bitmaps_archiv.get(id_archiv); }
        else{
            bm = getImageFromCache(id_archiv);
            if (bm != null)
                m_bitmaps_archiv.put(id_archiv, bm);
            else{
                synchronized (m_downloads_archiv) {
                    // Only the first requester for an id starts a download; later ones join its
                    // list, get null now, and get the bitmap when the response arrives.
                    if (!m_downloads_archiv.containsKey(id_archiv)) {
                        List<WeakReference<ImageView>> l_views = new ArrayList<>();
                        l_views.add(view); m_downloads_archiv.put(id_archiv, l_views);
                        bm = downloadArchiv(id_archiv, prioridad);
                    }
                    else {
                        m_downloads_archiv.get(id_archiv).add(view);
                    }
                }
            }
        }
        return bm;
    }

    /**
     * Overwrites the id's file with a lossless PNG; a failure is only logged, and the memory copy
     * stays.
     */
    private void saveImageInCache(Bitmap bm, Integer id) {

        FileOutputStream out = null;
        try {
            File f = new File(App.getContext().getCacheDir(), TEMPLATE_FILE.replace("id", "" + id));
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ex){
            Log.e(TAG, "Error guardando imagen", ex);
        }
        finally {
            try
            {if (out != null ){ out.close();} }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing, cannot be decoded or fails to read, which callers
     * treat as a cache miss.
     */
    private Bitmap getImageFromCache(Integer id) {

        Bitmap bm = null;
        FileInputStream fis = null;
        try {
            File f = new File(App.getContext().getCacheDir(), TEMPLATE_FILE.replace("id", "" + id));
            if(f.exists()){
                fis = new FileInputStream(f) ;
                bm = BitmapFactory.decodeStream(fis);
            }
        } catch (Exception ex){
            Log.e(TAG, "Error obteniendo imagen", ex);
        }
        finally {
            try
            {if (fis != null ){ fis.close();} }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return bm;
    }

    /**
     * Enqueues a GET for App.SERVER_URL + "archiv/" + id on the App request queue and returns null
     * at once. On error the pending entry is removed, so a later request starts a fresh download.
     */
    private Bitmap downloadArchiv(final int id_archiv, final Request.Priority prioridad){
        BitmapVolleyRequest request = new BitmapVolleyRequest(
                App.SERVER_URL + "archiv/"+id_archiv,Request.Method.GET, prioridad,
                App.getContext(), null, null,
                1024, 1024, null,
                new Response.Listener<Bitmap>()
                     {
                         @Override
                         public void onResponse(Bitmap response)
                         {
                             // Caching and the PNG write run in doInBackground; onPostExecute
                             // returns to the main thread to update the views.
                             new AsyncTask<Bitmap, Object, Bitmap>() {
                                 @Override
                                 protected void onPostExecute(Bitmap bitmap) {
                                     synchronized (m_downloads_archiv) {
                                         if (bitmap != null ){
                                             List<WeakReference<ImageView>>  l_views = m_downloads_archiv.get(id_archiv);
                                             if(l_views != null){
                                                 Iterator<WeakReference<ImageView>> it_views = l_views.iterator();
                                                 while(it_views.hasNext()){
                                                     try {
                                                         ImageView view = it_views.next().get();
                                                         // Skips views that have since been asked for another
                                                         // id.
                                                         if(view != null && Integer.valueOf(id_archiv).equals(m_view_archiv.get(view))){ view.setImageBitmap(bitmap); }
                                                     } catch (Exception ex){
                                                         Log.e(TAG, "Error insertando imagen en view solicitante", ex);
                                                     }
                                                 }//while
                                             }//if
                                         }//if
                                         // Removed even when caching failed, so the next request
                                         // for this id downloads again.
                                         m_downloads_archiv.remove(id_archiv);
                                     }
                                 } // onPostExecute

                                 @Override
                                 protected Bitmap doInBackground(Bitmap[] bitmaps) {
                                     try {
                                         if (bitmaps[0] != null) {
                                             Bitmap bitmap = bitmaps[0];
                                             m_bitmaps_archiv.put(id_archiv, bitmap);
                                             saveImageInCache(bitmap, id_archiv);
                                             return bitmap;
                                         }
                                     }catch(Exception ex){
                                         Log.e(TAG, "Error guardando imagen en cache", ex);
                                     }
                                     return null;
                                 } // doInBackground
                             }.execute(response);
                         }
                     },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                Log.e(TAG, "Error descargando archiv",  error );
                                // Waiting views keep the placeholder their tasks already set.
                                synchronized (m_downloads_archiv) { m_downloads_archiv.remove(id_archiv); }
                            }
                        }
        ) ;
        ((App) App.getContext().getApplicationContext()).addToRequestQueue(request, null);
        return null;
    }

    /**
     * One view-and-id request: the background step finds or schedules the bitmap, and the
     * main-thread step applies it only if the view still wants this id.
     */
    class AsyncSetArchivImage extends AsyncTask<Object,Object,Bitmap> {

        /**
         * Weak, so a pending task does not keep a discarded view alive; it holds null for a
         * prefetch.
         */
        WeakReference<ImageView> viewReference;
        Integer id_archiv;
        Integer resIdPlaceHolder;
        Request.Priority prioridad;

        public AsyncSetArchivImage(ImageView view, Integer id_archiv, Integer resIdPlaceHolder, Request.Priority prioridad){
            viewReference = new WeakReference<>(view);
            this.id_archiv = id_archiv;
            this.resIdPlaceHolder = resIdPlaceHolder;
            this.prioridad = prioridad;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = viewReference.get();
            if(view != null && id_archiv.equals(m_view_archiv.get(view))){
                if(bitmap != null)
                {
                    Bitmap view_bm = null;
                    try{
                        // Fails when the view has no drawable or a non-bitmap one, leaving view_bm
                        // null so the new bitmap is set.
                        view_bm =  ((BitmapDrawable) view.getDrawable()).getBitmap();
                    }catch (Exception ex) { }
                    if (view_bm != null) {
                        Log.d(TAG, "Se obtuvo el botmap del view!!!");
                        // Avoids resetting pixels the view already shows.
                        if (!view_bm.sameAs(bitmap)) {
                            Log.d(TAG, "Los bitmpas son diferentes!!!");
                            view.setImageBitmap(bitmap);
                        }
                    }
                    else view.setImageBitmap(bitmap);
                }
                else{
                    // A null result means the id was invalid, or a download is pending or failed;
                    // the placeholder, or transparent when none was given, fills the view
                    // meanwhile.
                    if(resIdPlaceHolder != null) view.setImageResource(resIdPlaceHolder);
                    else {
                        view.setImageResource(android.R.color.transparent);
                    }
                }
            }
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            return getBitMapByArchivId(id_archiv, viewReference, prioridad) ;
        }
    } //AsyncSetArchivImage
}
