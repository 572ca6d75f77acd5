// Stands in for the Cast client library: a session with the one stand-in Cast device.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient client = new RemoteMediaClient();

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }
}
