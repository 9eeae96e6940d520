/*
 * Hosts the SDK UI as a container fragment that runs a startup sequence and manages its own stack
 * of child screens. On start it either shows onboarding or asks the backend for configuration and
 * then for login state. Results arrive as bus events and are recorded in configLoaded, login and
 * user, which loadingSuccess and loadingError combine to show home, a login screen, a retry button
 * or queued screens. Child fragments share one container and are tracked by generated tags in
 * tagStack, whose top is the visible screen; pushFragment, onBackPressed, pushQueue and clearStack
 * keep that stack and the child fragment manager in step. Notification and link intents fill
 * pushQueue or set logout, and onResume then acts on them.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperColors;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.listeners.AuthErrorListener;
import ch.beekeeper.sdk.core.model.Device;
import ch.beekeeper.sdk.core.model.Notification;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventNoAccountFound;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment;
import ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment;
import ch.beekeeper.sdk.ui.fragments.BeekeeperConversations;
import ch.beekeeper.sdk.ui.fragments.BeekeeperHome;
import ch.beekeeper.sdk.ui.fragments.BeekeeperLandingScreen;
import ch.beekeeper.sdk.ui.fragments.BeekeeperLogin;
import ch.beekeeper.sdk.ui.fragments.BeekeeperMailVerification;
import ch.beekeeper.sdk.ui.fragments.BeekeeperMessages;
import ch.beekeeper.sdk.ui.fragments.BeekeeperNotifications;
import ch.beekeeper.sdk.ui.fragments.BeekeeperOnboarding;
import ch.beekeeper.sdk.ui.fragments.BeekeeperSelfServiceLogin;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStreamComments;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Provider;

public class BeekeeperFragment extends BeekeeperBusFragment implements AuthErrorListener, BusComponent {

    /**
     * Bundle keys under which onSaveInstanceState stores the tag stack and the JSON form of the
     * user, and from which onCreate reads them back.
     */
    private static final String STACK = "stack";
    private static final String USER = "user";
    /**
     * Set by the generated members injector, not by a constructor, so every method that
     * dereferences these needs injection to have run first.
     */
    @Inject Backend backend;
    @Inject BeekeeperPreferences preferences;
    @Inject BeekeeperConfig beekeeperConfig;
    @Inject BeekeeperConfigUI beekeeperConfigUI;
    /**
     * Providers rather than instances, so a screen is obtained only at the moment it is about to
     * be shown or queued.
     */
    @Inject Provider<BeekeeperHome> homeProvider;
    @Inject Provider<BeekeeperConversations> conversationsProvider;
    @Inject Provider<BeekeeperLandingScreen> landingScreenProvider;
    @Inject Provider<BeekeeperMailVerification> mailVerificationProvider;
    @Inject Provider<BeekeeperNotifications> notificationsProvider;
    @Inject BeekeeperNotificationHelper notificationHelper;
    @Inject BeekeeperColors colors;
    private ActionBarActivity activity;
    private String code;
    /**
     * Time in ms of the last push that reached the stack; pushFragment drops non-fast pushes that
     * come within 150 ms of it.
     */
    private long lastPushTime;
    /**
     * Last committed push or back transaction; it is forgotten before the next stack change so
     * only the newest commit is tracked.
     */
    private FragmentTransaction lastTransaction;
    public boolean reloadStreams = true;
    /**
     * Tags of child fragments in push order; the top tag names the attached screen, and lower ones
     * stay added but detached so back can reattach them.
     */
    private Stack<String> tagStack = new Stack<String>();
    /**
     * Screens waiting to be pushed together once login and configuration are done, onboarding
     * ends, or a logout finishes; filled by handleIntent and by pushFragment while the stack is
     * empty.
     */
    private Queue<BeekeeperBaseFragment> pushQueue = new LinkedList<BeekeeperBaseFragment>();
    /**
     * Set by onboarding or by a recognised intent; onResume consumes it once to decide between
     * logging out and flushing pushQueue.
     */
    private boolean clearStack = false;
    /**
     * Set when a link intent carries a code; while true with a known user, onResume and the retry
     * button log out instead of re-initialising. Cleared when the logout request finishes.
     */
    private boolean logout = false;
    /**
     * Becomes true once an UPDATE_CONFIG request finishes, whether it succeeded or failed.
     */
    private boolean configLoaded = false;
    /**
     * 0 while unknown, 200 when logged in, otherwise 401 or the code from
     * ErrorUtils.getAuthenticationErrorCode.
     */
    private int login = 0;
    /**
     * True while onboarding is the start screen, so onResume flushes the queue even though login
     * has not been confirmed.
     */
    private boolean onboarding = false;
    private User user;
    /**
     * Root layout from onCreateView; the loading and overlay helpers look up their views in it, so
     * they need onCreateView to have run.
     */
    private View view;

    /**
     * Registers the fragment with BeekeeperBoard and sets the activity before attachment, so code
     * that uses activity works even before onAttach replaces it.
     */
    public static BeekeeperFragment newInstance(ActionBarActivity activity) {
        BeekeeperFragment fragment = new BeekeeperFragment();
        BeekeeperBoard.setBeekeeperFragment(fragment);
        fragment.setActivity(activity);
        return fragment;
    }

    public void setActivity(ActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Registration runs on every create so BeekeeperBoard points at this instance and it
        // receives 401 and 402 callbacks until onDestroy.
        BeekeeperBoard.setBeekeeperFragment(this);
        BeekeeperBoard.registerAuthErrorListener(this);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STACK)) {
                // The stack was stored as a Serializable Stack, which is a List, so this cast
                // matches what onSaveInstanceState wrote.
                List<String> tagList = (List<String>) savedInstanceState.getSerializable(STACK);
                tagStack.clear();
                tagStack.addAll(tagList);
            }
            if (savedInstanceState.containsKey(USER)) {
                // Gson writes a null user as the JSON literal null, and that reads back as a null
                // user.
                user = new Gson().fromJson(savedInstanceState.getString(USER), User.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.beekeeper_background));
        // Keeps the soft keyboard hidden when this screen's window takes focus.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast needs the host to be an ActionBarActivity; any other activity type throws
        // ClassCastException here.
        this.activity = (ActionBarActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes colours, starts the startup flow when no screen is on the stack, then rebuilds
        // the menu and shows the up arrow only when more than one screen is stacked.
        colors.update();
        initializeBeekeeper();
        activity.supportInvalidateOptionsMenu();
        setHomeUp(tagStack.size() > 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-checks push registration using the configured GCM id.
        Device device = new Device(activity,
                beekeeperConfigUI.getGcmId(), preferences);
        backend.checkPushRegistration(device);
        // Runs a pending intent or onboarding action once. A link intent with a known user logs
        // out; otherwise the queue is flushed only when login is 200 and config is loaded, or
        // onboarding was showing. If neither holds, clearStack is still reset and the queue waits
        // for loadingSuccess or handleResultLogout.
        if (clearStack) {
            clearStack = false;
            if (logout && user != null) {
                logout();
            } else if ((login == 200 && configLoaded) || onboarding) {
                onboarding = false;
                pushQueue();
            }
        }
        colors.update();
        colorActionBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        reloadStreams = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STACK, tagStack);
        outState.putString(USER, new Gson().toJson(user));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the auth listener is removed here; nothing in this method clears the fragment
        // reference held by BeekeeperBoard.
        BeekeeperBoard.unregisterAuthErrorListener(this);
    }

    /**
     * Does nothing while any screen is stacked, so repeated onStart calls don't restart the flow.
     * With an empty stack: onboarding enabled in both UI config and backend shows onboarding; the
     * id "beekeeper" hands a 401 with no message to BeekeeperBoard without loading configuration;
     * any other id loads configuration first.
     */
    public void initializeBeekeeper() {
        if (tagStack.empty()) {
            if (beekeeperConfigUI.showOnboarding() && backend.showOnboarding()) {
                clearStack = true;
                onboarding = true;
                pushFragment(BeekeeperOnboarding.newInstance(true));
            } else {
                if (beekeeperConfig.getBeekeeperId().equals("beekeeper")) {
                    BeekeeperBoard.onAuthError401(null);
                } else {
                    loadConfigs();
                }
            }
        }
    }

    /**
     * The answer arrives as a LOGIN EventRequestFinished and is handled by handleResultCheckLogin.
     */
    public void checkLogin() {
        showLoading();
        backend.isLoggedIn();
    }

    /**
     * Entry for callers that already hold a user: login is marked 200 before configuration loads,
     * so when the config event arrives loadingSuccess goes straight to home or the queue.
     */
    public void loadConfigs(User user) {
        this.user = user;
        login = 200;
        loadConfigs();
    }

    /**
     * The answer arrives as an UPDATE_CONFIG event and is handled by handleResultUpdateConfig.
     */
    private void loadConfigs() {
        showLoading();
        backend.updateConfiguration();
    }

    /**
     * The stack is cleared first so no old screen remains, and the device is sent without a GCM
     * id; the answer is handled by handleResultLogout.
     */
    public void logout() {
        clearStack();
        showLoading();
        Device device = new Device(getActivity(), null, preferences);
        backend.logout(device);
    }

    /**
     * Bus subscriber that routes finished requests by type; any other request type is ignored.
     */
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.UPDATE_CONFIG) {
            handleResultUpdateConfig(event);
        } else if (event.getType() == RequestType.LOGIN) {
            handleResultCheckLogin(event);
        } else if (event.getType() == RequestType.LOGOUT) {
            handleResultLogout(event);
        } else if (event.getType() == RequestType.CHECK_PUSH_REGISTRATION) {
            handleResultCheckPushRegistration(event);
        }
    }

    /**
     * Sets 401 before showLogin, which picks a screen only in self-service mode or once
     * configuration is loaded; otherwise nothing is shown.
     */
    @Subscribe
    public void onEventNoAccountFound(EventNoAccountFound event) {
        login = 401;
        showLogin(null);
    }

    private void handleResultCheckPushRegistration(EventRequestFinished event) {

    }

    /**
     * On failure the code taken from the error, such as 401 or 402, is stored; loadingError then
     * derives it again from the same exception.
     */
    private void handleResultCheckLogin(EventRequestFinished event) {
        if (event.isSuccess()) {
            user = (User) event.getResponse();
            login = 200;
            loadingSuccess();
        } else {
            login = ErrorUtils.getAuthenticationErrorCode(event.getError());
            loadingError(event.getError());
        }
    }

    /**
     * configLoaded is set on failure too, so later loadingSuccess calls don't wait for a
     * configuration that has already been tried.
     */
    private void handleResultUpdateConfig(EventRequestFinished event) {
        if (event.isSuccess()) {
            configLoaded = true;
            colors.update();
            colorActionBar();
            loadingSuccess();
        } else {
            configLoaded = true;
            loadingError(event.getError());
        }

    }

    /**
     * Runs whether logout succeeded or failed. If intent screens are waiting and the fragment is
     * added, they replace the stack; otherwise login is checked again, which ends in home or a
     * login screen.
     */
    private void handleResultLogout(EventRequestFinished event) {
        logout = false;
        colors.update();
        colorActionBar();
        if (!pushQueue.isEmpty() && isAdded()) {
            pushQueue();
        } else {
            checkLogin();
        }
    }

    /**
     * Passes the check data to the backend, then re-checks push registration with the configured
     * GCM id.
     */
    public void setCheckData(String check, String data) {
        backend.setCheckData(check, data);
        Device device = new Device(activity,
                beekeeperConfigUI.getGcmId(), preferences);
        backend.checkPushRegistration(device);
    }

    /**
     * Resets the loading panel to its progress state, hiding the retry button and error text that
     * showRetry may have revealed.
     */
    private void showLoading() {
        view.findViewById(R.id.beekeeper_loading_config).setVisibility(View.VISIBLE);
        view.findViewById(R.id.beekeeper_loading_config_progressbar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.beekeeper_loading_config_button).setVisibility(View.GONE);
        view.findViewById(R.id.beekeeper_loading_config_text).setVisibility(View.GONE);
    }

    private void dismissLoading() {
        view.findViewById(R.id.beekeeper_loading_config).setVisibility(View.GONE);
    }

    /**
     * The retry button repeats the logout when a link code triggered it; otherwise it re-runs
     * initializeBeekeeper, which does nothing if a screen is already stacked.
     */
    private void showRetry(Exception e) {
        view.findViewById(R.id.beekeeper_loading_config_progressbar).setVisibility(View.GONE);
        Button button = (Button) view.findViewById(R.id.beekeeper_loading_config_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logout && user != null) {
                    logout();
                } else {
                    initializeBeekeeper();
                }
            }
        });
        button.setVisibility(View.VISIBLE);
        TextView textView = (TextView) view.findViewById(R.id.beekeeper_loading_config_text);
        textView.setVisibility(View.VISIBLE);
        textView.setText(ErrorUtils.getErrorMessage(e));
    }

    /**
     * Called after each successful response and from loadingError on 402. Login 200 with config
     * goes home, or flushes the queue if intent screens wait; 200 without config loads it only in
     * self-service mode. Any other positive code is a failed login, handled once config is known
     * or in self-service mode. Login 0 with config means login is still unchecked. Example: config
     * arrives first with login 0, so checkLogin runs; a successful LOGIN then sets 200 and shows
     * home.
     */
    private synchronized void loadingSuccess() {
        if (login == 200) {
            if (configLoaded) {
                if (pushQueue.isEmpty()) {
                    showHome();
                } else {
                    pushQueue();
                }
            } else {
                if (beekeeperConfig.isSelfService()) {
                    loadConfigs();
                }
            }
        } else if (login > 0) {
            if (configLoaded || beekeeperConfig.isSelfService()) {
                loadingError(null);
            }
        } else if (configLoaded) {
            checkLogin();
        }
    }

    /**
     * With no exception the stored login code picks the branch. 402 reports mail verification and
     * then continues as logged in: from loadingSuccess with login 402 and config loaded, login
     * becomes 200 and the recursion shows home. Any other code, including 0, shows the retry
     * panel.
     */
    private void loadingError(Exception e) {
        int loginError = (e == null) ? login : ErrorUtils.getAuthenticationErrorCode(e);
        switch (loginError) {
            case 401:
                BeekeeperBoard.onAuthError401(ErrorUtils.getErrorMessage(e));
                break;
            case 402:
                BeekeeperBoard.onAuthError402(ErrorUtils.getErrorMessage(e));
                login = 200;
                loadingSuccess();
                break;
            default:
                showRetry(e);
        }
    }

    /**
     * Installs a home screen from the provider as the only root.
     */
    private void showHome() {
        addAsRoot(homeProvider.get());
    }

    /**
     * Entry that marks the user as logged in and shows home at once, without waiting for
     * configuration.
     */
    public void showHome(User user) {
        this.user = user;
        login = 200;
        showHome();
    }

    /**
     * Acts only when login is 401. Self-service mode gets the self-service login. Otherwise, once
     * config is loaded, signup with no message gets the landing screen and any other case gets the
     * plain login carrying the message. In every other case the stack is left unchanged.
     */
    private void showLogin(String message) {
        BeekeeperBaseFragment fragment = null;
        if (login == 401 && beekeeperConfig.isSelfService()) {
            fragment = BeekeeperSelfServiceLogin.newInstance();
        } else if (login == 401 && configLoaded) {
            if (beekeeperConfig.isSignupEnabled() && TextUtils.isEmpty(message)) {
                fragment = landingScreenProvider.get();
            } else {
                fragment = BeekeeperLogin.newInstance(false, message);
            }
        }
        if (fragment != null) {
            addAsRoot(fragment);
        }
    }

    /**
     * The mail verification screen is pushed only after the user confirms the dialog.
     */
    private void showMailVerification(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_verification)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pushFragment(mailVerificationProvider.get());
                    }
                })
                .create()
                .show();
    }

    /**
     * Replaces the whole stack with one screen and turns the up button off; skipped while the
     * fragment has no activity.
     */
    private void addAsRoot(BeekeeperBaseFragment fragment) {
        if (getActivity() != null) {
            dismissOverlays();
            if (!tagStack.isEmpty()) {
                clearStack();
            }
            dismissLoading();
            addFragment(fragment);
            setHomeUp(false);
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Each child gets a freshly generated tag, and that tag is the only handle later code uses to
     * find it again. commitAllowingStateLoss lets this run after state has been saved, but such a
     * change may then be missing after restoration.
     */
    private void addFragment(BeekeeperBaseFragment fragment) {
        if (getActivity() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            String tag = StringUtils.generateTag();
            transaction.add(R.id.beekeeper_fragmentholder, fragment, tag);
            transaction.commitAllowingStateLoss();
            tagStack.push(tag);
        }
    }

    /**
     * Replaces the stack with the queued fragments; only the last one stays attached.
     */
    private void pushQueue() {
        // Example: a queue of home, conversations and messages gives three adds in one transaction
        // and three pushed tags; home and conversations are detached, messages stays visible, and
        // the up button is enabled. Polling empties the queue, so it is not replayed on the next
        // resume.
        if (getActivity() != null) {
            clearStack();
            dismissLoading();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            Fragment f;
            while ((f = pushQueue.poll()) != null) {
                String tag = StringUtils.generateTag();
                transaction.add(R.id.beekeeper_fragmentholder, f, tag);
                tagStack.push(tag);
                if (!pushQueue.isEmpty()) {
                    transaction.detach(f);
                }
            }
            transaction.commitAllowingStateLoss();
            setHomeUp(true);
        }
    }

    /**
     * The fast flag skips the 150 ms guard. Example: with lastPushTime at 1000, a non-fast push at
     * 1100 is dropped because 1100 is not greater than 1150, while one at 1151 goes through. With
     * an empty stack the screen is only queued until pushQueue runs, and lastPushTime is not
     * updated.
     */
    void pushFragment(BeekeeperBaseFragment f, boolean fast) {
        if (getActivity() != null) {
            dismissOverlays();
            if (System.currentTimeMillis() > lastPushTime + 150 || fast) { // Avoid multiple quick pushes
                if (tagStack.empty()) {
                    pushQueue.add(f);
                } else {
                    if (lastTransaction != null) {
                        lastTransaction.setCustomAnimations(0, 0);
                        lastTransaction = null;
                    }
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    Fragment oldTop = getChildFragmentManager()
                            .findFragmentByTag(tagStack.peek());
                    if (oldTop != null) {
                        // Detaching rather than removing keeps the old top in the manager, so
                        // onBackPressed can find it by its tag and attach it again.
                        transaction.detach(oldTop);
                    }
                    String tag = StringUtils.generateTag();
                    transaction.add(R.id.beekeeper_fragmentholder, f, tag);
                    tagStack.push(tag);
                    transaction.commitAllowingStateLoss();
                    lastTransaction = transaction;
                    setHomeUp(tagStack.size() > 1);
                    activity.invalidateOptionsMenu();
                    lastPushTime = System.currentTimeMillis();
                }
            }
        }
    }

    public void pushFragment(BeekeeperBaseFragment f) {
        pushFragment(f, false);
    }

    /**
     * Returns true when the top screen consumed the press or a screen was popped. It returns false
     * with only one screen left, an empty stack or no activity, so the caller can handle back
     * itself. The keyboard is hidden first.
     */
    public boolean onBackPressed() {
        boolean pressHandled = false;
        if (getActivity() != null) {
            dismissOverlays();
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (!tagStack.isEmpty()) {
                if (lastTransaction != null) {
                    lastTransaction.setCustomAnimations(0, 0);
                    lastTransaction = null;
                }
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                BeekeeperBaseFragment top = (BeekeeperBaseFragment) getChildFragmentManager()
                        .findFragmentByTag(tagStack.peek());
                if (top != null) {
                    // The top screen gets the first chance to handle back; only if it declines and
                    // is not the root is it removed and the screen below reattached.
                    if (top.onBackPressed()) {
                        pressHandled = true;
                    } else if (tagStack.size() > 1) {
                        tagStack.pop();
                        transaction.remove(top);
                        Fragment newTop = getChildFragmentManager()
                                .findFragmentByTag(tagStack.peek());
                        if (newTop != null) {
                            transaction.attach(newTop);
                            transaction.commitAllowingStateLoss();
                            lastTransaction = transaction;
                            setHomeUp(tagStack.size() > 1);
                            activity.invalidateOptionsMenu();
                            pressHandled = true;
                        }
                    }
                }
            }
        }
        return pressHandled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!tagStack.empty()) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tagStack.peek());
            if (fragment != null) {
                fragment.onCreateOptionsMenu(menu, inflater);
            }
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItemCompat.setShowAsAction(menu.getItem(i), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
        setTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onBackPressed();
        }
        return (!tagStack.empty() && getChildFragmentManager().findFragmentByTag(tagStack.peek())
                .onOptionsItemSelected(item));
    }

    /**
     * Pops every tag and removes its fragment in one transaction; tags whose fragment can't be
     * found are still dropped. Without an activity the stack is left as it is.
     */
    public void clearStack() {
        if (getActivity() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            while (!tagStack.isEmpty()) {
                Fragment f = getChildFragmentManager().findFragmentByTag(tagStack.pop());
                if (f != null) {
                    transaction.remove(f);
                }
            }
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onAuthError401(String message) {
        backend.clearLoginData();
        login = 401;
        if (configLoaded && beekeeperConfig.isLoginWithDeviceAllowed()) {
            Device device = new Device(getActivity(), beekeeperConfigUI.getGcmId(), preferences);
            backend.checkPushRegistration(device);
        } else {
            showLogin(message);
        }
    }

    @Override
    public void onAuthError402(String message) {
        showMailVerification(message);
    }

    /**
     * Returns false for intents the backend doesn't recognise, leaving all state unchanged. A
     * notification queues home, then the list for its type, then a detail screen when single is
     * set. Example: a single conversation with data_id 7 queues home, conversations and
     * messages(7); after pushQueue the messages screen is visible and back returns to
     * conversations. Any other recognised intent supplies a code and sets logout.
     */
    public boolean handleIntent(Intent intent) {
        boolean handledIntent = false;
        if (backend.isBeekeeperIntent(intent)) {
            clearStack = true;
            if ("ch.beekeeeper.action.notification".equals(intent.getAction())) {
                Notification.DataType type = Notification.DataType
                        .valueOf(intent.getStringExtra("data_type"));
                pushQueue.add(homeProvider.get());
                // Types other than conversation, post and comment queue only the home screen.
                switch (type) {
                    case conversation:
                        pushQueue.add(conversationsProvider.get());
                        notificationHelper.removeMessageNotifications();
                        break;
                    case post:
                    case comment:
                        pushQueue.add(notificationsProvider.get());
                        notificationHelper.removeNotificationNotifications();
                        break;
                }
                if (intent.getBooleanExtra("single", false)) {
                    switch (type) {
                        case conversation:
                            pushQueue.add(BeekeeperMessages.newInstance(
                                    intent.getIntExtra("data_id", 0)));
                            break;
                        case post:
                            pushQueue.add(BeekeeperStreamComments.newInstance(
                                    intent.getIntExtra("data_id", 0)));
                            break;
                        case comment:
                            // A comment detail needs both the post id and the comment id; a
                            // missing extra defaults to 0.
                            pushQueue.add(BeekeeperStreamComments.newInstance(
                                    intent.getIntExtra("post_id", 0),
                                    intent.getIntExtra("data_id", 0)));
                            break;
                    }
                }
            } else {
                // Needs the intent to carry a data URI with at least one path segment.
                code = intent.getData().getPathSegments().get(0);
                logout = true;
            }
            handledIntent = true;
        }
        return handledIntent;
    }

    /**
     * Read-once: returns the stored code and resets it to an empty string; before any link intent
     * it returns null.
     */
    public String getCode() {
        String tmpCode = code;
        code = "";
        return tmpCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (String tag : tagStack) {
            getChildFragmentManager().findFragmentByTag(tag)
                    .onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The title comes from the top screen; with self styling it is wrapped in a font tag in the
     * action colour. Example: action colour 0xFF3366CC masked with 0xFFFFFF drops alpha and
     * formats as "#3366CC". The title is HTML-escaped so markup shows as text. An empty title
     * clears the bar; with no action bar or no top screen nothing changes.
     */
    public void setTitle() {
        BeekeeperBaseFragment topFragment = null;
        if (!tagStack.isEmpty()) {
            topFragment = (BeekeeperBaseFragment) getChildFragmentManager()
                    .findFragmentByTag(tagStack.peek());
        }
        if (activity.getSupportActionBar() != null && topFragment != null) {
            String title = topFragment.getTitle();
            Spanned titleColored;
            if (TextUtils.isEmpty(title)) {
                titleColored = new SpannableString("");
            } else if (beekeeperConfig.selfStylingAllowed()) {
                String hex = String.format("#%06X", (0xFFFFFF & colors.getAction()));
                titleColored = Html.fromHtml("<font color='" + hex + "'>" + TextUtils.htmlEncode(title) + "</font>");
            } else {
                titleColored = new SpannableString(title);
            }
            activity.getSupportActionBar().setTitle(titleColored);
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BeekeeperColors getColors() {
        return colors;
    }

    /**
     * Colours apply only with self styling and while the fragment is added; otherwise the action
     * bar keeps its current look.
     */
    private void colorActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (beekeeperConfig.selfStylingAllowed()) {
            if (actionBar != null && isAdded()) {
                view.setBackgroundColor(colors.getBackground());
                int actionBarColor = colors.getMain();
                Drawable upArrow = getResources().getDrawable(
                        R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                // SRC_ATOP paints the action colour only where the arrow is drawn, keeping its
                // shape.
                upArrow.setColorFilter(colors.getAction(), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
                actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
                colorStatusBar(actionBarColor);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void colorStatusBar(int actionBarColor) {
        // Status bar colouring exists only from Lollipop on; a dark main colour reuses the action
        // bar colour, any other main colour gives black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (colors.isDarkMain()) {
                window.setStatusBarColor(actionBarColor);
            } else {
                window.setStatusBarColor(Color.BLACK);
            }
        }
    }

    /**
     * Enables and displays the up button together; does nothing when the activity has no action
     * bar.
     */
    private void setHomeUp(boolean homeUp) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(homeUp);
            actionBar.setDisplayHomeAsUpEnabled(homeUp);
        }
    }

    /**
     * Overlay helpers for child screens; the loading and failed overlays are never both visible,
     * and pushes, back presses and root changes dismiss both first.
     */
    public void showLoadingOverlay() {
        view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);
    }

    public void dismissOverlays() {
        view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
        view.findViewById(R.id.loading_failed_overlay).setVisibility(View.GONE);
    }

    /**
     * Returns the overlay's button so the caller can attach its own retry action.
     */
    public Button showLoadingFailedOverlay(String text) {
        view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
        view.findViewById(R.id.loading_failed_overlay).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.loading_failed_text)).setText(text);
        return (Button) view.findViewById(R.id.loading_failed_btn);
    }

}
