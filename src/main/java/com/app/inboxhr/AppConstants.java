/*
 * Defines app-wide constants: string keys named for the last-load date of each list screen,
 * integer request codes, and string keys for punch-in and punch-out values and their dates.
 */
package com.app.inboxhr;

public class AppConstants {
	
	/**
	 * Every DATE_LOAD value is its constant name in camel case with a "dateLoad" prefix, so the
	 * keys stay distinct from one another.
	 */
	public static String DATE_LOAD_ACTIVITY_FEED = "dateLoadActivityFeed";
	public static String DATE_LOAD_REQUEST = "dateLoadRequest";
	public static String DATE_LOAD_DISCUSSION = "dateLoadDiscussion";
	public static String DATE_LOAD_HANDBOOK = "dateLoadHandbook";
	public static String DATE_LOAD_HELP_DESK = "dateLoadHelpDesk";
	public static String DATE_LOAD_KNOWLEDGE_BASE = "dateLoadKnowledgeBase";
	public static String DATE_LOAD_ACTIVE_ISSUES = "dateLoadActiveIssues";
	public static String DATE_LOAD_ARCHIVED_ISSUES = "dateLoadArchivedIssues";
	public static String DATE_LOAD_EMPLOYEE = "dateLoadEmployee";
	public static String DATE_LOAD_CLIENT = "dateLoadClient";
	public static String DATE_LOAD_ALL_IDEAS =  "dateLoadAllIdeas";
	public static String DATE_LOAD_MY_IDEAS = "dateLoadMyIdeas";
	public static String DATE_LOAD_IDEA_OPINIONS = "dateLoadIdeaOpinions";
	
	/**
	 * Each REQUEST_CODE holds the number in its name; declaration order, such as 1201 among the
	 * 11xx codes or 1302 before 1301, does not affect the values.
	 */
	public static int REQUEST_CODE_1001 = 1001;
	public static int REQUEST_CODE_1002 = 1002;
	
	public static int REQUEST_CODE_1101 = 1101;
	public static int REQUEST_CODE_1102 = 1102;
	public static int REQUEST_CODE_1103 = 1103;
	public static int REQUEST_CODE_1104 = 1104;
	public static int REQUEST_CODE_1201 = 1201;
	public static int REQUEST_CODE_1105 = 1105;
	public static int REQUEST_CODE_1106 = 1106;
	public static int REQUEST_CODE_1107 = 1107;
	public static int REQUEST_CODE_1108 = 1108;
	public static int REQUEST_CODE_1109 = 1109;
	public static int REQUEST_CODE_1110 = 1110;
	
	public static int REQUEST_CODE_1302 = 1302;
	public static int REQUEST_CODE_1301 = 1301;
	    
	/**
	 * The date keys end in a lowercase "date", so lookups must match these exact strings; none of
	 * these fields is final.
	 */
	public static String PUNCH_OUT_KEY = "punchOut";
	public static String PUNCH_IN_KEY = "punchIn";
	public static String PUNCH_IN_DATE_KEY = "punchIndate";
	public static String PUNCH_OUT_DATE_KEY = "punchOutdate";
	public static String IS_PUNCH_FILE_KEY = "isPunchFile";
}
