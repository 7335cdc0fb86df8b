/*
 * Lists and cancels background work through a REST handler that allows load and delete. A load
 * with no path parameters builds a result map of progress records. It takes them from the task
 * manager's live tasks and from threads that are serving a request in the current thread group,
 * with an optional "taskname" prefix filter. renderPage turns that same result map into an HTML
 * list sorted by key. A delete takes an id of the form "<type>-<hash>", the format load produces,
 * and cancels every task that matches it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunningTaskHandler extends AbstractRestHandler {
	@Override
	protected Set<Integer> getAllowedActions() {
		return loadDeleteActions;
	}

	@Override
	protected void load(RequestContext context, Connection conn) throws PortalException {
		if (hasParams())
			throw invalidParams();

		result = collectTasks(context, conn);
	}

	@Override
	protected void handlePost(RequestContext context, Connection conn) throws PortalException {
		throw unsupportedOperation();
	}

	@Override
	protected void handleDelete(RequestContext context, Connection conn) throws PortalException {
		// The task id must be the first path parameter; any further parameters are ignored.
		if (!hasParams())
			throw invalidParams();

		stopTask(getParam(0), context, conn);
	}

	private final Map<String, Object> collectTasks(RequestContext context, Connection conn) throws PortalException {
		if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.Task.getTaskList", context, conn))
			throw new PortalException("User '" + accessChecker.getUserName()
					+ "' is not allowed to get list of running tasks.", 403);

		String nameFilter = getParam("taskname");

		Map<String, Object> taskList = new HashMap<>();

		for (SessionOwner task : getTaskManager().getTasks()) {
			// Skips this handler itself, finished tasks and tasks without a thread, so only
			// running tasks are listed.
			if (task == null || task.equals(this) || task.isFinished() || task.getThread() == null)
				continue;

			Map<String, Object> curTask = new HashMap<>();	
			// For example, type "Import" with hash code -42 gives "Import--42"; stopTask splits
			// that at the first '-' back into "Import" and "-42".
			String taskId = task.getTaskType() + "-" + task.hashCode();
			curTask.put("taskid", taskId);
			curTask.put("name", task.getName());
			curTask.put("progress", task.getProgress());
			curTask.put("curnumprocessed", task.getCurNumProcessed());
			curTask.put("maxnumprocessed", task.getMaxNumProcessed());
			curTask.put("curitemprocessed", task.getCurItemProcessed());

			// A blank filter keeps every task; otherwise the match is a case-sensitive prefix test
			// on the task name.
			if (StringUtils.isBlank(nameFilter)) {
				taskList.put(taskId, curTask);
			}
			else {
				if (task.getName().startsWith(nameFilter))
					taskList.put(taskId, curTask);
			}
		}

		// add currently running service requests
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// activeCount is only an estimate, and enumerate fills at most the array's length. Slots
		// left empty stay null and fail the instanceof test below.
		Thread[] threadList = new Thread[group.activeCount()];

		group.enumerate(threadList);

		for (Thread currentThread : threadList) {
			// Only request-serving DbContext threads are added. They get fixed values: progress
			// 0.5, 0 of 1 processed.
			if (currentThread instanceof DbContext) {
				DbContext dctx = (DbContext) currentThread;

				if (dctx.getRequest() != null) {
					Map<String, Object> curTask = new HashMap<>();
					String curRequest = dctx.getRequest().getRequestName();
					// The name shown is escaped, while curitemprocessed keeps the raw request
					// name.
					String escapedRequest = CssEscaper.escape(curRequest, curRequest);
					curTask.put("taskid", "SecAppServer");
					curTask.put("name", escapedRequest);
					curTask.put("progress", 0.5f);
					curTask.put("curnumprocessed", 0L);
					curTask.put("maxnumprocessed", 1L);
					curTask.put("curitemprocessed", curRequest);

					// These entries are keyed by thread name and skip the name filter. All share
					// taskid "SecAppServer", which has no '-' and so gets a bad request if sent to
					// stopTask.
					taskList.put(currentThread.getName(), curTask);
				}
			}
		}

		return taskList;
	}

	private final void stopTask(String taskId, RequestContext context, Connection conn) throws PortalException {
		if (!accessChecker.hasAccess("welroren.secsignid.rest.v1.Task.deleteTask", context, conn))
			throw new PortalException("User '" + accessChecker.getUserName()
					+ "' is not allowed to stop a running task.", 403);

		// split only at the first "-", the hash code part may be negative
		String[] idSplit = taskId.split("-", 2);
		if (idSplit == null || idSplit.length != 2)
			throw badRequest();

		String taskType = idSplit[0];
		// A non-numeric part after the dash throws NumberFormatException.
		int taskHash = Integer.parseInt(idSplit[1]);

		Log.debug("Cancel processing of task " + taskId);

		// The loop does not stop at the first match; every task whose type and hash code match is
		// cancelled.
		for (SessionOwner task : getTaskManager().getTasks()) {
			if (task == null || task.equals(this))
				continue;

			if (task.getTaskType().equals(taskType) && task.hashCode() == taskHash) {
				task.cancel();
			}
		}
	}

	@Override
	public StringBuilder renderPage() {
		return renderTaskList();
	}

	private final StringBuilder renderTaskList() {
		StringBuilder page = startListView("task");
		StringUtils.fillTemplate(page, buildPlaceholders(new HashMap<String, String>(), result), true);

		// Keys are sorted because the HashMap result has no defined order.
		List<String> taskList = new ArrayList<>(result.keySet());
		Collections.sort(taskList);

		StringBuilder template_item = loadPattern("pattern/pattern_task_listitem.html");

		for (String taskKey : taskList) {
			@SuppressWarnings("unchecked")
			Map<String, Object> curTask = (Map<String, Object>) result.get(taskKey);

			// Each item fills its own copy, so the shared template keeps its placeholders for the
			// next task.
			StringBuilder task = new StringBuilder(template_item);
			StringUtils.fillTemplate(task, buildPlaceholders(curTask));
			page.append(task);
		}

		page.append(loadPattern("pattern/pattern_listview_end.html"));

		return page;
	}
}
