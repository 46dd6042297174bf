/*
 * Holds the "no" and "yes" strings that flag whether an SMS is sent.
 */
package com.dorrolin.icop.bpmcenter.constants;

/**
 * 是否需要发短信--枚举
 */
public class NeedSendSMS {
	public static String NO = "no";
	public static String YES = "yes";
}
