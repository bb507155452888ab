/*
 * Shows a horizontally paged carousel with one page per carousel media record read from the
 * database. onCreateView loads the records and attaches a pager adapter, then setupCarousel adds
 * one bitmap per record to a shared list and works out screen-width scaling. The adapter builds
 * each page from the carousel_media layout, shows the first bitmap in that list and tags the
 * page's button with the record's id.
 */
package com.alrefen.imcreader.storefront;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.CarouselMedia;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;
import java.util.List;

public class NewIssuesCarousel extends Fragment {
	private View issueCarousel;
	private ViewPager carouselViewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Set in onCreateView; setupCarousel and the adapter both read it without a null check.
	 */
	private List<CarouselMedia> carouselMediaList;
	/**
	 * setupCarousel appends to this list and nothing here clears it, so every onCreateView adds
	 * one more entry per media record.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		issueCarousel = inflater.inflate(R.layout.issues_carousel, container, false);
		
		if (issueCarousel != null) {
			carouselMediaList = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();
			
			// Each new layout's pager gets its own adapter.
			carouselViewPager = (ViewPager) issueCarousel.findViewById(R.id.carouselViewPager);
			carouselViewPager.setAdapter(new CustomPagerAdapter(getActivity()));
		}
	
		setupCarousel();

		return issueCarousel;
	}

	private void setupCarousel() {
		// With no records nothing is added to bitmaps, and the adapter reports zero pages.
		if (carouselMediaList.size() > 0) {
			int imageWidth = 0;
			int imageHeight = 0;
			int screenWidth = SupportUtilities.getScreenWidth(getActivity());
			LinearLayout.LayoutParams layoutParams = null;
	
			for (CarouselMedia carouselMedia : carouselMediaList) {
				// Every record gets the same app logo bitmap.
				Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.app_logo)).getBitmap();
				bitmaps.add(bitmap);
				// Only the first non-null bitmap sets the scale, because layoutParams is non-null
				// afterwards.
				if ( (bitmap != null) && (layoutParams == null) ) {
					// Scales the bitmap to the screen width: a 1080-pixel screen and a 540-pixel
					// bitmap give 2.0, so imageWidth becomes 1080.
					double scaleFactor = (double) screenWidth / bitmap.getWidth();					
					imageHeight = (int) (bitmap.getHeight() * scaleFactor); // Currently unused
					imageWidth = (int) (bitmap.getWidth() * scaleFactor);
					layoutParams = new LinearLayout.LayoutParams(imageWidth, 1400);
				}
				
			}
		}

	}

	class CustomPagerAdapter extends PagerAdapter {

		Context mContext;
		LayoutInflater mLayoutInflater;

		public CustomPagerAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return carouselMediaList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			RelativeLayout carouselLayout = null;
			ImageView carouselImageView = null;
			TextView carouselButton = null;
			
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent so the view can be added to the pager container explicitly
			// below.
			carouselLayout = (RelativeLayout) inflater.inflate(R.layout.carousel_media, null);

			carouselImageView = (ImageView) carouselLayout.findViewById(R.id.carouselImageView);
			
			if (carouselImageView != null) {
				// Needs setupCarousel to have added at least one bitmap, and every page shows that
				// same first one.
				carouselImageView.setImageBitmap(bitmaps.get(0));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				carouselImageView.setLayoutParams(params);
			}
			
			carouselButton = (TextView) carouselLayout.findViewById(R.id.carouselButton);
			
			if (carouselButton != null) {
				// The button carries the record's id, so whoever reads the tag can tell which
				// media item the page shows.
				carouselButton.setTag(carouselMediaList.get(position).getId());
			}
			
			container.addView(carouselLayout);
			return carouselLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added and returned as the key.
			container.removeView((View) object);
		}
	}
}
