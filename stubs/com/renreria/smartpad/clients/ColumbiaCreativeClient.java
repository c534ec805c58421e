// Stand-in for the client of one pad family, the app's link to the pad (a device); it works as
// every StandInClient does.
package com.renreria.smartpad.clients;

import android.content.Context;

public class ColumbiaCreativeClient extends StandInClient {
    public ColumbiaCreativeClient(Context context, byte[] appId) {
        super(context, appId);
    }
}
