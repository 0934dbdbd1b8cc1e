/*
 * The app's start: asks for VPN consent, then hands the config text from its launching intent to
 * BpVpnService and starts it with the CONNECT action. Without a config it only shows.
 */
package com.garmeza.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.garmeza.app.vpn.BpVpnService;

public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 1);
        } else {
            connect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            connect();
        }
    }

    private void connect() {
        String config = getIntent().getStringExtra("config");
        if (config == null) {
            return;
        }
        long id = BpVpnService.configIds.incrementAndGet();
        BpVpnService.pendingConfigs.put(id, config);
        startService(new Intent(this, BpVpnService.class).setAction("com.garmeza.app.action.CONNECT").putExtra("config", id));
    }
}
