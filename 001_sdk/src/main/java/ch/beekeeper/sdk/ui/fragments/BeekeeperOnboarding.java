/*
 * Shows a three-page introduction in a ViewPager fed by OnboardingPagerAdapter, with dot
 * indicators, next/back links and start/end buttons that cross-fade as the user swipes. onCreate
 * reads the initialize flag and builds the adapter, onCreateView wires views and click handlers,
 * and onActivityCreated injects beekeeperConfig before theme() reads it. onPageScrolled sets every
 * indicator and button alpha from position plus offset. The end button either clears the stack and
 * initializes the SDK, or sets finish and backs out, which stops onBackPressed from paging
 * backward.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.core.model.OnboardingPage;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.OnboardingPagerAdapter;

import javax.inject.Inject;

public class BeekeeperOnboarding extends BeekeeperBaseFragment implements ViewPager.OnPageChangeListener {

    private static String INITIALIZE = "initialize";

    private OnboardingPagerAdapter adapter;
    private ViewPager pager;
    private Button startButton;
    private Button endButton;
    private View view;
    private TextView nextButton;
    private TextView backButton;

    @Inject
    BeekeeperConfig beekeeperConfig;

    public static BeekeeperOnboarding newInstance(boolean initialize) {
        BeekeeperOnboarding fragment = new BeekeeperOnboarding();
        Bundle args = new Bundle();
        args.putBoolean(INITIALIZE, initialize);
        fragment.setArguments(args);
        return fragment;
    }

    private Drawable[] pageIndicators = new Drawable[3];
    /**
     * Page count; must match the three pages built in onCreate and the three indicator slots,
     * since onPageScrolled indexes both by position and derives the button fades from it.
     */
    private int length = 3;
    /**
     * True for the first-run flow: hides the action bar and makes the end button initialize the
     * SDK instead of closing; stays false when no argument was passed.
     */
    private boolean initialize;

    public BeekeeperOnboarding() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(INITIALIZE)) {
            initialize = args.getBoolean(INITIALIZE);
        }

        setHideActionBar(initialize);

        OnboardingPage[] pages = {
                new OnboardingPage(R.drawable.beekeeper_onboarding_stream, R.string.label_onboarding_page1),
                new OnboardingPage(R.drawable.beekeeper_onboarding_messages, R.string.label_onboarding_page2),
                new OnboardingPage(R.drawable.beekeeper_onboarding_notifications_alt, R.string.label_onboarding_page3)
        };

        // Built once per fragment instance, so a recreated view in onCreateView attaches the same
        // adapter.
        adapter = new OnboardingPagerAdapter(getChildFragmentManager(), pages);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_onboarding, container, false);

        pager = (ViewPager) view.findViewById(R.id.beekeeper_onboarding_pager);
        pager.setAdapter(adapter);

        pageIndicators[0] = newBackground();
        setBackground(view.findViewById(R.id.beekeeper_onboarding_page_info1), pageIndicators[0]);
        pageIndicators[1] = newBackground();
        setBackground(view.findViewById(R.id.beekeeper_onboarding_page_info2), pageIndicators[1]);
        pageIndicators[2] = newBackground();
        setBackground(view.findViewById(R.id.beekeeper_onboarding_page_info3), pageIndicators[2]);

        // Dots stay invisible until onPageScrolled first sets their alpha.
        for (Drawable pageIndicator : pageIndicators) {
            pageIndicator.setAlpha(0);
        }

        startButton = (Button) view.findViewById(R.id.beekeeper_onboarding_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        });

        endButton = (Button) view.findViewById(R.id.beekeeper_onboarding_end);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (initialize) {
                    beekeeperFragment.clearStack();
                    beekeeperFragment.initializeBeekeeper();
                } else {
                    // finish is set before delegating so that this fragment's onBackPressed, if
                    // consulted, returns false instead of stepping the pager back a page.
                    finish = true;
                    beekeeperFragment.onBackPressed();
                }

            }
        });

        nextButton = (TextView) view.findViewById(R.id.beekeeper_onboarding_next);
        nextButton.setTextColor(colors.getMainText());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
        backButton = (TextView) view.findViewById(R.id.beekeeper_onboarding_back);
        backButton.setTextColor(colors.getMainText());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        });

        pager.setOnPageChangeListener(this);


        return view;
    }

    private boolean finish = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Injection must come before theme(), which reads beekeeperConfig; theme() also needs the
        // views inflated in onCreateView.
        ApplicationGraphUtils.inject(getActivity(), this);
        theme();
    }

    private Drawable newBackground() {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(colors.getMainText());


        return drawable;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Cross-fade page indicators and navigation buttons with the scroll progress
        int alpha = Math.round(200 * positionOffset);
        // alpha runs 0 to 200 with the offset, so the current dot fades 255 to 55 while the next
        // rises 55 to 255; at offset 0.5 both are 155.
        pageIndicators[position].setAlpha(255 - alpha);
        // The last page has no following dot; the guard keeps position + 1 inside the three-slot
        // array.
        if (position < length - 1) {
            pageIndicators[position + 1].setAlpha(alpha + 55);
        }
        backButton.setAlpha(position + positionOffset);
        // With length 3 this is 2 - (position + offset): fully opaque through page 1, then fading
        // out toward the last page, e.g. 0.5 halfway from page 1 to 2.
        nextButton.setAlpha(1 - (position + positionOffset - length + 2));
        if (position == 0) {
            startButton.setVisibility(View.VISIBLE);
            startButton.setAlpha(1 - positionOffset);
        } else {
            startButton.setVisibility(View.GONE);
        }

        // The end button appears once scrolling passes page 1; alphaEnd is the progress of the
        // final swipe, so position 1 at offset 0.25 gives 0.25, reaching 1 on the last page.
        if (position + positionOffset > length - 2) {
            float alphaEnd = position + positionOffset - length + 2;
            endButton.setVisibility(View.VISIBLE);
            endButton.setAlpha(alphaEnd);

        } else {
            endButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void theme() {

        // Button fills change only when self-styling is allowed; a light fill is picked for a dark
        // main color and a dark fill otherwise, for contrast.
        if (beekeeperConfig.selfStylingAllowed()) {
            if (colors.isDarkMain()) {
                startButton.setBackgroundResource(R.drawable.beekeeper_filled_button_light);
                endButton.setBackgroundResource(R.drawable.beekeeper_filled_button_light);
            } else {
                startButton.setBackgroundResource(R.drawable.beekeeper_filled_button_dark);
                endButton.setBackgroundResource(R.drawable.beekeeper_filled_button_dark);
            }
        }

        startButton.setTextColor(colors.getMain());
        endButton.setTextColor(colors.getMain());

        View divider = view.findViewById(R.id.beekeeper_onboarding_divider);
        divider.setBackgroundColor(colors.getMainText());

        view.setBackgroundColor(colors.getMain());
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the press paged back; on page 0, or after the end button set finish,
        // returns false so the caller handles it.
        boolean result = true;


        int pos = pager.getCurrentItem();
        if (pos > 0 && !finish) {
            pager.setCurrentItem(pos - 1, true);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public String getTitle() {
        return getString(R.string.btn_show_intro);
    }
}
