/*
 * Serves every call from in-memory maps under this object's lock, so each request sees and changes
 * one shared state in turn; the Facebook picture and YouTube info calls are answered from
 * generated images and from the videos this server knows, not from those services.
 */
package org.ixdelor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's API server (App.SERVER_URL, ".../api_v2/"), for runs and tests on one
 * machine. It keeps users, posts, comments, activities, notifications and messages, files and
 * push ids in memory, seeded only with the catalogue file stubs/server/catalogo.json, and
 * answers each call the app makes with the JSON shapes the app parses, computed from what the
 * app sent. It also stands in for the two outside calls the app makes: the Facebook Graph
 * picture ({fbId}/picture) and the YouTube video info (youtube?id=...).
 *
 * Every answer is {"meta":{"ok","message"},"res":...}; a refused request is ok=false with a
 * message; a call that needs a user and carries no valid crd header gets HTTP 401 with a
 * plain-text message. crd is the app's token (see {@link Credencial}).
 *
 * Alone: java ... org.ixdelor.stubserver.StubServer (port from -Dstubserver.port, default 8080,
 * on 127.0.0.1; run from the project folder so that the catalogue and the app's strings.xml are
 * found).
 */
public class StubServer {

    private static final long MINUTO = 60000L;
    private static final long HORA = 60 * MINUTO;
    private static final long DIA = 24 * HORA;
    private static final int PAGINA = 10;
    private static final String ANONIMO = "Anónimo";
    private static final String MENSAJE_401 = "Tu sesión ha expirado, vuelve a iniciar sesión.";
    private static final Pattern YOUTUBE = Pattern.compile(
            "https?://(?:www\\.|m\\.)?youtube\\.com/watch\\?(?:[\\w\\-=%]*&)*v=([\\w\\-]{11})"
            + "|https?://youtu\\.be/([\\w\\-]{11})");

    private final int puertoPedido;
    private final Credencial credencial;
    private final JsonObject catalogo;
    private final long feCatalogo;
    private HttpServer server;
    private ExecutorService hilos;

    // ---- Estado en memoria ----
    private final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
    private final Map<Integer, Publicacion> publicaciones = new LinkedHashMap<>();
    private final Map<Integer, Comentario> comentarios = new LinkedHashMap<>();
    private final Map<Integer, Peticion.Archivo> archivos = new LinkedHashMap<>();
    private final List<Aviso> avisos = new ArrayList<>();
    private final Map<String, String[]> videos = new LinkedHashMap<>();
    private final List<String> pushes = new ArrayList<>();
    private final List<String> correosRestablecer = new ArrayList<>();
    private int secUsuario, secPublic, secComent, secArchiv, secAviso;
    private long ultimaHora;

    static class Usuario {
        int id;
        String correo;
        String clave;
        String nombre;
        Long fb;
        String corper;
        String biogra;
        Integer especi, cenest, ciudad, fotper, carnet;
        String refere;
        Integer referidoPor;
        long feRegist;
        final Set<String> pushIds = new LinkedHashSet<>();
    }

    static class Publicacion {
        int id, autor, etique, privac;
        String titulo, conten;
        boolean anonim, activo = true;
        long feRegist, feUltact;
        List<Integer> archivs;
        List<String> opciones;
        Long feExpira;
        final Map<Integer, Long> consultas = new LinkedHashMap<>();
        final Map<Integer, Integer> emojis = new LinkedHashMap<>();
        final Map<Integer, Integer> votos = new LinkedHashMap<>();
        int caShares;
    }

    static class Comentario {
        int id, publicacion, autor;
        String texto;
        long feRegist;
        List<Integer> archivs;
        boolean activo = true;
    }

    /** A notification (mensaje=false) or a message (mensaje=true) kept for its recipient. */
    static class Aviso {
        int id, destinatario, activi, actor, publicacion;
        Integer vaPuntaj, coNumrpt;
        long fecha;
        boolean mensaje, leido;
        int tiMensaj;
    }

    private static class Respuesta {
        final int estado;
        final String tipo;
        final byte[] datos;

        Respuesta(int estado, String tipo, byte[] datos) {
            this.estado = estado;
            this.tipo = tipo;
            this.datos = datos;
        }
    }

    /** Reads the key from the app's strings.xml (working directory = the project folder). */
    public StubServer(int port) throws Exception {
        this(port, Credencial.leerClaveApp());
    }

