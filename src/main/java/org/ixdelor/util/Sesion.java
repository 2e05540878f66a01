package org.ixdelor.util;

import com.facebook.AccessToken;

import org.ixdelor.model.Usuario;

/**
 * The signed-in user, the crd token sent to the server and, after a Facebook sign-in, its access
 * token. A new Sesion holds nothing (anonymous).
 */
public class Sesion {

    private Usuario usuario;
    private String token;
    private AccessToken facebook_token;

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AccessToken getFacebook_token() {
        return facebook_token;
    }

    public void setFacebook_token(AccessToken facebook_token) {
        this.facebook_token = facebook_token;
    }
}
