/*
 * Shows one issue as a paged reader in a view pager. onCreate reads the issue id and locked
 * orientation from the intent, sets up the pager and starts CreateManifestTask with this activity
 * as its callback; finishedCreatingManifest then sizes the adapter from the page count, adds the
 * hidden scrubber, action bar and parent guard, and after a short delay jumps to the stored page.
 * Each page change hides the scrubber and action bar and writes the page, in portrait indexing, to
 * the database through IssuePDF and OrmLiteIssueDAO. Pages are converted between portrait and
 * landscape indexing through the shared IssuePDF instance. A floating audio fragment is copied
 * into restoreBundle on save and rebuilt in onResume, and inline clips use one MediaPlayer held in
 * audioPlayer.
 */
package com.alrefen.imcreader.renderer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.callbacks.ParentGuardInterface;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.objects.ParentGuard;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.SoundManager;
import com.alrefen.imcreader.renderer.pageviews.CustomInterfaceView;
import com.alrefen.imcreader.storefront.IssuesGridFragment;
import com.alrefen.imcreader.storefront.SimpleWebView;
import com.alrefen.imcreader.storefront.SubscribeFragment;
import com.alrefen.imcreader.tasks.CreateManifestTask;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;

/**
 * renderer activity loads the view pager and controls the renderer objects for the view pager
 *
 */
public class RendererActivity extends FragmentActivity implements RendererInterface, CreateManifestCallback, RendererScrubber.RendererScrubberListener, ParentGuardInterface {

	private static final String TAG = "IMCReader.Render";
	/**
	 * Set when an overlay audio fragment add has been committed. The add is committed
	 * asynchronously, so findFragmentByTag can still miss it; this flag stops a second add in that
	 * gap. It is cleared only by removeAudioOverlayPlayer.
	 */
	private boolean overlayAudioCreated = false;

	/**
	 * Static copy of the state bundle last passed to onCreate; null on a fresh start.
	 */
	public static Bundle savedBundle;
    /**
     * Set to null in onDestroy, which is why callers and posted runnables check it for null first.
     */
    public TogglableViewPager viewPager;
    public FragAdapter fragAdapter;
	private RelativeLayout overlayView;
	private RendererScrubber rendererScrubber;
	private RendererActionBar rendererActionBar;
	/**
	 * The single inline MediaPlayer; stopInlineAudio releases and nulls it before each new clip.
	 */
	private MediaPlayer audioPlayer;
	/**
	 * Null when the intent had no positive issueId and there was no saved state; then no manifest
	 * is built.
	 */
	private Long issueId;
	/**
	 * These three static flags are read from boolean resources on every onCreate and steer
	 * onBackPressed and finishedCreatingManifest.
	 */
	public static boolean standaloneApp = false;
	public static boolean isProofApp = false;
	public static boolean parentGuardEnabled = false;

    private ParentGuard parentGuard;
	public static boolean pinchZoomEnabled = true;

	public static final String PORTRAIT_POSITION = "portraitposition";
	public static final String LANDSCAPE_POSITION = "landscapePosition";

	private int currentPos = 0;
	public static String encodedBitmap;
	private int portraitPagePosition = 0;
	public boolean rendererOpen = false;
	public boolean activityDestroyed = false;
	/**
	 * Set at the end of onCreate; onSaveInstanceState writes nothing before then.
	 */
	private boolean screenLoaded = false;
	public static boolean hasMovedPage = false;
	/**
	 * The pager item last selected, updated by savePortraitPositionToDatabase.
	 */
	private int lastPage;
	/**
	 * A Configuration orientation constant last applied by setCurrentOrientation, or 0 when none
	 * is known yet; restored from saved state so a rotation is seen as a change.
	 */
	private int currentOrientation;
	/**
	 * Both filled by goToPage() from the stored last page of the issue.
	 */
	private int lastLandscapePage = 0;
	private int lastPortraitPage = 0;

	/**
	 * Screen count for FragAdapter.getCount, set from the manifest page count before the adapter
	 * is attached.
	 */
	public static int pageViewerScreenCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Renderer create");
		savedBundle = savedInstanceState;
		overridePendingTransition(R.anim.left_slide_in,	R.anim.left_slide_out);
		// Window features have to be requested before setContentView further down, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (getActionBar() != null)
			getActionBar().hide();

