/*
 * Calls a certificate lifecycle service over HTTP with JSON bodies. fetchDataFromApi appends a
 * path to the base URL, adds a bearer token if one was set, serializes the request model with Gson
 * and parses a 200 reply with org.json. The type of the request model decides whether the caller
 * gets raw JSON text or a CLMResponse.
 */
package tr.lormelix.clm;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lombok.Setter;

import org.json.JSONObject;

import tr.lormelix.clm.request.CertificateRequest;
import tr.lormelix.clm.request.UpdateInfoRequest;
import tr.lormelix.clm.response.CLMResponse;
import tr.lormelix.enums.LogType;
import tr.lormelix.utils.BaseUtil;

public class CMService {
    /**
     * Taken from the clm.url system property when the instance is created; apiUrl is appended as
     * is, so a path of /x gives a URL ending in :33000/x.
     */
    private String baseURL =  System.getProperty("clm.url", "https://clm.service.example:33000");
    /**
     * While this is null, no Authorization header is sent.
     */
    @Setter
    private String bearerToken = null;


    /**
     * Returns a String, a CLMResponse or null, so callers must cast the result. Non-200 codes
     * escape as RuntimeException, because only IOException is caught.
     */
    public Object fetchDataFromApi(String apiUrl,String httpMethod, Object requestModel) throws Exception {

        try {
            // Construct the API URL

            URL url = new URL(baseURL + apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Set request method


            connection.setRequestMethod(httpMethod);

            // Set request headers
            if(requestModel != null){
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            connection.setRequestProperty("accept", "application/json");

            // Add Bearer token authorization header
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }

            // Enable the output stream and write data to the request body
            connection.setDoOutput(true);
            if(requestModel != null ) {
                connection.setDoInput(true);
                Gson gson = new Gson();
                // The checks below are case sensitive and match anywhere in the JSON text, so a
                // CardRequest with pin or puk set is never logged.
                var jsonData = gson.toJson(requestModel);
                BaseUtil.printLog(LogType.INFO, "API URL: " + apiUrl);
                // Skip logging request bodies that carry credentials
                if (!jsonData.contains("password") && !jsonData.contains("pin") && !jsonData.contains("puk") && !jsonData.contains("sms_code"))
                    BaseUtil.printLog(LogType.INFO, "CLM Request: " + jsonData);
                try(OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonData.getBytes("UTF-8");
                    os.write(input, 0, input.length);
                }
            }

            // Check the response code
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String inputLine;
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    // readLine drops line breaks, so the reply is joined into one line before it
                    // is parsed.
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
                Gson gson = new Gson();
                // A body that is not a JSON object, such as a top-level array, throws an unchecked
                // JSONException, and nothing here catches it.
                JSONObject jsonResponse = new JSONObject(response.toString());
                // Skip logging responses that carry tokens or card codes
                if(jsonResponse != null  && !jsonResponse.toString().contains("token") && !jsonResponse.toString().contains("PIN") && !jsonResponse.toString().contains("PUK")) {
                    BaseUtil.printLog(LogType.INFO, "CLM Response: " + jsonResponse);
                }
                // A null model, an UpdateInfoRequest or a CertificateRequest yields the JSON text
                // as re-serialized by org.json; any other model is mapped onto CLMResponse.
                if(requestModel == null)
                    return jsonResponse.toString();
                else {
                    if(requestModel instanceof UpdateInfoRequest){
                        return jsonResponse.toString();
                    }
                    if(requestModel instanceof CertificateRequest){
                        return jsonResponse.toString();
                    }
                    return gson.fromJson(jsonResponse.toString(), CLMResponse.class);
                }
            } else {
                // Any other status counts as failure, even 201 or 204.
                throw new RuntimeException("API request failed with response code: " + responseCode);
            }
        } catch (IOException e) {
            // Connection and stream errors are logged and then reach the caller as null.
            BaseUtil.printLog(LogType.ERROR, e.getMessage());
            return null;
        }
    }
}
