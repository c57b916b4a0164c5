/*
 * Runs the background loop of a phone that enrolls with a server, claims outgoing SMS jobs, sends
 * them through the SIMs and uploads their results. All state is static and shared by three
 * single-thread executors. The network thread runs tick and refresh. The uploads thread runs
 * uploadTick. The receipts thread feeds debug-only synthetic receipts. Each tick holds a wake
 * lock, drains receipts into the store, dispatches any saved command, posts a heartbeat and
 * profile fetch when they are due, and claims at most one new job. It publishes an immutable
 * Snapshot for the screen. configure must run first, because every other path dereferences store,
 * log or http.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LegacyRuntime {
  /**
   * Assigned only by configure. start, tick and uploadTick return early while config is null, but
   * the remaining methods use these fields without checking.
   */
  static Context context;
  static LegacyConfig config;
  static SecureStore store;
  static ReceiptInbox inbox;
  static SafeLog log;
  static LegacyHttp http;
  /**
   * Runs kick and refresh jobs one at a time, so tick never overlaps itself or a refresh.
   */
  static final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
  /**
   * Used only by fake to post synthetic receipts away from the network thread.
   */
  static final ExecutorService receipts = Executors.newSingleThreadExecutor();
  /**
   * Runs uploadTick, so result uploads do not wait behind a slow tick.
   */
  static final ScheduledExecutorService uploads = Executors.newSingleThreadScheduledExecutor();
  /**
   * Cleared only after uploadTick finishes, so kicks that arrive during an upload are dropped
   * rather than queued.
   */
  private static final AtomicBoolean uploadWake = new AtomicBoolean();
  /**
   * Cleared at the start of the queued job, so a kick that arrives while tick is running queues
   * exactly one more tick.
   */
  private static final AtomicBoolean wake = new AtomicBoolean();
  /**
   * Each of these holds an elapsedRealtime value in milliseconds. A value of 0 makes the matching
   * step due on the next tick.
   */
  private static long lastObservation;
  private static long lastDispatch;
  private static long lastProfile;
  /**
   * Reset to 0 by networkChanged and login, which forces the next tick to send a heartbeat.
   */
  private static volatile long lastHeartbeat;
  /**
   * Concatenated sims and sendReadiness JSON from the last heartbeat sent; any change triggers an
   * early heartbeat.
   */
  private static String heartbeatFingerprint = "";
  /**
   * Protocol.accountKey of the account seen by the previous tick; a different key resets the
   * heartbeat, profile and contact timers.
   */
  private static String lastAccount = "";
  /**
   * Last fault detail logged, so a repeated identical fault logs operation_failed only once.
   */
  private static String lastFault = "";
  /**
   * Reason code shown to the user; an empty string means no current failure.
   */
  static volatile String failure = "";
  /**
   * elapsedRealtime of the last successful API exchange; 0 means none since the account was seen.
   */
  static volatile long lastContact;
  /**
   * Trimmed copy of the server profile holding usage, wallet, limits and device sims. sendDelay
   * reads its limits.
   */
  static volatile JSONObject profile;
  /**
   * While true, tick passes false as the enabled flag to the readiness check, and dispatchSaved
   * stops before sending.
   */
  static volatile boolean stopRequested;
  /**
   * Set when the network returns; uploadTick calls store.resumeResults once and then clears it.
   */
  private static volatile boolean resumeResults;
  /**
   * Replaced by a new Snapshot on each publish and not mutated afterwards, so a reader sees one
   * consistent set of values.
   */
  static volatile Snapshot view = new Snapshot();

  /**
   * Keeps the application context, so a short-lived context passed in is not retained by the
   * static fields.
   */
  public static void configure(Context value, LegacyConfig next) {
    context = value.getApplicationContext();
    config = next;
    store = new SecureStore(context);
    inbox = new ReceiptInbox(context);
    log = new SafeLog(context);
    http = new LegacyHttp(context, next);
  }

  /**
   * Starts LegacyService only when configured and when the config supports the running SDK level;
   * otherwise it does nothing.
   */
  static void start(Context value) {
    if (config == null || !config.supports(Build.VERSION.SDK_INT)) {
      return;
    }
    value.startService(new Intent(value, LegacyService.class));
  }

  /**
   * Coalesces bursts of kicks: five kicks during one running tick produce one extra tick, not
   * five.
   */
  static void kick() {
    if (wake.compareAndSet(false, true)) {
      network.execute(
          () -> {
            wake.set(false);
            tick();
          });
    }
  }

  static void kickUploads() {
    if (uploadWake.compareAndSet(false, true)) {
      uploads.execute(
          () -> {
            try {
              uploadTick();
            } finally {
              uploadWake.set(false);
            }
          });
    }
  }

  /**
   * When online, this clears the heartbeat timer and marks results for resumption, then kicks both
   * loops. When offline, it records no_network and kicks a tick so the snapshot shows the change.
   */
  static void networkChanged() {
    boolean online = available();
    log.connection("network", online, "no_network");
    if (online) {
      lastHeartbeat = 0;
      resumeResults = true;
      log.event("network_retry_wakeup", "");
      kickUploads();
      kick();
    } else {
      failure = "no_network";
      kick();
    }
  }

  /**
   * Returns without uploading while a system key must be selected or the device is offline. The
   * 35-second wake lock outlasts flush's 25-second budget.
   */
  static void uploadTick() {
    if (config == null || store.keys.needsSelection() || !available()) {
      return;
    }
    PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = null;
    try {
      if (power != null) {
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelraNiaLegacy:results");
        wakeLock.acquire(35_000L);
      }
      // The flag is cleared only after store.resumeResults returns, so if it throws the resume is
      // tried again next time.
      if (resumeResults) {
        store.resumeResults();
        resumeResults = false;
      }
      // Receipts are drained into the store before flush, so they can be uploaded in the same
      // pass.
      inbox.drain(store);
      flush();
    } catch (Exception error) {
      failed(error);
    } finally {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }

  /**
   * With no ConnectivityManager or no active network, this reports offline.
   */
  static boolean available() {
    ConnectivityManager service =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = service == null ? null : service.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Clears lastFault as well, so after a success the same fault is logged again if it recurs.
   */
  static void connected() {
    lastContact = SystemClock.elapsedRealtime();
    failure = "";
    lastFault = "";
    log.connection("api", true, "");
  }

  /**
   * The reason is always stored and the api connection marked down, but the detailed event is
   * logged only when it differs. Two identical timeouts in a row log one event.
   */
  static void failed(Exception error) {
    failure = LegacyHttp.reason(error);
    log.connection("api", false, failure);
    String detail = LegacyHttp.fault(error);
    if (!detail.equals(lastFault)) {
      log.event("operation_failed", detail);
      lastFault = detail;
    }
  }

  /**
   * Queued on the network thread, so it never publishes in the middle of a tick. Errors produce a
   * minimal snapshot instead of propagating.
   */
  static void refresh() {
    network.execute(
        () -> {
          try {
            publish(store.active());
          } catch (Exception error) {
            failure = LegacyHttp.reason(error);
            publishUnavailable();
          }
        });
  }

  /**
   * Fills only reason and secureSetup; every other Snapshot field keeps its default of false, zero
   * or empty.
   */
  private static void publishUnavailable() {
    Snapshot next = new Snapshot();
    next.reason = failure;
    next.secureSetup = store.keys.needsSelection();
    view = next;
  }

  private static void publish(JSONObject account) throws Exception {
    Snapshot next = new Snapshot();
    next.device = SimAccess.androidId(context);
    next.secureSetup = store.keys.needsSelection();
    next.loggedIn = account != null;
    next.email = account == null ? "" : account.optString("email");
    next.enabled = store.enabled();
    next.backlog = store.backlog();
    next.commands = store.commandCount();
    next.cpuAwake = LegacyService.cpuAwake();
    next.reason = failure;
    // Needs a recent API contact. For example, with lastContact 60 000 ms ago this is true; at 95
    // 000 ms ago it is false even if the network is up.
    next.connected =
        account != null
            && available()
            && failure.length() == 0
            && lastContact > 0
            && SystemClock.elapsedRealtime() - lastContact < 90_000;
    // The same readiness inputs as tick, except that stopRequested is not applied to the enabled
    // flag here.
    next.sims = SimAccess.lines(context, config);
    next.reasons =
        SimAccess.reasons(
            context,
            config,
            next.enabled,
            store.consent(),
            next.sims,
            store.capacity(http.now()) && inbox.count() < 100);
    next.profile = profile;
    view = next;
  }

  /**
   * Logs in as an admin, then creates a 10-minute enrollment token for the user's organization,
   * then enrolls this installation and stores the returned device credential. The admin session is
   * used only to enroll and is logged out afterwards.
   */
  static void login(String email, String password) throws Exception {
    // Real login is refused unless the build is debug or real SMS transport is enabled.
    if (!config.debug && !config.realSms) {
      throw new SecurityException("real_transport_disabled");
    }
    // Runs before the endpoint check and any request, so if it throws nothing is sent.
    store.keys.material();
    Protocol.requireEndpoint(config.baseUrl, config.debug, config.testHttp);
    JSONObject session = null;
    try {
      session =
          http.request(
              config.baseUrl,
              "/admin/auth/login",
              "POST",
              new JSONObject().put("email", email.trim()).put("password", password),
              null,
              null);
      JSONObject user = session.getJSONObject("user");
      String organization = user.optString("organizationId");
      // Enrollment continues only when the user's organizationId is a UUID.
      if (!Protocol.uuid(organization)) {
        throw new SecurityException("organization_required");
      }
      String name = Build.MANUFACTURER + " " + Build.MODEL + " [" + config.variant + "]";
      // Device names are capped at 100 characters; a longer manufacturer, model and variant string
      // is cut at character 100.
      if (name.length() > 100) {
        name = name.substring(0, 100);
      }
      JSONObject invitation =
          http.request(
              config.baseUrl,
              "/admin/device-enrollments",
              "POST",
              new JSONObject()
                  .put("organizationId", organization)
                  .put("deviceName", name)
                  .put("expiresInMinutes", 10),
              null,
              session.getString("token"));
      // The enrollment call carries neither credential nor session token; the enrollment token in
      // the body authorizes it.
      JSONObject enrolled =
          http.request(
              config.baseUrl,
              "/devices/enroll",
              "POST",
              new JSONObject()
                  .put("enrollmentToken", invitation.getString("enrollmentToken"))
                  .put("installationId", SimAccess.installationId(context))
                  .put("appVersion", config.wireVersion())
                  .put("sendReadinessVersion", 1),
              null,
              null);
      // Only the device credential is saved; the admin session token is never stored.
      JSONObject account =
          new JSONObject()
              .put("base", config.baseUrl)
              .put("userId", user.getString("id"))
              .put("organizationId", organization)
              .put("deviceId", enrolled.getString("id"))
              .put("credential", enrolled.getString("credential"))
              .put("email", email.trim());
      store.login(account);
      // Fresh login state: timers are zeroed so the first tick sends a heartbeat and fetches the
      // profile at once.
      stopRequested = true;
      profile = null;
      lastHeartbeat = 0;
      lastProfile = 0;
      lastAccount = "";
      failure = "";
      connected();
      publish(account);
      start(context);
      log.event("account_connected", "variant=" + config.variant);
    } finally {
      // Logs out the admin session whether enrollment succeeded or failed. Logout errors are
      // ignored, so an exception from enrollment still propagates.
      if (session != null) {
        try {
          http.request(
              config.baseUrl,
              "/admin/auth/logout",
              "POST",
              new JSONObject(),
              null,
              session.getString("token"));
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Runs one sync pass. Saved commands are handled even while offline. Heartbeat, profile and
   * claim are skipped when offline and again when the claim gates below hold.
   */
  static void tick() {
    if (config == null || !config.supports(Build.VERSION.SDK_INT)) {
      return;
    }
    // Nothing can proceed until a system key is selected, so only a minimal snapshot is published.
    if (store.keys.needsSelection()) {
      failure = "select_system_key";
      publishUnavailable();
      return;
    }
    PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = null;
    try {
      if (power != null) {
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelraNiaLegacy:sync");
        wakeLock.acquire(35_000L);
      }
      LegacyService.refreshCpuLock();
      long now = SystemClock.elapsedRealtime();
      // log.touch runs at most once every 30 seconds of ticks.
      if (now - lastObservation > 30_000) {
        log.touch();
        lastObservation = now;
      }
      JSONObject active = store.active();
      inbox.drain(store);
      boolean online = available();
      log.connection("network", online, "no_network");
      if (!online) {
        failure = "no_network";
      }
      kickUploads();
      // With no account, the service is idled only when no results, receipts or commands remain.
      if (active == null) {
        publish(null);
        if (store.backlog() == 0 && inbox.count() == 0 && store.commandCount() == 0) {
          LegacyService.idle();
        }
        return;
      }
      String account = Protocol.accountKey(active);
      // A switch of account forgets the previous account's heartbeat, profile and contact times.
      if (!account.equals(lastAccount)) {
        lastHeartbeat = 0;
        lastProfile = 0;
        lastContact = 0;
        lastAccount = account;
      }
      List<SimAccess.Line> sims = SimAccess.lines(context, config);
      // An empty reasons list means the device is ready to send.
      List<String> reasons =
          SimAccess.reasons(
              context,
              config,
              store.enabled() && !stopRequested,
              store.consent(),
              sims,
              store.capacity(http.now()) && inbox.count() < 100);
      // Saved commands are dispatched before any heartbeat, profile refresh or poll.
      boolean alreadySaved = dispatchSaved(active, sims, reasons);
      publish(active);
      if (!online) {
        return;
      }
      JSONObject body = heartbeat(active, sims, reasons);
      String fingerprint =
          body.getJSONArray("sims").toString()
              + body.getJSONObject("sendReadiness").toString();
      // A heartbeat is sent every 30 seconds, or sooner when the SIM list or readiness changed, or
      // when the timer was reset to 0.
      if (now - lastHeartbeat >= 30_000
          || !fingerprint.equals(heartbeatFingerprint)
          || lastHeartbeat == 0) {
        http.request(
            active.getString("base"),
            "/devices/" + active.getString("deviceId") + "/heartbeat",
            "POST",
            body,
            active.getString("credential"),
            null);
        lastHeartbeat = SystemClock.elapsedRealtime();
        heartbeatFingerprint = fingerprint;
        connected();
        log.connection("readiness", reasons.isEmpty(), reasons.isEmpty() ? "" : reasons.get(0));
      }
      // The profile is refetched every 15 seconds, or immediately when none is cached.
      if (now - lastProfile >= 15_000 || profile == null) {
        JSONObject currentProfile =
            http.request(
                active.getString("base"),
                "/devices/" + active.getString("deviceId") + "/profile",
                "GET",
                null,
                active.getString("credential"),
                null);
        // Only these four parts of the server reply are kept; getJSONObject("device") throws when
        // the reply has no device object.
        profile =
            new JSONObject()
                .put("usage", currentProfile.optJSONObject("usage"))
                .put("wallet", currentProfile.optJSONObject("wallet"))
                .put("limits", currentProfile.optJSONObject("limits"))
                .put("device", new JSONObject().put("sims", currentProfile.getJSONObject("device").optJSONArray("sims")));
        lastProfile = SystemClock.elapsedRealtime();
        connected();
      }
      publish(active);
      // A new job is claimed only when nothing was saved, the device is ready, the store is not
      // busy, and the send delay has passed since the last dispatch.
      if (alreadySaved
          || !reasons.isEmpty()
          || store.busy(http.now())
          || SystemClock.elapsedRealtime() - lastDispatch < sendDelay()) {
        return;
      }
      // The claim id goes both to the server and to store.receive, tying the saved job to this
      // request.
      String claim = store.claimRequest(active);
      JSONObject next =
          http.request(
              active.getString("base"),
              "/device-jobs/next",
              "POST",
              new JSONObject()
                  .put("deviceId", active.getString("deviceId"))
                  .put("claimRequestId", claim),
              active.getString("credential"),
              null);
      connected();
      // A missing simSlot reads as 0 through optInt.
      String reference = next == null ? null : SimAccess.reference(sims, next.optInt("simSlot"));
      // Called even when the server returns no job, with a null job and reference.
      store.receive(claim, active, next, reference, http.now(), SystemClock.elapsedRealtime());
      if (next != null) {
        log.event(
            "command_saved",
            "remainingMs="
                + Math.max(0, Protocol.parseTime(next.getString("expiresAt")) - http.now()));
        // Dispatch the newly saved command right away instead of waiting for the next tick.
        dispatchSaved(active, SimAccess.lines(context, config), reasons);
        publish(active);
      }
    } catch (Exception error) {
      failed(error);
      try {
        publish(store.active());
      } catch (Exception current) {
        publishUnavailable();
      }
    } finally {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }

  /**
   * Builds the heartbeat body from app and OS versions, SIM lines, readiness, queue counts,
   * network type and battery level.
   */
  private static JSONObject heartbeat(JSONObject active, List<SimAccess.Line> sims, List<String> reasons)
      throws Exception {
    JSONArray wire = new JSONArray();
    for (SimAccess.Line line : sims) {
      wire.put(line.wire());
    }
    JSONObject body =
        new JSONObject()
            .put("appVersion", config.wireVersion())
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("androidId", SimAccess.androidId(context))
            .put("sims", wire)
            .put(
                "sendReadiness",
                new JSONObject()
                    .put("version", 1)
                    .put("ready", reasons.isEmpty())
                    .put("reasons", new JSONArray(reasons)));
    ConnectivityManager connectivity =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivity == null ? null : connectivity.getActiveNetworkInfo();
    body.put(
        "dispatchState",
        new JSONObject()
            .put("version", 1)
            .put("pendingCommands", store.commandCount())
            .put("pendingResults", store.backlog())
            .put("activeSubmissions", store.busy(http.now()) ? 1 : 0)
            .put("batteryExempt", true)
            .put("cpuAwake", LegacyService.cpuAwake())
            .put("realtimeConnected", false));
    // Anything other than Wi-Fi, including no active network, is reported as cellular.
    body.put(
        "networkType",
        activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular");
    // Registering a null receiver returns the last sticky battery broadcast without subscribing to
    // updates.
    Intent battery =
        context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery != null) {
      int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      if (level >= 0 && scale > 0) {
        // For example, level 45 with scale 50 gives 90; the result is capped at 100.
        body.put("batteryPercent", Math.min(100, level * 100 / scale));
      }
    }
    // A preferred slot is sent only when exactly one SIM line is present.
    if (sims.size() == 1) {
      body.put("preferredSimSlot", sims.get(0).slot);
    }
    return body;
  }

  /**
   * Uploads pending results and then verification SMS. The 25-second budget is checked before each
   * result, so a request already in progress may run past it.
   */
  private static void flush() throws Exception {
    long started = SystemClock.elapsedRealtime();
    for (JSONObject result : store.pending()) {
      if (SystemClock.elapsedRealtime() - started >= 25_000L) {
        log.event("upload_budget_reached", "");
        break;
      }
      JSONObject accountData = store.account(result.getString("account"));
      // A result whose account record is gone is deferred, not dropped.
      if (accountData == null) {
        store.defer(result.getString("id"));
        continue;
      }
      try {
        http.request(
            accountData.getString("base"),
            "/device-jobs/" + result.getString("id") + "/result",
            "POST",
            Journal.wire(result),
            accountData.getString("credential"),
            null);
        store.ack(result.getString("id"), result.getLong("revision"));
        log.event("result_acknowledged", "status=" + result.getString("status"));
      } catch (Exception error) {
        store.defer(result.getString("id"));
        // Only failures of the current account change the visible failure state; older accounts
        // are just logged.
        if (store.activeIs(accountData)) {
          failed(error);
        } else {
          log.event("historical_result_deferred", "reason=" + LegacyHttp.reason(error));
        }
        // A LegacyHttp.Failure moves on to the next result; any other exception stops the upload
        // loop.
        if (!(error instanceof LegacyHttp.Failure)) {
          break;
        }
      }
    }
    JSONObject active = store.active();
    if (active == null) {
      return;
    }
    // Verification uploads use the active account only. A reply lacking handled or verified counts
    // as a failure, and the first failure ends the pass.
    for (JSONObject verification : store.verification(http.now())) {
      try {
        JSONObject reply =
            http.request(
                active.getString("base"),
                "/devices/" + active.getString("deviceId") + "/inbound-sms",
                "POST",
                verification.getJSONObject("body"),
                active.getString("credential"),
                null);
        if (reply == null || !reply.has("handled") || !reply.has("verified")) {
          throw new IOException("verification_ack_missing");
        }
        store.ackVerification(verification.getJSONObject("body").getString("idempotencyKey"));
        log.event("verification_acknowledged", "accepted=" + (reply.optBoolean("verified") ? 1 : 0));
      } catch (Exception error) {
        failed(error);
        return;
      }
    }
  }

  /**
   * The server may only lengthen the delay. For example, sendDelayMs 800 gives 1 500, while 3 000
   * gives 3 000.
   */
  private static int sendDelay() {
    if (profile != null && profile.optJSONObject("limits") != null) {
      return Math.max(1_500, profile.optJSONObject("limits").optInt("sendDelayMs", 1_500));
    }
    return 1_500;
  }

  /**
   * Walks the saved commands and sends at most one per call. It returns true after a send or when
   * a gate holds the queue. Rejected, foreign and duplicate commands are passed over. It returns
   * false only when the whole list was passed over.
   */
  private static boolean dispatchSaved(JSONObject active, List<SimAccess.Line> sims, List<String> reasons)
      throws Exception {
    for (JSONObject envelope : store.commands()) {
      JSONObject job = envelope.getJSONObject("job");
      String id = job.getString("id");
      // A command whose job already exists is a repeat and is discarded.
      if (store.job(id) != null) {
        store.removeCommand(id);
        log.event("duplicate_command_ignored", "");
        continue;
      }
      // Commands for another account stay saved and are skipped.
      if (!CommandState.belongs(envelope, active)) {
        continue;
      }
      String invalid = refusal(() -> Protocol.verifyAuthenticity(job, active));
      if (invalid != null) {
        reject(job, active, invalid, http.now());
        continue;
      }
      // After a reboot the saved clock anchor is unusable. A heartbeat is sent to read the server
      // clock, and if clockVersion did not change, the command waits.
      if (CommandState.needsClock(envelope, CommandBoot.marker())) {
        if (!available()) {
          // Leave the command in place until the network returns and the server clock can be read.
          log.connection("command_clock", false, "reboot_requires_server_clock");
          return true;
        }
        long epoch = http.clockVersion();
        http.request(
            active.getString("base"),
            "/devices/" + active.getString("deviceId") + "/heartbeat",
            "POST",
            heartbeat(active, sims, reasons),
            active.getString("credential"),
            null);
        if (http.clockVersion() == epoch) {
          log.connection("command_clock", false, "server_clock_missing");
          return true;
        }
        envelope = store.anchorCommand(id, http.now(), SystemClock.elapsedRealtime());
        log.connection("command_clock", true, "");
        connected();
      }
      // Time in the server's frame, derived from the command's anchor and elapsed time.
      long authoritativeNow =
          CommandState.now(envelope, SystemClock.elapsedRealtime(), CommandBoot.marker());
      String rejection =
          CommandState.rejection(
              envelope,
              active,
              SimAccess.reference(sims, job.getInt("simSlot")),
              SystemClock.elapsedRealtime(),
              CommandBoot.marker());
      if (rejection != null) {
        reject(job, active, rejection, authoritativeNow);
        continue;
      }
      // When these gates hold, the command stays saved and the queue stops here, so order is kept.
      if (!reasons.isEmpty()
          || store.busy(http.now())
          || SystemClock.elapsedRealtime() - lastDispatch < sendDelay()) {
        return true;
      }
      if (!store.activeIs(active) || !store.enabled() || !store.consent() || stopRequested) {
        return true;
      }
      String refused = refusal(() -> Protocol.verify(job, active, authoritativeNow));
      if (refused != null) {
        reject(job, active, refused, authoritativeNow);
        continue;
      }
      List<String> parts = SimAccess.parts(job.getString("body"));
      // Between 1 and 100 parts are allowed; anything else throws and ends the whole tick.
      if (parts.isEmpty() || parts.size() > 100) {
        throw new SecurityException("invalid_parts");
      }
      if (!store.begin(job, active, parts.size(), authoritativeNow)) {
        store.removeCommand(id);
        continue;
      }
      store.removeCommand(id);
      JSONObject saved = store.job(id);
      // Set before sending, so the send delay applies even when the send fails.
      lastDispatch = SystemClock.elapsedRealtime();
      try {
        // The deadline is compared in elapsedRealtime.
        if (SystemClock.elapsedRealtime() >= envelope.getLong("deadline")) {
          throw new SimAccess.NotDispatched("command_expired_before_dispatch");
        }
        if (config.debug) {
          fake(saved);
        } else {
          SimAccess.send(context, job, saved, sims, envelope.getLong("deadline"));
        }
        store.submitted(id, false);
        log.event("modem_submission", "parts=" + parts.size() + " synthetic=" + (config.debug ? 1 : 0));
      } catch (SimAccess.NotDispatched notDispatched) {
        store.notDispatched(id, notDispatched.reason);
        log.event("command_not_dispatched", "reason=" + notDispatched.reason);
      } catch (Exception error) {
        store.submitted(id, true);
        log.event("submission_uncertain", "reason=" + LegacyHttp.reason(error));
      }
      kickUploads();
      return true;
    }
    return false;
  }

  /** Work that may fail; the screen's actions and Protocol's checks of a command. */
  interface Work {
    void run() throws Exception;
  }

  /**
   * The reason Protocol refuses a command, or null. A refused command is reported like a rejected
   * one instead of failing every tick.
   */
  private static String refusal(Work check) throws Exception {
    // Only IllegalArgumentException becomes a reason; any other exception reaches the caller.
    try {
      check.run();
      return null;
    } catch (IllegalArgumentException refused) {
      return refused.getMessage();
    }
  }

  /**
   * Records the rejection as a result and wakes the uploader to report it.
   */
  private static void reject(JSONObject job, JSONObject active, String reason, long now) throws Exception {
    store.rejectCommand(job, active, reason, now);
    log.event("command_not_dispatched", "reason=" + reason);
    kickUploads();
  }

  /**
   * Debug-only. Each part gets a sent event and a delivery event, all with outcome 1; three parts
   * give six events. Afterwards both loops are kicked.
   */
  private static void fake(JSONObject job) throws Exception {
    if (!config.debug || config.realSms) throw new SecurityException("synthetic_transport_not_allowed");
    receipts.execute(
        () -> {
          try {
            for (int part = 0; part < job.getInt("parts"); part++) {
              for (boolean delivery : new boolean[] {false, true}) {
                ReceiptInbox.Event event = new ReceiptInbox.Event();
                event.id = job.getString("id");
                event.token = job.getString("token");
                event.part = part;
                event.total = job.getInt("parts");
                event.delivery = delivery;
                event.outcome = 1;
                event.error = "";
                event.at = http.now();
                inbox.add(event);
              }
            }
            kickUploads();
            kick();
          } catch (Exception error) {
            log.event("synthetic_callback_failed", "reason=" + LegacyHttp.reason(error));
          }
        });
  }

  /**
   * Immutable view for the screen; the defaults mean logged out, disconnected and empty.
   */
  static final class Snapshot {
    boolean loggedIn;
    boolean connected;
    boolean enabled;
    boolean secureSetup;
    boolean cpuAwake;
    int backlog;
    int commands;
    String email = "";
    String reason = "";
    String device = "";
    List<SimAccess.Line> sims = new ArrayList<>();
    List<String> reasons = new ArrayList<>();
    JSONObject profile;
  }
}
