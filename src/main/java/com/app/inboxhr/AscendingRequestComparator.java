/*
 * Orders requests by name, ascending, using case-sensitive String.compareTo.
 */
package com.app.inboxhr;

import com.app.inboxhr.model.Request;

import java.util.Comparator;

class AscendingRequestComparator implements Comparator<Request> 
{
    public int compare(Request a, Request b)
    {
    	
        return a.getName().compareTo(b.getName());
        
    }
}
