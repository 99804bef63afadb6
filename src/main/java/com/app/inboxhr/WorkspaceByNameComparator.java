/*
 * Orders workspaces by name, ascending, using case-sensitive String.compareTo.
 */
package com.app.inboxhr;

import com.app.inboxhr.model.Workspace;

import java.util.Comparator;

class WorkspaceByNameComparator implements Comparator<Workspace> 
{
    public int compare(Workspace a, Workspace b)
    {
    	
        return a.getName().compareTo(b.getName());
        
    }
}
