package com.alrefen.imcreader.renderer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.renderer.pageviews.BasePageView;
import com.alrefen.imcreader.renderer.pageviews.ScrollPageView;
import com.alrefen.imcreader.renderer.pageviews.SinglePageView;
import com.alrefen.imcreader.renderer.pageviews.SpreadPageView;
import com.alrefen.imcreader.util.SupportUtilities;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

/**
 * Implimentation for a ViewPager page using a Fragment class.
 * Each page is a separate fragment.
 * 
 * This class may start additional fragments if we need to display a stack of pages at the same location.
 * 
 * If the page is not a spread (two pages side by side) then
 * we will use a <code>SinglePageView</code> for both portrait or landscape.
 * 
 * For a spread (two pages side by side) in landscape mode then a <code>SpreadPageView</code> is used.
 * 
 * @category Class
 *
 */
public class PDFFragment extends Fragment implements ViewPager.OnPageChangeListener
{

	protected int page;
	protected int position;

	protected int lastPage = 10241024;
	private boolean pagingEnabled = false;
	protected int pageCountForStack;
	protected int pdfPage;

	private VerticalViewPager verticalViewPager;
	private BasePageView basePageView;
	private boolean rebuildPage = false;

	private boolean currentOrientationIsLandscape = false;

	private int currentViewPagerPage = 0;
	
	/**
	 * Create a new page.
	 * 
	 * @param page The page to render
	 * @param position The position of the page
	 * @return A newly constructed <code>PDFFragment</code>.
	 */
	public static PDFFragment init(int page, int position)
	{
		Log.v("IMCReader", "?? PDFFramgment init start");
		PDFFragment fragment = new PDFFragment();
		fragment.setPage(page, position);
		// page and position are held only in fields, not in an arguments bundle. Retaining the
		// instance keeps them across a configuration change such as rotation.
		fragment.setRetainInstance(true);

		Log.v("IMCReader", "?? PDFFramgment init end");

		return fragment;
	}

	/**
	 * Picks one of three layouts. A stack of more than one page with paging enabled gives a
	 * vertical pager. A stack of more than one without paging gives a scroll view. A stack count
	 * of 0 or 1 gives a single page, or a spread in landscape.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v("IMCReader", "?? PDFFramgment onCreateView start");

		currentOrientationIsLandscape = SupportUtilities.isLandscape(this.getActivity());
		// The activity's current page is captured once here and handed to every page view built
		// below.
		currentViewPagerPage = ((RendererActivity) this.getActivity()).getCurrentPage();

		View pageView = null;
		// In landscape page is a screen; its stack's index is the stack's portrait position.
		pdfPage = currentOrientationIsLandscape ? IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(page) : page;
		pagingEnabled = IssuePDF.getInstance().isPagingEnabled(pdfPage);
		pageCountForStack = IssuePDF.getInstance().getStackPageCount(pdfPage);
		if (pageCountForStack > 1 && pagingEnabled) // a stack of pages, paged vertically
		{
			verticalViewPager = new VerticalViewPager(this.getActivity());
			// Each vertical pager needs its own view id. The fragment adapter adds child fragments
			// to the container by id, so two pagers sharing an id could receive each other's
			// pages.
			verticalViewPager.setId(SupportUtilities.generateViewId());
			// Keeps one neighbouring stack page built on each side of the visible one.
			verticalViewPager.setOffscreenPageLimit(1);
			// The scroll-state callback reads verticalViewPager directly. It is registered only
			// here, where that field is set.
			verticalViewPager.setOnPageChangeListener(this);
			verticalViewPager.setTag("VerticalViewPager");
			verticalViewPager.setAdapter(new VerticalAdapter(getChildFragmentManager()));
			pageView = verticalViewPager;
		} else if (pageCountForStack > 1 && !pagingEnabled) // we are doing a scrollview
		{
			basePageView = new ScrollPageView(this.getActivity(), inflater, container, this.currentViewPagerPage);
			basePageView.setPage(pdfPage, position);
			pageView = basePageView.getView();
		} else
		{
			if (currentOrientationIsLandscape)
			{
				pageView = loadLandscapePage(inflater, container);

				if (pageView != null)
				{
					// The "page_" tag lets the page be found with findViewWithTag; stacked pages
					// use a "position_" tag instead.
					pageView.setTag("page_" + page);
					pageView.bringToFront();
				}

			} else
			{
				pageView = loadPortraitPage(inflater, container);

				if (pageView != null)
				{
					pageView.setTag("page_" + page);
					pageView.bringToFront();
				}
			}
		}
		Log.v("IMCReader", "?? PDFFramgment onCreateView end");

		return pageView;
	}

	/**
	 * Loads a landscape page, this can either be a single page or a spread (two pages side by side)
	 * 
	 * @param inflater This passed from onCreateView() so that we can call inflate() to get views.
	 * @param container A container view for all views, this is sent to us from onCreateView()
	 * @return The single page view, there is no stack of views in landscape mode, not supported.
	 */
	private View loadLandscapePage(LayoutInflater inflater, ViewGroup container)
	{
		// get the left page number if this is not the right hand page
		// and check if it a spread (two pages side by side)
		int leftPageNumber = IssuePDF.getInstance().pagePositionForLeftHandPage(page);
		// A negative result is clamped to the first page, e.g. -1 becomes 0.
		leftPageNumber = leftPageNumber < 0 ? 0 : leftPageNumber;

		pdfPage = leftPageNumber;

		// True is passed for landscape because this method is only called in landscape.
		int orientation = IssuePDF.getInstance().getPageOrientationForSection(this.page, true);
		if (orientation == Section.ORIENTATION_SPREAD)
		{
			basePageView = new SpreadPageView(this.getActivity(), inflater, container, currentViewPagerPage);
			// A spread starts at the first page of its screen: for a plain PDF page * 2 - 1 (page 3
			// gives PDF page 5, and page 0 stays 0), for a manifest the first stack of the screen,
			// whatever sections come before. This replaces the left-hand page number set above.
			pdfPage = IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(page);

		} else
		{
			basePageView = new SinglePageView(this.getActivity(), inflater, container, this.currentViewPagerPage);
		}
		basePageView.setPage(pdfPage, position);
		return basePageView.getView();
	}

