/*
 * Builds the request bytes from a StructTask's labels and field map and queues them on NetManage
 * under the task's tap; the call returns before anything is sent.
 */
package com.ndk.manage;

import com.tech.struct.StructTask;
import com.tech.xml.XmlDevice;

/**
 * Turns a StructTask into its request and sends it through NetManage
 */
public class TaskDispatcher {
    private static final TaskDispatcher m_instance = new TaskDispatcher();

    private TaskDispatcher() {
    }

    public static TaskDispatcher getInstance() {
        return m_instance;
    }

    public void addTask(StructTask stTask) {
        byte[] data;
        // Only command 2 passes the task's resource id to setSimplePara; every other command uses
        // the form without it.
        if (stTask.getCmd() == 2) {
            data = XmlDevice.setSimplePara(stTask.getSecondLabel(), stTask.getThirdLabel(), stTask.getMapLabel(), stTask.getResId());
        } else {
            data = XmlDevice.setSimplePara(stTask.getSecondLabel(), stTask.getThirdLabel(), stTask.getMapLabel());
        }
        NetManage.getSingleton().reqTap(data, stTask.getTapDef());
    }
}
