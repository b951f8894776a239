/*
 * Builds a tabbed pager of statistics pages, one for each entry in days, each page a
 * StatisticFragment covering that many days. Selecting a page asks every child fragment that
 * implements IFragmentRefresh to refresh.
 */
package hu.e77.droid.enaplo.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.e77.droid.enaplo.IFragmentRefresh;
import hu.e77.droid.enaplo.R;

public class StatisticTabFragment extends Fragment {


    /**
     * Tab lengths in days. getItem passes each length minus one to setDays, so the 7 tab starts 6
     * days back, and the query's stop date one day past the to date spans the seventh.
     */
    static final int[] days = {7, 14, 30, 60, 90};

    public ViewPager viewPager;
    public TabLayout tabLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tablayout, null);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        final FragmentManager fragmentManager = getChildFragmentManager();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Refreshes every child fragment the manager holds, not only the page just
                // selected.
                for (Fragment f : fragmentManager.getFragments())
                    if (f instanceof IFragmentRefresh)
                        ((IFragmentRefresh) f).refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Link the tabs to the pager once the layout has been posted
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        return view;
    }


    class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return days.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (position < 0 && position >= days.length) {
                return null;
            }
            // Builds a new fragment on each call; FragmentPagerAdapter calls this only when it
            // holds no fragment for the position.
            return new StatisticFragment().setDays(days[position] - 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position < 0 && position >= days.length) {
                return null;
            }
            // The title format is filled with the full day count, such as 30, not with the value
            // passed to setDays.
            return String.format(getActivity().getResources().getString(R.string.statistic_days), days[position]);
        }
    }
}
