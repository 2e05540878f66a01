/*
 * Callback interface with one method, which receives a publicacion id as an int.
 */
package org.ixdelor.interfaz;

public interface IChangeVisibilityPublicacion {
    void onChangeVisibility(int id_publicacion);
}
