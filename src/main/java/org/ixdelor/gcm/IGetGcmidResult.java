/*
 * Called by GCMManager after a background GCM registration attempt ends, whether it succeeded or
 * failed.
 */
package org.ixdelor.gcm;

public interface IGetGcmidResult {

    void onGcmidResponse();
}
