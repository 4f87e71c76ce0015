package us.talvotix.Retrofit;

import com.google.gson.annotations.SerializedName;

/**
 * Body of GET utils/terms and GET utils/policy.
 */
public class Terms_and_policy {
    /**
     * Filled by Gson from the "text" key; null when the key is absent.
     */
    @SerializedName("text")
    private String text;

    public String getText() {
        return text;
    }
}
