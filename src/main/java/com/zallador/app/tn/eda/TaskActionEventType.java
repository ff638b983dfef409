package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

/**
 * Builds the TaskAction event body from a task id and the action a user took on it (Reassign,
 * Restart, Remove or Stop); a reassignment also names the server the task went to.
 */
public final class TaskActionEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.TaskActionEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// Both arguments are required. A non-String action throws ClassCastException here.
		String jobId = (String) objects[0];
		String action = (String) objects[1];

		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		// The task may already be gone (Remove), so Common holds only the time.
		IData common = IDataFactory.create();
		IDataCursor commonCur = common.getCursor();
		commonCur.insertAfter(EdaConstants.FLD_TIMESTAMP, new Timestamp(System.currentTimeMillis()));
		commonCur.destroy();
		cur.insertAfter(EdaConstants.FLD_COMMON, common);
		// The task id goes in its own field, because Common carries no document id here.
		cur.insertAfter(EdaConstants.FLD_JOBID_1, jobId);
		cur.insertAfter(EdaConstants.FLD_TASKACTIONSTATUS, action);
		// The target is added only for a Reassign that has a third argument. A Reassign without
		// one still yields an event. Other actions ignore extra arguments.
		if (EdaConstants.FLD_REASSIGN.equals(action) && objects.length > 2) {
			cur.insertAfter(EdaConstants.FLD_REASSIGNTARGET, objects[2]);
		}
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
