/*
 * Counts events in total and per minute with a fixed ring of one-minute buckets, newest at the
 * head; hit advances the ring when the current minute ends and getMessage reports the counts.
 */
package com.cyrelix.nea.core.log;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMeter {	
		
	private static final Logger logger = LoggerFactory.getLogger(LogMeter.class);
	private long evtCount=0;
	private long maxHitPerMinute=0;
	
	private int itemMaxSize;
	private LinkedList<LogMeterItem> list = new LinkedList();
	private LogMeterItem currentItem;
	
	public class LogMeterItem{
		long startTime=System.currentTimeMillis();
		long hitCount=0;
		long endTime=startTime+60*1000;
		
		//clear the item and reuse it
		public void clear() {
			startTime=System.currentTimeMillis();
			hitCount=0;
			endTime=startTime+60*1000;
		}
	}
	
	/**
	 * push adds at the head, so currentItem is the last bucket created; a cacheMinutes of zero or
	 * less leaves the list empty and get(0) throws.
	 */
	public LogMeter(int cacheMinutes) {
		this.itemMaxSize=cacheMinutes;
				
		for(int i=0;i<itemMaxSize;i++) {
			LogMeterItem item = new LogMeterItem();
			list.push(item);
		}
		currentItem=list.get(0);
	}

	public void clear() {
		evtCount=0;
		maxHitPerMinute=0;
		list.clear();
	}
	
	public synchronized void hit() {
		this.evtCount++;	
		try {
			// After the window ends, the tail bucket is recycled as the new current one: buckets
			// [C,B,A] become [A,C,B]. A count reaches maxHitPerMinute only when its bucket is
			// recycled, and idle minutes add no empty buckets.
			if (System.currentTimeMillis()>currentItem.endTime) {
				currentItem = list.removeLast();			
				if (currentItem.hitCount>maxHitPerMinute) {
					maxHitPerMinute = currentItem.hitCount;
				}
				currentItem.clear();
				list.push(currentItem);
			}
			currentItem.hitCount++;
		} catch(Throwable t) {
			logger.error("Fail to record:",t);
		}
	}

	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("Total:").append(evtCount).
		append(",MaxPerMinute:").append(maxHitPerMinute);
		
		LogMeterItem item = list.peekFirst();
		if (item!=null) {
			sb.append("CurrentMinute:").append(item.hitCount);
		}
		return sb.toString();
	}
}
