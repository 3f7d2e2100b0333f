/* Stand-in of the Kingdee Cosmic platform (kd.bos): calls a micro-service: a bd/mpdm service is the project's own class named in the
 * registration file; another product's service is a stand-in class kd.bos.stand.<app>.<service> in stubs/. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.host.Registry;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String cls = Registry.service(cloudId, appId, serviceName);
        if (cls == null) {
            cls = "kd.bos.stand." + appId + "." + serviceName;
        }
        Object service = Registry.newInstance(cls);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + args.length + " arguments on " + cls);
    }
}
