package net.soltenia.failball;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.0 driver (there is no GPU here): a GL10 that records the
 * name of every call, draws nothing, and hands out texture names from glGenTextures.
 */
public class RecordingGL implements InvocationHandler {
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, this);
    private int lastTexture = 0;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        calls.add(method.getName());
        if (method.getName().equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = ++lastTexture;
            }
        }
        Class<?> type = method.getReturnType();
        return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
    }

    public int count(String call) {
        synchronized (calls) {
            return Collections.frequency(calls, call);
        }
    }
}
