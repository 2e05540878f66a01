package org.ixdelor.interfaz;

/**
 * Callback that receives the new respuestas and corazones counts for a post.
 */
public interface UpdatePublishCounts {
    void updatePostCount(int respuestas_count, int corazones_count);
}
