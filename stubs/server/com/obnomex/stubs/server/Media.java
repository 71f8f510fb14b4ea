/*
 * Part of the local replacement of the app's servers (test scope, not part of the app). The
 * publisher's servers cannot be had, so LocalServer answers the app's requests on 127.0.0.1.
 */
package com.obnomex.stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Makes the binary files the local server hands out: small PDFs (one text page per printed page,
 * drawn with the standard Helvetica fonts), zip archives and plain cover and thumbnail images.
 */
final class Media {

	/** Page size in PDF points (A4 portrait). */
	static final int PAGE_W = 595, PAGE_H = 842;

	/** Fixed entry time so that the same content always gives the same zip bytes. */
	private static final long ZIP_TIME = 1262304000000L;

	private Media() {
	}

	/** One framed box on a page; y is measured from the top of the page. */
	static final class Box {
		final int x, y, w, h;
		final String title;
		final String body;
		final boolean framed;

		Box(int x, int y, int w, int h, String title, String body, boolean framed) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.title = title;
			this.body = body;
			this.framed = framed;
		}
	}

	/** One page: a coloured header band with two text lines, then its boxes. */
	static final class Page {
		final String head, subHead;
		final int rgb;
		final List<Box> boxes = new ArrayList<>();

		Page(String head, String subHead, int rgb) {
			this.head = head;
			this.subHead = subHead;
			this.rgb = rgb;
		}
	}

	/** Writes a PDF 1.4 file with one page object per page and Helvetica text. */
	static byte[] pdf(List<Page> pages) {
		List<String> objects = new ArrayList<>();
		// 1 catalog, 2 pages, 3 Helvetica, 4 Helvetica-Bold, then page and content pairs
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(5 + 2 * i).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
		for (int i = 0; i < pages.size(); i++) {
			String content = pageContent(pages.get(i));
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "]"
					+ " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (6 + 2 * i) + " 0 R >>");
			objects.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
					+ content + "\nendstream");
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.length();
			out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			out.append(String.format("%010d 00000 n \n", offset));
		}
		out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		// Every character is kept below 256, so ISO-8859-1 maps the text 1:1 onto the bytes the
		// offsets were counted for.
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String pageContent(Page page) {
		StringBuilder s = new StringBuilder();
		s.append(rgb(page.rgb)).append(" rg 0 ").append(PAGE_H - 80).append(' ').append(PAGE_W).append(" 80 re f\n");
		s.append("1 1 1 rg\n");
		text(s, "F2", 26, 30, PAGE_H - 45, page.head);
		text(s, "F1", 12, 30, PAGE_H - 68, page.subHead);
		for (Box b : page.boxes) {
			int bottom = PAGE_H - b.y - b.h;
			if (b.framed) {
				s.append("0.2 0.2 0.2 RG 1 w ").append(b.x).append(' ').append(bottom).append(' ')
						.append(b.w).append(' ').append(b.h).append(" re S\n");
			}
			s.append("0 0 0 rg\n");
			int line = PAGE_H - b.y - 20;
			if (b.title != null) {
				text(s, "F2", 15, b.x + 8, line, b.title);
				line -= 20;
			}
			if (b.body != null) {
				int chars = Math.max(20, (b.w - 16) / 5);
				for (String l : wrap(b.body, chars)) {
					if (line < bottom + 8) {
						break;
					}
					text(s, "F1", 10, b.x + 8, line, l);
					line -= 13;
				}
			}
		}
		return s.toString();
	}

	private static void text(StringBuilder s, String font, int size, int x, int y, String text) {
		s.append("BT /").append(font).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
				.append(" Td (").append(escape(text)).append(") Tj ET\n");
	}

	/** Escapes a PDF literal string; characters outside WinAnsi's Latin-1 part become '?'. */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 32 || c > 255) {
				sb.append('?');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String rgb(int rgb) {
		return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f", ((rgb >> 16) & 255) / 255f,
				((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
	}

	static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split("\\s+")) {
			if (line.length() > 0 && line.length() + 1 + word.length() > width) {
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	/** Zips the entries in their map order, stored with a fixed time. */
	static byte[] zip(Map<String, byte[]> entries) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (Map.Entry<String, byte[]> e : entries.entrySet()) {
					ZipEntry entry = new ZipEntry(e.getKey());
					entry.setTime(ZIP_TIME);
					zip.putNextEntry(entry);
					zip.write(e.getValue());
					zip.closeEntry();
				}
			}
			return bytes.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * A plain picture: background colour, a header band in the darker shade and grey text bars;
	 * variant moves the bars so that pictures of different issues differ.
	 */
	static byte[] image(int w, int h, int rgb, int variant, String format) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int dark = ((rgb >> 1) & 0x7f7f7f);
		int band = Math.max(2, h / 8);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = 0xffffff;
				if (y < band) {
					c = rgb;
				} else {
					int row = (y - band) * 12 / Math.max(1, h - band);
					boolean bar = (row + variant) % 3 != 0 && y % 6 < 3;
					int margin = w / 10;
					if (bar && x > margin && x < w - margin - ((row * 7 + variant * 5) % (w / 3 + 1))) {
						c = 0xb0b0b0;
					}
					if (x < 2 || x >= w - 2 || y >= h - 2) {
						c = dark;
					}
				}
				img.setRGB(x, y, c);
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(img, format, out)) {
				throw new IllegalStateException("no image writer for " + format);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