	/**
	 * Loads a portrait page, since this is a portrait page it will be a single page we will load
	 * 
	 * @param inflater This passed from onCreateView() so that we can call inflate() to get views.
	 * @param container A container view for all views, this is sent to us from onCreateView()
	 * @return The single page view
	 */
	private View loadPortraitPage(LayoutInflater inflater, ViewGroup container)
	{
		basePageView = new SinglePageView(this.getActivity(), inflater, container, this.currentViewPagerPage);
		pdfPage = this.page;
		basePageView.setPage(pdfPage, position);

		return basePageView.getView();
	}

	/**
	 * If the fragment resumes on the current page and it was paused before, add the page objects again.
	 */
	public void onResume()
	{
		super.onResume();

		// Rebuilding happens only for the page the activity is currently showing, and only after
		// it was paused while current.
		if (this.getActivity() instanceof RendererActivity)
		{
			if (((RendererActivity) getActivity()).getCurrentPage() == page)
			{
				if (this.rebuildPage)
				{
					if (basePageView != null)
					{
						// A default patch (scale 1) is passed when re-adding objects.
						basePageView.addObjects(new PDFPatch());
					} else if (verticalViewPager != null)
					{
						verticalViewPager.findViewWithTag("position_" + verticalViewPager.getCurrentItem());
					}
				}
			}
		}
	}

	/**
	 * On pause set that we need to rebuild the page, this allows the system to know whether to reload the page views.
	 */
	public void onPause()
	{
		super.onPause();

		if (this.getActivity() instanceof RendererActivity)
		{
			if (((RendererActivity) getActivity()).getCurrentPage() == page)
			{
				// Set only when the paused page is the one on screen, so off-screen pages are not
				// rebuilt on resume.
				this.rebuildPage = true;

				if (basePageView == null && verticalViewPager != null)
				{
					verticalViewPager.findViewWithTag("position_" + verticalViewPager.getCurrentItem());
				}
			}
		}
	}

