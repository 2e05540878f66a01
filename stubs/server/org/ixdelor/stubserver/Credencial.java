package org.ixdelor.stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The crd token the app sends: Base64 of DES/ECB/PKCS5Padding over the JSON text
 * {"no_correo","pw_usuari","fb_usuari"}, keyed with the UTF-8 bytes of the app's string resource
 * ws_key. The key is read from the app's own resource file, never copied.
 */
class Credencial {

    static final String RECURSO = "src/main/res/values/strings.xml";

    private final SecretKey clave;

    Credencial(String wsKey) throws Exception {
        clave = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(wsKey.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The ws_key value from the app's strings.xml (path relative to the working directory, or
     * from the system property stubserver.strings), or from any other file of the same values
     * folder.
     */
    static String leerClaveApp() throws Exception {
        File f = new File(System.getProperty("stubserver.strings", RECURSO));
        String v = f.isFile() ? buscar(f) : null;
        if (v == null && f.getParentFile() != null && f.getParentFile().isDirectory()) {
            File[] otros = f.getParentFile().listFiles((d, n) -> n.endsWith(".xml"));
            if (otros != null)
                for (File o : otros)
                    if (v == null)
                        v = buscar(o);
        }
        if (v == null)
            throw new IllegalStateException("No se encontro el recurso ws_key en " + f.getAbsolutePath());
        return v;
    }

    private static String buscar(File f) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            NodeList l = d.getElementsByTagName("string");
            for (int i = 0; i < l.getLength(); i++) {
                Element e = (Element) l.item(i);
                if ("ws_key".equals(e.getAttribute("name")))
                    return textoRecurso(e.getTextContent());
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /** Applies the quoting and escapes of an Android string resource the way aapt reads them. */
    private static String textoRecurso(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 < s.length()) {
                            sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        break;
                    default: sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The token's JSON text, or null when it does not decrypt. */
    String descifrar(String crd) {
        if (crd == null || crd.trim().isEmpty())
            return null;
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, clave);
            return new String(c.doFinal(Base64.getDecoder().decode(crd.trim())), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    String cifrar(String texto) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, clave);
            return Base64.getEncoder().encodeToString(c.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
