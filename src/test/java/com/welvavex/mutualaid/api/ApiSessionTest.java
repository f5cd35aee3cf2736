/*
 * Covers ApiSession, which keeps session state in one preferences file. The tests check base-URL
 * normalization and the endpoint keys, the handling of a stored legacy address, token storage,
 * which keys survive clearAuth, how a saved member merges with what is stored, the key order of
 * displayName, how friend and conversation selections survive a re-saved list, and the fallbacks
 * for news, wallet and preference values. Each test writes through ApiSession and reads back
 * through its getters, except where raw preference keys are written to set up stored state.
 */
package com.welvavex.mutualaid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiSessionTest {
    /**
     * Returned whenever no address is stored or the input is blank.
     */
    private static final String DEFAULT = "https://primary-api.example/api/welvavex/v1/";
    private static final String LEGACY = "https://legacy-api.example/api/welvavex/v1/";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The preferences as an install from before the endpoint migration left them. */
    private SharedPreferences storedPrefs() {
        // Must match the file ApiSession uses, because the tests write and list its raw keys
        // directly.
        return context.getSharedPreferences("welvavex_api_session", Context.MODE_PRIVATE);
    }

    @Test
    public void normalizeBaseUrlRules() {
        assertEquals(DEFAULT, ApiSession.normalizeBaseUrl("  "));
        assertEquals(DEFAULT, ApiSession.normalizeBaseUrl(null));
        // The input is trimmed, and a host without a path gets the API path appended.
        assertEquals("https://h.example/api/welvavex/v1/", ApiSession.normalizeBaseUrl(" https://h.example "));
        // Any given path is kept as is, and only a trailing slash is added.
        assertEquals("https://h.example/v2/", ApiSession.normalizeBaseUrl("https://h.example/v2"));
        assertEquals("https://h.example/v2/", ApiSession.normalizeBaseUrl("https://h.example/v2/"));
    }

    @Test
    public void setBaseUrlAlsoSetsTheLastGoodAddress() {
        // A fresh store gives the default address with auto-update on.
        assertEquals(DEFAULT, ApiSession.getBaseUrl(context));
        assertTrue(ApiSession.apiAutoUpdate(context));
        ApiSession.setBaseUrl(context, "https://h.example");
        ApiSession.setApiAutoUpdate(context, false);
        assertEquals("https://h.example/api/welvavex/v1/", ApiSession.getBaseUrl(context));
        // Setting the address also sets the last good one to the same normalized value.
        assertEquals("https://h.example/api/welvavex/v1/", ApiSession.getLastGoodBaseUrl(context));
        assertFalse(ApiSession.apiAutoUpdate(context));
    }

    @Test
    public void legacyAddressMovesToTheDefaultOnlyWithAutoUpdate() {
        // With auto-update on by default, both stored legacy addresses read back as the default.
        storedPrefs().edit().putString("base_url", LEGACY).putString("last_good_base_url", LEGACY).commit();
        assertEquals(DEFAULT, ApiSession.getBaseUrl(context));
        assertEquals(DEFAULT, ApiSession.getLastGoodBaseUrl(context));

        storedPrefs().edit().clear().putString("base_url", LEGACY).putString("last_good_base_url", LEGACY)
                .putBoolean("api_auto_update", false).commit();
        // With auto-update off, the legacy addresses are returned unchanged.
        assertEquals(LEGACY, ApiSession.getBaseUrl(context));
        assertEquals(LEGACY, ApiSession.getLastGoodBaseUrl(context));
    }

    @Test
    public void loginTokenAndNullToken() throws Exception {
        ApiSession.saveLogin(context, "tok-1", new JSONObject().put("nickname", "小林"));
        assertTrue(ApiSession.hasToken(context));
        assertEquals("tok-1", ApiSession.getToken(context));
        // A null token clears the stored token, so hasToken is false and getToken gives an empty
        // string; a null member leaves the stored member as it was.
        ApiSession.saveLogin(context, null, null);
        assertFalse(ApiSession.hasToken(context));
        assertEquals("", ApiSession.getToken(context));
        assertEquals("小林", ApiSession.memberName(context));
    }

    @Test
    public void clearAuthKeepsOnlyTheEndpointKeys() throws Exception {
        ApiSession.setBaseUrl(context, "https://h.example/");
        ApiSession.setApiAutoUpdate(context, false);
        ApiSession.setApiConfigCheckedAt(context, 1234L);
        ApiSession.setApiConfigVersion(context, 9L);
        ApiSession.saveLogin(context, "tok", new JSONObject().put("id", 3).put("nickname", "小林"));
        ApiSession.saveConversations(context, new JSONArray().put(new JSONObject().put("id", 4)));
        ApiSession.saveWallet(context, new JSONObject().put("balance", "8.00"));
        ApiSession.clearAuth(context);
        // Exactly these five endpoint keys survive; token, member, conversations and wallet are
        // all removed.
        assertEquals(new HashSet<>(Arrays.asList("base_url", "last_good_base_url", "api_auto_update",
                "api_config_checked_at", "api_config_version")), storedPrefs().getAll().keySet());
        assertFalse(ApiSession.hasToken(context));
        assertEquals(0, ApiSession.memberId(context));
        assertEquals(0, ApiSession.conversations(context).length());
        // A cleared wallet reads as "0.00", and the endpoint values set above keep their values.
        assertEquals("0.00", ApiSession.walletBalance(context));
        assertEquals("https://h.example/api/welvavex/v1/", ApiSession.getBaseUrl(context));
        assertFalse(ApiSession.apiAutoUpdate(context));
        assertEquals(1234L, ApiSession.apiConfigCheckedAt(context));
        assertEquals(9L, ApiSession.apiConfigVersion(context));
    }

    @Test
    public void memberSaveKeepsFlagsWithoutCapabilitiesAndDropsAMissingAgent() throws Exception {
        // No nickname is given, so real_name becomes the name; can_send_video is absent and reads
        // false; the agent's name comes from its nickname key.
        ApiSession.saveMember(context, new JSONObject().put("id", 7).put("real_name", "林芳").put("phone", "138")
                .put("account_code", "A7").put("gender", "female")
                .put("capabilities", new JSONObject().put("is_agent", true).put("can_create_group", true))
                .put("assigned_agent", new JSONObject().put("id", 5).put("chat_member_id", 50).put("nickname", "王助理")));
        assertEquals(7, ApiSession.memberId(context));
        assertEquals("林芳", ApiSession.memberName(context));
        assertEquals("female", ApiSession.memberGender(context));
        assertTrue(ApiSession.isAgent(context));
        assertTrue(ApiSession.canCreateGroup(context));
        assertFalse(ApiSession.canSendVideo(context));
        assertEquals("王助理", ApiSession.assignedAgentName(context));

        // This save has no capabilities, so the stored flags stay true; gender is missing and
        // reads "unknown"; the missing agent clears the stored one to id 0 and an empty name.
        ApiSession.saveMember(context, new JSONObject().put("id", 7).put("nickname", "小林"));
        assertEquals("小林", ApiSession.memberName(context));
        assertEquals("unknown", ApiSession.memberGender(context));
        assertTrue(ApiSession.isAgent(context));
        assertTrue(ApiSession.canCreateGroup(context));
        assertEquals(0, ApiSession.assignedAgentId(context));
        assertEquals("", ApiSession.assignedAgentName(context));
    }

    @Test
    public void displayNameFollowsKeyOrderAndSkipsEmptyValues() throws Exception {
        // remark outranks nickname, and nickname outranks name; blank values, the text NULL and
        // JSON null are skipped; an empty object or null gives 联系人.
        assertEquals("备注", ApiSession.displayName(new JSONObject().put("nickname", "昵称").put("remark", "备注")));
        assertEquals("昵称", ApiSession.displayName(new JSONObject().put("remark", " ").put("display_name", "NULL")
                .put("nickname", "昵称").put("name", "名字")));
        assertEquals("138", ApiSession.displayName(new JSONObject().put("name", JSONObject.NULL).put("phone", "138")));
        assertEquals("联系人", ApiSession.displayName(new JSONObject()));
        assertEquals("联系人", ApiSession.displayName(null));
    }

    @Test
    public void friendSelectionKeepsTheSelectedIdElseTakesTheFirstElseClears() throws Exception {
        JSONObject a = new JSONObject().put("id", 1).put("nickname", "阿明").put("remark", "明哥");
        JSONObject b = new JSONObject().put("id", 2).put("display_name", "小红").put("online", true);
        ApiSession.saveFriends(context, new JSONArray().put(a).put(b));
        assertEquals(2, ApiSession.friends(context).length());
        // With nothing selected, saving the list selects the first friend; friendName uses the
        // display name (the remark here) while friendRealName uses the nickname.
        assertEquals(1, ApiSession.friendId(context));
        assertEquals("明哥", ApiSession.friendName(context));
        assertEquals("阿明", ApiSession.friendRealName(context));

        // A selected friend stays selected when a re-saved list still contains its id, and its
        // online flag is kept.
        ApiSession.selectFriend(context, b);
        ApiSession.saveFriends(context, new JSONArray().put(a).put(b));
        assertEquals(2, ApiSession.friendId(context));
        assertEquals("小红", ApiSession.friendName(context));
        assertTrue(ApiSession.friendOnline(context));

        // Id 2 is no longer listed, so the first entry is taken; an empty list clears the
        // selection to 0 and an empty name.
        ApiSession.saveFriends(context, new JSONArray().put(new JSONObject().put("id", 3).put("name", "老李")));
        assertEquals(3, ApiSession.friendId(context));
        ApiSession.saveFriends(context, new JSONArray());
        assertEquals(0, ApiSession.friendId(context));
        assertEquals("", ApiSession.friendName(context));
    }

    @Test
    public void conversationSelectionAndAvatarFallback() throws Exception {
        // The group conversation has its own avatar_url; the private one has none and uses its
        // peer's.
        JSONObject a = new JSONObject().put("id", 1).put("title", "互助群").put("type", "group").put("group_id", 9)
                .put("avatar_url", "https://img.example/group.png");
        JSONObject b = new JSONObject().put("id", 2).put("title", "老张").put("unread_count", 3)
                .put("peer", new JSONObject().put("avatar_url", "https://img.example/zhang.png"))
                .put("last_message", new JSONObject().put("content", "明天见").put("sent_at", "09:30"));
        ApiSession.saveConversations(context, new JSONArray().put(a).put(b));
        assertEquals(1, ApiSession.conversationId(context));
        assertEquals(9, ApiSession.conversationGroupId(context));
        assertEquals("https://img.example/group.png", ApiSession.conversationAvatarUrl(context));

        // Selecting b and re-saving the list keeps b, with its preview from last_message.content
        // and its unread_count.
        ApiSession.saveConversation(context, b);
        ApiSession.saveConversations(context, new JSONArray().put(a).put(b));
        assertEquals(2, ApiSession.conversationId(context));
        assertEquals("明天见", ApiSession.conversationPreview(context));
        assertEquals(3, ApiSession.conversationUnread(context));
        assertEquals("https://img.example/zhang.png", ApiSession.conversationAvatarUrl(context));

        // Dropping b makes the first entry current; an empty list clears the id to 0 and the title
        // to empty.
        ApiSession.saveConversations(context, new JSONArray().put(a));
        assertEquals(1, ApiSession.conversationId(context));
        ApiSession.saveConversations(context, new JSONArray());
        assertEquals(0, ApiSession.conversationId(context));
        assertEquals("", ApiSession.conversationTitle(context));
    }

    @Test
    public void newsContentPrefersContentTextThenContentThenTheSameArticlesStoredValue() throws Exception {
        // content_text wins over content when both are present.
        ApiSession.saveNews(context, new JSONObject().put("id", 5).put("title", "通知").put("content", "旧文")
                .put("content_text", "正文"));
        assertEquals(5, ApiSession.newsId(context));
        assertEquals("通知", ApiSession.newsTitle(context));
        assertEquals("正文", ApiSession.newsContent(context));
        // Same id with only content: content is used.
        ApiSession.saveNews(context, new JSONObject().put("id", 5).put("content", "全文"));
        assertEquals("全文", ApiSession.newsContent(context));
        // Same id without content keeps the stored content while the title is updated.
        ApiSession.saveNews(context, new JSONObject().put("id", 5).put("title", "通知二"));
        assertEquals("全文", ApiSession.newsContent(context));
        assertEquals("通知二", ApiSession.newsTitle(context));
        // A different id without content gives an empty string rather than the previous article's
        // text.
        ApiSession.saveNews(context, new JSONObject().put("id", 6).put("title", "公告"));
        assertEquals("", ApiSession.newsContent(context));
    }

    @Test
    public void walletBalanceDefaultsToZero() throws Exception {
        assertEquals("0.00", ApiSession.walletBalance(context));
        ApiSession.saveWallet(context, new JSONObject().put("balance", "12.50"));
        assertEquals("12.50", ApiSession.walletBalance(context));
        // A wallet object without balance reads as "0.00" again.
        ApiSession.saveWallet(context, new JSONObject());
        assertEquals("0.00", ApiSession.walletBalance(context));
    }

    @Test
    public void nullPreferencesOrTipLeaveTheStoredValues() throws Exception {
        // searchable defaults to true, and messageNotifications stays true when the saved object
        // does not mention it.
        assertTrue(ApiSession.searchable(context));
        ApiSession.savePreferences(context, new JSONObject().put("friend_verification", true).put("searchable", false)
                .put("offline_auto_reply", true).put("auto_reply_content", "稍后回复"), "每周一可提现");
        assertTrue(ApiSession.friendVerification(context));
        assertFalse(ApiSession.searchable(context));
        assertTrue(ApiSession.messageNotifications(context));
        assertTrue(ApiSession.offlineAutoReply(context));
        // Null preferences and a null tip leave every stored value as it was.
        ApiSession.savePreferences(context, null, null);
        assertFalse(ApiSession.searchable(context));
        assertEquals("稍后回复", ApiSession.autoReplyContent(context));
        assertEquals("每周一可提现", ApiSession.withdrawTip(context));
    }
}
