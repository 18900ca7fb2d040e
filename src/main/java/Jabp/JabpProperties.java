/*
 * Loads the user's settings from Jabp.properties in the home folder into fields when constructed,
 * and saveProperties writes them all back. Each setting falls back to a default when the file, key
 * or value is missing or unreadable, and several defaults differ when the screen is at most 320
 * pixels wide. Colours go through Utilities string conversions in both directions. Construction
 * reads Jabp.fm, so the FrameManager must exist first; saveProperties also copies the current
 * frame size before writing.
 */
package Jabp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

//  JabpProperties class - the user's settings, kept in Jabp.properties in the home folder

class JabpProperties {
	String machineType, fontName, lastUsedAccount;
	int fontWeight, fontSize, fontSpace, fontAdjustment;
	int widthAdjustment, heightAdjustment;
	int numberWidthInPixels, referenceWidthInPixels, categoryWidthInPixels, accountWidthInPixels;
	int dateType, isGroupingUsed, optionsDisplay, quickEntry, oneClick, showBalanceType, syncMode, useUTF8;
	int colorBackground, colorFont, colorCursor, colorHeading, colorMessage;
	int screenWidth, screenHeight, reclaimSpace;
	/**
	 * Defaults to the current time when the stored value is missing or not a number.
	 */
	Date lastUsedDate;

	File file;
	/**
	 * Keeps every loaded key, so keys in the file that this class does not set are written back
	 * unchanged.
	 */
	Properties p;

	// A missing file, key or value gives the default. No message may be shown here: Jabp.jp is
	// still null.
	JabpProperties() {
		// A width of 320 or less gives smaller defaults, e.g. fontSize 10 instead of 12,
		// widthAdjustment 2 instead of 5 and zero column widths.
		boolean narrow = Jabp.fm.screenSize.width <= 320;

		file = new File(System.getProperty("user.home"), "Jabp.properties");
		p = new Properties();
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				// If loading fails partway, keys read before the error stay and the rest take
				// their defaults.
				p.load(fis);
				fis.close();
			} catch (IOException e) {
				System.out.println(e);
			}
		}

		machineType = p.getProperty("machineType", "PC");
		fontName = p.getProperty("fontName", "SansSerif");
		lastUsedAccount = p.getProperty("lastUsedAccount", "");
		fontWeight = getInt("fontWeight", 0);
		fontSize = getInt("fontSize", narrow ? 10 : 12);
		fontSpace = getInt("fontSpace", 0);
		fontAdjustment = getInt("fontAdjustment", 0);
		widthAdjustment = getInt("widthAdjustment", narrow ? 2 : 5);
		heightAdjustment = getInt("heightAdjustment", 0);
		numberWidthInPixels = getInt("numberWidthInPixels", 0);
		referenceWidthInPixels = getInt("referenceWidthInPixels", narrow ? 0 : 60);
		categoryWidthInPixels = getInt("categoryWidthInPixels", narrow ? 0 : 80);
		accountWidthInPixels = getInt("accountWidthInPixels", narrow ? 0 : 80);
		dateType = getInt("dateType", narrow ? 0 : 2);
		isGroupingUsed = getInt("isGroupingUsed", narrow ? 0 : 1);
		optionsDisplay = getInt("optionsDisplay", 0);
		quickEntry = getInt("quickEntry", 0);
		oneClick = getInt("oneClick", 0);
		showBalanceType = getInt("showBalanceType", 1);
		syncMode = getInt("syncMode", 0);
		useUTF8 = getInt("useUTF8", 0);
		colorBackground = getColor("colorBackground", 0xFFFFFF);
		colorFont = getColor("colorFont", 0x000000);
		colorCursor = getColor("colorCursor", 0x00FFFF);
		colorHeading = getColor("colorHeading", 0xC0C0C0);
		colorMessage = getColor("colorMessage", 0xFFFF00);
		screenWidth = getInt("screenWidth", 0);
		screenHeight = getInt("screenHeight", 0);
		reclaimSpace = getInt("reclaimSpace", 0);
		lastUsedDate = new Date();
		try {
			// Long.parseLong throws NumberFormatException on a missing value too, so lastUsedDate
			// then stays at the current time.
			lastUsedDate.setTime(Long.parseLong(p.getProperty("lastUsedDate")));
		} catch (NumberFormatException e) {}
	}

	// parseInt of a missing (null) value throws too
	int getInt(String key, int defaultValue) {
		try {
			// Any unparsable text gives the default, e.g. "12 " with a trailing space.
			return Integer.parseInt(p.getProperty(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	int getColor(String key, int defaultValue) {
		try {
			// A missing key sends the default through colorToString and back; a
			// NumberFormatException from the stored text yields the default.
			return Utilities.stringToColor(p.getProperty(key, Utilities.colorToString(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	void saveProperties() {
		// The size is taken only when both dimensions are positive, so a frame without a size does
		// not overwrite the stored one with zeros; main applies the stored size only when
		// screenWidth is above zero.
		if (Jabp.fm.getWidth() > 0 && Jabp.fm.getHeight() > 0) {
			screenWidth = Jabp.fm.getWidth();
			screenHeight = Jabp.fm.getHeight();
		}

		p.setProperty("machineType", machineType);
		p.setProperty("fontName", fontName);
		p.setProperty("lastUsedAccount", lastUsedAccount);
		p.setProperty("fontWeight", "" + fontWeight);
		p.setProperty("fontSize", "" + fontSize);
		p.setProperty("fontSpace", "" + fontSpace);
		p.setProperty("fontAdjustment", "" + fontAdjustment);
		p.setProperty("widthAdjustment", "" + widthAdjustment);
		p.setProperty("heightAdjustment", "" + heightAdjustment);
		p.setProperty("numberWidthInPixels", "" + numberWidthInPixels);
		p.setProperty("referenceWidthInPixels", "" + referenceWidthInPixels);
		p.setProperty("categoryWidthInPixels", "" + categoryWidthInPixels);
		p.setProperty("accountWidthInPixels", "" + accountWidthInPixels);
		p.setProperty("dateType", "" + dateType);
		p.setProperty("isGroupingUsed", "" + isGroupingUsed);
		p.setProperty("optionsDisplay", "" + optionsDisplay);
		p.setProperty("quickEntry", "" + quickEntry);
		p.setProperty("oneClick", "" + oneClick);
		p.setProperty("showBalanceType", "" + showBalanceType);
		p.setProperty("syncMode", "" + syncMode);
		p.setProperty("useUTF8", "" + useUTF8);
		p.setProperty("colorBackground", Utilities.colorToString(colorBackground));
		p.setProperty("colorFont", Utilities.colorToString(colorFont));
		p.setProperty("colorCursor", Utilities.colorToString(colorCursor));
		p.setProperty("colorHeading", Utilities.colorToString(colorHeading));
		p.setProperty("colorMessage", Utilities.colorToString(colorMessage));
		p.setProperty("screenWidth", "" + screenWidth);
		p.setProperty("screenHeight", "" + screenHeight);
		p.setProperty("reclaimSpace", "" + reclaimSpace);
		// Stored in milliseconds, the form the constructor parses back.
		p.setProperty("lastUsedDate", "" + lastUsedDate.getTime());

		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Rewrites the whole file with a "Jabp settings" header; a write error is only
			// printed, so the settings are then not saved.
			p.store(fos, "Jabp settings");
			fos.close();
		} catch (IOException e) {
			System.out.println(e);
		}
	}
}
