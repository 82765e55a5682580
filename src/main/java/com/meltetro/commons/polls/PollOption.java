package com.meltetro.commons.polls;

import java.util.HashMap;
import java.util.Map;

/**
 * One answer of a poll: its text and the action it runs (ask-later, dont-ask-again, open-url,
 * playstore or email) with that action's parameters.
 */
public class PollOption {
	public Translatable 				text;
	public String 						action;
	public Map<String, Translatable> 	parameters 	= new HashMap<>();

	public String getText(String lang) {
		return text.getText(lang);
	}

	public String getAction() {
		return action;
	}

	public Map<String, Translatable> getActionParameters() {
		return parameters;
	}
}
