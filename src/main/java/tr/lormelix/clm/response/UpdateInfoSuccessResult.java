/*
 * Reads a success flag plus a result of any shape. Gson fills an Object field with maps, lists,
 * strings, doubles or booleans.
 */
package tr.lormelix.clm.response;

import com.google.gson.annotations.SerializedName;

public class UpdateInfoSuccessResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("result")
    private Object result;

    public boolean isSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }
}
