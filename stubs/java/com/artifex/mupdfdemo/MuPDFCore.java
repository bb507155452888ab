/*
 * Stand-in for com.artifex.mupdfdemo.MuPDFCore, the MuPDF Android demo's document core over the
 * native MuPDF renderer (no registry serves it). It opens a PDF, PNG or JPEG file. A PDF's page
 * count, page sizes (/MediaBox, /Rotate) and link annotations are read from the file itself (page
 * tree, also inside compressed object streams) and its pages are drawn as plain white pages. An
 * image file is one page of the image's size, decoded and drawn for real.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MuPDFCore {
	private static final Pattern OBJECT = Pattern.compile("(?s)(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj");
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
	private static final Pattern NUMBER = Pattern.compile("-?\\d*\\.?\\d+");

	private final String path;
	private final boolean image;
	private final Map<Integer, String> objects = new TreeMap<Integer, String>();
	/** Object number and media box {x0, y0, x1, y1} of each page, in page order. */
	private final List<Integer> pageObjects = new ArrayList<Integer>();
	private final List<float[]> pageBoxes = new ArrayList<float[]>();
	private final List<PointF> pageSizes = new ArrayList<PointF>();
	private final List<LinkInfo[]> pageLinks = new ArrayList<LinkInfo[]>();

	public MuPDFCore(String path) throws IOException {
		this.path = path;
		File file = new File(path);
		if (!file.isFile())
			throw new IOException("No file " + path);
		byte[] data = readFully(new FileInputStream(file));
		image = !new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1).contains("%PDF-");
		if (image) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (options.outWidth > 0 && options.outHeight > 0)
				pageSizes.add(new PointF(options.outWidth, options.outHeight));
			pageLinks.add(new LinkInfo[0]);
		} else {
			readPages(new String(data, StandardCharsets.ISO_8859_1));
			for (int page = 0; page < pageSizes.size(); page++)
				pageLinks.add(readLinks(page));
			// Only the page sizes and links are kept, not the file's objects.
			objects.clear();
		}
		if (pageSizes.isEmpty())
			throw new IOException("Cannot open " + path);
	}

	public int countPages() {
		return pageSizes.size();
	}

	public PointF getPageSize(int page) {
		return pageSizes.get(page);
	}

	/**
	 * Draws the page, scaled to pageW x pageH, into bitmap with the bitmap's top left at
	 * (patchX, patchY) of the scaled page.
	 */
	public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY) {
		bitmap.eraseColor(Color.WHITE);
		if (!image)
			return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		PointF size = pageSizes.get(0);
		while (size.x / (options.inSampleSize * 2) >= pageW && size.y / (options.inSampleSize * 2) >= pageH)
			options.inSampleSize *= 2;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		if (source == null)
			return;
		Matrix matrix = new Matrix();
		matrix.setScale(pageW / (float) source.getWidth(), pageH / (float) source.getHeight());
		matrix.postTranslate(-patchX, -patchY);
		new Canvas(bitmap).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		source.recycle();
	}

	/** Link annotations of the page, in page units from the top left of the page. */
	public LinkInfo[] getPageLinks(int page) {
		return pageLinks.get(page);
	}

	private LinkInfo[] readLinks(int page) {
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		float[] box = pageBoxes.get(page);
		String annots = value(dictionary(objects.get(pageObjects.get(page))), "/Annots");
		for (Integer annot : refs(annots)) {
			String dict = dictionary(objects.get(annot));
			if (!dict.matches("(?s).*/Subtype\\s*/Link\\b.*"))
				continue;
			float[] rect = numbers(value(dict, "/Rect"));
			if (rect.length < 4)
				continue;
			float left = Math.min(rect[0], rect[2]) - box[0];
			float right = Math.max(rect[0], rect[2]) - box[0];
			float top = box[3] - Math.max(rect[1], rect[3]);
			float bottom = box[3] - Math.min(rect[1], rect[3]);
			Matcher uri = Pattern.compile("(?s)/URI\\s*\\((.*?)(?<!\\\\)\\)").matcher(dict);
			if (uri.find()) {
				links.add(new LinkInfoExternal(left, top, right, bottom, uri.group(1).replace("\\", "")));
				continue;
			}
			String dest = value(dict, "/Dest");
			if (dest == null)
				dest = value(dict, "/D");
			Matcher target = REF.matcher(dest == null ? "" : dest);
			if (target.find() && pageObjects.contains(Integer.valueOf(target.group(1))))
				links.add(new LinkInfoInternal(left, top, right, bottom, pageObjects.indexOf(Integer.valueOf(target.group(1)))));
		}
		return links.toArray(new LinkInfo[links.size()]);
	}

	private void readPages(String text) {
		Matcher matcher = OBJECT.matcher(text);
		while (matcher.find())
			objects.put(Integer.valueOf(matcher.group(1)), matcher.group(2));
		for (String body : new ArrayList<String>(objects.values())) {
			if (dictionary(body).matches("(?s).*/Type\\s*/ObjStm\\b.*"))
				readObjectStream(body);
		}

		// Pages in the order of the page tree from the catalogue; failing that, every page object.
		Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
		String catalogue = null;
		while (root.find())
			catalogue = objects.get(Integer.valueOf(root.group(1)));
		List<Integer> tree = refs(catalogue == null ? null : value(dictionary(catalogue), "/Pages"));
		if (!tree.isEmpty())
			addPages(tree.get(0), new float[] { 0, 0, 612, 792 }, 0, 0);
		if (pageSizes.isEmpty()) {
			for (Map.Entry<Integer, String> entry : objects.entrySet()) {
				if (isPage(dictionary(entry.getValue())))
					addPage(entry.getKey(), dictionary(entry.getValue()), new float[] { 0, 0, 612, 792 }, 0);
			}
		}
	}

	/** Adds the pages under a page tree node; /MediaBox and /Rotate are inherited down the tree. */
	private void addPages(int node, float[] box, int rotate, int depth) {
		String dict = dictionary(objects.get(node));
		if (isPage(dict)) {
			addPage(node, dict, box, rotate);
		} else if (depth < 32) {
			float[] ownBox = numbers(value(dict, "/MediaBox"));
			String ownRotate = value(dict, "/Rotate");
			for (Integer kid : refs(value(dict, "/Kids")))
				addPages(kid, ownBox.length >= 4 ? ownBox : box, ownRotate != null ? (int) numbers(ownRotate)[0] : rotate, depth + 1);
		}
	}

	private void addPage(int objectNumber, String dict, float[] box, int rotate) {
		float[] ownBox = numbers(value(dict, "/MediaBox"));
		if (ownBox.length >= 4)
			box = ownBox;
		String ownRotate = value(dict, "/Rotate");
		if (ownRotate != null)
			rotate = (int) numbers(ownRotate)[0];
		float width = Math.abs(box[2] - box[0]);
		float height = Math.abs(box[3] - box[1]);
		pageObjects.add(objectNumber);
		pageBoxes.add(box);
		pageSizes.add(rotate % 180 == 0 ? new PointF(width, height) : new PointF(height, width));
	}

	/** Adds the objects packed in a compressed object stream (PDF 1.5 and later). */
	private void readObjectStream(String body) {
		String dict = dictionary(body);
		int start = body.indexOf("stream", dict.length()) + "stream".length();
		int end = body.lastIndexOf("endstream");
		if (start < "stream".length() || end < start)
			return;
		if (body.charAt(start) == '\r')
			start++;
		if (body.charAt(start) == '\n')
			start++;
		byte[] data = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
		if (dict.contains("/FlateDecode")) {
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			try {
				while (!inflater.finished()) {
					int count = inflater.inflate(buffer);
					if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
						break;
					out.write(buffer, 0, count);
				}
			} catch (DataFormatException e) {
				// Not readable (for example encrypted): its objects stay unknown.
				return;
			} finally {
				inflater.end();
			}
			data = out.toByteArray();
		}
		String content = new String(data, StandardCharsets.ISO_8859_1);
		float[] n = numbers(value(dict, "/N"));
		float[] firstOffset = numbers(value(dict, "/First"));
		if (n.length == 0 || firstOffset.length == 0)
			return;
		int count = (int) n[0];
		int first = (int) firstOffset[0];
		float[] header = numbers(content.substring(0, Math.min(first, content.length())));
		for (int i = 0; i < count && 2 * i + 1 < header.length; i++) {
			int from = first + (int) header[2 * i + 1];
			int to = 2 * i + 3 < header.length ? first + (int) header[2 * i + 3] : content.length();
			Integer number = Integer.valueOf((int) header[2 * i]);
			if (!objects.containsKey(number) && from <= to && to <= content.length())
				objects.put(number, content.substring(from, to));
		}
	}

	private static boolean isPage(String dict) {
		return dict.matches("(?s).*/Type\\s*/Page(?![A-Za-z]).*");
	}

	/** The dictionary part of an object body, without its stream data. */
	private static String dictionary(String body) {
		if (body == null)
			return "";
		int stream = body.indexOf("stream");
		return stream < 0 ? body : body.substring(0, stream);
	}

	/** The text of a key's value: an array, a dictionary, a reference or a simple value. */
	private String value(String dict, String key) {
		Matcher matcher = Pattern.compile(Pattern.quote(key) + "(?![A-Za-z])\\s*").matcher(dict);
		if (!matcher.find())
			return null;
		int start = matcher.end();
		if (start >= dict.length())
			return null;
		char open = dict.charAt(start);
		if (open == '[' || open == '<') {
			char close = open == '[' ? ']' : '>';
			int depth = 0;
			for (int i = start; i < dict.length(); i++) {
				if (dict.charAt(i) == open)
					depth++;
				else if (dict.charAt(i) == close && --depth == 0)
					return dict.substring(start, i + 1);
			}
			return dict.substring(start);
		}
		Matcher ref = REF.matcher(dict).region(start, dict.length());
		if (ref.lookingAt()) {
			String target = dictionary(objects.get(Integer.valueOf(ref.group(1))));
			// A reference to a plain value or array is resolved; a reference to a dictionary is kept.
			return target.trim().startsWith("<<") ? ref.group() : target.trim();
		}
		Matcher simple = Pattern.compile("[^/\\s>\\]]+|/[^/\\s>\\]\\[(<]+").matcher(dict).region(start, dict.length());
		return simple.lookingAt() ? simple.group() : null;
	}

	/** Numbers of the objects referenced in text, in order. */
	private List<Integer> refs(String text) {
		List<Integer> list = new ArrayList<Integer>();
		if (text != null) {
			Matcher matcher = REF.matcher(text);
			while (matcher.find()) {
				if (objects.containsKey(Integer.valueOf(matcher.group(1))))
					list.add(Integer.valueOf(matcher.group(1)));
			}
		}
		return list;
	}

	private static float[] numbers(String text) {
		List<Float> list = new ArrayList<Float>();
		if (text != null) {
			Matcher matcher = NUMBER.matcher(text);
			while (matcher.find())
				list.add(Float.valueOf(matcher.group()));
		}
		float[] array = new float[list.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = list.get(i);
		return array;
	}

	private static byte[] readFully(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
