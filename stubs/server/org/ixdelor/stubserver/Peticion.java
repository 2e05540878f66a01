package org.ixdelor.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One request to the stand-in server, read whole: the path under /api_v2/, the query, the
 * headers and the body fields. Bodies come as x-www-form-urlencoded (Volley and the background
 * jobs, plain or chunked) or multipart/form-data (the archiv uploads and user/registerdet from
 * DefaultHttpClient, whose text parts are ISO-8859-1).
 */
class Peticion {

    final String metodo;
    /** Path without the leading "/api_v2/" (or "/"), e.g. "post/12/comentarios". */
    final String ruta;
    final Map<String, String> campos = new HashMap<>();
    final Map<String, Archivo> archivos = new HashMap<>();
    final String host;
    private final HttpExchange exchange;

    static class Archivo {
        final byte[] datos;
        final String tipo;

        Archivo(byte[] datos, String tipo) {
            this.datos = datos;
            this.tipo = tipo;
        }
    }

    Peticion(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.metodo = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/api_v2/"))
            path = path.substring("/api_v2/".length());
        else if (path.equals("/api_v2"))
            path = "";
        else if (path.startsWith("/"))
            path = path.substring(1);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        this.ruta = URLDecoder.decode(path, StandardCharsets.UTF_8);
        String h = exchange.getRequestHeaders().getFirst("Host");
        this.host = h != null ? h : "127.0.0.1:" + exchange.getLocalAddress().getPort();

        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            leerFormulario(query, StandardCharsets.UTF_8);

        byte[] cuerpo = leerTodo(exchange.getRequestBody());
        String tipo = exchange.getRequestHeaders().getFirst("Content-Type");
        if (cuerpo.length > 0) {
            if (tipo != null && tipo.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                leerMultipart(cuerpo, tipo);
            } else {
                leerFormulario(new String(cuerpo, charsetDe(tipo, StandardCharsets.UTF_8)), charsetDe(tipo, StandardCharsets.UTF_8));
            }
        }
    }

    String header(String nombre) {
        return exchange.getRequestHeaders().getFirst(nombre);
    }

    /** A field's text, or null when it is missing, empty or the text "null". */
    String campo(String nombre) {
        String v = campos.get(nombre);
        if (v == null)
            return null;
        if (v.isEmpty() || v.equals("null"))
            return null;
        return v;
    }

    /** The raw text of a field ("" when missing). */
    String texto(String nombre) {
        String v = campos.get(nombre);
        return v != null ? v : "";
    }

    Integer entero(String nombre) {
        String v = campo(nombre);
        if (v == null)
            return null;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    Long largo(String nombre) {
        String v = campo(nombre);
        if (v == null)
            return null;
        try {
            return Long.valueOf(v.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    boolean booleano(String nombre) {
        String v = campo(nombre);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    private void leerFormulario(String texto, Charset cs) {
        for (String par : texto.split("&")) {
            if (par.isEmpty())
                continue;
            int i = par.indexOf('=');
            String k = i >= 0 ? par.substring(0, i) : par;
            String v = i >= 0 ? par.substring(i + 1) : "";
            try {
                campos.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
            } catch (IllegalArgumentException ex) {
                campos.put(k, v);
            }
        }
    }

    private void leerMultipart(byte[] cuerpo, String tipo) {
        String boundary = parametro(tipo, "boundary");
        if (boundary == null)
            return;
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(cuerpo, sep, 0);
        while (pos >= 0) {
            int inicio = pos + sep.length;
            // "--" after the boundary closes the body
            if (inicio + 1 < cuerpo.length && cuerpo[inicio] == '-' && cuerpo[inicio + 1] == '-')
                break;
            if (inicio + 1 < cuerpo.length && cuerpo[inicio] == '\r' && cuerpo[inicio + 1] == '\n')
                inicio += 2;
            int siguiente = indexOf(cuerpo, sep, inicio);
            if (siguiente < 0)
                break;
            int fin = siguiente;
            if (fin >= 2 && cuerpo[fin - 2] == '\r' && cuerpo[fin - 1] == '\n')
                fin -= 2;
            leerParte(Arrays.copyOfRange(cuerpo, inicio, Math.max(inicio, fin)));
            pos = siguiente;
        }
    }

    private void leerParte(byte[] parte) {
        int finHeaders = indexOf(parte, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (finHeaders < 0)
            return;
        String headers = new String(parte, 0, finHeaders, StandardCharsets.ISO_8859_1);
        byte[] datos = Arrays.copyOfRange(parte, finHeaders + 4, parte.length);
        String nombre = null;
        String filename = null;
        String tipo = null;
        for (String linea : headers.split("\r\n")) {
            int i = linea.indexOf(':');
            if (i < 0)
                continue;
            String k = linea.substring(0, i).trim().toLowerCase(Locale.ROOT);
            String v = linea.substring(i + 1).trim();
            if (k.equals("content-disposition")) {
                nombre = parametro(v, "name");
                filename = parametro(v, "filename");
            } else if (k.equals("content-type")) {
                tipo = v;
            }
        }
        if (nombre == null)
            return;
        if (filename != null) {
            archivos.put(nombre, new Archivo(datos, tipo));
        } else {
            campos.put(nombre, new String(datos, charsetDe(tipo, StandardCharsets.UTF_8)));
        }
    }

    /** A parameter of a header value (boundary, name, filename, charset); "" stays "". */
    private static String parametro(String valor, String nombre) {
        for (String p : valor.split(";")) {
            p = p.trim();
            int i = p.indexOf('=');
            if (i < 0)
                continue;
            if (p.substring(0, i).trim().equalsIgnoreCase(nombre)) {
                String v = p.substring(i + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
                    v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static Charset charsetDe(String tipo, Charset porDefecto) {
        if (tipo == null)
            return porDefecto;
        String cs = parametro(tipo, "charset");
        if (cs == null)
            return porDefecto;
        try {
            return Charset.forName(cs);
        } catch (Exception ex) {
            return porDefecto;
        }
    }

    private static int indexOf(byte[] datos, byte[] patron, int desde) {
        outer:
        for (int i = Math.max(0, desde); i <= datos.length - patron.length; i++) {
            for (int j = 0; j < patron.length; j++)
                if (datos[i + j] != patron[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static byte[] leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
