/*
 * Adapts one downloaded issue to the page viewer: it answers page counts, sizes, file paths, links
 * and view flags, and draws page bitmaps. An issue is either manifest based, where each stack
 * holds pages with their own background file and metadata, or a plain PDF read from the first PDF
 * found in the issue folder; most methods branch on that. One shared instance per issue id comes
 * from getInstance(Context, long), and later callers reach it through getInstance(). Drawing opens
 * a mupdf core, scales the requested size by a factor picked from orientation and screen size,
 * then destroys the core.
 */
package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoExternal;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.Page;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.data.Stack;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.Iterator;
import java.util.List;

/**
 * The Class IssuePDF.
 */

public class IssuePDF
{
	/**
	 * Scale factors applied when rendering high resolution patches. Higher
	 * values are used on screens smaller than 1136 x 1104.
	 */
	private static float highResQualityLandscape = 1.2f;
	/**
	 * Portrait factor, paired with the landscape one above; both are static, so every instance
	 * uses whatever values were last set.
	 */
	private static float highResQualityPortrait = 1.4f;
	
	/**
	 * Total number of stacks (manifest) or PDF pages (plain PDF) found by the last countPages
	 * call, whatever the orientation asked for.
	 */
	public static int issuePageCount = 0;
	
	/**
	 * Id of the issue the shared instance was built for; it is compared in getInstance(Context,
	 * long) to decide whether to rebuild.
	 */
	private static Long currentIssueId;
	
	/**
	 * The instance.
	 */
	private static IssuePDF instance = null;
	
	/**
	 * The core.
	 */
	private PDFCore core;
	
	/**
	 * The issue.
	 */
	private Issue issue;
	
	/**
	 * The issue path.
	 */
	private String issuePath;
	
	/**
	 * The context.
	 */
	private static Context context;
	
	/**
	 * Receives link navigation from followLink, so it must be set through setRenderer before a
	 * link is followed.
	 */
	private RendererInterface renderer;
	
	/**
	 * Returns the current shared instance without building one; this is null before the first
	 * getInstance(Context, long) call and after cleanIssuePDF.
	 */
	public synchronized static IssuePDF getInstance()
	{
		return instance;
	}
	
	/**
	 * Gets the single instance of IssuePDF, creating a new one when the issue
	 * changes.
	 * 
	 * @param contextIn
	 *            the context
	 * @param issueId
	 *            the issue id
	 * @return single instance of IssuePDF
	 */
	public synchronized static IssuePDF getInstance(Context contextIn, long issueId)
	{
		// The static context is replaced on every call, so orientation checks in highResQuality
		// use the most recent caller's context.
		context = contextIn;
		
		// The null check comes first so the null currentIssueId is never unboxed on the first
		// call; any other id discards the old instance.
		if (instance == null || issueId != currentIssueId)
		{
			instance = new IssuePDF(context, issueId);
			currentIssueId = issueId;
			int screenWidth = SupportUtilities.getScreenWidth(contextIn);
			int screenHeight = SupportUtilities.getScreenHeight(contextIn);
		
			// Smaller screens get higher factors, for example a portrait patch 500 wide is drawn
			// 750 wide at 1.5 instead of 700 at 1.4.
			if (screenWidth < 1136 || screenHeight < 1104)
			{
				highResQualityPortrait = 1.5f;
				highResQualityLandscape = 1.7f;
			}
		}
		
		return instance;
	}
	
