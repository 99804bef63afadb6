/*
 * Orders resources by name, ascending, using case-sensitive String.compareTo.
 */
package com.app.inboxhr;

import com.app.inboxhr.model.Resource;

import java.util.Comparator;

class AscendingResourceComparator implements Comparator<Resource> 
{
    public int compare(Resource a, Resource b)
    {
        return a.getName().compareTo(b.getName());
    }
}
