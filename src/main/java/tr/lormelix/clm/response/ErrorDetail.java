/*
 * Reads a single error string from a JSON object keyed error.
 */
package tr.lormelix.clm.response;

import com.google.gson.annotations.SerializedName;

public class ErrorDetail {

    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
