/*
 * RecyclerView adapter that reports a fixed 5002 items and builds every holder as a LinearLayout
 * holding one ImageView per bitmap. With the default horizontal orientation, the views form a
 * single row. Binding does nothing, so each holder keeps the content it was created with, whatever
 * its position. An empty bitmap list gives empty layouts.
 */
package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class CycleAdapter extends RecyclerView.Adapter<CycleAdapter.Holder> implements View.OnClickListener {

    private ArrayList<Bitmap> bitmaps;
    private int width;
    private int height;

    /**
     * A constant used to say how many items render at a time [before and after]
     */
    public static final int NON_VISIBLE_ITEMS = 50;

    public static final int VISIBLE_ITEMS = 2;

    private static final int TOTAL_ITEMS = 5002;

    /**
     * Evaluates to 50 + ceil(2 / 2) = 51.
     */
    public static final int ITEM_IN_CENTER = (int) (NON_VISIBLE_ITEMS + Math.ceil((double) VISIBLE_ITEMS / 2f));


    /**
     * Overwritten by each onCreateViewHolder call, so onClick logs the width of the most recently
     * created layout, not the clicked view.
     */
    LinearLayout linearLayout;

    public CycleAdapter(ArrayList<Bitmap> bitmaps, int width, int height) {
        super();
        // RecyclerView requires stable ids to be set before observers are registered, which is why
        // this call is in the constructor.
        setHasStableIds(true);
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getItemCount() {
        return TOTAL_ITEMS;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        linearLayout = new LinearLayout(parent.getContext());

        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        for(int x = 0; x < bitmaps.size(); x++){
            ImageView iv = new ImageView(parent.getContext());
            iv.setImageBitmap(bitmaps.get(x));
            // Each view takes its own bitmap's width but the first bitmap's height.
            iv.setLayoutParams(new ViewGroup.LayoutParams(bitmaps.get(x).getWidth(), bitmaps.get(0).getHeight()));
            iv.setBackgroundColor(Color.BLUE);
            iv.setAdjustViewBounds(true);
            linearLayout.addView(iv);
        }

        return new Holder(linearLayout);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
    }

    @Override
    public long getItemId(int position){
        return 0;
    }

    @Override
    public void onClick(View v) {
        Log.v("IMCReader", "[][] " + linearLayout.getWidth());
    }


    public class Holder extends RecyclerView.ViewHolder{

        private Holder(LinearLayout itemView) {
            super(itemView);
        }

        public void update(){
        }
    }
}
