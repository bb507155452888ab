/*
 * Builds the reader's top bar as a fragment: it inflates a layout, hides its wrapper, and sets the
 * back control to finish the host activity with a slide transition. setupActionBar then sizes
 * bitmaps to the theme's action bar height minus a padding based on screen size and density, and
 * adds them to the home-as-up wrapper: the back arrow first, then a logo read from a stored file
 * path or from the bundled resource. On tablets it also puts the current issue's title into a text
 * view, using the issue ID from the host RendererActivity. setupActionBar depends on the views
 * that onCreateView looks up first.
 */
package com.alrefen.imcreader.renderer;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * This class adds an action bar to the page.
 * 
 *
 */
public class RendererActionBar extends Fragment
{

	/**
	 * Root of the inflated layout; onCreateView returns it as this fragment's view.
	 */
	View rendererActionBar;
	/**
	 * Looked up only on tablets and stays null elsewhere, so setText is reached only behind the
	 * same isTablet check.
	 */
	private TextView issueTitle;
	LinearLayout rendererNavigationControl;
	RelativeLayout actionBarWrapper;
	private LinearLayout homeAsUpWrapper;

	/**
	 * Setup the action bar view now.
	 * 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rendererActionBar = inflater.inflate(R.layout.renderer_actionbar , container, false);
		if (rendererActionBar != null) {
			actionBarWrapper = (RelativeLayout)rendererActionBar.findViewById(R.id.rendererActionBarWrapper);
			// The wrapper starts INVISIBLE, which hides the bar but still keeps its layout space.
			if (actionBarWrapper != null) actionBarWrapper.setVisibility(View.INVISIBLE);
			homeAsUpWrapper = (LinearLayout) rendererActionBar.findViewById(R.id.rendererHomeAsUpWrapper);
			rendererNavigationControl = (LinearLayout) rendererActionBar.findViewById(R.id.rendererNavigationControl);
			if (SupportUtilities.isTablet(this.getActivity())) {
				issueTitle = (TextView) rendererActionBar.findViewById(R.id.rendererIssueTitle);
			}
			// A click plays a 500 ms fade from 70% to full opacity and then finishes the activity;
			// the getActivity check handles a click that arrives after the fragment has been
			// detached.
			homeAsUpWrapper.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
						// do an alpha animation and return to the previous activity
			        	// since the renderer is full screen.
			            Animation animation = new AlphaAnimation(0.7f, 1.0f);
			            animation.setDuration(500);
			            v.startAnimation(animation);
						if (RendererActionBar.this.getActivity() != null) {
							RendererActionBar.this.getActivity().finish();
							// overridePendingTransition has to come straight after finish() so
							// that it replaces the default exit animation.
							RendererActionBar.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
							
					} }});

			// Runs only after the wrappers are looked up, because it adds image views into them.
			setupActionBar();
		}
		return rendererActionBar;
	}

	/**
	 * Setup the actionbar with the correct icons and settings we require.
	 * 
	 */
	private void setupActionBar()
	{

		// get the actionbar height, use this to scale icons/bitmaps
		TypedValue typeValue = new TypedValue();
		// If the fragment is detached or the wrapper is missing, it returns before any icon is
		// added.
		if ((getActivity() == null) || (homeAsUpWrapper == null)) return;
		if (getActivity().getTheme() == null) return;
		// resolveAttribute with resolveRefs set to true leaves the action bar size as a complex
		// dimension in typeValue.data.
		if (getActivity().getTheme() != null) getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typeValue, true);

		int paddingOffset =  getPadding();
		
		// Example: an actionBarSize of 56dp at density 2.0 gives 112 px, and subtracting a padding
		// of 20 gives a 92 px target height for every icon.
		int newHeight = TypedValue.complexToDimensionPixelSize(typeValue.data, getResources().getDisplayMetrics()) - paddingOffset;

		Bitmap smallLogo;
		Bitmap homeAsUpIcon;
		Bitmap bookmarkIcon;
		Bitmap timerIcon;
		Bitmap shoppingIcon;

