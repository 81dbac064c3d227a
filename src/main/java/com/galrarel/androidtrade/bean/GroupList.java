/*
 * Describes one group order and its take-profit and stop-loss legs. Each leg has a type, total and
 * remaining counts, an odd-lot count and a trigger price, all as strings. The group itself carries
 * an id, a name, an odd-lot count and a double hand count. It implements Serializable, and every
 * field is a String or a double, so the whole object can be written with Java serialization.
 */
package com.galrarel.androidtrade.bean;

import java.io.Serializable;

public class GroupList implements Serializable{
    
	private String grProfitType; //止赢单号、是否
	private String grProfitNum;  //止赢单总张数
	private String grProfitNum1;  //止赢单剩余张数
	private String grProfitPrice;  //止赢触发价
	private String grProfitOdd;  //止赢单零股张数
	private String grStopType;  //止损单号、是否
	private String grStopNum;  //止损单总张数
	private String grStopNum1;  //止损单剩余张数
	private String grStopPrice;  //止损触发价
	private String grStopOdd;  //止损单零股张数
	private String groupDeid;				//订单ID
	/**
	 * groupLager is a primitive double, so an unset value reads 0.0 and a fractional hand count
	 * such as 0.5 can be held.
	 */
	private double groupLager;				//手数
	private String groupName;				//商品
	private String groupOdd;				//零股
	private String stopLimitGroupOrderNo;  //止盈止损的订单号
	
	/**
	 * The gr accessors put a lowercase gr right after get or set, matching the field spelling, for
	 * example getgrProfitNum and setgrProfitNum.
	 */
	public String getgrProfitNum() {
		return grProfitNum;
	}
	/**
	 * 获取组单单号
	 * 
	 * */
	public String getGroupDeid() {
		return groupDeid;
	}
	/**
	 * 获取组单手数
	 * 
	 * */
	public double getGroupLager() {
		return groupLager;
	}
	/**
	 * 
	 * 获取组单名
	 * 
	 * */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * 
	 * 获取组单零股
	 * 
	 * */
	public String getGroupOdd() {
		return groupOdd;
	}

	public String getStopLimitGroupOrderNo() {
		return stopLimitGroupOrderNo;
	}

	/**
	 * grProfitNum1 is the remaining count beside the total in grProfitNum. The class does not keep
	 * the two consistent, so a remaining count above the total is accepted.
	 */
	public String getgrProfitNum1() {
		return grProfitNum1;
	}

	public String getgrProfitOdd() {
		return grProfitOdd;
	}
	public String getgrProfitPrice() {
		return grProfitPrice;
	}

	public String getgrProfitType() {
		return grProfitType;
	}

	public String getgrStopNum() {
		return grStopNum;
	}

	public String getgrStopNum1() {
		return grStopNum1;
	}

	public String getgrStopOdd() {
		return grStopOdd;
	}

	public String getgrStopPrice() {
		return grStopPrice;
	}

	public String getgrStopType() {
		return grStopType;
	}

	/**
	 * 设置组单单号
	 * 
	 * */
	public void setGroupDeid(String groupDeid) {
		this.groupDeid = groupDeid;
	}

	/**
	 * 设置组单手数
	 * 
	 * */
	public void setGroupLager(Double lager) {
		this.groupLager = lager;
	}

	/**
	 * 
	 * 设置组单名
	 * 
	 * */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * 
	 * 设置组单零股
	 * 
	 * */
	public void setGroupOdd(String groupOdd) {
		this.groupOdd = groupOdd;
	}

	public void setStopLimitGroupOrderNo(String stopLimitGroupOrderNo) {
		this.stopLimitGroupOrderNo = stopLimitGroupOrderNo;
	}

	public void setgrProfitNum(String grProfitNum) {
		this.grProfitNum = grProfitNum;
	}

	public void setgrProfitNum1(String grProfitNum1) {
		this.grProfitNum1 = grProfitNum1;
	}

	public void setgrProfitOdd(String grProfitOdd) {
		this.grProfitOdd = grProfitOdd;
	}

	public void setgrProfitPrice(String grProfitPrice) {
		this.grProfitPrice = grProfitPrice;
	}

	public void setgrProfitType(String grProfitType) {
		this.grProfitType = grProfitType;
	}

	public void setgrStopNum(String grStopNum) {
		this.grStopNum = grStopNum;
	}

	public void setgrStopNum1(String grStopNum1) {
		this.grStopNum1 = grStopNum1;
	}
	public void setgrStopOdd(String grStopOdd) {
		this.grStopOdd = grStopOdd;
	}

	public void setgrStopPrice(String grStopPrice) {
		this.grStopPrice = grStopPrice;
	}

	public void setgrStopType(String grStopType) {
		this.grStopType = grStopType;
	}
}