	/**
	 * Instantiates a new issue pdf.
	 * 
	 * @param context
	 *            the context
	 */
	private IssuePDF(Context context, Long issueId)
	{
		// The issue may be null if the id is not found; issuePath is then left null and the
		// methods that check issue for null fall back to their defaults.
		this.issue = OrmLiteIssueDAO.getInstance().getIssue(issueId);
		if (issue != null)
		{
			this.issuePath = OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issue.getIssuePackageId());
			JsonHelper helper = new JsonHelper();
			JsonObject manifest = helper.getJsonObjectFromPath(issuePath);
			if (manifest != null)
			{
				// The manifest is processed only when the issue has no sections loaded yet, so an
				// issue already holding sections is kept as it is.
				if (issue.getSections() == null)
				{
					issue = helper.processIssueManifest(context, issue, manifest);
				}
			}
		}
	}
	
	/**
	 * Chosen on every call from the current orientation, so a rotation between two draws changes
	 * the scale of the next one.
	 */
	private float highResQuality()
	{
		float returnFloat = 0.0f;
		if (SupportUtilities.isLandscape(context))
			returnFloat = highResQualityLandscape;
		else
			returnFloat = highResQualityPortrait;
			
		return returnFloat;
	}
	
	/**
	 * Manifest issues open a new core on the file of the requested stack page, while plain PDFs
	 * share one cached core on the issue's PDF, so page and position only matter for manifest
	 * issues.
	 */
	private synchronized PDFCore getCoreInternal(int pdfPage, int position)
	{
		if (issue.isManifest())
			return PDFCoreFactory.getPDFCore("mupdf", getHighResPathForPage(pdfPage, position));
		else
		{
			if (core == null)
				core = PDFCoreFactory.getPDFCore("mupdf", getHighResPathForPage(0, 0));
				
			return core;
		}
	}
	
	/**
	 * Only manifest issues get a core here; for a null or plain PDF issue this returns null and
	 * drawPDFToScale then yields no bitmap.
	 */
	private synchronized PDFCore getCoreInternal(String pdfPath)
	{
		if (issue != null && issue.isManifest())
			return PDFCoreFactory.getPDFCore("mupdf", pdfPath);
		else
			return null;
	}
	
	/**
	 * Count pages.
	 * 
	 * @return the int
	 */
	public int countPages(boolean landscape)
	{
		int returnCount = 0;
		int stackCount = 0;
		
		if (issue == null)
		{
			returnCount = 0;
		}
		else if (issue.isManifest())
		{
			for (Section section : issue.getSections())
			{
				// Landscape spread sections show their first stack alone, then pairs: 4 stacks
				// give 4/2+1 = 3 screens (1, 2-3, 4) and 5 stacks give (5+1)/2 = 3 screens (1,
				// 2-3, 4-5).
				if (landscape && section.getOrientation() == Section.ORIENTATION_SPREAD)
				{
					if (section.getStacks().size() % 2 == 0)
						returnCount += (section.getStacks().size() / 2) + 1;
					else
						returnCount += (section.getStacks().size() + 1) / 2;
				}
				else
				{
					returnCount += section.getStacks().size();
				}
				stackCount += section.getStacks().size();
			}
			issuePageCount = stackCount;
		}
		else
		{
			PDFCore core = getCoreInternal(0,0);
			if (core != null)
			{
				// For example, a 10 page PDF gives 10/2+1 = 6 landscape screens: 1, 2-3, 4-5, 6-7,
				// 8-9 and 10.
				stackCount = core.countPages();
				// Landscape shows spreads, counted as spread sections are: the first page alone,
				// then pairs.
				returnCount = landscape ? (stackCount / 2) + 1 : stackCount;
				core.onDestroy();
			}
			issuePageCount = stackCount;
		}
		return returnCount;
	}
	
	/**
	 * Gets the issue.
	 * 
	 * @return the issue
	 */
	public Issue getIssue()
	{
		return issue;
	}
	
	public Long getIssueId()
	{
		return issue.getIssueId();
	}
	
	/**
	 * Manifest issues take the link list stored on the first page of the stack and ignore
	 * position; plain PDFs ask the core for the links of pdfPage.
	 */
	public LinkInfo[] getLinks(int pdfPage, int position)
	{
		LinkInfo linkInfos[] = null;
		
		if (issue.isManifest())
		{
			Stack stack = getStack(pdfPage);
			if (stack != null && stack.getPages().size() > 0)
			{
				
				List<LinkInfo> linksInfoList = stack.getPages().get(0).getLinks();
				if (linksInfoList != null)
					linkInfos = linksInfoList.toArray(new LinkInfo[linksInfoList.size()]);
			}
		}
		else
		{
			PDFCore core = getCoreInternal(pdfPage, position);
			if (core != null)
			{
				linkInfos = core.getPageLinks(pdfPage);
				core.onDestroy();
			}
			
		}
		
		return linkInfos;
	}
	
	public int getPageOrientationForSection(int pageNumber, boolean landscape)
	{
		// Spread is the default for plain PDFs, negative page numbers and page numbers no section
		// matches.
		int returnInt = Section.ORIENTATION_SPREAD;
		
		if (issue.isManifest() && pageNumber >= 0)
		{
			Section section = getSectionForViewPageIndex(pageNumber, landscape);
			if (section != null)
				returnInt = section.getOrientation();
		}
		
		return returnInt;
	}
	
	public int getPagePositionForStack(int pageNumber)
	{
		// Left page is the default whenever no stack is found or the issue is a plain PDF.
		int returnInt = Stack.LEFT_PAGE;
		
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null)
			{
				if (stack.isLeftPage())
				{
					returnInt = Stack.LEFT_PAGE;
				}
				else
				{
					returnInt = Stack.RIGHT_PAGE;
				}
			}
		}
		
		return returnInt;
	}
	
	/**
	 * Returns 0 when no stack is found, whereas pageCountForStack below returns 1 in the same
	 * case.
	 */
	public int getStackPageCount(int pageNumber)
	{
		int returnInt = 0;
		
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null)
			{
				returnInt = stack.getPages().size();
			}
		}
		
		return returnInt;
	}
	
	public int pageCountForStack(int inStaticPageId)
	{
		int pageCount = 1;
		
		if (issue.isManifest() && inStaticPageId >= 0)
		{
			Stack stack = getStack(inStaticPageId);
			if (stack != null && stack.getPages().size() > 0)
			{
				pageCount = stack.getPages().size();
			}
		}
		
		return pageCount;
	}
	
	/**
	 * Any stack with at least one page gets a fixed black color and position is not used;
	 * otherwise the result is null.
	 */
	public String getBackgroundColorForPage(int staticPage, int position)
	{
		String returnString = null;
		
		if (issue.isManifest() && staticPage >= 0)
		{
			Stack stack = getStack(staticPage);
			if (stack != null && stack.getPages().size() > 0)
			{
				returnString = "#000000";
			}
		}
		
		return returnString;
		
	}
	
	public boolean isRotationPage(int staticPage, int position)
	{
		boolean returnBool = false;
		
		if (issue.isManifest() && staticPage >= 0)
		{
			Stack stack = getStack(staticPage);
			if (stack != null && stack.getPages().size() > 0)
			{
				// Position indexes the stack's page list directly, so it must be within that
				// list's size.
				String backgroundType = stack.getPages().get(position).getBackgroundType();
				returnBool = backgroundType.equals("rotate");
			}
		}
		
		return returnBool;
	}
	
	public int portraitPosition(int staticPage, int position)
	{
		int positionInt = -1;
		
		if (issue.isManifest() && staticPage >= 0)
		{
			Stack stack = getStack(staticPage);
			if (stack != null && stack.getPages().size() > 0)
			{
				Page thisPage = stack.getPages().get(position);
				positionInt = thisPage.getPortraitPosition();
			}
		}
		
		return positionInt;
	}
	
	public int getPortraitPositionFromLandscapePosition(int landscapePosition)
	{
		return getPortraitPositionFromLandscapePosition(landscapePosition, false);
	}
	
	/**
	 * Manifest issues look up the stack shown at the landscape screen and return its portrait
	 * position, or 0 when none matches.
	 */
	public int getPortraitPositionFromLandscapePosition(int inPagePositionFromViewer, boolean leftPageOnly)
	{
		int portraitPosition = 0;
		
		// A plain PDF shows its first page alone, then pairs: screen n starts at page 2n-1.
		if (issue != null && !issue.isManifest())
			portraitPosition = inPagePositionFromViewer > 0 ? (inPagePositionFromViewer * 2) - 1 : 0;
		else if (issue != null)
		{
			Stack stack = issue.getStackGivenLandscapePosition(inPagePositionFromViewer, leftPageOnly);
			if (stack != null)
			{
				portraitPosition = stack.portraitPosition();
			}
		}
		
		return portraitPosition;
		
	}
	
	public int getLandscapePositionFromPortraitPosition(int inPagePositionFromViewer)
	{
		int landscapePosition = 0;
		
		// The reverse of the plain PDF mapping above: page 0 gives screen 0, pages 1 and 2 give
		// screen 1, and page 5 gives screen 3.
		if (issue != null && !issue.isManifest())
			landscapePosition = (inPagePositionFromViewer + 1) / 2;
		else if (issue != null)
		{
			Stack stack = issue.getStackGivenPortraitPosition(inPagePositionFromViewer);
			if (stack != null)
			{
				landscapePosition = stack.landscapePosition();
			}
		}
		
		return landscapePosition;
	}
	
	/**
	 * Returns the portrait position of the stack shown at the viewer position, reading it as a
	 * landscape screen (left page only) or a portrait page by the current orientation, or -1 when
	 * no stack is found.
	 */
	public int pagePositionForLeftHandPage(int inPagePositionFromViewer)
	{
		Stack stack = null;
		
		if (SupportUtilities.isLandscape(context))
		{
			stack = issue.getStackGivenLandscapePosition(inPagePositionFromViewer, true);
		}
		else
		{
			stack = issue.getStackGivenPortraitPosition(inPagePositionFromViewer);
		}
		
		int returnInt = -1;
		if (stack != null)
			returnInt = stack.portraitPosition();
			
		return returnInt;
	}
	
	public int landscapePosition(int pageNumber, int position)
	{
		int positionInt = -1;
		
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				Page thisPage = stack.getPages().get(position);
				positionInt = thisPage.getLandscapePosition();
			}
		}
		return positionInt;
	}
	
	public void saveLastViewedPageToDB(int inPagePositionFromViewer)
	{
		// The stored index is always a portrait position, so it can be restored whichever
		// orientation the reader returns in.
		int pagePosition = pagePositionForLeftHandPage(inPagePositionFromViewer);
		issue.setLastPageIndex(pagePosition);
		
		// Saves the issue held by the shared instance, which is this object while it is the
		// current instance.
		OrmLiteIssueDAO.getInstance().saveIssueToDB(IssuePDF.getInstance().getIssue());
		Issue tempIssue = OrmLiteIssueDAO.getInstance().getIssue(issue.getIssueId());
		tempIssue.getLastPageIndex();
		
	}
	
	public boolean hasObjects(int pageNumber, int position)
	{
		boolean returnBool = false;
		
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				// True only when the page has a non-null, non-empty object path.
				returnBool = stack.getPages().get(position).getObjectPath() != null
					&& !stack.getPages().get(position).getObjectPath().equals("");
			}
		}
		return returnBool;
	}
	
	public boolean isPagingEnabled(int pageNumber)
	{
		boolean pagingEnabled = false;
		
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				// Paging is read from the first page of the stack only and counts as enabled only
				// when the flag equals 1.
				pagingEnabled = stack.getPages().get(0).getPagingEnabled() == 1;
			}
		}
		
		return pagingEnabled;
	}
	
	public String getObjectJsonPathForPage(int pageNumber, int position)
	{
		String returnString = null;
		
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				returnString = issuePath + "/" + stack.getPages().get(position).getObjectPath();
			}
		}
		return returnString;
	}
	
	public String getObjectJsonPathForInterface(String customInterfaceIdentifier)
	{
		String returnString = null;
		// The interface id is looked up in the issue's custom interface map and joined to the
		// issue folder path.
		if (issue.isManifest() && customInterfaceIdentifier != null && issue.getCustomInterfaces() != null
			&& issue.getCustomInterfaces().size() > 0)
		{
			returnString = issuePath + "/" + issue.getCustomInterfaces().get(customInterfaceIdentifier);
		}
		
		return returnString;
	}
	
	public String getCustomInterfaceIdForPage(int pageNumber, int position)
	{
		// Defaults to an empty string rather than null when no page is found.
		String customInterfaceIdString = "";
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				Page page = stack.getPages().get(position);
				customInterfaceIdString = page.getCustomInterfaceIdentifier();
			}
		}
		return customInterfaceIdString;
	}
	
	/**
	 * Gets the path for page.
	 * 
	 * @param pageNumber
	 *            the page number
	 * @return the path for page
	 */
	public String getHighResPathForPage(int pageNumber, int position)
	{
		String pathString = "";
		// A manifest page path is returned only when the file is an image, otherwise the result
		// stays empty; a negative page number also falls through to the PDF lookup below.
		if (issue.isManifest() && pageNumber >= 0)
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				String imagePathString = issuePath + "/" + stack.getPages().get(position).getBackgroundPath();
				if (FileHelper.checkFileIsImage(imagePathString))
					pathString = issuePath + "/" + stack.getPages().get(position).getBackgroundPath();
			}
		}
		else
		{
			// Plain PDFs always use the first PDF in the issue folder, whatever page is asked for.
			pathString = FileHelper.getFirstPDFPathFromDir(issuePath);
		}
		return pathString;
	}
	
	public String getLowResPathForPage(int pageNumber, int position)
	{
		String pathString = "";
		if (issue.isManifest())
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				pathString = issuePath + "/" + stack.getPages().get(position).getPreviewPath();
			}
		}
		else
		{
			// Plain PDF previews are numbered from 1, so page 0 maps to lowres/1.png.
			pathString = issuePath + "/lowres/" + (pageNumber + 1) + ".png";
		}
		
		return pathString;
	}
	
	public String getThumbnailPathForPage(int pageNumber, int position)
	{
		String pathString = "";
		if (issue.isManifest())
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				pathString = issuePath + "/" + stack.getPages().get(position).getThumbPath();
			}
		}
		else
		{
			// Plain PDFs have no separate thumbnails and reuse the low resolution preview, for
			// example page 4 maps to lowres/5.png.
			pathString = issuePath + "/lowres/" + (pageNumber + 1) + ".png";
		}
		
		return pathString;
	}
	
	/**
	 * Draw a patch of a page, scaled by the high resolution quality factor.
	 * 
	 * @param pdfPatch
	 *            the patch to draw
	 * @return the bitmap
	 */
	public Bitmap drawPage(PDFPatch pdfPatch)
	{
		Bitmap returnBitmap = null;
		if (issue == null)
			return null;
		if (pdfPatch == null)
			return null;
			
		PDFCore core = getCoreInternal(pdfPatch.page, pdfPatch.position);
		if (core != null)
		{
			// Each manifest core holds a single page file, so page 0 is drawn; plain PDFs draw the
			// requested page of the shared document.
			int page = issue.isManifest() ? 0 : pdfPatch.page;
			
			// Page and patch sizes are scaled by the same factor so the patch keeps its share of
			// the page; the patch origin is passed as given.
			int pdfWidth = Math.round(pdfPatch.pdfWidth * highResQuality());
			int pdfHeight = Math.round(pdfPatch.pdfHeight * highResQuality());
			
			int patchWidth = Math.round(pdfPatch.patchWidth * highResQuality());
			int patchHeight = Math.round(pdfPatch.patchHeight * highResQuality());
			
			returnBitmap = core.drawPage(page, pdfWidth, pdfHeight, pdfPatch.left, pdfPatch.top, patchWidth,
				patchHeight);
			core.onDestroy();
		}
		
		return returnBitmap;
	}
	
	public Bitmap drawPageToScale(PDFPatch pdfPatch)
	{
		Bitmap returnBitmap = null;
		if (issue == null)
			return null;
		if (pdfPatch == null)
			return null;
			
		PDFCore core = getCoreInternal(pdfPatch.page, pdfPatch.position);
		if (core != null)
		{
			// A null pointer from drawing is printed and swallowed, leaving the bitmap null, and
			// the core is still destroyed afterwards.
			try
			{
				int page = issue.isManifest() ? 0 : pdfPatch.page;
				int patchWidth = Math.round(pdfPatch.patchWidth * highResQuality());
				int patchHeight = Math.round(pdfPatch.patchHeight * highResQuality());
				returnBitmap = core.drawPageToScale(page, patchWidth, patchHeight);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			core.onDestroy();
		}
		
		return returnBitmap;
	}
	
	public Bitmap drawPDFToScale(String pdfPath, ImageParams imageParams)
	{
		Bitmap bitmap = null;
		
		try
		{
			// Draws page 0 of the given PDF using the rounded size, origin and patch size from
			// imageParams.
			PDFCore core = getCoreInternal(pdfPath);
			if (core != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				
				int pageWidth = Math.round(imageParams.getWidth());
				int pageHeight = Math.round(imageParams.getHeight());
				
				int left = Math.round(imageParams.getX());
				int top = Math.round(imageParams.getY());
				int patchWidth = Math.round(imageParams.getPatchWidth());
				int patchHeight = Math.round(imageParams.getPatchHeight());
				
				bitmap = core.drawPage(0, pageWidth, pageHeight, left, top, patchWidth, patchHeight);
				
				core.onDestroy();
				
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	public boolean scrollingEnabled()
	{
		// Plain PDFs and missing issues always allow scrolling; manifest issues use the issue
		// setting, as do the three flags below.
		if (issue == null || !issue.isManifest())
		{
			return true;
		}
		return issue.isScrollingEnabled();
	}
	
	public boolean scrubberEnabled()
	{
		if (issue == null || !issue.isManifest())
			return true;
			
		return issue.isScrubberEnabled();
	}
	
	public boolean navigationEnabled()
	{
		if (issue == null || !issue.isManifest())
			return true;
			
		return issue.isNavigationEnabled();
	}
	
	public boolean pinchZoomEnabled()
	{
		if (issue == null || !issue.isManifest())
			return true;
			
		return issue.isPinchzoom();
	}
	
	/**
	 * Gets the width.
	 * 
	 * @param pageNumber
	 *            the stack index
	 * @param position
	 *            the page position within the stack
	 * @return the width
	 */
	public float getWidth(int pageNumber, int position)
	{
		float widthFloat = 0.0f;
		// Manifest sizes come from the page metadata; plain PDFs ask the core, which holds the
		// whole document.
		if (issue != null && issue.isManifest())
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				Page page = stack.getPages().get(position);
				widthFloat = page.getWidth();
			}
		}
		else
		{
			PDFCore core = getCoreInternal(pageNumber, position);
			if (core != null)
			{
				widthFloat = core.getWidth();
				core.onDestroy();
			}
		}
		
		return widthFloat;
	}
	
	/**
	 * Gets the height.
	 * 
	 * @param pageNumber
	 *            the stack index
	 * @param position
	 *            the page position within the stack
	 * @return the height
	 */
	public float getHeight(int pageNumber, int position)
	{
		float heightFloat = 0.0f;
		if (issue != null && issue.isManifest())
		{
			Stack stack = getStack(pageNumber);
			if (stack != null && stack.getPages().size() > 0)
			{
				Page page = stack.getPages().get(position);
				heightFloat = page.getHeight();
			}
		}
		else
		{
			PDFCore core = getCoreInternal(pageNumber, position);
			if (core != null)
			{
				heightFloat = core.getHeight();
				core.onDestroy();
			}
		}
		return heightFloat;
	}
	
	/**
	 * Page numbers here are stack indexes in the issue, which resolves them itself.
	 */
	public Stack getStack(int pageNumber)
	{
		return issue.getStackAtPosition(pageNumber);
	}
	
	public boolean isPageSingle()
	{
		return true;
	}
	
	public boolean isStackInteractive(int pageNumber)
	{
		// Only the first page of the stack decides whether the stack is interactive.
		boolean isInteractive = false;
		
		Stack stack = getStack(pageNumber);
		if (stack != null && stack.getPages().size() > 0)
		{
			Page page = stack.getPages().get(0);
			if (page != null)
			{
				isInteractive = page.isInteractive();
			}
		}
		
		return isInteractive;
	}
	
	/**
	 * Matches the viewer position against the first page of each stack, using its landscape or
	 * portrait position; the break ends only the stack loop, so later sections are still scanned
	 * and a later match replaces an earlier one.
	 */
	public Section getSectionForViewPageIndex(int inPagePositionFromViewer, boolean landscape)
	{
		Section returnSection = null;
		
		for (Section section : issue.getSections())
		{
			for (Stack stack : section.getStacks())
			{
				if (stack.getPages().size() > 0)
				{
					Page page = stack.getPages().get(0);
					if (landscape)
					{
						if (page.getLandscapePosition() == inPagePositionFromViewer)
						{
							returnSection = section;
							break;
						}
					}
					else
					{
						if (page.getPortraitPosition() == inPagePositionFromViewer)
						{
							returnSection = section;
							break;
						}
					}
				}
			}
		}
		
		return returnSection;
	}
	
	/**
	 * Counts stacks section by section: with sections of 3 and 4 stacks, page 2 gives 3 > 2 and
	 * the first section, page 3 needs 7 > 3 and gets the second, and page 7 or more gets null.
	 */
	public Section getSection(int pageNumber)
	{
		Section returnSection = null;
		int total = 0;
		Iterator<Section> iterator = issue.getSections().iterator();
		while (iterator.hasNext())
		{
			Section section = iterator.next();
			total += section.getStacks().size();
			if (total > pageNumber)
			{
				returnSection = section;
				break;
			}
			
		}
		
		return returnSection;
	}
	
	public void setRenderer(RendererInterface rendererIn)
	{
		renderer = rendererIn;
	}
	
	/**
	 * Follows a link of a page through the renderer: an internal link goes to its page, an
	 * external one to its URL, a mailto: URL to the email client.
	 */
	public void followLink(LinkInfo link)
	{
		// Any link that is not internal is treated as external, and a mailto: address reaches the
		// email client without its prefix.
		if (link instanceof LinkInfoInternal)
			renderer.goToPage(((LinkInfoInternal) link).pageNumber);
		else if (((LinkInfoExternal) link).url.startsWith("mailto:"))
			renderer.goToEmailClient(((LinkInfoExternal) link).url.substring("mailto:".length()));
		else
			renderer.goToLink(((LinkInfoExternal) link).url);
	}
	
	/**
	 * Drops the issue, cached core, renderer and shared instance, so the next getInstance(Context,
	 * long) builds a new instance; the static quality factors and context are kept.
	 */
	public void cleanIssuePDF()
	{
		if (issue != null)
			issue = null;
		if (core != null)
			core = null;
		if (renderer != null)
			renderer = null;
		if (instance != null)
			instance = null;
	}
	
	/**
	 * Finds the power of two to pass as a sample size so the decoded image stays at least the
	 * requested size: a 2000 by 1500 image asked for 400 by 300 gives halves of 1000 and 750, and
	 * the loop goes 1, 2, 4 and stops because 250 is not above 400, so the result is 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		// An image no larger than the request in both sides keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth)
		{
			
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
	}
}