		// Home As Up Icon
		homeAsUpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_previous_item);
		
		// Bookmark Icon
		bookmarkIcon = null;

		// Timer Icon
		timerIcon = null;

		// Shopping List Icon
		shoppingIcon = null;

		int imageHeight;
		int imageWidth;
		double newScale;

		if (homeAsUpIcon != null) 
		{
			// Scales uniformly so that the height reaches newHeight and the aspect ratio is kept.
			// For example, a 40x20 bitmap with newHeight 80 gives scale 4.0, which lays it out at
			// 160x80.
			newScale = newHeight / (double) homeAsUpIcon.getHeight();
			imageHeight = (int) (homeAsUpIcon.getHeight() * newScale);
			imageWidth = (int) (homeAsUpIcon.getWidth() * newScale);

			ImageView imageIcon = new ImageView(this.getActivity());
			imageIcon.setImageBitmap(homeAsUpIcon);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			layoutParams.gravity = Gravity.CENTER;
			imageIcon.setLayoutParams(layoutParams);

			// Added before the logo, so it comes first in the wrapper's child order.
			this.homeAsUpWrapper.addView(imageIcon);
		}

		// Logo, from the stored preference path or the bundled resource
		String imagePath = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("logo_small");
		// A null or empty preference path falls back to the bundled app_logo. decodeFile returns
		// null for an unreadable file, and in that case no logo is added.
		if (imagePath != null && !imagePath.isEmpty())
		{
			smallLogo = BitmapFactory.decodeFile(imagePath);
		} else
		{
			smallLogo = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
		}

		if (smallLogo != null)
		{
			newScale = newHeight / (double) smallLogo.getHeight();
			imageHeight = (int) (smallLogo.getHeight() * newScale);
			imageWidth = (int) (smallLogo.getWidth() * newScale);

			ImageView imageLogo = new ImageView(this.getActivity());
			imageLogo.setImageBitmap(smallLogo);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			layoutParams.gravity = Gravity.CENTER;
			imageLogo.setLayoutParams(layoutParams);
			homeAsUpWrapper.addView(imageLogo);
		}

		if (bookmarkIcon != null)
		{
			newScale = newHeight / (double) bookmarkIcon.getHeight();
			imageHeight = (int) (bookmarkIcon.getHeight() * newScale);
			imageWidth = (int) (bookmarkIcon.getWidth() * newScale);

			ImageView imageIcon = new ImageView(this.getActivity());
			imageIcon.setImageBitmap(bookmarkIcon);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			layoutParams.gravity = Gravity.CENTER;

			imageIcon.setLayoutParams(layoutParams);
			this.rendererNavigationControl.addView(imageIcon);
			imageIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					showBookmarks();
				}
			});
		}

		if (timerIcon != null)
		{
			newScale = newHeight / (double) timerIcon.getHeight();
			imageHeight = (int) (timerIcon.getHeight() * newScale);
			imageWidth = (int) (timerIcon.getWidth() * newScale);

			ImageView imageIcon = new ImageView(this.getActivity());
			imageIcon.setImageBitmap(timerIcon);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			layoutParams.gravity = Gravity.CENTER;

			imageIcon.setLayoutParams(layoutParams);
			this.rendererNavigationControl.addView(imageIcon);
			imageIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					showTimer();
				}
			});
		}

		if (shoppingIcon != null)
		{
			newScale = newHeight / (double) shoppingIcon.getHeight();
			imageHeight = (int) (shoppingIcon.getHeight() * newScale);
			imageWidth = (int) (shoppingIcon.getWidth() * newScale);

			ImageView imageIcon = new ImageView(this.getActivity());
			imageIcon.setImageBitmap(shoppingIcon);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			layoutParams.gravity = Gravity.CENTER;

			imageIcon.setLayoutParams(layoutParams);
			this.rendererNavigationControl.addView(imageIcon);
			imageIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					showShoppingList();
				}
			});
		}

		
		// On tablets the cast assumes the host is a RendererActivity; a null or non-positive issue
		// ID leaves the title text unchanged.
		if (SupportUtilities.isTablet(this.getActivity())) {
	      Long lngIssueID = ((RendererActivity)(getActivity())).getCurrentIssueID();
	      if (lngIssueID != null && lngIssueID > 0) {
			Issue issue = OrmLiteIssueDAO.getInstance().getIssue(lngIssueID);
			if (issue != null)
				issueTitle.setText( issue.getTitle());
	      }
		}
	}

	private void showShoppingList() {
		
	}

	private void showTimer() {
		
	}

	private void showBookmarks() {
		
	}

	/**
	 * Returns a raw pixel padding that is not scaled by density: 0 only for normal-size screens at
	 * medium density, and 20 for every other combination.
	 */
	private int getPadding()
	{
		// Get the current screen density
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		// screenLayout packs several fields together, so the size bits are masked out with
		// SCREENLAYOUT_SIZE_MASK before they are compared.
		int screenLayout = getResources().getConfiguration().screenLayout;
		// no padding for normal size screens at medium density
			if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL  && density == DisplayMetrics.DENSITY_MEDIUM)
			return 0;
		else
			return 20;  	}
}
