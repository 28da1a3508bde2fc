/*
 * Serializable notification payload whose five public fields start as empty strings, not null.
 */
package com.welnora.apps.games.appvn.appstorevn.model;

import java.io.Serializable;

public class NotificationAds implements Serializable{
	private static final long serialVersionUID = 1L;
	public String title = "";
	public String content = "";
	public String url = "";
	public String image = "";
	public String icon = "";
}
