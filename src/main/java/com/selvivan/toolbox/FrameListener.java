/*
 * Wakes whatever waits on an EncoderSurface when its SurfaceTexture has a new frame, by setting
 * the shared frameAvailable flag and calling notifyAll under the owner's lock.
 */
package com.selvivan.toolbox;

import android.graphics.SurfaceTexture;

public final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final EncoderSurface owner;

    public FrameListener(EncoderSurface owner) {
        this.owner = owner;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture texture) {
        EncoderSurface owner = this.owner;
        synchronized (owner.lock) {
            owner.frameAvailable = true;
            owner.lock.notifyAll();
        }
    }

}
