/*
 * Shows the app's podcast screens as a plain list and starts the one tapped. Titles and screen
 * classes sit in two parallel arrays, so a row's position picks both the title it shows and the
 * Activity it starts. The overrides report to the AndromoActivity base that this screen has a
 * toolbar, is not a detail screen and has no parent to go Up to. They also give "Main" as its
 * analytics type.
 */
package teldedor.radiovietnam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen, which the launcher opens and Up from every screen returns to. It lists the
 * podcast screens by title and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Must keep the same order and length as PODCAST_SCREENS: row i shows title i and opens screen
     * i.
     */
    private static final int[] PODCAST_TITLES = {
        R.string.Podcast6562_activity_title,
        R.string.Podcast6568_activity_title,
        R.string.Podcast6569_activity_title,
        R.string.Podcast6574_activity_title,
        R.string.Podcast26216_activity_title,
        R.string.Podcast26217_activity_title,
        R.string.Podcast_1606938725_8c8c47c466_activity_title,
    };
    private static final Class<?>[] PODCAST_SCREENS = {
        Podcast6562.class,
        Podcast6568.class,
        Podcast6569.class,
        Podcast6574.class,
        Podcast26216.class,
        Podcast26217.class,
        Podcast_1606938725_8c8c47c466.class,
    };

    @Override
    protected void setContentView() {
        // The layout must hold a ListView with id list, which onCreate looks up.
        setContentView(R.layout.main_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[PODCAST_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are resolved once, when the screen is created.
            titles[i] = getString(PODCAST_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes PODCAST_SCREENS directly; the list has PODCAST_TITLES.length rows,
        // so the index stays in range while both arrays are the same length.
        startActivity(new Intent(this, PODCAST_SCREENS[position]));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty: no screen sits above this one.
        return new String[0];
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }
}
