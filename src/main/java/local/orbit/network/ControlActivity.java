/*
 * Builds a vertical layout in code with instructions, a status line and two buttons, and drives
 * VPN consent. prepareVpn either launches the system consent dialog or, when consent already
 * exists, starts TunnelService as a foreground service. The status line refreshes once a second
 * through a Runnable that reposts itself on the main looper. onResume starts that loop and onPause
 * removes it, so it runs only while the activity is resumed. Status is derived from VpnService
 * consent plus the static flags that TunnelService exposes.
 */
package local.orbit.network;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ControlActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run schedules the next one, so a single start keeps the loop going until
     * removeCallbacks stops it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            handler.postDelayed(this, 1000);
        }
    };
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(32, 48, 32, 32);
        TextView t = new TextView(this);
        t.setText("ORBIT 網路隔離\n\n"
                + "連線後，模擬器流量會經由已設定的 ORBIT 閘道轉送；不支援的 UDP 會被阻擋。\n\n"
                + "授權後，請前往 VPN 設定，手動開啟「一律啟用 VPN」及「封鎖未使用 VPN 的連線」，讓 Android 停止此服務時仍能封鎖流量。\n\n"
                + "台灣出口及完整隔離狀態，請以 Windows 端 ORBIT 的檢查結果為準。僅在信任 ORBIT 處理模擬器網路流量時授權。");
        p.addView(t);
        status = new TextView(this);
        status.setPadding(0, 24, 0, 24);
        p.addView(status);
        Button authorize = new Button(this);
        authorize.setText("授權並連線");
        authorize.setOnClickListener(v -> prepareVpn());
        p.addView(authorize);
        Button open = new Button(this);
        open.setText("VPN 設定");
        open.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_VPN_SETTINGS)));
        p.addView(open);
        setContentView(p);
        // A null bundle means a fresh launch rather than a recreation such as after rotation, so
        // consent is requested automatically only once per launch.
        if (savedInstanceState == null) {
            prepareVpn();
        }
    }

    private void updateStatus() {
        // The checks run from missing consent to running engine, and the first stage not reached
        // picks the message. For example, consent granted but no tun interface shows the second
        // message whatever the engine state.
        String state = VpnService.prepare(this) != null ? "尚未取得 VPN 授權。"
                : !TunnelService.established ? "已取得 VPN 授權，VPN 介面尚未建立。"
                : !TunnelService.nativeRunning() ? "VPN 介面已建立，轉送引擎尚未運作；介面保留以阻擋流量。"
                : "VPN 介面與轉送引擎已啟動；台灣出口、連線及完整隔離仍待 Windows 端確認。";
        status.setText("目前狀態：" + state);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps two copies of the loop from being queued; run() then updates at
        // once and schedules the next tick.
        handler.removeCallbacks(refresh);
        refresh.run();
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private void prepareVpn() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // Request code 10 ties the consent result to onActivityResult.
            startActivityForResult(intent, 10);
        } else {
            startForegroundService(new Intent(this, TunnelService.class));
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 10 && result == RESULT_OK) {
            startForegroundService(new Intent(this, TunnelService.class));
        }
        // A denied dialog leaves the service unstarted, but the status is still refreshed here.
        updateStatus();
    }
}
