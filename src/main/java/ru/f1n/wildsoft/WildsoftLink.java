/*
 * Mutable title-and-link pair whose fields never start as null.
 */
package ru.f1n.wildsoft;

/**
 * A section or page of the site: its title, shown by an ArrayAdapter, and its link relative to the
 * site root, empty until set.
 */
public class WildsoftLink {
	private String title = "";
	private String link = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public String toString() {
		// Returns the title unchanged, so an unset title shows as an empty row.
		return title;
	}
}
