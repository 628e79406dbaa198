package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** The web message listener that the WebView calls through its boundary: hands each message's data on. */
public final class BoundaryInvocationHandler implements InvocationHandler {
    public final MetadataBundleBuilder handler;

    public BoundaryInvocationHandler(MetadataBundleBuilder handler) {
        this.handler = handler;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onPostMessage")) {
            WebMessageBoundaryInterface message = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageBoundaryInterface.class, (InvocationHandler) args[1]);
            ((IpcMessageListener) handler.value).onMessage(message.getData());
            return null;
        }
        // getSupportedFeatures: no optional features.
        return new String[0];
    }
}
