/*
 * Shows CrioSite items in a list or spinner as "organization - site" labels, truncated to fit 50
 * characters. getView and getDropDownView let ArrayAdapter build the TextView from its resource
 * and then overwrite the text. The drop-down version also paints the primary colour behind it.
 * getSiteName reads itemlist, which only the two constructors that take a list set.
 */
package io.peltenor.android.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdatra.util.Util;

import io.peltenor.android.R;
import io.peltenor.webservice.data.CrioSite;

import java.util.List;

public class SiteAdaptor extends ArrayAdapter<CrioSite>
{
    /**
     * This is the same list handed to ArrayAdapter. It stays null with the first two constructors,
     * and getSiteName then has no list to read.
     */
    List<CrioSite>	itemlist;

	// ----------------------------------------------------------------------------
	// ----------------------------------------------------------------------------
	
	public SiteAdaptor(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
    }
    
	public SiteAdaptor(Context context, int resource, int textViewResourceId)
	{
		super(context, resource, textViewResourceId);
	}

	public SiteAdaptor(Context context, int resource, List<CrioSite> objects)
	{
		super(context, resource, objects);
		itemlist = objects;
	}

	public SiteAdaptor(Context context, int resource, int textViewResourceId, List<CrioSite> objects)
	{
		super(context, resource, textViewResourceId, objects);
		itemlist = objects;
	}
    
	@Override
	public TextView getView(int position, View convertView, ViewGroup parent)
	{
		TextView siteName = (TextView)super.getView(position, convertView, parent);
		siteName.setText(getSiteName(position));
		return siteName;
	}

	@Override
	public TextView getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// This calls super.getView, not super.getDropDownView, so open drop-down rows use the same
		// layout as the closed view.
		TextView siteName = (TextView)super.getView(position, convertView, parent);
		siteName.setText(getSiteName(position));
		siteName.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
		return siteName;
	}

	public String getSiteName(int position)
    {
    	String name = itemlist.get(position).getOrganizationName() + " - " + itemlist.get(position).getName();
    	
    	// A label of 51 or more characters goes through Util.limitSize with 47 and gets three dots
    	// appended. A label of exactly 50 characters is left as is.
    	if (name.length() > 50) 
    		name = Util.limitSize(name, 47) + "...";
    	
        return name;
    }
}
