package com.app.inboxhr;

import com.app.inboxhr.model.Employee;

import java.util.Comparator;

/**
 * Orders employees by "first last" using case-sensitive String.compareTo, so "ann Lee" sorts after
 * "Zoe Ray".
 */
class FullNameComparator implements Comparator<Employee> 
{
	
	 public int compare(Employee a, Employee b)
	 {
		 String fullName1 = a.getFirstName()+" "+a.getLastName();
		 String fullName2 = b.getFirstName()+" "+b.getLastName();
		 return fullName1.compareTo(fullName2);
	 }
}
