package com.app.inboxhr;

import com.app.inboxhr.model.Request;

import java.util.Comparator;

/**
 * Orders requests by type in reverse order, comparing b to a.
 */
class DescendingRequestComparator implements Comparator<Request> 
{
    public int compare(Request a, Request b)
    {
    	return b.getType().compareTo(a.getType());
    }
}
