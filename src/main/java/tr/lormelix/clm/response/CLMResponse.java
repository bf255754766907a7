/*
 * The default shape that CMService maps a 200 reply onto: a nested Result plus a message code and
 * a message.
 */
package tr.lormelix.clm.response;

import com.google.gson.annotations.SerializedName;

public class CLMResponse {
    /**
     * Stays null when the reply has no result object.
     */
    @SerializedName("result")
    private Result result;

    @SerializedName("message_code")
    private String messageCode;

    @SerializedName("message")
    private String message;

    public Result getResult() {
        return result;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public String getMessage() {
        return message;
    }

}
