package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.dj.djmhome.ui.record.bean.SaveRecordMsg;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import util.SharedPrefs;

/**
 * The operation records of the device screens. Each record is kept on the phone (under its local
 * id {@code _id}) until the server has its newest content, and is uploaded to
 * record/newSaveGestationRecord as a form whose keys are the record's field names. A record
 * without a server id ({@code cid} empty) is created there; the reply's gestationRecordId becomes
 * its cid, and for the session's record also prefs {@code record_cid}. A record with a cid
 * replaces that record on the server.
 */
public class RecordStore {

    private static final String URL = "https://server.example/record/newSaveGestationRecord";
    private static final String STORE = "djm_record_store";
    private static final String KEY = "records";

    private static final Gson GSON = new Gson();

    /** Local id of the record started last by saveRecord. */
    private static String currentId = "";
    /** Server ids already given to local ids. */
    private static final Map<String, String> cids = new HashMap<>();
    /** Local ids whose upload to the server is under way. */
    private static final Set<String> uploading = new HashSet<>();

    /** Uploads every record the server does not have yet. */
    public static void syncRecords(Context context) {
        for (DjmOperationRecord record : load(context)) {
            send(context, record);
        }
    }

    /** Starts a new record: keeps it and creates it on the server. */
    public static void saveRecord(Context context, DjmOperationRecord record) {
        currentId = String.valueOf(System.currentTimeMillis());
        record.set_id(currentId);
        record.setCid("");
        SharedPrefs.put("record_cid", "");
        keep(context, record);
        send(context, record);
    }

    /**
     * Keeps the record's new content and uploads it. A record neither saved here nor on the server
     * has nothing to update.
     */
    public static void updateRecord(Context context, DjmOperationRecord record) {
        if (TextUtils.isEmpty(record.get_id())) {
            if (TextUtils.isEmpty(record.getCid())) {
                return;
            }
            record.set_id(String.valueOf(System.currentTimeMillis()));
        }
        keep(context, record);
        send(context, record);
    }

    /**
     * The last update of a record: it is marked as ended (LogEndTag "1"), and the session has no
     * record on the server any more (record_cid is cleared).
     */
    public static void completeRecord(Context context, DjmOperationRecord record) {
        record.setLogEndTag("1");
        currentId = "";
        SharedPrefs.put("record_cid", "");
        updateRecord(context, record);
    }

    /** Takes back a record reloaded after a restart; it is uploaded with the next update or sync. */
    public static void restore(Context context, DjmOperationRecord record) {
        if (TextUtils.isEmpty(record.get_id())) {
            record.set_id(String.valueOf(System.currentTimeMillis()));
        }
        keep(context, record);
    }

    private static void send(final Context context, final DjmOperationRecord record) {
        final String localId = record.get_id();
        if (TextUtils.isEmpty(record.getCid()) && cids.containsKey(localId)) {
            record.setCid(cids.get(localId));
        }
        final boolean create = TextUtils.isEmpty(record.getCid());
        // One upload of a record at a time (two could reach the server out of order); its reply
        // sends whatever was kept meanwhile.
        if (uploading.contains(localId)) {
            return;
        }
        uploading.add(localId);
        final String sent = GSON.toJson(record);
        PostFormBuilder post = OkHttpUtils.post().url(URL);
        for (Map.Entry<String, JsonElement> field : GSON.toJsonTree(record).getAsJsonObject().entrySet()) {
            if (!"_id".equals(field.getKey())) {
                post.addParams(field.getKey(), field.getValue().getAsString());
            }
        }
        if (TextUtils.isEmpty(record.getLogEndTag())) {
            post.addParams("LogEndTag", "0");
        }
        post.build().connTimeOut(8000L).readTimeOut(8000L).writeTimeOut(8000L).execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // The record stays kept for the next sync.
                uploading.remove(localId);
            }

            @Override
            public void onResponse(String response, int id) {
                uploading.remove(localId);
                SaveRecordMsg msg;
                try {
                    msg = GSON.fromJson(response, SaveRecordMsg.class);
                } catch (Exception e) {
                    return;
                }
                if (msg == null || !msg.isSuccess()) {
                    return;
                }
                String cid = record.getCid();
                if (create) {
                    cid = msg.getData().getGestationRecordId();
                    cids.put(localId, cid);
                    record.setCid(cid);
                    if (localId.equals(currentId)) {
                        SharedPrefs.put("record_cid", cid);
                    }
                }
                DjmOperationRecord kept = find(context, localId);
                if (kept == null) {
                    return;
                }
                if (TextUtils.isEmpty(kept.getCid())) {
                    kept.setCid(cid);
                }
                DjmOperationRecord done = GSON.fromJson(sent, DjmOperationRecord.class);
                done.setCid(cid);
                if (GSON.toJson(kept).equals(GSON.toJson(done))) {
                    remove(context, localId);
                } else {
                    // Newer content was kept while this upload ran.
                    keep(context, kept);
                    send(context, kept);
                }
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static List<DjmOperationRecord> load(Context context) {
        String json = prefs(context).getString(KEY, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        return GSON.fromJson(json, new TypeToken<List<DjmOperationRecord>>() {
        }.getType());
    }

    private static void save(Context context, List<DjmOperationRecord> records) {
        prefs(context).edit().putString(KEY, GSON.toJson(records)).commit();
    }

    private static DjmOperationRecord find(Context context, String localId) {
        for (DjmOperationRecord record : load(context)) {
            if (localId.equals(record.get_id())) {
                return record;
            }
        }
        return null;
    }

    /** Stores a copy of the record, replacing the one with the same local id. */
    private static void keep(Context context, DjmOperationRecord record) {
        List<DjmOperationRecord> records = load(context);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (record.get_id().equals(records.get(i).get_id())) {
                records.remove(i);
            }
        }
        records.add(GSON.fromJson(GSON.toJson(record), DjmOperationRecord.class));
        save(context, records);
    }

    private static void remove(Context context, String localId) {
        List<DjmOperationRecord> records = load(context);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (localId.equals(records.get(i).get_id())) {
                records.remove(i);
            }
        }
        save(context, records);
    }
}
