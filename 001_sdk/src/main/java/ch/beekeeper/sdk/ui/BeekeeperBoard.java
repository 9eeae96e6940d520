package ch.beekeeper.sdk.ui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import ch.beekeeper.sdk.core.listeners.AuthErrorListener;
import ch.beekeeper.sdk.core.listeners.PostChangedListener;
import ch.beekeeper.sdk.core.listeners.StatusChangedListener;
import ch.beekeeper.sdk.core.listeners.StreamChangedListener;
import ch.beekeeper.sdk.core.listeners.UserChangedListener;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.customviews.StreamFrameLayoutListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Central Beekeeper SDK message bus for all fragments to get data. Useful to communicate between
 * fragments
 * 
 */
public class BeekeeperBoard {

	/**
	 * All state is static and shared by every fragment. The listener lists are plain ArrayLists,
	 * so registering or unregistering from inside a callback during notification throws
	 * ConcurrentModificationException.
	 */
	private static BeekeeperFragment beekeeperFragment;

	/** Stores the Main Fragment so other fragments can request it */
	public static void setBeekeeperFragment(BeekeeperFragment beekeeperFragment) {
		BeekeeperBoard.beekeeperFragment = beekeeperFragment;
	}

	/** Returns the Main Fragment object */
	public static BeekeeperFragment getBeekeeperFragment() {
		return beekeeperFragment;
	}

	private static Stream[] streams;

	/**
	 * Returns currently loaded array of Channel objects.<br>
	 * <br>
	 * Can be `null` if no streams have been set yet.
	 */
	public static Stream[] getStreams() {
		return streams;
	}

	/** Sets and replaces the currently loaded array of Channel objects and notify listeners */
	public static void setStreams(Stream[] streams) {
		BeekeeperBoard.streams = streams;
		// Listeners receive id 0 when the whole array is replaced.
		streamChanged(0);
	}

	/** Returns one Channel from the current data set, queried by ID */
	public static Stream getStream(int streamId) {
		// The streams must have been set first. Returns null when no stream has the id.
		for (Stream stream : streams) {
			if (stream.getId() == streamId) {
				return stream;
			}
		}
		return null;
	}

	/**
	 * Registering the same listener twice notifies it twice. Unregistering removes only one
	 * occurrence.
	 */
	private static List<StreamChangedListener> streamListeners = new ArrayList<StreamChangedListener>();

	/**
	 * Adds one listener that implements StreamChangedListener to receive notifications of stream
	 * changes
	 */
	public static void registerForStreamChanges(StreamChangedListener listener) {
		streamListeners.add(listener);
	}

	public static void unregisterForStreamChanges(StreamChangedListener listener) {
		streamListeners.remove(listener);
	}

	/** Notifies all listeners that implement StreamChangedListener for a specific ID of a stream */
	public static void streamChanged(int channelId) {
		for (StreamChangedListener listener : streamListeners) {
			listener.streamChanged(channelId);
		}
	}

	/** Sets one stream in the data set and notifies listeners */
	public static void streamChanged(Stream data) {
		// Only an entry with the same id is replaced, and an unknown stream is not added.
		// Listeners are notified either way.
		for (int i = 0; i < streams.length; i++) {
			if (streams[i].getId() == data.getId()) {
				streams[i] = data;
				break;
			}
		}
		streamChanged(data.getId());
	}

	private static List<StreamFrameLayoutListener> frameListeners = new ArrayList<StreamFrameLayoutListener>();
	
	public static void registerFrameListener(StreamFrameLayoutListener listener) {
		frameListeners.add(listener);
	}

	public static void unregisterFrameListener(StreamFrameLayoutListener listener) {
		frameListeners.remove(listener);
	}
	
	/**
	 * Hands the list to every frame listener in registration order.
	 */
	public static void setSliding(RecyclerView list) {
		for (StreamFrameLayoutListener listener : frameListeners) {
			listener.setSliding(list);
		}
	}
	

	private static List<AuthErrorListener> authErrorListeners = new ArrayList<AuthErrorListener>();

	/** Registers a listener that gets called when auth errors happen */
	public static void registerAuthErrorListener(AuthErrorListener listener) {
		authErrorListeners.add(listener);
	}

	public static void unregisterAuthErrorListener(AuthErrorListener listener) {
		authErrorListeners.remove(listener);
	}

	/** Notifies listeners that a 401 error happened */
	public static void onAuthError401(String errorMessage) {
		for (AuthErrorListener listener : authErrorListeners) {
			listener.onAuthError401(errorMessage);
		}
	}

	/** Notifies listeners that a 402 error happened */
	public static void onAuthError402(String errorMessage) {
		for (AuthErrorListener listener : authErrorListeners) {
			listener.onAuthError402(errorMessage);
		}
	}

	/**
	 * Notifies the auth error listeners if the passed in exception is a 401 or 402 error. <br>
	 * To implement you just call this from a catch construct if 401 or 402 errors can happen.
	 * 
	 * @return True when the exception was a 401 or 402 error
	 */
	public static boolean handleAuthError(Exception e) {
		return handleAuthError(e, null);
	}

	/**
	 * Notifies the auth error listeners if the passed in exception is a 401 or 402 error. <br>
	 * To implement you just call this from a catch construct if 401 or 402 errors can happen.
	 * 
	 * @param errorMessage Message to display to user
	 * 
	 * @return True when the exception was a 401 or 402 error
	 */
	public static boolean handleAuthError(Exception e, String errorMessage) {
		boolean isError = true;
		// With no caller message, the message derived from the exception is passed to listeners.
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = ErrorUtils.getErrorMessage(e);
		}
		// NoAccountException counts as 401. Any other status, or -1, returns false without
		// notifying anyone.
		switch (ErrorUtils.getAuthenticationErrorCode(e)) {
		case 401:
			BeekeeperBoard.onAuthError401(errorMessage);
			break;
		case 402:
			BeekeeperBoard.onAuthError402(errorMessage);
			break;
		default:
			isError = false;
			break;
		}
		return isError;
	}

	private static List<UserChangedListener> userListeners = new ArrayList<UserChangedListener>();

	public static void registerUserChangedListener(UserChangedListener listener) {
		userListeners.add(listener);
	}

	public static void unregisterUserChangedListener(UserChangedListener listener) {
		userListeners.remove(listener);
	}

	public static void userChanged(User user) {
		for (UserChangedListener listener : userListeners) {
			listener.onUserChanged(user);
		}
	}

	private static List<StatusChangedListener> statusListeners = new ArrayList<StatusChangedListener>();

	public static void registerStatusChangedListener(StatusChangedListener listener) {
		statusListeners.add(listener);
	}

	public static void unregisterStatusChangedListener(StatusChangedListener listener) {
		statusListeners.remove(listener);
	}

	public static void conversationRead() {
		for (StatusChangedListener statusListener : statusListeners) {
			statusListener.conversationRead();
		}
	}

	private static List<PostChangedListener> postListeners = new ArrayList<PostChangedListener>();

	public static void registerPostChangedListener(PostChangedListener listener) {
		postListeners.add(listener);
	}

	public static void unregisterPostChangedListener(PostChangedListener listener) {
		postListeners.remove(listener);
	}

	public static void postChanged(Post post) {
		for (PostChangedListener postListener : postListeners) {
			postListener.onPostChanged(post);
		}
	}

	public static void removePost(Post post) {
		for (PostChangedListener postListener : postListeners) {
			postListener.onRemovePost(post);
		}
	}

	public static void addPost(Post post) {
		for (PostChangedListener postListener : postListeners) {
			postListener.onAddPost(post);
		}
	}
}
