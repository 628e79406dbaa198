package unnamed;

import ai.alrara.subcast.mobile.Ipc;

public final class IpcMessageListener {
    public final Ipc ipc;

    public IpcMessageListener(Ipc ipc) {
        this.ipc = ipc;
    }

    public void onMessage(String message) {
        ipc.postMessage(message);
    }
}
