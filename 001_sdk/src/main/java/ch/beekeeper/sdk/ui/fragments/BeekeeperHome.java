package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.listeners.StatusChangedListener;
import ch.beekeeper.sdk.core.listeners.StreamChangedListener;
import ch.beekeeper.sdk.core.listeners.UpdateStatusListener;
import ch.beekeeper.sdk.core.model.Status;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ColorUtils;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.StreamSpinnerAdapter;
import ch.beekeeper.sdk.ui.customviews.StreamFrameLayout;
import ch.beekeeper.sdk.ui.customviews.StreamFrameLayoutListener;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Provider;

public class BeekeeperHome extends BeekeeperBaseFragment implements BusComponent, StreamChangedListener, StreamFrameLayoutListener, StatusChangedListener, UpdateStatusListener {
	private static final String STREAMS = "streams";
	@Inject BeekeeperConfig beekeeperConfig;
	@Inject Backend backend;
	@Inject BeekeeperConversations beekeeperConversations;
	@Inject BeekeeperNotificationHelper notificationHelper;
    @Inject
    BeekeeperSettings beekeeperSettings;

	@Inject Provider<BeekeeperDiscoverStreams> discoverStreamsProvider;
	@Inject Provider<BeekeeperNotifications> notificationsProvider;

	private Spinner streamSpinner;
	private ArrayAdapter<Stream> streamAdapter;
	private View view;
	private int selectedStreamId;
	private Stream[] streams;
	private int selected = 0;
	private TextView messageCounter;
	private TextView notificationCounter;
	private boolean animateMessages = false;
	private boolean animateNotifications = false;
	private Status status;
	private StreamFrameLayout streamFrame;
	private String currentFragment;
	
	private static final String SELECTED_ID = "selectedId";
	private static final String STREAM_FRAGMENTS = "streamFragments";
	private static final int NEW_MISC_STREAM = -1;

	// hashmap, mapping the streamId to the openstream fragment tag
	private HashMap<Integer, String> streamFragments = new HashMap<>();

