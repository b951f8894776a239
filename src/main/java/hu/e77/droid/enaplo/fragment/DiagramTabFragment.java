/*
 * Hosts a tabbed pager with one DiagramFragment page per period length in days, each tab titled
 * from the statistic_days format string. Selecting a page asks every child fragment that
 * implements IFragmentRefresh to refresh, and the tabs are attached to the pager only after the
 * view setup has returned.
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

public class DiagramTabFragment extends Fragment {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Period lengths in days, one page each; a pager position indexes this array, and its length
     * is the page count.
     */
    static final int[] days = new int[]{7, 14,30,60,90};
    class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            if (position < 0 || position >= days.length) return null;
            // One is subtracted because setDays counts days back from the end date, e.g. the 30
            // entry moves the start 29 days back.
            return new DiagramFragment().setDays(days[position] - 1);
        }
        @Override
        public int getCount() {
            return days.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            if (position < 0 || position >= days.length) return null;
            // The day count fills the format string, e.g. 14 for position 1.
            return String.format(getActivity().getResources().getString(R.string.statistic_days), days[position]);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablayout, null);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));



        FragmentManager fragmentManager = getChildFragmentManager();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Walks all fragments of the child manager, the same manager the adapter adds its
                // pages to.
                for (Fragment fragment : fragmentManager.getFragments())
                    if(fragment instanceof IFragmentRefresh)
                        ((IFragmentRefresh)fragment).refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Posted so setupWithViewPager runs after this method returns; it builds the tabs from the
        // adapter's page titles, so the adapter must already be set.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });


        return view;
    }
}
