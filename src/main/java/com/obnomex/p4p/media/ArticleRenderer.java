/*
 * Reads the article template once at construction. Each render fills the article's fields in by
 * plain text replacement and loads the result into a WebView, with the template directory as the
 * base URL.
 */
package com.obnomex.p4p.media;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.obnomex.util.FileUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Fills the article template ("template.html" of the template directory) with an article's data
 * and shows it in a WebView. The template's placeholders: {{title}}, {{category}}, {{body}} (HTML),
 * {{fontSize}} (the font scale label, e.g. "130%") and {{mediaPath}} (URL of the media directory).
 */
public final class ArticleRenderer
{
	public static final String TEMPLATE_NAME = "template.html";
	
	private final File templateDirectory;
	private final File mediaDirectory;
	private final String[] fontScaleLabels;
	private final int fontSizeIndex;
	private final String template;
	
	
	/**
	 * Throws when the template cannot be read.
	 */
	public ArticleRenderer(File templateDirectory, File mediaDirectory, String[] fontScaleLabels, int fontSizeIndex) throws IOException
	{
		this.templateDirectory = templateDirectory;
		this.mediaDirectory = mediaDirectory;
		this.fontScaleLabels = fontScaleLabels;
		this.fontSizeIndex = fontSizeIndex;
		// Read eagerly, so a missing template fails in the constructor instead of on every render.
		this.template = FileUtil.readText(new File(templateDirectory, TEMPLATE_NAME));
	}
	
	
	/**
	 * A size index outside the labels uses the one given at construction.
	 */
	public final void render(RenderedArticle article, WebView webView, int fontSizeIndex)
	{
		if(fontSizeIndex < 0 || fontSizeIndex >= this.fontScaleLabels.length)
			fontSizeIndex = this.fontSizeIndex;
		JSONObject content = article.getContent();
		if(content == null)
			content = new JSONObject();
		// Title and category are HTML-encoded while the body goes in as markup; replace swaps
		// every occurrence, and body comes last so placeholder text inside the body is left alone.
		String html = this.template
				.replace("{{title}}", TextUtils.htmlEncode(content.optString("title")))
				.replace("{{category}}", TextUtils.htmlEncode(article.getCategory()))
				.replace("{{fontSize}}", this.fontScaleLabels[fontSizeIndex])
				.replace("{{mediaPath}}", Uri.fromFile(this.mediaDirectory).toString() + "/")
				.replace("{{body}}", content.optString("body"));
		// The base URL lets relative links in the template resolve inside the template directory.
		webView.loadDataWithBaseURL(Uri.fromFile(this.templateDirectory).toString() + "/", html, "text/html", "UTF-8", null);
	}
}
