package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One camera group of DevAndGroupsResponse. Groups form a tree through parent, the id of the
 * enclosing group ("0" for a top-level group).
 */
public class Group implements Serializable {

    @SerializedName("group_id")
    private String groupId;

    @SerializedName("group_name")
    private String groupName;

    @SerializedName("parent")
    private String parent;

    public String getGroup_id() { return groupId; }
    public String getGroup_name() { return groupName; }
    public String getParent() { return parent; }
}
