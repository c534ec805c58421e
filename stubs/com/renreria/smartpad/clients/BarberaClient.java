// Stand-in for the client of one pad family, the app's link to the pad (a device); it works as
// every StandInClient does.
package com.renreria.smartpad.clients;

import android.content.Context;

public class BarberaClient extends StandInClient {
    public BarberaClient(Context context, byte[] appId) {
        super(context, appId);
    }
}
