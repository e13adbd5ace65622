package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.ui.record.bean.DjmOperationRecord;
import com.google.gson.Gson;

/**
 * Local table of operation records that the server has accepted, one JSON row per record id (cid).
 */
public class RecordCache {

    private static final String NAME = "djm_record_cache";

    private final SharedPreferences table;

    public RecordCache() {
        table = BaseApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the record under its cid; a later add with the same cid replaces the row.
     */
    public void add(DjmOperationRecord record) {
        table.edit().putString(record.getCid(), new Gson().toJson(record)).commit();
    }
}
