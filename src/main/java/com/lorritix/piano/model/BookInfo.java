/*
 * Plain book record; BookCache turns each public field into a table column of the same name,
 * reading sortId as an int and every other field as a string.
 */
package com.lorritix.piano.model;

/**
 * 乐谱信息
 */
public class BookInfo {
	public String machineId;
	public String hardLevel;
	public String bookName;
	public String version;
	public String newVersion;
	public String isNew;
	public String bookAuthor;
	public String md5;
	public String isTop;
	public String updateTime;
	public String group;
	public String status;
	public String bookId;
	public String bookDesc;
	public String categoryId;
	public int sortId;
	public String bookImg;
	public String hasVideo;
	public String size;
}
