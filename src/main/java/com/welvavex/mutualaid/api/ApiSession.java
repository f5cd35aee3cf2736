/*
 * Keeps the app's client-side session in one private SharedPreferences file: the API base URL and
 * its config metadata, the login token, a flattened copy of the signed-in member, cached friend
 * and conversation lists with one selected entry each, the last opened news item, the wallet
 * balance and preference flags. Save methods take server JSON and flatten it into typed keys.
 * Static getters read single values back, with a default when a key is absent. All state lives in
 * that file rather than in fields, since every method opens it through prefs(). clearAuth wipes
 * everything except the endpoint settings.
 */
package com.welvavex.mutualaid.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiSession {
    private static final String PREFS = "welvavex_api_session";
    private static final String DEFAULT_BASE_URL = "https://primary-api.example/";
    private static final String LEGACY_AUTO_BASE_URL = "https://legacy-api.example/api/welvavex/v1/";
    /**
     * Stored under endpoint_schema_version. Any install whose stored value is below this number
     * runs the migration in getBaseUrl once.
     */
    private static final int ENDPOINT_SCHEMA_VERSION = 2;

    private ApiSession() {
    }

    private static SharedPreferences prefs(Context context) {
        // Every accessor goes through here, so all keys in this class share one app-private file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getBaseUrl(Context context) {
        SharedPreferences prefs = prefs(context);
        // The raw stored value may not be normalized yet, or may be the default. It is normalized
        // before every return.
        String value = prefs.getString("base_url", DEFAULT_BASE_URL);
        // One-time migration: move auto-updating installs off the legacy endpoint.
        if (prefs.getInt("endpoint_schema_version", 0) < ENDPOINT_SCHEMA_VERSION) {
            // A missing flag counts as enabled, matching apiAutoUpdate.
            boolean autoUpdate = prefs.getBoolean("api_auto_update", true);
            String normalized = normalizeBaseUrl(value);
            if (autoUpdate && normalizeBaseUrl(LEGACY_AUTO_BASE_URL).equals(normalized)) {
                normalized = normalizeBaseUrl(DEFAULT_BASE_URL);
                // base_url and last_good_base_url are rewritten together, so the fallback does not
                // point back at the legacy host. The version is written in the same edit.
                prefs.edit()
                        .putString("base_url", normalized)
                        .putString("last_good_base_url", normalized)
                        .putInt("endpoint_schema_version", ENDPOINT_SCHEMA_VERSION)
                        .apply();
                return normalized;
            }
            // Installs that do not match are only marked as migrated. apply() updates the
            // in-memory values at once, so later calls in this process skip the check.
            prefs.edit().putInt("endpoint_schema_version", ENDPOINT_SCHEMA_VERSION).apply();
        }
        return normalizeBaseUrl(value);
    }

    /**
     * Stores the normalized URL as both the current and the last known good endpoint.
     */
    public static void setBaseUrl(Context context, String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        prefs(context).edit()
                .putString("base_url", normalized)
                .putString("last_good_base_url", normalized)
                .apply();
    }

    /**
     * Writes exactly the same two keys as setBaseUrl.
     */
    public static void setResolvedBaseUrl(Context context, String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        prefs(context).edit()
                .putString("base_url", normalized)
                .putString("last_good_base_url", normalized)
                .apply();
    }

    public static String getLastGoodBaseUrl(Context context) {
        SharedPreferences prefs = prefs(context);
        // The default argument is evaluated eagerly, so getBaseUrl, and with it the migration
        // check, runs even when last_good_base_url is present.
        return normalizeBaseUrl(prefs.getString("last_good_base_url", getBaseUrl(context)));
    }

    public static boolean apiAutoUpdate(Context context) {
        return prefs(context).getBoolean("api_auto_update", true);
    }

    public static void setApiAutoUpdate(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("api_auto_update", enabled).apply();
    }

    public static long apiConfigCheckedAt(Context context) {
        // Zero means no config check has been recorded.
        return prefs(context).getLong("api_config_checked_at", 0);
    }

    public static void setApiConfigCheckedAt(Context context, long value) {
        prefs(context).edit().putLong("api_config_checked_at", value).apply();
    }

    public static long apiConfigVersion(Context context) {
        return prefs(context).getLong("api_config_version", 0);
    }

    public static void setApiConfigVersion(Context context, long value) {
        prefs(context).edit().putLong("api_config_version", value).apply();
    }

    public static String normalizeBaseUrl(String baseUrl) {
        String value = baseUrl == null ? "" : baseUrl.trim();
        if (value.isEmpty()) {
            value = DEFAULT_BASE_URL;
        }
        if (!value.endsWith("/")) {
            value = value + "/";
        }
        // A bare host without a path gets the default API path appended.
        int schemeEnd = value.indexOf("://");
        // Input without "://" only gets the trailing slash, so "host.example" becomes
        // "host.example/".
        if (schemeEnd > 0) {
            int pathStart = value.indexOf('/', schemeEnd + 3);
            if (pathStart == value.length() - 1) {
                value = value + "api/welvavex/v1/";
            }
        }
        return value;
    }

    public static String getToken(Context context) {
        // An empty string stands for "not logged in". hasToken relies on that.
        return prefs(context).getString("token", "");
    }

    public static boolean hasToken(Context context) {
        return !getToken(context).isEmpty();
    }

    public static void saveLogin(Context context, String token, JSONObject member) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString("token", token == null ? "" : token);
        saveMemberToEditor(editor, member);
        editor.apply();
    }

    public static void saveMember(Context context, JSONObject member) {
        SharedPreferences.Editor editor = prefs(context).edit();
        saveMemberToEditor(editor, member);
        editor.apply();
    }

    private static void saveMemberToEditor(SharedPreferences.Editor editor, JSONObject member) {
        // With a null member nothing but the token (when called from saveLogin) is written, and
        // earlier member keys stay.
        if (member == null) return;
        editor.putLong("member_id", member.optLong("id", 0));
        // Uses displayName, so the stored name falls back through several keys and is never empty.
        editor.putString("member_name", displayName(member));
        editor.putString("member_phone", member.optString("phone", ""));
        editor.putString("member_code", member.optString("account_code", ""));
        editor.putString("member_username", member.optString("username", ""));
        editor.putString("member_invite_code", member.optString("invite_code", ""));
        editor.putString("member_gender", member.optString("gender", "unknown"));
        editor.putString("member_email", member.optString("email", ""));
        editor.putString("member_difficulty", member.optString("difficulty", ""));
        editor.putString("member_uuid", member.optString("uuid", ""));
        editor.putString("member_avatar_url", member.optString("avatar_url", ""));
        JSONObject caps = member.optJSONObject("capabilities");
        // When "capabilities" is absent, the previously stored cap_ flags are left unchanged. Only
        // an explicit object overwrites them.
        if (caps != null) {
            editor.putBoolean("cap_is_agent", caps.optBoolean("is_agent", false));
            editor.putBoolean("cap_can_search_member", caps.optBoolean("can_search_member", false));
            editor.putBoolean("cap_can_add_friend", caps.optBoolean("can_add_friend", false));
            editor.putBoolean("cap_can_create_group", caps.optBoolean("can_create_group", false));
            editor.putBoolean("cap_can_manage_group", caps.optBoolean("can_manage_group", false));
            editor.putBoolean("cap_can_send_video", caps.optBoolean("can_send_video", false));
        }
        JSONObject assigned = member.optJSONObject("assigned_agent");
        if (assigned != null) {
            editor.putLong("assigned_agent_id", assigned.optLong("id", 0));
            editor.putLong("assigned_agent_chat_member_id", assigned.optLong("chat_member_id", 0));
            editor.putString("assigned_agent_name", displayName(assigned));
            editor.putString("assigned_agent_code", assigned.optString("account_code", ""));
            editor.putString("assigned_agent_avatar_url", assigned.optString("avatar_url", ""));
        } else {
            editor.remove("assigned_agent_id");
            editor.remove("assigned_agent_chat_member_id");
            editor.remove("assigned_agent_name");
            editor.remove("assigned_agent_code");
            editor.remove("assigned_agent_avatar_url");
        }
    }

    /**
     * Each getter below returns the same default that saveMemberToEditor uses for a missing JSON
     * field.
     */
    public static long memberId(Context c) { return prefs(c).getLong("member_id", 0); }
    public static String memberName(Context c) { return prefs(c).getString("member_name", ""); }
    public static String memberPhone(Context c) { return prefs(c).getString("member_phone", ""); }
    public static String memberCode(Context c) { return prefs(c).getString("member_code", ""); }
    public static String memberUsername(Context c) { return prefs(c).getString("member_username", ""); }
    public static String memberInviteCode(Context c) { return prefs(c).getString("member_invite_code", ""); }
    public static String memberGender(Context c) { return prefs(c).getString("member_gender", "unknown"); }
    public static String memberEmail(Context c) { return prefs(c).getString("member_email", ""); }
    public static String memberDifficulty(Context c) { return prefs(c).getString("member_difficulty", ""); }
    public static String memberAvatarUrl(Context c) { return prefs(c).getString("member_avatar_url", ""); }
    public static boolean isAgent(Context c) { return prefs(c).getBoolean("cap_is_agent", false); }
    public static boolean canSearchMember(Context c) { return prefs(c).getBoolean("cap_can_search_member", false); }
    public static boolean canAddFriend(Context c) { return prefs(c).getBoolean("cap_can_add_friend", false); }
    public static boolean canCreateGroup(Context c) { return prefs(c).getBoolean("cap_can_create_group", false); }
    public static boolean canManageGroup(Context c) { return prefs(c).getBoolean("cap_can_manage_group", false); }
    public static boolean canSendVideo(Context c) { return prefs(c).getBoolean("cap_can_send_video", false); }
    public static long assignedAgentId(Context c) { return prefs(c).getLong("assigned_agent_id", 0); }
    public static long assignedAgentChatMemberId(Context c) { return prefs(c).getLong("assigned_agent_chat_member_id", 0); }
    public static String assignedAgentName(Context c) { return prefs(c).getString("assigned_agent_name", ""); }
    public static String assignedAgentCode(Context c) { return prefs(c).getString("assigned_agent_code", ""); }
    public static String assignedAgentAvatarUrl(Context c) { return prefs(c).getString("assigned_agent_avatar_url", ""); }

    private static String cleanJsonText(JSONObject object, String key) {
        // isNull is true both for a missing key and for a JSON null, so neither reaches optString.
        if (object == null || key == null || object.isNull(key)) return "";
        String value = object.optString(key, "");
        if (value == null) return "";
        value = value.trim();
        // A literal text "null" in any letter case is also treated as empty. For example, " NULL "
        // trims to "NULL" and returns "".
        if ("null".equalsIgnoreCase(value)) return "";
        return value;
    }

    public static String displayName(JSONObject member) {
        // A missing object and an object with no usable name field both get the same fixed
        // placeholder label.
        if (member == null) return "联系人";
        // Order sets priority: a user-set remark wins, then the various name fields, then the
        // account code and the phone as identifiers. For example, {"nickname":"","name":"Li"}
        // gives "Li".
        String[] keys = new String[]{"remark", "display_name", "nickname", "name", "real_name", "account_code", "phone"};
        for (String key : keys) {
            String value = cleanJsonText(member, key);
            if (!value.isEmpty()) return value;
        }
        return "联系人";
    }

    public static void saveFriends(Context context, JSONArray items) {
        JSONArray safe = items == null ? new JSONArray() : items;
        // The whole list is stored as one JSON string under friends_json and read back by
        // friends().
        prefs(context).edit().putString("friends_json", safe.toString()).apply();
        // The currently selected friend id, which is 0 when none is selected. That selection is
        // kept if it still appears in the new list.
        long keepId = friendId(context);
        JSONObject keep = null;
        for (int i = 0; i < safe.length(); i++) {
            JSONObject item = safe.optJSONObject(i);
            if (item == null) continue;
            if (item.optLong("id", 0) == keepId) {
                keep = item;
                break;
            }
        }
        // Preference order: the same friend refreshed with new data, otherwise the first list
        // entry, otherwise no selection at all.
        if (keep != null) {
            saveFriend(context, keep);
        } else if (safe.length() > 0) {
            saveFriend(context, safe.optJSONObject(0));
        } else {
            clearFriend(context);
        }
    }

    public static JSONArray friends(Context context) {
        String raw = prefs(context).getString("friends_json", "[]");
        try {
            // A missing or blank value parses as an empty array.
            return new JSONArray(raw == null || raw.trim().isEmpty() ? "[]" : raw);
        } catch (Exception e) {
            // Corrupt stored text yields an empty list instead of an exception.
            return new JSONArray();
        }
    }

    public static void saveFriend(Context context, JSONObject friend) {
        if (friend == null) return;
        // The remark is taken raw here, so friend_remark stays empty when the user set none, even
        // though friend_name falls back to displayName.
        String remark = cleanJsonText(friend, "remark");
        String displayName = displayName(friend);
        // The real name prefers nickname, then display_name, then displayName. For example,
        // {"remark":"Boss","display_name":"Wang"} stores friend_name "Boss" and friend_real_name
        // "Wang".
        String realName = cleanJsonText(friend, "nickname");
        if (realName.isEmpty()) realName = cleanJsonText(friend, "display_name");
        if (realName.isEmpty()) realName = displayName;
        prefs(context).edit()
                .putLong("friend_id", friend.optLong("id", 0))
                .putString("friend_name", remark.isEmpty() ? displayName : remark)
                .putString("friend_real_name", realName)
                .putString("friend_code", cleanJsonText(friend, "account_code"))
                .putString("friend_username", cleanJsonText(friend, "username"))
                .putString("friend_phone", cleanJsonText(friend, "phone"))
                .putString("friend_remark", remark)
                .putBoolean("friend_online", friend.optBoolean("online", false))
                .putString("friend_last_seen", cleanJsonText(friend, "last_seen_at"))
                .putString("friend_avatar_url", cleanJsonText(friend, "avatar_url"))
                .apply();
    }

    public static void selectFriend(Context context, JSONObject friend) {
        // Selecting a friend is the same as storing its fields as the current friend.
        saveFriend(context, friend);
    }

    public static void clearFriend(Context context) {
        // Removing the keys makes every friend getter return its default, such as friendId 0.
        prefs(context).edit()
                .remove("friend_id").remove("friend_name").remove("friend_real_name")
                .remove("friend_code").remove("friend_username").remove("friend_phone")
                .remove("friend_remark").remove("friend_online").remove("friend_last_seen")
                .remove("friend_avatar_url").apply();
    }

    public static void clearFriends(Context context) {
        // Clears the cached list and then the selection, so friends() returns an empty array.
        prefs(context).edit().remove("friends_json").apply();
        clearFriend(context);
    }

    public static long friendId(Context c) { return prefs(c).getLong("friend_id", 0); }
    public static String friendName(Context c) { return prefs(c).getString("friend_name", ""); }
    public static String friendRealName(Context c) { return prefs(c).getString("friend_real_name", ""); }
    public static String friendPhone(Context c) { return prefs(c).getString("friend_phone", ""); }
    public static String friendCode(Context c) { return prefs(c).getString("friend_code", ""); }
    public static String friendUsername(Context c) { return prefs(c).getString("friend_username", ""); }
    public static String friendRemark(Context c) { return prefs(c).getString("friend_remark", ""); }
    public static boolean friendOnline(Context c) { return prefs(c).getBoolean("friend_online", false); }
    public static String friendAvatarUrl(Context c) { return prefs(c).getString("friend_avatar_url", ""); }

    public static void saveConversations(Context context, JSONArray items) {
        // Same store-then-reselect flow as saveFriends, applied to conversations_json and the
        // selected conversation keys.
        JSONArray safe = items == null ? new JSONArray() : items;
        prefs(context).edit().putString("conversations_json", safe.toString()).apply();
        long keepId = conversationId(context);
        JSONObject keep = null;
        for (int i = 0; i < safe.length(); i++) {
            JSONObject item = safe.optJSONObject(i);
            if (item == null) continue;
            if (item.optLong("id", 0) == keepId) {
                keep = item;
                break;
            }
        }
        if (keep != null) {
            saveConversation(context, keep);
        } else if (safe.length() > 0) {
            saveConversation(context, safe.optJSONObject(0));
        } else {
            clearConversation(context);
        }
    }

    public static JSONArray conversations(Context context) {
        String raw = prefs(context).getString("conversations_json", "[]");
        try {
            return new JSONArray(raw == null || raw.trim().isEmpty() ? "[]" : raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static void saveConversation(Context context, JSONObject conversation) {
        if (conversation == null) return;
        JSONObject last = conversation.optJSONObject("last_message");
        JSONObject peer = conversation.optJSONObject("peer");
        // The preview and time come from last_message and are "" without one. The avatar uses the
        // conversation's own avatar_url, then the peer's, then "".
        prefs(context).edit()
                .putLong("conversation_id", conversation.optLong("id", 0))
                .putString("conversation_title", cleanJsonText(conversation, "title"))
                .putString("conversation_type", conversation.optString("type", ""))
                .putLong("conversation_group_id", conversation.optLong("group_id", 0))
                .putString("conversation_preview", last == null ? "" : last.optString("content", ""))
                .putString("conversation_time", last == null ? "" : last.optString("sent_at", ""))
                .putInt("conversation_unread", conversation.optInt("unread_count", 0))
                .putBoolean("conversation_muted", conversation.optBoolean("muted", false))
                .putString("conversation_avatar_url", cleanJsonText(conversation, "avatar_url").isEmpty() ? (peer == null ? "" : cleanJsonText(peer, "avatar_url")) : cleanJsonText(conversation, "avatar_url"))
                .apply();
    }

    public static void clearConversation(Context context) {
        prefs(context).edit()
                .remove("conversation_id").remove("conversation_title").remove("conversation_type")
                .remove("conversation_group_id").remove("conversation_preview").remove("conversation_time")
                .remove("conversation_unread").remove("conversation_muted").remove("conversation_avatar_url")
                .apply();
    }

    public static void clearConversations(Context context) {
        prefs(context).edit().remove("conversations_json").apply();
        clearConversation(context);
    }

    public static long conversationId(Context c) { return prefs(c).getLong("conversation_id", 0); }
    public static void setConversationId(Context c, long id, String title) {
        // Writes only the id and title. The other conversation_ keys keep whatever the previous
        // saveConversation stored.
        prefs(c).edit().putLong("conversation_id", id).putString("conversation_title", title == null ? "" : title).apply();
    }
    public static String conversationTitle(Context c) { return prefs(c).getString("conversation_title", ""); }
    public static String conversationType(Context c) { return prefs(c).getString("conversation_type", ""); }
    public static long conversationGroupId(Context c) { return prefs(c).getLong("conversation_group_id", 0); }
    public static String conversationPreview(Context c) { return prefs(c).getString("conversation_preview", ""); }
    public static String conversationTime(Context c) { return prefs(c).getString("conversation_time", ""); }
    public static int conversationUnread(Context c) { return prefs(c).getInt("conversation_unread", 0); }
    public static boolean conversationMuted(Context c) { return prefs(c).getBoolean("conversation_muted", false); }
    public static String conversationAvatarUrl(Context c) { return prefs(c).getString("conversation_avatar_url", ""); }
    /**
     * Changes only the cached muted flag of the selected conversation.
     */
    public static void setConversationMuted(Context c, boolean muted) { prefs(c).edit().putBoolean("conversation_muted", muted).apply(); }

    public static void saveNews(Context context, JSONObject news) {
        if (news == null) return;
        // The content prefers content_text, then content. If neither exists and the id matches the
        // stored news_id, read before this edit applies, the earlier content is kept. For example,
        // a list entry for id 7 without a body does not erase the body saved from id 7's detail.
        prefs(context).edit()
                .putString("news_title", news.optString("title", ""))
                .putString("news_category", news.optString("category", ""))
                .putString("news_excerpt", news.optString("excerpt", ""))
                .putString("news_published_at", news.optString("published_at", ""))
                .putLong("news_id", news.optLong("id", 0))
                .putString("news_content", news.optString("content_text", news.optString("content", news.optLong("id", 0) == newsId(context) ? newsContent(context) : "")))
                .apply();
    }

    public static void clearNews(Context context) {
        prefs(context).edit()
                .remove("news_title").remove("news_category").remove("news_excerpt")
                .remove("news_published_at").remove("news_id").remove("news_content").apply();
    }

    public static String newsTitle(Context c) { return prefs(c).getString("news_title", ""); }
    public static String newsCategory(Context c) { return prefs(c).getString("news_category", ""); }
    public static String newsExcerpt(Context c) { return prefs(c).getString("news_excerpt", ""); }
    public static long newsId(Context c) { return prefs(c).getLong("news_id", 0); }
    public static String newsContent(Context c) { return prefs(c).getString("news_content", ""); }

    public static void saveWallet(Context context, JSONObject wallet) {
        if (wallet == null) return;
        // The balance is kept as the server's string. "0.00" is used when the field is missing.
        prefs(context).edit()
                .putString("wallet_balance", wallet.optString("balance", "0.00"))
                .apply();
    }

    public static String walletBalance(Context c) { return prefs(c).getString("wallet_balance", "0.00"); }

    public static void savePreferences(Context context, JSONObject preferences, String withdrawTip) {
        // Each part is optional: a null preferences object leaves the pref_ keys as they were, and
        // a null withdrawTip keeps the stored tip.
        SharedPreferences.Editor editor = prefs(context).edit();
        if (preferences != null) {
            editor.putBoolean("pref_friend_verification", preferences.optBoolean("friend_verification", false))
                    .putBoolean("pref_searchable", preferences.optBoolean("searchable", true))
                    .putBoolean("pref_message_notifications", preferences.optBoolean("message_notifications", true))
                    .putBoolean("pref_offline_auto_reply", preferences.optBoolean("offline_auto_reply", false))
                    .putString("pref_auto_reply_content", preferences.optString("auto_reply_content", ""));
        }
        if (withdrawTip != null) editor.putString("withdraw_tip", withdrawTip);
        editor.apply();
    }

    public static boolean friendVerification(Context c) { return prefs(c).getBoolean("pref_friend_verification", false); }
    public static boolean searchable(Context c) { return prefs(c).getBoolean("pref_searchable", true); }
    public static boolean messageNotifications(Context c) { return prefs(c).getBoolean("pref_message_notifications", true); }
    public static boolean offlineAutoReply(Context c) { return prefs(c).getBoolean("pref_offline_auto_reply", false); }
    public static String autoReplyContent(Context c) { return prefs(c).getString("pref_auto_reply_content", ""); }
    public static String withdrawTip(Context c) { return prefs(c).getString("withdraw_tip", ""); }

    // Clears all session data but keeps the endpoint configuration.
    public static void clearAuth(Context context) {
        // The endpoint values are read before clearing. getBaseUrl may run its migration first, so
        // the saved URL is the migrated one.
        String baseUrl = getBaseUrl(context);
        String lastGoodBaseUrl = getLastGoodBaseUrl(context);
        boolean autoUpdate = apiAutoUpdate(context);
        long checkedAt = apiConfigCheckedAt(context);
        long configVersion = apiConfigVersion(context);
        // An Editor applies clear() before its puts regardless of call order, so the five endpoint
        // keys survive. endpoint_schema_version is not re-put, so the next getBaseUrl repeats the
        // migration check.
        prefs(context).edit()
                .clear()
                .putString("base_url", baseUrl)
                .putString("last_good_base_url", lastGoodBaseUrl)
                .putBoolean("api_auto_update", autoUpdate)
                .putLong("api_config_checked_at", checkedAt)
                .putLong("api_config_version", configVersion)
                .apply();
    }
}
