package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFCore;

import java.io.IOException;

/**
 * The PDFCore of the "mupdf" engine, drawing through MuPDFCore. Page numbers past either end
 * mean the first or last page.
 */
class MuPDFPDFCore implements PDFCore
{
	private final MuPDFCore core;
	private int currentPage = 0;
	
	MuPDFPDFCore(String path) throws IOException
	{
		core = new MuPDFCore(path);
	}
	
	private int clamp(int page)
	{
		return Math.max(0, Math.min(page, core.countPages() - 1));
	}
	
	@Override
	public int countPages()
	{
		return core.countPages();
	}
	
	@Override
	public synchronized void gotoPage(int page)
	{
		currentPage = clamp(page);
	}
	
	@Override
	public synchronized float getWidth()
	{
		return core.getPageSize(currentPage).x;
	}
	
	@Override
	public synchronized float getHeight()
	{
		return core.getPageSize(currentPage).y;
	}
	
	@Override
	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
	{
		Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		core.drawPage(bitmap, clamp(page), pageW, pageH, patchX, patchY);
		return bitmap;
	}
	
	@Override
	public Bitmap drawPageToScale(int page, int width, int height)
	{
		PointF size = core.getPageSize(clamp(page));
		float scale = Math.min(width / size.x, height / size.y);
		int pageW = Math.max(1, Math.round(size.x * scale));
		int pageH = Math.max(1, Math.round(size.y * scale));
		return drawPage(page, pageW, pageH, 0, 0, pageW, pageH);
	}
	
	@Override
	public LinkInfo[] getPageLinks(int page)
	{
		return core.getPageLinks(clamp(page));
	}
	
	/**
	 * MuPDFCore holds no open document between calls, so there is nothing to release and the
	 * core stays usable (IssuePDF keeps using its cached core after onDestroy).
	 */
	@Override
	public void onDestroy()
	{
	}
}
