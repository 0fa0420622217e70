/*
 * Records that this device's mesh connection stopped and reports it to the server in the
 * background. stopped writes one pending record per user into Vault. retry runs at most one worker
 * at a time, and flush sends the record and then clears it.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class MeshStop {
  /**
   * A call that arrives while a worker runs returns at once, and its record waits in the vault for
   * the next retry.
   */
  private static final AtomicBoolean running = new AtomicBoolean();

  static void stopped(Context app, String userId, String deviceId, String connectionId) {
    if (userId.isEmpty() || deviceId.isEmpty()) return;
    try {
      synchronized (MeshStop.class) {
        new Vault(app).put("mesh-stop-" + userId, MainActivity.obj(
          "id", deviceId,
          "connectionId", connectionId.isEmpty() ? JSONObject.NULL : connectionId).toString());
      }
      retry(app, userId);
    } catch (Exception ignore) {}
  }

  static void retry(Context app, String userId) {
    // The application context is used so the thread never holds the caller's context.
    Context c = app.getApplicationContext();
    if (!running.compareAndSet(false, true)) return;
    new Thread(() -> {
      try {
        flush(c, userId);
      } catch (Exception ignore) {
      } finally {
        running.set(false);
      }
    }, "mesh-disconnect").start();
  }

  static void flush(Context app, String userId) throws Exception {
    Vault vault = new Vault(app);
    String key = "mesh-stop-" + userId;
    String pending = vault.get(key);
    if (pending.isEmpty()) return;
    JSONObject stop = new JSONObject(pending);
    Api api = new Api(app);
    api.token = vault.get("token");
    // The stored token must belong to the same user, otherwise the record is kept.
    if (!userId.equals(((JSONObject) api.request("/auth/me", "GET", null)).optString("id")))
      throw new IOException("账号已切换，保留待同步的断开记录");
    try {
      api.request("/mesh/devices/" + stop.getString("id") + "/disconnect", "POST",
        MainActivity.obj("connectionId", stop.opt("connectionId")));
    } catch (Api.HttpError e) {
      // A 404 counts as already disconnected, so the record is still cleared.
      if (e.status != 404) throw e;
    }
    synchronized (MeshStop.class) {
      // The record is cleared only if no newer one was written meanwhile, under the same lock as
      // the write.
      if (pending.equals(vault.get(key))) vault.put(key, null);
    }
  }
  private MeshStop() {}
}
