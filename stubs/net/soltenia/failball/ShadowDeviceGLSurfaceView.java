package net.soltenia.failball;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's surface of a GLSurfaceView. On a device the surface is destroyed
 * before the view leaves its window, and the GL thread runs the events queued before that, so a
 * save that FActivity queues just before it shows another view is made. Robolectric has no
 * surface, and the GL thread would exit at once; so here the queued events run first.
 */
@Implements(GLSurfaceView.class)
public class ShadowDeviceGLSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;

    @Implementation
    protected void onDetachedFromWindow() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        view.queueEvent(drained::countDown);
        drained.await(20, TimeUnit.SECONDS);
        reflector(Real.class, view).onDetachedFromWindow();
    }

    @ForType(GLSurfaceView.class)
    interface Real {
        @Direct
        void onDetachedFromWindow();
    }
}
