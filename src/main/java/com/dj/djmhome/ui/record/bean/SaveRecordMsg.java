package com.dj.djmhome.ui.record.bean;

/**
 * Reply of record/newSaveGestationRecord: {"success", "messages", "data": {"gestationRecordId"}}.
 */
public class SaveRecordMsg {
    private boolean success;
    private String messages;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessages() {
        return messages;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String gestationRecordId;

        public String getGestationRecordId() {
            return gestationRecordId;
        }
    }
}