		rendererOpen = true;
		standaloneApp = getResources().getBoolean(R.bool.standalone_app);
		isProofApp = getResources().getBoolean(R.bool.proofing_enabled);
		parentGuardEnabled = getResources().getBoolean(R.bool.parent_guard_enabled);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getLong gives 0 for a missing key, so only a positive id is taken.
			if (extras.getLong("issueId") > 0) 
				issueId = extras.getLong("issueId");
		
			// 2 locks landscape and 1 locks portrait; any other value leaves the requested
			// orientation as it is.
			if (extras.getInt("issueOrientation") == 2) 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);						
			else if (extras.getInt("issueOrientation") == 1) 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			extras.getString("splash_image");
		}

		// On recreation without intent extras the id comes from saved state; a missing key gives 0
		// here.
		if (issueId == null && savedInstanceState != null)
			issueId = savedInstanceState.getLong("issueId");
				
		if (savedInstanceState != null) {
            int thisOrientation = getResources().getConfiguration().orientation;

			// Restoring the old orientation lets setCurrentOrientation see the rotation and remap
			// the page.
			currentOrientation = savedInstanceState.getInt("currentOrientation", 0);
			if(thisOrientation != Configuration.ORIENTATION_PORTRAIT){
				if(portraitPagePosition > 0){
					Log.v("IMCReader", "[][]" + String.valueOf(lastPage));
                }
            }
		}	

		setContentView(R.layout.renderer_main);
		overlayView = (RelativeLayout) findViewById(R.id.overlayView);
		viewPager = (TogglableViewPager) findViewById(R.id.viewPager);
		// Keeps one page on each side of the current one alive in the pager.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				 // Every selection hides the scrubber and action bar, then persists the new
				 // position.
				 showRendererScrubber(false);
				 layoutPageViewer();
				 savePortraitPositionToDatabase();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Runs on the thread pool; the page count comes back through finishedCreatingManifest.
		// Without an issue id the pager never gets an adapter.
		if (issueId != null)
			new CreateManifestTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);

		screenLoaded = true;
	}


    public void layoutPageViewer(){
        int count = viewPager.getChildCount();
        for (int x = 0; x < count; x++)
        {
            View child = viewPager.getChildAt(x);
            if ( child != null )
            {
                View view = child.findViewWithTag("page_" + viewPager.getCurrentItem());
                if(view != null){
                    if(lastPage != viewPager.getCurrentItem()){
                    }
                }
            }
        }
    }

	/**
	 * Stores the current page as a portrait index, so one saved value serves both orientations. In
	 * portrait, page 5 is stored as 5; in landscape the pager item is converted by IssuePDF first.
	 * Does nothing while IssuePDF has no issue.
	 */
	private void savePortraitPositionToDatabase() {
		lastPage = viewPager.getCurrentItem();
		Issue issue = IssuePDF.getInstance().getIssue();
		if (issue!=null) {
			int portraitPosition;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				portraitPosition = lastPage;
			} else {
				portraitPosition = IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(lastPage, false);
			}
			Log.v("IMCReader", "portraitPosition=" + portraitPosition);
			issue.setLastPageIndex(portraitPosition);
			OrmLiteIssueDAO.getInstance().saveIssueToDB(IssuePDF.getInstance().getIssue());
			Log.v("IMCReader", "Finished=" + portraitPosition);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// restoreBundle is an instance field, not saved state, so it only carries the overlay into
		// a resume of this same activity instance.
		if(restoreBundle != null){
			//load it up as it has audio object data to do
			if(restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "visible")){
				//it was here so make it appear here again
				Log.v("IMCReader", "<><>onResume start");
				// Each key below mirrors one written by getOverlayAudioPlayerBundle.
				AudioObject audioObject = new AudioObject(this);
				audioObject.loop = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "loop");
				audioObject.isUrl = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "url");
				audioObject.currentPosition = restoreBundle.getInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "time");
				audioObject.path = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "path");
				audioObject.fileArtist = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "artist");
				audioObject.fileTrack = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "track");
				startOverlayAudioPlayer(audioObject);
				Log.v("IMCReader", "<><>onResume finish");
			}
			// Used once: a later save fills it again if the overlay is still there.
			restoreBundle = null;
		}
	}

	/**
	 * Acts only when the configuration orientation differs from currentOrientation, so repeated
	 * calls in one orientation do nothing.
	 */
	public void setCurrentOrientation(){
		int newOrientation = getResources().getConfiguration().orientation;
		if(newOrientation != currentOrientation){
			if(newOrientation == Configuration.ORIENTATION_PORTRAIT){

				if (viewPager!=null) {
					getPositionForPortrait(currentPos);
					viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
				}

			}else{
				if (viewPager!=null) {
					// In landscape, spread sections take the landscape mapping and all other
					// sections the portrait one.
					if (IssuePDF.getInstance().getPageOrientationForSection(currentPos, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD) {
						viewPager.setCurrentItem(getPositionForLandscape(currentPos), false);
					} else {
						viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
					}
				}

			}

			currentOrientation = newOrientation;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics activity tracking, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
		// Stops shared sound and drops pager views, then nulls the fragments and pager so the
		// delayed runnable and callbacks that check for null skip their work. activityDestroyed
		// keeps finishedCreatingManifest from adding fragments to a dead activity.
		SoundManager.getInstance().stopPlaying();
		viewPager.destroyDrawingCache();
		viewPager.removeAllViewsInLayout();
		viewPager.removeAllViews();
		viewPager = null;
		rendererScrubber = null;
		rendererActionBar = null;
        rendererOpen = false;
        activityDestroyed = true;
		if (IssuePDF.getInstance() != null)
           IssuePDF.getInstance().cleanIssuePDF();
    }

	public ParentGuard getParentGuard() {
		return parentGuard;
	}

	/**
	 * Overlay audio state kept from onSaveInstanceState until the next onResume, which consumes
	 * it.
	 */
	private Bundle restoreBundle = null;
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (screenLoaded) {
			int viewpagerCurrentItem = viewPager.getCurrentItem();

			if (IssuePDF.getInstance() != null && currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(viewpagerCurrentItem);
			} else if (IssuePDF.getInstance() != null) {
					IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(viewpagerCurrentItem, true);
			}
			// Without an issue id (none was given in onCreate) none is saved.
			if (issueId != null)
				savedInstanceState.putLong("issueId", issueId);
			savedInstanceState.putInt("currentOrientation", currentOrientation);


			// An open overlay is copied into restoreBundle and then removed; onResume adds it
			// back. The removal uses commitAllowingStateLoss, so it does not throw once state has
			// been saved.
			if(saveOverlayAudioPlayer()){
				if(restoreBundle == null){
					restoreBundle = new Bundle();
				}
				restoreBundle.putAll(getOverlayAudioPlayerBundle());
				removeAudioOverlayPlayer();
			}
		}
	}

	public Long getCurrentIssueID(){
		return issueId;
	}

	/**
	 * In a spread section the index becomes pos * 2 - 1, so 3 gives 5; other sections return pos
	 * unchanged.
	 */
	public int getPositionForPortrait(int pos){
		if(IssuePDF.getInstance().getPageOrientationForSection(pos, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD){
			pos = (pos * 2) - 1;
		}
		return pos;
	}

	/**
	 * In a spread section the index is halved with integer division, so both 4 and 5 give 2. Other
	 * sections go through getPositionForPortrait with the same non-spread pos, which returns it
	 * unchanged.
	 */
	public int getPositionForLandscape(int pos){
		if(IssuePDF.getInstance().getPageOrientationForSection(pos, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD){
			if(pos % 2 == 0){
				pos = pos/2;
			}else{
				pos = pos/2;
			}
		}else{
			pos = getPositionForPortrait(pos);
		}
		return pos;
	}


	@Override
	public void onBackPressed() {
		// In a standalone app back does nothing.
		if (!standaloneApp){
            if (parentGuardEnabled) {
			    // The guard is added with the issue's pages; until then back waits for it.
			    if (parentGuard != null) {
			        Bundle bundle = new Bundle();
			        bundle.putSerializable("parent.guard.action", ParentGuard.Action.EXIT);
			        parentGuard.checkForCorrectPassword(bundle);
			    }
            } else if (!parentGuardEnabled && !isProofApp) {
				// Outside proof mode the reader closes with a slide-right animation; in proof mode
				// the default back handling runs.
				finish();
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}  else if (!parentGuardEnabled && isProofApp) {
				super.onBackPressed();
			} else {
				Intent intent = new Intent(this,MainActivity.class);
                startActivityForResult(intent, 0);

			}
        }
	}
		
	/**
	 * page is a portrait index; in landscape IssuePDF converts it to the pager's landscape index
	 * first.
	 */
	@Override
	public void goToPage(int page) {
		int usePage = page;
		if (SupportUtilities.isLandscape(this) == true) 
			usePage = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(page);
		if (viewPager!=null) {
			viewPager.setCurrentItem(usePage, false);
			layoutPageViewer();
		}
	}

	/**
	 * Restores the last read page from the database. A negative stored index is clamped to 0, and
	 * the landscape page is derived from the portrait one. It needs a non-null issueId, which
	 * holds when it runs from finishedCreatingManifest.
	 */
	public void goToPage() {
		lastPortraitPage = OrmLiteIssueDAO.getInstance().getIssue(issueId).getLastPageIndex();
		if(lastPortraitPage < 0 ){
			lastPortraitPage = 0;
		}
		lastLandscapePage = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(lastPortraitPage);

		if (SupportUtilities.isLandscape(this)) {
			if (viewPager!=null)
				viewPager.setCurrentItem(lastLandscapePage, false);
		} else {
			if (viewPager!=null)
				viewPager.setCurrentItem(lastPortraitPage, false);
		}
	}
	
	@Override
	public void	goToLink(String url) {	
		processLink(url);
	}
	
	/**
	 * Dispatches on the link scheme. mailto is matched case-sensitively, the other prefixes after
	 * lowercasing; anything unmatched opens in SimpleWebView.
	 */
	public void processLink(String url) {
		if (url.startsWith("mailto:")) {			
		    MailTo mt = MailTo.parse(url);
		    startActivity(SubscribeFragment.newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));	
		} else if (url.toLowerCase().startsWith("amzn://")) {
			Intent goToAmazonStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			goToAmazonStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToAmazonStore);			
		} else if (url.toLowerCase().startsWith("market://")) { 
			Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToPlayStore);	
		} else if (url.toLowerCase().startsWith("buysubscription://")) {

			if (OrmLiteSubscriptionDAO.getInstance().getSubscriptionWithSKU(url.replace("buysubscription://", "")) != null) {
				Intent intent = new Intent();
				intent.putExtra("com.alrefen.imcreader.data.subscription", url.replace("buysubscription://", ""));
				// RESULT_CODE_SUBSCRIBE_PAGE asks the caller for the subscribe page. The subscription
				// extra is added only when the SKU after the prefix matches a stored subscription.
				setResult(IssuesGridFragment.RESULT_CODE_SUBSCRIBE_PAGE, intent);
				finish();
            } else {
				setResult(IssuesGridFragment.RESULT_CODE_SUBSCRIBE_PAGE);
				finish();
            }
			
		} else if (url.toLowerCase().startsWith("showinternal://")) {
			// Returns the same subscribe-page result as an unknown subscription, with no extra.
			setResult(IssuesGridFragment.RESULT_CODE_SUBSCRIBE_PAGE);
			finish();
		} else {
			Intent intent = new Intent(this, SimpleWebView.class);
			intent.putExtra("url", url);
			startActivity(intent);				
		}				
	}	
	
	/**
	 * Opens a chooser for a send intent with one recipient and empty subject, body and chooser
	 * title.
	 */
	@Override
	public void goToEmailClient(String emailAddress) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { emailAddress });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(emailIntent, ""));
	}

	/**
	 * Posted through a new Handler on the calling thread's looper, so the transaction runs after
	 * the current call returns. Both fragments live in the framework fragment manager, not the
	 * support one used by the pager. A commit after state is saved throws IllegalStateException,
	 * which is caught and logged.
	 */
	public void showRendererScrubber(final boolean scrubberVisible) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {


		        try {

					FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();

			         //Toggle Scrubber
			         if (rendererScrubber != null) {

						if (scrubberVisible) {
							fragTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
							fragTransaction.show(rendererScrubber);

							// In portrait the scrubber is placed on the current pager item; in any
							// other orientation it is placed at 0.
							int currItem = 0;
							if(currentOrientation != Configuration.ORIENTATION_PORTRAIT){
								IssuePDF.getInstance().pagePositionForLeftHandPage(currItem);
							}else{
								currItem = getCurrentPage();
							}

							rendererScrubber.setScrubberToCurrentPage(currItem);

						} else {
							fragTransaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
							fragTransaction.hide(rendererScrubber);
						}
				     }

			         //Toggle ActionBar
			         if (rendererActionBar != null) {
						if (scrubberVisible) {
							fragTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
							fragTransaction.show(rendererActionBar);

						} else {
				    	    fragTransaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
				    	    fragTransaction.hide(rendererActionBar);
						}
				     }

		             fragTransaction.commit();

				  } catch (IllegalStateException e) {
                	e.printStackTrace();
                  }
				}
			});
		}

	/**
	 * Each fragment is flipped by its own isVisible state, so they are shown or hidden
	 * independently. On showing, the scrubber is moved to the current pager item.
	 */
	public void toggleRendererScrubber(){
		new Handler().post(new Runnable() {
			@Override
			public void run() {

			     try {

				    FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();

			         //Toggle Scrubber
				     if (rendererScrubber != null) {

				    	if (!rendererScrubber.isVisible()) {
				    	    fragTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				    	    fragTransaction.show(rendererScrubber);

    	                    rendererScrubber.setScrubberToCurrentPage(viewPager.getCurrentItem());

				    	  } else {
				    		 fragTransaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
				    	     fragTransaction.hide(rendererScrubber);				    		
				    	}
				     }

			         //Toggle ActionBar
				    if (rendererActionBar != null) {
				    	if (!rendererActionBar.isVisible()) {
				    	    fragTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				    	    if (rendererScrubber != null)
				    	        rendererScrubber.setScrubberToCurrentPage(viewPager.getCurrentItem());
				    	    fragTransaction.show(rendererActionBar);
				    	  } else {
				    		 fragTransaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
				    	     fragTransaction.hide(rendererActionBar);				    		
				    	}
				     }

	                fragTransaction.commit();

			     } catch (IllegalStateException e) {
			     	  e.printStackTrace();
			     }
			}
		});
	}

	/**
	 * Returns 0 when the pager is gone or its item is not positive.
	 */
	public int getCurrentPage() {
		if (viewPager!=null) {
			if (viewPager.getCurrentItem() > 0)
				return viewPager.getCurrentItem();
			else
				return 0;
		} else
			return 0;
	}

	public void startOverlayTimer(int hours, int mins) {
		Bundle overlayBundle = new Bundle();
		overlayBundle.putInt("hour", hours);
		overlayBundle.putInt("min", mins);
		
		FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
		fragTransaction.commitAllowingStateLoss();
	}

	public void removeOverlayTimer() {
	}

	/**
	 * An existing overlay fragment is reused and its player set up again with the new audio;
	 * otherwise one is added to rendererContainer, at most once until removeAudioOverlayPlayer
	 * clears the flag.
	 */
	public void startOverlayAudioPlayer(AudioObject audioObject) {
		OverlayAudioObject audioPlayFragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
		if (audioPlayFragment == null) {
			if (!overlayAudioCreated) {
				overlayAudioCreated = true;
				audioPlayFragment = new OverlayAudioObject();

				audioPlayFragment.setupFragmentFromAudioObject(audioObject);
				// add the audio player to the renderer container
				FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
				fragTransaction.add(R.id.rendererContainer, audioPlayFragment, OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
				fragTransaction.commitAllowingStateLoss();
			}
		}else {
			audioPlayFragment.setupFragmentFromAudioObject(audioObject);
			audioPlayFragment.setupAudioPlayer();
		}
		
	}


	/**
	 * Only reports whether the overlay audio fragment is attached; it saves nothing.
	 */
	public boolean saveOverlayAudioPlayer() {
		boolean overlayExists = false;

		OverlayAudioObject audioPlayFragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
		if (audioPlayFragment != null) {
			overlayExists = true;
		}
		return overlayExists;
	}

	/**
	 * Keys are the fragment tag plus a suffix; an empty bundle comes back when no overlay exists.
	 */
	public Bundle getOverlayAudioPlayerBundle(){
		Bundle audioPlayerBundle = new Bundle();
		OverlayAudioObject audioPlayFragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
		if(audioPlayFragment != null){
			audioPlayerBundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "visible", true);
			audioPlayerBundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "loop", audioPlayFragment.audioObject.loop);
			audioPlayerBundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "url", audioPlayFragment.audioObject.isUrl);
			audioPlayerBundle.putInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "time", audioPlayFragment.audioObject.currentPosition);
			audioPlayerBundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "path", audioPlayFragment.audioObject.path);
			audioPlayerBundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "artist", audioPlayFragment.audioObject.fileArtist);
			audioPlayerBundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "track", audioPlayFragment.audioObject.fileTrack);
		}
		return audioPlayerBundle;
	}
	
	public void removeAudioOverlayPlayer() {
		OverlayAudioObject audioPlayFragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
		if (audioPlayFragment != null) {
			FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			fragTransaction.remove(audioPlayFragment);
			fragTransaction.commitAllowingStateLoss();
		}
		overlayAudioCreated = false;
	}

	/**
	 * Loops a clip by seeking to the start and playing again each time it ends.
	 */
	public class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
	}


	/**
	 * Runs on the UI thread. The completion listener is added after playInlineAudio returns, which
	 * is before playback starts because preparation is asynchronous.
	 */
	public void playInlineAudioWithLoop(final String path, final boolean isUrl) {
		runOnUiThread(new Runnable() {
			public void run() {
				playInlineAudio(path, isUrl);
				if (audioPlayer != null) {
					audioPlayer.setOnCompletionListener(new AudioCompletionListener());
				}
			}
		});
	}

	/**
	 * Any earlier clip is stopped and released first. A URL is passed as a string; anything else
	 * is parsed as a Uri and opened with the application context.
	 */
	public void playInlineAudio(final String path, boolean isUrl) {
		stopInlineAudio();

		if (audioPlayer == null)
			audioPlayer = new MediaPlayer();

		try {
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (isUrl) {
				audioPlayer.setDataSource(path);
			} else {
				audioPlayer.setDataSource(this.getApplicationContext(), Uri.parse(path));
			}
			// Prepared in the background, as a URL can take long on the calling (UI) thread; the
			// clip starts once it is ready. Only IOException is caught here.
			audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mediaPlayer) {
					mediaPlayer.start();
				}
			});
			audioPlayer.prepareAsync();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The player is nulled after release because a released MediaPlayer cannot be used again; the
	 * next play creates a fresh one.
	 */
	public void stopInlineAudio() {
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}
			// A finished or failed clip is released too.
			audioPlayer.setOnCompletionListener(null);
			audioPlayer.release();
			audioPlayer = null;
		}		
	}
	
	/**
	 * Negative positions are ignored; others are taken as portrait indexes by goToPage.
	 */
	@Override
	public void scrubberPageSelected(int position) {
	    if (position >= 0)
	        goToPage(position);
	}

	@Override
	public int scrubberGetPageCount() {
		return IssuePDF.getInstance().countPages(false);
	}

	@Override
	public void scrubberSetOrientation() {
		setCurrentOrientation();
	}
	
	@Override
	public int scrubberCurrentPage() {
		return getCurrentPage();
	}

	@Override
	public String scrubberGetPathForThumbnailAtPosition(int position) {
		// The two-argument getInstance is used here, with this activity and the current issue id.
		return IssuePDF.getInstance(this, issueId).getThumbnailPathForPage(position, 0);
	}

	@Override
	public int getPortraitPosition(int position){
		return IssuePDF.getInstance().portraitPosition(position, 0);
	}

	@Override
	public int getLandscapePosition(int position){
		return IssuePDF.getInstance().landscapePosition(position, 0);
	}

    /**
     * State pager adapter that builds one PDFFragment per position. Its count comes from the
     * static pageViewerScreenCount, so that value has to be set before setAdapter, as
     * finishedCreatingManifest does.
     */
    public class FragAdapter extends FragmentStatePagerAdapter {

    	public FragAdapter(FragmentManager fm) {
    		super(fm);
    	}

    	@Override
    	public Fragment getItem(int pos) {
			return PDFFragment.init(pos, 0);
		}

    	@Override
    	public int getCount() {
    		return pageViewerScreenCount;
    	}
    }

	/**
	 * Runs once the manifest task reports its page count; with 0 or fewer pages nothing is set up.
	 * The scrubber and action bar are added hidden and later shown by showRendererScrubber or
	 * toggleRendererScrubber. Standalone apps never get the action bar.
	 */
	@Override
	public void finishedCreatingManifest(int numPages) {
		Log.v("IMCReader", "<><>finishedCreatingManifest start");
		IssuePDF.getInstance(this, issueId);

		pageViewerScreenCount = numPages;
		if (pageViewerScreenCount > 0) {
			if (!activityDestroyed) {
				// add scrubber
				if (IssuePDF.getInstance(this, issueId).scrubberEnabled()) {
				
					rendererScrubber = new RendererScrubber();
					FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
					fragTransaction.add(R.id.rendererContainer, rendererScrubber);
					fragTransaction.hide(rendererScrubber);
					fragTransaction.commit();

				}
				
				// add the action bar unless this is a standalone app
				if (standaloneApp == false && IssuePDF.getInstance(this, issueId).navigationEnabled()) {

					rendererActionBar = new RendererActionBar();
			    	FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			    	fragTransaction.add(R.id.rendererContainer, rendererActionBar);
					fragTransaction.hide(rendererActionBar);
					fragTransaction.commit();

			    }
			}

			// The guard's view goes on top of the content; onBackPressed waits for this object
			// before asking for a password.
			if (parentGuardEnabled) {
				parentGuard = new ParentGuard(this, this);
				addContentView(parentGuard.getView(), parentGuard.getView().getLayoutParams());	
			}
			
			// disable swipe
			if (!IssuePDF.getInstance().scrollingEnabled())
				if (viewPager!=null)
					viewPager.setPagingEnabled(false);

			pinchZoomEnabled = true;
									
			if (viewPager!=null) {
				fragAdapter = new FragAdapter(getSupportFragmentManager());
				viewPager.setAdapter(fragAdapter);
				// The pager stays invisible for 100 ms while orientation is applied and the stored
				// page is selected, so page 0 is not shown first; the runnable skips the jump if
				// onDestroy has nulled the pager.
				viewPager.setVisibility(View.INVISIBLE);
				viewPager.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						setCurrentOrientation();
						if (viewPager!=null){
							goToPage();
							viewPager.setVisibility(View.VISIBLE);
						}
					}
				}, 100);
				
			}
			
			if (IssuePDF.getInstance() != null)
				IssuePDF.getInstance().setRenderer(this);
			
		}

		Log.v("IMCReader", "<><>finishedCreatingManifest finish");
	}
	
	/**
	 * Replaces anything in the overlay with one CustomInterfaceView built for the given id.
	 */
	public void loadCustomInterfaceWithId(String interfaceId) {
		overlayView.removeAllViews();
		
		CustomInterfaceView customInterfaceView	= new CustomInterfaceView(this);
		customInterfaceView.setupViewWithId(interfaceId);
		overlayView.addView(customInterfaceView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The string is read from the intent that started this activity; data is not read. It is
		// kept in the static encodedBitmap only on RESULT_OK.
		if (resultCode == RESULT_OK && getIntent().hasExtra("BITMAP")) 
			encodedBitmap = getIntent().getStringExtra("BITMAP");			
	}

	/**
	 * After onDestroy a new detached pager is returned, so callers never get null.
	 */
	public TogglableViewPager getViewPager(){
		if(viewPager != null){
			return viewPager;
		}else{
			return new TogglableViewPager(this);
		}
	}
}
