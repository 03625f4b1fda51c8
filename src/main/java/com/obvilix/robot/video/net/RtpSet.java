/*
 * Holds RtpPackets in a LinkedList that add() keeps ordered by seq_no, with deque-style access at
 * both ends. add() ignores a packet the list already contains by equals, and inserts it before the
 * first element with a larger seq_no. Example: with 3, 5, 9 present, adding 7 puts it at index 2.
 * addFirst and addLast skip the ordering. Nothing here is synchronized.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.rtp.RtpPacket;

import java.util.LinkedList;

public class RtpSet {
	private LinkedList<RtpPacket> mList;
	
	public RtpSet() {
		mList = new LinkedList<RtpPacket>();
	}
	
	public void add(RtpPacket packet){
		if(mList.contains(packet)){
			return;
		}
		if(mList.isEmpty()){
			mList.addLast(packet);
			return;
		}
		// Keep the list ordered by sequence number
		int i = 0;
		for (RtpPacket e : mList) {
			if(e.seq_no > packet.seq_no){
				mList.add(i, packet);
				return;
			}
			i++;
		}
		mList.addLast(packet);
	}
	
	public void addFirst(RtpPacket packet){
		mList.addFirst(packet);
	}

	public void addLast(RtpPacket packet){
		mList.addLast(packet);
	}
	
	public RtpPacket poll(){
		return mList.poll();
	}
	
	public RtpPacket pollFirst(){
		return mList.pollFirst();
	}
	
	public RtpPacket pollLast(){
		return mList.pollLast();
	}
	
	public RtpPacket peek(){
		return mList.peek();
	}
	
	public RtpPacket peekFirst(){
		return mList.peekFirst();
	}
	
	public RtpPacket peekLast(){
		return mList.peekLast();
	}
	
	public RtpPacket remove(){
		return mList.remove();
	}
	
	public RtpPacket removeFirst(){
		return mList.removeFirst();
	}
	
	public RtpPacket removeLast(){
		return mList.removeLast();
	}
	
	public RtpPacket pop(){
		return mList.pop();
	}
	
	public boolean isEmpty(){
		return mList.isEmpty();
	}
}