	/**
	 * OnDestroyView is the time to disconnect objects and clean up any references to childviews.
	 */
	public void onDestroyView()
	{
		if (basePageView != null)
		{
			basePageView.cleanUp();
			basePageView = null;
		}

		if (verticalViewPager != null)
		{
			verticalViewPager.destroyDrawingCache();
			verticalViewPager.removeAllViewsInLayout();
			verticalViewPager.removeAllViews();
			verticalViewPager = null;
		}
		super.onDestroyView();
	}

	/**
	 * Set the page and position before we display.
	 * 
	 * @param page The page number to render
	 * @param position The position for the page
	 */
	public void setPage(int page, int position)
	{
		// Must be called before onCreateView, which reads both fields to choose and build the
		// view.
		this.page = page;
		this.position = position;
	}

	/**
	 * Supplies one PlaceholderFragment per stacked page. The count is read from pageCountForStack
	 * on each call, so it reflects the value at that time.
	 */
	private class VerticalAdapter extends FragmentStatePagerAdapter
	{

		public VerticalAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return pageCountForStack;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Here position is the index within the stack, not the field of the same name.
			return PlaceholderFragment.getInstance(pdfPage, position, currentViewPagerPage);
		}

		@Override
		public float getPageWidth(int position)
		{
			return 1f;
		}
	}

	/**
	 * A single page of a stack of pages shown in the vertical pager.
	 * 
	 */
	public static class PlaceholderFragment extends Fragment
	{
		private static final String ARG_PAGE_NUMBER = "page_number";
		private static final String ARG_POSITION_NUMBER = "position_number";
		private static final String ARG_CUR_PAGE = "current_page";
		private BasePageView basePageView;
		private boolean currentOrientationIsLandscape;

		public static PlaceholderFragment getInstance(int page, int position, int currentPage)
		{
			// Values go in the arguments bundle so a recreated fragment can read them back in
			// onCreateView.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_PAGE_NUMBER, page);
			args.putInt(ARG_POSITION_NUMBER, position);
			args.putInt(ARG_CUR_PAGE, currentPage);
			fragment.setArguments(args);
			fragment.setRetainInstance(true);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{

			currentOrientationIsLandscape = SupportUtilities.isLandscape(this.getActivity());

			int page = getArguments().getInt(ARG_PAGE_NUMBER);
			int position = getArguments().getInt(ARG_POSITION_NUMBER);
			int currentViewPagerPage = getArguments().getInt(ARG_CUR_PAGE);

			if (SupportUtilities.isLandscape(this.getActivity()))
			{
				// page is a stack index, which is the stack's portrait position.
				int orientation = IssuePDF.getInstance().getPageOrientationForSection(page, false);
				if (orientation == Section.ORIENTATION_SPREAD)
				{
					basePageView = new SpreadPageView(this.getActivity(), inflater, container, currentViewPagerPage);
				} else
				{
					basePageView = new SinglePageView(this.getActivity(), inflater, container, currentViewPagerPage);
				}
			} else
				basePageView = new SinglePageView(this.getActivity(), inflater, container, currentViewPagerPage);
			basePageView.setPage(page, position);
			View pageView = basePageView.getView();

			if (pageView != null)
			{
				// Matches the "position_" + current item tag the parent looks up on its vertical
				// pager.
				pageView.setTag("position_" + position);
				pageView.bringToFront();
			}
			return pageView;
		}
		
		public void onDestroyView()
		{
			if (basePageView != null)
			{
				basePageView.cleanUp();
				// Stacked pages also remove their objects after clean-up, which the parent
				// fragment does not do for its own page view.
				basePageView.removeObjects();
				basePageView = null;
			}
			super.onDestroyView();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		switch (state)
		{
			case ViewPager.SCROLL_STATE_IDLE:
				int childCount = verticalViewPager.getChildCount();
				for (int idx = 0; idx < childCount; idx++)
				{
					verticalViewPager.getChildAt(idx);
				}
				verticalViewPager.findViewWithTag("position_" + verticalViewPager.getCurrentItem());

				break;
			case ViewPager.SCROLL_STATE_SETTLING:
			case ViewPager.SCROLL_STATE_DRAGGING:
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
	}
}
