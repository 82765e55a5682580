package com.meltetro.commons.polls;

import java.util.HashMap;

/**
 * Texts by language code, with "default" for any other language.
 */
public class Translatable extends HashMap<String, String> {

	public String getText(String lang) {
		String text = get(lang);
		return (text != null) ? text : get("default");
	}
}
