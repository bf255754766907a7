package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

/**
 * Login of a CLM account, sent to /hi/login or /op/login.
 */
public class LoginRequestDTO {

    @SerializedName("login")
    String login;

    @SerializedName("password")
    String password;

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
