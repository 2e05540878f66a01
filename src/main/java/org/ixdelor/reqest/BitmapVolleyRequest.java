/*
 * Volley calls getHeaders, getParams and getPriority when it sends the request, then
 * parseNetworkResponse on a network thread, then deliverResponse with the decoded bitmap. The
 * header map is filled once in the constructor from the App's Sesion, so the session token is read
 * at construction time. Decoding takes a lock shared by every instance, and the bitmap is stored
 * in BitMapManager before it is delivered. A null bitmap or any thrown error becomes a ParseError
 * sent to the error listener.
 */
package org.ixdelor.reqest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.ixdelor.App;

/**
 * Request that decodes the body as a Bitmap no larger than maxWidth x maxHeight (0 means no limit
 * on that side; the aspect ratio is kept). It sends the session token in the "crd" header. When
 * id_archiv is given, the decoded bitmap is also stored in the app's BitMapManager under that id.
 */
public class BitmapVolleyRequest extends Request<Bitmap> {
    private static final String TAG = "BitmapVolleyRequest";

    // Decoding is done one at a time, like Volley's ImageRequest, to bound memory use.
    private static final Object DECODE_LOCK = new Object();

    /**
     * Built once and returned as the same map on every getHeaders call, so a token set after
     * construction never reaches this request.
     */
    private Map<String,String> m_header = new HashMap<String,String>();
    private Map<String,String> m_params = null;
    private Priority priority = Priority.NORMAL;

    private final Context context;
    private final Bitmap.Config decodeConfig;
    private final int maxWidth;
    private final int maxHeight;
    private final Integer id_archiv;

    private final Response.Listener<Bitmap> listener;

    public BitmapVolleyRequest(String url, int req_type, Priority priority, Context context, Map<String,String> params,
            Bitmap.Config decodeConfig, int maxWidth, int maxHeight, Integer id_archiv,
            Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        super(req_type, url, errorListener);
        this.listener = listener;
        this.m_params = params;
        if (priority != null)
            this.priority = priority;
        // This context is cast to App later, so the application class must be App or a
        // ClassCastException follows.
        this.context = context.getApplicationContext();
        this.decodeConfig = decodeConfig != null ? decodeConfig : Bitmap.Config.ARGB_8888;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.id_archiv = id_archiv;

        String token = ((App) this.context).getSesion().getToken();
        if (token != null)
            m_header.put("crd", token);
        Log.d(TAG, "A consultar URL: "+url);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return m_header;
    }

    @Override
    public Map<String,String> getParams() throws AuthFailureError {
        return m_params;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // The lock is static, so two requests never decode at the same time, even on separate
        // network threads.
        synchronized (DECODE_LOCK) {
            try {
                Bitmap bitmap = decode(response.data);
                if (bitmap == null)
                    return Response.error(new ParseError(response));
                // Stored here, on the network thread, so the file write stays off the main thread.
                if (id_archiv != null)
                    ((App) context).getBm_manager().addBitMapByArchivId(id_archiv, bitmap);
                return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Sin memoria decodificando " + getUrl(), e);
                return Response.error(new ParseError(e));
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                return Response.error(new ParseError(e));
            }
        }
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = decodeConfig;
        if (maxWidth == 0 && maxHeight == 0)
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // First only the size, then a power-of-two subsample, then an exact scale down if needed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        // A body that is not an image leaves the bounds unset, and the null result becomes a
        // ParseError.
        if (actualWidth <= 0 || actualHeight <= 0)
            return null;

        int desiredWidth = actualWidth;
        int desiredHeight = actualHeight;
        // Example: a 4000x3000 image with max 1000x1000 gives 1000x750 here, because the height
        // check below then passes.
        if (maxWidth > 0 && desiredWidth > maxWidth) {
            desiredHeight = (int) (desiredHeight * ((double) maxWidth / desiredWidth));
            desiredWidth = maxWidth;
        }
        if (maxHeight > 0 && desiredHeight > maxHeight) {
            desiredWidth = (int) (desiredWidth * ((double) maxHeight / desiredHeight));
            desiredHeight = maxHeight;
        }
        // With a very thin image, such as 10000x5 and maxWidth 100, the height would round down to
        // 0.
        desiredWidth = Math.max(desiredWidth, 1);
        desiredHeight = Math.max(desiredHeight, 1);

        int sampleSize = 1;
        // Continuing 4000x3000 to 1000x750: 2 passes, 4 passes (1000x750), and 8 fails, so the
        // decode at 1/4 needs no scaling.
        while (actualWidth / (sampleSize * 2) >= desiredWidth && actualHeight / (sampleSize * 2) >= desiredHeight)
            sampleSize *= 2;

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Example: 3000x2000 with max 1000x1000 wants 1000x666 and samples at 2 to 1500x1000, so
        // it still needs this exact scale.
        if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
            Bitmap bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
            // createScaledBitmap may return its input unchanged, and recycling it then would ruin
            // the returned bitmap.
            if (bitmap != tempBitmap)
                tempBitmap.recycle();
            return bitmap;
        }
        return tempBitmap;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        listener.onResponse(response);
    }
}
