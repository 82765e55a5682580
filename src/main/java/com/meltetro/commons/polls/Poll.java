package com.meltetro.commons.polls;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll is shown again after lapse days; appsRegex, when set, limits it to matching packages.
 */
public class Poll {
	public String 				id;
	public int 					lapse;
	public String 				appsRegex;
	public boolean 				cancelable 	= true;
	public Translatable 		title;
	public Translatable 		description;
	public List<PollOption> 	options 	= new ArrayList<>();
	public PollOption 			ok;
	public PollOption 			no;
	public PollOption 			neutral;

	public String getId() {
		return id;
	}

	public int getLapseInt() {
		return lapse;
	}

	public String getAppsRegex() {
		return appsRegex;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public Translatable getTitle() {
		return title;
	}

	public Translatable getDescription() {
		return description;
	}

	public List<PollOption> getOptions() {
		return options;
	}

	public List<String> getOptionsTitles(String lang) {
		List<String> titles = new ArrayList<>();
		for (PollOption option : options) {
			titles.add(option.getText(lang));
		}
		return titles;
	}

	public PollOption getOkOption() {
		return ok;
	}

	public PollOption getNoOption() {
		return no;
	}

	public PollOption getNeutralOption() {
		return neutral;
	}
}
