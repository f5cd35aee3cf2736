/*
 * Exercises MainActivity under Robolectric over a session stored before each test: a logged-in
 * member with capabilities and an assigned agent, and two conversations, a group first and a muted
 * private one second. The tests check the texts on the built screen, the API line after
 * resolution, the profile dialog's rejection and save paths, and that a row click changes the
 * stored current conversation. Views are located by their text with the StartApp helpers, so
 * changes to label wording break these lookups.
 */
package com.welvavex.mutualaid;

import static com.welvavex.mutualaid.StartApp.awaitApiResult;
import static com.welvavex.mutualaid.StartApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welvavex.mutualaid.api.ApiSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context shares preferences with the activity, so what is stored here is what
     * onCreate reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storeSession() throws Exception {
        // Capabilities and the agent are stored so the save test can show that an edit leaves them
        // in place.
        ApiSession.saveLogin(context, "token-1", new JSONObject()
                .put("id", 11).put("nickname", "小林").put("account_code", "A100").put("phone", "13800000000")
                .put("capabilities", new JSONObject().put("is_agent", true).put("can_send_video", true))
                .put("assigned_agent", new JSONObject().put("id", 5).put("chat_member_id", 50).put("name", "王助理")));
        // With nothing selected, saving the list makes its first entry current, so every test
        // starts with conversation 1 selected.
        ApiSession.saveConversations(context, new JSONArray()
                .put(new JSONObject().put("id", 1).put("title", "互助群").put("type", "group").put("group_id", 9)
                        .put("last_message", new JSONObject().put("content", "大家好")))
                .put(new JSONObject().put("id", 2).put("title", "老张").put("type", "private").put("muted", true)
                        .put("last_message", new JSONObject().put("content", "明天见"))));
    }

    @Test
    public void startShowsMemberQrCodeAndOneRowPerConversation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        assertNotNull(find(screen, "小林"));
        assertNotNull(find(screen, "账号：A100"));
        assertNotNull(find(screen, "大家好"));
        assertNotNull(find(screen, "明天见"));
        // Exact equality skips the current-conversation line, which only contains a title, so a
        // count of 2 means one row title per conversation.
        assertEquals(2, StartApp.texts(screen).stream().filter(t -> t.getText().toString().equals("互助群")
                || t.getText().toString().equals("老张")).count());
        // The first ZoomImageView on the screen is the QR card's, and it must hold a drawable.
        assertNotNull(StartApp.views(screen, ZoomImageView.class).get(0).getDrawable());
    }

    @Test
    public void apiLineShowsTheResolvedAddress() throws Exception {
        // Written before the activity starts so the resolver reads it; the line must then carry
        // the update message and the main host with the API path appended.
        Files.writeString(Path.of(System.getProperty("stub.config")),
                "{\"version\":4,\"api_base_url\":\"https://api-main.example/\"}", StandardCharsets.UTF_8);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String line = awaitApiResult(activity).getText().toString();
        assertTrue(line, line.contains("API 地址已自动更新"));
        assertTrue(line, line.contains("https://api-main.example/api/welvavex/v1/"));
    }

    @Test
    public void emptyNicknameKeepsTheDialogOpenAndSavesNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = openProfileDialog(activity);
        EditText name = field(dialog, "小林");
        // Spaces only, so the trimmed nickname is empty and must be rejected.
        name.setText("  ");
        // The phone is changed too, to show that a rejected save writes no field at all.
        field(dialog, "13800000000").setText("13900000000");
        // The click goes through the listener bindProfileSave installed, not the dialog's default
        // dismissing one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(name.getError());
        assertEquals("小林", ApiSession.memberName(context));
        assertEquals("13800000000", ApiSession.memberPhone(context));
    }

    @Test
    public void savedProfileShowsOnTheCardAndKeepsAgentAndCapabilities() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = openProfileDialog(activity);
        field(dialog, "小林").setText("林小姐");
        field(dialog, "13800000000").setText("13900000000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the dismissal has taken effect before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        View screen = activity.getWindow().getDecorView();
        assertNotNull(find(screen, "林小姐"));
        assertNotNull(find(screen, "手机：13900000000"));
        // Id and account code come from storage rather than the form, and the agent and capability
        // flags must survive the edit.
        assertEquals(11, ApiSession.memberId(context));
        assertEquals("A100", ApiSession.memberCode(context));
        assertEquals(5, ApiSession.assignedAgentId(context));
        assertEquals(50, ApiSession.assignedAgentChatMemberId(context));
        assertEquals("王助理", ApiSession.assignedAgentName(context));
        assertTrue(ApiSession.isAgent(context));
        assertTrue(ApiSession.canSendVideo(context));
    }

    @Test
    public void rowClickSelectsThatConversation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        // Conversation 1 is current because it was first when the list was saved.
        assertEquals(1, ApiSession.conversationId(context));
        View row = find(screen, "明天见");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        assertEquals(2, ApiSession.conversationId(context));
        assertEquals("老张", ApiSession.conversationTitle(context));
        String line = find(screen, "当前会话：").getText().toString();
        assertTrue(line, line.contains("老张") && line.contains("免打扰") && line.contains("明天见"));
    }

    /**
     * Clicks the card's edit button, lets the dialog show on the main looper, and returns the most
     * recent dialog Robolectric recorded.
     */
    private static AlertDialog openProfileDialog(MainActivity activity) {
        find(activity.getWindow().getDecorView(), "编辑资料").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Finds a field by its prefilled value in the dialog window and insists it is editable, not a
     * plain label with the same text.
     */
    private static EditText field(AlertDialog dialog, String value) {
        TextView view = find(dialog.getWindow().getDecorView(), value);
        assertTrue(view instanceof EditText);
        return (EditText) view;
    }
}
