package com.app.inboxhr;

import com.app.inboxhr.model.Resource;

import java.util.Comparator;

/**
 * Orders resources by type in reverse order, comparing b to a.
 */
class DescendingResourceComparator implements Comparator<Resource> 
{
    public int compare(Resource a, Resource b)
    {
    	return b.getType().compareTo(a.getType());
    }
}
