/*
 * Finds a reachable HTTPS API base URL and stores it in ApiSession. refreshBlocking reads a
 * bootstrap JSON, builds a deduplicated candidate list from api_base_url, fallback_base_urls, then
 * the current and last-good URLs, and keeps the first whose ping answers 2xx. An auto-update
 * switch and a five-minute throttle in ApiSession can skip the work; past those gates the check
 * time is recorded on every outcome. refreshAsync runs the same call on one shared background
 * thread, so refreshes queue one at a time, and the callback runs on that thread.
 */
package com.welvavex.mutualaid.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves the API base URL from a remote bootstrap JSON file.
 */
public final class ApiEndpointResolver {
    /**
     * Tried in order; the first that loads and parses ends the loop, even when none of its
     * candidates answer.
     */
    private static final String[] BOOTSTRAP_URLS = new String[] {
            "https://api-config.example/welvavex-api-config.json"
    };

    /**
     * 5 * 60 * 1000 = 300000 ms must pass between checks that are not forced.
     */
    private static final long DEFAULT_REFRESH_INTERVAL_MS = 5 * 60 * 1000L;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ApiEndpointResolver() {}

    /**
     * checked is false only when the switch or throttle skipped the network; changed is true when
     * the chosen URL normalizes differently from the previous one.
     */
    public static final class Result {
        public final boolean checked;
        public final boolean changed;
        public final String baseUrl;
        public final String message;

        Result(boolean checked, boolean changed, String baseUrl, String message) {
            this.checked = checked;
            this.changed = changed;
            this.baseUrl = baseUrl;
            this.message = message;
        }
    }

    public interface Callback {
        void onComplete(Result result);
    }

    public static void refreshAsync(Context context, boolean force, Callback callback) {
        // The application context is captured so the queued task holds no reference to an
        // Activity.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            Result result = refreshBlocking(app, force);
            if (callback != null) callback.onComplete(result);
        });
    }

    public static Result refreshBlocking(Context context, boolean force) {
        String current = ApiSession.getBaseUrl(context);
        if (!ApiSession.apiAutoUpdate(context)) {
            return new Result(false, false, current, "API 自动更新已关闭");
        }
        long now = System.currentTimeMillis();
        long checkedAt = ApiSession.apiConfigCheckedAt(context);
        // A stored time of 0 means never checked, so no throttle; e.g. a check 120000 ms ago is
        // skipped, one 300000 ms ago proceeds.
        if (!force && checkedAt > 0 && now - checkedAt < DEFAULT_REFRESH_INTERVAL_MS) {
            return new Result(false, false, current, "尚未到检查时间");
        }

        Exception lastError = null;
        for (String bootstrap : BOOTSTRAP_URLS) {
            try {
                JSONObject cfg = fetchJson(bootstrap);
                // A missing or zero version leaves the stored version unchanged.
                long version = cfg.optLong("version", 0L);
                List<String> candidates = new ArrayList<>();
                addCandidate(candidates, cfg.optString("api_base_url", ""));
                JSONArray fallbacks = cfg.optJSONArray("fallback_base_urls");
                if (fallbacks != null) {
                    for (int i = 0; i < fallbacks.length(); i++) addCandidate(candidates, fallbacks.optString(i, ""));
                }
                // Current and last-good URLs are added last, so a remote-listed address wins when
                // reachable, while a known address still serves as fallback.
                addCandidate(candidates, current);
                addCandidate(candidates, ApiSession.getLastGoodBaseUrl(context));

                for (String candidate : candidates) {
                    if (!ping(candidate)) continue;
                    String normalized = normalize(candidate);
                    // Both sides go through normalize, so forms that ApiSession.normalizeBaseUrl
                    // maps to the same string do not count as a change.
                    boolean changed = !normalized.equals(normalize(current));
                    ApiSession.setResolvedBaseUrl(context, candidate);
                    ApiSession.setApiConfigCheckedAt(context, now);
                    if (version > 0) ApiSession.setApiConfigVersion(context, version);
                    // The returned URL is read back from ApiSession, so it reflects what was
                    // stored there.
                    return new Result(true, changed, ApiSession.getBaseUrl(context),
                            changed ? "API 地址已自动更新" : "API 地址已确认");
                }
                // Config was read but nothing answered: the current URL is kept and the time is
                // recorded, so the throttle applies before the next try.
                ApiSession.setApiConfigCheckedAt(context, now);
                return new Result(true, false, current, "远端配置已读取，但没有可用 API");
            } catch (Exception ex) {
                lastError = ex;
            }
        }
        ApiSession.setApiConfigCheckedAt(context, now);
        return new Result(true, false, current, lastError == null ? "无法读取 API 自动配置" : "无法读取 API 自动配置：" + safe(lastError.getMessage()));
    }

    private static JSONObject fetchJson(String rawUrl) throws Exception {
        HttpURLConnection c = null;
        try {
            // A millisecond timestamp parameter, e.g. ?_= or &_= plus the current time, sits
            // alongside the no-cache header to avoid cached copies.
            String join = rawUrl.contains("?") ? "&" : "?";
            URL url = new URL(rawUrl + join + "_=" + System.currentTimeMillis());
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            // Non-2xx status becomes an exception, so refreshBlocking treats it like a network
            // failure.
            if (code < 200 || code >= 300) throw new IllegalStateException("bootstrap HTTP " + code);
            return new JSONObject(readAll(c.getInputStream()));
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static boolean ping(String baseUrl) {
        HttpURLConnection c = null;
        try {
            String normalized = normalize(baseUrl);
            // Empty or non-HTTPS URLs, non-2xx replies and any exception all count as unreachable.
            if (!normalized.startsWith("https://")) return false;
            URL url = new URL(normalized + "ping");
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Skips blanks and non-HTTPS values, such as the empty optString default, and drops duplicates
     * by normalized form, keeping the first position.
     */
    private static void addCandidate(List<String> out, String value) {
        String v = normalize(value);
        if (!v.startsWith("https://")) return;
        if (!out.contains(v)) out.add(v);
    }

    private static String normalize(String value) {
        // Null and blank values become an empty string without calling ApiSession.
        String v = value == null ? "" : value.trim();
        return v.isEmpty() ? v : ApiSession.normalizeBaseUrl(v);
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private static String safe(String value) {
        // Newlines become spaces so the status message stays on one line.
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }
}
