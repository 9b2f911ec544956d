/*
 * Plain value holder for one comment on a trail or on a waypoint within a trail. Which identifiers
 * are set depends on the constructor used, and fields a constructor does not assign keep their
 * defaults: 0 for ids and null for strings and the media list. Media are attached afterwards
 * through setMedia, and only that list and nothing else can change after construction.
 */
package sg.edu.nus.cutecenter.crowdtrails.models;

import java.util.ArrayList;

public class Comment {
    private ArrayList<Media> media;
    private String username;
    private int trailId;
    private int commentId;
    private int wayPointId;
    private final String commentText;
    private final String commentDate;
    private final String trailName;
    private final String avatarURL;

    /**
     * Used when only the author is known: trailId, commentId and wayPointId stay 0, so callers
     * cannot tell which trail or waypoint the comment belongs to from this object.
     */
    public Comment(String username, String commentText, String commentDate, String trailName, String avatarURL){
        this.username = username;
        this.commentText = commentText;
        this.commentDate = commentDate;
        this.trailName = trailName;
        this.avatarURL = avatarURL;
    }

    /**
     * Waypoint comment form: the author's username is not taken and stays null, so getUsername
     * returns null for comments built here.
     */
    public Comment(int trailId, int commentId, int wayPointId, String commentText, String commentDate, String trailName, String avatarURL){
        this.trailId = trailId;
        this.commentId = commentId;
        this.wayPointId = wayPointId;
        this.commentText = commentText;
        this.commentDate = commentDate;
        this.trailName = trailName;
        this.avatarURL = avatarURL;
    }

    //This is for comment on trail.
    public Comment(int trailId, int commentId, String commentText, String commentDate, String trailName, String avatarURL){
        this.trailId = trailId;
        this.commentId = commentId;
        this.commentText = commentText;
        this.commentDate = commentDate;
        this.trailName = trailName;
        this.avatarURL = avatarURL;
    }
    public int getWayPointId() {
        return wayPointId;
    }
    public int getTrailId(){
        return  trailId;
    }
    public int getCommentId(){
        return commentId;
    }
    public String getTrailName() {
        return trailName;
    }
    public String getCommentDate(){
        return commentDate;
    }
    public String getCommentText(){
        return commentText;
    }
    public String getUsername() {
        return username;
    }
    public String getAvatarURL() {
        return avatarURL;
    }

    /**
     * Returns null until setMedia has been called, because no constructor creates a list.
     */
    public ArrayList<Media> getMedia() {
        return media;
    }

    /**
     * Stores the caller's list reference as is, so later changes the caller makes to that list
     * show through getMedia.
     */
    public void setMedia(ArrayList<Media> media) {
        this.media = media;
    }
}
