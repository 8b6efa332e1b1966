// Stand-in for Google Play services' map host (not the app's code); see MapHost for what it does.
package stub.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' map host (part of stub.maps): the plain object behind one of
 * the maps SDK's delegate interfaces. What is set through {@code setX(..)} is kept and handed back
 * by {@code getX()}/{@code isX()}; calls it does not know do nothing and return zero values.
 * Subclasses answer the calls that need more in {@link #call}.
 */
class Props implements InvocationHandler {
    static final Object NONE = new Object();

    final Map<String, Object> values = new ConcurrentHashMap<>();

    /** A proxy of the interface whose calls go to the handler (asBinder: no binder, in-process). */
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** The value of a property (e.g. "Position", "Title", "Icon", "Tag", "Visible", "Points"), or null. */
    public Object get(String property) {
        return values.get(property);
    }

    void put(String property, Object value) {
        if (value instanceof BitmapDescriptor)
            value = ((BitmapDescriptor) value).zzb();
        if (value instanceof List)
            value = new ArrayList<>((List<?>) value);
        if (value instanceof IObjectWrapper)
            value = ObjectWrapper.unwrap((IObjectWrapper) value);
        if (value != null)
            values.put(property, value);
        else
            values.remove(property);
    }

    Object call(Object proxy, Method method, Object[] args) throws Exception {
        return NONE;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
        Object[] args = a == null ? new Object[0] : a;
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class)
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode")
                    ? System.identityHashCode(proxy) : getClass().getSimpleName() + values;
        if (name.equals("asBinder"))
            return null;
        Object result = call(proxy, method, args);
        if (result != NONE)
            return result;
        // A setter only records its value and changes nothing drawn; a boolean result is always
        // true.
        if (name.startsWith("set") && args.length > 0) {
            put(name.substring(3), args.length == 1 ? args[0] : args);
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
        if (name.startsWith("get") || name.startsWith("is"))
            result = values.get(name.substring(name.startsWith("is") ? 2 : 3));
        Class<?> type = method.getReturnType();
        if (result == null && type.isPrimitive() && type != void.class)
            return Array.get(Array.newInstance(type, 1), 0);
        return type.isInstance(result) || (result != null && type.isPrimitive()) ? result : null;
    }
}
