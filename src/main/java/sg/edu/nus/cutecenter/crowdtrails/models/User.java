/*
 * Holds a user's profile data: active flag, numeric id, picture URL, username and first and last
 * names. The one-argument constructor sets only the first name, leaving isActive false, usId 0 and
 * the other strings null. Fields are package-visible and there are no setters.
 */
package sg.edu.nus.cutecenter.crowdtrails.models;

public class User {
    boolean isActive;
    int usId;
    String profilePictureUrl;
    String usName;
    String usFname;

    public User(String usFname) {
        this.usFname = usFname;
    }

    public String getUsLname() {
        return usLname;
    }

    String usLname;

    public User(boolean isActive, int usId, String profilePictureUrl, String usName, String usFname, String usLname) {
        this.isActive = isActive;
        this.usId = usId;
        this.profilePictureUrl = profilePictureUrl;
        this.usName = usName;
        this.usFname = usFname;
        this.usLname = usLname;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public int getUsId() {
        return usId;
    }

    public String getUsName() {
        return usName;
    }


    public String getUsFname() {
        return usFname;
    }
}
