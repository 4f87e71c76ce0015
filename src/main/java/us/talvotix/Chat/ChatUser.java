/*
 * Holds a chat user's and their mate's details as public strings and carries them between Android
 * components as a Parcelable. equals and hashCode compare only the identity fields, while
 * parceling keeps all nine fields in a fixed order.
 */
package us.talvotix.Chat;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatUser implements Parcelable {

    public String userID;
    public String name;
    public String mateName;
    public String mateId;
    public String avatarURL;
    public String mateAvatarURL;
    public String roomID;
    public String pushToken;
    public String darkTheme;

    @Override
    public String toString() {
        return "User{" +
                "userID='" + userID + '\'' +
                ", name='" + name + '\'' +
                ", mateName='" + mateName + '\'' +
                ", mateId='" + mateId + '\'' +
                ", avatarURL='" + avatarURL + '\'' +
                ", mateAvatarURL='" + mateAvatarURL + '\'' +
                ", roomID='" + roomID + '\'' +
                ", pushToken='" + pushToken + '\'' +
                ", darkTheme='" + darkTheme + '\'' +
                '}';
    }

    /**
     * Holds no file descriptors, so no special contents are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * roomID, avatar URLs and pushToken are not compared here, nor hashed in hashCode, so equal
     * objects have equal hash codes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatUser user = (ChatUser) o;

        // Each clause holds when both fields are null or both are equal.
        return !(userID != null ? !userID.equals(user.userID) : user.userID != null) &&
                !(name != null ? !name.equals(user.name) : user.name != null) &&
                !(mateName != null ? !mateName.equals(user.mateName) : user.mateName != null) &&
                !(mateId != null ? !mateId.equals(user.mateId) : user.mateId != null) &&
                !(darkTheme != null ? !darkTheme.equals(user.darkTheme) : user.darkTheme != null) &&
                !(name != null ? !name.equals(user.name) : user.name != null);

    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, folded with factor 31, and counts a null field as
        // 0.
        int result = userID != null ? userID.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (mateName != null ? mateName.hashCode() : 0);
        result = 31 * result + (mateId != null ? mateId.hashCode() : 0);
        result = 31 * result + (darkTheme != null ? darkTheme.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; a new field has to
        // go at the same position in both.
        dest.writeString(this.userID);
        dest.writeString(this.name);
        dest.writeString(this.mateName);
        dest.writeString(this.mateId);
        dest.writeString(this.avatarURL);
        dest.writeString(this.mateAvatarURL);
        dest.writeString(this.roomID);
        dest.writeString(this.pushToken);
        dest.writeString(this.darkTheme);
    }

    /**
     * Used to build an empty user whose public fields are then filled in.
     */
    public ChatUser() {
    }

    private ChatUser(Parcel in) {
        this.userID = in.readString();
        this.name = in.readString();
        this.mateName = in.readString();
        this.mateId = in.readString();
        this.avatarURL = in.readString();
        this.mateAvatarURL = in.readString();
        this.roomID = in.readString();
        this.pushToken = in.readString();
        this.darkTheme = in.readString();
    }

    /**
     * Parcelable requires a static field named CREATOR to rebuild objects from a Parcel.
     */
    public static final Parcelable.Creator<ChatUser> CREATOR = new Parcelable.Creator<ChatUser>() {
        @Override
        public ChatUser createFromParcel(Parcel source) {
            return new ChatUser(source);
        }

        @Override
        public ChatUser[] newArray(int size) {
            return new ChatUser[size];
        }
    };
}
