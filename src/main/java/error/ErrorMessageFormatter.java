/*
 * Looks a server reply code up in a fixed table, filled once when the class loads, that maps code
 * strings to string resource ids, then resolves the id through the given Context. format is the
 * only reader of the table, and nothing changes it after the static block, so calls carry no state
 * between them. The lookup is an exact, case-sensitive string match: "1001" matches, but " 1001",
 * "01001" or "success" fall through to the server message. The Context is used only to read string
 * resources.
 */
package error;

import android.content.Context;
import android.text.TextUtils;

import com.dj.djmhome.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a server reply's code into the app's text for it (the response_code_tips_* strings: a
 * numeric code by its number, RESPONSE_CODE_nnn by nnn, the others by their name). A code with
 * no text of its own shows the server's message, or the default text when there is none.
 */
public class ErrorMessageFormatter {

    /**
     * Keys are codes exactly as the server sends them, numbers included as text; values are
     * R.string ids, boxed so that a missing key reads as null.
     */
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        // Order does not matter here, but a key put twice keeps only its last resource id.
        CODES.put("1001", R.string.response_code_tips_1001);
        CODES.put("11001", R.string.response_code_tips_11001);
        CODES.put("12001", R.string.response_code_tips_12001);
        CODES.put("12002", R.string.response_code_tips_12002);
        CODES.put("12003", R.string.response_code_tips_12003);
        CODES.put("12004", R.string.response_code_tips_12004);
        CODES.put("12005", R.string.response_code_tips_12005);
        CODES.put("12006", R.string.response_code_tips_12006);
        CODES.put("12007", R.string.response_code_tips_12007);
        CODES.put("12008", R.string.response_code_tips_12008);
        CODES.put("12009", R.string.response_code_tips_12009);
        CODES.put("12010", R.string.response_code_tips_12010);
        CODES.put("12011", R.string.response_code_tips_12011);
        CODES.put("12012", R.string.response_code_tips_12012);
        CODES.put("12013", R.string.response_code_tips_12013);
        CODES.put("12014", R.string.response_code_tips_12014);
        CODES.put("12015", R.string.response_code_tips_12015);
        CODES.put("12016", R.string.response_code_tips_12016);
        CODES.put("12017", R.string.response_code_tips_12017);
        CODES.put("12018", R.string.response_code_tips_12018);
        CODES.put("12019", R.string.response_code_tips_12019);
        // "501" uses the resource named by its bare number, unlike the 2xx–4xx group below, whose
        // resources carry the RESPONSE_CODE_ prefix.
        CODES.put("501", R.string.response_code_tips_501);
        CODES.put("CALLBACKADDRESS", R.string.response_code_tips_CALLBACKADDRESS);
        CODES.put("CONSUMABLEANALYSIS", R.string.response_code_tips_CONSUMABLEANALYSIS);
        CODES.put("CONSUMABLEERROR", R.string.response_code_tips_CONSUMABLEERROR);
        CODES.put("CUSTOMERURLERROR", R.string.response_code_tips_CUSTOMERURLERROR);
        CODES.put("DDVICECODEERROR", R.string.response_code_tips_DDVICECODEERROR);
        CODES.put("DECRYPTIONERROR", R.string.response_code_tips_DECRYPTIONERROR);
        CODES.put("DEVICEBUYNUM", R.string.response_code_tips_DEVICEBUYNUM);
        CODES.put("DEVICECODE", R.string.response_code_tips_DEVICECODE);
        CODES.put("DEVICEDEL", R.string.response_code_tips_DEVICEDEL);
        CODES.put("DEVICEERROR", R.string.response_code_tips_DEVICEERROR);
        CODES.put("DEVICEFAIL", R.string.response_code_tips_DEVICEFAIL);
        CODES.put("DEVICEISSUPPORT", R.string.response_code_tips_DEVICEISSUPPORT);
        CODES.put("DEVICENOTNUM", R.string.response_code_tips_DEVICENOTNUM);
        CODES.put("DEVICENOTORG", R.string.response_code_tips_DEVICENOTORG);
        CODES.put("DEVICENOTSALE", R.string.response_code_tips_DEVICENOTSALE);
        CODES.put("DEVICENOTSHOP", R.string.response_code_tips_DEVICENOTSHOP);
        CODES.put("DEVICENOTYEAR", R.string.response_code_tips_DEVICENOTYEAR);
        CODES.put("DEVICESALEALL", R.string.response_code_tips_DEVICESALEALL);
        CODES.put("DEVICESAVESUCCESS", R.string.response_code_tips_DEVICESAVESUCCESS);
        CODES.put("DEVICETYPEFORBIDDEN", R.string.response_code_tips_DEVICETYPEFORBIDDEN);
        CODES.put("EMPLOYEEERROR", R.string.response_code_tips_EMPLOYEEERROR);
        CODES.put("ERROR", R.string.response_code_tips_ERROR);
        CODES.put("NULLMESSAGES", R.string.response_code_tips_NULLMESSAGES);
        CODES.put("ON_DATA_ANALYSIS_FAIL", R.string.response_code_tips_ON_DATA_ANALYSIS_FAIL);
        CODES.put("ON_DATA_FAIL", R.string.response_code_tips_ON_DATA_FAIL);
        CODES.put("ON_ERROR", R.string.response_code_tips_ON_ERROR);
        CODES.put("ON_ERROR_TIMEOUT", R.string.response_code_tips_ON_ERROR_TIMEOUT);
        CODES.put("ON_NOT_UPDATE", R.string.response_code_tips_ON_NOT_UPDATE);
        CODES.put("ORGNOTEXIST", R.string.response_code_tips_ORGNOTEXIST);
        CODES.put("OTHERORGERROR", R.string.response_code_tips_OTHERORGERROR);
        CODES.put("PASSWORDFIAL", R.string.response_code_tips_PASSWORDFIAL);
        // These keys drop the RESPONSE_CODE_ prefix of their resource names, so "302" gives
        // response_code_tips_RESPONSE_CODE_302, while a code sent as "RESPONSE_CODE_302" finds no
        // entry.
        CODES.put("220", R.string.response_code_tips_RESPONSE_CODE_220);
        CODES.put("240", R.string.response_code_tips_RESPONSE_CODE_240);
        CODES.put("260", R.string.response_code_tips_RESPONSE_CODE_260);
        CODES.put("270", R.string.response_code_tips_RESPONSE_CODE_270);
        CODES.put("280", R.string.response_code_tips_RESPONSE_CODE_280);
        CODES.put("281", R.string.response_code_tips_RESPONSE_CODE_281);
        CODES.put("290", R.string.response_code_tips_RESPONSE_CODE_290);
        CODES.put("302", R.string.response_code_tips_RESPONSE_CODE_302);
        CODES.put("303", R.string.response_code_tips_RESPONSE_CODE_303);
        CODES.put("304", R.string.response_code_tips_RESPONSE_CODE_304);
        CODES.put("305", R.string.response_code_tips_RESPONSE_CODE_305);
        CODES.put("306", R.string.response_code_tips_RESPONSE_CODE_306);
        CODES.put("307", R.string.response_code_tips_RESPONSE_CODE_307);
        CODES.put("308", R.string.response_code_tips_RESPONSE_CODE_308);
        CODES.put("309", R.string.response_code_tips_RESPONSE_CODE_309);
        CODES.put("310", R.string.response_code_tips_RESPONSE_CODE_310);
        CODES.put("315", R.string.response_code_tips_RESPONSE_CODE_315);
        CODES.put("320", R.string.response_code_tips_RESPONSE_CODE_320);
        CODES.put("330", R.string.response_code_tips_RESPONSE_CODE_330);
        CODES.put("390", R.string.response_code_tips_RESPONSE_CODE_390);
        CODES.put("401", R.string.response_code_tips_RESPONSE_CODE_401);
        CODES.put("SHOPNOTDEVICRTYPE", R.string.response_code_tips_SHOPNOTDEVICRTYPE);
        CODES.put("SHOPNOTEXIST", R.string.response_code_tips_SHOPNOTEXIST);
        CODES.put("SHOPORGNOTCUSTOM", R.string.response_code_tips_SHOPORGNOTCUSTOM);
        CODES.put("SUCCESS", R.string.response_code_tips_SUCCESS);
        CODES.put("SYSTEMERROR", R.string.response_code_tips_SYSTEMERROR);
        CODES.put("UPDATEFAILED", R.string.response_code_tips_UPDATEFAILED);
        CODES.put("USEING", R.string.response_code_tips_USEING);
        CODES.put("USERNAMEFIAL", R.string.response_code_tips_USERNAMEFIAL);
        CODES.put("USRD", R.string.response_code_tips_USRD);
        CODES.put("VERIFICATIONERROR", R.string.response_code_tips_VERIFICATIONERROR);
        CODES.put("VERIFICATIONRESULT", R.string.response_code_tips_VERIFICATIONRESULT);
        CODES.put("VERIFYMSG", R.string.response_code_tips_VERIFYMSG);
        CODES.put("VERSIONBIG", R.string.response_code_tips_VERSIONBIG);
        CODES.put("VERSIONNOTEXIST", R.string.response_code_tips_VERSIONNOTEXIST);
    }

    /**
     * Resolves the text in three steps: the table's text for a known code, else a non-empty server
     * message, else the default text. For example, ("12003", "x") gives the 12003 text, ("999",
     * "x") gives "x", and ("999", "") or ("999", null) gives response_code_tips_DEFAULT.
     */
    public static String format(Context context, String code, String msg) {
        // A null code finds nothing, because no null key is ever put, so it takes the same path as
        // an unknown code.
        Integer text = CODES.get(code);
        if (text != null) {
            // A known code wins over the server message, so msg is ignored here even when it is
            // non-empty; this holds for "SUCCESS" too.
            return context.getString(text);
        }
        // TextUtils.isEmpty treats both null and "" as empty, but a message of only spaces counts
        // as text and is returned unchanged.
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        // Reached only when the code is unknown and the message is null or empty, so a string is
        // always returned as long as the Context can resolve its resources.
        return context.getString(R.string.response_code_tips_DEFAULT);
    }
}
