package io.peltenor.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import io.peltenor.webservice.data.CrioUser;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide session state held in static fields. Each field is null until set, and all are lost
 * when the process ends.
 */
public class AppUtil
{
	protected static CrioUser				m_user = null;
	protected static String				    m_securityToken = null;
	protected static String				    m_salt = null;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------
	
	public static void setUser(CrioUser user)
	{
		m_user = user;
	}

	public static CrioUser getUser()
	{
		return m_user;
	}

	public static void setSecurityToken(String token)
	{
		m_securityToken = token;
	}

	public static String getSecurityToken()
	{
		return m_securityToken;
	}

    public static void setSalt(String salt)
    {
        m_salt = salt;
    }

    public static String getSalt()
    {
        return m_salt;
    }

    /**
     * The radius comes from the width alone. For a 200x100 bitmap the circle has radius 100 and
     * centre (100,50), so the top and bottom are cut by the bitmap edge rather than rounded. With
     * SRC_IN, only the alpha of the grey circle matters: the original's pixels are kept inside the
     * circle and the rest stays transparent.
     */
    public static Bitmap createCircleBitmap(Bitmap original)
	{
		// Create our new Bitmap
		Bitmap circleBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
		// Prepare to draw on the canvas
		Canvas canvas = new Canvas(circleBitmap);
		
		// Use the paint
		Paint paint = new Paint();
		
		// Set up a rectangle measuring the same size as the original
		// Bitmap
		Rect rect = new Rect(0, 0, original.getWidth(), original.getHeight());

		// Anti-alias edge
		paint.setAntiAlias(true);

		// Do this to make the remaining pixels
		// transparent
		canvas.drawARGB(0, 0, 0, 0);

		// Paint the color required for the circle
		paint.setColor(0xff424242);

		// Draw a circle using the paint color
		canvas.drawCircle(original.getWidth() / 2, original.getHeight() / 2, original.getWidth() / 2, paint);
		// Set the Xfer mode
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		// Now draw the original Bitmap
		canvas.drawBitmap(original, rect, rect, paint);

		// And return the new circular Bitmap
		return circleBitmap;
	}

	/**
	 * Adds 0.5 before the int cast to round to the nearest pixel. At density 1.5, 3 dp gives 4.5 +
	 * 0.5 = 5 px and 10 dp gives 15 px.
	 */
	public static int calculatePixelsForDp(Resources resources, int dpSpace) 
	{
	    // Get the screen's density scale
	    final float scale = resources.getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (dpSpace * scale + 0.5f);
	}

	// ---------------------------------------------------------------------------------------------
	// Date Functions
	// ---------------------------------------------------------------------------------------------

	/**
	 * Format date string as M/d/yyyy, without leading zeros
	 */
	public static String toDate(Date date)
	{
		// A null date gives null, and so does any formatting failure.
		if (date == null) return null;

		// SimpleDateFormat is not thread-safe, so a new one is made per call. It uses the default
		// locale and time zone.
		SimpleDateFormat sdr = new SimpleDateFormat("M/d/yyyy");

		try
		{
			return sdr.format(date);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Format date with dashes and 3 letter month abbreviation.
	 * For Example: 02-Dec-2012
	 */
	public static String toClinicalDate(Date date)
	{
		if (date == null) return null;

		// The month abbreviation follows the default locale, so it reads "Dec" only where that
		// locale is English.
		SimpleDateFormat sdr = new SimpleDateFormat("dd-MMM-yyyy");

		try
		{
			return sdr.format(date);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Format date with dashes, 3 letter month abbreviation, and 24 hour time with minutes.
	 * For Example: 02-Dec-2012 10:00
	 */
	public static String toClinicalDateTime(Date date)
	{
		if (date == null) return null;

		// HH is the 0-23 hour, so 10 pm formats as 22:00.
		SimpleDateFormat sdr = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

		try
		{
			return sdr.format(date);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
