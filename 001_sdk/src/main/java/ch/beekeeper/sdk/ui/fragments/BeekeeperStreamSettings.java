/*
 * Shows a stream's settings screen: the description, an optional member-count row that opens the
 * member list, an optional leave button and a notifications checkbox. The Stream travels through
 * the fragment arguments as Gson JSON and is rebuilt in onCreateView, which builds and wires the
 * views. theme() recolors them on every onResume. Leave, subscribe and unsubscribe calls go out
 * through Backend, and their results come back as EventRequestFinished events. Those results
 * replace mStream, update the shared stream list in BeekeeperBoard, or undo the checkbox change.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * This internal fragment displays the settings of a stream.
 */
public class BeekeeperStreamSettings extends BeekeeperBaseFragment implements BusComponent {

    private static final String STREAM = "stream";
    private Stream mStream;
    @Inject
    Backend backend;
    private CheckBox mNotifications;
    private int mOpacity;
    private View view;

    public static BeekeeperStreamSettings newInstance(Stream stream) {
        BeekeeperStreamSettings fragment = new BeekeeperStreamSettings();
        Bundle args = new Bundle();
        // The stream is stored as a JSON string, so only what Gson serializes survives;
        // onCreateView builds a new Stream object from it.
        args.putString(STREAM, new Gson().toJson(stream));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_stream_settings, container, false);

        // Get stream from parameters
        Bundle args = getArguments();
        if (args != null && args.containsKey(STREAM)) {
            // The rest of onCreateView and getTitle dereference mStream without a check, so the
            // STREAM argument is expected to be present.
            this.mStream = new Gson().fromJson(args.getString(STREAM), Stream.class);
        }

