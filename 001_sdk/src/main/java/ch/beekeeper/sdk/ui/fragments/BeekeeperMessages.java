/*
 * Shows one message thread and lets the user post to it, starting from an existing conversation id
 * or from a comment, a post or a remote user name that has no conversation yet. The factory
 * methods put the source into the arguments bundle, onCreate reads it back, and load and
 * sendMessage check the sources in the same order: comment, post, user name, then conversation id.
 * Backend calls answer through onEventRequestFinished. Once a conversation is created, the
 * comment, post and name are cleared, so later loads and sends use the new id. The adapter and the
 * push listener are registered only between onResume and onPause.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.core.listeners.PushNotificationNewMessageListener;
import ch.beekeeper.sdk.core.model.Comment;
import ch.beekeeper.sdk.core.model.Conversation;
import ch.beekeeper.sdk.core.model.Message;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.MessagesAdapter;
import ch.beekeeper.sdk.ui.clicklisteners.BeekeeperAvatarOnClickListener;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import javax.inject.Inject;

public class BeekeeperMessages extends BeekeeperBaseFragment implements BusComponent, PushNotificationNewMessageListener {

    private static final String USER_NAME = "userName";
    private static final String CONVERSATION = "conversation";
    private static final String CONVERSATION_ID = "conversationId";
    private static final String COMMENT = "comment";
    private static final String POST = "post";

    private String userName;
    /**
     * Set to -1 in onCreate when the arguments hold no id, and replaced by the new conversation's
     * id once handleCreateConversation succeeds.
     */
    private int conversationId;
    private Conversation conversation;
    private Comment comment;
    private Post post;

    /**
     * Bound to the looper of the thread that creates the fragment; the Runnable below is posted to
     * it with a delay, so the overlay appears only for slow requests.
     */
    private Handler handler = new Handler();
    private Runnable showLoadingOverlay = new Runnable() {
        @Override
        public void run() {
            beekeeperFragment.showLoadingOverlay();
        }
    };

    private View view;
    private ListView list;
    private MessagesAdapter adapter;
    private EditText textView;
    @Inject
    Backend backend;
    @Inject
    BeekeeperNotificationHelper notificationHelper;

    /**
     * For a user with no known conversation id: load then shows only the info text instead of
     * fetching, and the first send creates the conversation.
     */
    public static BeekeeperMessages newInstance(String remoteUserName) {
        BeekeeperMessages fragment = new BeekeeperMessages();
        Bundle args = new Bundle();
        args.putString(USER_NAME, remoteUserName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The conversation is stored as JSON for the title and the unread and snippet updates, and its
     * id is stored under its own key, which load and onNewMessage use.
     */
    public static BeekeeperMessages newInstance(Conversation conversation) {
        BeekeeperMessages fragment = new BeekeeperMessages();
        Bundle args = new Bundle();
        args.putString(CONVERSATION, new Gson().toJson(conversation));
        args.putInt(CONVERSATION_ID, conversation.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the id is known here, so getTitle falls back to the generic private-messages title.
     */
    public static BeekeeperMessages newInstance(int id) {
        BeekeeperMessages fragment = new BeekeeperMessages();
        Bundle args = new Bundle();
        args.putInt(CONVERSATION_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The comment is shown as the single entry until the user's first message creates a
     * conversation from it.
     */
    public static BeekeeperMessages newInstance(Comment comment) {
        BeekeeperMessages fragment = new BeekeeperMessages();
        Bundle args = new Bundle();
        args.putString(COMMENT, new Gson().toJson(comment));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the comment variant, but the post is the one shown entry and the seed of the new
     * conversation.
     */
    public static BeekeeperMessages newInstance(Post post) {
        BeekeeperMessages fragment = new BeekeeperMessages();
        Bundle args = new Bundle();
        args.putString(POST, new Gson().toJson(post));
        fragment.setArguments(args);
        return fragment;
    }

    public BeekeeperMessages() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each field is set only if its key is present, so this works for whichever factory built
        // the fragment; with no arguments at all, every field keeps its default, including
        // conversationId 0 rather than -1.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(USER_NAME)) {
                userName = args.getString(USER_NAME);
            }
            if (args.containsKey(CONVERSATION)) {
                conversation = new Gson().fromJson(args.getString(CONVERSATION), Conversation.class);
            }
            if (args.containsKey(CONVERSATION_ID)) {
                conversationId = args.getInt(CONVERSATION_ID);
            } else {
                conversationId = -1;
            }
            if (args.containsKey(POST)) {
                post = new Gson().fromJson(args.getString(POST), Post.class);
            }
            if (args.containsKey(COMMENT)) {
                comment = new Gson().fromJson(args.getString(COMMENT), Comment.class);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_messages, container, false);
        list = (ListView) view.findViewById(R.id.beekeeper_messages_list);
        list.setClickable(false);
        // The adapter is kept across view recreation, so messages already loaded survive it; it is
        // built with the conversation id read in onCreate.
        if (adapter == null) {
            adapter = new MessagesAdapter(activity, conversationId, new ArrayList<Message>(), backend);
        }

        adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));

        ImageView sendButton = (ImageView) view.findViewById(R.id.beekeeper_messages_addcomment_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((EditText) view.findViewById(R.id.beekeeper_messages_addcomment)).getText().toString();
                // Empty input is ignored, but whitespace-only text is still sent because only the
                // length is checked.
                if (text.length() > 0) {
                    sendMessage(text);
                }
            }
        });

        list.setAdapter(adapter);

        textView = (EditText) view.findViewById(R.id.beekeeper_messages_addcomment);

        list.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A shrinking list height, for example 1200 becoming 700, is read as the soft
                // keyboard opening, and the list scrolls to the newest message so it stays visible
                // above the keyboard.
                if ((oldBottom - oldTop) > (bottom - top)) { // Keyboard shown

                    list.smoothScrollToPosition(adapter.getCount() - 1);

                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills backend and notificationHelper from the object graph before onResume uses them.
        ApplicationGraphUtils.inject(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter subscribes to the bus itself while the fragment is resumed; onPause
        // unregisters it again.
        bus.register(adapter);
        load();

        // New-message push notifications reach onNewMessage only while the fragment is resumed.
        notificationHelper.registerNewMessageListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        notificationHelper.unregisterNewMessageListener(this);
        bus.unregister(adapter);
    }

    @Override
    public String getTitle() {
        if (conversation != null) {
            return conversation.getName();
        } else {
            return getString(R.string.title_private_messages);
        }
    }

    /**
     * Hides the info text, then uses the first source that is set. A comment or post is shown as a
     * single local message with no request. A user name shows only the info text. Otherwise the
     * conversation's messages are fetched, and the result arrives in handleGetMessages.
     */
    private void load() {
        TextView info = (TextView) view.findViewById(R.id.beekeeper_messages_info);
        info.setVisibility(View.GONE);
        if (comment != null) {
            adapter.clear();
            adapter.add(new Message(comment));
        } else if (post != null) {
            adapter.clear();
            adapter.add(new Message(post));
        } else if (!TextUtils.isEmpty(userName)) {
            info.setVisibility(View.VISIBLE);
            info.setTextColor(colors.getBackgroundText());
        } else {
            // This overlay is shown at once, unlike sendMessage's delayed one; handleGetMessages
            // dismisses it on success.
            beekeeperFragment.showLoadingOverlay();

            backend.getAllMessagesFor(conversationId);
        }
    }

    private void sendMessage(String message) {
        // Nothing is sent while the UI is driven by the Android monkey test tool, so automated
        // tapping creates no conversations or messages.
        if (!ActivityManager.isUserAMonkey()) {
            showLoadingOverlay();

            // Same source order as load: the first three branches create a conversation, answered
            // in handleCreateConversation, and only a known id sends into it, answered in
            // handleSendMessage.
            if (comment != null) {
                backend.createConversation(comment, message);
            } else if (post != null) {
                backend.createConversation(post, message);
            } else if (!TextUtils.isEmpty(userName)) {
                backend.createConversation(userName, message);
            } else {
                backend.sendMessage(conversationId, message);
            }
        }

    }

    private void showLoadingOverlay() {
        // The overlay shows only if no response has come within 500 ms: a reply after 200 ms
        // reaches hideLoadingOverlay, which removes the pending Runnable before it runs.
        handler.postDelayed(showLoadingOverlay, 500);
    }

    private void hideLoadingOverlay() {
        // Removing the callback first stops a still-pending overlay from appearing after the
        // dismissal.
        handler.removeCallbacks(showLoadingOverlay);
        beekeeperFragment.dismissOverlays();
    }

    @Override
    public void onNewMessage(final int conversationId) {
        // Messages for other conversations are ignored; the reload is posted to the UI thread
        // because load touches views.
        if (conversationId == this.conversationId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            });
        }
    }

    /**
     * Bus results of every request type arrive here. Message and conversation results are handled,
     * and limited-message results are passed to the adapter when one exists.
     */
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.SEND_MESSAGE) {
            handleSendMessage(event);
        } else if (event.getType() == RequestType.GET_ALL_MESSAGES) {
            handleGetMessages(event);
        } else if (event.getType() == RequestType.CREATE_CONVERSATION) {
            handleCreateConversation(event);
        } else if (event.getType() == RequestType.GET_LIMITED_MESSAGES && adapter != null) {
            adapter.onEventRequestFinished(event);
        }
    }

    /**
     * On success the new id replaces the comment, post and name sources, so load now fetches the
     * conversation and later sends go through sendMessage. The input is then cleared and the
     * keyboard hidden.
     */
    private void handleCreateConversation(EventRequestFinished event) {
        if (event.isSuccess()) {
            Conversation newConversation = (Conversation) event.getResponse();

            hideLoadingOverlay();
            this.conversationId = newConversation.getId();
            this.comment = null;
            this.post = null;
            this.userName = null;
            this.load();

            ((EditText) view.findViewById(R.id.beekeeper_messages_addcomment)).setText("");
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
        } else {
            // When handleAuthError returns true nothing more is done here; otherwise the overlay
            // is removed and the error message is shown as a toast.
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                hideLoadingOverlay();

                Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The sent message is appended locally instead of reloading the thread, and the cached
     * conversation's replied flag and snippet are updated to match.
     */
    private void handleSendMessage(EventRequestFinished event) {
        if (event.isSuccess()) {
            Message msg = (Message) event.getResponse();
            hideLoadingOverlay();
            adapter.add(msg);

            textView.setText("");

            // Scrolls to the appended message, which sits at index count - 1.
            list.smoothScrollToPosition(adapter.getCount() - 1);

            if (conversation != null) {
                conversation.setReplied(true);
                conversation.setSnippet(msg.getText());
            }
        } else {
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                hideLoadingOverlay();

                Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces the whole list with the fetched messages and jumps to the newest without animation.
     * For a known conversation it resets the unread count and copies the last message's text into
     * the snippet, a step skipped when the thread is empty.
     */
    private void handleGetMessages(EventRequestFinished event) {
        if (event.isSuccess()) {
            Message[] messages = (Message[]) event.getResponse();
            beekeeperFragment.dismissOverlays();
            adapter.clear();
            adapter.addAll(messages);
            list.setSelection(adapter.getCount() - 1);
            if (conversation != null) {
                conversation.setUnread(0);
                if (adapter.getCount() > 0) {
                    conversation.setSnippet(adapter.getItem(adapter.getCount() - 1).getText());
                }
            }
            // lastLoad holds the time of the last successful fetch; a failure not handled as an
            // auth error sets it back to 0.
            lastLoad = System.currentTimeMillis();
        } else {

            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                // Clicking the failure overlay retries with a full load.
                beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BeekeeperMessages.this.load();
                    }
                });
                lastLoad = 0;
            }
        }
    }
}