	public BeekeeperHome() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SELECTED_ID))
				selectedStreamId = savedInstanceState.getInt(SELECTED_ID);
			if (savedInstanceState.containsKey(STREAM_FRAGMENTS))
				streamFragments = (HashMap<Integer, String>) savedInstanceState.getSerializable(STREAM_FRAGMENTS);
			if (savedInstanceState.containsKey(STREAMS)) {
				streams = new Gson().fromJson(savedInstanceState.getString(STREAMS), Stream[].class);
				BeekeeperBoard.setStreams(streams);
				BeekeeperBoard.streamChanged(0);
			}
		}
		if (selectedStreamId == 0)
			selectedStreamId = backend.getLastStreamId();

		BeekeeperBoard.registerForStreamChanges(this);
		BeekeeperBoard.registerStatusChangedListener(this);
		notificationHelper.registerUpdateStatusListener(this);

		streamAdapter = new StreamSpinnerAdapter(activity, R.layout.beekeeper_stream_spinner_item, R.layout.beekeeper_stream_spinner_dropdown_item) {
			@Override
			public void markCurrent(View background, TextView name, Stream value) {
				if (value.getId() == selectedStreamId) {

					int color = colors.getMain();

					if (!ColorUtils.enoughContrast(getResources().getColor(R.color.beekeeper_cell_background), color)) {
						color = getResources().getColor(R.color.beekeeper_text_dark);
					}

					background.setBackgroundColor(color);
					background.getBackground().setAlpha(50);
				} else {
					setBackground(background, null);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.beekeeper_home, container, false);
		streamSpinner = (Spinner) view.findViewById(R.id.beekeeper_stream_selection);
		streamSpinner.setAdapter(streamAdapter);
	
		streamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				selected = pos;
				selectedStreamId = streamAdapter.getItem(pos).getId();
				backend.setLastStreamId(selectedStreamId);
				streamAdapter.getItem(pos).setRead();
				showStream(selectedStreamId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				streamSpinner.setSelection(selected);
			}
		});
		streamFrame = (StreamFrameLayout) view.findViewById(R.id.beekeeper_stream_header);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		BeekeeperBoard.registerFrameListener(this);
		streamAdapter.clear();
		load();
	}



	@Override
	public void onPause() {
		super.onPause();
		BeekeeperBoard.unregisterFrameListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(SELECTED_ID, selectedStreamId);
		outState.putSerializable(STREAM_FRAGMENTS, streamFragments);
		outState.putString(STREAMS, new Gson().toJson(streams));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BeekeeperBoard.unregisterForStreamChanges(this);
		BeekeeperBoard.unregisterStatusChangedListener(this);
		notificationHelper.unregisterUpdateStatusListener(this);
	}

	private void load() {
		beekeeperFragment.showLoadingOverlay();
		updateStatus();
		if (!beekeeperFragment.reloadStreams && streams != null) {
			beekeeperFragment.dismissOverlays();
			setData();
		} else {
			backend.getStreams();
			beekeeperFragment.reloadStreams = false;
		}
	}
	
	
	@Subscribe
	public void onEventRequestFinished(EventRequestFinished event) {
		if (event.getType() == RequestType.STREAMS) {
			handleResultStreams(event);
		} else if (event.getType() == RequestType.STATUS) {
			handleResultStatus(event);
		}
	}

	private void handleResultStreams(EventRequestFinished event) {
		if (event.isSuccess()) {
			beekeeperFragment.dismissOverlays();
			streams = (Stream[]) event.getResponse();
			BeekeeperBoard.setStreams(streams);
		} else if (!BeekeeperBoard.handleAuthError(event.getError())) {
			beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					beekeeperFragment.reloadStreams = true;
					load();
				}
			});
		}
	}
	
	private void handleResultStatus(EventRequestFinished event) {
		if (event.isSuccess()) {
			Status data = (Status) event.getResponse();
			beekeeperFragment.dismissOverlays();
			
			if (status != null) {
				if (status.getUnread_messages() == 0 && data.getUnread_messages() > 0)
					animateMessages = true;
				
				if (status.getNotifications() == 0 && data.getNotifications() > 0)
					animateNotifications = true;
				
			} else {
				animateMessages = true;
				animateNotifications = true;
			}
			status = data;
			updateStatusViews();
		} else {
			Exception e = event.getError();
			if (!BeekeeperBoard.handleAuthError(e)) {
				beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(e)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						load();
					}
				});
				lastLoad = 0;
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setData() {
		if (isAdded()) {
			if (streams == null) {
				// Restore instance state can happen after onResume
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						setData();
						
					}
				});
				return;
			}
			
			selected = -1;
			int defaultPos = 0;
			streamAdapter.clear();
			boolean addDiscover = false;
			streamAdapter.setNotifyOnChange(false);
			for (Stream stream : streams) {
				if (stream.isOpen() || stream.hasActiveMembership()) {
					streamAdapter.add(stream);
				} else if (stream.isGroup() && stream.hasNoMembership() && stream.canJoin()) {
					addDiscover = true;
				}
			}
			if (addDiscover) {
				Stream s = new Stream(NEW_MISC_STREAM, getResources().getString(R.string.title_discover), "open");
				streamAdapter.add(s);
			}

			for (int i = 0; i < streamAdapter.getCount(); i++) {
				if (streamAdapter.getItem(i).getId() == selectedStreamId) {
					selected = i;
				}
				if (streamAdapter.getItem(i).isDefault()) {
					defaultPos = i;
				}
			}

			streamAdapter.notifyDataSetChanged();
			streamAdapter.setNotifyOnChange(true);
			
			if (selected < 0) {
				streamSpinner.setSelection(defaultPos);
			} else {
				streamSpinner.setSelection(selected);
			}
			
		}
	}

	private void updateStatusViews() {
		if (messageCounter != null && notificationCounter != null) {
			if (status.getUnread_messages() > 0) {
				messageCounter.setText(status.getUnread_messages() + "");
				messageCounter.setVisibility(View.VISIBLE);
				
				if (animateMessages) {
					messageCounter.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.batch_zoom));
					animateMessages = false;
				}
			} else {
				
				messageCounter.setVisibility(View.GONE);
			}

			if (status.getNotifications() > 0) {
				notificationCounter.setText(status.getNotifications() + "");
				notificationCounter.setVisibility(View.VISIBLE);
				
				if (animateNotifications) {
					notificationCounter.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.batch_zoom));
					animateNotifications = false;
				}
			} else {
				notificationCounter.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void updateStatus() {
		backend.getStatus();
	}
	
	@Override
	public void streamChanged(int streamId) {
		if (streamId != 0)
			selectedStreamId = streamId;
		
		setData();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		final BeekeeperFragment beekeeperFragment = BeekeeperBoard.getBeekeeperFragment();
        if (beekeeperConfig.selfStylingAllowed()) {
    		if (colors.isDarkMain())
    			inflater.inflate(R.menu.menu_beekeeper_main_light, menu);
    		else
    			inflater.inflate(R.menu.menu_beekeeper_main_dark, menu);
        } else {
            inflater.inflate(R.menu.menu_beekeeper_main, menu);
        }

		LinearLayout actionLayout = (LinearLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menubtn_messages_notifications));
		View messages = actionLayout.findViewById(R.id.actionbar_icon_messages);
		messages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status != null)
					status.notificationsRead();
				beekeeperFragment.pushFragment(beekeeperConversations);
			}
		});
		messageCounter = (TextView) actionLayout.findViewById(R.id.actionbar_counter_messages);

		View notificationsIcon = actionLayout.findViewById(R.id.actionbar_icon_notifications);
		notificationsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beekeeperFragment.pushFragment(notificationsProvider.get());
			}
		});

		final ImageView overflowIcon = (ImageView) actionLayout.findViewById(R.id.actionbar_icon_overflow);
		overflowIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPopupMenu(overflowIcon);
			}
		});

		notificationCounter = (TextView) actionLayout.findViewById(R.id.actionbar_counter_notifications);
		if (status != null)
			updateStatusViews();
	}

	private void openPopupMenu(View v) {
		final PopupMenu popup = new PopupMenu(activity, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_beekeeper_main_popup, popup.getMenu());
		if(beekeeperConfig.showUserDirectory()) {
			popup.getMenu().findItem(R.id.menubtn_users).setVisible(true);
		} else {
			popup.getMenu().findItem(R.id.menubtn_users).setVisible(false);
		}
		popup.getMenu().findItem(R.id.menubtn_profile).setTitle(beekeeperFragment.getUser().getDisplay_name());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				popup.dismiss();
				if (id == R.id.menubtn_users) {
					beekeeperFragment.pushFragment(BeekeeperUserDirectory.newInstance());
					return true;
				} else if (id == R.id.menubtn_profile) {
					beekeeperFragment.pushFragment(BeekeeperProfile.newInstance(beekeeperFragment.getUser().getProfile()));
					return true;
				} else if (id == R.id.menubtn_settings) {
                    beekeeperFragment.pushFragment(beekeeperSettings);
					return true;
				} else if (id == R.id.menubtn_fairplay) {
					beekeeperFragment.pushFragment(BeekeeperHtml.newInstance("fairplay", getString(R.string.title_fairplay_rules)));
					return true;
				}
				return false;
			}
		});

		popup.show();
	}
	
	@Override
	public String getTitle() {
		if (currentFragment != null) {
			BeekeeperBaseFragment fr = (BeekeeperBaseFragment) getChildFragmentManager().findFragmentByTag(currentFragment);
			if (fr != null)
				return fr.getTitle();
		}
		return "";
	}

	/**
	 * Adds a fragment with the corresponding stream to the {@link BeekeeperHome} FrameLayout. So the active {@link BeekeeperBaseFragment} within the
	 * {@link BeekeeperHome} will be changed based on the given id.
	 * The {@link BeekeeperBaseFragment}, which is located at the {@code R.id.beekeeper_stream_container} of {@link BeekeeperHome}, will be detached, the requested one will be attached. If
	 * the fragment has already been created, the corresponding fragment will be reattached, else a new fragment is being created.
	 *
     * @param selectedId The stream id, which corresponds with the {@link Stream}. The id is used as key for the generated fragment tag.
	 */
	private void showStream(int selectedId) {
		BeekeeperStreamBase fragment = null;

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		// detach previous fragment
		if (currentFragment != null) {
			ft.detach(getChildFragmentManager().findFragmentByTag(currentFragment));
		}

		// selected fragment already exists, attach it
		if (streamFragments.containsKey(selectedId)) {
			fragment = (BeekeeperStreamBase) getChildFragmentManager().findFragmentByTag(streamFragments.get(selectedId));
			ft.attach(fragment);
		}
		// selected fragment does not exist yet, add it
		else {

            // a negative id is the discover entry (NEW_MISC_STREAM)
            if (selectedId >= 0) {
                fragment = BeekeeperStream.newInstance(streamAdapter.getItem(selected));
            } else {
                fragment = discoverStreamsProvider.get();
            }

			String tag = StringUtils.generateTag();
			streamFragments.put(selectedId, tag);
			ft.add(R.id.beekeeper_stream_container, fragment, tag);
		}

        // refresh tag for current fragment
		currentFragment = streamFragments.get(selectedId);
		ft.commit();
		if (fragment != null) {
			fragment.setSliding();
		}
	}
	
	@Override
	public void setSliding(RecyclerView view) {
		if (streamFrame != null)
			streamFrame.setSliding(view);
	}
	
	@Override
	public void conversationRead() {
		if (status != null) {
			status.decrementUnread_messages();
			updateStatusViews();
		}
	}
}
