/*
 * Callback interface with one method, which receives a Publicacion object.
 */
package org.ixdelor.interfaz;

import org.ixdelor.model.Publicacion;

public interface IUpdatePublicacion {
    void onUpdatePostData(Publicacion publicacion);
}
