package com.elbelix.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * assets/theme.xml
 */
@XStreamAlias("theme")
public class ThemeBean {
	private String nameCn;
	private String nameEn;
	private String descCn;
	private String descEn;
	private String lockscreenVersion;
	@XStreamImplicit(itemFieldName = "preview")
	public List<String> previews;

	@XStreamOmitField
	public Map<String, String> themeNames;
	@XStreamOmitField
	public Map<String, String> themeDesc;
	@XStreamOmitField
	public Map<String, String> mVersions;

	/** Builds the maps from what XStream read. */
	public void convert() {
		themeNames = new HashMap<String, String>();
		themeNames.put("cn", nameCn);
		themeNames.put("en", nameEn);
		themeDesc = new HashMap<String, String>();
		themeDesc.put("cn", descCn);
		themeDesc.put("en", descEn);
		mVersions = new HashMap<String, String>();
		mVersions.put("lockscreenVersion", lockscreenVersion);
	}
}
