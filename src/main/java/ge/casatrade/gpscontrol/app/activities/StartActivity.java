/*
 * Runs first-launch onboarding as a five-page ViewPager: a language page, three explanation pages,
 * then a start page. Swiping is turned off. Pages change only through the fragments' listener
 * callbacks and the back button, which call setCurrentItem. While a page scrolls, the background
 * blends between per-page colours. The language choice goes to AppPrefs and to the kept
 * explanation fragments. The start page clears the first-launch flag and opens LoginActivity.
 */
package ge.casatrade.gpscontrol.app.activities;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.adapters.TripPagerAdapter;
import ge.casatrade.gpscontrol.app.events.BilingualText;
import ge.casatrade.gpscontrol.app.fragments.onboarding.ExplanationFragment;
import ge.casatrade.gpscontrol.app.fragments.onboarding.LanguageFragment;
import ge.casatrade.gpscontrol.app.fragments.onboarding.StartFragment;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.helper.DeactivableViewPager;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class StartActivity extends AppCompatActivity
        implements ExplanationFragment.ExplanationListener, LanguageFragment.LanguageListener, StartFragment.StartListener
{
    DeactivableViewPager pager;
    TripPagerAdapter adapter;
    /**
     * This stays null until loadPageColors runs, and the scroll listener reads it, so
     * loadPageColors must come before setupPager.
     */
    Integer[] pageColors = null;
    final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * The three explanation fragments are kept here so that a language choice can update the text
     * they already show.
     */
    final ArrayList<ExplanationFragment> pages = new ArrayList<>();

    // Returns the current page shifted by offset, or the first page when moving on from the last one
    private int offsetPageIndex(int offset)
    {
        // With five pages, index 2 with offset 1 gives 3 and with offset -1 gives 1. From index 4,
        // offset 1 gives 0 and offset -1 gives 3.
        if ((adapter.getCount() - 1) > pager.getCurrentItem() || offset < 0)
        {
            // A negative offset always takes this branch, so index 0 with offset -1 would give -1.
            // onBackPressed only calls it away from page 0.
            return pager.getCurrentItem() + offset;
        }
        return 0;
    }

    /**
     * There is one colour per adapter page, in adapter order. Index i is the background once page
     * i has settled.
     */
    private void loadPageColors()
    {
        int page1 = ContextCompat.getColor(this, R.color.background_color);
        int page2 = ContextCompat.getColor(this, R.color.colorAccentDark);
        int page3 = ContextCompat.getColor(this, R.color.moving_green);
        int page4 = ContextCompat.getColor(this, R.color.colorPrimaryOneLess);
        int page5 = ContextCompat.getColor(this, R.color.background_color);
        pageColors = new Integer[]{
                page1,
                page2,
                page3,
                page4,
                page5
        };
    }

    private void setupPager()
    {
        pager = findViewById(R.id.fragment_holder);
        // Paging starts off and is switched on only while a scroll is under way, so programmatic
        // page changes can run while finger swipes are blocked.
        pager.setPagingEnabled(false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Example: at position 1 with positionOffset 0.5, the background is halfway
                // between pageColors[1] and pageColors[2]. At position 4, the last page, there is
                // no next colour, so pageColors[4] is used.
                if (position < (adapter.getCount() - 1) && position < (pageColors.length - 1)) {
                    pager.setBackgroundColor((Integer) colorEvaluator.evaluate(positionOffset,
                            pageColors[position], pageColors[position + 1]));
                }
                else
                {
                    pager.setBackgroundColor(pageColors[pageColors.length - 1]);
                }
            }

            @Override
            public void onPageSelected(int position){}

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Once the scroll is back to idle, paging is disabled again.
                pager.setPagingEnabled(state != ViewPager.SCROLL_STATE_IDLE);
            }
        });

        BilingualText histBody = new BilingualText();
        histBody.setEnglish("Quickly and easily check where your devices have been at any given time.");
        histBody.setGeorgian("გააკონტროლეთ სად იმყოფებოდნენ თქვენი მოწყობილობები დროის ნებისმიერ მონაკვეთში");

        BilingualText histTitle = new BilingualText("History", "ისტორია", "");

        BilingualText mapBody = new BilingualText();
        mapBody.setEnglish("With the help of live map monitoring all of your devices is a breeze.");
        mapBody.setGeorgian("აპლიკაცია გაძლევთ საშუალებას მარტივად აკონტროლოთ თქვენი ავტომობილები ლაივ რეჟიმში.");

        BilingualText mapTitle = new BilingualText("Live Map", "მონიტორინგი", "");

        BilingualText notifBody = new BilingualText();
        notifBody.setEnglish("Anytime, anywhere receive important alarms and notifications about state of your devices.");
        notifBody.setGeorgian("ნებისმიერ დროს და ადგილას მიიღეთ საჭირო შეტყობინებები თქვენი ავტომობილების შესახებ");

        BilingualText notifTitle = new BilingualText("Notifications", "შეტყობინებები", "");

        // The pages list holds live, history and notifications in that order, which are adapter
        // indices 1, 2 and 3.
        pages.add(ExplanationFragment.newInstance(R.drawable.exp_page_live, mapTitle, mapBody));
        pages.add(ExplanationFragment.newInstance(R.drawable.exp_page_history, histTitle, histBody));
        pages.add(ExplanationFragment.newInstance(R.drawable.exp_page_notifications, notifTitle, notifBody));

        adapter = new TripPagerAdapter(getSupportFragmentManager());
        // Adapter order: 0 is the language page, 1 to 3 are the explanations, 4 is the start page.
        // Skip and the colour table both rely on the start page being last.
        adapter.addFragment(new LanguageFragment(), getString(R.string.info));
        adapter.addFragment(pages.get(0), getString(R.string.exp_live));
        adapter.addFragment(pages.get(1), getString(R.string.exp_history));
        adapter.addFragment(pages.get(2), getString(R.string.exp_notifications));
        adapter.addFragment(new StartFragment(), getString(R.string.exp_notifications));
        pager.setAdapter(adapter);
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);
    }

    @Override
    public void onStartRequested()
    {
        // The flag is cleared before LoginActivity is started. This activity is not finished here.
        AppPrefs.setFirstLaunch(this, false);
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void onNextRequested()
    {
        pager.setCurrentItem(offsetPageIndex(1), true);
    }

    @Override
    public void onSkipRequested()
    {
        // Skip jumps straight to the final start page, index 4 with five pages.
        pager.setCurrentItem(adapter.getCount() - 1, true);
    }

    @Override
    public void onBackPressed()
    {
        if (pager.getCurrentItem() != 0)
        {
            pager.setCurrentItem(offsetPageIndex(-1), true);
        }
        else
        {
            // From the first page, back closes this activity and the activities below it in the
            // task.
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Colours must be loaded before setupPager attaches the scroll listener that reads them.
        loadPageColors();
        setupPager();

        // If the launching intent carries the boolean extra "huawei" set to true, a dialog about a
        // Google Maps problem is shown over the onboarding.
        if(getIntent().getBooleanExtra("huawei", false)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Google Maps პრობლემა!");
            builder.setMessage("როგორც ჩანს არ გიმუშავებთ Google-ის რუკა. პრობლემა სავარაუდოდ მოდის Google-ის მხრიდან. \n\n" +
                    "მეტი დეტალისთვის გთხოვთ დაგვიკავშირდეთ:\n\n(+000) 00 000 000");
            builder.show();
        }
    }

    @Override
    public void onEnglishChosen()
    {
        // 0 stands for English and 1 for Georgian, the same numbers LocaleBaseActivity reads. This
        // activity does not extend LocaleBaseActivity, so its own locale stays as it is. The
        // explanation fragments are switched directly instead.
        AppPrefs.setLanguage(this, 0);
        pager.setCurrentItem(offsetPageIndex(1), true);
        for(ExplanationFragment frag : pages)
            frag.setLanguage(0);
    }

    @Override
    public void onGeorgianChosen()
    {
        AppPrefs.setLanguage(this, 1);
        pager.setCurrentItem(offsetPageIndex(1), true);
        for(ExplanationFragment frag : pages)
            frag.setLanguage(1);
    }
}
