/*
 * Starts the Capacitor bridge activity with the DeviceGuard plugin registered, so web code can
 * call its check method.
 */
package ph.renvolin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must register BEFORE super.onCreate().
        registerPlugin(DeviceGuardPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
