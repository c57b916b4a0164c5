/*
 * Keeps the gateway's persistent state (active and known accounts, jobs, commands, a verification
 * queue, and enabled and consent flags) as one JSON document, encrypted into a private file and
 * cached in memory after the first load. Every method except the private helpers synchronizes on
 * the instance, so reads and writes run one at a time. Writes take two forms: some change the
 * cached document in place and then save, while others change a deep copy and commit it, which
 * replaces the cache only after the encrypted write returns. prune drops old finished jobs and
 * accounts nothing refers to, and capacity and busy report limits to callers.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureStore {
  private final File file;
  final SystemKeys keys;
  /**
   * Null until the first load; afterwards the single document that all methods read.
   */
  private JSONObject root;
  /**
   * Wall time of the last prune started by capacity, used to run that prune at most once per 60000
   * ms.
   */
  private long lastPrune;

  SecureStore(Context context) {
    file = new File(context.getFilesDir(), "legacy-state.enc");
    keys = new SystemKeys(context);
  }

  private JSONObject load() throws Exception {
    // A version other than 1 throws before root is assigned, so the next call tries the file
    // again.
    if (root != null) return root;
    byte[] key = keys.material();
    JSONObject loaded = file.exists()
        ? new JSONObject(new String(CryptoBox.decrypt(PrivateFiles.read(file, 8388608), key), Protocol.UTF8))
        : new JSONObject()
            .put("version", 1)
            .put("accounts", new JSONObject())
            .put("jobs", new JSONObject())
            .put("verification", new JSONArray())
            .put("enabled", false)
            .put("consent", false);
    if (loaded.getInt("version") != 1) throw new SecurityException("unknown_store_version");
    return root = loaded;
  }

  private void save() throws Exception {
    PrivateFiles.write(file, CryptoBox.encrypt(root.toString().getBytes(Protocol.UTF8), keys.material(), new Entropy()));
  }

  /**
   * root is replaced only after the write returns, so an exception here leaves the cached document
   * as it was.
   */
  private void commit(JSONObject next) throws Exception {
    PrivateFiles.write(file, CryptoBox.encrypt(next.toString().getBytes(Protocol.UTF8), keys.material(), new Entropy()));
    root = next;
  }

  /**
   * A round trip through text gives a deep copy, so callers' edits never reach the cache.
   */
  static JSONObject copy(JSONObject source) throws Exception {
    return source == null ? null : new JSONObject(source.toString());
  }

  synchronized JSONObject active() throws Exception {
    return copy(load().optJSONObject("active"));
  }

  synchronized boolean enabled() throws Exception { return load().optBoolean("enabled"); }
  synchronized boolean consent() throws Exception { return load().optBoolean("consent"); }

  synchronized void enable(boolean value) throws Exception {
    load().put("enabled", value);
    // Enabling also grants consent; disabling leaves consent unchanged.
    if (value) root.put("consent", true);
    save();
  }

  synchronized void login(JSONObject account) throws Exception {
    // A login turns off enabled and consent, empties commands and drops any claim, then stores the
    // account under its key and replaces any earlier entry with that key.
    load().put("active", account).put("enabled", false).put("consent", false);
    root.put("commands", new JSONObject());
    root.remove("claim");
    root.getJSONObject("accounts").put(Protocol.accountKey(account), account);
    save();
  }

  synchronized void logout() throws Exception {
    // Logout keeps stored accounts and jobs.
    load().remove("active");
    root.remove("claim");
    root.put("commands", new JSONObject()).put("enabled", false).put("consent", false);
    save();
  }
  synchronized JSONObject account(String accountKey) throws Exception {
    return copy(load().getJSONObject("accounts").optJSONObject(accountKey));
  }

  synchronized boolean activeIs(JSONObject account) throws Exception {
    JSONObject active = load().optJSONObject("active");
    // Both the key and the credential string must match, so the same account with a changed
    // credential is not active.
    return active != null
        && Protocol.accountKey(active).equals(Protocol.accountKey(account))
        && active.getString("credential").equals(account.getString("credential"));
  }

  synchronized JSONObject job(String id) throws Exception {
    return copy(load().getJSONObject("jobs").optJSONObject(id));
  }

  synchronized String claimRequest(JSONObject account) throws Exception {
    JSONObject updated = copy(load());
    String token = CommandState.claim(updated, account);
    // The token is returned only after the updated document has been written.
    commit(updated);
    return token;
  }

  synchronized void receive(String claimId, JSONObject account, JSONObject job, String reference, long now, long elapsed) throws Exception {
    JSONObject updated = copy(load());
    CommandState.received(updated, claimId, account, job, reference, now, elapsed, CommandBoot.marker());
    commit(updated);
  }

  synchronized List<JSONObject> commands() throws Exception {
    return CommandState.pending(load());
  }

  synchronized int commandCount() throws Exception {
    return CommandState.commands(load()).length();
  }

  synchronized void removeCommand(String commandId) throws Exception {
    JSONObject updated = copy(load());
    CommandState.commands(updated).remove(commandId);
    commit(updated);
  }

  synchronized JSONObject anchorCommand(String commandId, long now, long elapsed) throws Exception {
    JSONObject updated = copy(load());
    // getJSONObject throws when the id is unknown, so nothing is written.
    JSONObject item = CommandState.commands(updated).getJSONObject(commandId);
    CommandState.anchor(item, now, elapsed, CommandBoot.marker());
    commit(updated);
    return copy(item);
  }

  synchronized void rejectCommand(JSONObject command, JSONObject account, String reason, long now) throws Exception {
    JSONObject updated = copy(load());
    JSONObject jobs = updated.getJSONObject("jobs");
    String id = command.getString("id");
    // A failed job is recorded only if none exists yet, so an existing job's record is kept; the
    // command is removed either way.
    if (!jobs.has(id)) {
      JSONObject job = Journal.begin(command, account, 1, now);
      Journal.report(job, "failed", reason, null);
      job.put("submission", false);
      jobs.put(id, job);
    }
    CommandState.commands(updated).remove(id);
    commit(updated);
  }

  synchronized boolean begin(JSONObject command, JSONObject account, int parts, long now) throws Exception {
    JSONObject jobs = load().getJSONObject("jobs");
    // A duplicate id returns false before the account and flag checks.
    if (jobs.has(command.getString("id"))) return false;
    if (!activeIs(account) || !enabled() || !consent()) {
      throw new SecurityException("account_or_operation_changed");
    }
    // Pruning runs before the 4000-job limit is checked, so old finished jobs make room.
    prune(now);
    if (jobs.length() >= 4000) throw new IllegalStateException("receipt_backlog");
    jobs.put(command.getString("id"), Journal.begin(command, account, parts, now));
    save();
    return true;
  }

  synchronized void submitted(String id, boolean resumed) throws Exception {
    JSONObject job = load().getJSONObject("jobs").getJSONObject(id);
    // A resumed submission leaves the status alone, but the document is still saved.
    if (!resumed) Journal.report(job, "sent", "dispatch_pending", null);
    save();
  }

  synchronized void notDispatched(String id, String reason) throws Exception {
    JSONObject next = copy(load());
    JSONObject job = next.getJSONObject("jobs").getJSONObject(id);
    Journal.report(job, "failed", reason, null);
    job.put("submission", false);
    commit(next);
  }

  synchronized boolean callback(String id, String token, int part, int parts, boolean delivery, int outcome, String error, long at) throws Exception {
    JSONObject job = load().getJSONObject("jobs").optJSONObject(id);
    // Callbacks for unknown jobs return false; the document is saved only when Journal reports a
    // change.
    if (job == null) return false;
    boolean changed = Journal.callback(job, token, part, parts, delivery, outcome, error, Protocol.iso(at));
    if (changed) save();
    return changed;
  }

  synchronized List<JSONObject> pending() throws Exception {
    List<JSONObject> pending = new ArrayList<>();
    JSONObject jobs = load().getJSONObject("jobs");
    Iterator<String> ids = jobs.keys();
    while (ids.hasNext()) {
      JSONObject job = jobs.getJSONObject(ids.next());
      // Skips jobs that are not pending or whose retryAfter is still in the future; up to 30 are
      // returned, in key iteration order.
      if (!job.optBoolean("pending") || job.optLong("retryAfter") > System.currentTimeMillis()) continue;
      pending.add(copy(job));
      if (pending.size() == 30) break;
    }
    return pending;
  }

  synchronized void defer(String id) throws Exception {
    // Hides the job from pending for 60000 ms.
    load().getJSONObject("jobs").getJSONObject(id).put("retryAfter", System.currentTimeMillis() + 60000);
    save();
  }

  synchronized void resumeResults() throws Exception {
    JSONObject next = copy(load());
    JSONObject jobs = next.getJSONObject("jobs");
    Iterator<String> ids = jobs.keys();
    while (ids.hasNext()) jobs.getJSONObject(ids.next()).remove("retryAfter");
    commit(next);
  }

  synchronized void ack(String id, long revision) throws Exception {
    Journal.acknowledge(load().getJSONObject("jobs").getJSONObject(id), revision);
    save();
  }
  synchronized int backlog() throws Exception {
    int count = 0;
    JSONObject jobs = load().getJSONObject("jobs");
    Iterator<String> ids = jobs.keys();
    while (ids.hasNext()) if (jobs.getJSONObject(ids.next()).optBoolean("pending")) count++;
    return count;
  }

  synchronized boolean capacity(long now) throws Exception {
    JSONObject jobs = load().getJSONObject("jobs");
    // With 3950 jobs and the last prune 90000 ms ago, a prune runs; lastPrune starts at 0, so the
    // first check past 3900 jobs also prunes.
    if (jobs.length() >= 3900 && now - lastPrune > 60000) { prune(now); lastPrune = now; save(); }
    // Room exists only below 4000 jobs, 100 pending results and 100 stored commands.
    return jobs.length() < 4000 && backlog() < 100 && commandCount() < 100;
  }

  synchronized boolean busy(long now) throws Exception {
    JSONObject jobs = load().getJSONObject("jobs");
    Iterator<String> ids = jobs.keys();
    while (ids.hasNext()) {
      JSONObject job = jobs.getJSONObject(ids.next());
      // A job counts when submission is true and it started within the last 60000 ms; a start time
      // in the future gives a negative age and is skipped.
      if (job.optBoolean("submission") && now - job.optLong("started") >= 0 && now - job.optLong("started") < 60000) return true;
    }
    return false;
  }

  /**
   * Works on root directly, so the caller must have called load first.
   */
  private void prune(long now) throws Exception {
    JSONObject jobs = root.getJSONObject("jobs");
    List<String> remove = new ArrayList<>();
    Iterator<String> ids = jobs.keys();
    while (ids.hasNext()) {
      String id = ids.next();
      JSONObject job = jobs.getJSONObject(id);
      long age = now - job.optLong("started");
      // Finished jobs with status sent are kept 1209600000 ms (14 days), others 604800000 ms (7
      // days); a failed job started 8 days ago is removed, a sent one is kept.
      long allowed = "sent".equals(job.optString("status")) ? 1209600000L : 604800000L;
      if (!job.optBoolean("pending") && age > allowed) remove.add(id);
    }
    for (String id : remove) jobs.remove(id);
    JSONObject accounts = root.getJSONObject("accounts");
    List<String> staleAccounts = new ArrayList<>();
    Iterator<String> accountKeys = accounts.keys();
    JSONObject active = root.optJSONObject("active");
    String activeKey = active == null ? "" : Protocol.accountKey(active);
    while (accountKeys.hasNext()) {
      String key = accountKeys.next();
      boolean retained = key.equals(activeKey);
      Iterator<String> jobRefs = jobs.keys();
      while (jobRefs.hasNext()) retained |= key.equals(jobs.getJSONObject(jobRefs.next()).optString("account"));
      if (!retained) staleAccounts.add(key);
    }
    for (JSONObject command : CommandState.pending(root)) staleAccounts.remove(command.getString("account"));
    for (String key : staleAccounts) accounts.remove(key);
  }

  synchronized void addVerification(JSONObject account, JSONObject verification, long now) throws Exception {
    JSONArray queue = load().getJSONArray("verification");
    // A full queue throws, but a duplicate idempotency key returns quietly without saving.
    if (queue.length() >= 100) throw new IllegalStateException("verification_backlog");
    for (int i = 0; i < queue.length(); i++) {
      if (queue.getJSONObject(i).getJSONObject("body").getString("idempotencyKey").equals(verification.getString("idempotencyKey"))) return;
    }
    // Each entry is bound to the account key and a hash of the credential, and expires 600000 ms
    // after now.
    queue.put(new JSONObject()
        .put("account", Protocol.accountKey(account))
        .put("credentialHash", Protocol.hash(account.getString("credential")))
        .put("expires", now + 600000)
        .put("body", verification));
    save();
  }

  synchronized List<JSONObject> verification(long now) throws Exception {
    JSONArray old = load().getJSONArray("verification");
    JSONArray kept = new JSONArray();
    List<JSONObject> output = new ArrayList<>();
    JSONObject active = root.optJSONObject("active");
    for (int i = 0; i < old.length(); i++) {
      JSONObject item = old.getJSONObject(i);
      if (current(item, active, now)) {
        kept.put(item);
        output.add(copy(item));
      }
    }
    // Expired entries and entries of other accounts or credentials are dropped and saved only when
    // something changed; with no active account every entry is dropped.
    if (kept.length() != old.length()) { root.put("verification", kept); save(); }
    return output;
  }

  private static boolean current(JSONObject item, JSONObject account, long now) throws Exception {
    // A null account never matches.
    return item.getLong("expires") > now && account != null
        && item.getString("account").equals(Protocol.accountKey(account))
        && item.getString("credentialHash").equals(Protocol.hash(account.getString("credential")));
  }

  /**
   * A SIM stays locked for ordinary jobs while a verification received on it waits for upload.
   */
  synchronized boolean simLocked(JSONObject account, String simId) throws Exception {
    JSONArray queue = load().getJSONArray("verification");
    // The time comes from LegacyRuntime.http rather than from a parameter.
    long now = LegacyRuntime.http.now();
    for (int i = 0; i < queue.length(); i++) {
      JSONObject item = queue.getJSONObject(i);
      if (current(item, account, now) && simId.equals(item.getJSONObject("body").optString("simId"))) return true;
    }
    return false;
  }

  synchronized void ackVerification(String idempotencyKey) throws Exception {
    JSONArray old = load().getJSONArray("verification");
    JSONArray kept = new JSONArray();
    for (int i = 0; i < old.length(); i++) {
      JSONObject item = old.getJSONObject(i);
      // Removes every entry with this key and saves even if none matched.
      if (!item.getJSONObject("body").getString("idempotencyKey").equals(idempotencyKey)) kept.put(item);
    }
    root.put("verification", kept);
    save();
  }
}
