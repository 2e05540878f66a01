package org.ixdelor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, models and background jobs.
 */
public class Util extends JsonUtil {

    private static final String TAG = "Util";

    // Base of the YouTube video info call; the video id is appended. A run can point it elsewhere
    // with the system property ixdelor.youtube.
    private static final String YOUTUBE_INFO_URL = System.getProperty("ixdelor.youtube", "https://www.googleapis.com/youtube/v3/videos?part=snippet&id=");

    // Group 1: id of a youtube.com/watch link, group 2: id of a youtu.be link.
    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "https?://(?:www\\.|m\\.)?youtube\\.com/watch\\?(?:[\\w\\-=%]*&)*v=([\\w\\-]{11})[\\w\\-&=%#]*"
            + "|https?://youtu\\.be/([\\w\\-]{11})(?:\\?[\\w\\-&=%#]*)?");

    // ---- JSON: the getters of JsonUtil, plus getDoubleFromJson ----

    public static Double getDoubleFromJson(JSONObject j, String name, Double default_value) {
        Double d = default_value;
        try {
            if (j.has(name) && !j.getString(name).equals("null"))
                d = j.getDouble(name);
        } catch (Exception e) {}
        return d;
    }

    // ---- Red ----

    /**
     * Form body "k1=v1&k2=v2", keys and values URL-encoded as UTF-8; a null value is sent empty.
     */
    public static String getUrlQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(e.getValue() != null ? e.getValue() : "", "UTF-8"));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error codificando parametros", ex);
        }
        return sb.toString();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ---- Credenciales ----

    /**
     * MD5 of the UTF-8 text as 32 lowercase hex digits.
     */
    public static String getMd5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception ex) {
            Log.e(TAG, "Error generando md5", ex);
            return null;
        }
    }

    /**
     * Token text {"no_correo":email,"pw_usuari":md5,"fb_usuari":fbId}; null members are left out.
     * The caller encrypts it with CryptoLocal.
     */
    public static String generateToken(String no_correo, String pw_usuari, Long fb_usuari) {
        JSONObject j = new JSONObject();
        try {
            if (no_correo != null)
                j.put("no_correo", no_correo);
            if (pw_usuari != null)
                j.put("pw_usuari", pw_usuari);
            if (fb_usuari != null)
                j.put("fb_usuari", fb_usuari);
        } catch (Exception ex) {
            Log.e(TAG, "Error generando token", ex);
        }
        return j.toString();
    }

    // ---- Fechas ----

    /**
     * Short age of a date: "ahora" under a minute, then "5m", "3h", "2d" up to a week, then
     * "dd/MM" (with "/yy" when the year is not the current one). A null date gives "".
     */
    public static String getAbrevDate(Date date) {
        if (date == null)
            return "";
        long diff = System.currentTimeMillis() - date.getTime();
        long minutos = diff / (60 * 1000);
        if (minutos < 1)
            return "ahora";
        if (minutos < 60)
            return minutos + "m";
        long horas = minutos / 60;
        if (horas < 24)
            return horas + "h";
        long dias = horas / 24;
        if (dias < 7)
            return dias + "d";
        Calendar c = Calendar.getInstance();
        int anio_actual = c.get(Calendar.YEAR);
        c.setTime(date);
        String formato = c.get(Calendar.YEAR) == anio_actual ? "dd/MM" : "dd/MM/yy";
        return new SimpleDateFormat(formato, Locale.getDefault()).format(date);
    }

    // ---- Pantalla ----

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void openKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void closeKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    // ---- Filtros de texto ----

    /**
     * Drops every character in bloqueados from what is typed or pasted.
     */
    public static InputFilter newTextFilter(final char[] bloqueados) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return filtrar(source, start, end, bloqueados, false);
            }
        };
    }

    /**
     * Keeps only letters and spaces, and also drops every character in bloqueados.
     */
    public static InputFilter newOnlytextFilter(final char[] bloqueados) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return filtrar(source, start, end, bloqueados, true);
            }
        };
    }

    // null keeps the input as is (InputFilter contract); otherwise the kept characters.
    private static CharSequence filtrar(CharSequence source, int start, int end, char[] bloqueados, boolean solo_texto) {
        StringBuilder sb = new StringBuilder();
        boolean cambio = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean quitar = solo_texto && !(Character.isLetter(c) || Character.isSpaceChar(c));
            if (!quitar && bloqueados != null) {
                for (char b : bloqueados) {
                    if (b == c) {
                        quitar = true;
                        break;
                    }
                }
            }
            if (quitar)
                cambio = true;
            else
                sb.append(c);
        }
        return cambio ? sb.toString() : null;
    }

    // ---- YouTube ----

    /**
     * Video id -> the link exactly as found in the text (youtube.com/watch?v= and youtu.be/ links
     * with http or https), in order of appearance; the first link of a repeated id wins.
     */
    public static Map<String, String> getYoutubeIds(String text) {
        Map<String, String> ids = new LinkedHashMap<>();
        if (text == null)
            return ids;
        Matcher m = YOUTUBE_PATTERN.matcher(text);
        while (m.find()) {
            String id = m.group(1) != null ? m.group(1) : m.group(2);
            if (!ids.containsKey(id))
                ids.put(id, m.group());
        }
        return ids;
    }

    public static String getYoutubeInfoUrl(String id) {
        return YOUTUBE_INFO_URL + id;
    }
}
