/*
 * Downloads the whole feed into memory, decodes it with the caller's charset and lets jsoup's XML
 * parser find each item element. Each item's pubDate is parsed first, and only then is an RSSItem
 * built from the other child elements. A malformed date aborts the whole call, so the caller gets
 * either every newer item or an exception.
 */
package ru.f1n;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Reads an RSS feed, decoded in the given encoding, and keeps, in the feed's order, the items
 * published after lastdate. The enclosure's URL is kept only when val (the image preference) is on.
 */
public class RSSParser {
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a lock on
	 * itself. The ENGLISH locale keeps day and month names readable whatever the device language.
	 */
	private static final SimpleDateFormat rfc822 = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	private String url;
	private Date lastdate;
	private boolean val;
	private String encoding;

	public RSSParser(String url, Date lastdate, Context context, boolean val, String encoding) {
		this.url = url;
		this.lastdate = lastdate;
		this.val = val;
		this.encoding = encoding;
	}

	public List<RSSItem> getItems() throws IOException, ParseException {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Bytes are decoded only after the stream ends, so a multi-byte character split across two
		// 8 KB chunks still decodes correctly.
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		in.close();
		Document doc = Jsoup.parse(bytes.toString(encoding), url, Parser.xmlParser());

		List<RSSItem> items = new ArrayList<RSSItem>();
		for (Element el : doc.select("item")) {
			Date pubdate;
			synchronized (rfc822) {
				// A missing or differently formatted pubDate makes parse throw ParseException,
				// which ends the whole call.
				pubdate = rfc822.parse(el.select("pubDate").text());
			}
			// A date equal to lastdate is skipped as well: with lastdate 12:00, an item from 12:00
			// is dropped and one from 12:01 is kept.
			if (!pubdate.after(lastdate))
				continue;
			RSSItem item = new RSSItem();
			item.setTitle(el.select("title").text());
			item.setLink(el.select("link").text());
			item.setDescription(el.select("description").text());
			item.setPubdate(pubdate);
			// Only the first enclosure element counts; any later ones are ignored.
			Element enclosure = el.select("enclosure").first();
			if (val && enclosure != null)
				item.setEnclosure(enclosure.attr("url"));
			items.add(item);
		}
		return items;
	}
}
