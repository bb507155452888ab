package com.alrefen.imcreader.renderer.objects;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * 
 * Appends to GradientDrawable, extends and improves support functionality for objects
 * 
 */
public class BackgroundDrawable extends GradientDrawable {
	
		public BackgroundDrawable() {
			//Set to rectangle as a default
			setShape(GradientDrawable.RECTANGLE);
		}
		
		/**
		 * @param borderWeight
		 * @param borderOpacity
		 * @param borderColour
		 */
		public void setBorder(int borderWeight, Float borderOpacity, String borderColour) {
			
			// Opacity is a 0–1 fraction scaled to 0–255, so 0.5 becomes 127.5 and rounds to 128.
			// No stroke is set for a null colour, zero weight or zero opacity. borderOpacity must
			// not be null because it is unboxed.
			if (borderColour != null && borderWeight > 0 && borderOpacity > 0) {
				//Opacity is an integer from 0-255;
				Float opacity = borderOpacity * 255;
				int[] RGBArray = returnRGBFromHex(borderColour);
				setStroke(borderWeight, Color.argb(Math.round(opacity), RGBArray[0], RGBArray[1], RGBArray[2]));
			}
		}
		
		/**
		 * @param cornerRadius
		 */
		public void setCorners(Float cornerRadius) {
			// A zero or negative radius leaves the corners unchanged.
			if (cornerRadius > 0) {				
				setCornerRadius(cornerRadius);
			}	
		}
		
		/**
		 * @param opacity
		 * @param bgColour
		 */
		public void setBackground(Float opacity, String bgColour) {
			
			if (bgColour != null && opacity > 0) {
				//Opacity is an integer from 0-255;
				opacity = opacity * 255;
				int[] RGBArray = returnRGBFromHex(bgColour);
				setColor(Color.argb(Math.round(opacity), RGBArray[0], RGBArray[1], RGBArray[2]));
			}
		}
		
		/**
		 * Expects "#RRGGBB", optionally wrapped in quotes, with characters 1–2, 3–4 and 5–6 read
		 * as hex. "#FF8000" gives {255, 128, 0} and null gives {0, 0, 0}. Shorter strings throw
		 * StringIndexOutOfBoundsException and non-hex throws NumberFormatException.
		 */
		public int[] returnRGBFromHex(String colourString) {
			
			int[] RGBArray = new int[3];
			
			if (colourString != null) {
				
				RGBArray[0] = Integer.valueOf(colourString.replace("\"","").toUpperCase().substring(1,3), 16);
				RGBArray[1] = Integer.valueOf(colourString.replace("\"","").toUpperCase().substring(3,5), 16);
				RGBArray[2] = Integer.valueOf(colourString.replace("\"","").toUpperCase().substring(5,7), 16);
			}
			
			return RGBArray;
		}
}
