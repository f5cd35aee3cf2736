/*
 * Builds the start screen entirely in code and fills it from the values ApiSession stores, so
 * every label shows stored state rather than state held by the activity. onCreate assembles the
 * page in order, then the refresh methods copy the stored member and current conversation into the
 * four held TextViews. The profile dialog writes an edited member object back through ApiSession,
 * and tapping a conversation row saves that row as the current conversation; after each write the
 * matching refresh method re-reads the store. The API line is filled once at start and overwritten
 * when the endpoint resolver reports back from its own thread.
 */
package com.welvavex.mutualaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavex.mutualaid.api.ApiEndpointResolver;
import com.welvavex.mutualaid.api.ApiSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen, built in code on one scrolling page: top bar, API line, member card with
 * the profile dialog, "my QR code" and the conversation list with the current conversation.
 */
public class MainActivity extends Activity {
    /**
     * Held so the resolver callback can overwrite it; it starts as the stored base URL plus a
     * checking note.
     */
    private TextView apiLine;
    private TextView memberName;
    private TextView memberDetails;
    /**
     * Rewritten by refreshCurrentConversation at start and after every row click; the conversation
     * list itself is never rebuilt.
     */
    private TextView currentConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are appended to this column in code order, so the visual order of bar, API line
        // and cards is the order of the addView and card calls below.
        LinearLayout page = column();
        page.setBackgroundColor(getColor(R.color.page_bg));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(16), dp(12), dp(16), dp(12));
        bar.setBackgroundColor(getColor(R.color.primary));
        bar.addView(image(R.drawable.app_brand_icon, 32));
        TextView title = text("Welvavex 互助", 20, R.color.card_bg);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(12), 0, 0, 0);
        bar.addView(title);
        page.addView(bar);

        // StartApp.awaitApiResult finds this view by the "API：" prefix and waits while it contains
        // "正在检查", so both markers must stay in this initial text.
        apiLine = text("API：" + ApiSession.getBaseUrl(this) + "\n正在检查 API 配置…", 13, R.color.text_secondary);
        apiLine.setPadding(dp(16), dp(8), dp(16), dp(8));
        page.addView(apiLine);

        // card adds the new card to page with its margins and returns it, so callers only fill it.
        LinearLayout card = card(page);
        memberName = text("", 18, R.color.text_primary);
        memberName.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(memberName);
        memberDetails = text("", 14, R.color.text_secondary);
        card.addView(memberDetails);
        Button edit = new Button(this);
        edit.setText("编辑资料");
        edit.setTextColor(getColor(R.color.card_bg));
        edit.setBackgroundColor(getColor(R.color.primary_dark));
        edit.setOnClickListener(v -> openProfileDialog());
        card.addView(edit);
        // Must run after memberName and memberDetails are assigned above, or the refresh writes to
        // null views.
        refreshMember();

        LinearLayout qrCard = card(page);
        qrCard.addView(text("我的二维码", 16, R.color.text_primary));
        // Full width at a fixed 240dp height; ZoomImageView fits the drawable into that box.
        ZoomImageView qr = new ZoomImageView(this);
        qr.setImageDrawable(getDrawable(R.drawable.qr_sample));
        qrCard.addView(qr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)));

        LinearLayout list = card(page);
        list.addView(text("会话", 16, R.color.text_primary));
        currentConversation = text("", 14, R.color.primary_dark);
        currentConversation.setBackgroundColor(getColor(R.color.primary_soft));
        currentConversation.setPadding(dp(8), dp(6), dp(8), dp(6));
        list.addView(currentConversation);
        // Needs currentConversation assigned just above; it shows "无" when the stored conversation
        // id is 0.
        refreshCurrentConversation();
        // Read once at creation: later selections change only the current-conversation line, not
        // these rows.
        JSONArray items = ApiSession.conversations(this);
        // An empty array shows a placeholder and the loop below then adds nothing.
        if (items.length() == 0) list.addView(text("暂无会话", 14, R.color.text_secondary));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Elements that are not JSON objects come back null from optJSONObject and are skipped
            // without a row.
            if (item != null) list.addView(conversationRow(item));
        }

        // The ScrollView lets a long conversation list scroll; fillViewport stretches a short page
        // to the screen height so the background colour fills it.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(page);
        setContentView(scroll);

        // The callback runs on the resolver's thread: the screen is updated on the UI thread.
        ApiEndpointResolver.refreshAsync(this, false, result -> runOnUiThread(() ->
                apiLine.setText(result.message + "\nAPI：" + result.baseUrl)));
    }

    /**
     * Missing keys fall back to id and group_id 0, empty title and type, and muted false. Only a
     * type of exactly "group" picks the group avatar; anything else, including empty, gets the
     * person avatar. The returned view is a wrapper column holding a 1px divider above the row;
     * the click listener sits on the inner row, not the wrapper.
     */
    private View conversationRow(JSONObject item) {
        long id = item.optLong("id", 0);
        long groupId = item.optLong("group_id", 0);
        String title = item.optString("title", "");
        String type = item.optString("type", "");
        boolean muted = item.optBoolean("muted", false);
        // May be absent; the preview line is then an empty string.
        JSONObject last = item.optJSONObject("last_message");

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        row.addView(image("group".equals(type) ? R.drawable.avatar_default_group : R.drawable.avatar_default_person, 40));
        LinearLayout texts = column();
        texts.setPadding(dp(12), 0, 0, 0);
        texts.addView(text(title, 16, R.color.text_primary));
        texts.addView(text(last == null ? "" : last.optString("content", ""), 14, R.color.text_secondary));
        // Width 0 with weight 1 lets the title and preview take the remaining width, pushing the
        // muted label to the right edge.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (muted) row.addView(text("免打扰", 12, R.color.text_secondary));
        // The listener is built from this row's values; a click makes the row the current
        // conversation, which rowClickSelectsThatConversation checks through the stored id.
        row.setOnClickListener(new MainActivity$$ExternalSyntheticLambda67(this, id, groupId, item, title, type, muted));

        LinearLayout wrapper = column();
        View divider = new View(this);
        divider.setBackgroundColor(getColor(R.color.line));
        // The divider is 1 raw pixel tall, not 1dp.
        wrapper.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        wrapper.addView(row);
        return wrapper;
    }

    /**
     * The whole item is saved, then the line is refilled from storage, so it shows what ApiSession
     * kept rather than the item as passed.
     */
    private void openConversation(JSONObject item) {
        ApiSession.saveConversation(this, item);
        refreshCurrentConversation();
    }

    private void refreshCurrentConversation() {
        // Id 0 means nothing is selected; ApiSession reports 0 after an empty list is saved.
        if (ApiSession.conversationId(this) == 0) {
            currentConversation.setText("当前会话：无");
            return;
        }
        // A muted group conversation shows its title, then （群聊）, then （免打扰）, then a line break and
        // the stored preview.
        currentConversation.setText("当前会话：" + ApiSession.conversationTitle(this)
                + ("group".equals(ApiSession.conversationType(this)) ? "（群聊）" : "")
                + (ApiSession.conversationMuted(this) ? "（免打扰）" : "")
                + "\n" + ApiSession.conversationPreview(this));
    }

    private void refreshMember() {
        String name = ApiSession.memberName(this);
        // An empty stored name shows the placeholder; the details are four lines of account code,
        // phone, email and difficulty.
        memberName.setText(name.isEmpty() ? "未设置昵称" : name);
        memberDetails.setText("账号：" + ApiSession.memberCode(this)
                + "\n手机：" + ApiSession.memberPhone(this)
                + "\n邮箱：" + ApiSession.memberEmail(this)
                + "\n困难情况：" + ApiSession.memberDifficulty(this));
    }

    private void openProfileDialog() {
        // Each field is prefilled from storage and added to the form in call order, so the dialog
        // lists nickname, phone, email and difficulty.
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), 0);
        EditText name = field(form, "昵称", ApiSession.memberName(this), InputType.TYPE_CLASS_TEXT);
        EditText phone = field(form, "手机", ApiSession.memberPhone(this), InputType.TYPE_CLASS_PHONE);
        EditText email = field(form, "邮箱", ApiSession.memberEmail(this),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText difficulty = field(form, "困难情况", ApiSession.memberDifficulty(this),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The positive button gets a null listener here; AlertDialog would otherwise dismiss on
        // every click, and bindProfileSave swaps in one that can keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("编辑资料")
                .setView(form)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        // The buttons exist only once the dialog is shown, so the save listener is attached from
        // the on-show callback rather than here.
        dialog.setOnShowListener(new MainActivity$$ExternalSyntheticLambda91(this, dialog, name, phone, email, difficulty));
        dialog.show();
    }

    /** Replaces the save button's listener so that an empty nickname keeps the dialog open. */
    private void bindProfileSave(AlertDialog dialog, EditText name, EditText phone, EditText email, EditText difficulty) {
        // A nickname of only spaces trims to empty and is rejected; the other fields are not
        // checked. On rejection nothing is saved and the dialog stays; on success the order is
        // save, refresh the card, then dismiss.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String nickname = name.getText().toString().trim();
            if (nickname.isEmpty()) {
                name.setError("请填写昵称");
                return;
            }
            ApiSession.saveMember(this, editedMember(nickname, phone, email, difficulty));
            refreshMember();
            dialog.dismiss();
        });
    }

    /**
     * The stored identity and assigned agent go back with the edited fields; capabilities are left
     * out, so the stored flags stay.
     */
    private JSONObject editedMember(String nickname, EditText phone, EditText email, EditText difficulty) {
        // put only throws for a null key or a non-finite number, neither of which occurs here, so
        // the checked exception is rethrown unchecked.
        try {
            JSONObject member = new JSONObject()
                    .put("id", ApiSession.memberId(this))
                    .put("account_code", ApiSession.memberCode(this))
                    .put("username", ApiSession.memberUsername(this))
                    .put("invite_code", ApiSession.memberInviteCode(this))
                    .put("gender", ApiSession.memberGender(this))
                    .put("avatar_url", ApiSession.memberAvatarUrl(this))
                    .put("nickname", nickname)
                    .put("phone", phone.getText().toString().trim())
                    .put("email", email.getText().toString().trim())
                    .put("difficulty", difficulty.getText().toString().trim());
            // Agent id 0 means no stored agent, and the key is left out; ApiSessionTest shows that
            // a member saved without assigned_agent clears the stored agent.
            if (ApiSession.assignedAgentId(this) != 0) {
                member.put("assigned_agent", new JSONObject()
                        .put("id", ApiSession.assignedAgentId(this))
                        .put("chat_member_id", ApiSession.assignedAgentChatMemberId(this))
                        .put("name", ApiSession.assignedAgentName(this))
                        .put("account_code", ApiSession.assignedAgentCode(this))
                        .put("avatar_url", ApiSession.assignedAgentAvatarUrl(this)));
            }
            return member;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The input type is set before the text, and the field is appended to form as a side effect.
     */
    private EditText field(LinearLayout form, String hint, String value, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setText(value);
        form.addView(field);
        return field;
    }

    private LinearLayout card(LinearLayout page) {
        LinearLayout card = column();
        card.setBackgroundColor(getColor(R.color.card_bg));
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(12), dp(6), dp(12), dp(6));
        page.addView(card, params);
        return card;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * setTextSize with one argument takes scaled pixels, so sizeSp follows the user's font scale.
     */
    private TextView text(String value, int sizeSp, int colorRes) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(getColor(colorRes));
        return view;
    }

    /**
     * The size applies to both sides, so the image is a square of sizeDp.
     */
    private ImageView image(int drawableRes, int sizeDp) {
        ImageView view = new ImageView(this);
        view.setImageResource(drawableRes);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return view;
    }

    /**
     * Rounds to the nearest pixel: 16dp at density 2.0 gives 32, at density 1.5 gives 24.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Forwards to bindProfileSave; the DialogInterface argument is not used.
     */
    public static void $r8$lambda$Tngs3M8LedRfNMMgM52UIojV0aQ(MainActivity mainActivity, AlertDialog alertDialog, EditText name, EditText phone, EditText email, EditText difficulty, DialogInterface dialogInterface) {
        mainActivity.bindProfileSave(alertDialog, name, phone, email, difficulty);
    }

    /**
     * Only item reaches openConversation; id, groupId, title, type, muted and the view are
     * ignored.
     */
    public static void $r8$lambda$XLRQCrstacglKHeINViVKxXTB_w(MainActivity mainActivity, long id, long groupId, JSONObject item, String title, String type, boolean muted, View view) {
        mainActivity.openConversation(item);
    }
}
