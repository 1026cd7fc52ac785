/*
 * Holds a card's display parts (an ImageView plus background, logo and stamp bitmaps) with a
 * description, a stamp count and a tags string, each exposed through a plain getter and setter;
 * the class is marked deprecated.
 */
package com.obrorix.smartLib.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

@Deprecated
public class Card {


	private ImageView mImage;
	private Bitmap mBackground;
	private Bitmap mLogo;
	private Bitmap mStamp;
	private String description;
	/**
	 * Boxed, so it stays null until set; the String setter stores -1 for text that doesn't parse.
	 */
	private Integer nbStamps;
	private String tags;
	
	
	
	public ImageView getImage() {
		return mImage;
	}
	public void setImage(ImageView image) {
		mImage = image;
	}
	public Bitmap getBackground() {
		return mBackground;
	}
	public void setBackground(Bitmap background) {
		mBackground = background;
	}
	public Bitmap getLogo() {
		return mLogo;
	}
	public void setLogo(Bitmap logo) {
		mLogo = logo;
	}
	public Bitmap getStamp() {
		return mStamp;
	}
	public void setStamp(Bitmap stamp) {
		mStamp = stamp;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getNbStamps() {
		return nbStamps;
	}
	public void setNbStamps(Integer nbPoint) {
		this.nbStamps = nbPoint;
	}
	/**
	 * Parses the count from text: "12" stores 12, while "12a", "" or null make Integer.valueOf
	 * throw NumberFormatException, which is caught so -1 is stored and nothing is thrown.
	 */
	public void setNbStamps(String nbPoint) {
		try {
			this.nbStamps = Integer.valueOf(nbPoint);
		} catch (NumberFormatException e) {
			this.nbStamps = -1;
		}
	}

	
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
		
}
