package com.draralio.calcioseriea;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Builds team name labels and crest views; each scaled crest is cached by team index for the life
 * of this object.
 */
public class TeamInfo 
{
	private Activity context;
	private Bitmap[] bitmaps;
	
	public TeamInfo(Activity context) 
	{
		this.context = context;
		
		// Initialize bitmap array for caching and speed
		this.bitmaps = new Bitmap[Constants.TEAM_IDS.length];
		for ( int i = 0; i < this.bitmaps.length; i++ )
			this.bitmaps[i] = null;
	}
	
	public TextView getTeamName(String[] resourceArray, String findString, int iTextSize)
	{
		// Find the string in the resource array and display it
		String teamName = findString;
		int i;
		// The first entry containing findString wins, matched by substring rather than equality.
		// An empty findString matches entry 0.
		for ( i = 0; i < resourceArray.length; i++)
			if ( resourceArray[i].contains(findString) )
				break;
		
		if ( i >= resourceArray.length )
			teamName = findString;
		else
			teamName = Constants.TEAM_NAMES_ABBREV[i];
		
		// Names longer than 9 characters get 95% of the size, e.g. 20 becomes 19 with integer
		// division.
		if ( teamName.length() > 9 )
			iTextSize = iTextSize * 95 / 100;
		return this.getText(teamName, iTextSize);
	}
	
	public View getTeamImage(String[] resourceArray, String findString, int iTextSize)
	{
		// Find the string in the resource array, load the image, scale it, and display it
		View iv;
		int i;
		for ( i = 0; i < resourceArray.length; i++)
			if ( resourceArray[i].contains(findString) )
				break;
		
		if ( i > resourceArray.length )
		{
			// Use the first three characters if the string is too long
			String teamName = findString;
			if ( findString.length() > 3 )
				teamName = findString.substring(0, 3);
			iv = getText(teamName, MainActivity.iTextSize * 5 / 4);
		}
		else
		{
			// Load and display the bitmap from the team array
			if ( i < this.bitmaps.length )
			{
				ImageView imageView = new ImageView(context);
				iv = imageView;
				// The cached bitmap keeps the size from its first load, so a later call with a
				// different iTextSize still gets the first scale.
				if ( this.bitmaps[i] != null )
				{
					imageView.setImageBitmap(this.bitmaps[i]);
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				else
				{
					// Map team numbers to team icons
					Bitmap bMap = BitmapFactory.decodeResource(this.context.getResources(), Constants.TEAM_IDS[i]);
					if ( bMap != null )
					{
						int iPicHeight = bMap.getHeight();
						int iPicWidth = bMap.getWidth();

						// Scale the largest dimension to the text size
						float fScaleRatio;
						// The longer side is scaled to iTextSize and the aspect ratio kept, e.g.
						// 200x100 at size 30 gives 30x15.
						if ( iPicHeight > iPicWidth )
							fScaleRatio = iPicHeight;
						else
							fScaleRatio = iPicWidth;
						
						// Scale the bitmap proportionally to the text size
						iPicHeight = (int)(iPicHeight / fScaleRatio * iTextSize);
						iPicWidth = (int)(iPicWidth / fScaleRatio * iTextSize);
						Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, iPicWidth, iPicHeight, true);
				        if ( bMapScaled != null )
				        {
				        	// Display the image and also cache it
							imageView.setImageBitmap(bMapScaled);
							imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							this.bitmaps[i] = bMapScaled;
				        }
				        else
				        {
				        	// Display text if no bitmap available
							String teamName = findString;
							// Without a bitmap, up to the first three characters of the search
							// string are shown instead.
							if ( findString.length() > 3 )
								teamName = findString.substring(0, 3);
				        	iv = getText(teamName, iTextSize);
				        }
					}
					else
					{
						// Display text if no bitmap available
						String teamName = findString;
						if ( findString.length() > 3 )
							teamName = findString.substring(0, 3);
						iv = getText(teamName, iTextSize);
					}
				}
			}
			else
			{
				// Display text if no defined team image for this team number
				String teamName = findString;
				if ( findString.length() > 3 )
					teamName = findString.substring(0, 3);
				iv = getText(teamName, iTextSize);
			}
		}
		return iv;
	}
	
	public TextView getText(String displayText, int iTextSize)
	{
		return this.getText(displayText, iTextSize, Color.BLACK, Gravity.CENTER);
	}

	public TextView getText(String displayText, int iTextSize, int iTextColor, int iGravity)
	{
		// Create a TextView with the given attributes
		TextView textView = new TextView(this.context);
		textView.setText(displayText);
		// Sizes are in dip, so text scales with screen density.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iTextSize);
		textView.setTextColor(iTextColor);
		textView.setGravity(iGravity);
		
		return textView;
	}
	
}
