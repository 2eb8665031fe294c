// Stand-in for the host platform: calls an app's service named in its dispatch-services.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Properties registry = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/dispatch-services.properties")) {
            if (in != null) {
                registry.load(in);
            }
            String className = registry.getProperty(cloud + "." + app + "." + service);
            if (className == null) {
                throw new IllegalStateException("no service " + cloud + "/" + app + "/" + service);
            }
            Object target = Class.forName(className).getDeclaredConstructor().newInstance();
            Method found = Arrays.stream(target.getClass().getMethods())
                    .filter(m -> m.getName().equals(method) && m.getParameterCount() == args.length)
                    .findFirst().orElseThrow(() -> new IllegalStateException("no method " + method));
            return found.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
