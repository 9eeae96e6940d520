/*
 * Robolectric tests for home and its stream selection, for stream lists and their paging, for the
 * post and comment screens, for new posts with photos, label lists, Discover and the photo gallery
 * inside post cells. As in the other file, each test seeds data on SdkServer with ui.as, signs in,
 * drives the screens and then checks the views and the server records. Error paths are set up with
 * SdkServer.setFlag, which makes a group of requests fail. The gallery helpers trips, touch and
 * swipe create posts with a given number of photos and send touch sequences, advancing the main
 * looper so each scroll comes to rest before the test measures it.
 */
package com.allatra;

import static com.allatra.SdkUi.ANN;
import static com.allatra.SdkUi.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.allatra.platformapi.Page;

import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.parser.JsonParser;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.customviews.GalleryView;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.fragments.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import java.time.Duration;

import standin.sdkserver.SdkServer;

/** Home, its streams and what a stream leads to. */
@RunWith(RobolectricTestRunner.class)
public class SdkStreamTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts from a new SdkUi.
     */
    private final SdkUi ui = new SdkUi();

    @After
    public void close() {
        // Runs after every test, failing ones included.
        ui.close();
    }

    @Test
    public void homeListsTheStreamsWithUnreadPostsAndTheCounters() {
        // Bob must join stream 2 before he can post there, so the join comes first.
        ui.as(BOB, "POST", "/streams/2/join", null);
        ui.as(BOB, "POST", "/streams/2/posts", "{\"title\":\"Scores\"}");
        ui.as(BOB, "POST", "/conversations", "username=ann&text=Hi Ann");
        ui.as(BOB, "POST", "/posts/" + SdkUi.AGENDA + "/comments", "text=Me too");
        ui.signIn(ANN);
        ui.top(BeekeeperHome.class);
        Spinner spinner = (Spinner) ui.view(R.id.beekeeper_stream_selection);
        StringBuilder names = new StringBuilder();
        // Reads the names from the spinner's items, so the test covers order as well as content.
        for (int i = 0; i < spinner.getCount(); i++) {
            names.append(((Stream) spinner.getItemAtPosition(i)).getName()).append(' ');
        }
        // The trailing space comes from each name being followed by one.
        assertEquals("General News Team Discover ", names.toString());
        // Builds the dropdown row for position 1, News, whose badge counts Bob's unread post.
        assertEquals("1", ((TextView) spinner.getAdapter().getDropDownView(1, null, spinner).findViewById(R.id.beekeeper_stream_unread)).getText());
        assertEquals("1", ui.text(R.id.actionbar_counter_messages));
        assertEquals("1", ui.text(R.id.actionbar_counter_notifications));

        ui.stream("News");
        assertEquals("News", ui.text(R.id.beekeeper_stream_title));
        assertEquals("Scores", text(ui.row(R.id.beekeeper_stream_list, 1), R.id.beekeeper_stream_post_title));
        // The backend keeps the id of the stream chosen last, 2 for News.
        assertEquals(2, ui.backend.getLastStreamId());
    }

    @Test
    public void anSdkPushPostsItsNotificationAndHomeReloadsItsCounters() {
        // Two pages (home and a lesson), each with a NotificationAPI that gets the app's pushes.
        Page.local(Page.EMPTY);
        Page.local(Page.EMPTY);
        ui.signIn(ANN);
        ui.top(BeekeeperHome.class);
        // The counter is read before the push arrives; the assertion below needs it empty, since
        // an empty value before and 1 after make " 1".
        String before = ui.text(R.id.actionbar_counter_messages);
        ui.as(BOB, "POST", "/conversations", "username=ann&text=Hi Ann");
        // A push broadcast naming the conversation with data_type and data_id and carrying the
        // text for the notification.
        ui.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data_type", "conversation")
                .putExtra("data_id", String.valueOf(SdkUi.AGENDA + 1)).putExtra("text", "Bob Baker: Hi Ann"));
        ui.settle();
        assertEquals(" 1", before + " " + ui.text(R.id.actionbar_counter_messages));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) ui.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        assertEquals("New message", notifications.getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        // The saved intent is the one the notification would start when it is tapped.
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(BeekeeperActivity.class.getName(), open.getComponent().getClassName());
        // The action string is compared exactly as the code spells it.
        assertEquals("ch.beekeeeper.action.notification conversation " + (SdkUi.AGENDA + 1),
                open.getAction() + " " + open.getStringExtra("data_type") + " " + open.getIntExtra("data_id", 0));
    }

    @Test
    public void streamReadsPagesRefreshesLikesAndOpensItsScreens() {
        // 21 posts, one more than the first page holds, so a second page is needed.
        for (int i = 1; i <= 21; i++) {
            ui.as(ANN, "POST", "/streams/2/posts", "{\"title\":\"P" + i + "\"}");
        }
        ui.signIn(ANN);
        ui.stream("News");
        RecyclerView list = (RecyclerView) ui.view(R.id.beekeeper_stream_list);
        // The first page brings 20 posts, plus one item that is not a post.
        assertEquals(1 + 20, list.getAdapter().getItemCount());
        // Posts run newest first: row 1 is P21 and row 20 is P2.
        assertEquals("P2", text(ui.row(R.id.beekeeper_stream_list, 20), R.id.beekeeper_stream_post_title));
        // Binding row 20 started loading the next page; settling lets that page arrive.
        ui.settle();
        assertEquals(1 + 21, list.getAdapter().getItemCount());
        assertEquals("P1", text(ui.row(R.id.beekeeper_stream_list, 21), R.id.beekeeper_stream_post_title));

        ui.as(ANN, "POST", "/streams/2/posts", "{\"title\":\"P22\"}");
        // Pull-to-refresh brings in the post added after the list was loaded.
        ui.pull(R.id.beekeeper_stream_swipe);
        View first = ui.row(R.id.beekeeper_stream_list, 1);
        assertEquals("P22", text(first, R.id.beekeeper_stream_post_title));
        ui.click(first.findViewById(R.id.beekeeper_stream_post_like));
        // 21 posts and then P22 were created after the seeded Agenda post, so P22 has id AGENDA +
        // 22.
        assertEquals(1, SdkServer.post(SdkUi.AGENDA + 22).likers.size());
        // The cell is fetched again because the like redraws the row.
        assertEquals("1 likes", text(ui.row(R.id.beekeeper_stream_list, 1), R.id.beekeeper_stream_post_counter_likes));

        ui.click(ui.row(R.id.beekeeper_stream_list, 1));
        assertEquals("P22", ui.top(BeekeeperStreamComments.class).getTitle());
        ui.back();
        ui.click(R.id.beekeeper_stream_new_post);
        ui.top(BeekeeperStreamAddPost.class);
        ui.back();
        // The header's info button opens the settings of the current stream, titled with its name.
        ui.click(R.id.beekeeper_stream_header_info);
        assertEquals("News", ui.top(BeekeeperStreamSettings.class).getTitle());
    }

    @Test
    public void discoverListsTheGroupsToJoinAndJoinsOne() {
        ui.signIn(ANN);
        ui.stream("Discover");
        // The first group offered by Discover is Sports, stream 4.
        View sports = ui.row(R.id.beekeeper_discover_stream_list, 0);
        assertEquals("Sports", text(sports, R.id.beekeeper_stream_name));
        ui.click(sports.findViewById(R.id.beekeeper_stream_join_button));
        assertTrue(SdkServer.stream(4).members.contains(SdkServer.account(ANN)));
        Spinner spinner = (Spinner) ui.view(R.id.beekeeper_stream_selection);
        // A group just joined is added at the end of the selection.
        assertEquals("Sports", ((Stream) spinner.getItemAtPosition(spinner.getCount() - 1)).getName());
    }

    @Test
    public void aGroupOnlyToJoinShowsItsJoinScreen() {
        ui.signIn(BOB);
        ui.stream("Discover");
        // Bob's first Discover row opens a stream screen that only offers joining.
        ui.click(ui.row(R.id.beekeeper_discover_stream_list, 0));
        ui.top(BeekeeperStream.class);
        assertEquals("Games and training", ui.text(R.id.beekeeper_stream_join_description));
        ui.click(R.id.beekeeper_stream_only_join_button);
        // After joining, the app goes back to home.
        ui.top(BeekeeperHome.class);
        assertTrue(SdkServer.stream(4).members.contains(SdkServer.account(BOB)));
    }

    @Test
    public void streamSettingsSwitchNotificationsListMembersAndLeave() {
        ui.signIn(ANN);
        ui.stream("Team");
        ui.click(R.id.beekeeper_stream_header_info);
        assertEquals("The editors", ui.text(R.id.beekeeper_stream_settings_description));
        // Switching notifications on adds Ann to the stream's subscribers.
        ui.click(R.id.beekeeper_stream_settings_notifications);
        assertTrue(SdkServer.stream(3).subscribers.contains(SdkServer.account(ANN)));
        ui.click(R.id.beekeeper_stream_settings_members);
        ui.top(BeekeeperMembers.class);
        assertEquals(2, ((android.widget.ListView) ui.view(R.id.beekeeper_user_list)).getAdapter().getCount());
        ui.back();
        ui.click(R.id.beekeeper_stream_settings_leave);
        ui.top(BeekeeperHome.class);
        assertFalse(SdkServer.stream(3).members.contains(SdkServer.account(ANN)));
        Spinner spinner = (Spinner) ui.view(R.id.beekeeper_stream_selection);
        // Leaving Team leaves three entries in the selection, with News at position 1.
        assertEquals(3, spinner.getCount());
        assertEquals("News", ((Stream) spinner.getItemAtPosition(1)).getName());
    }

    @Test
    public void aLabelListsThePostsWithIt() {
        ui.as(BOB, "POST", "/streams/1/posts", "{\"title\":\"Party\",\"text\":\"Come along #welcome\"}");
        ui.as(BOB, "POST", "/streams/1/posts", "{\"title\":\"Lunch\"}");
        ui.signIn(ANN);
        // Taps the first label chip of the post in row 3.
        ui.click(((ViewGroup) ui.row(R.id.beekeeper_stream_list, 3).findViewById(R.id.beekeeper_stream_post_labels)).getChildAt(0));
        assertEquals("welcome", ui.top(BeekeeperStreamByLabel.class).getTitle());
        RecyclerView list = (RecyclerView) ui.view(R.id.beekeeper_stream_list);
        // Two items: the one that is not a post, and a single post.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Welcome", text(ui.row(R.id.beekeeper_stream_list, 1), R.id.beekeeper_stream_post_title));
    }

    @Test
    public void aPostTakesCommentsLikesFollowingReportsAndMessagesToItsAuthor() {
        ui.signIn(ANN);
        ui.click(ui.row(R.id.beekeeper_stream_list, 1));
        assertEquals("Welcome", ui.top(BeekeeperStreamComments.class).getTitle());
        ui.type(R.id.beekeeper_stream_comments_addcomment, "Count me in");
        ui.click(R.id.beekeeper_stream_comments_addcomment_button);
        assertEquals("Count me in", SdkServer.post(SdkUi.WELCOME).comments.get(0).text);
        ui.click(R.id.beekeeper_stream_post_like);
        // The post screen's like text changes at once after Ann's like.
        assertEquals("1 person likes this", ui.text(R.id.beekeeper_stream_post_likes_text));
        ui.click(R.id.beekeeper_stream_post_likes);
        ui.top(BeekeeperPostLikes.class);
        assertEquals("Ann Archer", ui.text(R.id.beekeeper_user_display_name));
        ui.back();

        ui.click(R.id.beekeeper_stream_post_actions);
        ui.choose("Turn notifications off");
        // Turning notifications off removes Ann from the post's subscribers.
        assertFalse(SdkServer.post(SdkUi.WELCOME).subscribers.contains(SdkServer.account(ANN)));
        ui.click(R.id.beekeeper_stream_post_actions);
        ui.choose("Report post");
        ui.yes();
        assertTrue(SdkServer.post(SdkUi.WELCOME).reporters.contains(SdkServer.account(ANN)));
        ui.click(R.id.beekeeper_stream_post_actions);
        ui.choose("Send message");
        ui.top(BeekeeperMessages.class);
        ui.type(R.id.beekeeper_messages_addcomment, "About your party");
        ui.click(R.id.beekeeper_messages_addcomment_button);
        // The conversation is the next record created after Ann's comment, so its id is the
        // comment's id plus 1.
        int conversation = SdkServer.post(SdkUi.WELCOME).comments.get(0).id + 1;
        assertEquals("About your party", SdkServer.conversation(conversation).messages.get(0).text);
        assertEquals("About your party", ui.text(R.id.beekeeper_message_text));
    }

    @Test
    public void commentsAreLikedListedReportedAndDeletedAndSoIsTheOwnPost() {
        // Bob comments first and Ann second, so their comments are entries 1 and 2, after the post
        // at entry 0.
        ui.as(BOB, "POST", "/posts/" + SdkUi.AGENDA + "/comments", "text=Me too");
        ui.as(ANN, "POST", "/posts/" + SdkUi.AGENDA + "/comments", "text=Good");
        ui.signIn(ANN);
        ui.stream("Team");
        ui.click(ui.row(R.id.beekeeper_stream_list, 1));
        ui.top(BeekeeperStreamComments.class);
        // A tap on Bob's comment footer likes that comment.
        ui.click(ui.entry(R.id.beekeeper_stream_comments_list, 1).findViewById(R.id.beekeeper_stream_comment_footer));
        assertEquals(1, SdkServer.post(SdkUi.AGENDA).comments.get(0).likers.size());
        View bobs = ui.entry(R.id.beekeeper_stream_comments_list, 1);
        assertEquals("1", text(bobs, R.id.beekeeper_stream_comment_like_counter));
        ui.click(bobs.findViewById(R.id.beekeeper_stream_comment_like_counter));
        ui.top(BeekeeperCommentLikes.class);
        assertEquals("Ann Archer", ui.text(R.id.beekeeper_user_display_name));
        ui.back();
        ui.click(ui.entry(R.id.beekeeper_stream_comments_list, 1).findViewById(R.id.beekeeper_stream_post_actions));
        ui.choose("Report comment");
        ui.yes();
        assertEquals(1, SdkServer.post(SdkUi.AGENDA).comments.get(0).reporters.size());
        // Entry 2 is Ann's own comment, which offers Delete.
        ui.click(ui.entry(R.id.beekeeper_stream_comments_list, 2).findViewById(R.id.beekeeper_stream_post_actions));
        ui.choose("Delete");
        ui.yes();
        assertEquals(1, SdkServer.post(SdkUi.AGENDA).comments.size());
        // The post plus Bob's remaining comment give 1 + 1 entries.
        assertEquals(1 + 1, ((android.widget.ListView) ui.view(R.id.beekeeper_stream_comments_list)).getAdapter().getCount());

        // This actions button is the post's own, outside the comment rows, so Delete removes the
        // whole post.
        ui.click(R.id.beekeeper_stream_post_actions);
        ui.choose("Delete");
        ui.yes();
        assertEquals(null, SdkServer.post(SdkUi.AGENDA));
        ui.top(BeekeeperHome.class);
        // Once the post is deleted, home's list holds a single item.
        assertEquals(1, ((RecyclerView) ui.view(R.id.beekeeper_stream_list)).getAdapter().getItemCount());
    }

    @Test
    public void aNewPostTakesPhotosWhichOpenInThePager() {
        ui.signIn(ANN);
        ui.click(R.id.beekeeper_stream_new_post);
        ui.click(R.id.beekeeper_stream_addpost_addpicture);
        ui.pick("beach", "hill");
        // Waits until both uploads are done, since the send button is only returned once it is
        // fully opaque again.
        View send = sendWhenReady();
        assertEquals(2, ((ViewGroup) ui.view(R.id.beekeeper_stream_addpost_thumbnails)).getChildCount());
        ui.type(R.id.beekeeper_stream_addpost_title, "Trip");
        ui.click(send);
        ui.top(BeekeeperHome.class);
        // The new post takes the first id after the seeded Agenda post.
        SdkServer.PostRec trip = SdkServer.post(SdkUi.AGENDA + 1);
        assertEquals("Trip", trip.title);
        assertEquals(2, trip.photos.size());

        View row = ui.row(R.id.beekeeper_stream_list, 1);
        assertEquals("Trip", text(row, R.id.beekeeper_stream_post_title));
        // The photos sit in a group that is the first child of the gallery.
        ViewGroup photos = (ViewGroup) ((ViewGroup) row.findViewById(R.id.beekeeper_stream_post_photos)).getChildAt(0);
        ui.click(photos.getChildAt(1));
        ui.top(BeekeeperImages.class);
        // Tapping the second photo opens the pager at index 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) ui.view(R.id.beekeeper_image_pager)).getCurrentItem());
        assertEquals("Trip", ui.text(R.id.beekeeper_image_title));
        // A positive hit count shows the pager fetched that photo from the server.
        assertTrue(SdkServer.media(trip.photos.get(1)).hits > 0);
    }

    @Test
    public void aThumbnailThatMovesUpDeletesItsOwnPhoto() {
        ui.signIn(ANN);
        ui.click(R.id.beekeeper_stream_new_post);
        ui.click(R.id.beekeeper_stream_addpost_addpicture);
        ui.pick("beach", "hill");
        sendWhenReady();
        ViewGroup thumbnails = (ViewGroup) ui.view(R.id.beekeeper_stream_addpost_thumbnails);
        // The first tap deletes the first thumbnail once confirmed. The second thumbnail then
        // moves up to index 0, so the same index is tapped and confirmed again.
        ui.click(thumbnails.getChildAt(0));
        ui.yes();
        ui.click(thumbnails.getChildAt(0));
        ui.yes();
        assertEquals(0, thumbnails.getChildCount());
    }

    @Test
    public void aPhotoThatCanNotBeReadGivesTheButtonsBack() {
        ui.signIn(ANN);
        ui.click(R.id.beekeeper_stream_new_post);
        ui.click(R.id.beekeeper_stream_addpost_addpicture);
        // The file does not exist, so reading the picked photo fails.
        ui.answer(new Intent().setData(Uri.fromFile(new File(ui.app.getCacheDir(), "gone.png"))));
        sendWhenReady();
        // After the failure the add-picture button can be tapped again.
        assertTrue(ui.view(R.id.beekeeper_stream_addpost_addpicture).isClickable());
    }

    @Test
    public void aNewPostWithoutTheLabelStaysOutOfTheLabelsList() throws Exception {
        ui.signIn(ANN);
        // Row 1 is Welcome, so its first label chip opens the #welcome list.
        ui.click(((ViewGroup) ui.row(R.id.beekeeper_stream_list, 1).findViewById(R.id.beekeeper_stream_post_labels)).getChildAt(0));
        ui.top(BeekeeperStreamByLabel.class);
        // A post to the same stream, handed to the board as the new post screen hands on the server's answer.
        BeekeeperBoard.addPost(new JsonParser<Post>(Post.class).parse(ui.as(ANN, "POST", "/streams/1/posts", "{\"title\":\"Lunch\"}")));
        ui.settle();
        // Only Welcome carries #welcome.
        assertEquals(1, ((RecyclerView) ui.view(R.id.beekeeper_stream_list)).getAdapter().getItemCount());
    }

    @Test
    public void aLabelListThatCanNotLoadSaysSoAndStopsSpinning() {
        ui.signIn(ANN);
        // From here on, stream requests fail, including the one the label list makes.
        SdkServer.setFlag("down/streams", true);
        ui.click(((ViewGroup) ui.row(R.id.beekeeper_stream_list, 1).findViewById(R.id.beekeeper_stream_post_labels)).getChildAt(0));
        ui.top(BeekeeperStreamByLabel.class);
        // The loading overlay is hidden again after the failure.
        assertEquals(View.GONE, ui.view(R.id.loading_overlay).getVisibility());
        ui.pull(R.id.beekeeper_stream_swipe);
        // A failed pull still stops the refresh spinner.
        assertFalse(((SwipeRefreshLayout) ui.view(R.id.beekeeper_stream_swipe)).isRefreshing());
    }

    @Test
    public void aFailedDiscoverRefreshStopsItsSpinner() {
        ui.signIn(ANN);
        ui.stream("Discover");
        // The flag is set only after Discover has loaded, so only the refresh fails.
        SdkServer.setFlag("down/streams", true);
        ui.pull(R.id.beekeeper_stream_swipe);
        assertFalse(((SwipeRefreshLayout) ui.view(R.id.beekeeper_stream_swipe)).isRefreshing());
    }

    @Test
    public void aTapOnHomeBeforeItHasAStreamLeavesItOpen() {
        // With stream requests failing, home opens without any stream.
        SdkServer.setFlag("down/streams", true);
        ui.signIn(ANN);
        // A tap on the stream selection, through the frame that slides the header.
        View frame = ui.view(R.id.beekeeper_stream_header);
        // Down and up at the same point 50 ms apart form a tap.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        ui.settle();
        // Home must still be in front after the tap.
        ui.top(BeekeeperHome.class);
    }

    @Test
    public void aConversationReadBeforeTheStatusCameLeavesHomeOpen() {
        // Status requests fail, so home has no counters yet when the read is reported.
        SdkServer.setFlag("down/status", true);
        ui.signIn(ANN);
        // Reports a read conversation straight to the board, before any status has arrived.
        BeekeeperBoard.conversationRead();
        // Home is still in front after the early report.
        ui.top(BeekeeperHome.class);
    }

    /** Ann's posts "Trip" in General with these numbers of photos; signs her in and returns the newest one's gallery. */
    private GalleryView trips(int... photos) {
        // Posts are created in the given order, so the last number becomes the newest post and
        // fills row 1.
        for (int n : photos) {
            StringBuilder urls = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // Builds n photo entries with urls p0.png up to p(n-1).png under the server's
                // media path; for n = 2 it gives
                // {"url":".../media/p0.png"},{"url":".../media/p1.png"}.
                urls.append(i == 0 ? "" : ",").append("{\"url\":\"").append(ui.root).append("/media/p").append(i).append(".png\"}");
            }
            ui.as(ANN, "POST", "/streams/1/posts", "{\"title\":\"Trip\",\"photos\":[" + urls + "]}");
        }
        ui.signIn(ANN);
        // Returns the gallery of row 1, which shows the newest post.
        return ui.row(R.id.beekeeper_stream_list, 1).findViewById(R.id.beekeeper_stream_post_photos);
    }

    /** A finger on the gallery, the action at each x in turn; then the frames that follow draw its scroll. */
    private static void touch(GalleryView gallery, int action, int... xs) {
        for (int x : xs) {
            // Every event carries time 0, so nothing in the gesture depends on elapsed time
            // between events.
            gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        }
        // Advances the main looper 300 ms so a running scroll or snap animation can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Applies the scroller's current position to getScrollX before the test reads it.
        gallery.computeScroll();
    }

    /** A swipe over the gallery from x to x2. */
    private static void swipe(GalleryView gallery, int x, int x2) {
        touch(gallery, MotionEvent.ACTION_DOWN, x);
        // The move goes through x first and then x2, so the drag starts where the finger went
        // down.
        touch(gallery, MotionEvent.ACTION_MOVE, x, x2);
        touch(gallery, MotionEvent.ACTION_UP, x2);
    }

    @Test
    public void aGalleryWhoseDragTheListTookSnapsBackAndStartsTheNextDragAfresh() {
        GalleryView gallery = trips(3);
        touch(gallery, MotionEvent.ACTION_DOWN, 200);
        // A 50-pixel drag to the left begins before the cancel arrives.
        touch(gallery, MotionEvent.ACTION_MOVE, 200, 150);
        touch(gallery, MotionEvent.ACTION_CANCEL, 150);
        // The cancel snaps the gallery back to the first photo.
        assertEquals(0, gallery.getScrollX());
        // A short drag, less than a tenth of a photo.
        swipe(gallery, 100, 98);
        assertEquals(0, gallery.getScrollX());
    }

    @Test
    public void aGalleryReboundToFewerPhotosTakesOneSwipeBackToTheFirst() {
        GalleryView gallery = trips(2, 3);
        // Row 1 shows the three-photo post, and two swipes to the left move it to the third photo.
        swipe(gallery, 200, 100);
        swipe(gallery, 200, 100);
        // Ann deletes the post with three photos; the refreshed list shows the one with two in the same cell.
        ui.as(ANN, "DELETE", "/posts/" + (SdkUi.AGENDA + 2), null);
        ui.pull(R.id.beekeeper_stream_swipe);
        // Fetching row 1 lets the same cell be bound again, this time to the two-photo post.
        ui.row(R.id.beekeeper_stream_list, 1);
        swipe(gallery, 100, 200);
        // One swipe to the right brings the rebound gallery back to its first photo.
        assertEquals(0, gallery.getScrollX());
    }

    @Test
    public void aPostCellWithAMarginKeepsItsPhotosOverTheirSpace() {
        trips(2);
        View cell = ui.row(R.id.beekeeper_stream_list, 1);
        ((ViewGroup.MarginLayoutParams) cell.getLayoutParams()).leftMargin = 24;
        cell.requestLayout();
        ui.settle();
        // The gallery starts at the left edge of the cell's content, no matter what the cell's
        // margin is.
        assertEquals(0, cell.findViewById(R.id.beekeeper_stream_post_photos).getLeft());
    }

    /** The new post's send button, once the photos are uploaded and it is enabled again. */
    private View sendWhenReady() {
        final View send = ui.view(R.id.beekeeper_stream_addpost_send);
        // Waits until the send button is fully opaque, which is when the photo uploads have
        // finished or failed.
        ui.until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return send.getAlpha() == 1f;
            }
        });
        return send;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
