/*
 * Dagger module for the UI layer. It declares the fragments whose @Inject fields the graph may
 * fill, pulls in BeekeeperCoreModule, and supplies BeekeeperColors built from the app's color
 * resources plus the injected BeekeeperConfig. BeekeeperUiApplication creates it with itself as
 * the application. BeekeeperUiModule$$ModuleAdapter calls providesBeekeeperColors each time
 * BeekeeperColors is requested.
 */
package ch.beekeeper.sdk.ui.dagger;

import android.content.res.Resources;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.config.BeekeeperColors;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.dagger.BeekeeperCoreModule;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes;
import ch.beekeeper.sdk.ui.fragments.BeekeeperConversations;
import ch.beekeeper.sdk.ui.fragments.BeekeeperDiscoverStreams;
import ch.beekeeper.sdk.ui.fragments.BeekeeperHome;
import ch.beekeeper.sdk.ui.fragments.BeekeeperHtml;
import ch.beekeeper.sdk.ui.fragments.BeekeeperImage;
import ch.beekeeper.sdk.ui.fragments.BeekeeperImages;
import ch.beekeeper.sdk.ui.fragments.BeekeeperLandingScreen;
import ch.beekeeper.sdk.ui.fragments.BeekeeperLicenses;
import ch.beekeeper.sdk.ui.fragments.BeekeeperLogin;
import ch.beekeeper.sdk.ui.fragments.BeekeeperMailVerification;
import ch.beekeeper.sdk.ui.fragments.BeekeeperMembers;
import ch.beekeeper.sdk.ui.fragments.BeekeeperMessages;
import ch.beekeeper.sdk.ui.fragments.BeekeeperNotifications;
import ch.beekeeper.sdk.ui.fragments.BeekeeperOnboarding;
import ch.beekeeper.sdk.ui.fragments.BeekeeperOnboardingPage;
import ch.beekeeper.sdk.ui.fragments.BeekeeperPostLikes;
import ch.beekeeper.sdk.ui.fragments.BeekeeperProfile;
import ch.beekeeper.sdk.ui.fragments.BeekeeperProfileEdit;
import ch.beekeeper.sdk.ui.fragments.BeekeeperRegister;
import ch.beekeeper.sdk.ui.fragments.BeekeeperSelfServiceLogin;
import ch.beekeeper.sdk.ui.fragments.BeekeeperSettings;
import ch.beekeeper.sdk.ui.fragments.BeekeeperSignUp;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStream;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStreamAddPost;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStreamBase;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStreamByLabel;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStreamComments;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStreamSettings;
import ch.beekeeper.sdk.ui.fragments.BeekeeperUserDirectory;
import ch.beekeeper.sdk.ui.fragments.BeekeeperUsers;

import dagger.Provides;

/**
 * complete = false lets bindings such as BeekeeperConfig come from other modules in the graph. A
 * fragment missing from injects cannot be injected through this graph, and any change to this list
 * must also be made in the adapter's INJECTS array in the same order.
 */
@dagger.Module(complete = false, includes = BeekeeperCoreModule.class, injects = {
		BeekeeperFragment.class, BeekeeperConversations.class,
		BeekeeperDiscoverStreams.class, BeekeeperHome.class, BeekeeperHtml.class,
		BeekeeperLandingScreen.class, BeekeeperLicenses.class,
		BeekeeperLogin.class, BeekeeperMailVerification.class,
		BeekeeperMessages.class, BeekeeperNotifications.class,
		BeekeeperOnboarding.class, BeekeeperOnboardingPage.class,
		BeekeeperProfile.class, BeekeeperProfileEdit.class,
		BeekeeperRegister.class, BeekeeperSelfServiceLogin.class,
		BeekeeperSettings.class, BeekeeperSignUp.class, BeekeeperStream.class,
		BeekeeperStreamAddPost.class, BeekeeperStreamBase.class,
		BeekeeperStreamComments.class, BeekeeperStreamByLabel.class,
		BeekeeperStreamSettings.class, BeekeeperUsers.class,
		BeekeeperUserDirectory.class, BeekeeperMembers.class, BeekeeperPostLikes.class,
        BeekeeperCommentLikes.class,BeekeeperImage.class, BeekeeperImages.class}, library = true)
public class BeekeeperUiModule {

    private static final Object MONITOR = new Object();
    // Source of the Resources that providesBeekeeperColors reads; it is set once by the
    // constructor.
    private final BeekeeperCoreApplication application;
    private BeekeeperConfigUI config;

    public BeekeeperUiModule(BeekeeperCoreApplication application) {
        this.application = application;
    }

    // Not scoped as a singleton, so every injection point that asks for BeekeeperColors gets a new
    // instance read from the resources at that moment.
    @Provides
    public BeekeeperColors providesBeekeeperColors(BeekeeperConfig config) {
        // Resources are taken from the application passed in at construction, not from an
        // activity.
        Resources res = this.application.getResources();
        // The color arguments are positional ints in this order: main, main text, action,
        // background, background text, light text and dark text, followed by config. Because all
        // seven share the int type, swapping two of them compiles without error but swaps those
        // colors.
        return new BeekeeperColors(res.getColor(R.color.beekeeper_main), res.getColor(R.color.beekeeper_main_text),
                res.getColor(R.color.beekeeper_action), res.getColor(R.color.beekeeper_background),
                res.getColor(R.color.beekeeper_background_text), res.getColor(R.color.beekeeper_text_light),
                res.getColor(R.color.beekeeper_text_dark), config);
    }

}
