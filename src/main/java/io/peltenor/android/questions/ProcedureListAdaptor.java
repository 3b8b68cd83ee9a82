/*
 * Renders each Procedure as a list row showing its name, at most one visible status icon and an
 * optional separator line. getView inflates the row layout only when no recycled view is passed
 * in, and caches the child views in a ViewHolder kept in the view's tag so later calls reuse them.
 * One selected position, -1 by default, overrides the status display for that row.
 * setSelectedProcedurePosition only stores the position, so rows change only when getView runs
 * again.
 */
package io.peltenor.android.questions;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.peltenor.android.R;
import io.peltenor.webservice.data.Procedure;

import java.util.List;

public class ProcedureListAdaptor extends ArrayAdapter<Procedure>
{
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    private class ViewHolder
    {
        TextView procedureName;
        View iconProcedureSelected;
        View iconProcedureComplete;
        View iconProcedureIncomplete;
    }
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    private int m_selectedPosition = -1;
    
    public ProcedureListAdaptor(Context context, int textViewResourceId, List<Procedure> objects)
    {
        // ArrayAdapter keeps the list and serves getItem; getView here inflates its own layout and
        // never calls super.getView.
        super(context, textViewResourceId, objects);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder viewHolder; 
        Procedure procedure = getItem(position);
        
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) 
        {
    	    viewHolder = new ViewHolder(); 
    	    
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.procedure_list_nav_row, parent, false);
    	    viewHolder.procedureName = (TextView) convertView.findViewById(R.id.procedureName);
    	    viewHolder.iconProcedureComplete = convertView.findViewById(R.id.procedure_status_complete);
    	    viewHolder.iconProcedureIncomplete = convertView.findViewById(R.id.procedure_status_incomplete);
    	    viewHolder.iconProcedureSelected = convertView.findViewById(R.id.procedure_status_selected);

    	    // This is set once when the row is inflated, and recycled rows keep the selected
    	    // state.
    	    viewHolder.procedureName.setSelected(true);
    	    
    	    // view lookup cache stored in tag 
    	    convertView.setTag(viewHolder); 
        }
        else
        {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

        // The separator is not cached in the holder, so this lookup runs for reused rows as well.
        View procedureSeparatorLine = convertView.findViewById(R.id.procedure_separator_line);

        // Both branches set visibility, so a recycled row never keeps the separator state of the
        // item it showed before.
        if (procedure.getIsDisplayTypeCompleteVisit())
        {
        	procedureSeparatorLine.setVisibility(View.VISIBLE);
        }
        else
        {
        	procedureSeparatorLine.setVisibility(View.GONE);
        }

        // The selected row ignores the procedure's status and shows only the selected icon, in the
        // selected colours.
        if (position == m_selectedPosition)
        {
        	viewHolder.procedureName.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.procedure_list_selected));
        	viewHolder.procedureName.setTextColor(ContextCompat.getColor(getContext(), R.color.procedure_list_selected_text));

        	viewHolder.iconProcedureComplete.setVisibility(View.GONE);
	    	viewHolder.iconProcedureIncomplete.setVisibility(View.GONE);
        	viewHolder.iconProcedureSelected.setVisibility(View.VISIBLE);
        }
        else
        {
        	viewHolder.procedureName.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.procedure_list_unselected));
        	viewHolder.procedureName.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        	// Completed is tested before partially completed, so an item reporting both shows the
        	// complete icon.
        	if (procedure.getIsStatusCompleted())
        	{
        		viewHolder.iconProcedureComplete.setVisibility(View.VISIBLE);
        		viewHolder.iconProcedureIncomplete.setVisibility(View.GONE);
        		viewHolder.iconProcedureSelected.setVisibility(View.GONE);
        	}
        	else if (procedure.getIsStatusPartiallyCompleted())
        	{
	        	viewHolder.iconProcedureComplete.setVisibility(View.GONE);
	    		viewHolder.iconProcedureIncomplete.setVisibility(View.VISIBLE);
	        	viewHolder.iconProcedureSelected.setVisibility(View.GONE);
        	}
        	else
        	{
	        	// INVISIBLE keeps the space of the complete icon, while GONE would drop it from
	        	// the row layout.
	        	viewHolder.iconProcedureComplete.setVisibility(View.INVISIBLE);
	        	viewHolder.iconProcedureIncomplete.setVisibility(View.GONE);
	        	viewHolder.iconProcedureSelected.setVisibility(View.GONE);
        	}
        }
        // The text is set on every call, so a recycled row always shows the current item's name.
        viewHolder.procedureName.setText(procedure.getName());

        // Return the completed view to render on screen
        return convertView;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    public int getSelectedPosition()
    {
		return m_selectedPosition;
	}

	/**
	 * Only stores the index, and rows already on screen are not redrawn by this call.
	 */
	public void setSelectedProcedurePosition(int position)
	{
		this.m_selectedPosition = position;
	}
}