        // Initialize text views
        mOpacity = 153;
        TextView description = (TextView) view.findViewById(R.id.beekeeper_stream_settings_description);
        // An empty or null description hides the view entirely instead of showing blank text.
        if (TextUtils.isEmpty(mStream.getDescription())) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(mStream.getDescription());
        }

        // Create OnTouchListener for all buttons
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch feedback: pressing raises the background alpha by 51 (for example 153
                // becomes 204), and release or cancel restores the resting mOpacity.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setAlpha(mOpacity + 51);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.getBackground().setAlpha(mOpacity);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the view still handles it and
                // the OnClickListener set next to this listener still fires.
                return false;
            }
        };

        // Display member settings
        if (mStream.getMember_count() > 1) {
            // The members row is set up only when there are at least two members; otherwise it
            // keeps whatever visibility the layout gives it.
            ViewGroup members = (ViewGroup) view.findViewById(R.id.beekeeper_stream_settings_members);
            TextView membersText = (TextView) members.findViewById(R.id.beekeeper_stream_settings_members_text);
            // Builds the label from the count and a string resource; for example, 3 members gives
            // "3 " followed by that resource's text.
            membersText.setText(mStream.getMember_count() + " " + getResources().getString(R.string.title_members));
            members.setVisibility(View.VISIBLE);
            members.getBackground().setAlpha(mOpacity);

            // Set OnClickListener (show member list)
            members.setOnTouchListener(onTouchListener);
            members.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beekeeperFragment.pushFragment(BeekeeperMembers.newInstance(mStream.getId()));
                }
            });
        }

        // Display leave button
        if (mStream.canLeave()) {
            // The leave button is shown only when the stream allows leaving.
            View leave = view.findViewById(R.id.beekeeper_stream_settings_leave);
            leave.setVisibility(View.VISIBLE);
            leave.getBackground().setAlpha(mOpacity);

            // Set OnClickListener (leave stream)
            leave.setOnTouchListener(onTouchListener);
            leave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay stays up until the LEAVE_STREAM result arrives;
                    // handleLeaveStream dismisses it on failure or navigates back on success.
                    beekeeperFragment.showLoadingOverlay();
                    backend.leaveStream(mStream.getId());
                }
            });
        }

        // Display checkbox for enabling/disabling notifications
        mNotifications = (CheckBox) view.findViewById(R.id.beekeeper_stream_settings_notifications);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the container background is removed and the checkbox gets a
            // single tint; StateSet.WILD_CARD matches every state, so checked and unchecked look
            // the same color.
            view.findViewById(R.id.beekeeper_stream_settings_notifications_checkbox_container).setBackground(null);
            mNotifications.setButtonTintList(new ColorStateList(
                    new int[][]{StateSet.WILD_CARD},
                    new int[]{getResources().getColor(R.color.beekeeper_action)}
            ));
        }
        // The initial state comes from the stream, and handleStreamSubscription syncs it again
        // after each server answer.
        mNotifications.setChecked(mStream.isSubscribed());
        view.findViewById(R.id.beekeeper_stream_settings_notifications_container).getBackground().setAlpha(mOpacity);
        mNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so checked means the
                // user just turned notifications on. The box stays in that state until the result
                // confirms it or undoes it.
                if (mNotifications.isChecked()) {
                    backend.subscribeStream(mStream.getId());
                } else {
                    backend.unsubscribeStream(mStream.getId());
                }
            }
        });

        // Set background image
        if (!TextUtils.isEmpty(mStream.getImage())) {
            ImageView image = (ImageView) view.findViewById(R.id.beekeeper_stream_settings_image);
            // Only a non-empty image reference triggers a load into the header ImageView.
            backend.getStreamImage(mStream, image, 0, true);
        } else {
            // With no image, the description uses the action color and a zero-radius shadow;
            // theme() later recolors it with the theme's main text color in onResume.
            description.setTextColor(getResources().getColor(R.color.beekeeper_action));
            description.setShadowLayer(0, 0, 0, Color.BLACK);
        }

        // Add transparent background to footer
        view.findViewById(R.id.beekeeper_stream_settings_footer).getBackground().setAlpha(mOpacity);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests injection of this fragment's @Inject members, such as backend, using the
        // activity.
        ApplicationGraphUtils.inject(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Theming runs on every resume, so theme colors are reapplied after the fragment returns
        // to the foreground.
        theme();
    }

    @Override
    public String getTitle() {
        return mStream.getName();
    }

    /**
     * Themes the settings
     */
    private void theme() {
        // A single color, the main text color, is used for icons, text, the checkbox tint and the
        // dividers.
        int color = colors.getMainText();

        // Theme description
        TextView description = (TextView) view.findViewById(R.id.beekeeper_stream_settings_description);
        // Without an image, the header overlay takes the main theme color and the description
        // takes the main text color.
        if (TextUtils.isEmpty(mStream.getImage())) {
            description.setTextColor(color);
            description.setShadowLayer(0, 0, 0, Color.BLACK);
            view.findViewById(R.id.beekeeper_stream_settings_image_overlay).setBackgroundColor(colors.getMain());
        } else if (TextUtils.isEmpty(mStream.getImage())) {
            description.setTextColor(getResources().getColor(R.color.beekeeper_action));
            description.setShadowLayer(0, 0, 0, Color.BLACK);
        }

        // Theme members button
        view.findViewById(R.id.beekeeper_stream_settings_members).setBackgroundColor(colors.getMain());
        // setBackgroundColor sets a fresh color, so the alpha is applied again right after to keep
        // the row partly transparent. The same pairing repeats for the other rows and the footer.
        view.findViewById(R.id.beekeeper_stream_settings_members).getBackground().setAlpha(mOpacity);
        ImageView membersIcon = (ImageView) view.findViewById(R.id.beekeeper_stream_settings_members_icon);
        membersIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        TextView membersText = (TextView) view.findViewById(R.id.beekeeper_stream_settings_members_text);
        membersText.setTextColor(color);
        ImageView membersGoto = (ImageView) view.findViewById(R.id.beekeeper_stream_settings_members_goto);
        membersGoto.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Theme notifications button
        view.findViewById(R.id.beekeeper_stream_settings_notifications_container).setBackgroundColor(colors.getMain());
        view.findViewById(R.id.beekeeper_stream_settings_notifications_container).getBackground().setAlpha(mOpacity);
        ImageView notificationsIcon = (ImageView) view.findViewById(R.id.beekeeper_stream_settings_notifications_icon);
        notificationsIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        TextView notificationsText = (TextView) view.findViewById(R.id.beekeeper_stream_settings_notifications_text);
        notificationsText.setTextColor(color);
        // Repeats the Lollipop checkbox setup from onCreateView, but tints with the theme's main
        // text color instead of the action color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.beekeeper_stream_settings_notifications_checkbox_container).setBackground(null);
            CheckBox notifications = (CheckBox) view.findViewById(R.id.beekeeper_stream_settings_notifications);
            notifications.setButtonTintList(new ColorStateList(
                    new int[][]{StateSet.WILD_CARD},
                    new int[]{colors.getMainText()}
            ));
        }

        // Theme leave button
        view.findViewById(R.id.beekeeper_stream_settings_leave).setBackgroundColor(colors.getMain());
        view.findViewById(R.id.beekeeper_stream_settings_leave).getBackground().setAlpha(mOpacity);
        ImageView leaveIcon = (ImageView) view.findViewById(R.id.beekeeper_stream_settings_leave_icon);
        leaveIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        TextView leaveText = (TextView) view.findViewById(R.id.beekeeper_stream_settings_leave_text);
        leaveText.setTextColor(color);

        // Theme footer
        view.findViewById(R.id.beekeeper_stream_settings_footer).setBackgroundColor(colors.getMain());
        view.findViewById(R.id.beekeeper_stream_settings_footer).getBackground().setAlpha(mOpacity);

        // Theme deviders
        view.findViewById(R.id.beekeeper_settings_devider1).setBackgroundColor(color);
        // The dividers take the solid text color with no alpha change.
        view.findViewById(R.id.beekeeper_settings_devider2).setBackgroundColor(color);
        view.findViewById(R.id.beekeeper_settings_devider3).setBackgroundColor(color);
        view.findViewById(R.id.beekeeper_settings_devider4).setBackgroundColor(color);
        view.findViewById(R.id.beekeeper_settings_devider5).setBackgroundColor(color);
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Only leave and subscription results are handled here; any other request type is ignored.
        if (event.getType() == RequestType.LEAVE_STREAM) {
            handleLeaveStream(event);

        } else if (event.getType() == RequestType.SUBSCRIBE_STREAM || event.getType() == RequestType.UNSUBSCRIBE_STREAM) {
            handleStreamSubscription(event);
        }
    }

    /**
     * Handles stream subscription (enable notifications)
     */
    private void handleStreamSubscription(EventRequestFinished event) {

        // Check result
        if (event.isSuccess()) {

            // Update stream and set checkbox
            mStream = (Stream) event.getResponse();
            // The server's stream replaces the local copy and is announced through BeekeeperBoard,
            // so other screens see the new subscription state.
            BeekeeperBoard.streamChanged(mStream);
            mNotifications.setChecked(mStream.isSubscribed());

        } else {
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
                // On a failure that handleAuthError does not take, a toast shows the message and
                // the checkbox returns to the last known subscription state, undoing the user's
                // toggle.
                mNotifications.setChecked(mStream.isSubscribed());
            }
        }
    }

    /**
     * Handles result from leaving a stream
     */
    private void handleLeaveStream(EventRequestFinished event) {

        // Check result
        if (event.isSuccess()) {

            // Update stream in streams list
            Stream stream = (Stream) event.getResponse();
            // Finds the entry in the board's stream list whose id matches the returned stream and
            // writes the returned stream into that slot; the loop stops at the first match.
            for (int i = 0; i < BeekeeperBoard.getStreams().length; i++) {
                Stream s = BeekeeperBoard.getStreams()[i];
                if (s.getId() == stream.getId()) {
                    BeekeeperBoard.getStreams()[i] = stream;
                    break;
                }
            }

            // Notify about the stream change and go back
            BeekeeperBoard.streamChanged(-1);
            // After a successful leave the screen closes. The loading overlay from the leave click
            // is not dismissed in this branch.
            beekeeperFragment.onBackPressed();

        } else {
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                // Failure removes the overlay so the user can try again, unless handleAuthError
                // took the error.
                beekeeperFragment.dismissOverlays();
                Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
            }
        }
    }
}
