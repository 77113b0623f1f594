package stubs.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Stand-in for the device's OpenGL ES 1.x driver (GL10, GL11 and GL11Ext), so a test can play the
 * GL thread's part and call a GLSurfaceView.Renderer's onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame. Every call does nothing and returns its type's default, except glGen* (glGenTextures
 * and the like), which hand out fresh ids so textures can be made and bound.
 */
public final class HostGL implements InvocationHandler {
    private int mLastId;

    private HostGL() {
    }

    /** A GL10 that is also a GL11 and a GL11Ext. */
    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(HostGL.class.getClassLoader(),
                new Class<?>[]{GL10.class, GL11.class, GL11Ext.class}, new HostGL());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        if (method.getName().startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
            int[] ids = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                ids[(Integer) args[2] + i] = ++mLastId;
            }
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return null;
    }
}
