package org.ixdelor.interfaz;

/**
 * Callback that receives a post's co_public and the activity code just registered on it.
 */
public interface UpdatePublishCounts {
    void updatePostCount(int co_public, int co_activi);
}
