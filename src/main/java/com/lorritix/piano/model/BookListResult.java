/*
 * Holds one page of a book list: the categories as maps of field name to value, the single top
 * book and the page's books, each null until its setter is called.
 */
package com.lorritix.piano.model;

import java.util.List;
import java.util.Map;

/**
 * 乐谱列表结果：分类、置顶乐谱、乐谱
 */
public class BookListResult {

	private List<Map<String, String>> categoryList;
	private BookInfo topBook;
	private List<BookInfo> bookList;

	public List<Map<String, String>> getCategoryList() {
		return categoryList;
	}

	public void setCategoryList(List<Map<String, String>> categoryList) {
		this.categoryList = categoryList;
	}

	public BookInfo getTopBook() {
		return topBook;
	}

	public void setTopBook(BookInfo topBook) {
		this.topBook = topBook;
	}

	public List<BookInfo> getBookList() {
		return bookList;
	}

	public void setBookList(List<BookInfo> bookList) {
		this.bookList = bookList;
	}
}
