package com.alrefen.imcreader.renderer;

/**
 * All data for a patch is stored here,
 * this makes it easier to process the information.
 * 
 *
 */
public class PDFPatch implements Cloneable
{

	// basic information is the left top, width, height of the patch and the total pdf page
	// width/height (at current scale), the pdf is already scaled at this point.
	public int top;						// top position
	public int left;					// left position
	public int bottom;					// bottom position, may not be used yet.
	public int right;					// right position, may not be used yet.
	public int pdfWidth;				// width of the PDF page at current scale
	public int pdfHeight;				// height of the PDF page at current scale
	public int patchWidth;				// width of the main patch
	public int patchHeight;				// height of the full patch
	public int maxWidth;				// maximum width of any patch
	public int maxHeight;				// maximum height of any patch

	public boolean scaled = false;		// has the patch been scaled yet?
	public float scale = 1;				// the scale of the pdf page view
	public float objectScale = 1;		// does the object need scaling for the patch (might need care if scaled multiple times)

	public int page = 0;				// page, store page here for easy access

	// page position for stacking pages at the same location
	public int position = 0;			// position in stack

	public int orientation = 0;			// the current orientation of the device
	public int originalLeft = 0;		// the original left position before rotation.

	public boolean spread;				// is this a spread (two pages side by side)

	/**
	 * Store the basic information if we need the patch instance.
	 * 
	 * @param left left position
	 * @param top top position
	 * @param pdfWidth width of the PDF page
	 * @param pdfHeight height of the PDF page
	 */
	public PDFPatch(int left, int top, int pdfWidth, int pdfHeight)
	{
		// Only position and PDF size are set; other fields keep their defaults, such as scale 1
		// and page 0.
		this.left = left;
		this.top = top;
		this.pdfWidth = pdfWidth;
		this.pdfHeight = pdfHeight;
	}

	// creates a patch with default values.
	public PDFPatch()
	{
	}

	/**
	 * Clone the whole patch into a new instance, 
	 * this is used to create a seperate patch for the background views.
	 * 
	 * @return A copy <code>PDFPatch</code>
	 */
	public PDFPatch clonePatch()
	{
		// Fields are copied one by one rather than through Object.clone, so a new field must be
		// added here too. bottom and right are not copied and stay 0 in the copy.
		PDFPatch newPatch = new PDFPatch();
		newPatch.scaled = this.scaled;
		newPatch.scale = this.scale;
		newPatch.objectScale = this.objectScale;
		newPatch.pdfWidth = this.pdfWidth;
		newPatch.pdfHeight = this.pdfHeight;
		newPatch.top = this.top;
		newPatch.left = this.left;
		newPatch.patchWidth = this.patchWidth;
		newPatch.patchHeight = this.patchHeight;
		newPatch.maxWidth = this.maxWidth;
		newPatch.maxHeight = this.maxHeight;
		newPatch.page = this.page;
		newPatch.position = this.position;
		newPatch.spread = this.spread;
		newPatch.orientation = this.orientation;
		newPatch.originalLeft = this.originalLeft;

		return newPatch;
	}
	
	public String toString()
	{
		// Starts with ", " so it can be appended to other log text.
		return ", page: " + page + 
				"scaled: " + scaled + 
				", scale: " + scale +
				", pdfWidth: " + pdfWidth +
				", pdfHeight: " + pdfHeight +
				", patchWidth: " + patchWidth + 
				", patchHeight: " + patchHeight; 
	}
}
