/*
 * The app's one screen, built in code: the runtime's status, the last action's outcome, the login
 * form, the sending switch, the default-SMS, log-out, registration and system-key buttons, and
 * the diagnostics log. Store and network work runs on LegacyRuntime.network, never on the main
 * thread; the status is refreshed every 2 s while the screen is shown.
 */
package com.welrania.smsgateway.legacy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class LegacyActivity extends Activity {
    private final Handler handler = new Handler();
    private TextView status;
    private TextView message;
    private TextView diagnostics;
    private EditText email;
    private EditText password;
    private Button toggle;
    private Button install;
    private Button select;
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            LegacyRuntime.refresh();
            // Queued after the refresh, so it reads the snapshot that the refresh publishes.
            LegacyRuntime.network.execute(() -> {
                String log = LegacyRuntime.log.read();
                boolean create = LegacyRuntime.store.keys.canCreateKeyChainKey();
                boolean choose = LegacyRuntime.store.keys.canSelectKeyChainKey();
                runOnUiThread(() -> show(log, create, choose));
            });
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        status = text(column);
        message = text(column);
        email = field(column, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field(column, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(column, "Log in", view -> {
            String address = email.getText().toString();
            String secret = password.getText().toString();
            perform("Logged in", () -> LegacyRuntime.login(address, secret));
        });
        toggle = button(column, "Start sending", view -> toggle());
        button(column, "Default SMS app", view -> startActivity(SimAccess.roleIntent(this)));
        button(column, "Log out", view -> perform("Logged out", () -> LegacyRuntime.store.logout()));
        button(column, "Register", view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LegacyRuntime.config.registrationUrl))));
        install = button(column, "Install system key", view -> perform("System key offered", () -> {
            Intent intent = SystemKeys.installIntent(SystemKeys.importArchive());
            runOnUiThread(() -> startActivity(intent));
        }));
        select = button(column, "Select system key", view -> SystemKeys.choose(this,
                alias -> perform("System key selected", () -> LegacyRuntime.store.keys.select(alias))));
        diagnostics = text(column);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing else restarts the service after a reboot.
        LegacyRuntime.start(this);
        handler.post(update);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(update);
        super.onPause();
    }

    private TextView text(LinearLayout column) {
        TextView view = new TextView(this);
        column.addView(view);
        return view;
    }

    private EditText field(LinearLayout column, String hint, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(type);
        column.addView(view);
        return view;
    }

    private Button button(LinearLayout column, String label, View.OnClickListener action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(action);
        column.addView(view);
        return view;
    }

    private void toggle() {
        if (LegacyRuntime.view.enabled) {
            perform("Sending stopped", () -> {
                LegacyRuntime.stopRequested = true;
                LegacyRuntime.store.enable(false);
            });
        } else {
            perform("Sending started", () -> {
                LegacyRuntime.store.enable(true);
                LegacyRuntime.stopRequested = false;
                LegacyRuntime.start(this);
                LegacyRuntime.kick();
            });
        }
    }

    private void perform(String done, LegacyRuntime.Work work) {
        LegacyRuntime.network.execute(() -> {
            String outcome;
            try {
                work.run();
                outcome = done;
            } catch (Exception error) {
                outcome = LegacyHttp.reason(error);
            }
            LegacyRuntime.refresh();
            String shown = outcome;
            runOnUiThread(() -> message.setText(shown));
        });
    }

    private void show(String log, boolean create, boolean choose) {
        LegacyRuntime.Snapshot view = LegacyRuntime.view;
        StringBuilder text = new StringBuilder();
        text.append(view.loggedIn ? view.email : "Not logged in").append('\n');
        text.append(view.connected ? "Connected" : view.reason.length() == 0 ? "Offline" : "Offline: " + view.reason).append('\n');
        text.append(view.enabled ? "Sending enabled" : "Sending disabled").append('\n');
        // A published view lists SIMs or says why there are none; one with neither carries only a failure.
        if (!view.sims.isEmpty() || !view.reasons.isEmpty()) text.append(view.reasons.isEmpty() ? "Ready" : "Not ready: " + TextUtils.join(", ", view.reasons)).append('\n');
        for (SimAccess.Line line : view.sims) text.append("SIM ").append(line.slot).append(": ").append(line.operator).append('\n');
        text.append("Results waiting: ").append(view.backlog).append(", saved commands: ").append(view.commands).append('\n');
        text.append("Device: ").append(view.device);
        if (view.profile != null) {
            text.append("\nUsage: ").append(view.profile.opt("usage")).append("\nWallet: ").append(view.profile.opt("wallet"))
                    .append("\nLimits: ").append(view.profile.opt("limits"));
        }
        status.setText(text);
        toggle.setText(view.enabled ? "Stop sending" : "Start sending");
        install.setEnabled(create);
        select.setEnabled(choose);
        diagnostics.setText(log);
    }
}
