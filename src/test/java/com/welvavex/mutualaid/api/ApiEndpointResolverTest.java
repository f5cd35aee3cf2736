/*
 * Covers ApiEndpointResolver.refreshBlocking over the config JSON the tests write to the file
 * named by the stub.config property. Candidates are tried as the primary address first, then the
 * fallbacks in list order; the first one that answers over https is stored as both the current and
 * the last good address, together with the config version and the check time. The boolean argument
 * lets a call run despite a recent check, but not while auto-update is off. Each result reports
 * whether a check happened, whether the address changed, and a message.
 */
package com.welvavex.mutualaid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs against stubs/ConfigStub.java; hosts missing from stubs/hosts cannot resolve. */
@RunWith(RobolectricTestRunner.class)
public class ApiEndpointResolverTest {
    /**
     * Deleted before each test, so a test that writes nothing sees the config missing, which the
     * resolver reports as a 404 error.
     */
    private static final Path CONFIG = Path.of(System.getProperty("stub.config"));
    /**
     * The expected values are normalized: the host from the config with the API path appended.
     */
    private static final String MAIN = "https://api-main.example/api/welvavex/v1/";
    private static final String BACKUP = "https://api-backup.example/api/welvavex/v1/";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
    }

    private static void config(String json) throws Exception {
        Files.writeString(CONFIG, json, StandardCharsets.UTF_8);
    }

    @Test
    public void answeringPrimaryIsStoredWithTheConfigVersion() throws Exception {
        // The version 7 here must end up stored in the session.
        config("{\"version\":7,\"api_base_url\":\"https://api-main.example/\",\"fallback_base_urls\":[\"https://api-backup.example/\"]}");
        ApiEndpointResolver.Result result = ApiEndpointResolver.refreshBlocking(context, false);
        assertTrue(result.checked);
        assertTrue(result.changed);
        assertEquals(MAIN, result.baseUrl);
        assertEquals("API 地址已自动更新", result.message);
        assertEquals(MAIN, ApiSession.getBaseUrl(context));
        assertEquals(MAIN, ApiSession.getLastGoodBaseUrl(context));
        assertEquals(7, ApiSession.apiConfigVersion(context));

        // Resolving to the address already stored reports no change and the confirmation message.
        ApiEndpointResolver.Result again = ApiEndpointResolver.refreshBlocking(context, true);
        assertFalse(again.changed);
        assertEquals("API 地址已确认", again.message);
    }

    @Test
    public void unresolvablePrimaryFallsToTheFirstAnsweringFallback() throws Exception {
        // No version key, so the stored version becomes 0; the backup answers before the main host
        // is reached, and the main host is never chosen.
        config("{\"api_base_url\":\"https://api-gone.example/\",\"fallback_base_urls\":"
                + "[\"https://api-lost.example/\",\"https://api-backup.example/\",\"https://api-main.example/\"]}");
        ApiEndpointResolver.Result result = ApiEndpointResolver.refreshBlocking(context, false);
        assertEquals(BACKUP, result.baseUrl);
        assertEquals(BACKUP, ApiSession.getBaseUrl(context));
        assertEquals(0, ApiSession.apiConfigVersion(context));
    }

    @Test
    public void httpCandidateIsSkipped() throws Exception {
        // An http primary is passed over even though the same host answers over https.
        config("{\"api_base_url\":\"http://api-main.example/\",\"fallback_base_urls\":[\"https://api-backup.example/\"]}");
        assertEquals(BACKUP, ApiEndpointResolver.refreshBlocking(context, false).baseUrl);
    }

    @Test
    public void noAnsweringCandidateKeepsTheAddressAndRecordsTheCheck() throws Exception {
        // setBaseUrl normalizes, which is why the expected address has the API path appended.
        ApiSession.setBaseUrl(context, "https://api-gone.example/");
        config("{\"api_base_url\":\"https://api-lost.example/\"}");
        long before = System.currentTimeMillis();
        ApiEndpointResolver.Result result = ApiEndpointResolver.refreshBlocking(context, false);
        assertTrue(result.checked);
        assertFalse(result.changed);
        assertEquals("远端配置已读取，但没有可用 API", result.message);
        assertEquals("https://api-gone.example/api/welvavex/v1/", ApiSession.getBaseUrl(context));
        assertTrue(ApiSession.apiConfigCheckedAt(context) >= before);
    }

    @Test
    public void missingBootstrapReportsTheError() {
        // No config file was written, so the error message carries the 404 and the check time is
        // still recorded.
        ApiEndpointResolver.Result result = ApiEndpointResolver.refreshBlocking(context, false);
        assertTrue(result.checked);
        assertTrue(result.message, result.message.startsWith("无法读取 API 自动配置："));
        assertTrue(result.message, result.message.contains("404"));
        assertTrue(ApiSession.apiConfigCheckedAt(context) > 0);
    }

    @Test
    public void nothingIsFetchedWhenAutoUpdateIsOffOrTheLastCheckIsRecent() throws Exception {
        config("{\"api_base_url\":\"https://api-main.example/\"}");
        String current = ApiSession.getBaseUrl(context);
        ApiSession.setApiAutoUpdate(context, false);
        // Auto-update off wins over the forcing argument: nothing is checked.
        ApiEndpointResolver.Result off = ApiEndpointResolver.refreshBlocking(context, true);
        assertFalse(off.checked);
        assertEquals("API 自动更新已关闭", off.message);

        ApiSession.setApiAutoUpdate(context, true);
        // A check four minutes ago counts as recent for an unforced call, so nothing is fetched
        // and the address stays.
        ApiSession.setApiConfigCheckedAt(context, System.currentTimeMillis() - 4 * 60 * 1000L);
        ApiEndpointResolver.Result recent = ApiEndpointResolver.refreshBlocking(context, false);
        assertFalse(recent.checked);
        assertEquals("尚未到检查时间", recent.message);
        assertEquals(current, ApiSession.getBaseUrl(context));

        // The forcing argument ignores the recent check and fetches the main host.
        assertEquals(MAIN, ApiEndpointResolver.refreshBlocking(context, true).baseUrl);
    }
}
