package stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Test-side handle on the JVM-wide {@link StubServer}. Robolectric loads test classes (this one
 * too) in a sandbox class loader; this forwards, by reflection and with JDK types only, to the
 * StubServer class of the loader outside the sandboxes, so every sandbox shares one server.
 */
public final class Stub {
    private Stub() {}

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Class<?> c = Class.forName(StubServer.class.getName(), true, host());
            Method m = c.getMethod(name, types);
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("StubServer." + name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("StubServer." + name, e);
        }
    }

    /**
     * The loader outside the sandbox: a Robolectric sandbox loader's parent is the loader that runs
     * JUnit (surefire: the system class loader, which also loaded StubServerListener; exec:java: the
     * plugin's loader). Outside any sandbox: our own loader.
     */
    private static ClassLoader host() {
        ClassLoader mine = Stub.class.getClassLoader();
        for (ClassLoader cl = mine.getParent(); cl != null; cl = cl.getParent()) {
            try {
                Class.forName(StubServer.class.getName(), false, cl);
                return cl;
            } catch (ClassNotFoundException notHere) {
                // keep climbing
            }
        }
        return mine;
    }

    /** Idempotent; normally already done by StubServerListener. */
    public static void start() { call("start", new Class<?>[0]); }

    public static void put(String url, int status, String contentType, byte[] body) {
        call("put", new Class<?>[] {String.class, int.class, String.class, byte[].class}, url, status, contentType, body);
    }

    public static void put(String url, String contentType, String body) {
        put(url, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void clear() { call("clear", new Class<?>[0]); }

    @SuppressWarnings("unchecked")
    public static List<String> requests() { return (List<String>) call("requests", new Class<?>[0]); }

    /** True when this class itself was loaded by a Robolectric sandbox. */
    public static boolean inSandbox() { return host() != Stub.class.getClassLoader(); }
}
