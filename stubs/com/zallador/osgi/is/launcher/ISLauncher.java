/* Stand-in for the maker's OSGi launcher (com.zallador.osgi.is.launcher): written from this project's callers; does the real work. */
package com.zallador.osgi.is.launcher;

import com.zallador.security.sin.esapi.IRandomizer;
import com.zallador.security.sin.esapi.SecureRandomizer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The host's OSGi bundle context, reduced to a service registry in this JVM: services by class
 * name, looked up with getServiceReference(String or Class) and getService(reference).
 * An {@link IRandomizer} on SecureRandom is registered from the start. Other BundleContext
 * methods are not supported.
 */
public class ISLauncher {
    private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
    private static final BundleContext CONTEXT;

    static {
        services.put(IRandomizer.class.getName(), new SecureRandomizer());
        CONTEXT = (BundleContext) Proxy.newProxyInstance(ISLauncher.class.getClassLoader(),
            new Class<?>[] {BundleContext.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                    String n = m.getName();
                    if (n.equals("getServiceReference") && a != null && a.length == 1) {
                        String cls = a[0] instanceof Class ? ((Class<?>) a[0]).getName() : (String) a[0];
                        return services.containsKey(cls) ? reference(cls) : null;
                    }
                    if (n.equals("getService") && a != null && a.length == 1 && a[0] instanceof ServiceReference) {
                        Object cls = ((ServiceReference<?>) a[0]).getProperty("objectClass");
                        return cls instanceof String[] ? services.get(((String[]) cls)[0]) : null;
                    }
                    // In this stub ungetService returns true for any argument. An OSGi framework
                    // instead returns false when this context is not using the service or the
                    // service has been unregistered.
                    if (n.equals("ungetService")) return Boolean.TRUE;
                    if (n.equals("getProperty") && a != null && a.length == 1) return System.getProperty((String) a[0]);
                    return basics(proxy, m, a, "BundleContext");
                }
            });
    }

    public static BundleContext getContext() {
        return CONTEXT;
    }

    /** Own API: registers (or replaces) a service under a class name. */
    public static void registerService(String className, Object service) {
        services.put(className, service);
    }

    private static ServiceReference<?> reference(final String cls) {
        return (ServiceReference<?>) Proxy.newProxyInstance(ISLauncher.class.getClassLoader(),
            new Class<?>[] {ServiceReference.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                    String n = m.getName();
                    if (n.equals("getProperty") && a != null && a.length == 1) {
                        return "objectClass".equals(a[0]) ? new String[] {cls} : null;
                    }
                    // Only objectClass is present here. An OSGi framework also sets service.id on
                    // every registered service.
                    if (n.equals("getPropertyKeys")) return new String[] {"objectClass"};
                    // Every pair of references compares equal here. OSGi orders ServiceReferences
                    // by service ranking and then by service id.
                    if (n.equals("compareTo")) return Integer.valueOf(0);
                    if (n.equals("equals") && a != null && a.length == 1) {
                        return Boolean.valueOf(a[0] instanceof ServiceReference
                            && java.util.Arrays.equals(new String[] {cls}, (Object[]) ((ServiceReference<?>) a[0]).getProperty("objectClass")));
                    }
                    if (n.equals("hashCode")) return Integer.valueOf(cls.hashCode());
                    return basics(proxy, m, a, "ServiceReference[" + cls + "]");
                }
            });
    }

    private static Object basics(Object proxy, Method m, Object[] a, String name) {
        String n = m.getName();
        if (n.equals("toString")) return name;
        if (n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
        if (n.equals("equals")) return Boolean.valueOf(proxy == a[0]);
        throw new UnsupportedOperationException(name + "." + n + " is not supported by this stand-in");
    }
}
