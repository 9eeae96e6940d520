/*
 * Robolectric tests that drive the SDK's people, messages, notifications, settings, profile-edit
 * and web-page screens through the SdkUi helper, then check both the views and the records
 * SdkServer holds afterwards. Each test seeds data with ui.as requests before ui.signIn, so the
 * screens find it on their first fetch. It then moves between screens with menu, click and item,
 * naming the expected screen class with top at each step. Where a reply arrives on another thread,
 * the test polls the server record with short sleeps before going on. The helpers count and text
 * read list sizes and row text.
 */
package com.allatra;

import static com.allatra.SdkUi.ANN;
import static com.allatra.SdkUi.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.core.model.Profile;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.fragments.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import standin.sdkserver.SdkServer;

/** People, messages, notifications, settings and the community's pages, all reached from home. */
@RunWith(RobolectricTestRunner.class)
public class SdkPeopleTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own SdkUi and
     * no screen or session state carries over.
     */
    private final SdkUi ui = new SdkUi();

    @After
    public void close() {
        // Runs after every test, failing ones included, so whatever SdkUi opened is released
        // before the next test builds its own.
        ui.close();
    }

    /** Opens an entry of home's overflow menu. */
    private void menu(String entry) {
        // The entry can only be chosen once the overflow list is open, so the icon is clicked
        // first.
        ui.click(R.id.actionbar_icon_overflow);
        ui.choose(entry);
    }

    @Test
    public void directoryFindsAPersonWhoseProfileStartsAConversation() {
        ui.signIn(ANN);
        menu("People");
        ui.top(BeekeeperUserDirectory.class);
        // Three people are listed before any search narrows the list.
        assertEquals(3, count(R.id.beekeeper_user_list));
        ((android.support.v7.widget.SearchView) ui.view(R.id.beekeeper_user_search)).setQuery("cid", true);
        // Lets the search request and its reply reach the list before it is counted again.
        ui.settle();
        assertEquals(1, count(R.id.beekeeper_user_list));
        // Tapping the only remaining row opens that person's profile.
        ui.item(R.id.beekeeper_user_list, 0);
        ui.top(BeekeeperProfile.class);
        assertEquals("Cid Carter", ui.text(R.id.beekeeper_profile_name));

        ui.click(R.id.beekeeper_profile_button);
        ui.top(BeekeeperMessages.class);
        // The info view is shown while the new conversation has no messages yet.
        assertEquals(View.VISIBLE, ui.view(R.id.beekeeper_messages_info).getVisibility());
        ui.type(R.id.beekeeper_messages_addcomment, "Hello Cid");
        ui.click(R.id.beekeeper_messages_addcomment_button);
        assertEquals("Hello Cid", text(ui.entry(R.id.beekeeper_messages_list, 0), R.id.beekeeper_message_text));
        // The test expects the new conversation under id AGENDA + 1, the next id after the seeded
        // Agenda post.
        assertEquals("Hello Cid", SdkServer.conversation(SdkUi.AGENDA + 1).messages.get(0).text);
        // Field b of the conversation record holds the other participant, here the person who was
        // found in the directory.
        assertEquals(SdkServer.account("cid@example.com"), SdkServer.conversation(SdkUi.AGENDA + 1).b);
    }

    @Test
    public void directoryPagesThroughEveryMember() {
        for (int i = 1; i <= 45; i++) {
            String mail = "m" + i + "@example.com";
            // Adding 100 keeps every number at three digits, so names sort in numeric order. If
            // the list runs by name after the three seeded people, position 3 holds Member 101 and
            // position 40 holds Member 101 + 37 = Member 138.
            ui.as(ANN, "PUT", "/users", "{\"email\":\"" + mail + "\",\"password\":\"pw\",\"name\":\"Member " + (i + 100) + "\"}");
            // Each account is confirmed directly on the server record, with no request, so it
            // counts as a member.
            SdkServer.account(mail).confirmed = true;
        }
        ui.signIn(ANN);
        menu("People");
        ui.top(BeekeeperUserDirectory.class);
        android.widget.ListAdapter people = ((ListView) ui.view(R.id.beekeeper_user_list)).getAdapter();
        assertEquals(41, people.getCount());
        // Scrolling to the end loads the next pages, 20 each, until one is empty.
        for (int position = 0; position < people.getCount(); position++) {
            // Fetching each row makes the list bind it, and binding near the end asks for the next
            // page. Because the loop bound reads getCount on every pass, the loop follows the list
            // as pages arrive and stops once a page adds nothing.
            ui.entry(R.id.beekeeper_user_list, position);
            ui.settle();
        }
        // 45 added members plus Ann, Bob and Cid give 48.
        assertEquals(48, people.getCount());
        assertEquals("Member 138", ((Profile.User) people.getItem(40)).getDisplay_name());
    }

    @Test
    public void conversationsListEachOnceAndOpenToReadAndReply() {
        // Bob writes first, so the conversation already exists and is unread when Ann's list
        // loads.
        ui.as(BOB, "POST", "/conversations", "username=ann&text=Hi Ann");
        ui.signIn(ANN);
        ui.click(R.id.actionbar_icon_messages);
        ui.top(BeekeeperConversations.class);
        assertEquals(1, count(R.id.beekeeper_conversation_list));
        View row = ui.entry(R.id.beekeeper_conversation_list, 0);
        assertEquals("Bob Baker", text(row, R.id.beekeeper_conversation_title));
        assertEquals("Hi Ann", text(row, R.id.beekeeper_conversation_snippet));
        // The new counter shows because Ann has not read Bob's message yet.
        assertEquals(View.VISIBLE, row.findViewById(R.id.beekeeper_conversation_new_counter).getVisibility());

        ui.item(R.id.beekeeper_conversation_list, 0);
        assertEquals("Bob Baker", ui.top(BeekeeperMessages.class).getTitle());
        assertEquals("Hi Ann", ui.text(R.id.beekeeper_message_text));
        SdkServer.ConversationRec conversation = SdkServer.conversation(SdkUi.AGENDA + 1);
        // Opening the conversation resets Ann's unread count on the server to zero. The int cast
        // selects assertEquals(long, long) rather than comparing an Integer to the boxed int.
        assertEquals(0, (int) conversation.unread.get(SdkServer.account(ANN)));
        ui.type(R.id.beekeeper_messages_addcomment, "Hello Bob");
        ui.click(R.id.beekeeper_messages_addcomment_button);
        // Bob's opening message sits at index 0, so Ann's reply lands at index 1.
        assertEquals("Hello Bob", conversation.messages.get(1).text);
        assertEquals(2, count(R.id.beekeeper_messages_list));
    }

    @Test
    public void notificationsListWhatOthersDidAndOpenThePost() {
        // Both actions are Bob's, on Ann's Agenda post, so each one gives Ann a notification.
        ui.as(BOB, "POST", "/posts/" + SdkUi.AGENDA + "/like", null);
        ui.as(BOB, "POST", "/posts/" + SdkUi.AGENDA + "/comments", "text=Me too");
        ui.signIn(ANN);
        // Both of Bob's actions are counted on the notifications badge.
        assertEquals("2", ui.text(R.id.actionbar_counter_notifications));
        ui.click(R.id.actionbar_icon_notifications);
        ui.top(BeekeeperNotifications.class);
        assertEquals(2, count(R.id.beekeeper_notification_list));
        // The comment was made last but is listed first, so the newest notification comes first.
        assertEquals("Bob Baker commented: Me too", text(ui.entry(R.id.beekeeper_notification_list, 0), R.id.beekeeper_notification_title));
        assertEquals("Bob Baker likes your post", text(ui.entry(R.id.beekeeper_notification_list, 1), R.id.beekeeper_notification_title));
        // The status reply is reshaped into map text by dropping quotes and turning colons into
        // equals signs, so {"unread_messages":0,"notifications":0} becomes {unread_messages=0,
        // notifications=0}. Opening the list has cleared the notification count on the server.
        assertEquals("{unread_messages=0, notifications=0}", ui.as(ANN, "GET", "/status", null).replace("\"", "").replace(":", "=").replace(",", ", "));

        ui.item(R.id.beekeeper_notification_list, 0);
        // A comment notification opens the post's comments screen, titled after the post.
        assertEquals("Agenda", ui.top(BeekeeperStreamComments.class).getTitle());
        // The post itself fills the first entry, so Bob's comment is entry 1.
        assertEquals("Me too", text(ui.entry(R.id.beekeeper_stream_comments_list, 1), R.id.beekeeper_stream_post_text));
    }

    @Test
    public void settingsSaveTheMailChoicesAndOpenTermsAndIntro() {
        ui.signIn(ANN);
        menu("Settings");
        ui.top(BeekeeperSettings.class);
        // Before any change, the defaults are immediate mail for private messages and a daily mail
        // for posts.
        assertTrue(((android.widget.RadioButton) ui.view(R.id.beekeeper_email_pm_immediately)).isChecked());
        assertTrue(((android.widget.RadioButton) ui.view(R.id.beekeeper_email_posts_daily)).isChecked());
        ui.click(R.id.beekeeper_email_pm_never);
        ui.click(R.id.beekeeper_email_posts_immediately);
        // Each click saves straight away, since the next assertion reads the server record with no
        // further step; the digest switch is turned off here.
        ui.click(R.id.beekeeper_digest_mails);
        SdkServer.Account ann = SdkServer.account(ANN);
        assertEquals("never immediately false", ann.notificationsPrivate + " " + ann.notificationsPublic + " " + ann.digestMails);

        ui.click(R.id.beekeeper_terms_of_service);
        assertEquals("Terms of service", ui.top(BeekeeperHtml.class).getTitle());
        // The terms screen loads the server's page with format=html appended.
        assertEquals(ui.root + "/terms-of-service?format=html", shadowOf((WebView) ui.view(R.id.beekeeper_fairplay_webview)).getLastLoadedUrl());
        // Returns to settings so the onboarding entry can be reached.
        ui.back();
        ui.click(R.id.beekeeper_settings_introduction);
        ui.top(BeekeeperOnboarding.class);
        ui.click(R.id.beekeeper_onboarding_start);
        ui.click(R.id.beekeeper_onboarding_next);
        // The onboarding runs start, next and end in order, and ending it returns to settings.
        ui.click(R.id.beekeeper_onboarding_end);
        ui.top(BeekeeperSettings.class);
        // The choice made before the onboarding is still shown once settings is rebuilt.
        assertTrue(((android.widget.RadioButton) ui.view(R.id.beekeeper_email_pm_never)).isChecked());
    }

    @Test
    public void feedbackGoesToTheMailAppAndLogOutEndsTheSession() {
        ui.signIn(ANN);
        menu("Settings");
        ui.click(R.id.beekeeper_settings_feedback);
        // Feedback starts a chooser, and the actual mail intent is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(ui.controller.get()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail app covers the screens, then the user comes back.
        ui.controller.pause().stop();
        // Going through pause, stop, restart and resume mimics the mail app covering the screen
        // and then closing.
        ui.controller.restart().resume();
        ui.settle();
        // After the restart the settings screen is still in front, and not home or the landing
        // screen.
        ui.top(BeekeeperSettings.class);

        String device = ui.preferences.getUniqueDeviceId();
        // Signing in registered this device on the server with Ann as its owner.
        assertEquals(SdkServer.account(ANN), SdkServer.device(device).owner);
        ui.click(R.id.beekeeper_settings_logout);
        // Logout asks for confirmation; yes accepts it.
        ui.yes();
        // Logout removes the device record from the server.
        assertEquals(null, SdkServer.device(device));
        // Logout also empties the stored auth header, which puts the app back at the landing
        // screen.
        assertEquals("", ui.preferences.getAuthHeader());
        ui.top(BeekeeperLandingScreen.class);
    }

    @Test
    public void profileEditChecksRequiredFieldsThenSavesNameAvatarAndFields() {
        ui.signIn(ANN);
        // The overflow menu lists the signed-in user under her display name, which opens her own
        // profile.
        menu("Ann Archer");
        // On her own profile this button opens the edit screen.
        ui.click(R.id.beekeeper_profile_button);
        ui.top(BeekeeperProfileEdit.class);
        // The notice shows because a required field starts out empty.
        assertEquals(View.VISIBLE, ui.view(R.id.beekeeper_profile_edit_required_empty).getVisibility());
        ui.click(R.id.beekeeper_profile_edit_avatar_button);
        ui.pick("face");
        String avatar = SdkServer.account(ANN).avatar;
        // The assertion message is the avatar id, so a failure names which media record turned out
        // empty.
        assertTrue(avatar, SdkServer.media(avatar).data.length > 0);

        ViewGroup fields = (ViewGroup) ui.view(R.id.beekeeper_profile_edit_fields);
        assertEquals("Editor", text(fields.getChildAt(0), R.id.beekeeper_custom_field_text));
        ui.type(R.id.beekeeper_profile_edit_name, "Ann Arbor");
        ((Spinner) fields.getChildAt(1).findViewById(R.id.beekeeper_custom_field_dropdown)).setSelection(1);
        // This first save is refused: the edit screen stays in front and the server still has the
        // old name, because the required number field is still empty.
        ui.click(R.id.menubtn_done);
        ui.top(BeekeeperProfileEdit.class);
        assertEquals("Ann Archer", SdkServer.account(ANN).name);

        // The fields are looked up again rather than reusing the earlier reference, so the test
        // reads the views that are on screen now.
        fields = (ViewGroup) ui.view(R.id.beekeeper_profile_edit_fields);
        ((TextView) fields.getChildAt(2).findViewById(R.id.beekeeper_custom_field_number)).setText("5551234");
        ui.click(R.id.menubtn_done);
        ui.top(BeekeeperProfile.class);
        SdkServer.Account ann = SdkServer.account(ANN);
        // The dropdown's selection 1 is stored under department as 1, next to the new name and
        // phone number.
        assertEquals("Ann Arbor 1 5551234", ann.name + " " + ann.fields.get("department") + " " + ann.fields.get("phone"));
        // The profile, the next edit and the home menu show what was saved.
        assertEquals("Ann Arbor", ui.text(R.id.beekeeper_profile_name));
        ui.click(R.id.beekeeper_profile_button);
        assertEquals("Ann Arbor", ui.text(R.id.beekeeper_profile_edit_name));
        ui.back();
        // The two backs leave the edit screen and then the profile, which brings back home.
        ui.back();
        // The overflow entry now carries the saved name.
        menu("Ann Arbor");
        ui.top(BeekeeperProfile.class);
    }

    @Test
    public void fairPlayRulesOpenAsTheCommunitysPage() {
        ui.signIn(ANN);
        menu("Fair play rules");
        assertEquals("Fair play rules", ui.top(BeekeeperHtml.class).getTitle());
        WebView page = (WebView) ui.view(R.id.beekeeper_fairplay_webview);
        assertEquals(ui.root + "/fairplay?format=html", shadowOf(page).getLastLoadedUrl());
        // The page stays hidden until loading reports 100 percent.
        assertEquals(View.GONE, page.getVisibility());
        // The test reports load progress itself, since the WebView loads nothing here.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void aLikeNotificationKeepsItsIconUntintedByTheStream() {
        ui.as(BOB, "POST", "/posts/" + SdkUi.AGENDA + "/like", null);
        ui.signIn(ANN);
        ui.click(R.id.actionbar_icon_notifications);
        ui.top(BeekeeperNotifications.class);
        android.widget.ImageView icon = ui.entry(R.id.beekeeper_notification_list, 0).findViewById(R.id.beekeeper_notification_typeicon);
        // No color filter on the drawable means the like icon keeps its own colors.
        assertEquals(null, icon.getDrawable().getColorFilter());
    }

    @Test
    public void aCameraPhotoWithoutADataUriIsTakenFromItsFile() throws Exception {
        ui.signIn(ANN);
        menu("Ann Archer");
        ui.click(R.id.beekeeper_profile_button);
        ui.click(R.id.beekeeper_profile_edit_avatar_button);
        // The camera wrote the file it was given and answers with an Intent that carries no URI.
        File cam = new File(ui.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cam.jpg");
        // A real 40 by 30 JPEG, so the avatar upload has an image it can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", cam);
        // The result carries no data URI, so the photo can only come from the file written above.
        ui.answer(new Intent());
        String avatar = SdkServer.account(ANN).avatar;
        assertTrue(avatar, SdkServer.media(avatar).data.length > 0);
    }

    @Test
    public void whatIsTypedWhileTheAvatarUploadsStaysWhenThePulseEnds() throws Exception {
        ui.signIn(ANN);
        menu("Ann Archer");
        ui.click(R.id.beekeeper_profile_button);
        ui.click(R.id.beekeeper_profile_edit_avatar_button);
        // Ann may have no avatar yet, so this value can be null; String.valueOf turns null into
        // text, which lets the loop compare it without a null check.
        String before = SdkServer.account(ANN).avatar;
        ShadowActivity activity = shadowOf(ui.controller.get());
        // The result is delivered by hand to the intent the edit screen started, which returns at
        // once and leaves the upload running while the test types.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("face"))));
        ui.type(R.id.beekeeper_profile_edit_name, "Ann Arbor");
        ViewGroup fields = (ViewGroup) ui.view(R.id.beekeeper_profile_edit_fields);
        ((TextView) fields.getChildAt(0).findViewById(R.id.beekeeper_custom_field_text)).setText("Chief");
        // The server took the photo; its answer comes in and the pulse ends.
        for (int i = 0; i < 2000 && String.valueOf(before).equals(String.valueOf(SdkServer.account(ANN).avatar)); i++) {
            Thread.sleep(5);
        }
        ui.settle();
        // Moves the main looper 700 ms ahead so the pulse shown during the upload can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, ui.view(R.id.beekeeper_profile_edit_avatar_button).getVisibility());
        fields = (ViewGroup) ui.view(R.id.beekeeper_profile_edit_fields);
        // Both the name and the custom field typed during the upload are still on screen once the
        // pulse ends.
        assertEquals("Ann Arbor Chief", ui.text(R.id.beekeeper_profile_edit_name) + " "
                + text(fields.getChildAt(0), R.id.beekeeper_custom_field_text));
    }

    @Test
    public void aSecondMailChoiceBeforeTheFirstIsAnsweredKeepsBoth() throws Exception {
        ui.signIn(ANN);
        menu("Settings");
        // The click goes to the view directly, and the loop below then waits on the server record
        // alone.
        ui.view(R.id.beekeeper_email_pm_never).performClick();
        SdkServer.Account ann = SdkServer.account(ANN);
        // The server has the first change; its answer has not reached the screen yet.
        for (int i = 0; i < 2000 && !"never".equals(ann.notificationsPrivate); i++) {
            Thread.sleep(5);
        }
        ui.click(R.id.beekeeper_email_posts_immediately);
        // The second click did not undo the first: the server holds both values.
        assertEquals("never immediately", ann.notificationsPrivate + " " + ann.notificationsPublic);
    }

    private File picture(String name) throws java.io.IOException {
        // Placed in the cache directory, so repeated calls with the same name overwrite the
        // earlier file.
        File file = new File(ui.app.getCacheDir(), name + ".png");
        // Writes a real 40 by 30 PNG, so the upload gets an image it can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Fair play rules from home's menu as the WebView starts to load them; returns the WebView. */
    private WebView fairPlay() {
        ui.signIn(ANN);
        menu("Fair play rules");
        WebView page = (WebView) ui.view(R.id.beekeeper_fairplay_webview);
        // Progress 10 leaves the load half way, so later steps can end it as a failure or as a
        // success.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 10);
        return page;
    }

    /** The page fails to load (no connection); its error page then loads completely. */
    private static void fail(WebView page) {
        // Reports the connection error for the URL the page last loaded.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "No connection", shadowOf(page).getLastLoadedUrl());
        // Reaching 100 percent after the error is what a WebView does once its error page has
        // loaded; the failure overlay must survive it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
    }

    @Test
    public void aPageThatFailedKeepsItsRetryInFront() {
        fail(fairPlay());
        // The retry overlay stays visible even though progress reached 100.
        assertEquals(View.VISIBLE, ui.view(R.id.loading_failed_overlay).getVisibility());
    }

    @Test
    public void aPageRetriedAfterAFailureShowsOnceLoaded() {
        WebView page = fairPlay();
        fail(page);
        // The retry reloads the page, and a full progress run then follows.
        ui.click(R.id.loading_failed_btn);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 10);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // A successful load after a failure shows the page again.
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void aMailLinkGoesToTheMailAppAndNotIntoThePage() {
        WebView page = fairPlay();
        // Returning true means the WebView does not open the mail link itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:rules@example.com"));
        // The mail link is handed on as the data of a started activity.
        assertEquals("mailto:rules@example.com", shadowOf(ui.controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageWithoutPathFollowsItsLinks() throws InterruptedException {
        ui.signIn(ANN);
        Thread.sleep(160);
        // The page screen is pushed with a null path, so no page of its own is loaded first.
        ui.host.pushFragment(BeekeeperHtml.newInstance(null, "Page"));
        ui.settle();
        WebView page = (WebView) ui.view(R.id.beekeeper_fairplay_webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ui.root + "/fairplay");
        // With no path, a followed link is loaded in the WebView itself.
        assertEquals(ui.root + "/fairplay", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aConversationWhoseMessagesAreGoneOpensEmpty() {
        ui.as(BOB, "POST", "/conversations", "username=ann&text=Hi Ann");
        ui.signIn(ANN);
        ui.click(R.id.actionbar_icon_messages);
        // The messages are removed from the server after the list has loaded, so opening the
        // conversation returns an empty thread.
        SdkServer.conversation(SdkUi.AGENDA + 1).messages.clear();
        ui.item(R.id.beekeeper_conversation_list, 0);
        ui.top(BeekeeperMessages.class);
        assertEquals(0, count(R.id.beekeeper_messages_list));
    }

    private int count(int listId) {
        // Counts whatever the adapter holds, and not only the rows laid out on screen.
        return ((ListView) ui.view(listId)).getAdapter().getCount();
    }

    private static String text(View v, int id) {
        // Assumes the row has a TextView with this id; a missing view fails with an exception, not
        // with an assertion.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