    /** With the ws_key text given by the caller (for a run where strings.xml is elsewhere). */
    public StubServer(int port, String wsKey) throws Exception {
        this.puertoPedido = port;
        this.credencial = new Credencial(wsKey);
        JsonObject semilla = new JsonParser().parse(leerCatalogo()).getAsJsonObject();
        this.feCatalogo = semilla.get("fecha").getAsLong();
        this.catalogo = new JsonObject();
        this.catalogo.addProperty("fecha", feCatalogo);
        this.catalogo.add("catalogos", semilla.getAsJsonObject("catalogos"));
        // The emoji pictures named by the catalogue are files of this server.
        for (JsonElement e : lista("emojis")) {
            for (int n = 1; n <= 5; n++) {
                Integer id = entero(e.getAsJsonObject(), "id_archiv_" + n);
                if (id != null) {
                    archivos.put(id, new Peticion.Archivo(Imagenes.jpeg(64, 64, id * 7L, "emoji" + n), "image/jpeg"));
                    secArchiv = Math.max(secArchiv, id);
                }
            }
        }
        if (semilla.has("videos")) {
            for (JsonElement v : semilla.getAsJsonArray("videos")) {
                JsonObject o = v.getAsJsonObject();
                videos.put(o.get("id").getAsString(), new String[]{o.get("title").getAsString(), o.get("description").getAsString()});
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stubserver.port", "8080"));
        StubServer s = new StubServer(port);
        s.start();
        System.out.println("Servidor de prueba escuchando en " + s.getBaseUrl());
    }

    public synchronized void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puertoPedido), 50);
        hilos = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(hilos);
        server.createContext("/", this::atender);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            hilos.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/api_v2/", the value for App.SERVER_URL (-Dixdelor.server). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api_v2/";
    }

    // ---- Ayudas para las pruebas ----

    /** The crd the app would build for an e-mail account (md5 of the password). */
    public String token(String correo, String clave) {
        JsonObject t = new JsonObject();
        t.addProperty("no_correo", correo);
        t.addProperty("pw_usuari", md5(clave));
        return credencial.cifrar(t.toString());
    }

    /** The crd the app would build for a Facebook account. */
    public String tokenFacebook(long fbId) {
        JsonObject t = new JsonObject();
        t.addProperty("fb_usuari", fbId);
        return credencial.cifrar(t.toString());
    }

    /**
     * Adds a user as a finished sign-up would leave it (profile complete when the codes are
     * given); returns co_usuari.
     */
    public synchronized int crearUsuario(String correo, String clave, String nombre, Integer coEspeci, Integer coCenest, Integer coCiudad) {
        Usuario u = nuevoUsuario(correo, md5(clave), nombre, null);
        u.especi = coEspeci;
        u.cenest = coCenest;
        u.ciudad = coCiudad;
        return u.id;
    }

    /** Adds a post as post/create would; opciones non-null makes a poll (tag 7). */
    public synchronized int crearPublicacion(int coUsuari, int coEtique, String titulo, String texto, int coPrivac, boolean anonimo, List<String> opciones, long vigencia) {
        Publicacion p = nuevaPublicacion(usuarios.get(coUsuari), coEtique, titulo, texto, coPrivac, anonimo, null, opciones, vigencia, null);
        return p.id;
    }

    /** Runs activity/register for a user; returns the answer's meta.ok. */
    public synchronized boolean registrarActividad(int coUsuari, int coPublic, int coActivi, Integer vaPuntaj, Integer coNumrpt) {
        return actividad(usuarios.get(coUsuari), coPublic, coActivi, vaPuntaj, coNumrpt) == null;
    }

    /** Adds a comment as post/comentario would; returns id_coment. */
    public synchronized int crearComentario(int coUsuari, int coPublic, String texto) {
        return nuevoComentario(usuarios.get(coUsuari), publicaciones.get(coPublic), texto, null).id;
    }

    /** As crearComentario, with a 320x240 JPEG stored as if uploaded to archiv first. */
    public synchronized int crearComentarioConImagen(int coUsuari, int coPublic, String texto) {
        List<Integer> a = new ArrayList<>();
        a.add(guardarArchivo(new Peticion.Archivo(Imagenes.jpeg(320, 240, secArchiv + 1, texto), "image/jpeg")));
        return nuevoComentario(usuarios.get(coUsuari), publicaciones.get(coPublic), texto, a).id;
    }

    /** The whole state as JSON text (users, posts, comments, notices, file ids, pushes, ...). */
    public synchronized String estado() {
        JsonObject o = new JsonObject();
        JsonArray us = new JsonArray();
        for (Usuario u : usuarios.values()) {
            JsonObject j = usuarioJson(u, true);
            poner(j, "no_correo", u.correo);
            poner(j, "co_carnet", u.carnet);
            poner(j, "co_usuref", u.referidoPor);
            JsonArray push = new JsonArray();
            for (String s : u.pushIds)
                push.add(s);
            j.add("id_pushid", push);
            us.add(j);
        }
        o.add("usuarios", us);
        JsonArray ps = new JsonArray();
        for (Publicacion p : publicaciones.values())
            ps.add(publicacionJson(p, usuarios.get(p.autor)));
        o.add("publicaciones", ps);
        JsonArray cs = new JsonArray();
        for (Comentario c : comentarios.values()) {
            JsonObject j = comentarioJson(c);
            j.addProperty("co_public", c.publicacion);
            j.addProperty("il_activo", c.activo);
            cs.add(j);
        }
        o.add("comentarios", cs);
        JsonArray as = new JsonArray();
        for (Aviso a : avisos) {
            JsonObject j = avisoJson(a);
            j.addProperty("co_destin", a.destinatario);
            j.addProperty("il_mensaj", a.mensaje);
            j.addProperty("il_leido", a.leido);
            as.add(j);
        }
        o.add("avisos", as);
        JsonArray fs = new JsonArray();
        for (Integer id : archivos.keySet())
            fs.add(id);
        o.add("archivos", fs);
        JsonArray pu = new JsonArray();
        for (String s : pushes)
            pu.add(new JsonParser().parse(s));
        o.add("pushes", pu);
        JsonArray co = new JsonArray();
        for (String s : correosRestablecer)
            co.add(s);
        o.add("correos_restablecer", co);
        return o.toString();
    }

    /** Pushes the server would have sent: {"id_pushid", "json":"{tipo,msg,pub}"} texts. */
    public synchronized List<String> getPushes() {
        return new ArrayList<>(pushes);
    }

    /** The bytes of a stored file, or null. */
    public synchronized byte[] getArchivo(int id) {
        Peticion.Archivo a = archivos.get(id);
        return a != null ? a.datos : null;
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) {
        Respuesta r;
        try {
            Peticion p = new Peticion(ex);
            synchronized (this) {
                r = despachar(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Respuesta(500, "text/plain; charset=UTF-8", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.tipo);
            ex.sendResponseHeaders(r.estado, r.datos.length == 0 ? -1 : r.datos.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.datos);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Respuesta despachar(Peticion p) throws Exception {
        String[] r = p.ruta.split("/");
        boolean get = p.metodo.equals("GET");
        switch (p.ruta) {
            case "user/start": return userStart(p);
            case "user/login": return userLogin(p);
            case "user/registrar": return userRegistrar(p);
            case "user/register/facebook": return userFacebook(p);
            case "user/registerref": return userRegisterref(p);
            case "user/forgot": return userForgot(p);
            case "user/registerdet": return userRegisterdet(p);
            case "user/registerdetalle": return userRegisterdetalle(p);
            case "push/register": return pushRegister(p);
            case "post/get": return postGet(p);
            case "post/create": return postCreate(p);
            case "post/editar": return postEditar(p);
            case "post/visibility": return postVisibility(p);
            case "post/comentario": return postComentario(p);
            case "post/comentario/editar": return comentarioEditar(p);
            case "post/comentario/delete": return comentarioDelete(p);
            case "activity/register": return activityRegister(p);
            case "messaging": return listaAvisos(p, true);
            case "notification": return listaAvisos(p, false);
            case "youtube": return youtube(p);
            default: break;
        }
        if (p.ruta.equals("archiv") && !get)
            return archivSubir(p);
        if (r.length == 2 && r[0].equals("archiv") && get)
            return archivBajar(r[1]);
        if (r.length == 4 && r[0].equals("user") && r[1].equals("profile") && get)
            return perfil(p, r[2].equals("private"), numero(r[3]));
        if (r.length == 3 && r[0].equals("user") && r[1].equals("reservation") && get)
            return reservas(p, numero(r[2]));
        if (r.length == 2 && r[0].equals("post") && get)
            return postUno(p, numero(r[1]));
        if (r.length == 3 && r[0].equals("post") && r[2].equals("comentarios") && get)
            return postComentarios(p, numero(r[1]));
        if (r.length == 3 && r[0].equals("youtube") && r[1].equals("thumb"))
            return new Respuesta(200, "image/jpeg", Imagenes.jpeg(120, 90, r[2].hashCode(), r[2]));
        if (r.length >= 2 && r[r.length - 1].equals("picture") && r[r.length - 2].matches("\\d{1,18}"))
            return fotoFacebook(p, Long.parseLong(r[r.length - 2]));
        return new Respuesta(404, "text/plain; charset=UTF-8", ("No existe " + p.ruta).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Usuarios ----

    private Respuesta userStart(Peticion p) {
        String crd = p.campo("crd") != null ? p.campo("crd") : p.header("crd");
        Usuario u = usuarioDeToken(crd);
        if (u == null)
            return rechazo("No pudimos validar tu sesión, vuelve a ingresar.");
        registrarPush(u, p.campo("id_pushid"));
        JsonObject res = new JsonObject();
        res.add("usuario", usuarioJson(u, true));
        agregarCatalogo(res, p.largo("fe_update"));
        return ok(res);
    }

    private Respuesta userLogin(Peticion p) {
        JsonObject t = datosToken(p.campo("crd"));
        if (t == null || texto(t, "no_correo") == null)
            return rechazo("Ingresa tu correo y contraseña.");
        Usuario u = porCorreo(texto(t, "no_correo"));
        if (u == null)
            return rechazo("El correo no está registrado.");
        if (u.clave == null || !u.clave.equalsIgnoreCase(String.valueOf(texto(t, "pw_usuari"))))
            return rechazo("La contraseña es incorrecta.");
        JsonObject res = new JsonObject();
        res.add("usuario", usuarioJson(u, true));
        agregarCatalogo(res, p.largo("fe_update"));
        return ok(res);
    }

    private Respuesta userRegistrar(Peticion p) {
        JsonObject t = datosToken(p.campo("crd"));
        String correo = t != null ? texto(t, "no_correo") : null;
        String clave = t != null ? texto(t, "pw_usuari") : null;
        String nombre = p.campo("no_usuari");
        if (correo == null || clave == null || nombre == null || nombre.trim().isEmpty())
            return rechazo("Debe rellenar los campos.");
        if (porCorreo(correo) != null)
            return rechazo("El correo ya está registrado.");
        Usuario u = nuevoUsuario(correo, clave, nombre.trim(), null);
        JsonObject res = new JsonObject();
        res.add("usuario", usuarioCorto(u));
        agregarCatalogo(res, p.largo("fe_update"));
        return ok(res);
    }

    private Respuesta userFacebook(Peticion p) {
        Long fb = p.largo("fb_usuari");
        if (fb == null)
            return rechazo("No se recibió la cuenta de Facebook.");
        String correo = p.campo("no_correo");
        String nombre = p.campo("no_person");
        Usuario u = porFacebook(fb);
        boolean nuevo = false;
        if (u == null && correo != null) {
            u = porCorreo(correo);
            if (u != null)
                u.fb = fb;
        }
        if (u == null) {
            u = nuevoUsuario(correo, null, nombre != null ? nombre : "", fb);
            nuevo = true;
        }
        JsonObject res = new JsonObject();
        // A new account with an e-mail answers the short usuario the app tests for (<= 4 keys).
        res.add("usuario", nuevo && correo != null ? usuarioCorto(u) : usuarioJson(u, true));
        agregarCatalogo(res, p.largo("fe_updcat"));
        return ok(res);
    }

    private Respuesta userRegisterref(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        String codigo = p.campo("co_usuref");
        Usuario ref = null;
        if (codigo != null)
            for (Usuario o : usuarios.values())
                if (o.refere.equalsIgnoreCase(codigo.trim()))
                    ref = o;
        if (ref == null || ref.id == u.id)
            return rechazo("El código de referido no es válido.");
        if (u.referidoPor != null)
            return rechazo("Ya registraste un código de referido.");
        u.referidoPor = ref.id;
        return ok(new JsonObject());
    }

    private Respuesta userForgot(Peticion p) {
        String correo = p.campo("email");
        if (correo == null || porCorreo(correo) == null)
            return rechazo("No existe una cuenta con ese correo.");
        correosRestablecer.add(porCorreo(correo).correo);
        return ok(new JsonObject());
    }

    private Respuesta pushRegister(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        registrarPush(u, p.campo("id_pushid"));
        return ok(new JsonObject());
    }

    private Respuesta userRegisterdet(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        Integer co = p.entero("co_usuari");
        if (co != null && co != u.id)
            return rechazo("No puedes modificar el perfil de otro usuario.");
        Integer especi = p.entero("co_especi");
        Integer cenest = p.entero("co_cenest");
        Integer ciudad = p.entero("co_ciudad");
        if (especi != null && buscar("especi", "co_especi", especi) == null)
            return rechazo("La especialidad no existe.");
        if (cenest != null && buscar("cenest", "co_cenest", cenest) == null)
            return rechazo("El centro de estudios no existe.");
        if (ciudad != null && buscar("ciudad", "co_ciudad", ciudad) == null)
            return rechazo("La ciudad no existe.");
        String biogra = p.campo("ds_biogra");
        if (biogra != null && biogra.length() > 140)
            return rechazo("La biografía no puede pasar de 140 caracteres.");
        if (especi != null) u.especi = especi;
        if (cenest != null) u.cenest = cenest;
        if (ciudad != null) u.ciudad = ciudad;
        if (biogra != null) u.biogra = biogra.trim();
        if (p.campo("no_person") != null) u.nombre = p.campo("no_person").trim();
        if (p.campo("no_corper") != null) u.corper = p.campo("no_corper").trim();
        JsonObject res = new JsonObject();
        Peticion.Archivo foto = p.archivos.get("foto");
        if (foto != null && foto.datos.length > 0) {
            u.fotper = guardarArchivo(foto);
            res.addProperty("co_fotper", u.fotper);
        }
        Peticion.Archivo carnet = p.archivos.get("carnet");
        if (carnet != null && carnet.datos.length > 0) {
            u.carnet = guardarArchivo(carnet);
            res.addProperty("il_carnet", true);
        }
        res.addProperty("il_usupos", puedePublicar(u));
        res.addProperty("no_mensaj", mensajePublicar(u));
        return ok(res);
    }

    private Respuesta userRegisterdetalle(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        Long fb = p.largo("fb_usuari");
        if (fb == null)
            return rechazo("No se recibió la cuenta de Facebook.");
        Usuario otro = porFacebook(fb);
        if (otro != null && otro.id != u.id)
            return rechazo("Esa cuenta de Facebook ya está vinculada a otro usuario.");
        u.fb = fb;
        if (p.campo("no_person") != null)
            u.nombre = p.campo("no_person").trim();
        return ok(new JsonObject());
    }

    private Respuesta perfil(Peticion p, boolean privado, Integer id) {
        Usuario yo = usuarioDeHeader(p);
        if (yo == null)
            return noAutorizado();
        Usuario u = id != null ? usuarios.get(id) : null;
        if (u == null)
            return rechazo("El usuario no existe.");
        if (privado && u.id != yo.id)
            return rechazo("Solo puedes ver tu propio perfil privado.");
        return ok(privado ? perfilPrivado(u) : perfilPublico(u, yo));
    }

    private JsonObject perfilPrivado(Usuario u) {
        JsonObject res = new JsonObject();
        res.add("usuario", usuarioJson(u, true));
        res.add("contadores", contadores(u));
        JsonArray posts = new JsonArray();
        for (Publicacion p : ordenadas(publicaciones.values()))
            if (p.autor == u.id)
                posts.add(publicacionJson(p, u));
        res.add("posts", posts);
        res.add("reservas", reservasJson(u));
        return res;
    }

    private JsonObject perfilPublico(Usuario u, Usuario visor) {
        JsonObject res = new JsonObject();
        res.add("usuario", usuarioJson(u, false));
        res.add("contadores", contadores(u));
        JsonArray posts = new JsonArray();
        for (Publicacion p : ordenadas(publicaciones.values()))
            if (p.autor == u.id && p.activo && !p.anonim && visible(p, visor))
                posts.add(publicacionJson(p, visor));
        res.add("posts", posts);
        return res;
    }

    private Respuesta reservas(Peticion p, Integer id) {
        Usuario yo = usuarioDeHeader(p);
        if (yo == null)
            return noAutorizado();
        if (id == null || id != yo.id)
            return rechazo("Solo puedes ver tus propias reservas.");
        JsonObject res = new JsonObject();
        res.add("posts", reservasJson(yo));
        return ok(res);
    }

    /** The posts the user consulted (activity 1), newest consult first. */
    private JsonArray reservasJson(Usuario u) {
        List<Publicacion> l = new ArrayList<>();
        for (Publicacion p : publicaciones.values())
            if (p.consultas.containsKey(u.id) && visible(p, u))
                l.add(p);
        l.sort(Comparator.comparingLong((Publicacion p) -> p.consultas.get(u.id)).reversed());
        JsonArray a = new JsonArray();
        for (Publicacion p : l)
            a.add(publicacionJson(p, u));
        return a;
    }

    private JsonObject contadores(Usuario u) {
        int caPublic = 0, caReserv = 0, caRefere = 0;
        for (Publicacion p : publicaciones.values()) {
            if (p.autor == u.id && p.activo)
                caPublic++;
            if (p.consultas.containsKey(u.id))
                caReserv++;
        }
        for (Usuario o : usuarios.values())
            if (o.referidoPor != null && o.referidoPor == u.id)
                caRefere++;
        JsonObject c = new JsonObject();
        c.addProperty("ca_public", caPublic);
        c.addProperty("ca_reserv", caReserv);
        c.addProperty("ca_refere", caRefere);
        return c;
    }

    // ---- Publicaciones ----

    private Respuesta postGet(Peticion p) {
        Usuario visor = null;
        if (p.campo("co_usuari") != null) {
            visor = usuarioDeHeader(p);
            if (visor == null)
                return noAutorizado();
        }
        String busca = p.campo("ds_lookup");
        Long antesDe = p.largo("fe_ultreq");
        List<Publicacion> pagina = new ArrayList<>();
        for (Publicacion pub : ordenadas(publicaciones.values())) {
            if (pagina.size() >= PAGINA)
                break;
            if (!pub.activo || !visible(pub, visor))
                continue;
            if (antesDe != null && pub.feUltact >= antesDe)
                continue;
            if (busca != null && !coincide(pub, busca))
                continue;
            pagina.add(pub);
        }
        JsonObject res = new JsonObject();
        JsonArray feed = new JsonArray();
        for (Publicacion pub : pagina)
            feed.add(publicacionJson(pub, visor));
        res.add("feed", feed);
        agregarCatalogo(res, p.largo("fe_update_catalo"));
        if (visor != null) {
            JsonObject c = new JsonObject();
            c.addProperty("ca_notifi", noLeidos(visor, false));
            c.addProperty("ca_mensaj", noLeidos(visor, true));
            res.add("contadores", c);
            if (p.booleano("il_getextras")) {
                JsonObject men = new JsonObject();
                men.add("mensajes", envolver("mensajes", paginaAvisos(visor, true, null, 0)));
                res.add("mensajes", men);
                JsonObject not = new JsonObject();
                not.add("notificaciones", envolver("notificaciones", paginaAvisos(visor, false, null, 0)));
                res.add("notificaciones", not);
            }
            if (p.booleano("il_usuari"))
                res.add("usuario", perfilPrivado(visor));
        }
        if (p.booleano("il_coment")) {
            JsonArray cs = new JsonArray();
            for (Publicacion pub : pagina) {
                JsonArray l = ultimosComentarios(pub, null);
                if (l.size() > 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("co_public", pub.id);
                    o.add("comentarios", l);
                    cs.add(o);
                }
            }
            res.add("comentarios", cs);
        }
        return ok(res);
    }

    private boolean coincide(Publicacion p, String busca) {
        String b = busca.trim().toLowerCase(Locale.ROOT);
        if (b.isEmpty())
            return true;
        if (p.titulo != null && p.titulo.toLowerCase(Locale.ROOT).contains(b))
            return true;
        if (p.conten != null && p.conten.toLowerCase(Locale.ROOT).contains(b))
            return true;
        JsonObject eti = buscar("etique", "co_etique", p.etique);
        String tag = b.startsWith("#") ? b.substring(1) : b;
        return eti != null && texto(eti, "no_etique") != null && texto(eti, "no_etique").toLowerCase(Locale.ROOT).equals(tag);
    }

    private Respuesta postUno(Peticion p, Integer id) {
        Usuario visor = usuarioDeHeader(p);
        if (visor == null)
            return noAutorizado();
        Publicacion pub = id != null ? publicaciones.get(id) : null;
        if (pub == null || !visible(pub, visor))
            return rechazo("La publicación no existe o ya no está disponible.");
        return ok(publicacionJson(pub, visor));
    }

    private Respuesta postCreate(Peticion p) {
        Usuario u = usuarioDeTrabajo(p);
        if (u == null)
            return noAutorizado();
        if (!puedePublicar(u))
            return rechazo(mensajePublicar(u));
        Integer etique = p.entero("co_etique");
        Integer privac = p.entero("co_privac");
        if (etique == null || buscar("etique", "co_etique", etique) == null)
            return rechazo("Debes seleccionar una etiqueta.");
        if (privac == null || buscar("privac", "co_privac", privac) == null)
            return rechazo("Debes seleccionar la privacidad.");
        String conten = p.campo("ds_conten");
        if (conten == null || conten.trim().isEmpty())
            return rechazo("Ingresa tu publicación.");
        List<Integer> archivs = p.campo("js_archiv") != null ? listaEnteros(p.campo("js_archiv")) : null;
        String adjunto = adjuntoInvalido(p.campo("js_archiv"), archivs);
        if (adjunto != null)
            return rechazo(adjunto);
        List<String> opciones = null;
        long vigencia = 0;
        if (etique == 7) {
            opciones = new ArrayList<>();
            try {
                for (JsonElement e : new JsonParser().parse(p.texto("dx_txtrpt")).getAsJsonArray())
                    if (!e.isJsonNull() && !e.getAsString().trim().isEmpty())
                        opciones.add(e.getAsString().trim());
            } catch (Exception ex) {
                opciones.clear();
            }
            if (opciones.size() < 2 || opciones.size() > 4)
                return rechazo("La encuesta debe tener entre 2 y 4 opciones.");
            vigencia = valor(p.entero("nu_diavig")) * DIA + valor(p.entero("nu_horvig")) * HORA + valor(p.entero("nu_minvig")) * MINUTO;
            if (vigencia <= 0)
                return rechazo("La vigencia de la encuesta no es válida.");
        }
        Publicacion pub = nuevaPublicacion(u, etique, p.campo("ds_titulo"), conten, privac, p.booleano("il_anonim"), archivs, opciones, vigencia, p.largo("fe_public"));
        JsonObject res = new JsonObject();
        res.add("js_public", publicacionJson(pub, u));
        return ok(res);
    }

    private Publicacion nuevaPublicacion(Usuario u, int etique, String titulo, String conten, int privac, boolean anonim,
                                         List<Integer> archivs, List<String> opciones, long vigencia, Long fePublic) {
        JsonObject eti = buscar("etique", "co_etique", etique);
        boolean ilAnonim = eti != null && Boolean.TRUE.equals(booleano(eti, "il_anonim"));
        boolean ilIdenti = eti != null && Boolean.TRUE.equals(booleano(eti, "il_identi"));
        boolean ilTitulo = eti != null && Boolean.TRUE.equals(booleano(eti, "il_titulo"));
        Publicacion p = new Publicacion();
        p.id = ++secPublic;
        p.autor = u.id;
        p.etique = etique;
        p.privac = privac;
        p.titulo = ilTitulo && titulo != null && !titulo.trim().isEmpty() ? titulo.trim() : null;
        p.conten = conten.trim();
        // The tag decides: both flags let the user choose, only il_anonim forces it, only
        // il_identi forbids it.
        p.anonim = ilAnonim && ilIdenti ? anonim : ilAnonim || (!ilIdenti && anonim);
        p.feUltact = ahora();
        p.feRegist = fePublic != null && fePublic <= p.feUltact ? fePublic : p.feUltact;
        p.archivs = archivs;
        if (opciones != null) {
            p.opciones = new ArrayList<>(opciones);
            p.feExpira = p.feUltact + vigencia;
        }
        publicaciones.put(p.id, p);
        registrarVideos(p);
        return p;
    }

    private Respuesta postEditar(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        Publicacion pub = publicaciones.get(valor(p.entero("co_public")));
        if (pub == null)
            return rechazo("La publicación no existe.");
        if (pub.autor != u.id)
            return rechazo("Solo el autor puede editar la publicación.");
        String conten = p.campo("ds_conten");
        if (conten == null || conten.trim().isEmpty())
            return rechazo("Ingresa tu publicación.");
        pub.conten = conten.trim();
        if (p.campos.containsKey("ds_titulo")) {
            String t = p.campo("ds_titulo");
            pub.titulo = t != null && !t.trim().isEmpty() ? t.trim() : null;
        }
        pub.feUltact = ahora();
        registrarVideos(pub);
        return ok(new JsonObject());
    }

    private Respuesta postVisibility(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        Publicacion pub = publicaciones.get(valor(p.entero("co_public")));
        if (pub == null)
            return rechazo("La publicación no existe.");
        if (pub.autor != u.id)
            return rechazo("Solo el autor puede cambiar la publicación.");
        if (p.campo("il_activo") == null)
            return rechazo("Falta indicar la visibilidad.");
        pub.activo = p.booleano("il_activo");
        return ok(new JsonObject());
    }

    // ---- Comentarios ----

    private Respuesta postComentarios(Peticion p, Integer id) {
        Usuario visor = usuarioDeHeader(p);
        if (visor == null)
            return noAutorizado();
        Publicacion pub = id != null ? publicaciones.get(id) : null;
        if (pub == null || !visible(pub, visor))
            return rechazo("La publicación no existe o ya no está disponible.");
        return ok(ultimosComentarios(pub, p.largo("fe_ultreq")));
    }

    /** The newest PAGINA active comments older than antesDe, oldest first. */
    private JsonArray ultimosComentarios(Publicacion pub, Long antesDe) {
        List<Comentario> l = new ArrayList<>();
        for (Comentario c : comentarios.values())
            if (c.publicacion == pub.id && c.activo && (antesDe == null || c.feRegist < antesDe))
                l.add(c);
        l.sort(Comparator.comparingLong(c -> c.feRegist));
        if (l.size() > PAGINA)
            l = l.subList(l.size() - PAGINA, l.size());
        JsonArray a = new JsonArray();
        for (Comentario c : l)
            a.add(comentarioJson(c));
        return a;
    }

    /** Why a js_archiv field names no stored files, or null when it is absent or names stored ones. */
    private String adjuntoInvalido(String jsArchiv, List<Integer> archivs) {
        if (jsArchiv == null)
            return null;
        if (archivs == null)
            return "El archivo adjunto no es válido.";
        for (Integer a : archivs)
            if (!archivos.containsKey(a))
                return "El archivo adjunto no existe.";
        return null;
    }

    private Respuesta postComentario(Peticion p) {
        Usuario u = usuarioDeTrabajo(p);
        if (u == null)
            return noAutorizado();
        Publicacion pub = publicaciones.get(valor(p.entero("co_public")));
        if (pub == null || !pub.activo || !visible(pub, u))
            return rechazo("La publicación no existe o ya no está disponible.");
        String texto = p.campo("ds_coment");
        if (texto == null || texto.trim().isEmpty())
            return rechazo("Escribe tu comentario.");
        List<Integer> archivs = p.campo("js_archiv") != null ? listaEnteros(p.campo("js_archiv")) : null;
        String adjunto = adjuntoInvalido(p.campo("js_archiv"), archivs);
        if (adjunto != null)
            return rechazo(adjunto);
        Comentario c = nuevoComentario(u, pub, texto, archivs);
        JsonObject res = new JsonObject();
        res.add("js_coment", comentarioJson(c));
        return ok(res);
    }

    private Comentario nuevoComentario(Usuario u, Publicacion pub, String texto, List<Integer> archivs) {
        Comentario c = new Comentario();
        c.id = ++secComent;
        c.publicacion = pub.id;
        c.autor = u.id;
        c.texto = texto.trim();
        c.feRegist = ahora();
        c.archivs = archivs;
        comentarios.put(c.id, c);
        pub.feUltact = c.feRegist;
        if (pub.autor != u.id)
            avisar(pub.autor, 6, u.id, pub, null, null, false, 2, c.feRegist);
        return c;
    }

    private Respuesta comentarioEditar(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        Comentario c = comentarios.get(valor(p.entero("id_coment")));
        if (c == null || !c.activo)
            return rechazo("El comentario no existe.");
        if (c.autor != u.id)
            return rechazo("Solo el autor puede editar el comentario.");
        String texto = p.campo("ds_coment");
        if (texto == null || texto.trim().isEmpty())
            return rechazo("Escribe tu comentario.");
        c.texto = texto.trim();
        return ok(new JsonObject());
    }

    private Respuesta comentarioDelete(Peticion p) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        Comentario c = comentarios.get(valor(p.entero("id_coment")));
        if (c == null || !c.activo)
            return rechazo("El comentario no existe.");
        if (c.autor != u.id)
            return rechazo("Solo el autor puede eliminar el comentario.");
        c.activo = false;
        return ok(new JsonObject());
    }

    // ---- Actividades, notificaciones y mensajes ----

    private Respuesta activityRegister(Peticion p) {
        Usuario u = usuarioDeTrabajo(p);
        if (u == null)
            return noAutorizado();
        int coPublic = valor(p.entero("co_public"));
        String error = actividad(u, coPublic, valor(p.entero("co_activi")), p.entero("va_puntaj"), p.entero("co_numrpt"));
        if (error != null)
            return rechazo(error);
        return ok(actividadJson(publicaciones.get(coPublic), u));
    }

    /** Applies one activity; returns null when done, else the refusal message. */
    private String actividad(Usuario u, int coPublic, int coActivi, Integer vaPuntaj, Integer coNumrpt) {
        Publicacion pub = publicaciones.get(coPublic);
        if (u == null)
            return "El usuario no existe.";
        if (pub == null || !pub.activo || !visible(pub, u))
            return "La publicación no existe o ya no está disponible.";
        if (buscar("activi", "co_activi", coActivi) == null)
            return "La actividad no existe.";
        boolean propia = pub.autor == u.id;
        long t = ahora();
        switch (coActivi) {
            case 1:
                if (propia)
                    return "No puedes consultar tu propia publicación.";
                if (!consultable(pub))
                    return "Esta publicación no admite consultas.";
                if (pub.consultas.containsKey(u.id))
                    return null;
                pub.consultas.put(u.id, t);
                avisar(pub.autor, 1, u.id, pub, null, null, false, 2, t);
                avisar(pub.autor, 1, u.id, pub, null, null, true, 2, t);
                avisar(u.id, 1, u.id, pub, null, null, true, 1, t);
                return null;
            case 2:
                if (propia)
                    return "No puedes votar tus propias publicaciones.";
                if (vaPuntaj == null || vaPuntaj < 1 || vaPuntaj > 5)
                    return "La reacción no es válida.";
                pub.emojis.put(u.id, vaPuntaj);
                avisar(pub.autor, 2, u.id, pub, vaPuntaj, null, false, 2, t);
                return null;
            case 5:
                pub.caShares++;
                if (!propia)
                    avisar(pub.autor, 5, u.id, pub, null, null, false, 2, t);
                return null;
            case 7:
                if (pub.opciones == null)
                    return "La publicación no es una encuesta.";
                if (propia)
                    return "No puedes responder tu propia encuesta.";
                if (pub.feExpira != null && pub.feExpira < t)
                    return "La encuesta ya finalizó.";
                if (pub.votos.containsKey(u.id))
                    return "Ya respondiste esta encuesta.";
                if (coNumrpt == null || coNumrpt < 1 || coNumrpt > pub.opciones.size())
                    return "La opción no existe.";
                pub.votos.put(u.id, coNumrpt);
                avisar(pub.autor, 7, u.id, pub, null, coNumrpt, false, 2, t);
                return null;
            default:
                return "La actividad no se puede registrar.";
        }
    }

    private void avisar(int destinatario, int activi, int actor, Publicacion pub, Integer vaPuntaj, Integer coNumrpt,
                        boolean mensaje, int tiMensaj, long fecha) {
        Aviso a = new Aviso();
        a.id = ++secAviso;
        a.destinatario = destinatario;
        a.activi = activi;
        a.actor = actor;
        a.publicacion = pub.id;
        a.vaPuntaj = vaPuntaj;
        a.coNumrpt = coNumrpt;
        a.mensaje = mensaje;
        a.tiMensaj = tiMensaj;
        a.fecha = fecha;
        // What one sends is read already.
        a.leido = tiMensaj == 1;
        avisos.add(a);
        Usuario d = usuarios.get(destinatario);
        if (!a.leido && d != null) {
            JsonObject j = new JsonObject();
            j.addProperty("tipo", mensaje ? 2 : 3);
            j.addProperty("msg", textoAviso(a));
            j.addProperty("pub", pub.id);
            for (String id : d.pushIds) {
                JsonObject push = new JsonObject();
                push.addProperty("id_pushid", id);
                push.addProperty("json", j.toString());
                pushes.add(push.toString());
            }
        }
    }

    /** The catalogue template of the notice with its values, as plain text (push text). */
    private String textoAviso(Aviso a) {
        JsonObject act = buscar("activi", "co_activi", a.activi);
        JsonObject j = avisoJson(a);
        String m = texto(act, a.tiMensaj == 1 ? "no_menenv" : "no_menrec");
        if (m == null)
            return "";
        String nombre = texto(j, "no_person");
        m = m.replace("{no_usuari}", nombre != null ? nombre.split(" ")[0] : "");
        m = m.replace("{no_corper}", texto(j, "no_corper") != null ? texto(j, "no_corper") : "");
        m = m.replace("{ds_titulo}", texto(j, "ds_titulo") != null ? texto(j, "ds_titulo") : "");
        m = m.replace("{ds_txtrpt}", texto(j, "ds_txtrpt") != null ? texto(j, "ds_txtrpt") : "");
        String emoji = a.vaPuntaj != null ? texto(lista("emojis").get(0).getAsJsonObject(), "no_emojis_" + a.vaPuntaj) : null;
        return m.replace("{no_emoji}", emoji != null ? emoji : "");
    }

    private Respuesta listaAvisos(Peticion p, boolean mensajes) {
        Usuario u = usuarioDeHeader(p);
        if (u == null)
            return noAutorizado();
        Long antesDe = p.largo("fe_ultnot");
        JsonObject res = new JsonObject();
        if (mensajes && (p.booleano("il_enviad") || p.booleano("il_recibi"))) {
            JsonObject n = new JsonObject();
            if (p.booleano("il_enviad"))
                n.add("enviad", paginaAvisos(u, true, antesDe, 1));
            if (p.booleano("il_recibi"))
                n.add("recbi", paginaAvisos(u, true, antesDe, 2));
            res.add("notificaciones", n);
        } else if (mensajes) {
            res.add("mensajes", envolver("mensajes", paginaAvisos(u, true, antesDe, 0)));
        } else {
            res.add("notificaciones", envolver("notificaciones", paginaAvisos(u, false, antesDe, 0)));
        }
        // Reading the list from its start marks that list read.
        if (antesDe == null)
            for (Aviso a : avisos)
                if (a.destinatario == u.id && a.mensaje == mensajes)
                    a.leido = true;
        return ok(res);
    }

    /** Newest first, older than antesDe; tiMensaj 0 = both directions. */
    private JsonArray paginaAvisos(Usuario u, boolean mensajes, Long antesDe, int tiMensaj) {
        List<Aviso> l = new ArrayList<>();
        for (Aviso a : avisos)
            if (a.destinatario == u.id && a.mensaje == mensajes && (tiMensaj == 0 || a.tiMensaj == tiMensaj)
                    && (antesDe == null || a.fecha < antesDe))
                l.add(a);
        l.sort(Comparator.comparingLong((Aviso a) -> a.fecha).thenComparingInt(a -> a.id).reversed());
        JsonArray r = new JsonArray();
        for (int i = 0; i < l.size() && i < PAGINA; i++)
            r.add(avisoJson(l.get(i)));
        return r;
    }

    private int noLeidos(Usuario u, boolean mensajes) {
        int n = 0;
        for (Aviso a : avisos)
            if (a.destinatario == u.id && a.mensaje == mensajes && !a.leido)
                n++;
        return n;
    }

    // ---- Archivos y servicios externos ----

    private Respuesta archivSubir(Peticion p) {
        Peticion.Archivo a = p.archivos.get("archiv");
        if (a == null || a.datos.length == 0)
            return rechazo("No se recibió el archivo.");
        JsonObject o = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("ok", true);
        meta.addProperty("message", "");
        o.add("meta", meta);
        // The jobs read it with getString("res") and Integer.parseInt.
        o.addProperty("res", String.valueOf(guardarArchivo(a)));
        return json(200, o);
    }

    private Respuesta archivBajar(String id) {
        Integer n = numero(id);
        Peticion.Archivo a = n != null ? archivos.get(n) : null;
        if (a == null)
            return new Respuesta(404, "text/plain; charset=UTF-8", "El archivo no existe".getBytes(StandardCharsets.UTF_8));
        String tipo = a.tipo != null && a.tipo.startsWith("image/") ? a.tipo : "image/jpeg";
        return new Respuesta(200, tipo, a.datos);
    }

    private int guardarArchivo(Peticion.Archivo a) {
        int id = ++secArchiv;
        archivos.put(id, a);
        return id;
    }

    private Respuesta fotoFacebook(Peticion p, long fbId) {
        // Facebook redirects to the account's real photo; this stub answers 200 directly with a
        // generated JPEG, 200 pixels square for type=large and 50 for any other type.
        int lado = "large".equals(p.campo("type")) ? 200 : 50;
        return new Respuesta(200, "image/jpeg", Imagenes.jpeg(lado, lado, fbId, "fb" + fbId));
    }

    private Respuesta youtube(Peticion p) {
        JsonObject o = new JsonObject();
        JsonArray items = new JsonArray();
        String id = p.campo("id");
        // YouTube's video list knows every public video; this stub lists only ids seeded from the
        // catalogue file or met in a post's link, and gives an empty items array for any other id.
        if (id != null && videos.containsKey(id)) {
            String[] v = videos.get(id);
            JsonObject thumb = new JsonObject();
            // The default thumbnail URL points back at this server's youtube/thumb path, not at
            // YouTube's image host, so the app loads a generated 120x90 picture.
            thumb.addProperty("url", "http://" + p.host + "/api_v2/youtube/thumb/" + id);
            thumb.addProperty("width", 120);
            thumb.addProperty("height", 90);
            JsonObject thumbs = new JsonObject();
            thumbs.add("default", thumb);
            JsonObject snippet = new JsonObject();
            snippet.addProperty("title", v[0]);
            snippet.addProperty("description", v[1]);
            snippet.add("thumbnails", thumbs);
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#video");
            item.addProperty("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        o.addProperty("kind", "youtube#videoListResponse");
        o.add("items", items);
        return json(200, o);
    }

    /** A YouTube link in a post makes its video known: the post's title (or tag) and text. */
    private void registrarVideos(Publicacion p) {
        Matcher m = YOUTUBE.matcher(p.conten);
        while (m.find()) {
            String id = m.group(1) != null ? m.group(1) : m.group(2);
            if (videos.containsKey(id))
                continue;
            String sinLink = p.conten.replace(m.group(), "").trim();
            String titulo = p.titulo != null ? p.titulo : "Video de " + texto(buscar("etique", "co_etique", p.etique), "no_etique");
            videos.put(id, new String[]{titulo, sinLink.isEmpty() ? titulo : sinLink});
        }
    }

    // ---- JSON de los objetos ----

    private JsonObject usuarioCorto(Usuario u) {
        JsonObject j = new JsonObject();
        j.addProperty("co_usuari", u.id);
        poner(j, "no_person", u.nombre);
        poner(j, "no_corper", u.corper);
        poner(j, "fb_usuari", u.fb);
        return j;
    }

    private JsonObject usuarioJson(Usuario u, boolean propio) {
        JsonObject j = new JsonObject();
        j.addProperty("co_usuari", u.id);
        poner(j, "no_person", u.nombre);
        j.addProperty("no_anonim", ANONIMO);
        poner(j, "co_fotper", u.fotper);
        poner(j, "co_cenest", u.cenest);
        poner(j, "ds_biogra", u.biogra);
        poner(j, "no_corper", u.corper);
        poner(j, "co_especi", u.especi);
        JsonObject esp = u.especi != null ? buscar("especi", "co_especi", u.especi) : null;
        poner(j, "no_especi", esp != null ? texto(esp, "no_especi") : null);
        poner(j, "co_ciudad", u.ciudad);
        poner(j, "fb_usuari", u.fb);
        j.addProperty("il_valper", validado(u));
        j.addProperty("il_supusu", false);
        j.addProperty("il_usunew", System.currentTimeMillis() - u.feRegist < 7 * DIA);
        j.addProperty("il_carnet", u.carnet != null);
        poner(j, "ca_estrel", estrellas(u));
        if (propio) {
            poner(j, "no_coredu", u.correo);
            j.addProperty("co_refere", u.refere);
            j.addProperty("il_ediper", !perfilCompleto(u));
            j.addProperty("il_usupos", puedePublicar(u));
            j.addProperty("no_mensaj", mensajePublicar(u));
        }
        return j;
    }

    private JsonObject publicacionJson(Publicacion p, Usuario visor) {
        Usuario a = usuarios.get(p.autor);
        Integer v = visor != null ? visor.id : null;
        JsonObject j = new JsonObject();
        j.addProperty("co_public", p.id);
        j.addProperty("co_usuari", p.autor);
        j.addProperty("co_etique", p.etique);
        poner(j, "ds_titulo", p.titulo);
        j.addProperty("ds_conten", p.conten);
        j.addProperty("fe_regist", p.feRegist);
        j.addProperty("fe_ultact", p.feUltact);
        j.addProperty("co_privac", p.privac);
        JsonObject cen = a.cenest != null ? buscar("cenest", "co_cenest", a.cenest) : null;
        JsonObject esp = a.especi != null ? buscar("especi", "co_especi", a.especi) : null;
        poner(j, "no_cenest", cen != null ? texto(cen, "no_cenest") : null);
        if (p.anonim) {
            j.addProperty("no_usuari", ANONIMO);
            j.addProperty("co_fotper", -1);
            j.addProperty("il_valida", false);
            poner(j, "no_especi", cen != null ? texto(cen, "no_cenest") : null);
        } else {
            poner(j, "no_usuari", a.nombre);
            poner(j, "co_fotper", a.fotper);
            j.addProperty("il_valida", validado(a) && a.fb != null);
            poner(j, "co_especi", a.especi);
            poner(j, "no_especi", esp != null ? texto(esp, "no_especi") : null);
            poner(j, "no_corper", a.corper);
        }
        agregarActividad(j, p, v);
        j.addProperty("ca_recome", p.caShares);
        j.addProperty("ca_puntua", p.emojis.size());
        j.addProperty("il_puntua", v != null && p.emojis.containsKey(v));
        j.addProperty("il_btnpun", v != null && p.emojis.containsKey(v));
        int caComent = 0;
        boolean ilComent = false;
        for (Comentario c : comentarios.values())
            if (c.publicacion == p.id && c.activo) {
                caComent++;
                ilComent |= v != null && c.autor == v;
            }
        j.addProperty("ca_coment", caComent);
        j.addProperty("il_coment", ilComent);
        j.addProperty("il_activo", p.activo);
        if (p.archivs != null) {
            JsonArray ar = new JsonArray();
            for (Integer i : p.archivs)
                ar.add(i);
            j.add("js_archiv", ar);
        }
        if (p.feExpira != null)
            j.addProperty("fe_expira", p.feExpira);
        return j;
    }

    /** The fields activity/register answers (GrabarActividadSyncService / actualizarActividad). */
    private JsonObject actividadJson(Publicacion p, Usuario visor) {
        JsonObject j = new JsonObject();
        j.addProperty("co_public", p.id);
        agregarActividad(j, p, visor != null ? visor.id : null);
        j.addProperty("ca_puntua", p.emojis.size());
        j.addProperty("il_puntua", visor != null && p.emojis.containsKey(visor.id));
        return j;
    }

    private void agregarActividad(JsonObject j, Publicacion p, Integer v) {
        j.addProperty("ca_consul", p.consultas.size());
        j.addProperty("il_consul", consultable(p));
        j.addProperty("il_btncon", v != null && p.consultas.containsKey(v));
        j.addProperty("ca_shares", p.caShares);
        j.addProperty("il_shares", p.activo);
        // The viewer's own reaction, else the rounded average (0 = none yet).
        int puntaje = 0;
        if (v != null && p.emojis.containsKey(v)) {
            puntaje = p.emojis.get(v);
        } else if (!p.emojis.isEmpty()) {
            double s = 0;
            for (int e : p.emojis.values())
                s += e;
            puntaje = (int) Math.round(s / p.emojis.size());
        }
        j.addProperty("va_puntaj", puntaje);
        j.addProperty("ca_respon", p.votos.size());
        j.addProperty("il_respon", v != null && p.votos.containsKey(v));
        if (p.opciones != null) {
            JsonArray rs = new JsonArray();
            int total = p.votos.size();
            for (int i = 0; i < p.opciones.size(); i++) {
                int n = i + 1;
                int votos = 0;
                for (int x : p.votos.values())
                    if (x == n)
                        votos++;
                JsonObject r = new JsonObject();
                r.addProperty("co_numrpt", n);
                r.addProperty("ds_txtrpt", p.opciones.get(i));
                r.addProperty("va_puntaj", votos);
                r.addProperty("co_public", p.id);
                r.addProperty("il_respond", v != null && Integer.valueOf(n).equals(p.votos.get(v)));
                r.addProperty("va_porcen", total > 0 ? Math.round(votos * 10000.0 / total) / 100.0 : 0.0);
                rs.add(r);
            }
            j.add("js_pubrpt", rs);
        }
    }

    private JsonObject comentarioJson(Comentario c) {
        Usuario a = usuarios.get(c.autor);
        Publicacion p = publicaciones.get(c.publicacion);
        JsonObject j = new JsonObject();
        j.addProperty("id_coment", c.id);
        j.addProperty("co_usuari", c.autor);
        j.addProperty("ds_coment", c.texto);
        j.addProperty("fe_regist", c.feRegist);
        JsonObject cen = a.cenest != null ? buscar("cenest", "co_cenest", a.cenest) : null;
        poner(j, "no_cenest", cen != null ? texto(cen, "no_cenest") : null);
        // The author of an anonymous post stays anonymous in its comments.
        if (p.anonim && p.autor == a.id) {
            j.addProperty("no_usuari", ANONIMO);
            j.addProperty("co_fotper", -1);
        } else {
            poner(j, "no_usuari", a.nombre);
            poner(j, "co_fotper", a.fotper);
            poner(j, "co_especi", a.especi);
            JsonObject esp = a.especi != null ? buscar("especi", "co_especi", a.especi) : null;
            poner(j, "no_especi", esp != null ? texto(esp, "no_especi") : null);
        }
        if (c.archivs != null) {
            JsonArray ar = new JsonArray();
            for (Integer i : c.archivs)
                ar.add(i);
            j.add("js_archiv", ar);
        }
        return j;
    }

    /**
     * A notice as Notificacion parses it. The other party is the actor for what one receives
     * (ti_mensaj 2) and the post's author for what one sent (ti_mensaj 1; -1 as co_fotper when
     * the post is anonymous).
     */
    private JsonObject avisoJson(Aviso a) {
        Publicacion p = publicaciones.get(a.publicacion);
        JsonObject j = new JsonObject();
        j.addProperty("co_notifi", a.id);
        j.addProperty("co_activi", a.activi);
        j.addProperty("co_public", a.publicacion);
        j.addProperty("ds_titulo", tituloCorto(p));
        j.addProperty("fe_activi", a.fecha);
        j.addProperty("ti_mensaj", a.tiMensaj);
        poner(j, "va_puntaj", a.vaPuntaj);
        if (a.coNumrpt != null && p.opciones != null && a.coNumrpt <= p.opciones.size())
            j.addProperty("ds_txtrpt", p.opciones.get(a.coNumrpt - 1));
        if (a.tiMensaj == 1 && p.anonim) {
            j.addProperty("no_person", ANONIMO);
            j.addProperty("co_fotper", -1);
        } else {
            Usuario o = usuarios.get(a.tiMensaj == 1 ? p.autor : a.actor);
            j.addProperty("co_usuari", o.id);
            poner(j, "no_person", o.nombre);
            poner(j, "no_corper", o.corper != null ? o.corper : o.correo);
            poner(j, "co_fotper", o.fotper);
        }
        return j;
    }

    private String tituloCorto(Publicacion p) {
        if (p.titulo != null)
            return p.titulo;
        return p.conten.length() > 40 ? p.conten.substring(0, 40) + "..." : p.conten;
    }

    private static JsonObject envolver(String nombre, JsonArray l) {
        JsonObject o = new JsonObject();
        o.add(nombre, l);
        return o;
    }

    // ---- Reglas ----

    private boolean visible(Publicacion p, Usuario visor) {
        boolean propia = visor != null && visor.id == p.autor;
        if (!p.activo && !propia)
            return false;
        if (p.privac == 1 && !propia) {
            // Private: only the students of the author's school.
            Usuario a = usuarios.get(p.autor);
            return visor != null && a.cenest != null && a.cenest.equals(visor.cenest);
        }
        return true;
    }

    private boolean consultable(Publicacion p) {
        JsonObject eti = buscar("etique", "co_etique", p.etique);
        return eti != null && texto(eti, "no_consul") != null && !texto(eti, "no_consul").isEmpty();
    }

    private static boolean perfilCompleto(Usuario u) {
        return u.nombre != null && !u.nombre.isEmpty() && u.especi != null && u.cenest != null && u.ciudad != null;
    }

    /** Posting needs a school in the profile (the app shows the school on anonymous posts). */
    private static boolean puedePublicar(Usuario u) {
        return u.cenest != null;
    }

    private static String mensajePublicar(Usuario u) {
        return puedePublicar(u) ? "" : "Completa tu centro de estudios en tu perfil para poder publicar.";
    }

    private static boolean validado(Usuario u) {
        return u.carnet != null || u.fb != null;
    }

    /** Average emoji reaction on the user's posts, one decimal; null when none. */
    private Float estrellas(Usuario u) {
        double s = 0;
        int n = 0;
        for (Publicacion p : publicaciones.values())
            if (p.autor == u.id)
                for (int e : p.emojis.values()) {
                    s += e;
                    n++;
                }
        return n == 0 ? null : (float) (Math.round(s * 10 / n) / 10.0);
    }

    private List<Publicacion> ordenadas(java.util.Collection<Publicacion> c) {
        List<Publicacion> l = new ArrayList<>(c);
        l.sort(Comparator.comparingLong((Publicacion p) -> p.feUltact).thenComparingInt(p -> p.id).reversed());
        return l;
    }

    // ---- Usuarios: altas y credenciales ----

    private Usuario nuevoUsuario(String correo, String clave, String nombre, Long fb) {
        Usuario u = new Usuario();
        u.id = ++secUsuario;
        u.correo = correo != null ? correo.trim() : null;
        u.clave = clave;
        u.nombre = nombre;
        u.fb = fb;
        u.corper = u.correo;
        u.refere = String.format("IX%04d", u.id);
        u.feRegist = ahora();
        usuarios.put(u.id, u);
        return u;
    }

    private void registrarPush(Usuario u, String id) {
        if (id != null && !id.trim().isEmpty())
            u.pushIds.add(id.trim());
    }

    private Usuario porCorreo(String correo) {
        for (Usuario u : usuarios.values())
            if (u.correo != null && u.correo.equalsIgnoreCase(correo.trim()))
                return u;
        return null;
    }

    private Usuario porFacebook(long fb) {
        for (Usuario u : usuarios.values())
            if (u.fb != null && u.fb == fb)
                return u;
        return null;
    }

    private JsonObject datosToken(String crd) {
        String t = credencial.descifrar(crd);
        if (t == null)
            return null;
        try {
            return new JsonParser().parse(t).getAsJsonObject();
        } catch (Exception ex) {
            return null;
        }
    }

    /** The user a token stands for: by fb_usuari, else by e-mail and md5 password. */
    private Usuario usuarioDeToken(String crd) {
        JsonObject t = datosToken(crd);
        if (t == null)
            return null;
        if (t.has("fb_usuari") && !t.get("fb_usuari").isJsonNull()) {
            try {
                return porFacebook(t.get("fb_usuari").getAsLong());
            } catch (Exception ex) {
                return null;
            }
        }
        String correo = texto(t, "no_correo");
        String clave = texto(t, "pw_usuari");
        if (correo == null || clave == null)
            return null;
        Usuario u = porCorreo(correo);
        return u != null && u.clave != null && u.clave.equalsIgnoreCase(clave) ? u : null;
    }

    private Usuario usuarioDeHeader(Peticion p) {
        return usuarioDeToken(p.header("crd"));
    }

    /**
     * For the background jobs (chunked bodies): the crd header's user, else the co_usuari they
     * post when the header is missing or does not decode.
     */
    private Usuario usuarioDeTrabajo(Peticion p) {
        String crd = p.header("crd");
        Usuario u = usuarioDeToken(crd);
        if (u == null && datosToken(crd) == null && p.entero("co_usuari") != null)
            u = usuarios.get(p.entero("co_usuari"));
        return u;
    }

    // ---- Catálogo ----

    private void agregarCatalogo(JsonObject res, Long feApp) {
        if (feApp == null || feApp < feCatalogo)
            res.add("catalogo", catalogo);
    }

    private JsonArray lista(String nombre) {
        JsonObject c = catalogo.getAsJsonObject("catalogos");
        return c.has(nombre) ? c.getAsJsonArray(nombre) : new JsonArray();
    }

    /** An active catalogue entry by its code, or null. */
    private JsonObject buscar(String lista, String campo, int codigo) {
        for (JsonElement e : lista(lista)) {
            JsonObject o = e.getAsJsonObject();
            Integer c = entero(o, campo);
            if (c != null && c == codigo && !Boolean.FALSE.equals(booleano(o, "il_activo")))
                return o;
        }
        return null;
    }

    /**
     * The seed file: -Dstubserver.catalogo, else stubs/server/catalogo.json under the working
     * directory (or a parent), else catalogo.json on the class path.
     */
    private static String leerCatalogo() throws Exception {
        String prop = System.getProperty("stubserver.catalogo");
        if (prop != null)
            return Files.readString(new File(prop).toPath(), StandardCharsets.UTF_8);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/catalogo.json");
            if (f.isFile())
                return Files.readString(f.toPath(), StandardCharsets.UTF_8);
        }
        for (String r : new String[]{"/catalogo.json", "/org/ixdelor/stubserver/catalogo.json"}) {
            InputStream in = StubServer.class.getResourceAsStream(r);
            if (in != null)
                return new String(Peticion.leerTodo(in), StandardCharsets.UTF_8);
        }
        throw new IllegalStateException("No se encontro stubs/server/catalogo.json");
    }

    // ---- Respuestas ----

    private Respuesta ok(JsonElement res) {
        JsonObject o = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("ok", true);
        meta.addProperty("message", "");
        o.add("meta", meta);
        o.add("res", res);
        return json(200, o);
    }

    private Respuesta rechazo(String mensaje) {
        JsonObject o = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("ok", false);
        meta.addProperty("message", mensaje);
        o.add("meta", meta);
        o.add("res", new JsonObject());
        return json(200, o);
    }

    private Respuesta noAutorizado() {
        return new Respuesta(401, "text/plain; charset=UTF-8", MENSAJE_401.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * JSON with every non-ASCII character written as \\uXXXX, so that readers with any default
     * charset (the jobs read with InputStreamReader) get the same text.
     */
    private static Respuesta json(int estado, JsonElement o) {
        String s = o.toString();
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7e)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return new Respuesta(estado, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- Utilidades ----

    private long ahora() {
        // Strictly increasing, so that "older than" pages never drop items of the same millisecond.
        ultimaHora = Math.max(System.currentTimeMillis(), ultimaHora + 1);
        return ultimaHora;
    }

    private static int valor(Integer i) {
        return i != null ? i : 0;
    }

    private static Integer numero(String s) {
        try {
            return Integer.valueOf(s);
        } catch (Exception ex) {
            return null;
        }
    }

    private static List<Integer> listaEnteros(String s) {
        try {
            List<Integer> l = new ArrayList<>();
            for (JsonElement e : new JsonParser().parse(s).getAsJsonArray())
                l.add(e.getAsInt());
            return l.isEmpty() ? null : l;
        } catch (Exception ex) {
            return null;
        }
    }

    private static String texto(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull())
            return null;
        return o.get(k).getAsString();
    }

    private static Integer entero(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull())
            return null;
        return o.get(k).getAsInt();
    }

    private static Boolean booleano(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull())
            return null;
        return o.get(k).getAsBoolean();
    }

    private static void poner(JsonObject o, String k, Object v) {
        if (v == null)
            return;
        if (v instanceof Number)
            o.addProperty(k, (Number) v);
        else if (v instanceof Boolean)
            o.addProperty(k, (Boolean) v);
        else
            o.addProperty(k, v.toString());
    }

    static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
