/*
 * Hosts a five-tab pager of entry forms for insulin, carbohydrate, glucose, sport and comment. It
 * opens at a page chosen through SetPage before the view is created. Selecting a page asks every
 * child fragment that implements IFragmentRefresh to refresh, and the tabs are linked to the pager
 * in a runnable posted to the tab layout.
 */
package hu.e77.droid.enaplo.fragment;

import android.os.Bundle;
import android.os.Handler;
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

public class TabFragment extends Fragment {

    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Must match the cases in MyAdapter's getItem and getPageTitle, which return null for any
     * other position.
     */
    public final int int_items = 5;
    /**
     * Index of the page to open with; it stays 0 unless SetPage is called.
     */
    int page;

    /**
     * Takes effect only if called before onCreateView reads page; returns this so it can be
     * chained after the constructor.
     */
    public TabFragment SetPage(int page){
        this.page = page;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tablayout, null);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        FragmentManager fm = getChildFragmentManager();
        MyAdapter adapter = new MyAdapter(fm);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(page);
        // For page 4 the tab is also selected directly, 100 ms later, besides the setCurrentItem
        // call above; getTabAt returns null if the tabs have not been created by then.
        if (page == 4) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabLayout.getTabAt(page).select();
                }
            }, 100);
        }
        final FragmentManager fragmentManager = fm;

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
            return int_items;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new form on each call; positions 0 to 4 follow the same order as the titles
            // in getPageTitle.
            switch (position) {
                case 0:
                    return new AddInsulinFragment();
                case 1:
                    return new AddCarbohydrateFragment();
                case 2:
                    return new AddGlucoseFragment();
                case 3:
                    return new AddSportFragment();
                case 4:
                    return new AddCommentFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getActivity().getResources().getString(R.string.insulin);
                case 1:
                    return getActivity().getResources().getString(R.string.carbohydrate);
                case 2:
                    return getActivity().getResources().getString(R.string.glucose);
                case 3:
                    return getActivity().getResources().getString(R.string.sport);
                case 4:
                    return getActivity().getResources().getString(R.string.comment);
            }
            return null;
        }
    }
}
