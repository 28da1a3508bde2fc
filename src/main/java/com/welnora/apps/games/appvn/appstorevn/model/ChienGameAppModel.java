/*
 * Data holder for app and game entries, with getters and setters and no other logic. Each
 * constructor fills a different subset of fields: cid and cName alone, those plus paging counters,
 * a full entry with title, publisher, description, URLs, package and state, a short entry with id,
 * URLs and state, or a Context paired with a list of entries. Fields a constructor does not set
 * stay 0 or null.
 */
package com.welnora.apps.games.appvn.appstorevn.model;

import android.content.Context;

import java.util.ArrayList;

public class ChienGameAppModel {

	private int cid;
	private String cName;
	private int currentPage;
	private int totalPage;
	
	private int mw_postid;
	private String title;
	private String publisher;
	private String description;
	private String url_image;
	private String url_download;
	private String state;
	private String apk_package;
	private int id;
	/**
	 * Set only by the Context constructor, and nothing here reads them back.
	 */
	ArrayList<ChienGameAppModel> data;
	Context context;
	
	/**
	 * Fills every field except id, data and context.
	 */
	public ChienGameAppModel(int cid, String cName,int currentPage, int totalPage, int mw_postid, String title,
			String publisher, String description, String url_image,
			String url_download,String apk_package,String state) {
		super();
		this.cid = cid;
		this.cName = cName;
		this.currentPage = currentPage;
		this.totalPage = totalPage;
		
		this.mw_postid = mw_postid;
		this.title = title;
		this.publisher = publisher;
		this.description = description;
		this.url_image = url_image;
		this.url_download = url_download;
		this.apk_package = apk_package;
		this.state = state;
		
	}

	/**
	 * Only id, the two URLs and state are set, so title, package and the counters stay null or 0.
	 */
	public ChienGameAppModel(int id,
			                String url_download,
			                String url_image,
			                String state) {
		super();
		this.id = id;
		this.url_download = url_download;
		this.url_image = url_image;
		this.state = state;
	}	

	public String getApk_package() {
		return apk_package;
	}

	public void setApk_package(String apk_package) {
		this.apk_package = apk_package;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public ChienGameAppModel(int cid, String cName) {
		super();
		this.cid = cid;
		this.cName = cName;
	}
	
	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * Like the two-argument constructor, but also sets currentPage; totalPage stays 0.
	 */
	public ChienGameAppModel(int cid, String cName,int currentPage) {
		super();
		this.cid = cid;
		this.cName = cName;
		this.currentPage = currentPage;
	}
	
	public ChienGameAppModel(Context context,ArrayList<ChienGameAppModel> data) {
		super();
		
		this.context = context;
		this.data = data;
	}
	
	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getMw_postid() {
		return mw_postid;
	}

	public void setMw_postid(int mw_postid) {
		this.mw_postid = mw_postid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl_image() {
		return url_image;
	}

	public void setUrl_image(String url_image) {
		this.url_image = url_image;
	}

	public String getUrl_download() {
		return url_download;
	}

	public void setUrl_download(String url_download) {
		this.url_download = url_download;
	}
	
	

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public String getcName() {
		return cName;
	}

	public void setcName(String cName) {
		this.cName = cName;
	}



}
