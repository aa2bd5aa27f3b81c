/*
 * Consumes internal application-control queue messages. It parses each payload as JSON and, by
 * message type number, passes it to the post-processing for app-group or policy creation,
 * modification or deletion.
 */
package com.me.smp.applicationcontrol.core;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.applicationcontrol.core.util.PostAppGroupTaskUtil;
import com.me.smp.applicationcontrol.core.util.PostPolicyOperationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ACPInternalListenerDP extends DCQueueDataProcessor
{
	private Logger queueLogger = Logger.getLogger("AppCtrlQueueLogger");

	@Override
	public void processData(DCQueueData qData) {
		try {
			int dataType = qData.queueDataType;
			String qDataString = String.valueOf(qData.queueData);
			JSONParser parser = new JSONParser();
			// The payload must parse to a JSON object. Parsing runs before the switch, so a bad
			// payload ends in the catch whatever its type.
			JSONObject jsonObject = (JSONObject) parser.parse(qDataString);
			queueLogger.log(Level.INFO,"ACPInternalListenerDP: {0},{1}",new Object[] {dataType,qData.queueData});
			switch(dataType) {
				case 120 : new PostAppGroupTaskUtil().postAppGroupCreation(jsonObject); break;
				case 121 : new PostAppGroupTaskUtil().postAppGroupModification(jsonObject); break;
				case 122 : new PostAppGroupTaskUtil().postAppGroupDeletion(jsonObject); break;
				case 123 : new PostPolicyOperationUtil().postPolicyCreation(jsonObject); break;
				case 124 : new PostPolicyOperationUtil().postPolicyModification(jsonObject); break;
				case 125 : new PostPolicyOperationUtil().postPolicyDeletion(jsonObject); break;
				// Type 126 runs the TA app-group deletion and then also writes the log line used
				// for unknown types.
				case 126 : new PostAppGroupTaskUtil().postTAAppGroupDeletion(jsonObject); queueLogger.log(Level.INFO, "No Impl for Application Control"); break;
				default: queueLogger.log(Level.INFO, "No Impl for Application Control");
			}
		} catch (Exception ex) {
			// Failures are logged as warnings and not rethrown to the queue framework.
			queueLogger.log(Level.WARNING, "Exception occurred in ACPInternalListenerDP:: ",ex);
		}
	}

}
