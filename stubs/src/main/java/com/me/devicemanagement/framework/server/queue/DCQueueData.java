/* Stand-in for the host's queue item: one piece of work handed to a queue processor, with the public fields the module reads and writes (the host server is not available). */
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {
    public int queueDataType;
    public Object queueData;
    public Long customerID;
    public long postTime;
    public String fileName;
    public String operationValue;
    public Long resourceId;
    public boolean isAgentQueue;
    public String servletContextPath;
    public String requestURI;
    public String contentType;

    public DCQueueData() {
    }

    @Override
    public String toString() {
        return "DCQueueData[type=" + queueDataType + ", customerID=" + customerID + ", resourceId=" + resourceId
                + ", fileName=" + fileName + ", postTime=" + postTime + "]";
    }
}
