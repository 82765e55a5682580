package com.meltetro.commons.polls;

import java.util.ArrayList;
import java.util.List;

/**
 * The polls of the polls model asset, in the order they are offered.
 */
public class PollsModel {
	public List<Poll> polls = new ArrayList<>();

	public List<Poll> getPolls() {
		return polls;
	}

	/**
	 * Null when no poll has this id.
	 */
	public Poll getPoll(String id) {
		for (Poll poll : polls) {
			if (poll.getId().equals(id)) {return poll;}
		}
		return null;
	}
}
