/*
 * Supplies a RecyclerView with a long run of identical rows, each a horizontal strip of the given
 * bitmaps. onCreateViewHolder builds the whole strip once per holder and onBindViewHolder changes
 * nothing, so every position shows the same images.
 */
package com.alrefen.imcreader.renderer.objects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class FullScreenCycleAdapter extends RecyclerView.Adapter<FullScreenCycleAdapter.Holder> implements View.OnClickListener {

	public static final int NON_VISIBLE_ITEMS = 50;
	public static final int VISIBLE_ITEMS = 2;
	private static final int TOTAL_ITEMS = 5002;
	/**
	 * VISIBLE_ITEMS / 2 is integer division before ceil, so this is 50 + 1 = 51.
	 */
	public static final int ITEM_IN_CENTER = NON_VISIBLE_ITEMS + (int) Math.ceil(VISIBLE_ITEMS / 2);
	/**
	 * Points to the most recently created row, which onClick logs.
	 */
	LinearLayout 			linearLayout;
	private  ArrayList<Bitmap> bitmaps;

	public class Holder extends RecyclerView.ViewHolder {
		private Holder(LinearLayout v) {
		    super(v);
		}
		public void update() {
		}
	 }

	public FullScreenCycleAdapter(ArrayList<Bitmap> bitmaps) {
		super();
		setHasStableIds(true);
		this.bitmaps = bitmaps;
	}

	@Override
	public int
	getItemCount() {
		// Always reports 5002 rows, whatever the bitmap count.
		return TOTAL_ITEMS;
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {}

	@Override
	public FullScreenCycleAdapter.Holder onCreateViewHolder(ViewGroup parent, final int viewType) {
		linearLayout  = new LinearLayout(parent.getContext());
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// An empty bitmap list gives an empty row.
		for (int i = 0; i < bitmaps.size(); i++) {
	    	ImageView iv = new ImageView(parent.getContext());
	    	iv.setImageBitmap(bitmaps.get(i));
	    	// Each image keeps its own bitmap's width but takes the height of the first bitmap, so
	    	// the list must not be empty when a row is built.
	    	iv.setLayoutParams(new ViewGroup.LayoutParams(bitmaps.get(i).getWidth(), bitmaps.get(0).getHeight()));
	    	iv.setBackgroundColor(Color.BLUE);
	    	iv.setAdjustViewBounds(true);
	    	linearLayout.addView(iv);
		}
	
		return new Holder(linearLayout);
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void
	onClick(View v) {
		Log.v("IMCReader", "[][] " + linearLayout.getWidth());
	}
}
