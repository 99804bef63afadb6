/*
 * Orders awards by createdAt parsed as yyyy-MM-dd, oldest first.
 */
package com.app.inboxhr;

import com.app.inboxhr.model.Recognition;

import java.util.Comparator;
import java.util.Date;

public class AwardDateComparator
         implements Comparator<Recognition>
{
	AppUtils utils = new AppUtils();
	public int compare(Recognition a, Recognition b)
    {
		Date aDate = utils.parseDate(a.getCreatedAt(),"yyyy-MM-dd"); 
		Date bDate = utils.parseDate(b.getCreatedAt(),"yyyy-MM-dd"); 
		// If either date fails to parse, the pair compares as equal.
		if(aDate!=null && bDate!=null){
			
			return aDate.compareTo(bDate);
		}
		else{
        	return 0;
		}
    }
}
