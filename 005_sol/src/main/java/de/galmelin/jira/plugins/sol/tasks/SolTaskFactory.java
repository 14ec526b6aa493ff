/*
 * Maps an activity pattern to a new task: only CALLBACK yields one, other patterns give null, and
 * a null pattern throws.
 */
package de.galmelin.jira.plugins.sol.tasks;

import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.tasks.impl.SolCallBackTask;

public class SolTaskFactory {
	public static SolTask getTask(SolActivityPattern activityPattern) {
		SolTask task = null;
		
		switch (activityPattern) {
		case CALLBACK:
			task = new SolCallBackTask();
			break;
		
		default:
			break;
		}
		
		return task;
	}
}
