/*
 * Static helpers for message text. They format dates, turn a millisecond span into a
 * day/hour/minute/second phrase, read one field of a JSON string with fastjson, and measure the
 * time elapsed since a start date.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class BPMUtils {
	/**
	 * 转换日期格式
	 * @param date
	 * @return
	 */
	public static String transferTime(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Formatter ft = new Formatter(Locale.CHINA);
		return ft.format("%1$tY-%1$tm-%1$td %1$tT", cal).toString();
	}
	/**
	 * 将毫秒转换为时长文字（天、小时、分、秒）
	 * @param mss
	 * @return
	 */
	public static String transferMs2Time(long mss){
		// Example: 90061000 ms gives "1 天 1 小时 1 分 1 秒 ". Zero parts are left out, so input under
		// one second returns an empty string. A negative span yields negative parts.
		long days = mss / ( 1000 * 60 * 60 * 24 );
		long hours = ( mss % ( 1000 * 60 * 60 * 24 ) ) / ( 1000 * 60 * 60 );
		long minutes = ( mss % ( 1000 * 60 * 60 ) ) / ( 1000 * 60 );
		long seconds = ( mss % ( 1000 * 60 ) ) / 1000;
		String time = "";
		if(days!=0){time += days+" 天 ";};
		if(hours!=0){time += hours+" 小时 ";};
		if(minutes!=0){time += minutes+" 分 ";};
		if(seconds!=0){time += seconds+" 秒 ";};
		return time;
	}
	
	public static String transObj2String(String json,String parmName){
		// A missing or JSON-null field yields null. Any other value, including a nested object, is
		// returned via toString.
		return	JSON.parseObject(json).get(parmName)==null?null:JSON.parseObject(json).get(parmName).toString();	
	}
	
	/**
	 * 将毫秒转换为日期格式
	 * @param time
	 * @return
	 */
	public static String transferLong2Time(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		Formatter ft = new Formatter(Locale.CHINA);
		return ft.format("%1$tY年%1$tm月%1$td日%1$tA，%1$tT %1$tp", cal).toString();
	}
	
	public static String getMinusFromStartTime2CurrentTime(Date startTime){
		if(startTime == null){return "";}
		long lSysTime1 = startTime.getTime();
		long lSysTime2 = System.currentTimeMillis();

		return transferMs2Time(lSysTime2- lSysTime1);
		
	}

}
