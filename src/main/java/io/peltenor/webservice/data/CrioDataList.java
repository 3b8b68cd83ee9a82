package io.peltenor.webservice.data;

import java.util.Date;
import java.util.List;

/**
 * A study's list of values offered for autocomplete. lastUpdated tells the app when its cached copy
 * is stale.
 */
public class CrioDataList extends BaseDataObject
{
	protected Long			dataListKey;
	protected Date			lastUpdated;
	protected List<String>	dataListItems;

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	public Long getDataListKey()
	{
		return dataListKey;
	}

	public Date getLastUpdated()
	{
		return lastUpdated;
	}

	public List<String> getDataListItems()
	{
		return dataListItems;
	}

	public void setDataListItems(List<String> dataListItems)
	{
		this.dataListItems = dataListItems;
	}
}
